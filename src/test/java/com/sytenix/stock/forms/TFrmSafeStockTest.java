/*
 * Tests safety stock limits, the safety stock alarm, the purchase it can create, the Excel imports
 * and the automatic limit computation by driving the forms and services over HTTP. Before any test
 * runs, options() switches on two options and adds a menu row, and every test starts from
 * received(), which gives a default warehouse whose products came in through a confirmed other
 * receipt. Limits are saved per warehouse and product, then read back from the screens and from
 * the StockNum, PartStock and t_safestock_compute tables.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataSet;

/** Safety stock 安全库存维护 and its alarm 安全库存报警, through HTTP as a user runs them (needs MariaDB and Redis). */
public class TFrmSafeStockTest extends ProgramTest {

    @BeforeAll
    public static void options() throws Exception {
        // Written as an upsert so a rerun against the same database does not fail on the existing
        // option rows.
        for (String option : new String[] { "SafetyStockSynPartStock", "EnableAutoCountStock" })
            sql("insert into vineoptions (CorpNo_,Code_,Value_) values ('000000',?,'on') on duplicate key update Value_='on'",
                    option);
        // insert ignore keeps a rerun from failing on the menu row that is already there.
        sql("insert ignore into cusmenus (CorpNo_,Code_) values ('000000','FrmTranAO')");
    }

    /** A warehouse (the default one) whose products were taken in by a confirmed other receipt: 3 and 4. */
    static String[] received() throws Exception {
        String[] w = stockedDefaultWarehouse();
        // The FrmTranAO receipt brings in 3 of the first product and 4 of the second, and must be
        // confirmed so the stock counts include it.
        String tbNo = document("FrmTranAO", w[1], "3", w[2], "4");
        assertEquals("单据生效成功！", message(get("/forms/FrmTranAO.modify?tbNo=" + tbNo + "&status=1")));
        return w;
    }

    private static String saveLimits(String cw, String part, double low, double high) throws Exception {
        // The JSON is built by String.format. A double prints as, say, 5.0. The head names the
        // warehouse, and one body row carries the lower and upper limits.
        return submit("/forms/TFrmSafeStock.saveInfo", "data", String.format("{\"head\":{\"CWCode\":\"%s\"},\"body\":"
                + "[{\"PartCode_\":\"%s\",\"SafeStock_\":%s,\"UpSafeStock_\":%s}]}", cw, part, low, high)).body();
    }

    private static String alarm(String part) throws Exception {
        return get("/forms/TSchSafeStock?submit=search&SearchText_=" + part).body();
    }

    @Test
    public void limitsSetShowOnTheScreenAndOnlyTheProductBelowThemAlarmsAndIsBought() throws Exception {
        String[] w = received();
        // The first product gets limits 5–9 and the second 2–6. The save of 8–6 is refused because
        // the upper limit is below the lower one.
        assertTrue(saveLimits(w[0], w[1], 5, 9).contains("保存成功！"));
        assertTrue(saveLimits(w[0], w[2], 2, 6).contains("保存成功！"));
        assertTrue(saveLimits(w[0], w[2], 8, 6).contains("安全库存上限必须大于等于安全库存下限！"));
        String page = get("/forms/TFrmSafeStock?submit=search&CWCode=" + w[0] + "&SearchText_=" + w[1]).body();
        assertTrue(page.contains("name=\"SafeStock_\" value=\"5\"") && page.contains("name=\"UpSafeStock_\" value=\"9\""));
        String below = alarm(w[1]), above = alarm(w[2]);
        // The alarm lists the first product with a linked figure of 6, the same quantity the
        // purchase created below asks for. The second product is expected to be absent.
        assertTrue(below.contains("品" + w[1]) && below.contains("code=" + w[1] + "\" target=\"_blank\">6<"), below);
        assertFalse(above.contains("品" + w[2]));

        byte[] sheet = getBytes("/forms/" + link(below, "TSchSafeStock.export")).body();
        assertTrue(sheetText(sheet).contains(w[1]));
        String body = String.format("{\"head\":{},\"body\":[{\"PartCode_\":\"%s\",\"ReqNum_\":6}]}", w[1]);
        // createPur returns the new purchase number in TBNo_, and its PurB line must carry the
        // requested 6.
        DataSet da = new DataSet().setJson(post("/services/TAppStockCWT.createPur", "application/json", body).body());
        String tbNo = da.getString("TBNo_");
        assertEquals(6, query("select Num_ from PurB where TBNo_='" + tbNo + "' and PartCode_='" + w[1] + "'").getDouble("Num_"));
    }

