/*
 * Prints picking documents through the FrmBAReport exports and checks the text on page 1 of each
 * PDF. Each test builds its data with stockedWarehouse and document. Index 1 and index 2 of the
 * returned array hold the two product codes. A test then fetches a layout through pdf and looks
 * for the document number, product names and quantities in the extracted text. The tests also
 * cover the merged print of several documents, the shortage and outsourcing layouts, and an
 * unknown number, where the PDF carries the service's error message.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import com.sytenix.stock.ProgramTest;

/** The picking document's printed reports (领料单打印报表). */
public class FrmBAReportTest extends ProgramTest {

    /**
     * Fetches an export by its method name and query string, asserts the media type, and returns
     * the text of page 1 only. The regex drops anything after a semicolon, so a Content-Type with
     * parameters still compares equal to application/pdf.
     */
    private static String pdf(String path) throws Exception {
        var response = getBytes("/forms/FrmBAReport." + path);
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
        return PdfTextExtractor.getTextFromPage(new PdfReader(response.body()), 1);
    }

    @Test
    public void eachLayoutPrintsTheDocumentsLines() throws Exception {
        String[] w = stockedWarehouse();
        // The lines hold 3 of the first product and 4 of the second, so every layout's total must
        // read 7.
        String tbNo = document("TFrmTranBA", w[1], "3", w[2], "4");
        for (String layout : new String[] { "exportCollectPdf_144001", "exportCollectPdf_BA05_L2",
                "exportCollectPdf_BA06_L2", "exportCollectPdf_BA07_L2", "exportCollectPdf_BA08_L2",
                "exportCollectPdf_BA09_L2", "exportCollectPdf_BA11_L2", "exportCollectPdf_BA12_L2",
                "exportCollectPdf_BA13_L2", "exportNoStockBA_A4", "exportPdf_STD_BA24_A4_01" }) {
            String text = pdf(layout + "?tbNo=" + tbNo + "&reportRptHead=HeadCo");
            // The failure message carries the layout name and the whole text, so a broken layout
            // can be told apart from the others.
            assertTrue(text.contains(tbNo) && text.contains("品" + w[1]) && text.contains("品" + w[2]), layout + text);
            assertTrue(text.contains("汇总： 7"), layout + text);
            // the head's company name is replaced where the export reads reportRptHead
            assertEquals(layout.equals("exportCollectPdf_144001") || layout.equals("exportNoStockBA_A4"),
                    text.contains("HeadCo"), layout + text);
        }
    }

    @Test
    public void mergePrintSumsTheDocumentsLinesByProduct() throws Exception {
        String[] w = stockedWarehouse();
        // Two documents holding 3 and 5 of the first product and 4 and 2 of the second. The merged
        // print adds them per product to 8 and 6.
        String first = document("TFrmTranBA", w[1], "3", w[2], "4");
        String second = document("TFrmTranBA", w[1], "5", w[2], "2");
        String text = pdf("exportMergeBA01_A4?tbNos=" + first + "," + second + "&reportRptHead=HeadCo");
        // The merged head lists both numbers joined by a comma, in the order they were given in
        // tbNos.
        assertTrue(text.contains("HeadCo") && text.contains(first + "," + second), text);
        assertTrue(text.contains(w[1] + " 品" + w[1] + " 个 8") && text.contains(w[2] + " 品" + w[2] + " 个 6"), text);
        // Without tbNos the export does not fail. It answers with this message as the text of the
        // PDF.
        assertEquals("合并打印单号不允许为空！", pdf("exportMergeBA01_A4").trim());
    }

    @Test
    public void shortageAndOrderLayouts() throws Exception {
        String[] w = stockedWarehouse();
        // The first line asks for more than the stock holds, so the shortage layout has a shortage
        // to print.
        String tbNo = document("TFrmTranBA", w[1], "12", w[2], "4");
        // 10 of the first product in stock: 2 short
        String text = pdf("exportNoStockBA_A4?tbNo=" + tbNo);
        assertTrue(text.contains("12 10 2"), text);

        // the lines picked for an order's product: the outsourcing layout shows the product and how many it makes
        String product = newCode(), order = newCode(), bom = newCode();
        // Sets up a finished product, a sales order for 5 of it, and a final BOM that takes 2 of
        // the first product and 1 of the second per unit.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values ('000000',?,?,'台')", product, "成品" + product);
        sql("insert into OrdH (CorpNo_,TBNo_,ManageNo_) values ('000000',?,'M1')", order);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000',?,1,?,5)", order, product);
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('000000',?,?,1)", bom, product);
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('000000',?,1,?,2,1),('000000',?,2,?,1,1)",
                bom, w[1], bom, w[2]);
        sql("update TranC2B set OrdNo_=?,OrdIt_=1 where CorpNo_='000000' and TBNo_=?", order, tbNo);
        text = pdf("exportCollectPdf_BA10_L2?tbNo=" + tbNo);
        // The expected 6 matches the 12 picked of the first product at 2 per finished unit.
        assertTrue(text.contains("1 成品" + product + " 6 台 " + order + " 1"), text);
    }

    @Test
    public void anUnknownDocumentPrintsTheServicesMessage() throws Exception {
        // Reading the message from the service instead of writing it out keeps the test
        // independent of its wording.
        String message = service("TAppTranBA.getDetailData1", DataRow.of("TBNo_", "NONE")).message();
        assertTrue(!message.isEmpty());
        // Two different layouts must both pass the message through unchanged as the PDF's text.
        assertEquals(message, pdf("exportCollectPdf_BA06_L2?tbNo=NONE").trim());
        assertEquals(message, pdf("exportPdf_STD_BA24_A4_01?tbNo=NONE").trim());
    }
}
