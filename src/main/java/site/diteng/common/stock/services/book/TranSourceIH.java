package site.diteng.common.stock.services.book;

/**
 * Book source of the inbound applies of purchase receipts into the cloud warehouses: quantities to come in.
 */
public class TranSourceIH extends CsmApplySource {

    public TranSourceIH() {
        // Shares t_csm_tran_iw with TranSourceEH; only src_no_ starting with AB counts.
        super("t_csm_tran_iw", "wh_code_", "src_no_ like 'AB%'", true);
    }
}
