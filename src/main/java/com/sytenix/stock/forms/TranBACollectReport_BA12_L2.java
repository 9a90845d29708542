/*
 * Lays out the finished-product production requisition (生产领料单（成品）) on a 216 by 139 page with side
 * margins of 10. It prints seven columns that include a usage column AssNum_, and adds a totals
 * row for both Num_ and AssNum_. outputReportFoot returns a signature strip, and onEndPage draws a
 * header with the title, a page counter, a Code 128 barcode of TBNo_, a department line, and an
 * order-number and remark line. Every method reads the template's data set and its head row. The
 * totals row must follow the column order set in initColumns.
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

public class TranBACollectReport_BA12_L2 extends AbstractTranReport {

    public TranBACollectReport_BA12_L2(HttpServletResponse resp) {
        super(resp);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The 102 top margin keeps the item table below the header band. The side margins of 10
        // also set the header's width in onEndPage.
        getTemplate().setMarginTop(102);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setFileName(Lang.as("生产领料单（成品）"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative shares: 2+20+4+3+4+4+6 = 43, so 品名规格 takes 20/43 of the row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn((new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20)).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
        // AssNum_ is the sixth column, and outputTableSum writes its total into the sixth slot.
        // Moving or removing this column means changing that cell order too.
        template.addColumn(new NumberColumn("AssNum_", Lang.as("用量"), 4));
        template.addColumn((new StringColumn("Remark_", Lang.as("备注"), 6)).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        //输出合计行
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Num_ and AssNum_ are both summed in one run over the data set. CurStock_ is left without
        // a total.
        sum.addField("Num_", "AssNum_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // The cell object is reused, and its settings carry over to later cells. Colspan goes back
        // to 1 so that each remaining slot covers exactly one column.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // After the quantity total come two empty slots for 单位 and 总库存, then the AssNum_ total,
        // then an empty 备注. The spans 2+1+1+1+1+1 fill the seven columns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("AssNum_")), this.getFont10()));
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
        // The table is full width with five equal default columns, and keep-together keeps the
        // signature strip on one page.
        result.setWidthPercentage(100);
        result.setHorizontalAlignment(Element.ALIGN_LEFT);
        result.setKeepTogether(true);

        // The head row supplies only PrintUser_ and AppUser_. The 审核, 领料 and 仓管 cells print their
        // labels alone.
        DataRow head = ds.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("领料："), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")),
                this.getFont10()));
        result.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")),
                this.getFont10()));
        result.addCell(cell);

        return result;
    }


    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The header is rebuilt from the head row each time the page-end event fires and is
        // stamped at an absolute position outside the body flow. Any exception is rethrown as
        // iText's unchecked ExceptionConverter, because the event method cannot declare checked
        // exceptions.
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

            // The width is the page width minus the left and right margins of 10. It is split
            // 19:17:11:2, so the page-counter image column gets 2/49.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            result.setTotalWidth(totalWidth);
            result.setWidths(new int[]{19, 17, 11, 2});
            //第一行
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This right-aligned line spans all four columns and includes MyConfig's PDF system
            // name.
            cell.setPhrase(new Paragraph("BA12-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", fontSmallTitle));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            result.addCell(cell);

            //第二行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // Covering two columns and two rows, the title fills the left half of rows two and
            // three. The negative left padding shifts it slightly left.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPaddingLeft(-2f);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontBig));

            result.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer. The following cell holds
            // getTotalPage's image, which closes row two.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));

            result.addCell(cell);

            PdfPCell cell1 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setRight(0);
            result.addCell(cell1);

            //创建条码 第三行
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(2);
            // Columns one and two of row three are taken by the title, so this cell sits in
            // columns three and four. Its rowspan runs it beside the department line in row four.
            cell3.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ with a bar height of 11 and is rendered as an image
            // through the under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell3.setImage(image);
            result.addCell(cell3);

            // 第四行
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(2);
            // This cell fills the two left columns of row four, next to the barcode's lower half.
            // The 20 top padding lowers the line of DeptName, TBDate_ and LineCode_ within the
            // row.
            cell4.setPaddingTop(20f);
            cell4.setPaddingLeft(-1f);

            String firstLine = String.format(Lang.as("生产部门：%s　生产日期：%s 　订单数量：%s"),
                    head.getString("DeptName"), head.getFastDate("TBDate_"),
                    head.getString("LineCode_"));
            cell4.setPhrase(new Paragraph(firstLine, fontNumber));

            result.addCell(cell4);

            // 第五行
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(4);
            cell5.setPaddingLeft(-1f);
            // The last row spans all four columns and formats ODManageNo and ProductDesc from the
            // head row.
            cell5.setPhrase(new Paragraph(String.format(Lang.as("订单编号：%s　　备注说明: %s"),
                    head.getString("ODManageNo"), head.getString("ProductDesc")), fontNumber));
            result.addCell(cell5);

            // Rows 0 to 9 cover the five rows built here. The table is placed at the left margin,
            // 20 below the page's top edge, on the direct content layer.
            result.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
