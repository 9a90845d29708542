/*
 * Drives four stock analyses over HTTP and their services, each on the received stock that
 * TFrmSafeStockTest.received seeds. The balance test adds an open sale and an open purchase, waits
 * for the background recalculation, then makes a purchase from the result. The in-out test
 * compares the service totals with the detail page and the exports. The idle-days test backdates a
 * product's last stock change. Several steps read their outcome from the message shown on the next
 * page visit.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;

/**
 * The stock analyses: 库存供需分析 (TSchStockBalance), 进出库汇总 (TSchProductInOutAnalysis), 呆滞天数分析
 * (TSchStockUpdate) and TAppInOutBalanceAnalysis, through HTTP as a user runs them (needs MariaDB and Redis).
 */
public class TSchStockAnalysisTest extends ProgramTest {

    @Test
    public void balanceShowsStockLessOpenSalesPlusOpenPurchasesAndMakesAPurchaseRequest() throws Exception {
        String[] w = TFrmSafeStockTest.received();
        String od = newCode(), da = newCode();
        // The open sale is 8 − 3 = 5 and the open purchase 6 − 4 = 2 of w[1].
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,Final_) values ('000000',?,1,?,8,3,1)", od, w[1]);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,InNum_,Final_) values ('000000',?,1,?,6,4,1)", da, w[1]);
        // The recalculation answers with a redirect and finishes later. PurNum_ is therefore
        // polled every 200 ms, at most 50 times (10 seconds), until it leaves 0.
        assertEquals(302, get("/forms/TSchStockBalance.calAvaiStock").statusCode());
        for (int i = 0; i < 50 && query("select PurNum_ from PartStock where Code_='" + w[1] + "'").getDouble("PurNum_") == 0; i++)
            Thread.sleep(200);
        String page = get("/forms/TSchStockBalance?submit=1&searchText=" + w[1]).body();
        // stock 3, on order 5, on purchase 2: balance 3+2-5 = 0
        assertTrue(page.contains("<td data-field=\"OrdNum_\" style=\"text-align:right\">5<")
                && page.contains("<td data-field=\"PurNum_\" style=\"text-align:right\">2<")
                && page.contains("target=\"_blank\">0<"), page);
        assertTrue(sheetText(getBytes("/forms/" + link(page, "TSchStockBalance.export")).body()).contains(w[1]));
        assertTrue(get("/forms/TSchStockBalance.setCustomGrid").body().contains("库存结余"));

        // chkPartCode is code`quantity, and the purchase made holds 7. Its number is cut from the
        // tbNo= link in the message, up to the closing quote.
        assertEquals(302, submit("/forms/TSchStockBalance.createDA", "chkPartCode", w[1] + "`7.0").statusCode());
        String msg = message(get("/forms/TSchStockBalance"));
        String tbNo = msg.substring(msg.indexOf("tbNo=") + 5, msg.indexOf('"', msg.indexOf("tbNo=")));
        assertEquals(7, query("select Num_ from PurB where TBNo_='" + tbNo + "'").getDouble("Num_"));
        get("/forms/TSchStockBalance.createDA");
        assertEquals("请选择要生成采购单的商品！", message(get("/forms/TSchStockBalance")));
        get("/forms/TSchStockBalance.syncCsmMRP");
        assertEquals("系统正在处理您的请求，处理完成会发系统消息给您", message(get("/forms/TSchStockBalance")));

        String cls = URLEncoder.encode("成品" + w[1], StandardCharsets.UTF_8);
        // The material analysis filters by class, so w[1] is given a class of its own. An empty
        // class is refused.
        sql("update PartInfo set Class1_=? where Code_=?", "成品" + w[1], w[1]);
        String material = get("/forms/TSchStockBalance.materialAnalysis?submit=1&partClass=" + cls).body();
        assertTrue(material.contains("品" + w[1]));
        assertTrue(sheetText(getBytes("/forms/" + link(material, "TSchStockBalance.exportMaterial")).body()).contains(w[1]));
        assertEquals("请选择类别进行查询！", message(get("/forms/TSchStockBalance.materialAnalysis?submit=1&partClass=")));
    }

    @Test
    public void inOutTotalsMatchTheirDetailsAndGoOutToExcel() throws Exception {
        String[] w = TFrmSafeStockTest.received();
        // The range runs from the first day of the month to today, so the receipts seeded for the
        // test fall inside it.
        String from = new FastDate().toMonthBof().toString(), to = new FastDate().toString();
        assertTrue(get("/forms/TSchProductInOutAnalysis").body().contains("data-react=\"TSchProductInOutAnalysis\""));
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_From", from).setValue("TBDate_To", to).setValue("SearchText_", w[1]);
        // With exportKey=1 the service's head carries an exportKey, which the Excel export below
        // is given.
        DataSet total = new DataSet().setJson(post("/services/TAppStockInOut.getStockInOut?exportKey=1", "application/json",
                dataIn.json()).body());
        assertTrue(total.locate("PartCode_", w[1]), total.json());
        assertEquals(3, total.getDouble("Num_"));
        assertEquals(3, total.getDouble("Stock_"));
        // The last row is the grand total, labelled in PartCode_, and here it also comes to 3.
        total.last();
        assertEquals("总计：", total.getString("PartCode_"));
        assertEquals(3, total.getDouble("Num_"));
        String detail = get("/forms/TSchProductInOutAnalysis.detail?tb=AB&partCode=" + w[1] + "&dateFrom=" + from + "&dateTo="
                + to + "&CWCode=").body();
        assertTrue(detail.contains("<td data-field=\"Num_\" style=\"text-align:right\">3<"), detail);
        String export = "/forms/TSchProductInOutAnalysis.export?service=TAppStockInOut.getStockInOut&exportKey="
                + URLEncoder.encode(total.head().getString("exportKey"), StandardCharsets.UTF_8);
        assertTrue(sheetText(getBytes(export).body()).contains(w[1]));

        // On the end-stock screen, w[2] in w[0] must show 24.
        String end = get("/forms/TSchProductInOutAnalysis.searchEndStock?submit=1&CWCode=" + w[0]).body();
        assertTrue(end.contains("品" + w[2]) && end.contains(">24<"), end);
        assertTrue(sheetText(getBytes("/forms/" + link(end, "TSchProductInOutAnalysis.exportEndStock")).body()).contains(w[2]));

        DataSet other = service("TAppInOutBalanceAnalysis.SearchOther", DataRow.of("PartCode_", w[1], "TBDate_From", from,
                "TBDate_To", to + " 23:59:59"));
        assertEquals(3, other.getDouble("Num_"));
        // An unknown supplier code is refused by name.
        assertEquals("供应商代码 NOSUCH 不存在！", service("TAppInOutBalanceAnalysis.Search", DataRow.of("SupCode_", "NOSUCH",
                "YearMonth_", new FastDate().getYearMonth())).message());
    }

    @Test
    public void idleDaysCountFromTheLastStockChange() throws Exception {
        String[] w = TFrmSafeStockTest.received();
        // w[2]'s last stock change is moved 40 days back, so it counts 40 idle days and passes a
        // 30-day floor. w[1] is left out under that floor.
        sql("update PartStock set LastDate_=curdate()-interval 40 day where Code_=?", w[2]);
        // Before a search is submitted, the grid has no KeepDays_ column.
        assertFalse(get("/forms/TSchStockUpdate").body().contains("KeepDays_"));
        String page = get("/forms/TSchStockUpdate?submit=1&searchText=" + w[2] + "&DayFrom=30").body();
        assertTrue(page.contains("品" + w[2]) && page.contains(">40<"), page);
        assertFalse(get("/forms/TSchStockUpdate?submit=1&searchText=" + w[1] + "&DayFrom=30").body().contains("品" + w[1]));
        // An empty DayFrom with DayTo=0 keeps products idle for 0 days, such as w[1].
        String today = get("/forms/TSchStockUpdate?submit=1&searchText=" + w[1] + "&DayFrom=&DayTo=0").body();
        assertTrue(today.contains("品" + w[1]), today);
        assertTrue(sheetText(getBytes("/forms/" + link(today, "TSchStockUpdate.exportExecl")).body()).contains(w[1]));
    }
}
