/*
 * Drives the stock count document over HTTP against a running server, from the first request to
 * the last. Each test takes a warehouse from stockedWarehouse, whose two products the assertions
 * show at 10 and 20, counts them at 7 and 25, and then checks one area: confirm, cancel and void;
 * Excel, PDF and print output with Excel re-import; refusals; workflow approval; or the stock
 * check report. An action's message is read from the page requested right after it, so the order
 * of requests inside a test matters.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.Datetime;
import com.sytenix.stock.ProgramTest;

/** The stock count document, through HTTP as a user runs it (needs MariaDB and Redis). */
public class TFrmTranAETest extends ProgramTest {

    /** A count of the two products, 7 and 25, made through the screens; its number. */
    private static String count(String p1, String p2) throws Exception {
        // Product codes and counted quantities go to document in pairs, and it returns the new
        // document number. Against stock of 10 and 20, counts of 7 and 25 are differences of -3
        // and +5.
        return document("TFrmTranAE", p1, "7", p2, "25");
    }

    @Test
    public void confirmSetsTheCountedStockAndCancelBringsItBack() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = count(w[1], w[2]);
        // Status "1" confirms the document. The later calls use "0" to cancel and "-1" to void.
        assertEquals("单据 " + tbNo + " 已生效", status("TFrmTranAE", tbNo, "1"));
        assertEquals(7, stock(w[1], w[0]));
        assertEquals(25, stock(w[2], w[0]));
        // The log rows for this document carry the differences, so they must sum to -3 + 5 = 2.
        assertEquals(-3 + 5, query("select sum(Num_) as n from stocknumlog where TBNo_='" + tbNo + "'").getDouble("n"));
        String today = new Datetime().getDate();
        // The stock movement search for today in this warehouse must list the first product, which
        // appears as 品 followed by its code.
        assertTrue(get("/forms/TSchStorkNew?AppDate_From=" + today + "&AppDate_To=" + today + "&CWCode_=" + w[0]
                + "&submit=1").body().contains("品" + w[1]));

        // A second confirm is refused. The cancel after it must bring the stock back to exactly 10
        // and 20.
        assertEquals("不可以重复确认单据！", status("TFrmTranAE", tbNo, "1"));
        assertEquals("单据 " + tbNo + " 已撤销", status("TFrmTranAE", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        assertEquals(20, stock(w[2], w[0]));
        assertEquals("单据 " + tbNo + " 已作废", status("TFrmTranAE", tbNo, "-1"));
    }

    @Test
    public void linesGoOutToExcelPdfAndPrintAndComeBackFromExcel() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = count(w[1], w[2]);
        String page = get("/forms/TFrmTranAE.modify?tbNo=" + tbNo).body();
        // The export URL comes from the modify page through link, not from a hand-built query.
        byte[] xlsx = getBytes("/forms/" + link(page, "TFrmTranAE.exportExcel")).body();
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            Row title = sheet.getRow(0);
            int newStock = -1;
            // Finds the NewStock_ column by its header text in row 0, so the column's position
            // does not matter. If no header matches, newStock stays -1.
            for (int i = 0; i < title.getLastCellNum(); i++)
                if ("NewStock_".equals(title.getCell(i).getStringCellValue()))
                    newStock = i;
            // Row 1 is the first line under the header. Setting its new stock to 9 is what the
            // import must carry into TranC2B line It_ 1.
            sheet.getRow(1).getCell(newStock).setCellValue(9);
            book.write(changed);
        }
        // The import answers with a 302 redirect when it succeeds.
        assertEquals(302, upload("/forms/TFrmTranAE.importExcel", "lines.xlsx", changed.toByteArray(), "importFile",
                "true").statusCode());
        assertEquals(9, query("select NewStock_ from TranC2B where TBNo_='" + tbNo + "' and It_=1").getDouble("NewStock_"));

