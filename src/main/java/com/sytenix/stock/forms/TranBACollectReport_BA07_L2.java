/*
 * Lays out a production material-requisition slip for semi-finished goods as a PDF. The
 * constructor fixes page size, margins and file name. initColumns declares the nine detail
 * columns, and outputTableSum appends a totals row beneath them. outputReportFoot returns the
 * signature row, and onEndPage draws the header at a fixed position. All of these read the
 * template's data set: detail rows feed the columns and totals, and its head row feeds the header
 * and footer. The totals row's cell spans must add up to the nine columns declared in initColumns,
 * so a change to one needs a matching change to the other.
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

/**生产领料单（半成品）
 */
public class TranBACollectReport_BA07_L2 extends AbstractTranReport {
    
    /**
     * Sets a 216 by 139 page and a top margin of 90. The top margin leaves room above the body for
     * the header that onEndPage writes at an absolute position. The file name set here also
     * becomes part of that header's title.
     */
    public TranBACollectReport_BA07_L2(HttpServletResponse response) {
	super(response);
	PrintTemplate template = this.getTemplate();
	template.setPageWidth(216);
	template.setPageHeight(139);
	template.setMarginTop(90);
	template.setMarginLeft(10);
	template.setMarginRight(10);
	template.setFileName(Lang.as("生产领料单（半成品）"));
    }
    
