package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
 * Prints the outsourcing receipt on the default page size, with an 8-column grid where name and
 * spec share one column.
 */
public class TranAAReport extends AbstractTranReport {

	public TranAAReport(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName("委外入库单");
		// The 130pt top margin leaves room for the taller header written by onEndPage, which here
		// includes address and remark rows.
		getTemplate().setMarginTop(130f);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", "序", 2)); // 序号
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
		template.addColumn(new NumberColumn("Num1_", "件数", 3));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left")); // 备注
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = createDataCell();

		// Only Num_ and OriAmount_ are summed. Num1_ (件数) is left blank in the sum row.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();

		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		cell.setColspan(2); // "序号", "品名规格"2个栏位做合并单元格
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		tableBody.addCell(cell);

		cell.setColspan(1);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		tableBody.addCell(cell); // 数量

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell); // 单位
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell); // 单价
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		tableBody.addCell(cell); // 金额
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell); // 件数
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell); // 备注
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Keeps the footer, meaning the remark and signature rows, together on one page.
		table.setKeepTogether(true);

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);

		DataRow head = dataSet.head();

		// The FootRemark row spans all 5 columns. After it, colspan is set back to 1 for each
		// signature slot.
		cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
		cell.setPaddingTop(6);
		cell.setColspan(5);
		table.addCell(cell);

		cell.setColspan(1);
		cell.setPhrase(new Paragraph("复核：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("审核：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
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
			// The first column is wider than in the custom report because the title spans it
			// together with the second column.
			table.setWidths(new int[] { 19, 15, 13, 2 });

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("AB03-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8Small));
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

			cell = new PdfPCell(Image.getInstance(getTotalPage()));
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setRowspan(2);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(11);
			// The barcode is built on the under-content layer and holds TBNo_.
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
			cell.setColspan(2);
			cell.setPadding(1);

			String text1 = String.format("结算单位：%s  日期：%s  仓别：%s   管理编号：%s", head.getString("SupName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
			cell.setPhrase(new Paragraph(text1, f10));
			table.addCell(cell);

			// This is an empty filler, so the 4-column row next to the settlement text is complete
			// before the full-width rows begin.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPadding(1);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format("发货供应商：%s %s %s", head.getString("RecName_"),
					head.getString("Contact_"), head.getString("Tel1_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format("供应商地址：%s", head.getString("Address_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
			table.addCell(cell);

			// Writes at most rows 0 to 9. This header uses 7 rows, so adding more than 3 would
			// drop them from the page.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20f, writer.getDirectContent());

		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}

}
