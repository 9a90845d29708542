/*
 * Lays out an A4 PDF for the document titled 杂项领料单, filling the hooks of AbstractTranReport.
 * initColumns fixes nine detail columns, outputTableSum appends a row that totals Num_,
 * outputReportFoot builds a sign-off line, and onEndPage draws a header on every page. All of
 * these read the template's data set: its head row supplies document fields such as TBNo_ and
 * PrintUser_, and its detail rows supply the summed quantities. The header is drawn 20 points
 * below the page top, while the body flows below the top margin of 110 set in the constructor.
 */
package com.sytenix.stock.forms;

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
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBIReport_BI01_A4 extends AbstractTranReport {

    public TranBIReport_BI01_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("杂项领料单"));
        // Body content starts below this margin, which leaves the band at the top of the page
        // where onEndPage draws its header table.
        this.getTemplate().setMarginTop(110);
    }

    // 输出列
    @Override
    public void initColumns(PrintTemplate template) {
        // Column order matters to outputTableSum, which places its total under Num_, the sixth
        // column here. Desc_ and Spec_ share the second column.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 5));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("仓存量"), 8));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        template.addColumn(new StringColumn("OrdNo_", Lang.as("需求单号"), 9));
        template.addColumn(new StringColumn("OrdIt_", Lang.as("单序"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 13).setAlign("left"));
    }

    // 输出合计栏
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Only Num_ is totalled, over the template's data set; sum.getDouble reads that total for
        // the cell further down.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        PdfPCell cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));

        // The label spans the sequence and name/spec columns, so the cells added after it line up
        // from Unit_ onward.
        cell.setColspan(2);
        tableBody.addCell(cell);

        PdfPCell zero = createDataCell();
        cell.setPhrase(new Paragraph("", getFont10()));
        // Three blanks sit under Unit_, CWCode_ and CurStock_, which puts the total in the sixth
        // column, Num_.
        tableBody.addCell(zero);
        tableBody.addCell(zero);
        tableBody.addCell(zero);
        zero.setHorizontalAlignment(Element.ALIGN_CENTER);
        zero.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(zero);
        // The last three blanks fill OrdNo_, OrdIt_ and Remark_, so the row covers 2 + 3 + 1 + 3 =
        // 9 columns.
        zero.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(zero);
        tableBody.addCell(zero);
        tableBody.addCell(zero);
    }

    // 输出单尾备注
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns hold the sign-off line, and keepTogether asks iText not to split this
        // table across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell object is reused for all five entries and only its phrase changes between adds,
        // so its borderless style applies to each entry.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("领料："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        // Only the printer and preparer entries carry values, read from PrintUser_ and AppUser_ in
        // the head row; the other three entries are bare labels.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    // 输出页头页尾备注
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs at the end of each page, so the header is rebuilt with that page's number. Checked
        // exceptions from the fonts, the total-page image and the barcode are wrapped in iText's
        // unchecked ExceptionConverter, because this page-event method cannot declare them.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_head = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // Four columns weighted 19:15:13:2 share the width between the margins. For example,
            // 490 points gives about 190, 150, 130 and 20 points.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            // writeSelectedRows needs an absolute width, so the table gets the page width minus
            // both template margins rather than a percentage.
            table.setTotalWidth(totalWidth);
            int[] width = new int[] { 19, 15, 13, 2 };
            table.setWidths(width);

            // 列1-4.1
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // 页头-单据代号与系统名称
            cell.setPhrase(new Paragraph("BI01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_head));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // 合并所有列
            cell.setColspan(4);
            table.addCell(cell);

            // 列1-2.2
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);// 行合并2行
            // This cell spans columns 1-2 over two rows, and its title joins CorpName_ with the
            // file name set in the constructor.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 列3
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page-number text is bottom-right aligned in column 3 so it sits against the
            // total-page image in the narrow column 4.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // 列4
            Image image = Image.getInstance(getTotalPage());
            // The image built from getTotalPage() fills the 2-weight fourth column on the same row
            // as the page-number text.
            cell = new PdfPCell(image);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 列3-4
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);// 行合并2行

            // 单号码
            PdfContentByte cb = writer.getDirectContentUnder();
            // Encodes TBNo_ as a Code 128 barcode 11 high. createImageWithBarcode builds the image
            // on the under-content canvas, and the cell holding it spans columns 3-4 over the next
            // two rows.
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image barImage = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(barImage);
            table.addCell(cell);

            // 列1-2 （行4）
            cell = new PdfPCell();
            // This empty row, at least 12 high, fills columns 1-2 beside the barcode's second row,
            // so the full-width rows below start after the barcode.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);// 最小高度
            cell.setPhrase(new Paragraph("", f8));
            table.addCell(cell);

            // 列1-4 （行5）
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Department, date and management number come from DeptName, TBDate_ and ManageNo_ in
            // the head row.
            String str = String.format(Lang.as("领料部门：%s  领料日期：%s  管理编号：%s"), head.getString("DeptName"),
                    head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            // 列1-4 （行6）
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"),head.getString("Remark_")), f10));
            table.addCell(cell);

            // Rows 0 up to 9 cover all six rows built above. They are drawn from the left margin,
            // 20 points below the page top, onto the direct content, which lies over the page
            // body.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
