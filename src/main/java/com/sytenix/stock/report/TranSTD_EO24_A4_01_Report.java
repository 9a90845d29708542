/*
 * Renders an over-issue request as an A4 PDF through the AbstractTranReport hooks. Every hook
 * draws on the template's dataset, whose head row carries snake_case fields such as corp_name_ and
 * tb_no_, and whose rows carry the line items. Body columns come from initColumns, and
 * outputTableSum appends a totals row that must line up with them. outputReportFoot builds the
 * signature block, and onEndPage redraws the header at a fixed position on each page. The 110 top
 * margin keeps the body below that header.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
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
 * Keys here are lowercase with underscores, unlike the CamelCase keys of the other report, except
 * HeadRemark and FootRemark. Each key must match the dataset's own column name.
 */
public class TranSTD_EO24_A4_01_Report extends AbstractTranReport {

    public TranSTD_EO24_A4_01_Report(HttpServletResponse resp) {
        super(resp);
        // 设置文件名称
        getTemplate().setFileName(Lang.as("超领申请单"));
        // Body rows start below this 110 top margin, while onEndPage draws the header from 20
        // units under the page top. Shrinking the margin would let the body run into the header.
        getTemplate().setMarginTop(110F);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // 设置字段
        template.addColumn(new StringColumn("it_", Lang.as("序"), 3));
        // The widths 3+12+4+4+4+4+4+8 add up to 43, so the item column, which joins desc_ and
        // spec_, gets 12/43 of the width. Quantity is a StringColumn here, so each row prints num_
        // as its string value.
        template.addColumn(new ComplexColumn(new String[]{"desc_", "spec_"}, Lang.as("品名规格"), 12).setAlign("left"));
        template.addColumn(new StringColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("unit_", Lang.as("单位"), 4));
        template.addColumn(new StringColumn("rate1_", Lang.as("包装量"), 4));
        template.addColumn(new StringColumn("num1_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("cw_code_", Lang.as("仓别"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /**
     * Runs at each page end and rebuilds the header from the dataset head. A new table is built on
     * every call so that the page number, read from the writer, is current for that page.
     */
    @Override
    public void onEndPage(final PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontSky = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // 读取主表数据
            DataRow head = getTemplate().dataSet().head();

            PdfPTable tableHead = new PdfPTable(4);
            tableHead.getDefaultCell().setMinimumHeight(5F);
            // The explicit total width is required by writeSelectedRows. The 19:15:11:2 split
            // gives the title's two columns 34/47 of the width and leaves 2/47 for the total-page
            // image.
            tableHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableHead.setWidths(new int[]{19, 15, 11, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            // fontSky and font8 are both 8-point normal. Only this form-code line uses fontSky.
            cell.setPhrase(new Paragraph("STD-EO24-A4-01  " + MyConfig.product().pdfSysName(), fontSky));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            tableHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title is the head's corp_name_ followed by the template file name set in the
            // constructor. It spans two rows so that the barcode can sit beside its lower half.
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + getTemplate().getFileName(), font18));
            tableHead.addCell(cell);

            // 页码显示
            PdfPCell cellIntPageNo = new PdfPCell();
            cellIntPageNo.setBorder(-1);
            cellIntPageNo.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellIntPageNo.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellIntPageNo.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            tableHead.addCell(cellIntPageNo);

            // Placed right after the "第 n 页  ," cell, so the total count from getTotalPage() sits
            // beside the current page number.
            PdfPCell TotalPageNo = new PdfPCell(Image.getInstance(getTotalPage()));
            TotalPageNo.setBorder(-1);
            TotalPageNo.setRight(0F);
            tableHead.addCell(TotalPageNo);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The barcode of tb_no_ spans two columns and one row, beside the title and below the
            // page-number cells.
            cell.setRowspan(1);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(14);
            // Bars are 14 high and built against the under-content. The null colour arguments
            // leave the bar and text colours unset, and the barcode image scales to fill its
            // two-column cell.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            tableHead.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setMinimumHeight(12F);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            // The 20 bottom padding, together with the 13 top padding of the next cell, opens the
            // gap between the remark and the department line.
            cell.setPaddingBottom(20F);
            tableHead.addCell(cell);

            // 表头 部门 日期 仓别 管理编码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(13F);
            cell.setPaddingBottom(1F);
            cell.setPaddingLeft(1F);
            cell.setPaddingRight(1F);

            // The four %s slots take, in order, dept_name_, the short form of tb_date_, wh_code_
            // and manage_no_.
            String headTxt = String.format(Lang.as("部门：%s      日期：%s      仓别：%s      管理编号：%s"), head.getString("dept_name_"),
                    head.getFastDate("tb_date_"), head.getString("wh_code_"), head.getString("manage_no_"));
            cell.setPhrase(new Paragraph(headTxt, font10));
            tableHead.addCell(cell);

            // 备注说明
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("remark_")), font10));
            tableHead.addCell(cell);

            // 在页面顶部向下20处写出表头的第0至10行
            tableHead.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (final Exception de) {
            // onEndPage cannot declare checked exceptions, so an error from setWidths or
            // Image.getInstance is wrapped in the unchecked ExceptionConverter. That aborts the
            // PDF output.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Appends a totals row: SumRecord adds num_ and num1_ over all dataset rows. One reused cell
     * then gets a new phrase for each column; addCell copies it, so earlier cells stay unchanged.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();

        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"num_", "num1_"});
        sum.run();

        // 汇总
        cell.setHorizontalAlignment(0);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // A label spanning two columns plus six single cells gives the 8 cells that match the
        // eight body columns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), getFont10()));
        // Resetting colspan to 1 matters: left at 2, the six remaining cells would take 12 columns
        // and overrun the row.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 包装量
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 件数
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num1_")), getFont10()));
        tableBody.addCell(cell);

        // 仓别
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column footer: FootRemark across the full width, then one row of five
     * signature labels, the last two filled from create_name_ and print_name_.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        final int signLineNum = 5;
        PdfPTable tableFoot = new PdfPTable(signLineNum);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(0);
        // Keep-together pushes the whole footer to a new page rather than letting the signature
        // row break away from the remark.
        tableFoot.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(signLineNum);
        tableFoot.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(0);
        cell.setBorder(-1);
        cell.setPaddingTop(15f);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        // This cell is added five times with only its phrase changed, so each label inherits the
        // 15 top padding set above.
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("create_name_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("print_name_")), getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }
}
