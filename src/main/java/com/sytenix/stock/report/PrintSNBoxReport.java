/*
 * Prints a packing-responsibility label as PDF on a small fixed-size page whose item rows show
 * sequence, name with specification, and quantity. On page end, onEndPage draws a header table at
 * an absolute position near the top with title, destination, receiver, shipment and box numbers,
 * weight, counts and management number. outputReportFoot adds a footer with the weighing checker,
 * scan time, attached-list flag and remark. All header and footer values come from the head row of
 * the template's data set.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class PrintSNBoxReport extends AbstractTranReport {

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths 2, 16 and 3 are relative shares of the body width; ComplexColumn fills one column
        // from both Desc_ and Spec_.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
    }

    public PrintSNBoxReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setMarginLeft(8);
        getTemplate().setMarginRight(5);
        getTemplate().setMarginBottom(0);
        getTemplate().setFileName(Lang.as("装箱责任证明标签"));
        // The 152 top margin leaves the upper part of the 100 by 180 page free for the header
        // table that onEndPage writes from 10 units below the top edge.
        getTemplate().setMarginTop(152);
        getTemplate().setPageHeight(180);
        getTemplate().setPageWidth(100);
        // Body text using the shared 10-point font is switched to 9-point normal.
        getFont10().setStyle(Font.NORMAL);
        getFont10().setSize(9);
    }

    /**
     * Left empty so no sum row is printed under the items.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f9 = new Font(getChineseFont(), 9, Font.NORMAL);
        // Every cell spans all four columns, so each footer line takes the full width;
        // keepTogether keeps the footer from being split across pages where it fits.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell1 = new PdfPCell();
        cell1.setPaddingTop(5);
        cell1.setPaddingBottom(5);
        cell1.setPhrase(new Paragraph(String.format(Lang.as("称重验证人员：%s　时间：%s　附清单：%s"), head.getString("WightUser_"), head.getDatetime("ScanDate_"), head.getBoolean("IsList_") ? Lang.as("有") : Lang.as("无")), f9));
        cell1.setColspan(4);
        table.addCell(cell1);

        PdfPCell cell3 = new PdfPCell();
        cell3.setVerticalAlignment(Element.ALIGN_LEFT);
        cell3.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f9));
        cell3.setColspan(4);
        // Minimum height 25 keeps the remark box that tall even when Remark_ is empty.
        cell3.setMinimumHeight(25);
        table.addCell(cell3);
        return table;
    }

    /**
     * 头尾的字母大小最好要提前定义好。因为这边是写死的
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are built here instead of taken from the template, so header sizes stay fixed
            // at 9, 10 and 18 points.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f9 = new Font(getChineseFont(), 9, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);//必须是多少列多少列而不是指定几行
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, here the page width minus the left
            // and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Every cell spans all four columns, so these relative widths split no printed cell.
            table.setWidths(new int[]{16, 25, 3, 2});
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED); //去掉边框
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), f18));
            cell.setPaddingBottom(11);
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell2.setColspan(4);
            // With cell2's bottom border and cell3's top border off, destination and receiver
            // print as one box.
            cell2.disableBorderSide(Rectangle.BOTTOM);
            cell2.setMinimumHeight(24);
            cell2.setPaddingLeft(5f);
            cell2.setPhrase(new Paragraph(String.format(Lang.as("目的地：%s"), head.getString("Address_")), f10));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3.setColspan(4);
            cell3.setPaddingLeft(5f);
            cell3.disableBorderSide(Rectangle.TOP);
            cell3.setPaddingBottom(5);
            cell3.setPaddingTop(0);
            String msg = String.format(Lang.as("收货人：%s，%s      %s      %s"), head.getString("ShortName_"), head.getString("Contact_"), head.getString("Mobile_"), head.getString("Tel1_"));
            // Receiver lines under 50 characters get 12 bottom padding instead of 5, e.g. a
            // 40-character line gets 12 while a 60-character one keeps 5.
            if (msg.length() < 50) {
                cell3.setPaddingBottom(12);
            }
            cell3.setPhrase(new Paragraph(msg, f10));
            table.addCell(cell3);

            PdfPCell cell7 = new PdfPCell();
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setColspan(4);
            cell7.setPaddingTop(4f);
            cell7.setPaddingLeft(5f);
            cell7.setPaddingBottom(7f);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("出货单号：%s　　箱号：%s　　重量：  %s 千克"), head.getString("SBNo_"), head.getString("BoxNo_"), head.getDouble("Wight_")), f9));
            table.addCell(cell7);

            PdfPCell cell5 = new PdfPCell();
            cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell5.setColspan(4);
            cell5.setPaddingTop(4f);
            cell5.setPaddingLeft(5f);
            cell5.setPaddingBottom(7f);
            // The first bracket is left blank; TotalSize fills the specification count and TNum_
            // the total quantity.
            cell5.setPhrase(new Paragraph(String.format(Lang.as("此大类产品共(　　)个分类 共有(  %s  )种规格 总共有(  %s  )个数量"), head.getInt("TotalSize"), head.getInt("TNum_")), f9));
            table.addCell(cell5);

            PdfPCell cell8 = new PdfPCell();
            cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell8.setColspan(4);
            cell8.setPaddingLeft(5f);
            cell8.setPaddingBottom(7f);
            cell8.disableBorderSide(Rectangle.BOTTOM);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), f9));
            table.addCell(cell8);

            // Writes the rows onto the direct content at the left margin, 10 units below the top
            // edge, outside the normal flow, so the header lands in the area kept free by the top
            // margin.
            table.writeSelectedRows(0, 7, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure is rethrown as iText's unchecked ExceptionConverter, since onEndPage
            // declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
