/*
 * Builds a warehouse transfer document as a PDF on top of AbstractTranReport, on A4 or on a
 * smaller custom page chosen by the type passed to the constructor. initColumns and outputTableSum
 * both depend on showDefaultCW, which adds a storage-location column. outputReportFoot adds a
 * remark label and a signature row. onEndPage draws the header with the title, page number,
 * barcode, date and the source and target warehouses taken from the dataset's head row.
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

public class TranAHReport extends AbstractTranReport {
    /**
     * Any value but "A4", null included, selects the custom page size and the AH02-L2 form code.
     */
    private final String type;
    /**
     * It is off by default and read by both initColumns and outputTableSum, so changing it between
     * those calls leaves the label span out of step with the columns.
     */
    private boolean showDefaultCW = false;

    public TranAHReport(HttpServletResponse response, String type) {
        super(response);
        this.getTemplate().setFileName(Lang.as("仓别调拨单"));
        this.getTemplate().setMarginTop(120F);
        this.type = type;
        // For a non-A4 type the template gets page height 139 and width 216; the 120-point top
        // margin applies to both sizes.
        if (!"A4".equals(type)) {
            this.getTemplate().setPageHeight(139);
            this.getTemplate().setPageWidth(216);

        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // The optional storage-location column sits between the sequence and name columns, which
        // is why the total label widens to three columns when the column is shown.
        if (showDefaultCW) {
            template.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 4));
        }
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"},
                Lang.as("品名规格"), 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("PackageNum", Lang.as("件数"), 3));
        template.addColumn(new NumberColumn("Stock_", Lang.as("调出仓库存"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 13).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_", "OriUP_");
        sum.run();
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label covers the sequence, the optional storage location and the name/spec columns,
        // so the Num_ total lands under the quantity column.
        if (showDefaultCW) {
            cell.setColspan(3);
        } else {
            cell.setColspan(2);
        }
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        // The Num_ total is the only figure in the row; the remaining cells are written blank.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);

        DataRow head = dataSet.head();
        // 备注
        cell.setPhrase(new Paragraph(Lang.as("备注："), getFont10()));
        cell.setPaddingTop(2);
        cell.setColspan(5);
        table.addCell(cell);

        cell.setColspan(1);
        // The minimum height of 50 is set after the full-width remark cell, so only the five
        // signature cells get it; it carries over on the reused cell.
        cell.setMinimumHeight(50F);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            Font f10 = new Font(this.getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16f, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8f);
            float height = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(height);
            // The weights 9, 25, 13 and 2 sum to 49. The title covers the first two columns
            // (34/49), and the 2/49 column holds the total-page image, about 22 points of a
            // 535-point table.
            table.setWidths(new int[]{9, 25, 13, 2});
            PdfPCell cell = null;

            cell = new PdfPCell();
            cell.setBorder(-1);
            // The form code follows the page type: AH01-A4 for A4, AH02-L2 otherwise, followed by
            // the product's PDF system name.
            cell.setPhrase(new Paragraph(String.format("%s  " + MyConfig.product().pdfSysName() + " 0000-00000000", "A4".equals(type) ? "AH01-A4" : "AH02-L2"), f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title reads OurCorpName_ here, not CorpName_, and appends the template file
            // name.
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            // A Code 128 barcode of TBNo_ with 11-point bars spans two columns and two rows,
            // beside the title's second row and the HeadRemark row.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11F);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setMinimumHeight(12F);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // From here on each line spans all four columns, so no filler cell is needed as in the
            // stocktake header.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            String text2 = String.format(Lang.as("调出日期：%s    管理编号：%s"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));

            cell.setPhrase(new Paragraph(text2, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            String text4 = String.format(Lang.as("调出仓别：%s    调入仓别：%s"), head.getString("SrcWHCode_"), head.getString("TarWHCode_"));
            cell.setPhrase(new Paragraph(text4, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // The end index 9 is exclusive. The built rows are drawn on the direct content at the
            // left margin, 20 points below the page top.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Any failure, such as a font or barcode error, is rethrown unchecked as
            // ExceptionConverter to fit the page-event signature.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * This is a plain setter with no checks; the flag affects only column and total output
     * produced after it is set.
     */
    public void setShowDefaultCW(boolean showDefaultCW) {
        this.showDefaultCW = showDefaultCW;
    }

}
