/*
 * Drives the assembly and disassembly slip end to end over HTTP against a live database. Each test
 * calls parts() to seed fresh warehouses, parts and stock, then slip() to build a slip through the
 * same screens a user walks. Results are checked through database rows, page fragments, messages
 * and stock figures. Many later calls pass no slip number, so they depend on the slip having been
 * opened on its modify page first, and the order of steps matters. Confirm, cancel and void go
 * through status with "1", "0" and "-1", judged by the messages asserted.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.Datetime;

/** The assembly and disassembly slip, through HTTP as a user runs it (needs MariaDB and Redis). */
public class TFrmTranALTest extends ProgramTest {

    /** Warehouses out and in, a product, two parts stocked 10 and 20 in the warehouse out, and a spare part. */
    private static String[] parts() throws Exception {
        // w[0] is the warehouse stock leaves and w[1] the one the product enters. w[2] is the
        // product, w[3] and w[4] the two stocked parts, and w[5] a spare part with no stock. Every
        // code is new, so tests do not see each other's rows.
        String[] w = { newCode(), newCode(), newCode(), newCode(), newCode(), newCode() };
        appendWarehouse(w[0], "", "0");
        appendWarehouse(w[1], "", "0");
        // insert ignore lets every test run this again, and DT is the department the slip is later
        // made for.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('000000','DT','盘点部')");
        for (int i = 2; i < 6; i++)
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values ('000000',?,?,'个',2)", w[i], "品" + w[i]);
        // Stock is booked for the current year-month in the out warehouse only, so the product
        // starts at 0 in w[1].
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('000000',?,?,?,10),('000000',?,?,?,20)",
                new Datetime().getYearMonth(), w[3], w[0], new Datetime().getYearMonth(), w[4], w[0]);
        // These options make w[0] and w[1] the slip's default out and in warehouses for admin, and
        // the upsert overwrites whatever an earlier test left.
        for (String[] option : new String[][] { { "LocalDefaultWHOut", w[0] }, { "LocalDefaultWHIn", w[1] } })
            sql("insert into useroptions (CorpNo_,UserCode_,Code_,Value_) values ('000000','admin',?,?)"
                    + " on duplicate key update Value_=values(Value_)", option[0], option[1]);
        return w;
    }

    /** A slip made through its screens taking 2 of each part out and putting 1 product in; its number. */
    private static String slip(String[] w) throws Exception {
        get("/forms/TFrmTranAL.appendStep1");
        // The department page must offer DT before appendHead is called with it.
        assertTrue(get("/forms/SelectDeptInfo").body().contains("TFrmTranAL.appendHead?deptCode=DT"));
        String modify = get("/forms/TFrmTranAL.appendHead?deptCode=DT").headers().firstValue("Location").orElseThrow();
        // appendHead answers with a redirect, and the slip number is everything after "tbNo=" (5
        // characters), so it must be the last parameter of the Location.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranAL.modify?tbNo=" + tbNo);
        assertTrue(get("/forms/TFrmTranAL.selectProduct?submit=1&SearchText_=" + w[3]).body().contains(w[3]));
        assertTrue(get("/forms/TFrmTranAL.addDetail?products=" + w[3] + "&products=" + w[4] + "&num=2&type=false")
                .body().contains("已添加商品至单据 " + tbNo));
        get("/forms/TFrmTranAL.addDetail?products=" + w[2] + "&num=1&type=true");
        return tbNo;
    }

    @Test
    public void anAssemblyTakesThePartsOutAndPutsTheProductIn() throws Exception {
        String[] w = parts();
        String tbNo = slip(w);
        submit("/forms/TFrmTranAL.modifyBody", "it", "2", "opera", "save", "Num_", "3", "OriUP_", "2");
        get("/forms/TFrmTranAL.addDetail?products=" + w[5] + "&num=1&type=false");
        assertTrue(get("/forms/TFrmTranAL.deleteBody?it=4").body().contains("删除成功！"));
        // The body keeps the parts at 2 and 3 at price 2 and sets the product to 1 at price 10, so
        // the page shows OutNum 5 and InAmount 1 × 10 = 10.
        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"组装\"},\"body\":[{\"It_\":1,\"Num_\":2,\"OriUP_\":2},"
                + "{\"It_\":2,\"Num_\":3,\"OriUP_\":2},{\"It_\":3,\"Num_\":1,\"OriUP_\":10}]}";
        assertTrue(submit("/forms/TFrmTranAL.saveData", "data", data).body().contains("保存成功！"));
        String page = get("/forms/TFrmTranAL.modify?tbNo=" + tbNo).body();
        assertTrue(page.contains("<strong id=\"OutNum\">5</strong>") && page.contains("<strong id=\"InAmount\">10</strong>"));

        assertEquals("单据 " + tbNo + " 已生效", status("TFrmTranAL", tbNo, "1"));
        // Confirming takes 2 of w[3] out of w[0] (10 to 8) and 3 of w[4] (20 to 17), and puts 1
        // product into w[1].
        assertEquals(8, stock(w[3], w[0]));
        assertEquals(17, stock(w[4], w[0]));
        assertEquals(1, stock(w[2], w[1]));
        // A second confirm is refused. Cancelling gives every quantity back, and the slip is
        // voided only after that cancel.
        assertEquals("不可以重复确认单据！", status("TFrmTranAL", tbNo, "1"));
        assertEquals("单据 " + tbNo + " 已撤销", status("TFrmTranAL", tbNo, "0"));
        assertEquals(10, stock(w[3], w[0]));
        assertEquals(20, stock(w[4], w[0]));
        assertEquals(0, stock(w[2], w[1]));
        assertEquals("单据 " + tbNo + " 已作废", status("TFrmTranAL", tbNo, "-1"));
    }

    @Test
    public void aSlipIsCopiedPrintedAndMadeIntoALoss() throws Exception {
        String[] w = parts();
        String tbNo = slip(w);
        // The original is confirmed first, so the product's line in the copy finds 1 in stock in
        // w[1].
        status("TFrmTranAL", tbNo, "1");
        String copy = get("/forms/TFrmTranAL.copyAL?copyTBNo=" + tbNo).headers().firstValue("Location").orElseThrow();
        copy = copy.substring(copy.indexOf("tbNo=") + 5);
        assertTrue(message(get("/forms/TFrmTranAL.modify?tbNo=" + copy)).contains("新拆装单 " + copy + " 复制完成"));
        // each line takes the stock of its own warehouse: the product the one it goes into
        assertEquals(1, query("select CurStock_ from TranD2B where TBNo_='" + copy + "' and Type_=1").getDouble("CurStock_"));
        assertEquals(3, query("select count(*) as n from TranD2B where TBNo_='" + copy + "'").getInt("n"));

        // Page 1 of the exported PDF must carry the part and product names and the in-stock label.
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(getBytes("/forms/TFrmTranAL.exportPdf?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("品" + w[3]) && pdf.contains("品" + w[2]) && pdf.contains("入库"), pdf);
        get("/forms/" + link(get("/forms/TFrmTranAL.modify?tbNo=" + tbNo).body(), "TFrmTranAL.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("拆装单") && printed.contains(w[3]) && printed.contains(w[2]));

        String br = get("/forms/TFrmTranAL.createBR").headers().firstValue("Location").orElseThrow();
        br = br.substring(br.indexOf("tbNo=") + 5);
        assertEquals(w[2], query("select PartCode_ from TranC2B where TBNo_='" + br + "'").getString("PartCode_"));
    }

    @Test
    public void aProductOfLotsIsConfirmedOnlyWithItsLot() throws Exception {
        String[] w = parts();
        // Turning on lots for the product w[2] makes its incoming line need a lot number.
        sql("update PartInfo set UseLotNumber_=1 where CorpNo_='000000' and Code_=?", w[2]);
        String tbNo = slip(w);
        assertTrue(get("/forms/TFrmTranAL.selectLotNo?tbNo=" + tbNo + "&status=0").body().contains(w[2]));
        // With opera=1 the lot page confirms the slip, and it refuses while the product has no
        // lot.
        assertTrue(message(get("/forms/TFrmTranAL.selectLotNo?tbNo=" + tbNo + "&status=0&opera=1")).contains("批号不允许为空"));
        submit("/forms/TFrmTranAL.saveLotNo", "data", "{\"body\":[{\"PartCode_\":\"" + w[2] + "\",\"LotNo_\":\"L1\"}]}");
        get("/forms/TFrmTranAL.selectLotNo?tbNo=" + tbNo + "&status=0&opera=1");
        String total = "select InNum_ from t_lotno_total where PartCode_='" + w[2] + "' and LotNo_='L1'";
        assertEquals(1, query(total).getDouble("InNum_"));
        status("TFrmTranAL", tbNo, "0");
        assertEquals(0, query(total).getDouble("InNum_"));
    }

    @Test
    public void aSlipWithoutAProductInIsRefused() throws Exception {
        String[] w = parts();
        String tbNo = slip(w);
        get("/forms/TFrmTranAL.contentDeleteBody?it=3");
        assertEquals("删除成功！", message(get("/forms/TFrmTranAL.modify")));
        assertEquals("没有入库资料，不允许生效！", status("TFrmTranAL", tbNo, "1"));
    }

    @Test
    public void securityCodesAreScannedSelectedAndImportedOntoLines() throws Exception {
        String[] w = parts();
        String in = newCode(), out1 = newCode(), out2 = newCode();
        // The FrmPartSecurity menu row and two codes of w[3] in w[0] with Status_ 1 are seeded for
        // the scans below.
        sql("insert ignore into cusmenus (CorpNo_,Code_) values ('000000','FrmPartSecurity')");
        for (String code : new String[] { out1, out2 })
            sql("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_) values ('000000',?,?,?,1)",
                    code, w[3], w[0]);
        String tbNo = slip(w);
        get("/forms/TFrmTranAL.securityCode?tbNo=" + tbNo + "&it=3&status=0&type=in&partCode=" + w[2] + "&cwCode=" + w[0]);
        submit("/forms/TFrmTranAL.securityGoods", "SecurityCode_", in, "num", "1");
        assertEquals("扫描成功！", message(get("/forms/TFrmTranAL.securityCode")));
        submit("/forms/TFrmTranAL.securityGoods", "SecurityCode_", in, "num", "1");
        assertTrue(message(get("/forms/TFrmTranAL.securityCode")).contains("不允许重复扫描"));

        String line = "?tbNo=" + tbNo + "&it=1&partCode=" + w[3] + "&cwCode=" + w[0];
        get("/forms/TFrmTranAL.securityCode" + line + "&status=0&type=out");
        assertTrue(get("/forms/TFrmTranAL.selectSecurityCode" + line).body().contains(out1 + "`" + tbNo + "`1"));
        submit("/forms/TFrmTranAL.addSecurityCode", "checkBoxName", out1 + "`" + tbNo + "`1");
        assertTrue(status("TFrmTranAL", tbNo, "1").contains("拆装数量 2 已扫描数量 1"));
        upload("/forms/TFrmTranAL.importSecurityCode", "codes.xlsx", xlsx(new Object[] { "防伪码" }, new Object[] { out2 }),
                "importFile", "true", "tbNo", tbNo, "it", "1", "partCode", w[3], "type", "out");
        String page = get("/forms/TFrmTranAL.securityCode").body();
        // The export link sits inside an HTML-escaped javascript call, and stripping that wrapper
        // lets link find the plain URL.
        String export = link(page.replace("javascript:exportExcel(&#39;", "").replace("&#39;)", ""), "TFrmTranAL.exportSecurityCode");
        assertTrue(sheetText(getBytes("/forms/" + export).body()).contains(out2));
        // With both units covered the confirm goes through, and out1 moves from Status_ 1 to 2.
        assertEquals("单据 " + tbNo + " 已生效", status("TFrmTranAL", tbNo, "1"));
        assertEquals(2, query("select Status_ from partsecurity where SecurityCode_='" + out1 + "'").getInt("Status_"));
    }
}
