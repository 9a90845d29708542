package site.diteng.common.pur.services.book;

import site.diteng.common.stock.services.book.CsmApplySource;

/**
 * Book source of the inbound applies of transfers into the cloud warehouses: quantities to come in.
 */
public class TranSourceIS extends CsmApplySource {

    public TranSourceIS() {
        // Only applies whose src_no_ starts with AH belong to this source.
        super("t_csm_tran_iw", "wh_code_", "src_no_ like 'AH%'", true);
    }
}
