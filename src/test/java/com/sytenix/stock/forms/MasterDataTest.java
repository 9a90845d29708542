/*
 * Drives the master data screens over HTTP and reads the results back through services, SQL and
 * rendered pages. Most tests make their own codes with newCode() and insert the rows they need,
 * such as accounts, products and users, directly with sql(). A successful save mostly answers 302.
 * Messages are read either from that answer or from the next page requested.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import com.sytenix.stock.ProgramTest;

/** The master data screens, through HTTP as a user runs them (needs MariaDB and Redis). */
public class MasterDataTest extends ProgramTest {

    /**
     * Looks up a receive/dispatch code by name with the search service and reads code_ from the
     * result's current row. Callers pass names just made by newCode().
     */
    private static String rdCode(String name) throws Exception {
        return service("SvrReceiveDispatch.search", DataRow.of("SearchText_", name)).getString("code_");
    }

    @Test
    public void receiveDispatchKinds() throws Exception {
        String in = newCode(), out = newCode();
        // Kinds of type 0 and type 1 are both added, and a 302 redirect marks each success.
        assertEquals(302, submit("/forms/FrmReceiveDispatch.append", "name_", in, "type_", "0", "opera", "add").statusCode());
        assertEquals(302, submit("/forms/FrmReceiveDispatch.append", "name_", out, "type_", "1", "opera", "add").statusCode());
        String page = get("/forms/FrmReceiveDispatch?submit=1").body();
        assertTrue(page.contains("添加成功！") && page.contains(in) && page.contains(out));

        String code = rdCode(in);
        // Renaming to in + "x" and switching to type 1 goes through modify, using the code found
        // by name.
        assertEquals(302, submit("/forms/FrmReceiveDispatch.modify", "code_", code, "name_", in + "x", "type_", "1",
                "remark_", "r", "opera", "add").statusCode());
        assertTrue(get("/forms/FrmReceiveDispatch.modify?code_=" + code).body().contains("value=\"" + in + "x\""));
        assertEquals(302, get("/forms/FrmReceiveDispatch.delete?code_=" + rdCode(out)).statusCode());
        page = get("/forms/FrmReceiveDispatch?submit=1").body();
        // The deleted name is looked for directly before a tag, as it would stand in a list cell,
        // while the page still carries the delete message.
        assertTrue(page.contains("删除成功！") && !page.contains(out + "<"));

        // An empty name is refused with its own message.
        assertEquals("收发名称不允许为空！", message(submit("/forms/FrmReceiveDispatch.append", "name_", "", "opera", "add")));
    }

    @Test
    public void offsetAccountsShowTheirNames() throws Exception {
        String name = newCode(), acc = newCode();
        submit("/forms/FrmReceiveDispatch.append", "name_", name, "type_", "0", "opera", "add");
        String rd = rdCode(name);
        // The account is inserted with the name "科目" + acc, so the search can be checked to return
        // that name as acc_name_.
        sql("insert into acctype2 (CorpNo_,Code_,Name_) values ('000000',?,?)", acc, "科目" + acc);
        assertEquals(302, submit("/forms/FrmStockOffsetAccount.append", "rd_code_", rd, "dept_code_", "",
                "acc_code_", acc, "opera", "add").statusCode());
        DataSet rows = service("SvrStockOffsetAccount.search", DataRow.of("rd_code_", rd));
        // One row per rd code, with the account and receive/dispatch names joined into it.
        assertEquals(1, rows.size());
        assertEquals("科目" + acc, rows.getString("acc_name_"));
        assertEquals(name, rows.getString("rd_name_"));
        // The same rd, dept and account triple a second time is refused with the already-exists
        // ending.
        assertTrue(message(submit("/forms/FrmStockOffsetAccount.append", "rd_code_", rd, "dept_code_", "",
                "acc_code_", acc, "opera", "add")).endsWith("已存在，新增失败！"));
        assertEquals("科目代码不允许为空！", message(submit("/forms/FrmStockOffsetAccount.append", "rd_code_", rd,
                "acc_code_", "", "opera", "add")));

        get("/forms/FrmStockOffsetAccount.delete?rd_code_=" + rd + "&dept_code_=&acc_code_=" + acc);
        // The delete names all three key fields, including the empty dept code, and afterwards the
        // search finds nothing.
        assertEquals(0, service("SvrStockOffsetAccount.search", DataRow.of("rd_code_", rd)).size());
    }

