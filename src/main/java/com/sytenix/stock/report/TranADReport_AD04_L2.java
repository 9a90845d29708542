/*
 * Reuses the AD03-L2 half-height page, header and signature row. Only the form code in the header,
 * the body columns and the total row change. initColumns and outputTableSum replace the parent's
 * versions together, because the total row must line up with these eight columns rather than the
 * parent's seven.
 */
package com.sytenix.stock.report;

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
 * 完工入库单 AD04-L2: the half-height receipt of AD03-L2 with each line's product code, price and
 * amount, and the totals of quantity and amount.
 */
public class TranADReport_AD04_L2 extends TranADReport_AD03_L2 {

    public TranADReport_AD04_L2(HttpServletResponse resp) {
        // Page size, margins and file name all come from the AD03-L2 constructor.
        super(resp);
    }

    @Override
    protected String getReportCode() {
        return "AD04-L2";
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // The relative widths are 2+6+14+3+4+4+5+8 = 46 units, and 品名规格 is narrower than in
        // AD03-L2 to make room for 商品编号.
        tp.addColumn(new StringColumn("PartCode_", Lang.as("商品编号"), 6));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 14).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        tp.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    // 汇总 over 序, 商品编号 and 品名规格, 单位 blank, quantity, 单价 blank, amount, 备注 blank
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.addField("OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans 序, 商品编号 and 品名规格. The five cells after it cover 单位, 数量, 单价, 金额 and 备注,
        // eight columns in all.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }
}
