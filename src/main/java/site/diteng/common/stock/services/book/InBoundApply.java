package site.diteng.common.stock.services.book;

/**
 * Book source of the inbound applies to the cloud warehouses, but those of transfers (TranSourceIS): quantities to come in.
 */
public class InBoundApply extends CsmApplySource {

    public InBoundApply() {
        // Applies whose src_no_ starts with AH are left out.
        super("t_csm_tran_iw", "wh_code_", "src_no_ not like 'AH%'", true);
    }
}