    /**
     * Declares the columns in print order, with the last argument as each column's width value
     * (2+20+4+3+4+4+6+12+6). Desc_ and Spec_ are printed together in one column.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(
                new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("总库存"), 4));
        // LineCode_ is a NumberColumn and is the second field totalled in outputTableSum.
        template.addColumn(new NumberColumn("LineCode_", Lang.as("订单数"), 4));
        template.addColumn(new StringColumn("ManageNo_", Lang.as("订单编号"), 6));
        template.addColumn(new StringColumn("ProductDesc", Lang.as("产品品名"), 12).setAlign("left"));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6).setAlign("left"));
    }
    
    /**
     * Appends one totals row whose spans are 2+1+1+1+1+3, covering all nine columns. The label
     * sits under 序 and 品名规格, and the Num_ total falls under 数量. The LineCode_ total falls under
     * 订单数. One cell object is reset and added each time, so its alignment and colspan carry over
     * until they are changed.
     */
    public void outputTableSum(PdfPTable tableBody) {
	PdfPCell cell = this.createDataCell();
	DataSet dataSet = this.getTemplate().dataSet();
	// SumRecord totals Num_ and LineCode_ over the template's data set, and run must come before
	// any getDouble read.
	SumRecord sum = new SumRecord(dataSet);
	sum.addField("Num_", "LineCode_");
	sum.run();
	cell.setHorizontalAlignment(Element.ALIGN_LEFT);
	cell.setPhrase(new Paragraph(Lang.as(" 汇总："), super.getFont10()));
	cell.setColspan(2);
	tableBody.addCell(cell);

	cell.setHorizontalAlignment(Element.ALIGN_CENTER);
	// Pattern #.## limits the printed total to at most two decimals.
	cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), super.getFont10()));
	// Colspan must go back to 1 here, or the 2 set for the label would carry into every later
	// cell.
	cell.setColspan(1);
	tableBody.addCell(cell);

	// Two blank cells sit under 单位 and 总库存 so that the LineCode_ total lands under its own column.
	cell.setPhrase(new Paragraph("", super.getFont10()));
	tableBody.addCell(cell);

	cell.setPhrase(new Paragraph("", super.getFont10()));
	tableBody.addCell(cell);
	
	cell.setHorizontalAlignment(Element.ALIGN_CENTER);
	cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("LineCode_")), super.getFont10()));
	tableBody.addCell(cell);

	cell.setPhrase(new Paragraph("", super.getFont10()));
	// The last span of 3 fills 订单编号, 产品品名 and 备注, which brings the row to 9 columns.
	cell.setColspan(3);
	tableBody.addCell(cell);

    }

    /**
     * Builds a borderless five-cell signature row: three blank sign-off labels, then the printing
     * user and the creator taken from the head row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
	PdfPTable table = new PdfPTable(5);
	table.setWidthPercentage(100);
	table.setHorizontalAlignment(Element.ALIGN_LEFT);
	// 保持不换页
	table.setKeepTogether(true);
	DataRow head = dataSet.head();
	PdfPCell cell = new PdfPCell();
	cell.setHorizontalAlignment(Element.ALIGN_TOP);
	cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
	cell.setBorder(Rectangle.UNDEFINED);
	cell.setPhrase(new Paragraph(Lang.as("审核："), super.getFont10()));
	table.addCell(cell);

	cell.setPhrase(new Paragraph(Lang.as("领料："), super.getFont10()));
	table.addCell(cell);

	cell.setPhrase(new Paragraph(Lang.as("仓管："), super.getFont10()));
	table.addCell(cell);

	cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
	table.addCell(cell);
	
	cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
	table.addCell(cell);

	return table;
    }

    /**
     * Runs as the iText page-end hook and draws the header table straight onto the page, apart
     * from the flowing body.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
	try {
	    // Point sizes are 11 for the department line, 8 for the code line and page label, and 16
	    // for the title.
	    final Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
	    final Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
	    final Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
	    final Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
	    DataRow head = this.getTemplate().dataSet().head();

	    // 页头
	    PdfPTable table = new PdfPTable(4);
	    // Row 1 holds the code line across all four columns, and the title fills columns 1–2 over
	    // rows 2–3. Row 2 puts the page label and total-page image in columns 3–4. The barcode
	    // fills columns 3–4 over rows 3–4, and row 4 has the department line in columns 1–2.
	    table.getDefaultCell().setMinimumHeight(8);
	    // writeSelectedRows needs an explicit total width, here the page width minus the left and
	    // right margins. The 19:17:11:2 ratio gives the narrow last column to the total-page
	    // image.
	    float docWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
		    - this.getTemplate().getMarginRight();
	    table.setTotalWidth(docWidth);// 设置全局宽度
	    table.setWidths(new int[] { 19, 17, 11, 2 });

	    PdfPCell cell = new PdfPCell();
	    cell.setBorder(Rectangle.UNDEFINED);
	    cell.setPhrase(new Paragraph("BA07-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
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

	    // The total-page value is an image built from getTotalPage, placed right after the current
	    // page label.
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
	    // Encodes TBNo_ from the head row as a Code 128 barcode with bar height 11, built against
	    // the writer's under-content layer.
	    code39Ext.setCode(head.getString("TBNo_"));
	    code39Ext.setBarHeight(11);
	    Image image = code39Ext.createImageWithBarcode(cb, null, null);
	    cell.setImage(image);
	    table.addCell(cell);

	    // 生产部门,生产日期
	    cell = new PdfPCell();
	    cell.setBorder(Rectangle.UNDEFINED);
	    cell.setColspan(2);
	    // Top padding of 20 pushes the department and date text down within its row.
	    cell.setPaddingTop(20);
	    cell.setPaddingLeft(-1);
	    String text = String.format(Lang.as("生产部门：%s　生产日期：%s 　")
		    ,head.getString("DeptName")
		    ,head.getFastDate("TBDate_")
		    );
	    cell.setPhrase(new Paragraph(text, f10));
	    table.addCell(cell);

	    // The row range 0 to 9 covers all four rows. The table's top edge is placed at the left
	    // margin, 20 below the page top, on the direct content layer.
	    table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
		    writer.getDirectContent());

	} catch (Exception de) {
	    // The page-event signature cannot declare checked exceptions, so failures from images or
	    // widths are rethrown unchecked.
	    throw new ExceptionConverter(de);
	}
    }

}
