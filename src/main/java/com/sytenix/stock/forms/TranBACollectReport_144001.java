/*
 * Prints a production picking document on A4 with one line per product and warehouse. initColumns
 * declares nine body columns, and outputTableSum adds the quantity total and, optionally, the
 * amount total. outputReportFoot builds the signature strip, and onEndPage draws the heading on
 * each page. Subclasses can override amountField, which decides whether outputTableSum sums and
 * prints an amount, and formCode, which supplies the code at the top of the heading. The footer
 * and the heading both read the head row of the template's data set.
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
 * A picking document (A4) with its lines summed by product and warehouse: the quantity, the stock of
 * the warehouse and the amount; the header is repeated on every page.
 */
public class TranBACollectReport_144001 extends AbstractTranReport {

    public TranBACollectReport_144001(HttpServletResponse resp) {
        super(resp);
        // A4 page; the top margin of 88 reserves room for the header drawn in onEndPage.
        this.getTemplate().setMarginTop(88);
        // The file name also serves as the title suffix that onEndPage appends to CorpName_.
        this.getTemplate().setFileName(Lang.as("生产领料单"));
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        // "It" is the row number of the summed lines.
        tp.addColumn(new StringColumn("It", Lang.as("序"), 2));
        tp.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 8));
        tp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 6));
        tp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        tp.addColumn(new NumberColumn("CurStock_", Lang.as("当前库存"), 5));
        tp.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        tp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /**
     * The sum cells must total the 9 columns of initColumns: 5 + 1 + 1 + 1 + 1 (the last two only
     * when amountField gives a column).
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // The cell is reused for each sum cell; addCell adds a copy, so changing colspan or phrase
        // afterwards only affects the next cell.
        PdfPCell cell = this.createDataCell();

        // 汇总
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Num_");
        // When a subclass returns null here, no amount is summed and none is printed.
        if (amountField() != null)
            sr.addField(amountField());
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans 序, 料号, 品名规格, 单位 and 仓别, which puts the quantity total under 数量.
        cell.setColspan(5);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // The cell under 当前库存 stays blank because stock figures are not summed.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        if (amountField() == null)
            return;

        // For example, lines with amounts 12.5 and 30 print 42.5 under 金额, and a blank cell then
        // closes the row under 备注.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble(amountField())), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
    }

    /** The column summed after the quantity, two columns on (null: none). */
    protected String amountField() {
        return "OriAmount_";
    }

    /** The form code printed at the top of each page. */
    protected String formCode() {
        return "BA-144001";
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataOut) {
        // Five equal columns, one per signature label; keep-together asks iText not to split this
        // strip between pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataOut.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("领料："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(cell);

        // Only the printer (PrintUser_) and the preparer (AppUser_) come from the head row; the
        // review, picking and keeper labels have nothing after the colon.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // onEndPage runs as each page ends, so the heading is rebuilt from the head row on
            // every page and shows that page's number.
            Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // 建立页头四列表格
            PdfPTable table = new PdfPTable(4);
            // The rows built here are written from the left margin, 20 points below the page top,
            // and the top margin of 88 keeps the body below them.
            table.getDefaultCell().setMinimumHeight(8f);
            // The width is the page width less both margins, so the heading lines up with the
            // body; the weights 19:17:11:2 give the page-count column 2/49 of it.
            float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(width);
            table.setWidths(new int[]{19, 17, 11, 2});

            //1.短语头
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Row 0 carries formCode(), so a subclass that overrides formCode changes this text;
            // here the text is BA-144001.
            cell.setPhrase(new Paragraph(formCode() + " " + MyConfig.product().pdfSysName() + " 0000-00000000", f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            //2.标题、页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The negative paddings shift the title 2 points left and 14 points up inside its
            // two-row cell.
            cell.setPaddingLeft(-2f);
            cell.setPaddingTop(-14f);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);

            // 添加条型码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The barcode encodes the document number TBNo_ in Code 128 and sits in the last two
            // columns, below the page number.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 b128 = new Barcode128();
            b128.setCode(head.getString("TBNo_"));
            b128.setBarHeight(11);
            cell.setImage(b128.createImageWithBarcode(cb, null, null));
            table.addCell(cell);

            //3.领料部门、管理编号与日期
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(4f);
            cell.setPaddingLeft(-1f);
            // This line joins the department (DeptName), the management number and the document
            // date, with full-width spaces between them.
            String s = String.format(Lang.as("领料部门：%s　　管理编号：%s　　日期：%s"), head.getString("DeptName"),
                    head.getString("ManageNo_"), head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(s, f10));
            table.addCell(cell);

            //备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingLeft(-1f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明: %s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            //把页头表格加入到pdf里面
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in the
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
