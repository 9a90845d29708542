// Stand-in for the host framework's message print: when a report can't be had, writes a one-page
// PDF holding the message (the reason) to the response, so the user still gets a PDF.
package cn.cerc.mis.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.mis.core.IForm;
import jakarta.servlet.http.HttpServletResponse;

public class ExportPdf {
    private final IForm form;
    private final HttpServletResponse response;

    public ExportPdf(IForm form, HttpServletResponse response) {
        this.form = form;
        this.response = response;
    }

    /** Writes a PDF of the message (Chinese text included) to the response. */
    public void export(String message) throws DocumentException, IOException {
        BaseFont baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, 36, 36, 36, 36);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        // an empty message still gives a page
        writer.setPageEmpty(false);
        document.add(new Paragraph(message == null ? "" : message, new Font(baseFont, 12, Font.NORMAL)));
        document.close();
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", String.format("inline; filename=\"%s.pdf\"", form.getId()));
        response.setContentLength(out.size());
        out.writeTo(response.getOutputStream());
    }
}
