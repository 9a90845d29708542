/*
 * Lays out a production requisition form as a PDF through the AbstractTranReport hooks. The
 * constructor fixes page size, top margin and file name, and initColumns defines six body columns.
 * outputTableSum then adds a totals row under them, and outputReportFoot returns a signature
 * strip. onEndPage paints the page header at a fixed position from the head row of the same
 * template data set that feeds the body and totals. The header title reuses the file name set in
 * the constructor.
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

public class TranBACollectReport_BA09_L2 extends AbstractTranReport {

    public TranBACollectReport_BA09_L2(HttpServletResponse response) {
        super(response);
        // 设置页面
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(88);

        // The file name is also appended to the company name to form the header title, so changing
        // it changes the printed title.
        getTemplate().setFileName(Lang.as("生产领料单"));
    }

    @Override
    public void initColumns(PrintTemplate temp) {
        // Six columns with relative widths 2, 16, 4, 3, 4, 10; outputTableSum mirrors this count
        // with 2 + 1 + 3 cells = 6.
        temp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ share one left-aligned cell.
        temp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        temp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        temp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        temp.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
        temp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    // 添加汇总
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell tableCell = createDataCell();

        // Only Num_ is totalled over the template's data set; fields are registered with addField
        // before run, and getDouble reads the result after it.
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

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        // Five columns hold the five signature labels in one row; setKeepTogether asks iText not
        // to split the table across pages.
        PdfPTable table = new PdfPTable(5);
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

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        // Printer and preparer names come from the head row of the data set passed in, not from
        // the template's data set.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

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
            Font font10 = new Font(this.getChineseFont(), 11.0f, Font.NORMAL); // 11号字体
            Font font8 = new Font(this.getChineseFont(), 8.0f, Font.NORMAL); // 8号字体
            Font font8_1 = new Font(this.getChineseFont(), 8.0f, Font.NORMAL); // 8号字体
            Font font18 = new Font(this.getChineseFont(), 16.0f, Font.NORMAL);// 16号字体

            DataRow head = getTemplate().dataSet().head();
            // 单据内容部分
            table = new PdfPTable(4); // 4列
            table.getDefaultCell().setMinimumHeight(8); // 单元格最小高度

            // writeSelectedRows needs an absolute table width, so the header spans the page width
            // minus both side margins.
            float maxWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(maxWidth);
            // Relative widths 19:17:11:2 (sum 49) leave the last column narrow enough for the
            // total-page image.
            table.setWidths(new int[]{19, 17, 11, 2});

            // 第1行：小标题
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setPhrase(new Paragraph("BA09-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableCell.setColspan(4);
            table.addCell(tableCell);

            // 第2行
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setHorizontalAlignment(4);
            tableCell.setColspan(2);
            tableCell.setRowspan(2);
            tableCell.setPaddingLeft(-2);
            tableCell.setPaddingTop(-15);
            // The title joins the head's company name with the file name; negative padding pulls
            // it up and left, and rowspan 2 keeps columns 1–2 occupied in the next row.
            tableCell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(tableCell);

            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            tableCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(tableCell);

            // The total-page template is wrapped as an image and placed in the narrow last column
            // beside the page-number text.
            tableCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            tableCell.setBorder(-1);
            tableCell.setRight(0);
            table.addCell(tableCell);

            // 第3行：条码
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setColspan(2);
            tableCell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // TBNo_ is encoded as Code 128 with bar height 11; both color arguments are null, and
            // the image is built against the under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            tableCell.setImage(image);
            table.addCell(tableCell);

            // 第4行：单据头部1
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setColspan(2);
            tableCell.setPaddingTop(11);
            tableCell.setPaddingLeft(-1);
            String text = String.format(Lang.as("生产部门：%s　生产日期：%s 　管理编号：%s"),
                    head.getString("DeptName"), head.getFastDate("TBDate_"),
                    head.getString("ManageNo_"));
            tableCell.setPhrase(new Paragraph(text, font10));
            table.addCell(tableCell);

            // 第5行：单据头部2
            tableCell = new PdfPCell();
            tableCell.setBorder(-1);
            tableCell.setColspan(4);
            tableCell.setPaddingTop(-1);
            tableCell.setPaddingLeft(-1);
            text = String.format(Lang.as("备注说明: %s"), head.getString("Remark_"));
            tableCell.setPhrase(new Paragraph(text, font10));
            table.addCell(tableCell);

            // Rows from 0 up to 9 are requested, more than the header has; x is the left margin
            // and y is page height − 20, which is 20 units below the top edge because PDF y grows
            // upward.
            table.writeSelectedRows(0, 9, left, document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // Any layout or image error is rethrown unchecked, so the method signature carries no
            // checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
