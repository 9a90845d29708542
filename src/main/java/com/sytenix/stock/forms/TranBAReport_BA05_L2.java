package com.sytenix.stock.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A half-height (216 x 139) picking document with each of its lines: part code, product, warehouse
 * and quantity; the header and signatures are its neighbour's (TranBACollectReport_144001).
 */
public class TranBAReport_BA05_L2 extends TranBACollectReport_144001 {

    public TranBAReport_BA05_L2(HttpServletResponse resp) {
        super(resp);
        // Set after super(), so this size replaces any page size the parent constructor chose; the
        // parent's header and signatures are kept.
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // Num_ must stay sixth of the seven columns for the 5 + 1 + 1 sum row.
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 8));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /** The sum row totals the quantity only (5 + 1 + 1 columns). */
    @Override
    protected String amountField() {
        return null;
    }

    @Override
    protected String formCode() {
        // Printed at the top of each page in place of the parent's code.
        return "BA05-L2";
    }
}
