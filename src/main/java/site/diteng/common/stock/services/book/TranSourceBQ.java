package site.diteng.common.stock.services.book;

/**
 * Book source of the cloud warehouses' issue requests not yet taken into a document: quantities to go out.
 */
public class TranSourceBQ extends CsmApplySource {

    public TranSourceBQ() {
        // Same filter as TranSourceAQ; false books these requests as outgoing.
        super("t_csm_tran_bq", "''", "to_tb_no_=''", false);
    }
}
