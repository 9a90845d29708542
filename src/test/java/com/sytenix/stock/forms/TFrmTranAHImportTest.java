/*
 * Exercises the transfer's imports. appendSrc fills a transfer from the source warehouse. Three
 * uploaded sheets act on the overseas warehouses: removals create a confirmed transfer, arrivals
 * move stock off a transit warehouse, and an inventory sheet creates a confirmed count for each
 * overseas warehouse. Each import answers with an HTML page, which the tests search for a
 * generated document number or an error paragraph.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;

/** The transfer's imports: the source warehouse's products, and the Amazon sheets (needs MariaDB and Redis). */
public class TFrmTranAHImportTest extends ProgramTest {
    /**
     * Header row shared by the arrival and inventory sheets. The ASIN column holds a product code,
     * and the other columns hold quantities per region.
     */
    private static final String ARRIVAL = "ASIN,UK总库存,EU,US,阿梅姐库存";

    private static String importFile(String method, String fileName, byte[] file) throws Exception {
        // Uploads the file to the named import action and returns the page it answers with.
        return upload("/forms/TFrmTranAH." + method, fileName, file, "importFile", "true").body();
    }

    @Test
    public void appendSrcAddsTheSourceWarehousesProductsOnceOnly() throws Exception {
        String[] w = stockedWarehouse();
        String tar = newCode();
        appendWarehouse(tar, "", "0");
        // The PartStock quantities, 10 and 20, are what appendSrc must copy into the lines' Num_.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('000000',?,10),('000000',?,20)", w[1], w[2]);
        String tbNo = transfer(w[0], tar);
        get("/forms/TFrmTranAH.appendSrc");
        assertEquals("成功导入调出仓别数据！", message(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo)));
        DataSet lines = query(String.format("select PartCode_,Num_,SrcCWCode_,TarCWCode_ from TranB3B where CorpNo_='000000'"
                + " and TBNo_='%s' and PartCode_ in ('%s','%s') order by PartCode_", tbNo, w[1], w[2]));
        // The rows are ordered by product code, so the first row is w[1] with 10 and the second is
        // w[2] with 20.
        assertEquals(2, lines.size());
        assertEquals(10, lines.getDouble("Num_"));
        assertEquals(w[0] + tar, lines.getString("SrcCWCode_") + lines.getString("TarCWCode_"));
        assertEquals(20, lines.records().get(1).getDouble("Num_"));
        get("/forms/TFrmTranAH.appendSrc");
        // A second appendSrc is refused because the transfer already has lines.
        assertEquals("单身存在调拨记录，不允许直接导入调出仓别数据！", message(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo)));
    }

    @Test
    public void outStockMovesTheRemovalsToTheOverseasWarehouse() throws Exception {
        // The import finds the product through this sku mapping.
        String part = stockedWarehouse()[1], sku = "SKU-" + part;
        sql("insert into t_part_way_sku (CorpNo_,Sku_,PartCode_) values ('000000',?,?)", sku, part);
        Object[] titles = "order-id,sku,disposed-quantity,shipped-quantity".split(",");
        // The first row's disposed 2 plus shipped 1 must make one line of 3. The second row's zero
        // quantities add nothing.
        String page = importFile("importOutStockData", "out.xlsx",
                xlsx(titles, new Object[] { "RUSS1", sku, 2, 1 }, new Object[] { "RUSS2", sku, 0, 0 }));
        // Pulls the document number out of the success link. If the text does not match,
        // replaceAll returns the whole page unchanged.
        String tbNo = page.replaceAll("(?s).*导入成功！生成单据：<a href='TFrmTranAH.modify\\?tbNo=(\\w+)'.*", "$1");
        DataSet ah = query(String.format("select h.Status_,h.SrcWHCode_,h.TarWHCode_,b.PartCode_,b.Num_ from TranB3H h"
                + " join TranB3B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_='000000' and h.TBNo_='%s'", tbNo));
        // The removal transfer must be confirmed, from warehouse US to 美国海外仓, with the product at
        // 3.
        assertEquals("1 US 美国海外仓 " + part + " 3", String.format("%d %s %s %s %.0f", ah.getInt("Status_"),
                ah.getString("SrcWHCode_"), ah.getString("TarWHCode_"), ah.getString("PartCode_"), ah.getDouble("Num_")));
        assertEquals(3, stock(part, "美国海外仓"));
        // An sku with no product mapping is refused by name.
        assertTrue(importFile("importOutStockData", "out.xlsx", xlsx(titles, new Object[] { "RUSS1", "NO" + sku, 1, 0 }))
                .contains("<p>sku NO" + sku + " 还未对照商品编号，导入失败！</p>"));
        // A sheet whose only row moves nothing counts as empty.
        assertTrue(importFile("importOutStockData", "zero.xlsx", xlsx(titles, new Object[] { "RUSS1", sku, 0, 0 }))
                .contains("<p>导入文件 zero.xlsx 传入数据为空！</p>"));
    }

    @Test
    public void arrivalMovesWhatReachedTheEndWarehouseOffTheWay() throws Exception {
        String[] w = stockedWarehouse();
        String way = newCode(), file = newCode() + ".xlsx";
        // Creates the way warehouse with RepairedCW_ 1, the in-transit kind that requires an end
        // warehouse.
        submit("/forms/TFrmStockCW.append", "CWCode_", way, "Remark_", "", "StockState_", "1", "RepairedCW_", "1",
                "Group_", "", "WayDays_", "", "LatestWayDays_", "", "ManageCode_", "", "Default_", "0", "opera", "append");
        appendWarehouse("英国海外仓", "", "0");
        String tbNo = transfer(w[0], way);
        // Adds 5 of the first product to the transfer.
        submit("/forms/TFrmTranAH.selectProduct", "items", w[1], "num_" + w[1], "5");
        assertEquals("已添加商品至单据 " + tbNo, message(get("/forms/TFrmTranAH.modify")));
        // The save sets the end warehouse to 英国海外仓, the warehouse the arrival sheet reports on.
        assertTrue(submit("/forms/TFrmTranAH.saveData", "data", String.format("{\"head\":{\"TBNo_\":\"%s\",\"EndWHCode_\":"
                + "\"英国海外仓\"},\"body\":[{\"It_\":1,\"Num_\":5,\"Rate1_\":1,\"Num1_\":5,\"ManageNo_\":\"M1\"}]}", tbNo))
                .body().contains("保存成功！"));
        assertEquals("单据 " + tbNo + " 已生效", message(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo + "&status=1")));

        // One arrival row: the product arrived with 3 in the UK column.
        byte[] sheet = xlsx(ARRIVAL.split(","), new Object[] { w[1], 3 });
        assertTrue(importFile("importArrivalData", file, sheet).contains("导入成功！生成调拨单："));
        DataSet line = query(String.format("select h.WayStatus_,b.ArrivalNum_ from TranB3H h join TranB3B b on"
                + " b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_='000000' and h.TBNo_='%s'", tbNo));
        // The arrival of 3 out of the 5 in transit must mark the way status, record ArrivalNum_ 3,
        // put 3 in the end warehouse and leave 5 - 3 = 2 on the way.
        assertEquals(1, line.getInt("WayStatus_"));
        assertEquals(3, line.getDouble("ArrivalNum_"));
        assertEquals(3, stock(w[1], "英国海外仓"));
        assertEquals(2, stock(w[1], way));
        // Importing the same file name a second time is refused.
        assertTrue(importFile("importArrivalData", file, sheet).contains("<p>此文件 " + file + " 已导入过，不允许导入"));
    }

    @Test
    public void inventoryCountsEachOverseasWarehouse() throws Exception {
        // a corp of its own, which counts by line warehouse (EnableTranDetailCW), as this sheet needs
        String corp = newCode(), part = newCode(), ym = new Datetime().getYearMonth();
        // Builds a new corp straight in the tables: company info, options, a count department for
        // AE, the product and a UK book stock of 5.
        sql("insert into ourinfo (CorpNo_,ShortName_,Name_) values (?,'T','T')", corp);
        sql("insert into vineoptions (CorpNo_,Code_,Value_) values (?,'EnableWHManage','on'),(?,'EnableTranDetailCW','on'),"
                + "(?,'AccInitYearMonth','202401')", corp, corp, corp);
        sql("insert into dept (CorpNo_,Code_,Name_) values (?,'DT','盘点部')", corp);
        sql("insert into TBOptions (CorpNo_,TB_,DeptCode_) values (?,'AE','DT')", corp);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values (?,?,'品','个',1.5)", corp, part);
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values (?,?,?,'英国海外仓',5)", corp, ym, part);
        // Keeps the earlier session.corpNo value so the finally block can restore it or clear it.
        String before = System.getProperty("session.corpNo");
        System.setProperty("session.corpNo", corp);
        try {
            appendWarehouse("英国海外仓", "", "0");
            appendWarehouse("美国海外仓", "", "1");
            // The sheet gives UK 4, no EU value and US 8. The count must set the book stock to
            // these values.
            String page = importFile("importInventoryData", "count.xlsx",
                    xlsx(ARRIVAL.split(","), new Object[] { part, 4, null, 8 }));
            String tbNo = page.replaceAll("(?s).*导入成功！生成盘点单：<a href='TFrmTranAE.modify\\?tbNo=(\\w+)'.*", "$1");
            // The generated count must already be confirmed, with Status_ 1.
            assertEquals(1, query(String.format("select Status_ from TranC2H where CorpNo_='%s' and TBNo_='%s'", corp, tbNo))
                    .getInt("Status_"));
            // Rows come ordered by stock, so UK with 4 comes before US with 8.
            DataSet stock = query(String.format("select CWCode_,Stock_ from StockNum where CorpNo_='%s' and YM_=%s"
                    + " and PartCode_='%s' order by Stock_", corp, ym, part));
            StringBuilder books = new StringBuilder();
            while (stock.fetch())
                books.append(String.format("%s %.0f;", stock.getString("CWCode_"), stock.getDouble("Stock_")));
            assertEquals("英国海外仓 4;美国海外仓 8;", books.toString());
            // A product code unknown to the corp is refused by name.
            assertTrue(importFile("importInventoryData", "count.xlsx", xlsx(ARRIVAL.split(","), new Object[] { "NO" + part, 1 }))
                    .contains("<p>商品编号 NO" + part + " 不存在！</p>"));
        } finally {
            if (before == null)
                System.clearProperty("session.corpNo");
            else
                System.setProperty("session.corpNo", before);
        }
    }
}