        HttpResponse<byte[]> pdf = getBytes("/forms/TFrmTranAE.exportPdf?tbNo=" + tbNo);
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1).contains("品" + w[2]));

        get("/forms/" + link(page, "TFrmTranAE.sendPrint"));
        // Printing is refused while the count is unconfirmed, and the refusal shows on the next
        // modify page. The count is then confirmed and printed again.
        assertEquals("当前单据未确认生效，不允许打印", message(get("/forms/TFrmTranAE.modify")));
        status("TFrmTranAE", tbNo, "1");
        get("/forms/" + link(get("/forms/TFrmTranAE.modify?tbNo=" + tbNo).body(), "TFrmTranAE.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        // The print page must carry the count's title, 盘点单, and both product codes.
        assertTrue(printed.contains("盘点单") && printed.contains(w[1]) && printed.contains(w[2]));
    }

    @Test
    public void refusalsOfTheCount() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = count(w[1], w[2]);
        status("TFrmTranAE", tbNo, "1");
        String data = String.format("{\"head\":{\"TBNo_\":\"%s\"},\"body\":[{\"It_\":1,\"NewStock_\":\"8\"}]}", tbNo);
        assertTrue(submit("/forms/TFrmTranAE.saveData", "data", data).body().contains("调用错误，不能保存已生效的数据！"));

        // The row with no PartCode_ is reported by its place in the sheet, row 2 column 1, because
        // the header is row 1.
        assertTrue(upload("/forms/TFrmTranAE.importFromExcel", "count.xlsx",
                xlsx(new Object[] { "PartCode_", "NewStock_" }, new Object[] { null, 3 }), "importFile", "true",
                "tbNo", tbNo).body().contains("第2行第1列"));

        // Clears both the user's default out-warehouse and the corp's DefaultCWCode. With neither
        // set, appendHead must answer that the warehouse may not be empty.
        sql("update useroptions set Value_='' where CorpNo_='000000' and UserCode_='admin' and Code_='LocalDefaultWHOut'");
        sql("delete from vineoptions where CorpNo_='000000' and Code_='DefaultCWCode'");
        get("/forms/TFrmTranAE.appendStep1");
        assertEquals("仓别不允许为空", message(get("/forms/TFrmTranAE.appendHead?deptCode=DT")));
    }

    @Test
    public void anApprovedCountIsConfirmed() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = count(w[1], w[2]);
        // Inserts or updates the AE row so that workflow is on for corp 000000. The finally block
        // deletes the row again so that confirm acts directly in the other tests.
        sql("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_) values ('000000','AE',1)"
                + " on duplicate key update WorkFlowEnabled_=1");
        try {
            // With workflow on, confirm only sends the count for approval, so the stock stays at
            // 10.
            assertEquals("单据 " + tbNo + " 已送签核", status("TFrmTranAE", tbNo, "1"));
            assertEquals(10, stock(w[1], w[0]));
            get("/forms/TFrmTranAE.check?flowTBNo=" + tbNo + "&flowIt=1&isAgree=0");
            // A refusal with no remark is rejected, and the document stays pending.
            assertEquals("请输入拒签备注！", message(get("/forms/TFrmTranAE.modify?tbNo=" + tbNo)));
            get("/forms/TFrmTranAE.check?flowTBNo=" + tbNo + "&flowIt=1&isAgree=1&flowRemark=ok");
            // Approval with a remark finishes the confirm: Status_ becomes 1 and the stock becomes
            // 7.
            assertEquals(1, query("select Status_ from TranC2H where TBNo_='" + tbNo + "'").getInt("Status_"));
            assertEquals(7, stock(w[1], w[0]));
            assertTrue(get("/forms/TFrmTranAE.showFlowRecord?TBNo=" + tbNo).body().contains("同意"));
        } finally {
            sql("delete from TBOptions where CorpNo_='000000' and TB_='AE'");
        }
    }

    @Test
    public void theStockCheckReportListsTheCountAndMakesACountFromIt() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = count(w[1], w[2]);
        status("TFrmTranAE", tbNo, "1");
        // The report query covers the current month, from its first to its last day.
        String first = new Datetime().toMonthBof().getDate(), last = new Datetime().toMonthEof().getDate();
        get("/forms/TFrmTranAE.appendReport?TBDate_=" + first + "&CWCode_=" + w[0]);
        HttpResponse<String> report = get("/forms/TFrmTranAE.stockCheckReport?submit=1&TBDate_From=" + first
                + "&TBDate_To=" + last + "&WorkDate_From=" + first + "&WorkDate_To=" + last + "&CWCode_=" + w[0]);
        assertEquals("增加报告单明细成功", message(report));
        String page = report.body();
        // The value of the first items field starts 20 characters after the match, the length of
        // name="items" value=", and runs to the next quote.
        int start = page.indexOf("name=\"items\" value=\"") + 20;
        String item = page.substring(start, page.indexOf('"', start));
        // An item key ends with product`warehouse. Either product may be listed first, so both
        // endings are accepted.
        assertTrue(item.endsWith(w[1] + "`" + w[0]) || item.endsWith(w[2] + "`" + w[0]), item);
        submit("/forms/TFrmTranAE.createAE", "items", item, "DeptCode", "DT");
        assertEquals("生成盘点单成功！", message(get("/forms/TFrmTranAE.stockCheckReport")));
        // After createAE, exactly one report row for this warehouse must carry a document number.
        assertEquals(1, query("select count(*) as n from t_stock_check_report where tbno_<>'' and cw_code_='" + w[0] + "'")
                .getInt("n"));
    }
}
