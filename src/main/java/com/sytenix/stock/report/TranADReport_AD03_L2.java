/*
 * Builds the 216 by 140 half-height 完工入库单 through the AbstractTranReport hooks. onEndPage paints a
 * four-row header above a seven-column body, outputTableSum adds the quantity total, and
 * outputReportFoot returns one row of signatures. The form code in the header comes from
 * getReportCode. TranADReport_AD04_L2 reuses this page setup, header and foot, replacing the code,
 * the columns and the total row. The total row's trailing blanks follow the template's column
 * count, but its first four cells assume the column order set here.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 完工入库单 AD03-L2: a half-height (216 x 140) receipt of the lines with each one's stock in its
 * warehouse (CurStock_) and the quantity total; the header is repeated on every page.
 */
public class TranADReport_AD03_L2 extends AbstractTranReport {

    public TranADReport_AD03_L2(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(140);
        // room for the header drawn in onEndPage
        this.getTemplate().setMarginTop(100);
        this.getTemplate().setMarginBottom(20);
        this.getTemplate().setFileName(Lang.as("完工入库单"));
    }

    /** The form's code printed at the top right. */
    protected String getReportCode() {
        return "AD03-L2";
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // The relative widths are 2+16+3+4+4+4+10 = 43 units over seven columns.
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        // 仓库存 shows each line's CurStock_ and is left blank in the total row.
        tp.addColumn(new NumberColumn("CurStock_", Lang.as("仓库存"), 4));
        tp.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    // 汇总 over 序 and 品名规格, 单位 blank, the quantity total, then a blank cell for each column left
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label covers 序 and 品名规格. With 单位 blank and the 数量 total, that fills the first four
        // columns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        // Adds one blank cell for each column from index 4 on. With the seven columns here that is
        // three cells, for 仓库存, 仓别 and 备注, so the row stays complete if columns are added after
        // 数量.
        for (int i = 4; i < getTemplate().getColumns().size(); i++)
            tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        // Four signature fields form one row kept on one page. 制单 and 打印 carry AppUser_ and
        // PrintUser_ from the head.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 14, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            // writeSelectedRows needs a total width: the page width less both side margins, split
            // 19:15:13:2.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // For example AD03-L2, a space and the system name; a subclass changes the first part
            // through getReportCode.
            cell.setPhrase(new Paragraph(getReportCode() + " " + MyConfig.product().pdfSysName(), f8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Unlike the A4 form, the title spans no second row, so the page number and total-page
            // image sit beside it on the same row.
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);

            // 部门、日期与单号条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            // The \n splits this text into two lines in the cell, department and date above,
            // management number and warehouse below. The barcode fills the last two columns beside
            // it.
            cell.setPhrase(new Paragraph(String.format(Lang.as("生产部门：%s  入库日期：%s\n管理编号：%s  仓别：%s"),
                    head.getString("DeptName"), head.getFastDate("TBDate_"), head.getString("ManageNo_"),
                    head.getString("WHCode_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(10);
            cell.setImage(code128.createImageWithBarcode(writer.getDirectContentUnder(), null, null));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // Rows 0 to 6 cover the four rows built here. They are drawn at the left margin, 12
            // below the top edge, on the direct content outside the body's flow.
            table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 12,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown inside the
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
