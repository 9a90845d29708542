/*
 * Lays out an A4 PDF for the document titled 报损单 through the same AbstractTranReport hooks: six
 * detail columns, a row totalling Num_, a foot table with a remark and five sign-off entries, and
 * a header drawn on each page. Every hook reads the template's data set, whose head row supplies
 * fields such as TBNo_, WHCode_, HeadRemark and FootRemark. The header is written at a fixed
 * position 20 points below the page top, and the body flows below the top margin of 119 set in the
 * constructor.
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

public class TranBRReport extends AbstractTranReport {

    public TranBRReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("报损单"));
        // Body content starts below this margin, leaving the band where onEndPage draws its
        // seven-row header.
        this.getTemplate().setMarginTop(119);
    }

    // 输出列
    @Override
    public void initColumns(PrintTemplate template) {
        // Num_ is the third column here, so outputTableSum places its total right after the
        // two-column label. Desc_ and Spec_ share the second column.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 17).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("仓库存"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 15).setAlign("left"));
    }

    // 输出合计栏
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One data cell is reused throughout, with its span and alignment changed between adds.
        PdfPCell cell = this.createDataCell();
        // Only Num_ is totalled, over the detail rows of the template's data set; getDouble reads
        // the total for the third cell.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        // The colspan is reset to 1 after the label, otherwise the total and the blanks would each
        // span two columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        // Blank cells follow the total under the columns after Num_, reusing the centred
        // single-column settings.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    // 输出单尾备注
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns, and keepTogether asks iText not to split the remark and sign-off
        // rows across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // A single cell object carries every entry, so a setting made for one add stays on later
        // adds. The 6-point top padding given to the remark, for instance, also applies to the
        // labels.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();
        // FootRemark from the head row fills a full-width first row above the sign-off entries.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // Back to one column per cell, so the five entries form the second row.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        // Only the preparer (AppUser_) and printer (PrintUser_) entries carry values from the head
        // row; the others are bare labels.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"),head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"),head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    // 输出页头页尾备注
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs at each page end so the page number is current. Checked exceptions from the fonts,
        // the total-page image and the barcode are wrapped in iText's unchecked
        // ExceptionConverter, because this page-event method cannot declare them.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_head = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // Four columns weighted 19:15:13:2 share the width between the margins. With 490
            // points available they get about 190, 150, 130 and 20 points.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            // writeSelectedRows requires an absolute total width, hence an explicit value instead
            // of a percentage.
            table.setTotalWidth(totalWidth);
            int[] width = new int[]{19, 15, 13, 2};
            table.setWidths(width);

            // 列1-4.1
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // 页头-单据代号与系统名称
            cell.setPhrase(new Paragraph("BR01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_head));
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
            // The title cell covers columns 1-2 for two rows and pairs CorpName_ with the file
            // name set in the constructor.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 列3
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page-number text is bottom-right aligned so it meets the total-page image in
            // column 4.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // 列4
            Image image = Image.getInstance(getTotalPage());
            // The image from getTotalPage() sits in the narrow fourth column, on the same row as
            // the page-number text.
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
            // Builds a Code 128 barcode of TBNo_, 11 high, on the under-content canvas; its cell
            // spans columns 3-4 across the next two rows.
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image barImage = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(barImage);
            table.addCell(cell);

            // 列1-2 （行4）
            cell = new PdfPCell();
            // HeadRemark fills columns 1-2 beside the barcode's second row, and its minimum height
            // of 12 keeps the row open even when the remark is empty.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);// 最小高度
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // 列1-2 （行5）
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            // Department, date and management number come from DeptName_, TBDate_ and ManageNo_.
            // The empty cell after it fills columns 3-4 to complete this row.
            String str = String.format(Lang.as("部门：%s  日期：%s  管理编号：%s"), head.getString("DeptName_"),
                    head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            // 列3-4 （行5）
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            table.addCell(cell);

            // 列1-4 （行6）
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // WHCode_ and then Remark_ each take a full-width row at the bottom of the header.
            cell.setPhrase(new Paragraph(String.format(Lang.as("仓别：%s"), head.getString("WHCode_")), f10));
            table.addCell(cell);

            // 列1-4 （行7）
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"),head.getString("Remark_")), f10));
            table.addCell(cell);

            // Rows 0 up to 9 cover all seven rows built above. They are drawn from the left
            // margin, 20 points below the page top, onto the direct content, which lies over the
            // page body.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
