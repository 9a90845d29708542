/*
 * Builds the A4 生产领料退回单 PDF through the AbstractTranReport hooks. The constructor sets the page
 * and top margin, and initColumns declares eight body columns. outputTableSum adds a quantity
 * total row, outputReportFoot returns the remark and five signature fields, and onEndPage draws
 * the header with the barcode on every page. Header and foot read the head row of the template's
 * data set, and the body reads its lines. The total row follows initColumns cell by cell, with 数量
 * before 单位 here, so the two methods must change together.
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
 * 生产领料退回单 STD-AM24-A4-01: the return's lines with the warehouse they go back into.
 */
public class TranSTD_AM24_A4_01_Report extends AbstractTranReport {

    public TranSTD_AM24_A4_01_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("生产领料退回单"));
        // The header drawn in onEndPage starts 20 below the top edge, and this margin keeps body
        // rows below it.
        getTemplate().setMarginTop(110.F);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // The relative widths are 2+18+4+3+5+10+6+10 = 58 units. 总库存 reads each line's CurStock_
        // and 订单号 its OrdNo_.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 5));
        template.addColumn(new StringColumn("OrdNo_", Lang.as("订单号"), 10));
        template.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans 序 and 品名规格. Since 数量 is the third column here, its total comes next,
        // then five blank cells for 单位, 总库存, 订单号, 仓别 and 备注.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // The same cell is reused for every position, so the colspan of 2 must be reset or each
        // later cell would span two columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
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
        // The remark row and the signature row stay together on one page.
        table.setKeepTogether(true);
        // 获取表头数据
        DataRow h = ds.head();
        // 尾部第一行的单元格，合为一行
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        // The first row holds the head's FootRemark across all five columns.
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
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("退料："), getFont10()));
        table.addCell(cell);
        // 制单 and 打印 print the head's AppUser_ and PrintUser_, while 审核, 仓管 and 退料 stay blank for
        // signing.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), h.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), h.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /** The header, painted on each page inside the top margin. */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            // iText calls onEndPage at the end of each page, so the header is rebuilt every time
            // from the head row.
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            //  准备当前表头数据行 =====================================//
            DataRow h = getTemplate().dataSet().head();
            // 准备要输出的表对象 =====================================//
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs a total width: the page width less both side margins,
            // divided 19:15:11:2.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});
            // 写入纸张编号 =====================================//
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("STD-AM24-A4-01  " + MyConfig.product().pdfSysName(), font8));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title covers two columns over two rows. The page number and total-page image
            // fill the last two columns of its first row, and the barcode cell fills them in its
            // second.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(h.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell2);
            // 写入当前页码 =====================================//
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // This gives text such as 第2页  , with the image from getTotalPage() in the narrow
            // column after it.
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
            // The Code 128 barcode of the bill number TBNo_ is set to span four rows in the last
            // two columns, with bar height 14.
            cell2.setRowspan(4);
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
            cell3.setMinimumHeight(12);
            // HeadRemark is printed in the 8-point font with 20 of padding below it.
            cell3.setPhrase(new Paragraph(h.getString("HeadRemark"), font8));
            cell3.setPaddingBottom(20);
            table.addCell(cell3);
            // 写入页眉一些信息 =====================================//
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setColspan(4);
            // Extra top padding of 13 separates the line of department, date, warehouse and
            // management number from the rows above.
            cell5.setPaddingTop(13);
            cell5.setPaddingBottom(1);
            cell5.setPaddingLeft(1);
            cell5.setPaddingRight(1);
            String text1 = String.format(Lang.as("退料部门：%s      退料日期：%s      仓别：%s      管理编号：%s"),
                    h.getString("DeptName"), h.getFastDate("TBDate_"), h.getString("WHCode_"), h.getString("ManageNo_"));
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
            // onEndPage cannot throw checked exceptions, so failures are rethrown inside the
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }

    }
}
