/*
 * Drives the warehouse list and edit screen over HTTP and checks what was stored, either through
 * the TAppStockCW service or by querying the tables directly. Each test makes its own codes with
 * newCode, so the tests can share one database. A good form post answers with a 302 redirect, and
 * its outcome message is read from the page it leads to. Service calls answer with state 1 when
 * they succeed and state 0 when they refuse.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;
import com.sytenix.stock.ProgramTest;

/** The warehouse screen and its service, through HTTP as a user runs them (needs MariaDB and Redis). */
public class TFrmStockCWTest extends ProgramTest {

    /**
     * The code, the remark and a default flag of "0" or "1" are passed on as they are to the
     * shared appendWarehouse form post.
     */
    private static HttpResponse<String> append(String code, String remark, String def) throws Exception {
        return appendWarehouse(code, remark, def);
    }

    /**
     * onlyEnabled=false lists disabled warehouses too, which is the list the later assertions
     * need; submit=1 makes the page run its search.
     */
    private static String list() throws Exception {
        return get("/forms/TFrmStockCW?onlyEnabled=false&submit=1").body();
    }

    @Test
    public void addModifyAndDeleteWarehouses() throws Exception {
        String first = newCode();
        String second = newCode();
        // A successful add redirects to the edit page of the new code, and only that page shows
        // the success message, so the test checks both the Location header and the page it points
        // to.
        HttpResponse<String> added = append(first, "east", "0");
        assertEquals(302, added.statusCode());
        assertTrue(added.headers().firstValue("Location").orElse("").endsWith("TFrmStockCW.modify?CWCode=" + first));
        assertTrue(get("/forms/TFrmStockCW.modify?CWCode=" + first).body().contains("新增库别 " + first + " 成功！"));
        assertEquals(302, append(second, "west", "0").statusCode());
        String page = list();
        assertTrue(page.contains(first) && page.contains(second) && page.contains("east"));

        // The modify form is posted with every field, using empty strings for the ones left blank,
        // and opera=modify as the action.
        HttpResponse<String> modified = post("/forms/TFrmStockCW.modify", "application/x-www-form-urlencoded",
                form("CWCode", first, "It_", "7", "Remark_", "changed", "StockState_", "2", "Group_", "g1",
                        "WayDays_", "3", "LatestWayDays_", "4", "CWAccount_", "", "ManageCode_", "",
                        "opera", "modify"));
        assertEquals(302, modified.statusCode());
        assertTrue(get("/forms/TFrmStockCW.modify?CWCode=" + first).body().contains("仓库资料修改成功！"));
        // The service read checks the stored row itself rather than only the page text: Remark_
        // must be "changed" and StockState_ must be 2.
        DataSet rows = service("TAppStockCW.Download", DataRow.of("CWCode_", first));
        assertEquals(1, rows.size());
        assertEquals("changed", rows.getString("Remark_"));
        assertEquals(2, rows.getInt("StockState_"));
        assertTrue(list().contains("changed"));

        HttpResponse<String> deleted = get("/forms/TFrmStockCW.delete?CWCode=" + second);
        // Only the path of the Location header is compared, because the header may or may not
        // carry scheme and host.
        assertEquals("/forms/TFrmStockCW", URI.create(deleted.headers().firstValue("Location").get()).getPath());
        page = list();
        assertTrue(page.contains("库别 " + second + " 删除成功！"));
        assertTrue(page.contains(first));
        // The deletion message still contains the deleted code, so the test instead looks for the
        // code followed by "<", which is how it appears as the text of a list cell.
        assertFalse(page.contains(second + "<"));
        assertEquals(0, service("TAppStockCW.Download", DataRow.of("CWCode_", second)).size());
    }

    @Test
    public void listShowsDisabledWarehousesOnlyWhenAskedForAll() throws Exception {
        String code = newCode();
        assertEquals(302, append(code, "", "0").statusCode());
        // The same modify post with Disable_=1 disables the warehouse; the next two checks show it
        // is listed only when onlyEnabled is false.
        post("/forms/TFrmStockCW.modify", "application/x-www-form-urlencoded",
                form("CWCode", code, "It_", "1", "Remark_", "", "StockState_", "0", "Group_", "",
                        "WayDays_", "", "LatestWayDays_", "", "CWAccount_", "", "ManageCode_", "", "Disable_", "1",
                        "opera", "modify"));
        assertTrue(list().contains(code));
        assertFalse(get("/forms/TFrmStockCW?onlyEnabled=true&submit=1").body().contains(code));
    }

    @Test
    public void addRefusesAnEmptyOrExistingName() throws Exception {
        // The form and the service refuse an empty name with different messages, and the service
        // answers with state 0.
        assertTrue(append("", "", "0").body().contains("库别名称不能为空！"));
        DataSet empty = service("TAppStockCW.Append", DataRow.of("CWCode_", ""));
        assertEquals(0, empty.state());
        assertEquals("仓别名称不允许为空！", empty.message());

        String code = newCode();
        assertEquals(302, append(code, "", "0").statusCode());
        assertTrue(append(code, "", "0").body().contains("仓别 " + code + " 已经存在！"));
        // A code that was never added, made by appending "x" to a fresh code, makes the edit page
        // report that the warehouse was not found.
        assertTrue(get("/forms/TFrmStockCW.modify?CWCode=" + newCode() + "x").body().contains("找不到该库别的信息！"));
    }

