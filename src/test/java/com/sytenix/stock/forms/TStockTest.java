/*
 * Runs stock-module scenarios against the program's MariaDB and Redis. The SQL written here
 * targets corp 000000, except the daily check, which uses 224005. Each test seeds rows with sql()
 * or confirms documents through form URLs, then triggers a service, a scheduled task or a page. It
 * then reads the tables or the page HTML back and compares them with hand-worked figures. NOW and
 * PRIOR fix the current and previous year-month once and are spliced unquoted into SQL. Results
 * that arrive later through the queues are awaited by consumed() or eventually(), after Redis
 * caches are cleared so that pages recompute them.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;
import com.sytenix.stock.task.AutoCheckStockNum;
import com.sytenix.stock.task.AutoUpdateStockPanel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;

/** The stock books' recalculation, the month-end tasks, the stock board and the module page (needs MariaDB and Redis). */
public class TStockTest extends ProgramTest {
    /**
     * Evaluated once when the class loads, so a run that crosses a month boundary keeps comparing
     * against the month it started in; it goes into SQL without quotes, as a bare literal.
     */
    private static final String NOW = new Datetime().getYearMonth();
    /**
     * The year-month one month before NOW, used to date the receipts whose stock must carry into
     * NOW.
     */
    private static final String PRIOR = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();

    /**
     * Returns -1 when no StockNum row matches, so a missing row is not mistaken for zero stock;
     * otherwise it gives Stock_ of the row the result stands on.
     */
    private static double stockOf(String ym, String part, String cw) {
        DataSet rows = query(String.format("select Stock_,InitStock_ from StockNum where CorpNo_='000000' and YM_=%s"
                + " and PartCode_='%s' and CWCode_='%s'", ym, part, cw));
        return rows.size() == 0 ? -1 : rows.getDouble("Stock_");
    }

    /**
     * The product's Stock_ in PartStock, which the recalculation test expects to equal the current
     * month's StockNum figure.
     */
    private static double total(String part) {
        return query("select Stock_ from PartStock where CorpNo_='000000' and Code_='" + part + "'").getDouble("Stock_");
    }

    /** Waits for the program's queues to take their messages off. */
    private static void consumed() throws InterruptedException {
        // A fixed pause with no check that the queues are empty, so a slow consumer can still make
        // the next assertions fail.
        Thread.sleep(2500);
    }

    /** Whether the condition comes true within ten seconds (the queues run their messages meanwhile). */
    private static boolean eventually(Callable<Boolean> condition) throws Exception {
        // Polls up to 40 times with 250 ms pauses, then calls the condition once more and returns
        // that result, so it runs at most 41 times; conditions that fetch a page hit the server on
        // each try.
        for (int i = 0; i < 40 && !condition.call(); i++)
            Thread.sleep(250);
        return condition.call();
    }

