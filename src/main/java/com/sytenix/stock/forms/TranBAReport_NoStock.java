package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.DocumentException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A picking document's shortage list (A4): each of its lines with the quantity picked, the stock and
 * the quantity the stock lacks; the page, header, sum row and signatures of BA-144001.
 */
public class TranBAReport_NoStock extends TranBACollectReport_144001 {

    public TranBAReport_NoStock(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("生产领料缺料单"));
    }

    /**
     * Each line's shortage (LackNum) is what its stock lacks of the quantity picked, 0 when the stock
     * covers it.
     */
    @Override
    public void export(DataSet dataSet) throws DocumentException, IOException {
        // Runs before super.export, so the LackNum column and the sum row see the values. Example:
        // Num_ 10 with CurStock_ 4 gives 6; CurStock_ 12 gives 0, never a negative.
        for (DataRow row : dataSet.records())
            row.setValue("LackNum", Math.max(0, row.getDouble("Num_") - row.getDouble("CurStock_")));
        super.export(dataSet);
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 8));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 6));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
        // LackNum is filled in by export, not read from the data.
        tp.addColumn(new NumberColumn("LackNum", Lang.as("缺料数量"), 5));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    protected String amountField() {
        // The sum row totals the shortage in this field.
        return "LackNum";
    }

    @Override
    protected String formCode() {
        return "BA-NOSTOCK-A4";
    }
}
