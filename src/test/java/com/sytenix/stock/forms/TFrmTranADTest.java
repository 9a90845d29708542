/*
 * Tests the completion receipt: creating it through its screens, adding lines from production
 * orders, production reports or product picks, editing and deleting lines, and confirming,
 * cancelling and voiding it. The checks cover stock, the order's received quantity, lot totals, an
 * optional sales document, PDF and print output, and the monthly material totals. Each test seeds
 * a production order with productionOrder, then creates a receipt with receipt(). receipt() leaves
 * that receipt open, and later calls to check and to modify without a tbNo act on it.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.Datetime;

/** The completion receipt and its print reports, through HTTP as a user runs them (needs MariaDB and Redis). */
public class TFrmTranADTest extends ProgramTest {

    private static double ordInNum(String ordNo, int it) {
        // Reads InNum_ of one order line. The tests expect it to rise on confirm and fall back on
        // cancel.
        return query("select InNum_ from OrdB where TBNo_='" + ordNo + "' and It_=" + it).getDouble("InNum_");
    }

    private static String pdf(String path) throws Exception {
        // Only page 1 of the PDF is read, so all checked text must fit on the first page.
        return PdfTextExtractor.getTextFromPage(new PdfReader(getBytes(path).body()), 1);
    }

    /** The stocked warehouse as the user's inbound one, and a production order making 100 of its first and 50 of its second product; [cw, p1, p2, order]. */
    private static String[] productionOrder() throws Exception {
        String[] w = stockedWarehouse();
        String ordNo = newCode();
        // The warehouse is stored as the admin user's default inbound warehouse, so lines added to
        // the receipt go into it.
        sql("insert into useroptions (CorpNo_,UserCode_,Code_,Value_) values ('000000','admin','LocalDefaultWHIn',?)"
                + " on duplicate key update Value_=values(Value_)", w[0]);
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,ManageNo_,Final_) values ('000000',?,curdate(),'',1)", ordNo);
        // The two order lines make 100 of the first product at 5 and 50 of the second at 8.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,MakeNum_,MakeUP_,Final_) values"
                + " ('000000',?,1,?,?,'个',100,100,5,1),('000000',?,2,?,?,'个',50,50,8,1)",
                ordNo, w[1], "品" + w[1], ordNo, w[2], "品" + w[2]);
        return new String[] { w[0], w[1], w[2], ordNo };
    }

    /** A new receipt of the department DT made through the screens; its number. */
    private static String receipt() throws Exception {
        // The first step redirects to department selection. The scheme and host are stripped so
        // only the path is compared.
        assertEquals("/forms/SelectDeptInfo", get("/forms/TFrmTranAD.appendStep1").headers().firstValue("Location")
                .orElse("").replaceAll("^http://[^/]+", ""));
        String modify = get("/forms/TFrmTranAD.appendHead?deptCode=DT").headers().firstValue("Location").orElseThrow();
        // The receipt number is read as everything after "tbNo=" in the redirect, so it relies on
        // tbNo being the last parameter.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranAD.modify?tbNo=" + tbNo);
        return tbNo;
    }

    @Test
    public void confirmTakesTheOrderLinesIntoStockAndCancelTakesThemBack() throws Exception {
        String[] o = productionOrder();
        String tbNo = receipt();
        // Order lines are offered as checkbox values of the form order number, a pipe, then line
        // number.
        assertTrue(get("/forms/TFrmTranAD.searchODToAD?TBNo_=" + o[3] + "&submit=1").body()
                .contains("value=\"" + o[3] + "|2\""));
        assertTrue(submit("/forms/TFrmTranAD.odAppendBody", "products", o[3] + "|1", "products", o[3] + "|2").body()
                .contains("添加成功!"));

        assertEquals(302, get("/forms/TFrmTranAD.check").statusCode());
        assertEquals("单据生效成功！", message(get("/forms/TFrmTranAD.modify")));
        // Confirming receives 100 and 50, and stock is expected at 110 and 70. This means the
        // warehouse held 10 and 20 before, as the cancel below confirms.
        assertEquals(110, stock(o[1], o[0]));
        assertEquals(70, stock(o[2], o[0]));
        assertEquals(100, ordInNum(o[3], 1));
        assertEquals(50, ordInNum(o[3], 2));
        // A second confirm is refused.
        assertEquals("不可以重复确认单据！", status("TFrmTranAD", tbNo, "1"));

        // Each of the three PDF reports must show the receipt number and both product names.
        for (String path : new String[] { "TFrmTranAD.exportPdf", "FrmADReport.exportPdf_AD03_L2",
                "FrmADReport.exportPdf_AD04_L2" }) {
            String text = pdf("/forms/" + path + "?tbNo=" + tbNo);
            assertTrue(text.contains(tbNo) && text.contains("品" + o[1]) && text.contains("品" + o[2]), text);
        }
        get("/forms/" + link(get("/forms/TFrmTranAD.modify?tbNo=" + tbNo).body(), "TFrmTranAD.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("完工入库单") && printed.contains(o[1]) && printed.contains(o[2]));

        // Cancelling restores the earlier stock and the order's received quantity, and −1 then
        // voids the receipt.
        assertEquals("单据 " + tbNo + " 已撤销", status("TFrmTranAD", tbNo, "0"));
        assertEquals(10, stock(o[1], o[0]));
        assertEquals(20, stock(o[2], o[0]));
        assertEquals(0, ordInNum(o[3], 1));
        assertEquals("单据 " + tbNo + " 已作废", status("TFrmTranAD", tbNo, "-1"));
    }

    @Test
    public void linesAreAddedChangedAndDeleted() throws Exception {
        String[] o = productionOrder();
        String tbNo = receipt();
        // Confirming a receipt with no lines is refused.
        assertEquals("单身记录为空，不允许确认单据！", status("TFrmTranAD", tbNo, "1"));
        // Each picked item carries its quantity in a field named num_ followed by its code. Here 3
        // and 4 are picked.
        submit("/forms/TFrmTranAD.selectProduct", "items", o[1], "num_" + o[1], "3", "items", o[2], "num_" + o[2], "4");
        assertEquals("已添加商品至单据 " + tbNo, message(get("/forms/TFrmTranAD.modify")));
        assertTrue(submit("/forms/TFrmTranAD.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":"
                + "[{\"It_\":\"1\",\"Num_\":\"6\"},{\"It_\":\"2\",\"Num_\":\"4\"}]}").body().contains("保存成功！"));
        submit("/forms/TFrmTranAD.modifyBody", "it", "2", "opera", "save", "Num_", "5", "Remark_", "r");
        String lines = "select sum(Num_) as n from TranC2B where TBNo_='" + tbNo + "'";
        assertEquals(11, query(lines).getDouble("n"));
        assertTrue(submit("/forms/TFrmTranAD.deleteBody", "it", "2").body().contains("删除成功！"));
        // contentDeleteBody redirects and reports on the next page, while deleteBody replies in
        // its body. Both lines are gone afterwards.
        assertEquals(302, get("/forms/TFrmTranAD.contentDeleteBody?it=1").statusCode());
        assertEquals("删除成功！", message(get("/forms/TFrmTranAD.modify")));
        assertEquals(0, query(lines).getDouble("n"));
    }

    @Test
    public void aLineSavedWithItsQuantityAndPriceTakesTheirAmount() throws Exception {
        String[] o = productionOrder();
        String tbNo = receipt();
        submit("/forms/TFrmTranAD.selectProduct", "items", o[1], "num_" + o[1], "3", "items", o[2], "num_" + o[2], "4");
        get("/forms/TFrmTranAD.modify?tbNo=" + tbNo);
        assertTrue(submit("/forms/TFrmTranAD.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":"
                + "[{\"It_\":\"1\",\"Num_\":\"6\",\"OriUP_\":\"2\"},{\"It_\":\"2\",\"Num_\":\"4\",\"OriUP_\":\"3\"}]}")
                .body().contains("保存成功！"));
        String amount = "select OriAmount_ from TranC2B where TBNo_='" + tbNo + "' and It_=";
        // Each amount is quantity times price: 6 × 2 = 12 and 4 × 3 = 12.
        assertEquals(12, query(amount + 1).getDouble("OriAmount_"));
        assertEquals(12, query(amount + 2).getDouble("OriAmount_"));
        submit("/forms/TFrmTranAD.modifyBody", "it", "2", "opera", "save", "Num_", "5");
        assertEquals(15, query(amount + 2).getDouble("OriAmount_"));
        assertEquals(27, query("select TOriAmount_ from TranC2H where TBNo_='" + tbNo + "'").getDouble("TOriAmount_"));
    }

    @Test
    public void productionReportLinesAreTakenInAndShowInTheMonthlyTotals() throws Exception {
        String[] o = productionOrder();
        String op = newCode(), proc = newCode(), material = newCode(), bom = newCode();
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Final_) values ('000000',?,curdate(),'DT',1)", op);
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,ProcCode_,PartCode_,Desc_,Unit_,OutNum_,OrdNo_,OrdIt_,WPNo_)"
                + " values ('000000',?,1,?,?,?,'个',30,?,1,'WK1')", op, proc, o[1], "品" + o[1], o[3]);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,Class2_) values ('000000',?,?,'张','板材')", material,
                "料" + material);
        sql("insert into BOMH (CorpNo_,TBNo_) values ('000000',?)", bom);
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_) values ('000000',?,?)", bom, o[1]);
        // The BOM uses 2 of the material per 1 of the first product, so the 30 received need 30 ×
        // 2 / 1 = 60.
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,Final_) values ('000000',?,1,?,2,1,1)",
                bom, material);

        String tbNo = receipt();
        assertTrue(get("/forms/TFrmTranAD.searchOPToAD?ProcCode_=" + proc + "&submit=1").body()
                .contains("value=\"" + op + "|1\""));
        submit("/forms/TFrmTranAD.opAppendBody", "products", op + "|1");
        // The same report line cannot be added twice.
        assertTrue(submit("/forms/TFrmTranAD.opAppendBody", "products", op + "|1").body().contains("已经存在不允许添加"));
        status("TFrmTranAD", tbNo, "1");
        // Only the 30 reported come in, not the order's 100.
        assertEquals(30, ordInNum(o[3], 1));

        String page = get("/forms/TFrmTranAD.calculateMonth?submit=1&ym=" + new Datetime().getYearMonth()
                + "&subCode=" + material).body();
        // The month total for the material is filtered by subCode and must show the 60 derived
        // above.
        assertTrue(page.contains("料" + material) && page.contains(">60<"), page);
        String text = sheetText(getBytes("/forms/" + link(page, "TFrmTranAD.exportCalculateMonth")).body());
        assertTrue(text.contains(material) && text.contains("60"), text);
    }

    @Test
    public void aProductOfLotsTakesTheReceiptAsItsLot() throws Exception {
        String[] o = productionOrder();
        // The first product is made lot-tracked after being seeded.
        sql("update PartInfo set UseLotNumber_=1 where Code_=?", o[1]);
        String tbNo = receipt();
        submit("/forms/TFrmTranAD.odAppendBody", "products", o[3] + "|1");
        status("TFrmTranAD", tbNo, "1");
        // The tracked product's lot is named after the receipt number itself.
        String total = "select InNum_ from t_lotno_total where PartCode_='" + o[1] + "' and LotNo_='" + tbNo + "'";
        assertEquals(100, query(total).getDouble("InNum_"));
        status("TFrmTranAD", tbNo, "0");
        assertEquals(0, query(total).getDouble("InNum_"));
        status("TFrmTranAD", tbNo, "-1");
        // Cancelling zeroes the lot total, and voiding removes the receipt's lot detail rows.
        assertEquals(0, query("select * from t_lotno_detail where TBNo_='" + tbNo + "'").size());
    }

    @Test
    public void confirmMakesTheSalesDocumentOfTheOrderWhenTheCorpAsks() throws Exception {
        String[] o = productionOrder();
        String od = newCode();
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,CusCode_,Final_) values ('000000',?,curdate(),'C1',1)", od);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,Final_) values ('000000',?,1,?,10,12,1)", od, o[2]);
        sql("update OrdB set CusPurNo_=?,CusPurIt_=1 where TBNo_=? and It_=2", od, o[3]);
        String tbNo = receipt();
        submit("/forms/TFrmTranAD.odAppendBody", "products", o[3] + "|2");
        // A plain insert, removed again in finally. Left in place, it would fail the next run and
        // change confirm in the other tests.
        sql("insert into vineoptions (CorpNo_,Code_,Name_,Value_) values ('000000','OPToADAutoCreateBC','','on')");
        try {
            get("/forms/TFrmTranAD.check");
            assertTrue(message(get("/forms/TFrmTranAD.modify")).contains("并生成销售单"));
            // The 50 received are shipped at once on od, while stock of the second product stays
            // at 20 because 50 came in and 50 went out.
            assertEquals(50, query("select OutNum_ from OrdB where TBNo_='" + od + "'").getDouble("OutNum_"));
            assertEquals(20, stock(o[2], o[0]));
            status("TFrmTranAD", tbNo, "0");
            assertEquals(0, query("select OutNum_ from OrdB where TBNo_='" + od + "'").getDouble("OutNum_"));
            // Cancelling sets the generated sales document, found by ManageNo_ equal to the
            // receipt number, to status −1, and clears od's shipped quantity.
            assertEquals(-1, query("select Status_ from TranB1H where ManageNo_='" + tbNo + "'").getInt("Status_"));
        } finally {
            sql("delete from vineoptions where CorpNo_='000000' and Code_='OPToADAutoCreateBC'");
        }
    }
}
