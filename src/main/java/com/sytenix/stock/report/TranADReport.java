/*
 * Builds the A4 完工入库单 PDF through the AbstractTranReport hooks. The constructor fixes the page
 * size and top margin, and initColumns declares the eight body columns. outputTableSum appends one
 * total row under those columns, outputReportFoot returns the remark and signature block, and
 * onEndPage paints the header at an absolute position on each page. The body reads the lines of
 * the template's data set, while the header and foot read its head row. The total row is written
 * cell by cell in the column order of initColumns, so the two methods must change together.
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
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 完工入库单 AD01-A4: the receipt's lines on A4 with their warehouse, price and amount, a sum row of
 * quantity and amount, and the signatures; the header is drawn on every page.
 */
public class TranADReport extends AbstractTranReport {

    public TranADReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("完工入库单"));
        // room for the header drawn in onEndPage
        this.getTemplate().setMarginTop(126);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    // 输出列
    @Override
    public void initColumns(PrintTemplate template) {
        // The relative widths are 2+16+3+4+4+5+4+10 = 48 units, and outputTableSum fills exactly
        // these eight columns in this order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        template.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    // 输出合计栏: 汇总 over 序 and 品名规格, then 单位, 数量, 单价, 金额, 仓别, 备注
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added again for every position, so colspan and
        // alignment stay as the previous addCell left them unless reset.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.addField("OriAmount_");
        sum.run();

        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the 序 and 品名规格 columns. The six cells after it cover 单位, 数量, 单价, 金额, 仓别
        // and 备注, giving eight columns in all.
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        // Reset to one column, otherwise every following cell would also span two and overrun the
        // eight columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // The totals use the pattern #.##, so at most two decimals are shown.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    // 输出单尾备注与签名
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6);
        // The first row is the head's FootRemark across all five columns. The next five cells,
        // reset to single width, form one row of signature fields.
        cell.setColspan(5);
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPaddingTop(15);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("生产："), getFont10()));
        table.addCell(cell);
        // 制单 and 打印 carry the head's AppUser_ and PrintUser_, while 审核, 仓管 and 生产 are left blank
        // for signing.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    // 输出页头
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // iText calls onEndPage once per finished page, so fonts and table are rebuilt each
            // time from the head row.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // writeSelectedRows needs a total width. It is the page width less the left and right
            // margins, split 19:15:13:2 among the four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 单据代号与系统名称
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("AD01-A4  " + MyConfig.product().pdfSysName(), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 标题，占两行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The title spans two columns over two rows, so in its second row the barcode cell
            // takes columns three and four.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 页码与总页数
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // This gives text such as 第3页  , and the narrow last column holds the image from
            // getTotalPage().
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);

            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The bill number TBNo_ is encoded as Code 128. Passing null colors to
            // createImageWithBarcode draws it in the default colors.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            cell.setImage(code128.createImageWithBarcode(cb, null, null));
            table.addCell(cell);

            // 部门、日期、管理编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(10);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("生产部门：%s  入库日期：%s  管理编号：%s"),
                    head.getString("DeptName"), head.getFastDate("TBDate_"), head.getString("ManageNo_")), f10));
            table.addCell(cell);

            // 仓别
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("入库仓别：%s"), head.getString("WHCode_")), f10));
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // Draws the rows from index 0 up to 9, a range that covers the six rows built here.
            // They go at the left margin, 20 below the top edge, onto the direct content outside
            // the body's flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so failures such as one from
            // Image.getInstance are rethrown inside the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
