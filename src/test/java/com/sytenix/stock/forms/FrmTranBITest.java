/*
 * Drives the misc picking FrmTranBI over HTTP. It confirms and cancels against a warehouse from
 * stockedDefaultWarehouse, fills lines from an ML document in TranC2H and a request in
 * tranfah/tranfab, and prints through FrmBIReport and FrmSendPrint.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

/** The misc picking 杂项领料单, through HTTP as a user runs it (needs MariaDB and Redis). */
public class FrmTranBITest extends ProgramTest {

    @Test
    public void confirmBooksThePickingOutAndCancelBringsItBack() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBI", w[1], "2", w[2], "5");
        // Picking 2 and 5 drops stock from 10 and 20 to 8 and 15, and cancelling restores both.
        assertEquals("单据生效成功！", status("FrmTranBI", tbNo, "1"));
        assertEquals(8, stock(w[1], w[0]));
        assertEquals(15, stock(w[2], w[0]));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status("FrmTranBI", tbNo, "1"));
        assertEquals("单据撤销成功！", status("FrmTranBI", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        assertEquals(20, stock(w[2], w[0]));
        assertEquals("单据作废成功！", status("FrmTranBI", tbNo, "-1"));
    }

    @Test
    public void linesComeFromRequisitionsAndPurchaseRequestsAndArePrinted() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBI", w[1], "1");
        String ml = newCode(), fa = newCode();
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,Status_,Final_) values ('000000','ML',?,curdate(),'DT',?,1,1)", ml, w[0]);
        // A confirmed ML line of 4 with 1 already taken, so 3 are left to copy.
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,CWCode_,Num_,TakeNum_) values ('000000',?,1,?,'品','个',?,4,1)", ml, w[2], w[0]);
        assertTrue(get("/forms/FrmTranBI.selectMLToBI?submit=search&TBNo_=" + ml).body().contains(ml + "`1"));
        // copyMLToBI answers with JSON whose msg reports success.
        assertTrue(submit("/forms/FrmTranBI.copyMLToBI", "products", ml + "`1").body().startsWith("{\"msg\":\"添加成功！\""));
        sql("insert into tranfah (corp_no_,tb_no_,tb_date_,dept_code_,status_) values ('000000',?,now(),'DT',1)", fa);
        // A request line of 2 of the first product.
        sql("insert into tranfab (corp_no_,tb_no_,it_,part_code_,desc_,unit_,cw_code_,num_,rate1_,ori_up_) values ('000000',?,1,?,'品','个',?,2,1,3)", fa, w[1], w[0]);
        assertTrue(get("/forms/FrmTranBI.selectFAToBI?tbNo=" + tbNo).body().contains(fa + "`1"));
        submit("/forms/FrmTranBI.postFAToBI", "tbNo", tbNo, "tbNoIt", fa + "`1");
        assertEquals("添加成功！", message(get("/forms/FrmTranBI.selectFAToBI")));
        String lines = "select sum(Num_) as n from TranC2B where TBNo_='" + tbNo + "'";
        // The 1 on the document, 3 copied from ML and 2 from the request give 6.
        assertEquals(6, query(lines).getDouble("n"));
        assertTrue(submit("/forms/FrmTranBI.deleteBody", "it", "2").body().contains("删除成功！"));
        assertEquals(3, query(lines).getDouble("n"));

        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/FrmBIReport.TranBIReport_BI01_A4?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("品" + w[1]), pdf);
        get("/forms/" + link(get("/forms/FrmTranBI.modify?tbNo=" + tbNo).body(), "FrmTranBI.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("杂项领料单") && printed.contains("品" + w[1]));
    }
}