    /** Forgets the figures cached in Redis by the corp's earlier runs. */
    private static void forget(String... patterns) {
        // The try-with-resources hands the connection back even when a delete throws.
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Each pattern is expanded with KEYS, and every matching key is deleted one by one.
            for (String pattern : patterns)
                jedis.keys(pattern).forEach(jedis::del);
        }
    }

    /** An other receipt of the products (pairs) dated on the day, confirmed; its number. */
    private static String receipt(String cw, String date, String... partNums) throws Exception {
        // partNums alternates part code and quantity; the document number comes from the inherited
        // document helper given the same pairs.
        String tbNo = document("FrmTranAO", partNums);
        StringBuilder body = new StringBuilder();
        // Pairs become numbered body rows, for example ("P1","3","P2","4") gives It_ 1 with Num_ 3
        // and It_ 2 with Num_ 4. An odd-length list overruns at partNums[i + 1]. Num_ is written
        // as a bare JSON number.
        for (int i = 0; i < partNums.length; i += 2)
            body.append(i > 0 ? "," : "").append(String.format("{\"It_\":%d,\"Num_\":%s,\"OriUP_\":2,\"CWCode_\":\"%s\"}",
                    i / 2 + 1, partNums[i + 1], cw));
        // The head's warehouse and each row's CWCode_ are the same cw, and TBDate_ decides which
        // month's stock the receipt lands in.
        submit("/forms/FrmTranAO.saveData", "data", String.format("{\"head\":{\"TBNo_\":\"%s\",\"WHCode_\":\"%s\","
                + "\"TBDate_\":\"%s\"},\"body\":[%s]}", tbNo, cw, date, body));
        // status=1 confirms the document, and the exact confirmation text must come back.
        assertEquals("单据生效成功！", message(get("/forms/FrmTranAO.modify?tbNo=" + tbNo + "&status=1")));
        return tbNo;
    }

    @Test
    public void recalculationPutsTheStockBackToWhatTheDocumentsGiveAndCarryForwardOpensTheMonth() throws Exception {
        String[] w = stockedDefaultWarehouse();
        // Puts 3 of w[1] and 4 of w[2] into the prior month, so both carry into NOW.
        receipt(w[0], new Datetime(PRIOR).getDate(), w[1], "3", w[2], "4");
        // The confirmed BR document takes 2 of w[1], leaving 3 - 2 = 1 in NOW, which the
        // assertions below expect.
        String br = document("TFrmTranBR", w[1], "2");
        assertEquals("单据 " + br + " 已生效", message(get("/forms/TFrmTranBR.modify?tbNo=" + br + "&status=1")));
        consumed();
        // Spoils the current figure so that only a real recalculation can bring it back to 1.
        sql("update StockNum set Stock_=999 where PartCode_=? and YM_=?", w[1], NOW);

        assertEquals("初始回算年月不允许为空！", service("TAppCalStock.calStock", DataRow.of("YM", "")).message());
        // Recounting from PRIOR must rebuild both months and PartStock: w[1] is 3 in PRIOR and 1
        // in NOW, while w[2] is 4 in both.
        assertEquals(1, service("TAppCalStock.calStock", DataRow.of("YM", PRIOR)).state());
        assertEquals(3, stockOf(PRIOR, w[1], w[0]));
        assertEquals(4, stockOf(PRIOR, w[2], w[0]));
        assertEquals(1, stockOf(NOW, w[1], w[0]));
        assertEquals(4, stockOf(NOW, w[2], w[0]));
        assertEquals(1, total(w[1]));
        assertEquals(4, total(w[2]));

        // With w[2]'s NOW row gone, carry-forward must recreate it with InitStock_ and Stock_ both
        // equal to PRIOR's closing 4.
        sql("delete from StockNum where PartCode_=? and YM_=?", w[2], NOW);
        assertEquals(1, service("TAppTaskPartStock.carryForwardStock", new DataRow()).state());
        assertEquals(4, stockOf(NOW, w[2], w[0]));
        assertEquals(4, query("select InitStock_ from StockNum where PartCode_='" + w[2] + "' and YM_=" + NOW)
                .getDouble("InitStock_"));
    }

    @Test
    public void mrpQuantitiesTakenNumbersAndDepartmentStockAreCountedAgain() throws Exception {
        String[] w = stockedWarehouse();
        String part = newCode(), material = w[1], ord = newCode(), ba = newCode(), op = newCode();
        // The order line's figures give the expected MRP numbers: OrdNum_ 10 - 4 = 6 (Num_ minus
        // OutNum_) and MakeNum_ 8 - 3 = 5 (MakeNum_ minus InNum_).
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,Final_) values ('000000',?,curdate(),1)", ord);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,MakeNum_,InNum_,Final_) values ('000000',?,1,?,10,4,8,3,1)",
                ord, part);
        // The order needs 6 of the material, with none taken yet.
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_) values ('000000',?,1,?,6,0)", ord, material);
        // A BA document of department DT and line L1 issues 2 of the material against the order,
        // for a product MakeNum_ of 5.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,LineCode_) values ('000000','BA',?,curdate(),'DT',?,'L1')",
                ba, w[0]);
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OrdNo_,ProductCode_,MakeNum_)"
                + " values ('000000',?,1,?,?,2,?,?,5)", ba, material, w[0], ord, part);
        assertEquals("单据 " + ba + " 已生效", message(get("/forms/TFrmTranBA.modify?tbNo=" + ba + "&status=1")));
        // Confirming the BA must record the product's MakeNum_ 5 as line stock and put 5 into the
        // department's stock.
        assertEquals(5, query("select in_num_ from t_line_stock where tb_no_='" + ba + "'").getDouble("in_num_"));
        String dept = "select InNum_,Stock_ from DeptStock where PartCode_='" + part + "' and YM_=" + NOW;
        assertEquals(5, query(dept).getDouble("Stock_"));
        // A final daily production report puts out 3 of the product from DT, so the recount below
        // expects 5 - 3 = 2.
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Final_) values ('000000',?,curdate(),'DT',1)", op);
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,OutNum_,Final_) values ('000000',?,1,?,3,1)", op, part);
        // Zeroing TakeNum_ makes resetTakeNum prove that it recounts the 2 issued by the BA.
        sql("update MakeListB set TakeNum_=0 where OrdNo_=?", ord);

        assertEquals(1, service("TAppTaskSubscribeDetail.resetTakeNum", new DataRow()).state());
        assertEquals(2, query("select TakeNum_ from MakeListB where OrdNo_='" + ord + "'").getDouble("TakeNum_"));
        assertEquals(1, service("TAppTaskPartStock.calMrpNum", DataRow.of("PartCode_", part)).state());
        assertEquals(1, service("TAppTaskPartStock.calMrpNum", DataRow.of("PartCode_", material)).state());
        // Sorting by the boolean Code_=material puts false before true, so the product row comes
        // first and the material row second.
        DataSet mrp = query("select Code_,OrdNum_,MakeNum_,PickNum_ from PartStock where Code_ in ('" + part + "','"
                + material + "') order by Code_='" + material + "'");
        assertEquals(6, mrp.getDouble("OrdNum_"));
        assertEquals(5, mrp.getDouble("MakeNum_"));
        mrp.next();
        // The material still to pick: NeedNum_ 6 minus TakeNum_ 2 = 4.
        assertEquals(4, mrp.getDouble("PickNum_"));

        assertEquals(1, service("SvrDeptStock.callDeptStock", DataRow.of("YM", NOW, "PartCode_", part)).state());
        assertEquals(5, query(dept).getDouble("InNum_"));
        assertEquals(2, query(dept).getDouble("Stock_"));
    }

    @Test
    public void theBoardShowsTheQueuedFiguresAndTheScheduledTaskCountsThemAgain() throws Exception {
        // Drops the board's cached figures for corp 000000 so the first request must find none.
        forget("buff.getKanBan.SvrStockPanel.000000.*");
        String[] w = stockedWarehouse();
        String first = get("/forms/McStockData").body();
        // The first load is expected to render the title without the amount cell, because the
        // figures are not yet cached.
        assertTrue(first.contains("库存数据汇总") && !first.contains("data-field=\"stock_amount_\""));
        // The expected amount is the sum of InUP_ × Stock_ over products with Used_ < 2 and
        // non-zero stock, rounded to two decimals.
        String expected = "select round(sum(pi.InUP_*ps.Stock_),2) as a from PartInfo pi inner join PartStock ps"
                + " on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ where pi.CorpNo_='000000' and pi.Used_<2 and ps.Stock_<>0";
        String figure = "<td data-field=\"stock_amount_\">" + figure(query(expected).getDouble("a")) + "<";
        assertTrue(eventually(() -> get("/forms/McStockData").body().contains(figure)));

        // Upserting w[1]'s stock to 10 changes that sum.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('000000',?,10) on duplicate key update Stock_=10", w[1]);
        // Runs the scheduled task directly rather than waiting for its schedule.
        Application.getBean(AutoUpdateStockPanel.class).execute();
        String changed = "<td data-field=\"stock_amount_\">" + figure(query(expected).getDouble("a")) + "<";
        // Checking that the figure changed keeps the old cached value from passing the test.
        assertTrue(!changed.equals(figure) && eventually(() -> get("/forms/McStockData").body().contains(changed)));
    }

    /**
     * Whole numbers print without a decimal part (1234.0 gives "1234"), while others print as Java
     * renders the double (12.5 gives "12.5").
     */
    private static String figure(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Test
    public void theDailyCheckLogsTheProductsWhoseStockIsWrong() throws Exception {
        String part = newCode();
        // PRIOR closes at 7, but NOW opens at 5 while PartStock agrees with NOW's 5, so only the
        // carry from PRIOR is wrong and exactly one log line should name the part.
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('224005',?,?,'C1',7)", PRIOR, part);
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values ('224005',?,?,'C1',5,5)", NOW, part);
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('224005',?,5)", part);
        Application.getBean(AutoCheckStockNum.class).execute();
        assertTrue(eventually(() -> query("select count(*) as n from historylog where CorpNo_='224005' and Log_ like '%"
                + part + "%'").getDouble("n") == 1));
    }

    @Test
    public void theModulePageListsItsScreensAndCards() throws Exception {
        // Clears the card caches so that the baseline below is freshly computed.
        forget("svc.SvrCard*", "obj.com.sytenix.stock.services.SvrStockInOutStatis.*");
        String cls = newCode();
        // One more than the largest product count of any non-empty class (1 when there is none),
        // so the new class outnumbers every existing one.
        int most = (int) query("select ifnull(max(n),0) as n from (select count(*) as n from PartInfo where CorpNo_='000000'"
                + " and Class1_<>'' group by Class1_) t").getDouble("n") + 1;
        for (int i = 0; i < most; i++)
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_) values ('000000',?,'类',?)", newCode(), cls);
        // Marks the current month's row on the ins-and-outs card, up to the opening of its inbound
        // cell, which ins() reads.
        String month = "<td data-field=\"key_\">" + new Datetime().format("yyyy-MM") + "</td><td data-field=\"进库\">";
        int before = ins(get("/forms/TStock").body(), month);
        String[] w = stockedDefaultWarehouse();
        // A receipt of 1 dated today must raise that month's inbound figure by exactly 1.
        receipt(w[0], new Datetime().getDate(), w[1], "1");
        // Clears the caches again; otherwise the page could show the baseline figures.
        forget("svc.SvrCard*", "obj.com.sytenix.stock.services.SvrStockInOutStatis.*");
        String page = get("/forms/TStock").body();
        assertTrue(page.contains("href=\"TFrmStockCW\"") && page.contains("href=\"McStockData\"")
                && page.contains("href=\"TFrmTranBR\""), page);
        // Checks the order of the screen links by the first occurrence of each name.
        assertTrue(page.indexOf("TFrmStockCW") < page.indexOf("TFrmTranAE") && page.indexOf("TFrmTranAE") < page.indexOf("FrmTranAO"));
        // Throws if the class card's title is absent, because indexOf gives -1.
        String classCard = page.substring(page.indexOf("库存商品分类统计数据"));
        assertTrue(classCard.contains("<td data-field=\"key_\">" + cls + "</td><td data-field=\"value_\">" + most + "</td>"),
                classCard);
        assertEquals(before + 1, ins(page, month));
    }

    /** The ins of the month on the module page's card of ins and outs. */
    private static int ins(String page, String month) {
        // Starts at the card's title so that an earlier match of the month text elsewhere is
        // skipped.
        String card = page.substring(page.indexOf("最近一年每月进出库数据汇总"));
        int start = card.indexOf(month) + month.length();
        // Parses the text from the marker's end up to the next '<'. A missing marker or a
        // non-integer value makes this throw, and the test fails.
        return Integer.parseInt(card.substring(start, card.indexOf('<', start)));
    }
}
