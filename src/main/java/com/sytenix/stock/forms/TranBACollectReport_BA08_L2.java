/*
 * Lays out a production material-requisition slip as a PDF with six detail columns and a totals
 * row for quantity only. It also has a signature footer and a header drawn at page end. The
 * constructor fixes page size, top margin and file name; the left and right margins come from the
 * template as given. initColumns, outputTableSum and outputReportFoot build the body and footer
 * from the template's data set. onEndPage reads the same data set's head row for title, barcode,
 * department, management number, date and remark. The totals row's spans must match the six
 * columns declared in initColumns.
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

/**生产领料单
 *
 */
public class TranBACollectReport_BA08_L2 extends AbstractTranReport {
    
    /**
     * Sets a 216 by 139 page and a top margin of 88, keeping the body below the header that
     * onEndPage writes at an absolute position. The file name set here is also appended to the
     * company name in the header title.
     */
    public TranBACollectReport_BA08_L2(HttpServletResponse response) {
        super(response);
        PrintTemplate template = this.getTemplate();
        template.setPageWidth(216);
        template.setPageHeight(139);
        template.setMarginTop(88);
        template.setFileName(Lang.as("生产领料单"));
    }
    
    /**
     * Declares the columns in print order, with the last argument as each column's width value
     * (2+16+4+3+4+10). Desc_ and Spec_ share one printed column.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 16)
                .setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Appends one totals row with spans 2+1+1+1+1, matching the six columns. The label spans 序 and
     * 品名规格, and the Num_ total sits under 数量. Blank cells fill 单位, 总库存 and 备注. One cell object is
     * reset and re-added, so alignment set for the total carries into the blank cells.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();

        DataSet dataSet = this.getTemplate().dataSet();
        // Only Num_ is registered, so only its total can be read back, and run must come before
        // getDouble.
        SumRecord sum = new SumRecord(dataSet);
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), super.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Pattern #.## prints the quantity total with at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), super.getFont10()));
        // Colspan goes back to 1 here, or the 2 used by the label would carry into the next cell.
        cell.setColspan(1);
        tableBody.addCell(cell);
	
		cell.setPhrase(new Paragraph("", super.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	
		cell.setPhrase(new Paragraph("", super.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	
		cell.setPhrase(new Paragraph("", super.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

    }

    /**
     * Builds a borderless five-cell signature row: blank labels for 审核, 财务 and 仓管, then the
     * printing user and the creator read from the head row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 保持不换页
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

	    DataRow head = dataSet.head();
        
        cell.setPhrase(new Paragraph(Lang.as("审核："), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), super.getFont10()));
        table.addCell(cell);
        
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Runs as the iText page-end hook and draws the header table at a fixed spot above the body,
     * using the head row of the template's data set.
     */
    @Override
    public void onEndPage(PdfWriter writer, com.itextpdf.text.Document document) {
        try {
			// Point sizes are 11 for the department and remark lines, 8 for the code line and page
			// label, and 16 for the title.
			final Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            final Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            final Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            final Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
			DataRow head = this.getTemplate().dataSet().head();

            // 页头
            PdfPTable table = new PdfPTable(4);
            // Row 1 is the code line across four columns, and the title fills columns 1–2 over
            // rows 2–3. Row 2 puts the page label and total-page image in columns 3–4, and the
            // barcode fills columns 3–4 over rows 3–4. Row 4 has the department line in columns
            // 1–2, and row 5 has the remark across all four.
            table.getDefaultCell().setMinimumHeight(8);
            // writeSelectedRows needs an explicit total width, here the page width minus the
            // template's left and right margins, which this constructor leaves unchanged.
            float docWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(docWidth);// 设置全局宽度
            table.setWidths(new int[] { 19, 17, 11, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BA08-L2  " + MyConfig.product().pdfSysName()+" 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPaddingLeft(-2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // The total-page value is an image from getTotalPage, placed beside the current page
            // label.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code39Ext = new Barcode128();
			// The barcode encodes TBNo_ from the head row in Code 128, with bar height 11.
			code39Ext.setCode(head.getString("TBNo_"));
			code39Ext.setBarHeight(11);
            Image image = code39Ext.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);
    
            // 生产部门,管理编号,生产日期
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Top padding here is 6, and the line carries ManageNo_ between department and date.
            cell.setPaddingTop(6);
            cell.setPaddingLeft(-1);
            String text = String.format(Lang.as("生产部门：%s　管理编号：%s　生产日期：%s ")
		            ,head.getString("DeptName"),head.getString("ManageNo_"),head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(text,f10));
            table.addCell(cell);
		
		// 备注说明
		cell = new PdfPCell();
		cell.setBorder(Rectangle.UNDEFINED);
		// The remark row spans all four columns, so the head row's Remark_ text can run the full
		// header width.
		cell.setColspan(4);
		cell.setPaddingLeft(-1);
		cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明: %s"),head.getString("Remark_")),f10));
		table.addCell(cell);
		
            // The row range 0 to 9 covers all five rows. The table's top edge sits 20 below the
            // page top at the template's left margin, on the direct content layer.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            // The page-event signature cannot declare checked exceptions, so any failure while
            // building or writing the header is rethrown unchecked.
            throw new ExceptionConverter(de);
        }
    }

   
}
