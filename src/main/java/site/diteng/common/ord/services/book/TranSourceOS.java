package site.diteng.common.ord.services.book;

import site.diteng.common.stock.services.book.CsmApplySource;

/**
 * Book source of the outbound applies of transfers out of the cloud warehouses: quantities to go out.
 */
public class TranSourceOS extends CsmApplySource {

    public TranSourceOS() {
        // Only applies whose origin_no_ starts with AH are counted.
        super("t_csm_tran_ow", "wh_code_", "origin_no_ like 'AH%'", false);
    }
}
