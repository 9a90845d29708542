/*
 * Drives the production picking return FrmTranAM over HTTP and checks stock, lot counts and
 * document lines in the database after each step. The helpers picked and draft build on document
 * and status. picked confirms a picking document to return from. draft opens a new return, and the
 * later calls that pass no tbNo act on it. Each test makes its own codes with newCode and
 * stockedWarehouse. The stock figures below are traced from that warehouse's starting quantities,
 * 10 of the first product and 20 of the second.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

/** The picking return, through HTTP as a user runs it (needs MariaDB and Redis). */
public class FrmTranAMTest extends ProgramTest {

    /** A confirmed picking document of 4 of the first product and 6 of the second; its number. */
    static String picked(String[] w) throws Exception {
        // Confirming takes 4 and 6 out of stock, leaving 6 and 14, the figures the return test
        // starts from.
        String ba = document("TFrmTranBA", w[1], "4", w[2], "6");
        assertTrue(status("TFrmTranBA", ba, "1").startsWith("单据 " + ba + " 已生效"));
        return ba;
    }

    /** A new draft of the form for department DT; its number. */
    static String draft(String form) throws Exception {
        get("/forms/" + form + ".appendStep1");
        // appendHead answers with a redirect. orElseThrow fails the test if the Location header is
        // missing.
        String modify = get("/forms/" + form + ".appendHead?deptCode=DT").headers().firstValue("Location").orElseThrow();
        // The number is everything after "tbNo=" in the Location. The draft is then opened with
        // modify, and the tests below rely on later calls without a tbNo, such as backPicking,
        // acting on it.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/" + form + ".modify?tbNo=" + tbNo);
        return tbNo;
    }

