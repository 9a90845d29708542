/*
 * Renders a production picking document as a PDF: initColumns sets the detail columns,
 * outputTableSum adds a row with the quantity total under them, outputReportFoot adds a row of
 * signature labels, and onEndPage, called as each page ends, draws a header at a fixed position.
 * Header, body and sum row all read the template's data set, the header from its head row and the
 * lines from its records. The quantity cell plus the two spans from sumSpans must equal the column
 * count, so a subclass that changes the columns must keep sumSpans in step.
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

/**
 * A picking document (A4) with each of its lines: the product, its warehouse, the quantity picked and
 * its amount; the company name of the head may be replaced by the caller. Its neighbours of other
 * columns keep its page, header and signatures.
 */
public class TranBAReport extends AbstractTranReport {

    public TranBAReport(HttpServletResponse resp) {
        super(resp);
        // A4 page; the top margin of 83 reserves room for the header drawn in onEndPage.
        this.getTemplate().setMarginTop(83);
        // The file name doubles as the title: onEndPage prints it right after the head row's
        // company name.
        this.getTemplate().setFileName(Lang.as("生产领料单"));
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // Eight columns with relative widths 2,16,3,4,4,4,4,10; four come before Num_ and three
        // after it, matching sumSpans, so adding or moving a column here means changing sumSpans
        // too.
        tp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        tp.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * The sum cells must total the columns of initColumns.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object serves all three sum cells and keeps its last alignment, phrase and
        // colspan, so each step resets what it needs, such as the colspan of 1 before the
        // quantity.
        PdfPCell cell = this.createDataCell();

        // 汇总
        DataSet dataOut = this.getTemplate().dataSet();
        // Totals Num_ over the records the body prints; only the quantity is summed, so the price
        // and amount columns stay blank in this row.
        SumRecord sr = new SumRecord(dataOut);
        sr.addField("Num_");
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the columns before the quantity, so that the sum lands under it.
        cell.setColspan(sumSpans()[0]);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern #.## prints at most two decimals and no trailing zeros, so a total of 12.50
        // shows as 12.5 and 30.0 as 30.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // An empty cell over the three columns after the quantity completes the row: 4 + 1 + 3 =
        // 8, the column count of initColumns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(sumSpans()[1]);
        table.addCell(cell);
    }

    /** The columns before the quantity and after it, which the sum row spans. */
    protected int[] sumSpans() {
        // Index 0 is the label's span and index 1 the trailing blank's; with the quantity cell
        // they must total the column count so the sum sits under Num_.
        return new int[] { 4, 3 };
    }

    /** The form code printed at the top of each page. */
    protected String formCode() {
        return "BA-A4";
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataOut) {
        // Five columns for the five signature labels, so they fill exactly one row; keep-together
        // asks iText not to split the foot across pages.
        PdfPTable table = new PdfPTable(5);     //建立一个5列的表格
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataOut.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("领料员："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(cell);

        // Only the maker's label carries data, the head's AppUser_; the other four are labels
        // alone.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Page events cannot throw checked exceptions, so any failure while building the header is
        // rethrown inside iText's unchecked ExceptionConverter.
        try {
            Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // 建立页头四列表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8f);
            // The page width less both side margins, so the absolutely placed header lines up with
            // the body; 19:17:11:2 are relative shares of it.
            float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(width);
            table.setWidths(new int[]{19, 17, 11, 2});

            //1.短语头
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(formCode() + " " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            //2.建立一个2列2行的小表格
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title takes columns 1 and 2 over the second and third rows; the negative
            // paddings pull it up and left.
            cell1.setColspan(2);
            cell1.setRowspan(2);
            cell1.setPaddingLeft(-2f);
            cell1.setPaddingTop(-14f);
            cell1.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell1);

            cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Page number in column 3 of the second row; column 4 holds the getTotalPage image
            // beside it.
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell1);

            cell1 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setRight(0);
            table.addCell(cell1);

            // This cell fills columns 3 and 4 of the third and fourth rows, under the page number,
            // and holds the barcode.
            cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setColspan(2);
            cell1.setRowspan(2);

            // 添加条型码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 b128 = new Barcode128();
            // Code 128 barcode of the document number TBNo_, bar height 11, made into an image so
            // it fits the table cell.
            b128.setCode(head.getString("TBNo_"));
            b128.setBarHeight(11);
            Image img128 = b128.createImageWithBarcode(cb, null, null);
            cell1.setImage(img128);
            table.addCell(cell1);

            //3.生产部门、管理编号与日期
            cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setColspan(2);
            cell1.setPaddingTop(6f);
            cell1.setPaddingLeft(-1f);
            // Department, manage number and date share columns 1 and 2 of the fourth row, beside
            // the barcode.
            String s = String.format(Lang.as("生产部门：%s" + "　　管理编号：%s" + "　　生产日期：%s "
            ), head.getString("DeptName"), head.getString("ManageNo_"), head.getFastDate("TBDate_"));
            cell1.setPhrase(new Paragraph(s, f10));
            table.addCell(cell1);

            //备注
            cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setColspan(4);
            cell1.setPaddingTop(-10f);
            cell1.setPaddingLeft(-1f);
            s = String.format(Lang.as("备注说明: %s"), head.getString("Remark_"));
            cell1.setPhrase(new Paragraph(s, f10));
            table.addCell(cell1);

            //把页头表格加入到pdf里面
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
