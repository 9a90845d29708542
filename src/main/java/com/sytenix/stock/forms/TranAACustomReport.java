package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
 * Prints the material outsourcing receipt on a 216 x 139 page, with a 13-column grid that shows
 * purchase, received and outstanding quantities.
 */
public class TranAACustomReport extends AbstractTranReport {

	public TranAACustomReport(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName("材料委外入库单");
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(139);
		// The 98pt top margin keeps the body below the header that onEndPage draws on every page
		// from 20pt under the top edge.
		getTemplate().setMarginTop(98f);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", "序", 2)); // 序号
		template.addColumn(new StringColumn("PurNo_", "采购单号", 8));
		template.addColumn(new StringColumn("PurIt_", "采序", 2));
		template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
		template.addColumn(new StringColumn("Desc_", "品名", 8));
		template.addColumn(new StringColumn("Spec_", "规格", 6));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("PurNum", "采购数量", 4));
		template.addColumn(new NumberColumn("Num_", "入库数量", 4));
		template.addColumn(new NumberColumn("OriUP_", "单价", 4));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
		template.addColumn(new NumberColumn("InNum", "已收", 3));
		template.addColumn(new NumberColumn("NotFNum", "欠交", 3));

		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left")); 
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = createDataCell();
		// Only Num_ and OriAmount_ are totalled. On an empty data set both print through "#.##".
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();

		cell.setPhrase(new Paragraph("合计：", getFont10()));
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setColspan(6); // 序号至规格6个栏位做合并单元格
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph(" ", getFont10()));
		// Spans the unit and purchase-quantity columns, so the next cell lands under 入库数量.
		cell.setColspan(2); // 合并单元格
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		tableBody.addCell(cell);

		// This blank sits under 单价, so the amount total falls under 金额.
		cell.setPhrase(new Paragraph(" ", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// The last three blanks fill the 已收, 欠交 and 备注 columns.
		cell.setPhrase(new Paragraph(" ", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(" ", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(" ", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Five columns, one for each signature slot. The first row spans all five for the
		// copy-colour note.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Keeps the signature block on one page instead of splitting it.
		table.setKeepTogether(true);

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);

		DataRow head = dataSet.head();

		cell.setPhrase(new Paragraph("一联白（存底），二联红（客户），三联黄（回单），四联蓝（记账）", getFont10()));
		cell.setPaddingTop(6);
		cell.setColspan(5);
		table.addCell(cell);
		
		// The cell object is reused, so the colspan must be reset before the per-column slots.
		cell.setColspan(1);
		cell.setPhrase(new Paragraph("审核：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("财务：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("验收员：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("仓管：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
		table.addCell(cell);

		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8Small = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			PdfPCell cell;
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(8f);
			float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight();
			table.setTotalWidth(width);
			// Relative widths of the 4 columns. The final narrow column holds the total-page image
			// next to the page number.
			table.setWidths(new int[] { 13, 21, 13, 2 });

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("AB03-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8Small));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_TOP);
			cell.setColspan(2);
			cell.setRowspan(2);
			cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), f18));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);

			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);

			cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
			table.addCell(cell);

			// The total page count is not known until the document closes, so it is drawn into a
			// shared template image that is filled in later.
			cell = new PdfPCell(Image.getInstance(getTotalPage()));
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setRowspan(2);
			// The barcode is created against the under-content layer so that it does not cover
			// text on the direct content.
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// Barcode128 encodes the document number TBNo_. An empty or null value leaves nothing
			// sensible to encode.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(11);
			Image image128 = code128.createImageWithBarcode(cb, null, null); // 生成条形码
			cell.setImage(image128);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setMinimumHeight(12f);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(1);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format("入库单号：%s", head.getString("TBNo_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(1);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format("供应商：%s", head.getString("RecName_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(2);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format("入库日期：%s", head.getFastDate("TBDate_")), f10));
			table.addCell(cell);

			// Writes rows 0 to 9 at an absolute position. That covers all rows this table builds,
			// and the height has to fit inside the 98pt top margin.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20f, writer.getDirectContent());

		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}

	}
}
