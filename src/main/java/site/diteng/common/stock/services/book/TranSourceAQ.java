package site.diteng.common.stock.services.book;

/**
 * Book source of the cloud warehouses' receipt requests not yet taken into a document: quantities to come in.
 */
public class TranSourceAQ extends CsmApplySource {

    public TranSourceAQ() {
        // Only requests whose to_tb_no_ is still empty; true books them as incoming.
        super("t_csm_tran_aq", "''", "to_tb_no_=''", true);
    }
}
