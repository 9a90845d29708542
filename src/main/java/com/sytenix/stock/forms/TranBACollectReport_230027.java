/*
 * Lays out a portrait issue form as a PDF through the AbstractTranReport hooks. The constructor
 * fixes page size, margins and file name, and initColumns declares the eight body columns.
 * outputTableSum appends a total row under those columns, outputReportFoot returns the signature
 * block, and onEndPage draws the header. The body and sum row read the detail rows of the template
 * data set, while the header and footer read its head row. The header is written at absolute
 * coordinates, outside the table flow used by the body, and only on page one.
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

public class TranBACollectReport_230027 extends AbstractTranReport {

    public TranBACollectReport_230027(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(279);
        this.getTemplate().setMarginTop(105);
        // Left and right margins are equal, and onEndPage subtracts both from the page width and
        // starts the header at the left margin, so the header fills exactly the space between
        // them.
        this.getTemplate().setMarginLeft(19.95F);
        this.getTemplate().setMarginRight(19.95F);
        this.getTemplate().setFileName(Lang.as("生产领料单"));
    }

    @Override
    public void initColumns(PrintTemplate tp) {
        tp.addColumn(new StringColumn("It", Lang.as("序"), 2));
        // Num_ must stay the fourth column, because the sum row's label spans the three columns
        // before it.
        tp.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 8));
        // Desc_ and Spec_ of each row are shown together under one caption.
        ComplexColumn nameColumn = new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18);
        tp.addColumn(nameColumn.setAlign("left"));
        tp.addColumn(new StringColumn("Num_", Lang.as("数量"), 4));
        // The field code of this column is the same Lang.as text as its caption, not a named data
        // field like the other columns.
        tp.addColumn(new StringColumn(Lang.as("实发数量"), Lang.as("实发数量"), 4));
        tp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tp.addColumn(new NumberColumn("CurStock_", Lang.as("当前库存"), 4));
        StringColumn remarkColumn = new StringColumn("Remark_", Lang.as("备注"), 6);
        tp.addColumn(remarkColumn.setAlign("left"));
    }

    /**
     * The sum row has to fill the same column count as initColumns: 3 + 1 + 1 + 3 cells here.
     * Changing the column list without changing these colspans leaves the row short or
     * overflowing.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every sum cell; iText's addCell stores a copy, so later
        // changes to phrase, alignment and colspan leave cells already added unchanged.
        PdfPCell cell = this.createDataCell();

        // 汇总
        DataSet dataOut = this.getTemplate().dataSet();
        // Num_ is added up over the detail rows of the template data set, and the total is the
        // only non-blank value in the row.
        SumRecord sr = new SumRecord(dataOut);
        sr.addField("Num_");
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence, part code and name columns so that the total lines up
        // under Num_.
        cell.setColspan(3);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern prints at most two decimals and no trailing zeros, e.g. a total of
        // 12.5 shows as 12.5 and 3.0 as 3.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        // Colspan goes back to 1 here; otherwise the total would also span three columns and push
        // the row past eight.
        cell.setColspan(1);
        table.addCell(cell);

        // This one-column blank sits under the actual-issued column and keeps the centre alignment
        // set above.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        // The last blank covers Unit_, CurStock_ and Remark_.
        cell.setColspan(3);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataOut) {
        PdfPTable table = new PdfPTable(4);     //建立一个4列的表格
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText to move the whole footer to the next page rather than split it.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // An UNDEFINED border leaves the footer cells without drawn frames.
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataOut.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        table.addCell(cell);

        // The shared cell still carries the remark's colspan, so it is reset to give each
        // signature label one column.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("领料："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The page number is read once to limit the header to page one; on later pages this method
        // draws nothing.
        int pageNumber = writer.getPageNumber();
        try {
            // Fonts are built on each call from getChineseFont(); f10 is 11 point and f18 is 16
            // point.
            Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            if (pageNumber == 1) {
                // 建立页头四列表格
                PdfPTable table = new PdfPTable(4);
                table.getDefaultCell().setMinimumHeight(8f);
                // writeSelectedRows places rows by absolute width, so the total width is set to
                // the page width minus both margins.
                float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                        - this.getTemplate().getMarginRight();
                table.setTotalWidth(width);
                // Relative widths 19:17:11:2 sum to 49, giving the title pair 36/49 of the width,
                // the page number 11/49 and the total-page image 2/49.
                table.setWidths(new int[]{19, 17, 11, 2});

                //1.短语头
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                // The first header row is the system name from MyConfig.product() plus fixed text,
                // right-aligned across all four columns.
                cell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                table.addCell(cell);

                //2.建立一个2列2行的小表格
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setHorizontalAlignment(Element.ALIGN_TOP);
                cell1.setColspan(2);
                // The title spans columns 0-1 over rows 1 and 2. Row 1 therefore holds the page
                // number and total-page image in columns 2 and 3, and row 2 has only columns 2 and
                // 3 free for the barcode.
                cell1.setRowspan(2);
                cell1.setPaddingLeft(-2f);
                cell1.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
                table.addCell(cell1);

                cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Only page one reaches this branch, so this prints 第1页  , with the total-page
                // image in the next cell.
                cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                table.addCell(cell1);

                cell1 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setRight(0);
                table.addCell(cell1);

                cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setColspan(2);
                // The barcode also spans two rows, so on row 3 the department and date cell fills
                // columns 0-1 beside its lower half.
                cell1.setRowspan(2);

                // 添加条型码
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 b128 = new Barcode128();
                b128.setCode(head.getString("TBNo_"));
                b128.setBarHeight(11);
                Image img128 = b128.createImageWithBarcode(cb, null, null);
                cell1.setImage(img128);
                table.addCell(cell1);

                //3.领料部门与日期
                cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setColspan(2);
                cell1.setPaddingTop(6f);
                cell1.setPaddingLeft(-1f);
                // The two literals are joined before Lang.as, so the lookup gets one format string
                // holding both placeholders, for DeptName and the TBDate_ date.
                String s = String.format(Lang.as("领料部门：%s" + "　　日期：%s 　　"
                ), head.getString("DeptName"), head.getFastDate("TBDate_"));
                cell1.setPhrase(new Paragraph(s, f10));
                table.addCell(cell1);

                cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setColspan(4);
                cell1.setPaddingLeft(-1f);
                // The management number and the remark each take a full four-column row.
                s = String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_"));
                cell1.setPhrase(new Paragraph(s, f10));
                table.addCell(cell1);

                //备注
                cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setColspan(4);
                cell1.setPaddingLeft(-1f);
                s = String.format(Lang.as("备注: %s"), head.getString("Remark_"));
                cell1.setPhrase(new Paragraph(s, f10));
                // This is the sixth and last header row. writeSelectedRows below asks for rows 0
                // to 9, which iText limits to the rows present, and places the table's top edge 20
                // units below the page top at the left margin.
                table.addCell(cell1);


                //把页头表格加入到pdf里面
                table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 20, writer.getDirectContent());


            }
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so errors from calls such as
            // Image.getInstance or setWidths are wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