    @Test
    public void storageRegionsHoldChildrenWithinTheParentsCapacity() throws Exception {
        String cw = newCode(), top = newCode(), other = newCode();
        appendWarehouse(cw, "", "0");
        // The top region gets capacity 100, and a sibling gets 10 in the same warehouse cw.
        assertEquals("储位【" + top + "】添加成功！", message(submit("/forms/FrmStorageRegion.append", "st_code_", top,
                "cw_code_", cw, "max_stock_", "100", "opera", "save")));
        submit("/forms/FrmStorageRegion.append", "st_code_", other, "cw_code_", cw, "max_stock_", "10", "opera", "save");
        assertEquals("储位不允许为空！", message(submit("/forms/FrmStorageRegion.append", "st_code_", "",
                "cw_code_", cw, "opera", "save")));
        assertTrue(get("/forms/FrmStorageRegion?cw_code_=" + cw + "&submit=1").body().contains(other));

        // the region opened in modify is the parent of the children added next
        get("/forms/FrmStorageRegion.modify?parent_code_=" + cw + "&st_code_=" + top + "&cw_code_=" + cw);
        submit("/forms/FrmStorageRegion.appendChildRegion", "StCode_", top + "1", "MaxStock_", "60", "opera", "save");
        submit("/forms/FrmStorageRegion.appendChildRegion", "StCode_", top + "2", "MaxStock_", "50", "opera", "save");
        // Children of 60 and 50 would total 110 against top's 100, so the second add is refused.
        // The 40 below fits because 60 + 40 = 100.
        assertEquals("子储位的最大储量不能大于上级储位的剩余储量！", message(get("/forms/FrmStorageRegion.modify")));
        submit("/forms/FrmStorageRegion.appendChildRegion", "StCode_", top + "2", "MaxStock_", "40", "opera", "save");

        DataSet data = new DataSet();
        data.head().copyValues(DataRow.of("st_code_", top, "parent_code_", cw, "cw_code_", cw, "max_stock_", 90));
        data.append().setValue("st_code_", top + "1").setValue("max_stock_", 60);
        data.append().setValue("st_code_", top + "2").setValue("max_stock_", 40);
        // saveData checks the same rule on the whole tree: a head of 90 with children of 60 and 40
        // (total 100) gives result false.
        assertTrue(submit("/forms/FrmStorageRegion.saveData", "data", data.json()).body().contains("\"result\":false"));
        data.head().setValue("max_stock_", 100);
        // setValue writes the current row, which is the last appended child, so the retry is a
        // head of 100 with children of 60 and 30.
        data.setValue("max_stock_", 30);
        assertTrue(submit("/forms/FrmStorageRegion.saveData", "data", data.json()).body().contains("保存成功！"));

        String part = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_) values ('000000',?,?)", part, "品" + part);
        // Puts 12 of a new product into the first child region, directly in the summary table.
        sql("insert into t_part_region_summary (corp_no_,cw_code_,st_code_,part_code_,num_) values ('000000',?,?,?,12)",
                cw, top + "1", part);
        String counts = get("/forms/FrmStorageRegion.countStorageRegion?cw_code_=" + cw + "&submit=1").body();
        assertTrue(counts.contains(">12</a>") && counts.contains(top + "2"));
        // The parent count rolls the child's 12 up to top, linked by the parent and warehouse
        // codes.
        assertTrue(get("/forms/FrmStorageRegion.countParentRegion?cw_code_=" + cw + "&submit=1").body()
                .contains("parent_code_=" + top + "&amp;cw_code_=" + cw + "\">12</a>"));
        assertTrue(get("/forms/FrmStorageRegion.searchRegionSummary?cw_code_=" + cw + "&parent_code_=" + top
                + "&submit=1").body().contains("品" + part));
        assertTrue(get("/forms/FrmStorageRegion.modifyBody?stCode=" + top + "1&parentCode=" + top + "&cwCode=" + cw)
                .body().contains("品" + part));

