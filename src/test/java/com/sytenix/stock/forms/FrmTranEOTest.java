/*
 * Runs two stock documents end to end through the web forms, checking the database, the rendered
 * pages, the PDF export and the print page. The first test confirms an over-picking request, which
 * makes TranC2H picking documents whose ManageNo_ is the request's number, and shows that
 * cancelling the request is refused until the picking document is voided. The second test makes a
 * picking document for a department with Depute_=1. Each test's steps must stay in order, since
 * later requests such as modify without a tbNo rely on what earlier ones left.
 */
package com.sytenix.stock.forms;

import static com.sytenix.stock.forms.FrmTranAMTest.draft;
import static com.sytenix.stock.forms.FrmTranAMTest.picked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataSet;

/** The over-picking request and the outsourced picking document, through HTTP (needs MariaDB and Redis). */
public class FrmTranEOTest extends ProgramTest {

    @Test
    public void aConfirmedRequestMakesItsPickingDocumentAndIsPickedFrom() throws Exception {
        String[] w = stockedWarehouse();
        String ba = picked(w);
        String eo = draft("FrmTranEO");
        assertTrue(get("/forms/FrmTranEO.exceedPicking").body().contains("value=\"" + ba + "`6`2\""));
        submit("/forms/FrmTranEO.exceedPickingAppendBody", "items", ba + "`2`1", "items", ba + "`3`2");
        assertEquals("添加成功！", message(get("/forms/FrmTranEO.modify")));

        assertEquals("单据生效成功！", status("FrmTranEO", eo, "1"));
        // Confirming the same request again must fail with the repeat-confirm message.
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status("FrmTranEO", eo, "1"));
        DataSet made = query("select h.TBNo_,sum(b.Num_) as n from TranC2H h inner join TranC2B b on b.CorpNo_=h.CorpNo_"
                + " and b.TBNo_=h.TBNo_ where h.ManageNo_='" + eo + "' group by h.TBNo_");
        // The made documents total 5, which is 2 + 3 from the middle field of the two items
        // submitted above.
        assertEquals(5, made.getDouble("n"));
        assertTrue(get("/forms/TFrmTranBA.searchEONo").body().contains(eo));
        String refusal = status("FrmTranEO", eo, "0");
        // The refusal must link to the picking document found above, which is the one voided next.
        assertTrue(refusal.contains("请先作废领料单才允许撤销") && refusal.contains("<a href=\"TFrmTranBA.modify?tbNo="
                + made.getString("TBNo_") + "\" target=\"_blank\">"), refusal);
        status("TFrmTranBA", made.getString("TBNo_"), "-1");
        assertEquals("单据撤销成功！", status("FrmTranEO", eo, "0"));

        assertTrue(submit("/forms/FrmTranEO.deleteBody", "it", "1").body().contains("删除成功！"));
        assertEquals("单据作废成功！", status("FrmTranEO", eo, "-1"));
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/FrmTranEO.exportPdf_STD_EO24_A4_01?tbNo=" + eo).body()), 1);
        assertTrue(pdf.contains("品" + w[2]) && !pdf.contains("品" + w[1]), pdf);
        get("/forms/" + link(get("/forms/FrmTranEO.modify?tbNo=" + eo).body(), "FrmTranEO.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("超领申请单") && printed.contains(w[2]) && !printed.contains(w[1]));
    }

    @Test
    public void anOutsourcedPickingDocumentIsMadeForAnOutsourcingDepartment() throws Exception {
        String[] w = stockedWarehouse();
        sql("insert ignore into dept (CorpNo_,Code_,Name_,Depute_) values ('000000','WW','委外部',1)");
        String select = get("/forms/TFrmTranBJ.appendStep1").headers().firstValue("Location").orElseThrow();
        String depts = get(select.replaceAll("^http://[^/]+", "")).body();
        // Only departments with Depute_ set are offered: WW is listed and DT is not.
        assertTrue(depts.contains("TFrmTranBJ.appendHead?deptCode=WW") && !depts.contains("deptCode=DT\""));
        String modify = get("/forms/TFrmTranBJ.appendHead?deptCode=WW").headers().firstValue("Location").orElseThrow();
        String bj = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranBJ.modify?tbNo=" + bj);
        submit("/forms/TFrmTranBJ.selectProduct", "items", w[1], "num_" + w[1], "1", "items", w[2], "num_" + w[2], "2");
        assertEquals("已添加商品至单据 " + bj, message(get("/forms/TFrmTranBJ.modify")));
        assertEquals("单据 " + bj + " 已生效", status("TFrmTranBJ", bj, "1"));
        // Stock falls by each line's quantity: 9 and 18 are 1 and 2 below the 10 and 20 that
        // stockedWarehouse leaves.
        assertEquals(9, stock(w[1], w[0]));
        assertEquals(18, stock(w[2], w[0]));
        assertEquals("不可以重复确认单据！", status("TFrmTranBJ", bj, "1"));
        assertTrue(get("/forms/TFrmTranBJ").body().contains("name=\"Depute_\" value=\"true\""));
    }
}
