/*
 * Renders an issue-type stock document as an A4 PDF by overriding the hooks of AbstractTranReport.
 * Every hook reads the template's dataset: the head row feeds the page header and the footer, and
 * the item rows feed the body and its totals. The constructor sets the page and margins, and
 * initColumns fixes eight body columns that the totals row must match cell for cell. onEndPage
 * redraws the header at a fixed spot on every page instead of letting it flow with the body, so
 * the top margin is what keeps the two apart.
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
 * Field keys are CamelCase, such as CorpName_, TBNo_ and Num_, and must match the dataset's column
 * names exactly.
 */
public class TranSTD_BO24_A4_01_Report extends AbstractTranReport {

    public TranSTD_BO24_A4_01_Report(HttpServletResponse resp) {
        super(resp);
        // 设置文件名称
        getTemplate().setFileName(Lang.as("其它出库单"));
        // The header is written about 20 units below the page top in onEndPage. This 110 top
        // margin leaves the body room under it, and lowering it below the header's height would
        // let body rows overlap the header.
        getTemplate().setMarginTop(110F);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // 设置字段
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // The relative widths 2+14+4+4+4+4+4+8 add up to 44, so the item column gets 14/44 of the
        // width. The item column joins Desc_ and Spec_ into one cell.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new StringColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /**
     * Adds one totals row to the body. SumRecord adds up Num_ and OriAmount_ over the dataset
     * rows, then a single cell is given a new phrase and added once per column.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // PdfPTable.addCell copies the cell it is given, so changing this object after adding it
        // leaves the cells already in the row unchanged.
        PdfPCell cell = this.createDataCell();

        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();

        // 汇总
        cell.setHorizontalAlignment(0);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Alignment 0 is left, and the label spans two columns so that it covers both the sequence
        // and the item columns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(1);
        // Sums print with the pattern #.##, so they show at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // Colspan must go back to 1 here. If it stayed at 2, the six remaining cells would need 12
        // columns on top of the label's 2, overrunning the eight-column body.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 金额
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);

        // 仓别
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column footer: one full-width row holding the head's FootRemark, then a single
     * row of five signature labels. The last two labels are filled from AppName_ and PrintName_.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        final int signLineNum = 5;
        PdfPTable tableFoot = new PdfPTable(signLineNum);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(0);
        // Keeping the table together moves the whole footer to the next page instead of splitting
        // the remark from the signature row.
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
        // The same cell serves all five labels, so its 15 top padding and alignment carry over.
        // Only the phrase changes between adds.
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName_")), getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }

    /**
     * Runs at each page end and draws the header from the dataset head: form code, title, page
     * count, barcode, remarks and the department line. The page number is read from the writer, so
     * each page shows its own number.
     */
    @Override
    public void onEndPage(final PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // 读取主表数据
            DataRow head = getTemplate().dataSet().head();

            PdfPTable tableHead = new PdfPTable(4);
            tableHead.getDefaultCell().setMinimumHeight(5F);
            // writeSelectedRows needs an explicit total width, so the table is sized to the page
            // width minus the side margins. The widths 19:15:11:2 then split that space, giving
            // the narrow last column, which holds the total-page image, 2/47 of it.
            tableHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableHead.setWidths(new int[]{19, 15, 11, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("STD-BO24-A4-01  " + MyConfig.product().pdfSysName(), font8));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            tableHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            // The title spans two columns and two rows. The page-number cells take columns three
            // and four of its first row, and the barcode cell fills that space in its second row.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            tableHead.addCell(cell);

            // 页码显示
            PdfPCell cellIntPageNo = new PdfPCell();
            cellIntPageNo.setBorder(-1);
            cellIntPageNo.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellIntPageNo.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellIntPageNo.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            tableHead.addCell(cellIntPageNo);

            // The image from getTotalPage() goes in the fourth column, right after the current
            // page's "页  ," text.
            PdfPCell TotalPageNo = new PdfPCell(Image.getInstance(getTotalPage()));
            TotalPageNo.setBorder(-1);
            TotalPageNo.setRight(0F);
            tableHead.addCell(TotalPageNo);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(4);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14);
            // Encodes the head's TBNo_ as Code 128 with bars 14 high. The image is built against
            // the page's under-content, and the null colour arguments leave the bar and text
            // colours unset.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            tableHead.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setMinimumHeight(12F);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            cell.setPaddingBottom(20F);
            tableHead.addCell(cell);

            // 表头 部门 日期 仓别 管理编码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(13F);
            // This 13 top padding, added to the remark cell's 20 bottom padding, sets the gap
            // above the department, date, warehouse and manage-number line.
            cell.setPaddingBottom(1F);
            cell.setPaddingLeft(1F);
            cell.setPaddingRight(1F);

            String headTxt = String.format(Lang.as("部门：%s      日期：%s      仓别：%s      管理编号：%s"), head.getString("DeptName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(headTxt, font10));
            tableHead.addCell(cell);

            // 备注说明
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            String rem = String.format(Lang.as("备注说明：%s"), head.getString("RemarkH"));
            cell.setPhrase(new Paragraph(rem, font10));
            tableHead.addCell(cell);

            // 在页面顶部向下20处写出表头的第0至10行
            tableHead.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (final Exception de) {
            // onEndPage cannot throw checked exceptions, so a failure such as a DocumentException
            // from setWidths or a BadElementException from Image.getInstance is rethrown unchecked
            // through ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
