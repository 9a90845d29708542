/*
 * Prints a picking document on the TranBAReport layout, with each line's order number beside the
 * product. Only the columns, the sum-row spans and the form code BA-CUSTOM differ from the parent.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A picking document (A4) as the user prints it from its modify page: its lines with the order each picks for.
 */
public class TranBACustomReport extends TranBAReport {

    public TranBACustomReport(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // There are six columns, and each is read by field name from every line of the data set.
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new StringColumn("OrdNo_", Lang.as("订单号"), 6));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    protected int[] sumSpans() {
        // Returns two spans, 4 and 1, which the parent uses for the sum row of these six columns.
        return new int[] { 4, 1 };
    }

    @Override
    protected String formCode() {
        return "BA-CUSTOM";
    }
}
