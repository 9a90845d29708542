/*
 * Lays out an outsourced processing order as a PDF through the AbstractTranReport hooks. The
 * constructor fixes page size, top margin and file name, and initColumns defines seven body
 * columns. outputTableSum then adds a quantity total under them, and outputReportFoot returns a
 * three-name signature strip. onEndPage draws the page header at a fixed position from the head
 * row of the template's data set, with the title taken from the file name set here.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBACollectReport_BA10_L2 extends AbstractTranReport {

    public TranBACollectReport_BA10_L2(HttpServletResponse response) {
        super(response);
        // 设置页面
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(100);
        // The file name is also appended to the company name as the header title.
        getTemplate().setFileName(Lang.as("委外加工单"));
    }

    @Override
    public void initColumns(PrintTemplate temp) {
        // Seven columns with relative widths 2, 16, 4, 3, 6, 3, 10; outputTableSum must add 2 + 1
        // + 4 = 7 column slots to keep the totals row aligned.
        temp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        temp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        temp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        temp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        temp.addColumn(new StringColumn("OrdNo_", Lang.as("订单号"), 6));
        temp.addColumn(new StringColumn("OrdIt_", Lang.as("订序"), 3));
        // The Remark_ field is printed under the delivery-deadline heading.
        temp.addColumn(new StringColumn("Remark_", Lang.as("到货期限"), 10).setAlign("left"));
    }

    // 添加汇总
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell tableCell = createDataCell();

        // Only Num_ is totalled over the template's data set; addField comes before run, and
        // getDouble reads the result afterwards.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        // 第一格
        tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        tableCell.setColspan(2);
        tableBody.addCell(tableCell);

        // 第二格
        tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The total is shown with at most two decimal places.
        tableCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableCell.setColspan(1);
        tableBody.addCell(tableCell);

        // 第三格及以上
        tableCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(tableCell);

        tableCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(tableCell);

        tableCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(tableCell);

        tableCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(tableCell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        // Three columns, one per signature label; setKeepTogether keeps the strip on one page.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);


        DataRow head = dataIn.head();

        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        // Padding set on the shared cell persists, so the third label gets 70 in place of 50 while
        // the first keeps the default.
        cell.setPaddingLeft(50);
        // Names come from the head row of the data set passed in.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPaddingLeft(70);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            float left = getTemplate().getMarginLeft(); // 单边距离
            PdfPTable table;
            PdfPCell tableCell;
            Font font10 = new Font(this.getChineseFont(), 10.0f, Font.NORMAL); // 10号字体
            Font font8 = new Font(this.getChineseFont(), 8.0f, Font.NORMAL); // 8号字体
            Font font8_1 = new Font(this.getChineseFont(), 8.0f, Font.NORMAL); // 8号字体
            Font font18 = new Font(this.getChineseFont(), 16.0f, Font.NORMAL);// 16号字体

            DataRow head = getTemplate().dataSet().head();
            // 单据内容部分
            table = new PdfPTable(4); // 4列
            table.getDefaultCell().setMinimumHeight(8); // 单元格最小高度

            // writeSelectedRows needs an absolute total width, taken as page width minus both side
            // margins.
            float maxWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(maxWidth);
            // Relative widths 19:15:13:2 (sum 49) keep the last column narrow for the total-page
            // image.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 第1行
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setPhrase(new Paragraph("BA10-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableCell.setColspan(4);
            table.addCell(tableCell);

            // 第2行
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setHorizontalAlignment(4);
            tableCell.setColspan(2);
            tableCell.setRowspan(2);
            tableCell.setPaddingBottom(20);
            // The title joins the head's company name and the file name; rowspan 2 holds columns
            // 1–2 through the next row, and bottom padding 20 adds space beneath the title.
            tableCell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(tableCell);

            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            tableCell.setColspan(1);
            tableCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(tableCell);

            // The total-page template is wrapped as an image and placed beside the page-number
            // text.
            tableCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            tableCell.setBorder(-1);
            tableCell.setRight(0);
            table.addCell(tableCell);

            // 第3行
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setColspan(2);
            tableCell.setRowspan(2);
            tableCell.setPaddingLeft(20);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // TBNo_ is encoded as Code 128 with bar height 18 and 20 left padding; both color
            // arguments are null, and the image is built on the under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(18);
            Image image = code128.createImageWithBarcode(cb, null, null);
            tableCell.setImage(image);
            table.addCell(tableCell);

            // 第4行
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setColspan(4);
            tableCell.setPaddingTop(2);
            tableCell.setPhrase(new Paragraph(String.format(Lang.as("加工部门：%s 　　　单据日期：%s"),
                    head.getString("DeptName"), head.getFastDate("TBDate_")), font10));
            table.addCell(tableCell);

            // 第5行
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setColspan(4);
            tableCell.setPaddingTop(2);
            tableCell.setPhrase(new Paragraph(String.format(Lang.as("备注说明 ：%s"),
                    head.getString("Remark_")), font10));
            table.addCell(tableCell);

            // Rows from 0 up to 9 are requested; the table's top edge sits 20 units below the page
            // top, since PDF y grows upward.
            table.writeSelectedRows(0, 9, left, document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // Layout and image errors are rethrown unchecked, so the signature carries no checked
            // exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
