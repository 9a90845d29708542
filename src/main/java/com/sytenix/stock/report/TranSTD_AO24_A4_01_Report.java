/*
 * Lays out the printed PDF for an other-inbound stock voucher (其它入库单) on top of
 * AbstractTranReport. The constructor fixes the page size and the top margin, and initColumns
 * defines eight detail columns. outputTableSum appends a totals row whose cells must line up with
 * those columns, and outputReportFoot returns a footer table with one note row and five signature
 * cells. onEndPage runs as an iText page event and draws a header block on every page at fixed
 * coordinates: paper code, title, page number, total-pages image, a barcode of TBNo_ and head
 * fields. onEndPage and outputTableSum read the template's data set, while the footer reads the
 * data set passed in.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 其它入库报表 STD-AO24-A4-01
 *
 */
public class TranSTD_AO24_A4_01_Report extends AbstractTranReport {

    /**
     * The top margin of 108 leaves room above the body for the header that onEndPage draws
     * downward from 20 units below the page top, so adding or enlarging header rows needs a larger
     * margin here.
     */
    public TranSTD_AO24_A4_01_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("其它入库单"));
        getTemplate().setMarginTop(108.F);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The column order and the count of eight fix the cell sequence that outputTableSum must
        // follow. Widths are relative weights that sum to 48, so 品名规格 gets 14/48 of the row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell. iText's addCell stores a copy, so each
        // setter call affects only the cells added after it.
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the detail rows of the template data set.
        // run() does the summing, so it has to precede the getDouble reads below.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Colspan 2 makes the label cover the 序 and 品名规格 columns, so the next cell lands under 数量.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // Without this reset to 1, every later cell would also span two columns and the row would
        // spill past the eight columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank cells under 单位 and 单价 push the amount total under 金额, giving 2 + 1 + 2 blanks + 1
        // + 2 blanks = 8 columns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);
        // The last two blanks fill 储位 and 备注 and complete the row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

    }

    /*
     * 表格尾部
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 定义尾部表格为5列宽度100%
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the note row and the signature row on the same page instead of splitting the
        // footer.
        table.setKeepTogether(true);
        // 获取表头数据
        DataRow h = ds.head();
        // 尾部第一行的单元格，合为一行
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        // FootRemark from the head row fills one cell spanning all five columns.
        cell.setPhrase(new Paragraph(String.format("%s", h.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);
        // 尾部第二行为5个签名栏
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(-1);
        cell.setPaddingTop(15);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        // Lang.as translates the whole pattern, so any translation must keep the %s placeholder
        // for AppName_ (and for PrintName_ below).
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), h.getString("AppName_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), h.getString("PrintName_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * iText calls this after each page. It rebuilds the whole header table from the head row every
     * time and writes it at an absolute position, independent of the flowing body content.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            //  准备当前表头数据行 =====================================//
            DataRow h = getTemplate().dataSet().head();
            // 准备要输出的表对象 =====================================//
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width. Here that width is the page width
            // less both margins, and setWidths splits it 19:15:11:2 across the four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});
            // 写入纸张编号 =====================================//
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("STD-AO24-A4-01  " + MyConfig.product().pdfSysName(), font8));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans two columns and two rows, leaving columns three and four of its
            // first row for the page number and the total-pages image.
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(h.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell2);
            // 写入当前页码 =====================================//
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number is read from the writer while this page is being closed.
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell3);
            // 写入总页码 =====================================//
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(-1);
            cell4.setRight(0);
            table.addCell(cell4);
            // 写入条码图片 =====================================//
            cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setColspan(2);
            cell2.setRowspan(4);
            // The barcode image is built against the under-content canvas. Passing null colours
            // leaves the Barcode128 defaults for bars and text.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(h.getString("TBNo_"));
            code128.setBarHeight(14);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell2.setImage(image);
            table.addCell(cell2);
            // 写入备注 ===========================================//
            cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setColspan(4);
            // A minimum height of 12 keeps this row's space even when HeadRemark is empty. The
            // bottom padding of 20 separates it from the info rows.
            cell3.setMinimumHeight(12);
            cell3.setPhrase(new Paragraph(h.getString("HeadRemark"), font8));
            cell3.setPaddingBottom(20);
            table.addCell(cell3);
            // 写入页眉一些信息 =====================================//
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setColspan(4);
            cell5.setPaddingTop(13);
            cell5.setPaddingBottom(1);
            cell5.setPaddingLeft(1);
            cell5.setPaddingRight(1);
            // The translated pattern must keep four %s placeholders in this order: department,
            // date, warehouse and management number.
            String text1 = String.format(Lang.as("部门：%s      日期：%s      仓别：%s      管理编号：%s"), h.getString("DeptName_"),
                    h.getFastDate("TBDate_"), h.getString("WHCode_"), h.getString("ManageNo_"));
            cell5.setPhrase(new Paragraph(text1, font10));
            table.addCell(cell5);
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(-1);
            cell6.setColspan(4);
            cell6.setPadding(1);
            String text2 = String.format(Lang.as("备注说明：%s"), h.getString("Remark_"));
            cell6.setPhrase(new Paragraph(text2, font10));
            table.addCell(cell6);
            // 将表头写入页面 =====================================//
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
            return;
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so failures from calls such as
            // setWidths or Image.getInstance are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }

    }
}
