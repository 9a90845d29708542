/*
 * Drives the production picking document over HTTP against a live database, checking stock, order
 * figures and document lines after each user step. Tests seed warehouses and parts with
 * stockedWarehouse and build documents through document, draft or a production order made by
 * order. Results are read back through lines and taken. Screens that name no document act on the
 * one last opened on its modify page, so several tests visit that page before such calls. Confirm,
 * cancel and void go through status with "1", "0" and "-1".
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;

/** The production picking document, through HTTP as a user runs it (needs MariaDB and Redis). */
public class TFrmTranBATest extends ProgramTest {

    /**
     * Returns the quantity already picked for one part of a production order's material list. The
     * query is expected to find a single row.
     */
    private static double taken(String ordNo, String part) {
        return query("select TakeNum_ from MakeListB where OrdNo_='" + ordNo + "' and PartCode_='" + part + "'")
                .getDouble("TakeNum_");
    }

    private static String lines(String tbNo) {
        // Renders a document's lines in line order as "code=qty" separated by spaces, e.g. "P1=2.0
        // P2=4.0". Num_ is read as a double, hence the ".0".
        StringBuilder text = new StringBuilder();
        query("select PartCode_,Num_ from TranC2B where TBNo_='" + tbNo + "' order by It_")
                .forEach(row -> text.append(row.getString("PartCode_")).append('=').append(row.getDouble("Num_")).append(' '));
        return text.toString().trim();
    }

    /** A new picking document with no lines, open on its page; its number. */
    private static String draft() throws Exception {
        get("/forms/TFrmTranBA.appendStep1");
        // The department page is skipped here and DT is passed straight to appendHead. The number
        // is whatever follows "tbNo=" in the redirect.
        String modify = get("/forms/TFrmTranBA.appendHead?deptCode=DT").headers().firstValue("Location").orElseThrow();
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranBA.modify?tbNo=" + tbNo);
        return tbNo;
    }

