/*
 * Builds a confirmed sales document straight in the tables, makes a stock-up order from it on its
 * screen, and then drives scanning, packing, closing, imports, exports and the stock-up table over
 * HTTP. Each check reads either the pages or the tables. Many requests, such as scanGoods,
 * updateFinish and updateStatus, carry no order or box number, so the tests rely on the order and
 * box chosen by earlier requests of the same user. That makes the order of requests within each
 * test matter. Every fixture uses codes from newCode, which lets tests share the database.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/**
 * Stock-up orders 备货单, scanning and packing, their progress, query and weights, and the stock-up
 * table, through HTTP as a user runs them (needs MariaDB and Redis).
 */
public class TFrmTranSNTest extends ProgramTest {

    /** A confirmed sales document of a customer for two new products (3 and 2, weights 0.5 and 1.2); {tbNo, p1, p2, customer}. */
    private static String[] salesDocument() throws Exception {
        // Product p1 weighs 0.5 and p2 weighs 1.2 per unit. The document orders 3 of p1 and 2 of
        // p2, and each product's barcode is "B" followed by its code.
        String bc = newCode(), p1 = newCode(), p2 = newCode(), cus = newCode();
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Address_,Mobile_) values ('000000',?,?,'全称','张三','深圳','138')",
                cus, "客" + cus);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Barcode_,BoxNum_,Weight_) values ('000000',?,?,'M3','个',?,10,0.5),"
                + "('000000',?,?,'M4','个',?,10,1.2)", p1, "品" + p1, "B" + p1, p2, "品" + p2, "B" + p2);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,ManageNo_,Status_,Final_,AppUser_)"
                + " values ('000000','BC',?,?,?,?,'M1',1,1,'admin')", bc, new FastDate(), cus, cus);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,Final_) values ('000000',?,1,?,?,'个',3,1),"
                + "('000000',?,2,?,?,'个',2,1)", bc, p1, "品" + p1, bc, p2, "品" + p2);
        // insert ignore leaves the scanning site A in place when an earlier call or run already
        // added it; box numbers are made from this site.
        sql("insert ignore into ScanBCSite (CorpNo_,Code_) values ('000000','A')");
        return new String[] { bc, p1, p2, cus };
    }

    /** The stock-up order made of the sales document on its screen; its number. */
    private static String stockUp(String bc) throws Exception {
        assertTrue(get("/forms/TFrmTranSN.appendTranSN?tbNo=" + bc).body().contains("value=\"" + bc + "\""));
        // The number is cut from the Location header after "sbNo=", taken to the end of the
        // header, so sbNo must be its last parameter.
        String modify = submit("/forms/TFrmTranSN.createTranSN", "tbNo", bc).headers().firstValue("Location").orElseThrow();
        String sbNo = modify.substring(modify.indexOf("sbNo=") + 5);
        assertTrue(get("/forms/TFrmTranSN.modify?sbNo=" + sbNo).body().contains(bc));
        return sbNo;
    }

    /**
     * A positive num packs goods into the current box and a negative num returns them. The answer
     * is the message shown on the scanning page that follows.
     */
    private static String scan(String barcode, int num) throws Exception {
        get("/forms/TFrmPacking.scanGoods?barcode=" + barcode + "&num=" + num);
        return message(get("/forms/TFrmPacking.scanBCEnroll"));
    }

    /** True when the page has a grid cell of the field showing the value (as text or a link's). */
    private static boolean cell(String page, String field, String value) {
        // The optional <a ...> allows for a value shown as a link. The "<" right after the value
        // keeps "3" from matching a cell such as "30".
        return java.util.regex.Pattern.compile("data-field=\"" + field + "\"[^>]*>(<a [^>]*>)?" + value + "<").matcher(page).find();
    }

    /**
     * ifnull makes the sum 0 when nothing of the product was scanned.
     */
    private static double scanned(String sbNo, String part) {
        return query("select ifnull(sum(Num_),0) as n from ScanBCB where SBNo_='" + sbNo + "' and PartCode_='" + part + "'")
                .getDouble("n");
    }

    @Test
    public void goodsAreScannedIntoABoxWeighedSavedAndShown() throws Exception {
        String[] d = salesDocument();
        String sbNo = stockUp(d[0]);
        // Scanning site A gives the first box of the order the number A-001.
        String box = get("/forms/TFrmPacking.scanning?url=TFrmPacking.scanBCEnroll&scanStatus=2&sbNo=" + sbNo)
                .headers().firstValue("Location").orElseThrow();
        assertTrue(box.endsWith("boxNo=A-001"), box);
        get("/forms/TFrmPacking.scanBCEnroll?sbNo=" + sbNo + "&boxNo=A-001");
        // p1 is scanned by its barcode and p2 by its product code, so both ways are accepted.
        // Packing 2 and then returning 1 leaves 1 of p1 and 2 of p2.
        assertEquals("装箱成功！", scan("B" + d[1], 2));
        assertEquals("装箱成功！", scan(d[2], 2));
        assertEquals("退箱成功！", scan("B" + d[1], -1));
        assertEquals(1, scanned(sbNo, d[1]));
        assertEquals(2, scanned(sbNo, d[2]));
        // a quantity saved unchanged keeps the line
        get("/forms/TFrmPacking.updateNum?partCode=" + d[2] + "&oldNum=2&newNum=2");
        assertEquals(2, scanned(sbNo, d[2]));

        // updateWight sets 3.5 first, and then saveData stores 4.2 for the same box, which is the
        // value found in ScanBCH.
        post("/forms/TFrmPacking.updateWight", "application/x-www-form-urlencoded",
                form("data", "{\"body\":[{\"BoxNo_\":\"A-001\",\"Wight_\":3.5}]}"));
        assertTrue(post("/forms/TFrmPacking.saveData", "application/x-www-form-urlencoded", form("data",
                "{\"head\":{\"BoxNo_\":\"A-001\",\"NewBoxNo_\":\"A-001\",\"Wight_\":\"4.2\",\"Remark_\":\"易碎\",\"WightUser_\":\"李四\"}}"))
                .body().contains("保存成功！"));
        assertEquals(4.2, query("select Wight_ from ScanBCH where SBNo_='" + sbNo + "'").getDouble("Wight_"));

        String progress = get("/forms/TFrmStockProgress?sbNo=" + sbNo).body();
        // For p1, 3 were ordered and 1 was scanned, so 2 are still to pack.
        assertTrue(progress.contains("品" + d[1]) && cell(progress, "BCNum_", "3") && cell(progress, "SNNum_", "1")
                && cell(progress, "NotNum_", "2"), progress);
        String search = get("/forms/TSchTranSN?TBNo_=" + sbNo + "&BCNo_=" + d[0]).body();
        assertTrue(search.contains(d[0]) && search.contains("4.2") && search.contains("客" + d[3]), search);

        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/TFrmPacking.printBoxPdf?sbNo=" + sbNo + "&boxNo=A-001").body()), 1);
        assertTrue(pdf.contains("品" + d[1]) && pdf.contains("品" + d[2]) && pdf.contains("李四"), pdf);
        get("/forms/TFrmPacking.sendPrint?printClassName=TRptScanBCList&sbNo=" + sbNo + "&boxNo=A-001");
        assertTrue(get("/forms/FrmSendPrint").body().contains("品" + d[2]));
    }

    @Test
    public void scansOutsideTheOrderOrBeyondItAreRefused() throws Exception {
        String[] d = salesDocument();
        String sbNo = stockUp(d[0]);
        get("/forms/TFrmPacking.scanning?url=TFrmPacking.scanBCEnroll&scanStatus=2&sbNo=" + sbNo);
        get("/forms/TFrmPacking.scanBCEnroll?sbNo=" + sbNo + "&boxNo=A-001");
        // This product comes from a second sales document, so it exists but is not in the current
        // order.
        String other = salesDocument()[1];
        assertEquals("商品【品" + other + ",M3】的条码 B" + other + " 不在当前销售单中！", scan("B" + other, 1));
        assertEquals("条码(料号) NO" + other + " 不存在！", scan("NO" + other, 1));
        // p2 was ordered 2 and none were scanned yet, so a scan of 3 is refused. The refused scans
        // store nothing, as the check on p2 below confirms.
        assertEquals("条码 " + d[2] + " 的扫描数量已经大于销售单的数量，无法继续扫描！", scan(d[2], 3));
        assertEquals("条码 " + d[1] + " 在扫描清单中不存在,不得进行退箱扫描作业！", scan(d[1], -1));
        assertEquals(0, scanned(sbNo, d[2]));
    }

    @Test
    public void aStockUpOrderIsClosedOnlyWhenFullyScannedOrForcedAndReopened() throws Exception {
        String[] d = salesDocument();
        String sbNo = stockUp(d[0]);
        get("/forms/TFrmPacking.scanning?url=TFrmPacking.scanBCEnroll&scanStatus=2&sbNo=" + sbNo);
        get("/forms/TFrmPacking.scanBCEnroll?sbNo=" + sbNo + "&boxNo=A-001");
        scan(d[1], 3);
        // Only p1 is packed, so a normal finish (type=1) is refused.
        assertTrue(get("/forms/TFrmTranSN.updateFinish?type=1").body().contains("本次扫描备货还有商品没有装箱！"));
        // updateStatus redirects. Its Location is stripped of scheme and host because get takes a
        // path. Voiding the order is then refused because scans exist.
        assertEquals("已存在扫描纪录不允许作废!", message(get(get("/forms/TFrmTranSN.updateStatus").headers()
                .firstValue("Location").orElseThrow().replaceAll("^http://[^/]+", ""))));
        scan(d[2], 2);
        String status = "select ScanStatus_ from ScanBCT where TBNo_='" + sbNo + "'";
        // With all 5 units packed, ScanStatus_ is 3. finish type=1 moves it to 4, which blocks
        // further scans. type=0 brings it back to 3.
        assertEquals(3, query(status).getInt("ScanStatus_"));
        assertEquals(302, get("/forms/TFrmTranSN.updateFinish?type=1").statusCode());
        assertEquals(4, query(status).getInt("ScanStatus_"));
        assertEquals("销售单号 " + sbNo + " 已备货完成并结案，不允许修改！", scan(d[2], -1));
        get("/forms/TFrmTranSN.updateFinish?type=0");
        assertEquals(3, query(status).getInt("ScanStatus_"));

        // Saving the logistics writes the waybill number onto the sales document TranB1H. Saving
        // with an empty logistics company is refused.
        String answer = post("/forms/TFrmTranSN.saveData", "application/x-www-form-urlencoded",
                form("data", "{\"head\":{\"Logistics_\":\"顺丰\",\"FastMail_\":\"SF1\",\"FastMailAmount\":\"12\"}}")).body();
        assertTrue(answer.contains("保存成功！"), answer);
        assertEquals("SF1", query("select FastMail_ from TranB1H where TBNo_='" + d[0] + "'").getString("FastMail_"));
        assertTrue(post("/forms/TFrmTranSN.saveData", "application/x-www-form-urlencoded",
                form("data", "{\"head\":{\"Logistics_\":\"\"}}")).body().contains("物流公司不允许为空"));
    }

    @Test
    public void listsGoOutToExcelWaybillsComeInAndAnUnscannedOrderIsVoided() throws Exception {
        String[] d = salesDocument();
        String sbNo = stockUp(d[0]);
        String list = get("/forms/TFrmTranSN?TBNo_=" + sbNo + "&submit=1").body();
        // The export links are taken from the listed pages, so the test follows the same link a
        // user would click.
        assertTrue(sheetText(getBytes("/forms/" + link(list, "TFrmTranSN.exportList")).body()).contains(d[0]));
        String search = get("/forms/TSchTranSN?TBNo_=" + sbNo + "&BCNo_=" + d[0]).body();
        assertTrue(sheetText(getBytes("/forms/" + link(search, "TSchTranSN.exportList")).body()).contains(sbNo));

        // The sheet has one header row and one row holding the sales number, the carrier, the
        // waybill and a fee of 30. The fee lands in Amount_ of the stock-up order made from that
        // sales document.
        byte[] file = xlsx(new Object[] { "销售单号", "物流公司", "运单号码", "运单费用" }, new Object[] { d[0], "德邦", "DB9", 30 });
        String imported = upload("/forms/TFrmTranSN.importExcel", "mail.xlsx", file, "importFile", "true").body();
        assertTrue(imported.contains("导入成功！"), imported);
        assertEquals(30, query("select Amount_ from ScanBCT where TBNo_='" + sbNo + "'").getDouble("Amount_"));

        // The order has no scans, so voiding it succeeds. Status_ becomes -1 and the sales
        // document's SBNo_ is emptied, which frees it for a new stock-up order.
        assertEquals(302, get("/forms/TFrmTranSN.updateStatus").statusCode());
        assertEquals(-1, query("select Status_ from ScanBCT where TBNo_='" + sbNo + "'").getInt("Status_"));
        assertEquals("", query("select SBNo_ from TranB1H where TBNo_='" + d[0] + "'").getString("SBNo_"));
    }

    @Test
    public void weightsOfTheGoodsOutAreShownAndExported() throws Exception {
        String[] d = salesDocument();
        String day = new FastDate().getDate();
        String page = get("/forms/TFrmSearchWeight?TBDate_From=" + day + "&TBDate_To=" + day + "&submit=search").body();
        // The expected total weight is 3.9, which is 3 × 0.5 + 2 × 1.2 for the two lines of the
        // document.
        assertTrue(page.contains("客" + d[3]) && cell(page, "WeightTotal", "3.9"), page);
        String sheet = sheetText(getBytes("/forms/" + link(page, "TFrmSearchWeight.exportExcel")).body());
        assertTrue(sheet.contains(d[1]) && sheet.contains(d[2]), sheet);
    }

    @Test
    public void theStockUpTableIsRecountedListedAndExported() throws Exception {
        String[] d = salesDocument();
        String site = newCode(), cw = newCode();
        // Fixtures for p1: a warehouse in a new group, 8 in stock this month, a daily target of 2
        // and 20 in transit to that warehouse.
        sql("insert into stockcwlist (CorpNo_,CWCode_,Group_,WayDays_) values ('000000',?,?,30)", cw, site);
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('000000',?,?,?,8)",
                new Datetime().getYearMonth(), d[1], cw);
        sql("insert into t_part_day_target (CorpNo_,PartCode_,CWGroup_,DayTarget_) values ('000000',?,?,2)", d[1], site);
        sql("insert into t_part_way_stock (CorpNo_,PartCode_,CWCode_,Stock_) values ('000000',?,?,20)", d[1], cw);
        assertEquals(302, get("/forms/FrmPartPackingStock.reset").statusCode());
        String total = "select OverseaStock_,ConsignAvaiStock_,FBASaleDays_ from t_part_way_total where PartCode_='" + d[1] + "'";
        // reset can return before the totals are written, so the test polls up to 50 times, 200 ms
        // apart (about 10 seconds), and then asserts in any case.
        for (int i = 0; i < 50 && query(total).size() == 0; i++)
            Thread.sleep(200);
        assertEquals(8, query(total).getDouble("OverseaStock_"));
        // With 20 in transit and a daily target of 2, the expected sale days are 10.
        assertEquals(10, query(total).getDouble("FBASaleDays_"));

        String page = get("/forms/FrmPartPackingStock?CWGroup_=" + site + "&submit=search").body();
        assertTrue(page.contains("品" + d[1]), page);
        assertTrue(sheetText(getBytes("/forms/" + link(page, "FrmPartPackingStock.exportList")).body()).contains(d[1]));
        // The SKU row is added after the page was loaded, yet the export still contains it, so
        // that export reads the tables when it is requested.
        sql("insert into t_part_way_sku (CorpNo_,Sku_,PartCode_) values ('000000',?,?)", "S" + d[1], d[1]);
        assertTrue(sheetText(getBytes("/forms/" + link(page, "FrmPartPackingStock.exportSkuPart")).body())
                .contains("S" + d[1]));
    }

    @Test
    public void withOrdersUntiedAChangedStockUpLineMovesTheOrdersShippedQuantity() throws Exception {
        String[] doc = salesDocument();
        String od = newCode();
        // A confirmed order for 10 of p1, none of them shipped yet, from the same customer as the
        // sales document.
        sql("insert into OrdH (CorpNo_,TBNo_,CusCode_,TB_,Status_,Final_) values ('000000',?,?,'OD',1,1)", od, doc[3]);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,Final_) values ('000000',?,1,?,10,0,1)", od, doc[1]);
        // The EnableNotODToBC option is switched on for this test only, and finally removes it
        // again whether the test passes or fails.
        sql("insert into vineoptions (CorpNo_,Code_,Name_,Value_) values ('000000','EnableNotODToBC','','on')");
        try {
            // the line of 3 goes to 5, then back to 4: the order ships 2, then 1
            for (int[] step : new int[][] { { 5, 2 }, { 4, 1 } }) {
                assertEquals(1, service("TAppTranSN.ModifyByBC_Save", DataRow.of("TBNo_", doc[0], "It_", 1,
                        "Num_", step[0], "PartCode_", doc[1], "CusCode_", doc[3])).state());
                assertEquals(step[1], query("select OutNum_ from OrdB where TBNo_='" + od + "'").getDouble("OutNum_"));
            }
        } finally {
            sql("delete from vineoptions where CorpNo_='000000' and Code_='EnableNotODToBC'");
        }
    }
}
