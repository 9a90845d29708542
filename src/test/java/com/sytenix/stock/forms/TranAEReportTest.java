/*
 * Checks TranAEReport's PDF export without a servlet container. A dynamic proxy stands in for
 * HttpServletResponse: it captures the content type and hands out a stream that collects the
 * written bytes. The test builds a two-row stock count data set, exports it, and reads page 1 back
 * with iText to find the head, the rows and the total.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataSet;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

/** The stock count document's PDF holds its head and rows. */
public class TranAEReportTest {

    @Test
    public void exportWritesThePdfOfTheRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A one-element array lets the proxy's lambda record the value, since captured locals must
        // be effectively final.
        String[] contentType = new String[1];
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
            }

            @Override
            public boolean isReady() {
                // Always ready, and the listener is ignored, so writes go straight into bytes.
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // Only getOutputStream and setContentType are handled, and every other call returns null.
        // A call whose return type is primitive would therefore throw NullPointerException on
        // unboxing.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getOutputStream"))
                        return stream;
                    if (method.getName().equals("setContentType"))
                        contentType[0] = (String) args[0];
                    return null;
                });

        DataSet dataSet = new DataSet();
        dataSet.head().setValue("TBNo_", "AE240001").setValue("CorpName_", "Acme").setValue("Final_", true)
                .setValue("AppUser_", "Tom").setValue("WHCode_", "仓库A");
        // Num_ is NewStock_ minus CurStock_: 8 - 10 = -2 here and 7.5 - 5 = 2.5 below, so the
        // total line should show 0.5.
        dataSet.append().setValue("It_", 1).setValue("Desc_", "Bolt").setValue("Spec_", "M6")
                .setValue("CurStock_", 10).setValue("NewStock_", 8).setValue("Num_", -2).setValue("Unit_", "PCS");
        dataSet.append().setValue("It_", 2).setValue("Desc_", "Nut").setValue("Spec_", "M8")
                .setValue("CurStock_", 5).setValue("NewStock_", 7.5).setValue("Num_", 2.5).setValue("Unit_", "PCS");
        new TranAEReport(response, "000000").export(dataSet);

        assertEquals("application/pdf", contentType[0]);
        // Reads only page 1, in line with the single-page count checked below.
        PdfReader reader = new PdfReader(bytes.toByteArray());
        // Removing spaces keeps the checks independent of how the extractor spaces words, for
        // example "Bolt M6" becomes "BoltM6".
        String text = PdfTextExtractor.getTextFromPage(reader, 1).replace(" ", "");
        assertTrue(text.contains("AE240001") && text.contains("仓库A"), text);
        assertTrue(text.contains("BoltM6") && text.contains("NutM8") && text.contains("7.5"), text);
        // the sum of the profit/loss column and the page count
        assertTrue(text.contains("汇总") && text.contains("0.5") && text.contains("共1页"), text);
    }
}
