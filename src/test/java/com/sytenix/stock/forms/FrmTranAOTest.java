/*
 * Drives the other receipt FrmTranAO over HTTP against a warehouse from stockedDefaultWarehouse.
 * Its two products start at 10 and 20 in the assertions below. The tests confirm, cancel and void
 * a receipt and check StockNum. They edit lines through saveData, pull a line from a consignment
 * table, export to Excel and PDF, and send the receipt to print. They also split a lot product
 * into boxes and take a document through workflow approval and inspection.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

/** The other receipt 其它入库单, through HTTP as a user runs it (needs MariaDB and Redis). */
public class FrmTranAOTest extends ProgramTest {

    @Test
    public void confirmBooksTheReceiptInAndCancelTakesItOut() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranAO", w[1], "3", w[2], "4");
        // Receiving 3 and 4 raises stock from 10 and 20 to 13 and 24, and InNum_ in StockNum
        // records the 3 for the first product.
        assertEquals("单据生效成功！", status("FrmTranAO", tbNo, "1"));
        assertEquals(13, stock(w[1], w[0]));
        assertEquals(24, stock(w[2], w[0]));
        assertEquals(3, query("select InNum_ from StockNum where PartCode_='" + w[1] + "'").getDouble("InNum_"));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status("FrmTranAO", tbNo, "1"));
        // Cancelling takes the 3 and 4 back out. Voiding then succeeds once and is refused the
        // second time.
        assertEquals("单据撤销成功！", status("FrmTranAO", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        assertEquals(20, stock(w[2], w[0]));
        assertEquals("单据作废成功！", status("FrmTranAO", tbNo, "-1"));
        assertEquals("单据作废失败，原因：不可以重复作废单据！", status("FrmTranAO", tbNo, "-1"));
    }

    @Test
    public void linesAreChangedDeletedTakenFromTheCloudAndGoOutToExcelPdfAndPrint() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranAO", w[1], "3", w[2], "4");
        String data = "{\"head\":{\"TBNo_\":\"%s\",\"WHCode_\":\"%s\"},\"body\":[{\"It_\":1,\"Num_\":5,\"OriUP_\":2,\"CWCode_\":\"%s\"},"
                + "{\"It_\":2,\"Num_\":4,\"OriUP_\":1,\"CWCode_\":\"%s\"}]}";
        assertTrue(submit("/forms/FrmTranAO.saveData", "data", String.format(data, tbNo, w[0], w[0], w[0])).body()
                .contains("保存成功！"));
        assertTrue(submit("/forms/FrmTranAO.deleteBody", "it", "2").body().contains("删除成功！"));
        String lines = "select count(*) as c,sum(Num_) as n,sum(OriAmount_) as a from TranC2B where TBNo_='" + tbNo + "'";
        assertEquals(10, query(lines).getDouble("a"));

        String aq = newCode();
        // A consignment receipt line of 6 of the second product with status 1, offered as
        // number`line.
        sql("insert into t_csm_tran_aq (corp_no_,tb_no_,it_,tb_date_,entrust_code_,part_code_,desc_,unit_,num_,status_)"
                + " values ('000000',?,1,curdate(),'C1',?,'品','个',6,1)", aq, w[2]);
        assertTrue(get("/forms/FrmTranAO.importAQ").body().contains(aq + "`1"));
        assertTrue(submit("/forms/FrmTranAO.aqAppendToAO", "products", aq + "`1").body().contains("添加成功!"));
        assertEquals(11, query(lines).getDouble("n"));
        // Importing the same line a second time is refused as already imported.
        assertTrue(submit("/forms/FrmTranAO.aqAppendToAO", "products", aq + "`1").body().contains("已导入"));

        String list = get("/forms/FrmTranAO").body();
        String text = sheetText(getBytes("/forms/" + link(list, "FrmTranAO.exportList")).body());
        assertTrue(text.contains(tbNo) && text.contains(w[1]), text);
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/FrmTranAO.exportPdf_STD_AO24_A4_01?tbNo=" + tbNo).body()), 1);
        // In the PDF the imported line shows its source as number-line.
        assertTrue(pdf.contains("品" + w[1]) && pdf.contains(aq + "-1"), pdf);
        status("FrmTranAO", tbNo, "1");
        get("/forms/" + link(get("/forms/FrmTranAO.modify?tbNo=" + tbNo).body(), "FrmTranAO.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("其他入库单") && printed.contains("品" + w[1]) && printed.contains(aq + "-1"));
    }

    @Test
    public void aLotProductIsBoxedAndBookedOnItsLot() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String part = newCode();
        // A lot product packed 5 per box. prodayDetail splits the line of 12 into 3 boxes.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,UseLotNumber_,BoxNum_) values ('000000',?,'批','个',1,5)", part);
        String tbNo = document("FrmTranAO", part, "12", w[1], "1");
        get("/forms/FrmTranAO.prodayDetail?tbNo=" + tbNo + "&status=0");
        String boxes = "select count(*) as c,sum(Num_) as n from t_proday_detail where TBNo_='" + tbNo + "'";
        assertEquals(3, query(boxes).getInt("c"));
        // The box with the highest UID is copied. The line rising from 12 to 14 shows that this
        // box held 2.
        String uid = query("select max(UID_) as u from t_proday_detail where TBNo_='" + tbNo + "'").getString("u");
        get("/forms/FrmTranAO.copyDetailItem?uid=" + uid);
        assertEquals("复制成功！", message(get("/forms/FrmTranAO.prodayDetail")));
        assertEquals(14, query("select Num_ from TranC2B where TBNo_='" + tbNo + "' and It_=1").getDouble("Num_"));
        get("/forms/FrmTranAO.deleteDetailItem?uid=" + uid);
        // Deleting the copy brings the boxes back to 12 in total.
        assertEquals("删除成功！", message(get("/forms/FrmTranAO.prodayDetail")));
        assertEquals(12, query(boxes).getDouble("n"));

        assertEquals("单据生效成功！", status("FrmTranAO", tbNo, "1"));
        // The lot is named by the receipt's own number. Confirming books 12 in on it, and
        // cancelling brings InNum_ back to 0.
        String total = "select InNum_ from t_lotno_total where PartCode_='" + part + "' and LotNo_='" + tbNo + "'";
        assertEquals(12, query(total).getDouble("InNum_"));
        assertEquals("单据撤销成功！", status("FrmTranAO", tbNo, "0"));
        assertEquals(0, query(total).getDouble("InNum_"));
    }

    @Test
    public void aDocumentWithWorkflowWaitsForApprovalAndIsSentToInspectionOnce() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranAO", w[1], "2");
        // Turning on workflow for AO documents makes confirmation wait for approval. The finally
        // block removes the option so it cannot carry over into other tests.
        sql("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_) values ('000000','AO',1)");
        try {
            status("FrmTranAO", tbNo, "1");
            // Status_ stays at 2 instead of 1, and the flow record shows the document as pending.
            assertEquals(2, query("select Status_ from TranC2H where TBNo_='" + tbNo + "'").getInt("Status_"));
            assertTrue(get("/forms/FrmTranAO.showFlowRecord?TBNo=" + tbNo).body().contains("待签核"));
            // Approving flow step 1 confirms the document, giving status 1 and stock 10 + 2 = 12.
            submit("/forms/FrmTranAO.check", "isAgree", "1", "flowRemark", "", "flowTBNo", tbNo, "flowIt", "1");
        } finally {
            sql("delete from TBOptions where CorpNo_='000000' and TB_='AO'");
        }
        assertEquals(1, query("select Status_ from TranC2H where TBNo_='" + tbNo + "'").getInt("Status_"));
        assertEquals(12, stock(w[1], w[0]));
        // Sending to inspection works once, and the second attempt is refused.
        assertEquals("单据 " + tbNo + " 已送检", message(get("/forms/FrmTranAO.submission?tbNo=" + tbNo)));
        assertEquals("单据 " + tbNo + " 已送检，不可重复送检！", message(get("/forms/FrmTranAO.submission?tbNo=" + tbNo)));
    }
}