    @Test
    public void aReturnTakenFromAPickingDocumentBooksTheStockBackIn() throws Exception {
        String[] w = stockedWarehouse();
        String ba = picked(w);
        String am = draft("FrmTranAM");
        assertTrue(get("/forms/FrmTranAM.backPicking").body().contains("value=\"" + ba + "`4`1\""));
        submit("/forms/FrmTranAM.backPickingAppendBody", "items", ba + "`3`1", "items", ba + "`5`2");
        assertEquals("添加成功！", message(get("/forms/FrmTranAM.modify")));

        assertEquals("单据生效成功！", status("FrmTranAM", am, "1"));
        // 6 left after picking plus 3 returned gives 9, and 14 plus 5 gives 19.
        assertEquals(9, stock(w[1], w[0]));
        assertEquals(19, stock(w[2], w[0]));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status("FrmTranAM", am, "1"));
        assertEquals("单据撤销成功！", status("FrmTranAM", am, "0"));
        // Cancelling takes the returned 3 and 5 back out, leaving 6 and 14.
        assertEquals(6, stock(w[1], w[0]));
        assertEquals(14, stock(w[2], w[0]));
        assertEquals("单据作废成功！", status("FrmTranAM", am, "-1"));
        // Once voided, the return cannot be confirmed again.
        assertEquals("单据生效失败，原因：不可以确认已作废单据！", status("FrmTranAM", am, "1"));
    }

    @Test
    public void linesAreChangedAndDeletedAndGoOutToPdfPrintAndExcel() throws Exception {
        String[] w = stockedWarehouse();
        String am = document("FrmTranAM", w[1], "2", w[2], "3");
        // The document was never confirmed, so cancelling it is refused.
        assertEquals("单据撤销失败，原因：不可以重复撤消单据！", status("FrmTranAM", am, "0"));
        submit("/forms/FrmTranAM.modifyBody", "it", "1", "opera", "save", "Num_", "5", "Num1_", "5", "Remark_", "r");
        assertTrue(submit("/forms/FrmTranAM.deleteBody", "it", "2").body().contains("删除成功！"));
        assertEquals(5, query("select sum(Num_) as n from TranC2B where TBNo_='" + am + "'").getDouble("n"));
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/FrmTranAM.exportPdf_STD_AM24_A4_01?tbNo=" + am).body()), 1);
        // Only the first product is left after the delete, so the second must not appear in the
        // PDF.
        assertTrue(pdf.contains("品" + w[1]) && !pdf.contains("品" + w[2]), pdf);

        get("/forms/" + link(get("/forms/FrmTranAM.modify?tbNo=" + am).body(), "FrmTranAM.sendPrint"));
        // The sendPrint link was followed while the document was still unconfirmed, and the page
        // shows the refusal.
        assertEquals("当前单据未确认生效，不允许打印", message(get("/forms/FrmTranAM.modify?tbNo=" + am)));
        status("FrmTranAM", am, "1");
        get("/forms/" + link(get("/forms/FrmTranAM.modify?tbNo=" + am).body(), "FrmTranAM.sendPrint"));
        // Once the document is confirmed, the same link sends it, and the print page shows the
        // title and the first product.
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("生产领料退回单") && printed.contains(w[1]));
        // The list is searched for this number with Status_ -2, and the batch Excel link is taken
        // from the result page.
        String list = submit("/forms/FrmTranAM", "submit", "1", "TBNo_", am, "Status_", "-2").body();
        assertTrue(sheetText(getBytes("/forms/" + link(list, "FrmTranAM.batchExportExcel")).body()).contains(w[1]));
    }

    @Test
    public void aReturnOfALotGoesBackOnTheLotItWasPickedFrom() throws Exception {
        String[] w = stockedWarehouse();
        String part = newCode(), src = "AB" + newCode();
        // A lot-tracked product packed one per box, with a receipt lot L1 of 8 of which 5 are
        // used. Its total matches at 8 in and 5 out.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,BoxNum_,UseLotNumber_) values ('000000',?,'批','个',1,1)", part);
        sql("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,Type_,Num_,UsedNum_,CWCode_,Final_)"
                + " values ('000000',?,'L1',?,'',0,8,5,?,1)", part, src, w[0]);
        sql("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_,OutNum_) values ('000000',?,'L1',8,5)", part);
        String am = draft("FrmTranAM");
        assertTrue(get("/forms/FrmTranAM.importLotNo?tbNo=" + am).body().contains(part + "`L1`" + w[0]));
        // opera carries the number of the return, and the item is product`lot`warehouse as
        // importLotNo offered it.
        submit("/forms/FrmTranAM.importLotNo_AM", "tbNos", part + "`L1`" + w[0], "opera", am);
        status("FrmTranAM", am, "1");
        String used = "select UsedNum_ from t_lotno_detail where TBNo_='" + src + "'";
        String total = "select OutNum_ from t_lotno_total where PartCode_='" + part + "'";
        // Confirming books the return back onto the lot it came from, taking used and out from 5
        // to 4. Cancelling restores both to 5.
        assertEquals(4, query(used).getDouble("UsedNum_"));
        assertEquals(4, query(total).getDouble("OutNum_"));
        status("FrmTranAM", am, "0");
        assertEquals(5, query(used).getDouble("UsedNum_"));
        assertEquals(5, query(total).getDouble("OutNum_"));
    }

    @Test
    public void aReturnTakenFromAWorkPlanReturnsItsBomMaterials() throws Exception {
        String[] w = stockedWarehouse();
        String product = newCode(), od = "OD" + newCode(), wk = "WK" + newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values ('000000',?,'成品','个')", product);
        // The BOM is keyed by the product's own code and takes 2 of the first product and 1 of the
        // second per unit.
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('000000',?,?,1)", product, product);
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('000000',?,1,?,2,1),"
                + "('000000',?,2,?,1,1)", product, w[1], product, w[2]);
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,Final_) values ('000000',?,curdate(),1)", od);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000',?,1,?,10)", od, product);
        sql("insert into WorkPlan (CorpNo_,TBNo_,TBDate_,OrdNo_,OrdIt_,PartCode_,DeptCode_,Num_,ToBA_)"
                + " values ('000000',?,curdate(),?,1,?,'DT',10,1)", wk, od, product);
        String am = draft("FrmTranAM");
        // The work plan for 10 in department DT, the department draft uses, is offered as plan`0.
        assertTrue(get("/forms/FrmTranAM.backProPlan").body().contains("value=\"" + wk + "`0\""));
        // Returning for 2 units gives 2×2 of the first product and 2×1 of the second, 6 in all.
        submit("/forms/FrmTranAM.backPlanAppendBody", "items", wk + "`2");
        assertEquals("添加成功！", message(get("/forms/FrmTranAM.modify")));
        assertEquals(6, query("select sum(Num_) as n from TranC2B where TBNo_='" + am + "'").getDouble("n"));
        assertEquals("单据生效成功！", status("FrmTranAM", am, "1"));
        // 10 plus 4 is 14, and 20 plus 2 is 22.
        assertEquals(14, stock(w[1], w[0]));
        assertEquals(22, stock(w[2], w[0]));
    }

    @Test
    public void anEmptyReturnAndANothingOverPickedAreRefused() throws Exception {
        stockedWarehouse();
        String am = draft("FrmTranAM");
        // A return with no lines cannot be confirmed, and the message names its number.
        assertEquals("单据生效失败，原因：" + am + "单身记录为空，不允许确认单据！", status("FrmTranAM", am, "1"));
        draft("FrmTranEO");
        // An over-picking line with quantity 0 is refused by the FrmTranEO form.
        submit("/forms/FrmTranEO.exceedPickingAppendBody", "items", "BA1`0`1");
        assertEquals("超领数量不允许为0！", message(get("/forms/FrmTranEO.exceedPicking")));
    }
}