        get("/forms/FrmStorageRegion.modify?parent_code_=" + cw + "&st_code_=" + top + "&cw_code_=" + cw);
        get("/forms/FrmStorageRegion.delete?st_code_=" + top + "1");
        // The first child still holds 12, so its delete is refused. The message is read from the
        // next modify page.
        assertTrue(message(get("/forms/FrmStorageRegion.modify")).endsWith("商品储存量大于0，不允许删除，请清空储量后重试！"));
        get("/forms/FrmStorageRegion.delete?st_code_=" + top);
        // top still has its two children, so it cannot be deleted either.
        assertTrue(message(get("/forms/FrmStorageRegion.modify")).endsWith("下包含其他子储位，不允许直接删除！"));
        get("/forms/FrmStorageRegion.delete?st_code_=" + top + "2");
        // The second child is empty and has no children, so its delete goes through.
        assertEquals("储位 " + top + "2 已删除", message(get("/forms/FrmStorageRegion.modify")));
    }

    @Test
    public void warehouseAccessIsReadBackOnReopening() throws Exception {
        String cw = newCode(), user = newCode();
        appendWarehouse(cw, "", "0");
        sql("insert into userinfo (Code_,CorpNo_,Name_) values (?,'000000',?)", user, "用户" + user);
        assertTrue(get("/forms/TFrmWHAccess?cwCode=" + cw).body().contains("用户" + user));
        // Each chk value joins the user and warehouse codes with a backtick.
        assertEquals(302, submit("/forms/TFrmWHAccess.save", "append", "1", "cwCode", cw, "chk", user + "`" + cw)
                .statusCode());
        String page = get("/forms/TFrmWHAccess?userCode=" + user).body();
        assertTrue(page.contains("添加授权成功！") && page.contains("已授权"));
        submit("/forms/TFrmWHAccess.save", "delete", "1", "userCode", user, "chk", user + "`" + cw);
        // The delete removes the grant, so the user's page no longer shows it.
        assertFalse(get("/forms/TFrmWHAccess?userCode=" + user).body().contains("已授权"));
        assertEquals(302, submit("/forms/TFrmWHAccess.save", "append", "1", "cwCode", cw).statusCode());
        // Saving with nothing checked still redirects, and the next page shows the select-first
        // message.
        assertEquals("请先勾选需要设置的记录！", message(get("/forms/TFrmWHAccess?cwCode=" + cw)));
    }

    @Test
    public void splitUnitProductsAreRegisteredLockedOnReturnAndExported() throws Exception {
        String part = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,InUP_,ListUP_) values ('000000',?,?,2.5,4)", part, "品" + part);
        assertEquals(302, submit("/forms/TFrmCLProduct.append", "PartCode_", part, "Num_", "4", "opera", "append")
                .statusCode());
        String tbNo = service("TAppCLProduct.Search", DataRow.of("PartCode_", part)).getString("TBNo_");
        // OriAmount_ is 4 × 2.5 = 10, the quantity times the InUP_ set on the product.
        assertEquals(10, service("TAppCLProduct.Download", DataRow.of("TBNo_", tbNo)).head().getDouble("OriAmount_"));
        assertEquals("请输入正确的数量！", message(submit("/forms/TFrmCLProduct.append", "PartCode_", part, "Num_", "0",
                "opera", "append")));

        assertEquals("拆零商品保存成功！", message(submit("/forms/TFrmCLProduct.download", "tbNo", tbNo, "Num_", "6",
                "Remark_", "", "opera", "modify")));
        get("/forms/TFrmCLProduct.update_status?tbNo=" + tbNo + "&returnStatus=true");
        assertEquals("返厂状态更新完成！", message(get("/forms/TFrmCLProduct.download")));
        // After the return status is set, a further modify is refused.
        assertEquals("该记录已经返厂，无法修改！", message(submit("/forms/TFrmCLProduct.download", "tbNo", tbNo,
                "Num_", "7", "opera", "modify")));

        // A wide date range keeps the new record's date inside the filter.
        String list = get("/forms/TFrmCLProduct?SearchText_=" + part + "&TBDate_From=2000-01-01&TBDate_To=2100-01-01&submit=1").body();
        String export = list.substring(list.indexOf("TFrmCLProduct.export?"));
        // The export link is cut from its href up to the closing quote, and its &amp; is turned
        // back into &.
        export = export.substring(0, export.indexOf('"')).replace("&amp;", "&");
        HttpResponse<byte[]> file = getBytes("/forms/" + export);
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(file.body()))) {
            // The first sheet's second row, third cell, carries the document number.
            assertEquals(tbNo, book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }

        get("/forms/TFrmCLProduct.delete?tbNo=" + tbNo);
        assertEquals(0, service("TAppCLProduct.Search", DataRow.of("PartCode_", part)).size());
    }

    @Test
    public void productsFoundByTheirTextAreSetToNeedNoScan() throws Exception {
        String p1 = newCode(), p2 = newCode();
        for (String part : new String[] { p1, p2 })
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values ('000000',?,'免扫','个')", part);
        assertTrue(submit("/forms/TFrmPartWithoutScan.append", "SearchText_", p1, "submit", "1").body().contains(p1));
        // Both products are set to need no scan in one save. Only p1 is removed below, so the list
        // keeps p2 alone.
        submit("/forms/TFrmPartWithoutScan.savePartInfo", "checkBoxName", p1, "checkBoxName", p2);
        assertEquals("商品免扫描设置成功", message(get("/forms/TFrmPartWithoutScan.append")));
        submit("/forms/TFrmPartWithoutScan.delete", "checkBoxName", p1);
        String list = submit("/forms/TFrmPartWithoutScan", "submit", "1").body();
        assertTrue(!list.contains(p1) && list.contains(p2));
    }

    @Test
    public void stockUpAreasAreOneLetter() throws Exception {
        // A single letter taken from the clock, because codes longer than one letter are refused.
        String code = String.valueOf((char) ('A' + (int) (System.nanoTime() % 26)));
        // The letter may be left over from an earlier run, so it is deleted first and the add can
        // succeed.
        sql("delete from ScanBCSite where CorpNo_='000000' and Code_=?", code);
        assertEquals("备货区域【" + code + "】添加成功！", message(submit("/forms/TFrmTranScanBCSite.append", "Code_", code,
                "Remark_", "东", "opera", "save")));
        assertEquals("备货区域 " + code + " 已经存在！", message(submit("/forms/TFrmTranScanBCSite.append", "Code_", code,
                "opera", "save")));
        assertEquals("备货区域只允许为一个字母", message(submit("/forms/TFrmTranScanBCSite.append", "Code_", "AB",
                "opera", "save")));
        assertTrue(get("/forms/TFrmTranScanBCSite").body().contains(">" + code + "</td>"));
        submit("/forms/TFrmTranScanBCSite.modify", "code", code, "Remark_", "西", "opera", "save");
        // The modify page shows the remark changed from 东 to 西.
        assertTrue(get("/forms/TFrmTranScanBCSite.modify").body().contains("value=\"西\""));
        get("/forms/TFrmTranScanBCSite.delete?code=" + code);
        assertFalse(get("/forms/TFrmTranScanBCSite").body().contains(">" + code + "</td>"));
    }

    @Test
    public void cloudWarehouseIsPairedAndListed() throws Exception {
        // Sets CsmVerify_ on the company before a warehouse is added with IsCsm_=1.
        sql("update ourinfo set CsmVerify_=1 where CorpNo_='000000'");
        String cw = newCode();
        // net_cw_code_ is sent empty, and the download below shows it filled in as the company
        // number, a hyphen and cw.
        assertEquals(302, submit("/forms/TFrmStockCW.append", "CWCode_", cw, "Remark_", "", "StockState_", "1",
                "RepairedCW_", "0", "Group_", "", "WayDays_", "", "LatestWayDays_", "", "ManageCode_", "",
                "Default_", "0", "IsCsm_", "1", "csm_corp_no_", "C01", "net_cw_code_", "", "opera", "append")
                .statusCode());
        DataSet rows = service("TAppStockCW.Download", DataRow.of("CWCode_", cw));
        assertTrue(rows.getBoolean("IsCsm_"));
        assertEquals("000000-" + cw, rows.getString("net_cw_code_"));
        // Pairing also leaves exactly one row for that code in t_csm_stockcw.
        assertEquals(1, query("select * from t_csm_stockcw where csm_cw_code_='000000-" + cw + "'").size());
    }
}