    @Test
    public void eachWarehouseIsSetAndLimitsAndCyclesAreImported() throws Exception {
        String[] w = received();
        // setTag=0 opens the per-warehouse page of the product, which must list the received
        // warehouse.
        assertTrue(get("/forms/TFrmSafeStock.setSafeStock?partCode=" + w[1] + "&setTag=0").body().contains(w[0]));
        assertTrue(submit("/forms/TFrmSafeStock.saveEveryCWStock?partCode=" + w[1], "data", String.format(
                "{\"body\":[{\"CWCode_\":\"%s\",\"SafeStock_\":4,\"UPSafeStock_\":12}]}", w[0])).body().contains("保存成功！"));
        // The upper limit 12 saved for the warehouse is expected to appear as the product's
        // MaxStock_ in PartStock too.
        assertEquals(12, query("select MaxStock_ from PartStock where Code_='" + w[1] + "'").getDouble("MaxStock_"));

        // A header row and one data row set the second product's limits to 7 and 14 in the
        // warehouse given by cwCode. The import redirects, and its result message is read from the
        // next page.
        byte[] limits = xlsx(new Object[] { "商品编号", "安全下限", "安全上限" }, new Object[] { w[2], 7, 14 });
        assertEquals(302, upload("/forms/TFrmSafeStock.importExcel?cwCode=" + w[0], "s.xlsx", limits, "importFile", "true")
                .statusCode());
        assertEquals("批次导入数据完成！", message(get("/forms/TFrmSafeStock")));
        assertEquals(14, query("select UpSafeStock_ from StockNum where PartCode_='" + w[2] + "'").getDouble("UpSafeStock_"));

        // The second row names a warehouse code that does not exist, so the report must read 2
        // rows imported, 1 failed, and only the first row's cycle 6 is stored.
        byte[] cycles = xlsx(new Object[] { "料号", "品名", "规格", "仓别", "下限周期", "上限周期" },
                new Object[] { w[2], "", "", w[0], 3, 6 }, new Object[] { w[1], "", "", "NOCW", 3, 6 });
        assertTrue(upload("/forms/TFrmSafeStock.importExcel2", "c.xlsx", cycles, "importFile", "true").body()
                .contains("共导入 2 笔，失败 1 笔"));
        assertEquals(6, query("select UpSafeCycle_ from t_safestock_compute where PartCode_='" + w[2] + "'").getDouble("UpSafeCycle_"));
    }

    @Test
    public void theNightlyComputationSetsLimitsFromTheIssuesOfTheCycles() throws Exception {
        String[] w = received();
        assertTrue(submit("/forms/TFrmSafeStock.saveAutoCountStock", "data", String.format("{\"head\":{\"CWCode_\":\"%s\"},"
                + "\"body\":[{\"PartCode_\":\"%s\",\"SafeCycle_\":7,\"UpSafeCycle_\":15}]}", w[0], w[1])).body().contains("保存成功！"));
        // A lower cycle of 9 above an upper cycle of 3 is refused.
        assertTrue(submit("/forms/TFrmSafeStock.saveSetAutoCountStock?partCode=" + w[1], "data", String.format(
                "{\"body\":[{\"CWCode_\":\"%s\",\"SafeCycle_\":9,\"UpSafeCycle_\":3}]}", w[0])).body().contains("下限周期不允许大于上限周期！"));
        String tb = newCode();
        // A confirmed sale dated 10 days back, with two lines for the first product totalling 400
        // + 50 = 450, is the issue history the computation reads.
        sql("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,Status_,Final_) values ('000000',?,'BC',curdate()-interval 10 day,1,1)", tb);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,Final_) values ('000000',?,1,?,?,400,1),"
                + "('000000',?,2,?,?,50,1)", tb, w[1], w[0], tb, w[1], w[0]);
        // Runs the nightly computation directly through the service, with an empty DataRow as
        // input.
        assertEquals(1, service("TAppStockCWT.AutoSafestockCompute", new cn.cerc.db.core.DataRow()).state());
        String page = get("/forms/TFrmSafeStock.autoCountStock?submit=search&SearchText_=" + w[1] + "&CWCode_=" + w[0]).body();
        assertTrue(page.contains("<td data-field=\"DayAvgSaleNum_\" style=\"text-align:right\">5<"), page);
        // The daily average of 5 times the upper cycle of 15 gives the expected upper limit of 75.
        // The product is then expected in the alarm.
        assertEquals(75, query("select UpSafeStock_ from StockNum where PartCode_='" + w[1] + "'").getDouble("UpSafeStock_"));
        assertTrue(alarm(w[1]).contains("品" + w[1]));
        byte[] sheet = getBytes("/forms/" + link(page, "TFrmSafeStock.exportAutoCountStock")).body();
        assertTrue(sheetText(sheet).contains(w[1]));
    }
}
