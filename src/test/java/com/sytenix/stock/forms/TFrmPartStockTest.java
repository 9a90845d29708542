/*
 * Tests part stock searches, the stock log, lot numbers, lot boxes and negative-stock reports by
 * calling the forms and services over HTTP and checking the rendered cells, exports and database
 * rows. Each test first seeds its own products and warehouses under fresh codes, so tests do not
 * share rows. Lot tests follow a fixed order: a receipt lot is saved, a draft sale draws from it
 * by naming the receipt as source, and only confirming the sale moves stock. The helper cell reads
 * one value back from a grid.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import com.sytenix.stock.ProgramTest;

/** Part stock 商品库存管理, lot numbers 商品批号查询 and stock errors 异常库存检查, through HTTP (needs MariaDB and Redis). */
public class TFrmPartStockTest extends ProgramTest {

    /**
     * Encodes as UTF-8 so that Chinese search text and spaces in a range such as "15 - 19" reach
     * the server intact in the query string.
     */
    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The text of the grid cell of the field in the row holding the key, tags taken out. */
    private static String cell(String page, String key, String field) {
        // Splitting on "<tr " gives one chunk per grid row. The first chunk that contains the key
        // is taken, so the key should be a code that appears in only one row.
        for (String row : page.split("<tr ")) {
            if (!row.contains(key))
                continue;
            // The field name goes into the regex unescaped, and the non-greedy group stops at the
            // first closing td, so nested cells are not handled.
            Matcher m = Pattern.compile("data-field=\"" + field + "\"[^>]*>(.*?)</td>").matcher(row);
            if (m.find())
                return m.group(1).replaceAll("<[^>]*>", "");
        }
        // Failing with AssertionError makes a missing row or field fail the test instead of
        // returning an empty value.
        throw new AssertionError("no " + field + " of " + key);
    }

