package site.diteng.common.stock.services.book;

/**
 * Book source of the inbound applies of material returns into the cloud warehouses: quantities to come in.
 */
public class TranSourceEH extends CsmApplySource {

    public TranSourceEH() {
        // Shares t_csm_tran_iw with TranSourceIH; the src_no_ prefix AM keeps these apart.
        super("t_csm_tran_iw", "wh_code_", "src_no_ like 'AM%'", true);
    }
}