    /** A production order of a product made of 1 of the first part and 2 of the second, with its material list; its number. */
    private static String order(String[] w) throws Exception {
        // The order makes 2 of a new product whose bill takes 1 of w[1] and 2 of w[2] each, so the
        // material list needs 2 × 1 = 2 and 2 × 2 = 4.
        String ordNo = newCode(), product = newCode(), bom = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values ('000000',?,'成品','台')", product);
        // The PartStock rows set the two parts' totals to 10 and 20.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('000000',?,10),('000000',?,20)", w[1], w[2]);
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,Final_,ToMK_) values ('000000',?,?,1,1)", ordNo, new Datetime());
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,ToMK_,Final_) values ('000000',?,1,?,2,1,1)", ordNo, product);
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('000000',?,?,1)", bom, product);
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('000000',?,1,?,1,1),('000000',?,2,?,2,1)",
                bom, w[1], bom, w[2]);
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_) values ('000000',?,1,?,2),('000000',?,1,?,4)",
                ordNo, w[1], ordNo, w[2]);
        return ordNo;
    }

    @Test
    public void linesOfAProductionOrderArePickedAndGiveBack() throws Exception {
        String[] w = stockedWarehouse();
        String ordNo = order(w);

        String tbNo = draft();
        assertTrue(get("/forms/TFrmTranBA.searchODToBA").body().contains(ordNo));
        get("/forms/TFrmTranBA.odAppendBody?tbNo=" + ordNo + "&procCode=");
        assertEquals("添加成功！", message(get("/forms/TFrmTranBA.modify")));
        // The lines follow NeedNum_: 2 of w[1] and 4 of w[2].
        assertEquals(w[1] + "=2.0 " + w[2] + "=4.0", lines(tbNo));

        assertEquals("单据 " + tbNo + " 已生效", status("TFrmTranBA", tbNo, "1"));
        // Confirming takes w[0] from 10 to 8 and from 20 to 16, and records 4 as taken for w[2] on
        // the order. Cancelling undoes both.
        assertEquals(8, stock(w[1], w[0]));
        assertEquals(16, stock(w[2], w[0]));
        assertEquals(4, taken(ordNo, w[2]));
        assertEquals("不可以重复确认单据！", status("TFrmTranBA", tbNo, "1"));
        assertEquals("单据 " + tbNo + " 已撤销", status("TFrmTranBA", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        assertEquals(0, taken(ordNo, w[2]));
        assertEquals("单据 " + tbNo + " 已作废", status("TFrmTranBA", tbNo, "-1"));
    }

    @Test
    public void documentsAreMergedAndSplitAndAPartIsReplaced() throws Exception {
        String[] w = stockedWarehouse();
        String first = document("TFrmTranBA", w[1], "3", w[2], "4");
        String second = document("TFrmTranBA", w[1], "2");
        // Each item is number`0. The merge keeps the first number and sums like parts, so w[1]
        // becomes 3 + 2 = 5 while w[2] stays 4.
        submit("/forms/TFrmTranBA.mergeBA", "items", first + "`0", "items", second + "`0");
        assertEquals("合并领料单成功,单号为 " + first, message(get("/forms/TFrmTranBA")));
        assertEquals(w[1] + "=5.0 " + w[2] + "=4.0", lines(first));

        get("/forms/TFrmTranBA.modify?tbNo=" + first);
        submit("/forms/TFrmTranBA.splitBA", "checkboxName", first + "`2`1", "splitRemark", "");
        assertEquals(w[1] + "=5.0 " + w[2] + "=3.0", lines(first));
        assertEquals(w[2] + "=1.0", lines(first + "-1"));

        String substitute = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values ('000000',?,'替','个',1)", substitute);
        get("/forms/TFrmTranBA.replacePartCode?tbNo=" + first + "&it=1");
        // Replacing is refused while the lines carry no order number, so OrdNo_ is set on every
        // line of the document next.
        assertEquals("订单号为空，不允许进行替换", message(get("/forms/TFrmTranBA.modify?tbNo=" + first)));
        sql("update TranC2B set OrdNo_='OD1' where TBNo_=?", first);
        // Here tbNos carries the substitute's code, registered as a replacement for w[1]. The
        // replace page then offers it as code`0.
        submit("/forms/TFrmTranBA.appendReplacePartCode", "partCode", w[1], "tbNos", substitute);
        assertTrue(get("/forms/TFrmTranBA.replacePartCode?tbNo=" + first + "&it=1").body().contains(substitute + "`0"));
        submit("/forms/TFrmTranBA.replace", "tbNo", first, "it", "1", "checkBoxName", substitute + "`2");
        assertEquals(w[1] + "=3.0 " + w[2] + "=3.0 " + substitute + "=2.0", lines(first));
        assertTrue(get("/forms/TFrmTranBA.replaceLog").body().contains(substitute));
        // Called straight on the service, a replacement on the second, already merged document is
        // refused with the message for confirmed documents.
        assertEquals("已确认的单据不可以进行修改保存！",
                service("SvrPartReplace.replacePartBA", DataRow.of("TBNo_", second, "It_", 1, "ReplaceNum_", 1)).message());
    }

    @Test
    public void aSplitLinesAmountFollowsItsQuantity() throws Exception {
        String[] w = stockedWarehouse();
        // At price 2, a line of 4 is split into 3 and 1. Each PDF row reads unit, quantity, price,
        // amount: 3 × 2 = 6 and 1 × 2 = 2.
        sql("update PartInfo set InUP_=2 where CorpNo_='000000' and Code_=?", w[1]);
        String tbNo = document("TFrmTranBA", w[1], "4");
        get("/forms/TFrmTranBA.modify?tbNo=" + tbNo);
        submit("/forms/TFrmTranBA.splitBA", "checkboxName", tbNo + "`1`1", "splitRemark", "");
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(getBytes("/forms/TFrmTranBA.exportPdf?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("个 3 2 6"), pdf);
        pdf = PdfTextExtractor.getTextFromPage(new PdfReader(getBytes("/forms/TFrmTranBA.exportPdf?tbNo=" + tbNo + "-1").body()), 1);
        assertTrue(pdf.contains("个 1 2 2"), pdf);
        // The split document's head total follows its own quantity, 1 × 2 = 2, not the original
        // line's 4 × 2 = 8.
        assertEquals(2, query("select TOriAmount_ from TranC2H where TBNo_='" + tbNo + "-1'").getDouble("TOriAmount_"));
    }

    @Test
    public void linesAreChangedAndDeletedAndGoOutToPdfExcelAndPrint() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = document("TFrmTranBA", w[1], "3", w[2], "4");
        String line = link(get("/forms/TFrmTranBA.modify?tbNo=" + tbNo).body(), "TFrmTranBA.modifyBody");
        assertEquals("TFrmTranBA.modifyBody?tbNo=" + tbNo + "&it=1", line);
        assertTrue(get("/forms/" + line.replace("it=1", "it=2")).body().contains("</label>品" + w[2]));
        submit("/forms/TFrmTranBA.modifyBody", "it", "1", "opera", "save", "Num_", "5", "Remark_", "r");
        assertTrue(get("/forms/TFrmTranBA.deleteBody?it=2").body().contains("删除成功！"));
        assertEquals(w[1] + "=5.0", lines(tbNo));
        byte[] file = xlsx(new Object[] { "商品编号", "数量" }, new Object[] { w[2], 2 });
        upload("/forms/TFrmTranBA.importExcel", "lines.xlsx", file, "importFile", "true", "tbNo", tbNo);
        assertEquals(w[1] + "=5.0 " + w[2] + "=2.0", lines(tbNo));

        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(getBytes("/forms/TFrmTranBA.exportPdf?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("品" + w[1]), pdf);
        // The batch export link is taken from the list page, not the document page.
        String text = sheetText(getBytes("/forms/" + link(get("/forms/TFrmTranBA").body(), "TFrmTranBA.batchExportExcel")).body());
        assertTrue(text.contains(w[1]) && text.contains(w[2]), text);

        // Printing is done after confirming, through the link on the document page.
        status("TFrmTranBA", tbNo, "1");
        get("/forms/" + link(get("/forms/TFrmTranBA.modify?tbNo=" + tbNo).body(), "TFrmTranBA.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains(tbNo) && printed.contains(w[1]), printed);
    }

    @Test
    public void aLotIsPickedOntoALineAndBookedOutOnConfirm() throws Exception {
        String[] w = stockedWarehouse();
        String part = newCode();
        // The lot part's L1 holds 8 in w[0], both as a detail row from source document AB1 and as
        // a total.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,UseLotNumber_) values ('000000',?,'批','个',1)", part);
        sql("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,Type_,Num_,CWCode_,Final_)"
                + " values ('000000',?,'L1','AB1','',0,8,?,1)", part, w[0]);
        sql("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_) values ('000000',?,'L1',8)", part);
        String tbNo = document("TFrmTranBA", w[1], "1");
        // Lots are offered as part`lot`warehouse, and the opera field carries the document number.
        // The lot is added as a line of 1.
        assertTrue(get("/forms/TFrmTranBA.importLotNo?tbNo=" + tbNo).body().contains(part + "`L1`" + w[0]));
        submit("/forms/TFrmTranBA.importLotNo_BA", "tbNos", part + "`L1`" + w[0], "opera", tbNo);
        assertEquals(w[1] + "=1.0 " + part + "=1.0", lines(tbNo));
        // Confirming books 1 out of L1's total, and cancelling takes it back to 0.
        status("TFrmTranBA", tbNo, "1");
        String total = "select OutNum_ from t_lotno_total where PartCode_='" + part + "'";
        assertEquals(1, query(total).getDouble("OutNum_"));
        status("TFrmTranBA", tbNo, "0");
        assertEquals(0, query(total).getDouble("OutNum_"));
    }

    @Test
    public void workPlansOfAnOrderArePicked() throws Exception {
        String[] w = stockedWarehouse();
        String ordNo = order(w);
        DataSet dataIn = new DataSet();
        // batchMake takes a JSON data set whose head sets department, date and warehouse and whose
        // rows name orders. State 1 means it made its documents.
        dataIn.head().setValue("DeptCode_", "DT").setValue("TBDate_", new Datetime().getDate()).setValue("CWCode_", w[0]);
        dataIn.append().setValue("OrdNo_", ordNo);
        DataSet made = new DataSet().setJson(post("/services/TAppTranBA.batchMake", "application/json", dataIn.json()).body());
        assertEquals(1, made.state(), made.message());
        assertEquals(w[1] + "=2.0 " + w[2] + "=4.0",
                lines(query("select TBNo_ from TranC2B where OrdNo_='" + ordNo + "'").getString("TBNo_")));

        String wkNo = newCode();
        sql("insert into WorkPlan (CorpNo_,TBNo_,TBDate_,OrdNo_,OrdIt_,It_,Num_,DeptCode_) values ('000000',?,?,?,1,2,1,'DT')",
                wkNo, new Datetime().getDate(), ordNo);
        String tbNo = draft();
        // The plan is offered on the search page, and its number is sent as the item to add to the
        // open draft.
        assertTrue(get("/forms/TFrmTranBA.searchProPlan").body().contains(wkNo));
        submit("/forms/TFrmTranBA.workAppendBody", "items", wkNo);
        // only what the order's material list still needs
        assertEquals(w[1] + "=2.0 " + w[2] + "=4.0", lines(tbNo));
    }
}