    /** A product stocked 10 in one warehouse and 4 in another; [product, first, second]. */
    private static String[] stockedInTwo(int useLot) throws Exception {
        // Fresh codes keep reruns and other tests from seeing these rows. The tests expect the 10
        // and 4 stocked here to show as 14 when both warehouses are searched.
        String part = newCode(), cw1 = newCode(), cw2 = newCode();
        appendWarehouse(cw1, "", "0");
        appendWarehouse(cw2, "", "0");
        // useLot is written to UseLotNumber_: 1 makes the product lot-tracked for the lot tests,
        // and 0 leaves it untracked.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_,UseLotNumber_) values ('000000',?,?,'规','个',5,?)",
                part, "刀" + part, useLot);
        // Both stock rows use the current year-month from Datetime, so they fall in the period the
        // screens show.
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('000000',?,?,?,10),('000000',?,?,?,4)",
                new Datetime().getYearMonth(), part, cw1, new Datetime().getYearMonth(), part, cw2);
        return new String[] { part, cw1, cw2 };
    }

    /**
     * Saves one lot line for document tbNo. srcNo names the receipt whose lot is drawn on, or ""
     * for a receipt itself. SelectNum is the quantity. The JSON reply is parsed back into a
     * DataSet, whose state is 1 on success.
     */
    private static DataSet saveLot(String tbNo, String part, String lotNo, String srcNo, double num, String cw)
            throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", new Datetime().getDate()).setValue("PartCode_", part).setValue("TBNo_", tbNo);
        dataIn.append().setValue("LotNo_", lotNo).setValue("SrcNo_", srcNo).setValue("SelectNum", num)
                .setValue("CWCode_", cw);
        // The request goes to the service endpoint as raw JSON, not as a form post.
        return new DataSet().setJson(post("/services/SvrLotNo.saveLotNo", "application/json", dataIn.json()).body());
    }

    /** A draft sale of num of the product from the warehouse; its number. */
    private static String sale(String part, String cw, double num) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", new Datetime().getDate()).setValue("WHCode_", cw);
        dataIn.append().setValue("It_", 1).setValue("PartCode_", part).setValue("CWCode_", cw).setValue("Num_", num);
        // Only the head of the reply is read, for the TBNo_ assigned to the new draft.
        return new DataSet().setJson(post("/services/TAppTranBC.append", "application/json", dataIn.json()).body())
                .head().getString("TBNo_");
    }

    @Test
    public void searchShowsEachWarehousesStockItsDetailAndExports() throws Exception {
        // The product is not lot-tracked. The unfiltered search expects 10 + 4 = 14, and filtering
        // on the second warehouse expects its 4.
        String[] p = stockedInTwo(0);
        String page = get("/forms/TFrmPartStock?submit=1&CWCode_=&SearchText_=" + enc("刀" + p[0])).body();
        assertEquals("14", cell(page, p[0], "Stock_"));
        assertEquals("4", cell(get("/forms/TFrmPartStock?submit=1&CWCode_=" + p[2]).body(), p[0], "Stock_"));
        // The export URL is taken from the link on the rendered page, so it carries the same
        // search parameters.
        assertTrue(sheetText(getBytes("/forms/" + link(page, "TFrmPartStock.export")).body()).contains("刀" + p[0]));
        // The shop inventory export reuses the export link's query string with only the method
        // name swapped.
        String shop = link(page, "TFrmPartStock.export").replace(".export?", ".exportShopeInventory?");
        assertTrue(sheetText(getBytes("/forms/" + shop).body()).contains("刀" + p[0]));
        // With device=execl the page renders a plain table with a header cell and the total 14,
        // instead of the grid.
        String web = get("/forms/TFrmPartStock?device=execl&submit=1&CWCode_=&SearchText_=" + p[0]).body();
        assertTrue(web.contains("<th>账面库存</th>") && web.contains("<td>14</td>"), web);

        String detail = get("/forms/TFrmPartStock.showDetail?partCode=" + p[0] + "&classify=0").body();
        assertTrue(detail.contains("value=\"刀" + p[0] + "\"") && detail.contains("TFrmPartStock.stockNumLog?partCode=" + p[0]));
        assertEquals("没有找到符合条件的商品",
                message(get("/forms/TFrmPartStock?submit=1&CWCode_=&SearchText_=" + enc("无此商品" + p[0]))));
    }

    /**
     * Also relies on ProgramTest helpers. The assertions expect the seeded product to hold 10
     * before the TFrmTranAE document.
     */
    @Test
    public void stockLogCountsBackFromTheStockAndDraftSalesTakeTheAvailableStock() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = document("TFrmTranAE", w[1], "7", w[2], "25");
        // Confirming the document (status=1) writes the stock log row that is checked next.
        message(get("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&status=1"));
        String log = get("/forms/TFrmPartStock.stockNumLog?submit=search&partCode=" + w[1] + "&TBNo_=*&CWCode_=").body();
        // The log row for the document expects before 10, out 3 and after 7, so each row counts
        // back from the new stock.
        assertEquals("10", cell(log, tbNo, "CurStock_"));
        assertEquals("3", cell(log, tbNo, "OutNum_"));
        assertEquals("7", cell(log, tbNo, "NewStock_"));

        // The draft sale is not confirmed. Available stock is expected to be 7 − 2 = 5, so drafts
        // are subtracted from available stock but not from book stock.
        String bc = sale(w[1], w[0], 2);
        assertEquals("5", cell(get("/forms/TFrmPartStock.getAvaiStock?partCode=" + w[1]).body(), bc, "AvaiStock_"));
    }

    @Test
    public void lotsOfAReceiptAndASaleShowWithWhatRemains() throws Exception {
        String[] p = stockedInTwo(1);
        String ab = "AB" + p[0], lot = "L" + p[0];
        // Receives 10 into the lot with no source document. State 1 means the lot line was saved.
        assertEquals(1, saveLot(ab, p[0], lot, "", 10, p[1]).state());
        String bc = sale(p[0], p[1], 3);
        // The sale's lot line names the receipt ab as its source, which ties the draw of 3 to that
        // receipt's lot.
        saveLot(bc, p[0], lot, ab, 3, p[1]);
        assertEquals(1, service("TAppTranBC.update_status", DataRow.of("TBNo_", bc, "Status_", 1)).state());
        // Only confirming the sale moves stock: 10 − 3 = 7 in the first warehouse.
        assertEquals(7, stock(p[0], p[1]));

        String page = get("/forms/FrmPartLotNo?submit=1&cw_code_=&SearchText_=" + p[0]).body();
        assertEquals("7", cell(page, lot, "SurplusNum_"));
        assertEquals("3", cell(page, lot, "OutNum_"));
        assertTrue(sheetText(getBytes("/forms/" + link(page, "TFrmPartStock.exportLotNoTotal")).body()).contains(lot));
        String detail = get("/forms/TFrmPartStock.lotNoDetail?partCode=" + p[0] + "&lotNo=" + lot).body();
        // The lot detail shows the receipt ab with 7 left of its 10, and lists the sale bc that
        // drew 3.
        assertEquals("7", cell(detail, ab, "RemainNum"));
        assertTrue(detail.contains(bc));
        String validity = get("/forms/TFrmPartStock.commodityValidity?submit=1&SearchText_=" + p[0]).body();
        assertTrue(validity.contains(lot) && validity.contains("TFrmPartStock.exportCommodityValidity"));
        // The print data of the sale reports its quantity of 3.
        assertEquals(3, service("TAppTranBC.GetReportData3", DataRow.of("TBNo_", bc)).getDouble("Num_"));

        // a sale of more than the lot holds is refused
        String more = sale(p[0], p[1], 8);
        // 8 is more than the 7 left in the lot, so the confirm below must be refused with the
        // negative-lot message, and stock stays at 7.
        saveLot(more, p[0], lot, ab, 8, p[1]);
        assertEquals("商品 " + p[0] + " 扣减批号[" + lot + "]数量 8.0 后将变成负数！",
                service("TAppTranBC.update_status", DataRow.of("TBNo_", more, "Status_", 1)).message());
        assertEquals(7, stock(p[0], p[1]));
        // A search that finds nothing shows no message on the lot page. This differs from the part
        // stock search, which reports that no product was found.
        assertEquals("", message(get("/forms/FrmPartLotNo?submit=1&cw_code_=&SearchText_=" + enc("无此" + p[0]))));

        // the lot manager of a purchase return (found by its type, BG) writes an out line booked later
        saveLot("BG" + p[0], p[0], lot, ab, 1, p[1]);
        DataSet bg = query("select Type_,Final_ from t_lotno_detail where TBNo_='BG" + p[0] + "'");
        assertEquals(1, bg.getInt("Type_"));
        assertFalse(bg.getBoolean("Final_"));
    }

    @Test
    public void twoLotsOfAProductSavedTogetherAreBothKept() throws Exception {
        String[] p = stockedInTwo(1);
        String ab = "AB" + p[0];
        DataSet dataIn = new DataSet();
        // saveLotNoAll takes the warehouse in the head and one body row per lot, unlike saveLot,
        // which takes one lot with the part in the head.
        dataIn.head().setValue("TBDate_", new Datetime().getDate()).setValue("TBNo_", ab).setValue("CWCode_", p[1]);
        dataIn.append().setValue("PartCode_", p[0]).setValue("LotNo_", "L1" + p[0]).setValue("Num_", 6);
        dataIn.append().setValue("PartCode_", p[0]).setValue("LotNo_", "L2" + p[0]).setValue("Num_", 4);
        post("/services/SvrLotNo.saveLotNoAll", "application/json", dataIn.json());
        // Both lots must remain: 6 + 4 = 10. If the second lot replaced the first, the sum would
        // be 4.
        assertEquals(10, query("select sum(Num_) as n from t_lotno_detail where TBNo_='" + ab + "'").getDouble("n"));
    }

    @Test
    public void theValidityPageShowsWhatIsLeftOfEachLotAndFindsItByItsRange() throws Exception {
        String[] p = stockedInTwo(1);
        String ab = "AB" + p[0], l1 = "L1" + p[0], l2 = "L2" + p[0];
        // l1 receives 30 and l2 receives 20 under separate receipts. The confirmed sale of 12 from
        // l1 leaves 30 − 12 = 18 in it, and 20 in l2.
        saveLot(ab, p[0], l1, "", 30, p[1]);
        saveLot("AB2" + p[0], p[0], l2, "", 20, p[1]);
        String bc = sale(p[0], p[1], 12);
        saveLot(bc, p[0], l1, ab, 12, p[1]);
        assertEquals(1, service("TAppTranBC.update_status", DataRow.of("TBNo_", bc, "Status_", 1)).state());
        // The LotNo_ filter is the product code, which is contained in both lot numbers, so both
        // lots are listed.
        String validity = "/forms/TFrmPartStock.commodityValidity?submit=1&SearchText_=&LotNo_=" + p[0];
        String page = get(validity + "&Stock_=").body();
        assertEquals("18", cell(page, l1, "SurplusNum_"));
        assertEquals("20", cell(page, l2, "SurplusNum_"));
        // the range holds beside a search text too
        String ranged = get(validity.replace("SearchText_=", "SearchText_=" + p[0]) + "&Stock_=" + enc("15 - 19")).body();
        assertTrue(ranged.contains(l1) && !ranged.contains(l2), ranged);
    }

    @Test
    public void lotBoxesAreGradedAndPrinted() throws Exception {
        String part = newCode();
        // Only PartInfo and t_proday_detail rows are seeded, giving a lot-tracked product with one
        // box 1 of lot X1 holding 5.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,UseLotNumber_) values ('000000',?,'箱',1)", part);
        sql("insert into t_proday_detail (CorpNo_,TBNo_,PartCode_,LotNo_,BoxNo_,Num_) values ('000000','OP1',?,'X1','1',5)", part);
        // The checkbox value joins the lot number and the part code, each followed by a backtick,
        // and the handlers use it to find the box row.
        String box = "X1`" + part + "`";
        // The form replies with a 302 redirect. Its message is read from the next page, and opera
        // 2 is expected to be stored as Reject_ 2.
        assertEquals(302, submit("/forms/TFrmPartStock.updateReject", "checkBoxName", box, "opera", "2", "cause", "破损").statusCode());
        assertEquals("修改成功", message(get("/forms/FrmPartLotNo")));
        assertEquals(2, query("select Reject_ from t_proday_detail where PartCode_='" + part + "'").getInt("Reject_"));
        submit("/forms/TFrmPartStock.sendPrint", "checkBoxName", box, "printClassName", "TRptTranOPDetail", "opera", "1");
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("共 1 行") && printed.contains(part), printed);
        // Without any checkBoxName the print is refused, and the prompt shows on the lot page.
        submit("/forms/TFrmPartStock.sendPrint", "printClassName", "TRptTranOPDetail");
        assertEquals("请先勾选需要打印的明细", message(get("/forms/FrmPartLotNo")));
    }

    @Test
    public void stockErrorsListTheProductsWithNegativeStock() throws Exception {
        String[] w = stockedWarehouse();
        // The stock of only the first product in the warehouse is set negative. The report must
        // list it with -2 and leave out the second product.
        sql("update StockNum set Stock_=-2 where PartCode_=? and CWCode_=?", w[1], w[0]);
        String page = get("/forms/TFrmStockError").body();
        assertEquals("-2", cell(page, "品" + w[1], "Stock_"));
        assertFalse(page.contains("品" + w[2]));
    }
}
