package site.diteng.common.pur.services.book;

import site.diteng.common.stock.services.book.CsmApplySource;

/**
 * Book source of the inbound applies of sales returns into the cloud warehouses: quantities to come in.
 */
public class TranSourceIO extends CsmApplySource {

    public TranSourceIO() {
        // Only applies whose src_no_ starts with AG belong to this source.
        super("t_csm_tran_iw", "wh_code_", "src_no_ like 'AG%'", true);
    }
}
