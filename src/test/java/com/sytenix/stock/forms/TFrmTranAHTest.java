/*
 * Drives the warehouse transfer over HTTP, from the first request to the last. The tests cover
 * confirm and cancel moving stock between the two warehouses, line edits with Excel, PDF and print
 * output, a transit warehouse closed and lost, lot numbers and security codes. save posts a whole
 * document to saveData, and the other actions are posted to the current transfer.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

/** The warehouse transfer, through HTTP as a user runs it (needs MariaDB and Redis). */
public class TFrmTranAHTest extends ProgramTest {

    /**
     * Builds the saveData JSON. extraHead is inserted right after TarWHCode_, so it must start
     * with a comma, or be empty.
     */
    private static String save(String tbNo, String src, String tar, String extraHead, String body) throws Exception {
        return submit("/forms/TFrmTranAH.saveData", "data", String.format("{\"head\":{\"TBNo_\":\"%s\",\"SrcWHCode_\":\"%s\","
                + "\"TarWHCode_\":\"%s\"%s},\"body\":[%s]}", tbNo, src, tar, extraHead, body)).body();
    }

    @Test
    public void confirmMovesTheStockAndCancelMovesItBack() throws Exception {
        String[] w = stockedWarehouse();
        String tar = newCode();
        appendWarehouse(tar, "", "0");
        String tbNo = transfer(w[0], tar, w[1], "3", w[2], "4");
        // Moving 3 and 4 must leave 10 - 3 = 7 and 20 - 4 = 16 at the source, with 3 and 4
        // arriving at the target.
        assertEquals("单据 " + tbNo + " 已生效", status("TFrmTranAH", tbNo, "1"));
        assertEquals(7, stock(w[1], w[0]));
        assertEquals(3, stock(w[1], tar));
        assertEquals(16, stock(w[2], w[0]));
        assertEquals(4, stock(w[2], tar));
        // Saving a confirmed transfer is refused.
        assertTrue(save(tbNo, w[0], tar, "", "{\"It_\":1,\"PartCode_\":\"" + w[1] + "\",\"Num_\":8}")
                .contains("已确认的单据不可以进行修改保存！"));
        assertEquals("单据 " + tbNo + " 已撤销", status("TFrmTranAH", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        // After the cancel, the target holds none of the first product.
        assertEquals(0, stock(w[1], tar));
        assertEquals("单据 " + tbNo + " 已作废", status("TFrmTranAH", tbNo, "-1"));

        String empty = transfer(w[0], tar);
        // A transfer with no lines cannot be confirmed.
        assertEquals("单身记录为空，不允许确认单据！", status("TFrmTranAH", empty, "1"));
    }

    @Test
    public void linesAreChangedCopiedDeletedAndGoOutToExcelPdfAndPrint() throws Exception {
        String[] w = stockedWarehouse();
        String tar = newCode();
        appendWarehouse(tar, "", "0");
        String tbNo = transfer(w[0], tar, w[1], "3", w[2], "4");
        submit("/forms/TFrmTranAH.modifyBody", "it", "1", "opera", "save", "Num_", "5", "Remark_", "r");
        get("/forms/TFrmTranAH.copyItem?tbNo=" + tbNo + "&it=1");
        assertEquals("复制成功！", message(get("/forms/TFrmTranAH.modify")));
        String lines = "select count(*) as c,sum(Num_) as n from TranB3B where TBNo_='" + tbNo + "'";
        assertEquals(14, query(lines).getDouble("n"));
        assertTrue(submit("/forms/TFrmTranAH.deleteBody", "it", "2").body().contains("删除成功！"));
        assertEquals(2, query(lines).getInt("c"));

        byte[] file = xlsx(new Object[] { "商品编号", "数量" }, new Object[] { w[2], 2 });
        upload("/forms/TFrmTranAH.importExcel", "transfer.xlsx", file, "importFile", "true");
        // The total goes from 14 to 11 across the delete and the 2 imported, so the deleted line
        // held 5.
        assertEquals(11, query(lines).getDouble("n"));

        String page = get("/forms/TFrmTranAH.modify?tbNo=" + tbNo).body();
        String text = sheetText(getBytes("/forms/" + link(page, "TFrmTranAH.export?")).body());
        assertTrue(text.contains(w[1]) && text.contains(w[2]), text);
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(getBytes("/forms/TFrmTranAH.exportPdf?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("品" + w[1]) && pdf.contains("品" + w[2]), pdf);

        status("TFrmTranAH", tbNo, "1");
        get("/forms/" + link(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo).body(), "TFrmTranAH.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains(w[1]) && printed.contains(w[2]));
    }

    @Test
    public void aTransferInTransitIsClosedOrLost() throws Exception {
        String[] w = stockedWarehouse();
        String transit = newCode(), end = newCode();
        appendWarehouse(end, "", "0");
        // The transit warehouse is inserted straight into stockcwlist with RepairedCW_ 1.
        // Confirming a transfer into it without an end warehouse is refused.
        sql("insert into stockcwlist (CorpNo_,CWCode_,RepairedCW_) values ('000000',?,1)", transit);
        String tbNo = transfer(w[0], transit, w[1], "2");
        assertEquals("调入仓别的属性为在途仓，终点仓不允许为空！", status("TFrmTranAH", tbNo, "1"));
        save(tbNo, w[0], transit, ",\"EndWHCode_\":\"" + end + "\"", "{\"It_\":1,\"PartCode_\":\"" + w[1] + "\",\"Num_\":2}");
        status("TFrmTranAH", tbNo, "1");

        // Arrival items are keyed as transfer number`line number.
        String item = tbNo + "`1";
        assertTrue(submit("/forms/TFrmTranAH.arrival", "arrivalStatus", "1", "submit", "1").body().contains(item));
        // opera 2 closes the item, and closing it a second time is refused.
        submit("/forms/TFrmTranAH.finishArrival", "checkBoxName", item, "opera", "2");
        assertEquals("执行完成！", message(get("/forms/TFrmTranAH.arrival")));
        submit("/forms/TFrmTranAH.finishArrival", "checkBoxName", item, "opera", "2");
        assertEquals("调拨单" + tbNo + "-1已结案，不允许重复结案！", message(get("/forms/TFrmTranAH.arrival")));

        submit("/forms/TFrmTranAH.finishArrival", "checkBoxName", item, "opera", "0");
        // lost moves the 2 in transit to 遗失仓, which leaves the transit warehouse at 0.
        submit("/forms/TFrmTranAH.lost", "checkBoxName", item);
        assertEquals(2, stock(w[1], "遗失仓"));
        assertEquals(0, stock(w[1], transit));
    }

    @Test
    public void aTransferOfALotMovesTheLotAndItsQuantityStaysWithinIt() throws Exception {
        String[] w = stockedWarehouse();
        String tar = newCode(), part = newCode();
        appendWarehouse(tar, "", "0");
        // A lot-tracked product with lot L1: 8 in the source warehouse from document AB1.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,UseLotNumber_) values ('000000',?,'批','个',1)", part);
        sql("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,Type_,Num_,CWCode_,Final_)"
                + " values ('000000',?,'L1','AB1','',0,8,?,1)", part, w[0]);
        sql("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_) values ('000000',?,'L1',8)", part);
        String tbNo = transfer(w[0], tar);
        // The lot import offers candidates keyed as product`lot`warehouse.
        assertTrue(get("/forms/TFrmTranAH.importLotNo?tbNo=" + tbNo).body().contains(part + "`L1`" + w[0]));
        submit("/forms/TFrmTranAH.importLotNo_AH", "tbNos", part + "`L1`" + w[0], "opera", tbNo);
        status("TFrmTranAH", tbNo, "1");
        String lot = "select CWCode_ from t_lotno_detail where TBNo_='" + tbNo + "' and Type_=0";
        // The confirmed transfer's Type_ 0 lot row must sit in the target warehouse. The AB1 row
        // must record 1 as used.
        assertEquals(tar, query(lot).getString("CWCode_"));
        assertEquals(1, query("select UsedNum_ from t_lotno_detail where TBNo_='AB1' and PartCode_='" + part + "'")
                .getDouble("UsedNum_"));
        status("TFrmTranAH", tbNo, "0");

        String line = "{\"It_\":1,\"PartCode_\":\"" + part + "\",\"LotNo_\":\"L1\",\"SrcCWCode_\":\"" + w[0] + "\",\"Num_\":%s}";
        // A quantity of 3 fits within the lot's 8 and is saved. A quantity of 9 would make it
        // negative and is refused.
        assertTrue(save(tbNo, w[0], tar, "", String.format(line, 3)).contains("保存成功！"));
        assertTrue(save(tbNo, w[0], tar, "", String.format(line, 9)).contains("扣减数量9.0后将变为负数！"));
    }

    @Test
    public void securityCodesAreScannedOntoATransferLine() throws Exception {
        String[] w = stockedWarehouse();
        String tar = newCode(), c1 = newCode(), c2 = newCode(), c3 = newCode();
        appendWarehouse(tar, "", "0");
        // Enables the security code menu for the corp, and ignores the row if it already exists.
        sql("insert ignore into cusmenus (CorpNo_,Code_) values ('000000','FrmPartSecurity')");
        // Three security codes for the first product are placed in the source warehouse with
        // Status_ 1.
        for (String code : new String[] { c1, c2, c3 })
            sql("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_) values ('000000',?,?,?,1)",
                    code, w[1], w[0]);
        String tbNo = transfer(w[0], tar, w[1], "2");
        String line = "?tbNo=" + tbNo + "&it=1&status=0&partCode=" + w[1] + "&cwCode=" + w[0];
        get("/forms/TFrmTranAH.securityCode" + line);
        submit("/forms/TFrmTranAH.securityGoods", "SecurityCode_", c1, "num", "1");
        assertEquals("扫描成功！", message(get("/forms/TFrmTranAH.securityCode")));
        get("/forms/TFrmTranAH.selectSecurityCode" + line);
        submit("/forms/TFrmTranAH.addSecurityCode", "checkBoxName", c2 + "`" + tbNo + "`1");
        String bound = "select count(*) as n from partsecurity where AHNo_='" + tbNo + "'";
        // A scanned code and a selected code make 2 codes bound to the transfer. The import brings
        // the count to 3.
        assertEquals(2, query(bound).getInt("n"));
        upload("/forms/TFrmTranAH.importSecurityCode", "codes.xlsx", xlsx(new Object[] { "防伪码" }, new Object[] { c3 }),
                "importFile", "true", "tbNo", tbNo, "it", "1");
        assertEquals(3, query(bound).getInt("n"));
        get("/forms/TFrmTranAH.deleteSecurityAH?securityCode=" + c2);
        // Deleting one binding brings the count back to 2.
        assertEquals(2, query(bound).getInt("n"));
    }
}