    @Test
    public void failedAppendRollsBackTheDefaultChange() throws Exception {
        String def = newCode();
        assertEquals(302, append(def, "", "1").statusCode());
        // an existing name with the default flag: the service clears all defaults first, then fails
        assertTrue(append(def, "", "1").body().contains("已经存在"));
        // Default_ still being true on the first warehouse shows that clearing the default flags
        // was undone along with the failed append.
        DataSet rows = service("TAppStockCW.Download", DataRow.of("CWCode_", def));
        assertTrue(rows.getBoolean("Default_"));
    }

    @Test
    public void deleteRefusesAWarehouseHoldingStock() throws Exception {
        String code = newCode();
        assertEquals(302, append(code, "", "0").statusCode());
        // Test rows are written directly, outside the service: a product whose code equals the
        // warehouse code, holding 5 in that warehouse for the current month.
        try (Session session = new Session()) {
            Handle handle = new Handle(session);
            String ym = new cn.cerc.db.core.Datetime().getYearMonth();
            MysqlQuery part = new MysqlQuery(handle);
            // The "where 1=0" query opens an empty result that still carries the table's columns,
            // so append can add a new row to it.
            part.add("select * from PartInfo where 1=0");
            part.open();
            part.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", code)
                    .setValue("UPControl_", 0);
            part.post();
            MysqlQuery num = new MysqlQuery(handle);
            num.add("select * from StockNum where 1=0");
            num.open();
            num.append().setValue("CorpNo_", session.getCorpNo()).setValue("PartCode_", code)
                    .setValue("YM_", ym).setValue("CWCode_", code).setValue("Stock_", 5);
            num.post();
        }
        DataSet result = service("TAppStockCW.Delete", DataRow.of("CWCode_", code));
        assertEquals(0, result.state());
        assertEquals("仓库仓别 " + code + " 存在数量不为零的商品，不允许删除！", result.message());
        assertEquals(1, service("TAppStockCW.Download", DataRow.of("CWCode_", code)).size());
    }

    @Test
    public void aQuotedCodeIsDisabledAndDeletedAndEveryWarehouseColumnRepointed() throws Exception {
        // The code ends in a single quote, so append, modify and delete must all accept it as a
        // plain value and still answer with state 1.
        String code = newCode() + "'q";
        String part = newCode();
        assertEquals(1, service("TAppStockCW.Append", DataRow.of("CWCode_", code)).state());
        assertEquals(1, service("TAppStockCW.Modify", DataRow.of("CWCode_", code, "Disable_", true)).state());
        // An order line and a product-warehouse row name the warehouse in both CWCode_ and
        // WHCode_. After the delete, both columns in both tables must hold "(已删除)".
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,CWCode_,WHCode_) values ('000000',?,1,?,?,?)",
                newCode(), part, code, code);
        sql("insert into PartCWList (CorpNo_,PartCode_,WHCode_,CWCode_) values ('000000',?,?,?)", part, code, code);
        assertEquals(1, service("TAppStockCW.Delete", DataRow.of("CWCode_", code)).state());
        for (String table : new String[] { "OrdB", "PartCWList" }) {
            DataSet row = query("select CWCode_,WHCode_ from " + table + " where PartCode_='" + part + "'");
            assertEquals("(已删除)", row.getString("CWCode_"));
            assertEquals("(已删除)", row.getString("WHCode_"));
        }
    }

    @Test
    public void modifyingACloudWarehouseChangesItsMapping() throws Exception {
        String code = newCode();
        // A cloud warehouse (IsCsm_) is mapped to C01/N1 and then modified to C02/N2. The value
        // sent as csm_corp_no_ is read back from the mapping table as net_corp_no_.
        assertEquals(1, service("TAppStockCW.Append", DataRow.of("CWCode_", code, "IsCsm_", true,
                "csm_corp_no_", "C01", "net_cw_code_", "N1")).state());
        assertEquals(1, service("TAppStockCW.Modify", DataRow.of("CWCode_", code, "csm_corp_no_", "C02",
                "net_cw_code_", "N2")).state());
        DataSet row = query("select net_corp_no_,net_cw_code_ from contrast_stockcw where cw_code_='" + code + "'");
        assertEquals("C02", row.getString("net_corp_no_"));
        assertEquals("N2", row.getString("net_cw_code_"));
    }

    @Test
    public void printDataGivesEachLineItsOwnStorageNote() throws Exception {
        // Two products carry different Remark_ notes. GetReportData1 is paired with the TranA2B
        // document and GetReportData2 with the TranB2B one.
        String p1 = newCode(), p2 = newCode(), in = newCode(), out = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Remark_) values ('000000',?,'shelf 1'),('000000',?,'shelf 2')", p1, p2);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000',?,1,?,1),('000000',?,2,?,1)",
                in, p1, in, p2);
        sql("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000',?,1,?,1),('000000',?,2,?,1)",
                out, p1, out, p2);
        for (String[] report : new String[][] { { "GetReportData1", in }, { "GetReportData2", out } }) {
            DataSet lines = service("TAppStockCW." + report[0], DataRow.of("TBNo_", report[1]));
            assertEquals(2, lines.size());
            lines.last();
            // The last line must show the second product's note, "shelf 2". Had every line taken
            // the first line's note, it would show "shelf 1".
            assertEquals("shelf 2", lines.getString("StContName_"));
        }
    }
}
