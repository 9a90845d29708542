package com.sytenix.stock.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A picking document of corp 194005 (A4) with its lines summed by product, each with its product code; the company name of the head may be replaced by the caller.
 */
public class TranBACollectReport_194005 extends TranBAReport {

    public TranBACollectReport_194005(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // Six columns; sumSpans depends on this order, so changing it needs them changed too.
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 6));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    protected int[] sumSpans() {
        // Tied to initColumns: 4 and 1 must follow its six columns.
        return new int[] { 4, 1 };
    }

    @Override
    protected String formCode() {
        return "BA-194005";
    }
}
