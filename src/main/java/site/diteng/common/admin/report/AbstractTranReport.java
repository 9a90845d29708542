package site.diteng.common.admin.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the printed documents (iText 5). export writes the document to the response as a PDF:
 * the body is a table of the template's columns (initColumns), a line per record, then the
 * subclass's sum row (outputTableSum) and foot (outputReportFoot); the subclass draws the page
 * header in onEndPage, where getTotalPage() stands for the page count, written when the document
 * closes.
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    /**
     * One template per instance: export sets its data set and rebuilds its columns on every call.
     */
    private final PrintTemplate template = new PrintTemplate();
    private final BaseFont chineseFont;
    private final Font font10;
    private PdfTemplate totalPage;
    private float bodyCellMinimumHeight;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        try {
            // This is one of iText's Asian fonts and is not embedded, so the viewer supplies the
            // glyphs. The iText Asian font resources must be on the classpath.
            this.chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        } catch (DocumentException | IOException e) {
            // The constructor cannot pass on checked exceptions, so they are wrapped in iText's
            // runtime ExceptionConverter.
            throw new ExceptionConverter(e);
        }
        this.font10 = new Font(chineseFont, 10, Font.NORMAL);
    }

    /** Adds the body table's columns; the template's data set is already the one printed. */
    public abstract void initColumns(PrintTemplate template);

    /** Adds the sum row under the body lines. */
    public abstract void outputTableSum(PdfPTable tableBody);

    /** The table printed after the body (remarks, signatures). */
    public abstract PdfPTable outputReportFoot(DataSet dataSet);

    /** Draws the page header of each page. */
    @Override
    public abstract void onEndPage(PdfWriter writer, Document document);

    public PrintTemplate getTemplate() {
        return template;
    }

    /** A font that writes Chinese (STSong-Light of iText's Asian fonts). */
    public BaseFont getChineseFont() {
        return chineseFont;
    }

    /** The 10 point font of the body; a report may change its size or style. */
    public Font getFont10() {
        return font10;
    }

    /** The page count, to place as an image in the page header; written when the document closes. */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    public void setBodyCellMinimumHeight(float bodyCellMinimumHeight) {
        this.bodyCellMinimumHeight = bodyCellMinimumHeight;
    }

    /** A cell of the body table: centred, bordered, at least the body's minimum height. */
    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(3);
        // Zero (the default) or less keeps iText's own row height.
        if (bodyCellMinimumHeight > 0)
            cell.setMinimumHeight(bodyCellMinimumHeight);
        return cell;
    }

    /** Writes the data set's head and records to the response as a PDF named after the template. */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        // The data set is set before initColumns because subclasses read it from the template
        // while adding columns.
        template.setDataSet(dataSet);
        // Cleared so that a second export does not add the columns twice.
        template.getColumns().clear();
        initColumns(template);

        // The whole PDF is built in memory first, so Content-Length can be set and nothing reaches
        // the response when building fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(template.getPageSize(), template.getMarginLeft(),
                template.getMarginRight(), template.getMarginTop(), template.getMarginBottom());
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // This object gets the page events, and must be registered before open so onOpenDocument
        // creates the page-count template.
        writer.setPageEvent(this);
        document.open();
        document.add(outputTableBody(dataSet));
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
        // Closing fires onCloseDocument, which writes the page count into the template already
        // placed on every page.
        document.close();

        // URLEncoder turns spaces into "+", which is not a space in a header value, so they become
        // "%20". For example, "单 A.pdf" becomes "%E5%8D%95%20A.pdf".
        String fileName = URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8).replace("+",
                "%20");
        response.setContentType("application/pdf");
        // The filename* form carries the UTF-8 name; "inline" asks the browser to show the PDF
        // rather than save it.
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + fileName);
        response.setContentLength(out.size());
        out.writeTo(response.getOutputStream());
    }

    /** The body: the captions (repeated on each page), a line per record, then the sum row (completed with blank cells). */
    private PdfPTable outputTableBody(DataSet dataSet) throws DocumentException {
        // Widths are relative. For example, widths 1, 2 and 1 take 25%, 50% and 25% of the page
        // width.
        int[] widths = template.getColumns().stream().mapToInt(Column::getWidth).toArray();
        PdfPTable table = new PdfPTable(widths.length);
        table.setWidthPercentage(100);
        table.setWidths(widths);
        // The caption row is repeated at the top of every page.
        table.setHeaderRows(1);
        for (Column column : template.getColumns()) {
            PdfPCell cell = createDataCell();
            cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
            cell.setPhrase(new Phrase(column.getName(), font10));
            table.addCell(cell);
        }
        for (DataRow record : dataSet.records()) {
            for (Column column : template.getColumns()) {
                PdfPCell cell = createDataCell();
                // Any other alignment stays centred.
                if ("left".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                else if ("right".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setPhrase(new Phrase(column.getText(record), font10));
                table.addCell(cell);
            }
        }
        outputTableSum(table);
        // a sum row short of the columns is still printed, its missing cells left blank
        table.completeRow();
        return table;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // Created at open, before any page ends, so onEndPage can place it; the text inside is
        // only drawn at close. The template is 30 by 10 points.
        totalPage = writer.getDirectContent().createTemplate(30, 10);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        Font font = new Font(chineseFont, 8, Font.NORMAL);
        // The 8 point text sits at x 0 on baseline 2, inside the 10 point high template.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase(String.format(Lang.as("共%d页"), writer.getPageNumber()), font), 0, 2, 0);
    }
}
