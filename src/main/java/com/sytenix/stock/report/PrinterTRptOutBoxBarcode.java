package com.sytenix.stock.report;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;

/**
 * Prints the outer box barcodes (BoxCode_) of a stock-up order's products, as the inner box ones
 * are printed (label count else one a box).
 */
@Component
public class PrinterTRptOutBoxBarcode extends PrinterTRptInBoxBarcode {

    @Override
    protected String barcodeField() {
        return "BoxCode_";
    }

    /** One label a box of BoxNum_, a part of a box rounded up. */
    @Override
    protected double labels(DataRow row) {
        // Example: Num_ 25 with BoxNum_ 12 gives 3 labels. A BoxNum_ of 0 gives Infinity, or NaN
        // when Num_ is also 0.
        return Math.ceil(row.getDouble("Num_") / row.getDouble("BoxNum_"));
    }

    @Override
    public String getRptClass() {
        return "TRptOutBoxBarcode";
    }

    @Override
    public String getRptName() {
        return Lang.as("外箱条码");
    }
}
