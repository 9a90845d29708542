package site.diteng.common.stock.services.book;

/**
 * Book source of the outbound applies of the cloud warehouses, but those of transfers (TranSourceOS), by the document they come of (origin_no_): quantities to go out.
 */
public class OutBoundApply extends CsmApplySource {

    public OutBoundApply() {
        // Applies whose origin_no_ starts with AH are left out.
        super("t_csm_tran_ow", "wh_code_", "origin_no_ not like 'AH%'", false);
    }
}
