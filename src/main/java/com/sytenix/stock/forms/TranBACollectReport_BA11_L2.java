/*
 * Lays out a PDF production material requisition (生产领料单) on a 216 by 139 page. The seven columns
 * from initColumns print one line per data row, outputTableSum appends a totals row,
 * outputReportFoot returns a signature strip, and onEndPage draws a page header with the title, a
 * page counter and a Code 128 barcode of TBNo_. All of them read the template's data set, and its
 * head row supplies the header and footer fields. The column order set in initColumns fixes the
 * order of cells that the totals row must follow.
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

public class TranBACollectReport_BA11_L2 extends AbstractTranReport {

    public TranBACollectReport_BA11_L2(HttpServletResponse resp) {
        super(resp);
        // The 88 top margin keeps the item table clear of the top band, where onEndPage writes the
        // header down from the page's top edge.
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(88);
        // The file name is also the title text, because onEndPage appends it to CorpName_.
        getTemplate().setFileName(Lang.as("生产领料单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative shares: 2+16+4+3+4+6+8 = 43, so the name/spec column takes 16/43 of
        // the row. outputTableSum emits exactly seven column slots in this order, so any change to
        // the count or order here must be made there as well.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // ComplexColumn prints Desc_ and Spec_ together in one left-aligned cell.
        template.addColumn((new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16)).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
        template.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 6));
        template.addColumn((new StringColumn("Remark_", Lang.as("备注"), 8)).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        //输出合计行
        PdfPCell cell = this.createDataCell();
        // Only Num_ is totalled across the template's data set rows. CurStock_ and the other
        // columns get no total.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the 序 and 品名规格 columns, so the next cell lines up under 数量.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // One cell object is reused for every slot, and its settings carry over to later addCell
        // calls. Colspan must go back to 1 here, or each following cell would also span two
        // columns. The centre alignment set above stays on for the empty cells.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // There are four empty cells for Unit_, CurStock_, ManageNo_ and Remark_. Together with 2+1,
        // that fills all seven columns of this row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * 打印单据尾部信息
     *
     * @param ds 单据数据
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 单据表尾
        PdfPTable result = new PdfPTable(5);
        // The table is full width, and the five cells get the default equal widths, so each field
        // takes a fifth of the line. Keep-together stops the strip from splitting across a page
        // break.
        result.setWidthPercentage(100);
        result.setHorizontalAlignment(Element.ALIGN_LEFT);
        result.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        // The head row supplies only PrintUser_ and AppUser_. The 审核, 财务 and 仓管 cells print their
        // label with nothing after it.
        DataRow head = ds.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        result.addCell(cell);

        return result;
    }


    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The header is rebuilt from the template's head row each time the page-end event fires.
        // It is stamped at an absolute position, so it takes no part in the body flow. Any failure
        // is rethrown as iText's unchecked ExceptionConverter, because this event method cannot
        // declare checked exceptions.
        try {
            // 初始化
            Font fontNumber = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font fontSmallTitle = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontBig = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // 创建 表头
            PdfPTable result = new PdfPTable(4);
            result.getDefaultCell().setMinimumHeight(8);

            // A table placed at an absolute position needs a total width. Page width minus the
            // template's side margins aligns the header with the body. The shares 19:17:11:2 sum
            // to 49, so the last column gets 2/49 of that width.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            result.setTotalWidth(totalWidth);
            result.setWidths(new int[]{19, 17, 11, 2});
            //第一行
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This right-aligned line spans all four columns and carries the product's PDF system
            // name from MyConfig.
            cell.setPhrase(new Paragraph("BA09-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", fontSmallTitle));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            result.addCell(cell);

            //第二行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // Spanning two columns and two rows, the title fills the left half of rows two and
            // three. The negative paddings pull the 16-point text left and up.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPaddingLeft(-2f);
            cell.setPaddingTop(-15f);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontBig));

            result.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer. The next cell holds the image from
            // getTotalPage, which completes row two's four columns.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));

            result.addCell(cell);
            PdfPCell cell1 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setRight(0);
            result.addCell(cell1);

            //创建条码 第三行
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            // Because the title already fills the left of row three, this cell lands in columns
            // three and four. Its rowspan carries it down beside the department line in row four.
            cell3.setColspan(2);
            cell3.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ with a bar height of 11. It is drawn into an image through
            // the writer's under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell3.setImage(image);
            result.addCell(cell3);

            // 第四行
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(2);
            // This cell fills the two left columns of row four. The padding moves the department,
            // date and ManageNo_ line down by 11 and left by 1.
            cell4.setPaddingTop(11);
            cell4.setPaddingLeft(-1f);

            String firstLine = String.format(Lang.as("生产部门：%s　　生产日期：%s 　　管理编号：%s"),
                    head.getString("DeptName"), head.getFastDate("TBDate_"),
                    head.getString("ManageNo_"));
            cell4.setPhrase(new Paragraph(firstLine, fontNumber));
            result.addCell(cell4);

            // 第5行
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            // The final row spans all four columns and shows the head's Remark_.
            cell5.setColspan(4);
            cell5.setPaddingTop(-3f);
            cell5.setPaddingLeft(-1f);
            cell5.setPhrase(new Paragraph(String.format(Lang.as("备注说明: %s"), head.getString("Remark_")), fontNumber));
            result.addCell(cell5);

            // Rows 0 to 9 cover the five rows built above. The table's top-left corner sits at the
            // left margin, 20 below the top of the page, on the direct content layer.
            result.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
