/*
 * Builds a stocktake document as a PDF on top of AbstractTranReport. The constructor sets the file
 * name and a 120-point top margin. initColumns lays out the item columns, outputTableSum adds a
 * total row, outputReportFoot adds remark and signature lines, and onEndPage draws the header
 * block when a page ends. initColumns, outputTableSum and onEndPage read the head row of the
 * template's dataset. The corp number changes the layout: for 194005 the body cells get a minimum
 * height of 15, the Num_ column is left out and no total row is written.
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

public class TranAEReport extends AbstractTranReport {
    /**
     * It is compared with "194005" through equals, so a null value takes the same path as any
     * other corp.
     */
    private String corpNo;

    public TranAEReport(HttpServletResponse response, String corpNo) {
        super(response);
        this.corpNo = corpNo;
        this.getTemplate().setFileName(Lang.as("盘点单"));
        this.getTemplate().setMarginTop(120F);
        if ("194005".equals(corpNo)) {
            this.setBodyCellMinimumHeight(15);
        }
    }

	@Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"},
                Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("账面库存"), 4));
        // When Final_ is set, NewStock_ prints through a NumberColumn, otherwise through a
        // StringColumn; the same flag drives the Num_ column and the total cell in outputTableSum.
        if (this.getTemplate().dataSet().head().getBoolean("Final_"))
            template.addColumn(new NumberColumn("NewStock_", Lang.as("盘点库存"), 4));
        else
            template.addColumn(new StringColumn("NewStock_", Lang.as("盘点库存"), 4));
        // For corp 194005 the Num_ column is dropped, and outputTableSum also writes no row for
        // that corp.
        if (!"194005".equals(corpNo)) {
            if (this.getTemplate().dataSet().head().getBoolean("Final_"))
                template.addColumn(new NumberColumn("Num_", Lang.as("盈亏数量"), 4));
            else
                template.addColumn(new StringColumn("Num_", Lang.as("盈亏数量"), 4));
        }
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 9).setAlign("left"));
    }

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 指定帐套不输出汇总行
		if (!"194005".equals(corpNo)) {
			PdfPCell cell = createDataCell();
			// 合共差异
			SumRecord sum = new SumRecord(this.getTemplate().dataSet());
			sum.addField("Num_");
			sum.run();
			cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
			cell.setColspan(2);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			tableBody.addCell(cell);
			cell.setColspan(1);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			// The Num_ total is written only when Final_ is set; otherwise this cell is left out,
			// not added blank.
			if (this.getTemplate().dataSet().head().getBoolean("Final_")) {
				cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
				tableBody.addCell(cell);
			}
			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);
		}
	}
    
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns: the remark row spans all five, then one row of five single cells holds the
        // audit, finance, warehouse, preparer and printer labels.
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
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // Setters carry over on the reused cell, so colspan is reset before the signature cells,
        // and the top padding of 6 stays on them too.
        cell.setColspan(1);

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
			// Despite its name, height holds the printable width: page width minus left and right
			// margins, which is the total width the header table is laid out to.
			float height = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight();
			table.setTotalWidth(height);
			// The weights sum to 49. With a 595-point page and 30-point margins, the 535-point
			// table gives the two title columns 535×34/49 ≈ 371 points and the total-page image
			// column about 22.
			table.setWidths(new int[] { 19, 15, 13, 2 });
			PdfPCell cell = null;

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph("AE01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(4);
			cell.setColspan(2);
			// The title spans two columns and two rows. The page number and total-page image fill
			// the other two columns of its first row, and the barcode fills them in its second.
			cell.setRowspan(2);
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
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

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setRowspan(2);
			// The barcode image is built against the under-content layer and encodes head field
			// TBNo_ in Code 128 with 11-point bars.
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

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPadding(1F);

			String text1 = String.format(Lang.as("盘点部门：%s  日期：%s   管理编号：%s"), head.getString("DeptName_"),
					head.getFastDate("TBDate_"), head.getString("ManageNo_"));
			cell.setPhrase(new Paragraph(text1, f10));
			table.addCell(cell);

			// This empty two-column cell pads out the row after the department/date line so that
			// the row has four columns.
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPadding(1F);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(4);
			cell.setPadding(1F);

			cell.setPhrase(new Paragraph(String.format(Lang.as("盘点仓别：%s"), head.getString("WHCode_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1F);
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
			table.addCell(cell);

			// The end index 9 is exclusive. The rows are drawn on the direct content, anchored at
			// the left margin and 20 points below the page top.
			table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// Any failure, such as a font or barcode error, is rethrown unchecked as
			// ExceptionConverter, since the page-event signature allows no checked exceptions.
			throw new ExceptionConverter(de);
		}
	}
    
}
