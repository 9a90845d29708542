/*
 * Overrides three hooks of TranBAReport_BA05_L2: initColumns declares eight body columns,
 * outputTableSum builds a totals row that matches them, and formCode returns BA13-L2. Only Num_
 * and SpareNum_ are totalled; one blank span covers the stock columns and the rest.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A half-height (216 x 139) picking document with each of its lines: the quantity and the spare
 * quantity picked, the stock and the stock left; the page, header and signatures of BA05-L2.
 */
public class TranBACollectReport_BA13_L2 extends TranBAReport_BA05_L2 {

    public TranBACollectReport_BA13_L2(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // Column order matters to the sum row: 数量 and 备品 have to stay third and fourth, directly
        // after the two columns under the label.
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new NumberColumn("SpareNum_", Lang.as("备品"), 4));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
        tp.addColumn(new NumberColumn("RemainStock", Lang.as("剩余库存"), 4));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /**
     * The sum cells must total the 8 columns of initColumns: 2 + 1 + 1 + 4.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // A single cell is reused; addCell adds a copy, so each later change only shapes the next
        // cell.
        PdfPCell cell = this.createDataCell();

        // 汇总
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        // For example, lines of 10 with 1 spare and 5 with 0 spare print the totals 15 and 1.
        sr.addField("Num_", "SpareNum_");
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("SpareNum_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        // One blank cell spans the last four columns, from 单位 through 备注, so neither stock figure
        // is totalled.
        cell.setColspan(4);
        table.addCell(cell);
    }

    @Override
    protected String formCode() {
        return "BA13-L2";
    }
}
