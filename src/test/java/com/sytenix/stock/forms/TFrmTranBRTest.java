/*
 * Drives the stock loss document over HTTP against a live database. The tests cover booking losses
 * out of stock on confirm and back on cancel, editing, importing and exporting lines, lots,
 * security codes, and the refusal when no warehouse is known. Documents are built with document
 * and then edited through screens that act on the document last opened or created. Results are
 * checked through stock, query and the messages shown.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

/** The stock loss document, through HTTP as a user runs it (needs MariaDB and Redis). */
public class TFrmTranBRTest extends ProgramTest {

    @Test
    public void confirmBooksTheLossOutAndCancelBringsItBack() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = document("TFrmTranBR", w[1], "3", w[2], "4");
        // The search service returns the lines as records, with the second line at 4 and a head
        // TotalNum of 3 + 4 = 7.
        DataSet lines = service("TAppTranBR.search_TranC2B", DataRow.of("TBNo_", tbNo));
        assertEquals(4, lines.records().get(1).getDouble("Num_"));
        assertEquals(7, lines.head().getDouble("TotalNum"));
        assertEquals("单据 " + tbNo + " 已生效", status("TFrmTranBR", tbNo, "1"));
        // Confirming takes 3 and 4 out of 10 and 20, giving 7 and 16. A second confirm is refused,
        // and cancelling restores both.
        assertEquals(7, stock(w[1], w[0]));
        assertEquals(16, stock(w[2], w[0]));
        assertEquals("不可以重复确认单据！", status("TFrmTranBR", tbNo, "1"));
        assertEquals("单据 " + tbNo + " 已撤销", status("TFrmTranBR", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        assertEquals(20, stock(w[2], w[0]));
        assertEquals("单据 " + tbNo + " 已作废", status("TFrmTranBR", tbNo, "-1"));
    }

    @Test
    public void linesAreChangedAndDeletedAndGoOutToExcelPdfAndPrint() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = document("TFrmTranBR", w[1], "3", w[2], "4");
        submit("/forms/TFrmTranBR.modifyBody", "it", "1", "opera", "save", "Num_", "5", "Remark_", "r");
        assertTrue(submit("/forms/TFrmTranBR.deleteBody", "it", "2").body().contains("删除成功！"));
        assertEquals(5, query("select sum(Num_) as n from TranC2B where TBNo_='" + tbNo + "'").getDouble("n"));

        byte[] file = xlsx(new Object[] { "商品编号", "数量" }, new Object[] { w[2], 2 });
        // No document number is sent, so the sheet's 2 of w[2] lands on the document being edited.
        upload("/forms/TFrmTranBR.importExcel", "loss.xlsx", file, "importFile", "true");
        assertEquals(2, query("select Num_ from TranC2B where TBNo_='" + tbNo + "' and PartCode_='" + w[2] + "'")
                .getDouble("Num_"));

        String page = get("/forms/TFrmTranBR.modify?tbNo=" + tbNo).body();
        // The Excel link is read from the document page, and the PDF must name both parts.
        String text = sheetText(getBytes("/forms/" + link(page, "TFrmTranBR.exportExcel")).body());
        assertTrue(text.contains(w[1]) && text.contains(w[2]), text);
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(getBytes("/forms/TFrmTranBR.exportPdf?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("品" + w[1]) && pdf.contains("品" + w[2]));

        // Printing comes after confirming, and the print queue page must carry the loss title and
        // both codes.
        status("TFrmTranBR", tbNo, "1");
        get("/forms/" + link(get("/forms/TFrmTranBR.modify?tbNo=" + tbNo).body(), "TFrmTranBR.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("报损单") && printed.contains(w[1]) && printed.contains(w[2]));
    }

    @Test
    public void aLossOfALotIsBookedOnTheLotAndTakenBack() throws Exception {
        String[] w = stockedWarehouse();
        String part = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,UseLotNumber_) values ('000000',?,'批','个',1)", part);
        // L1 holds 8 of the lot part in w[0], from source document AB1.
        sql("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,Type_,Num_,CWCode_,Final_)"
                + " values ('000000',?,'L1','AB1','',0,8,?,1)", part, w[0]);
        sql("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_) values ('000000',?,'L1',8)", part);
        String tbNo = document("TFrmTranBR", w[1], "1");
        assertTrue(get("/forms/TFrmTranBR.importLotNo?tbNo=" + tbNo).body().contains(part + "`L1`" + w[0]));
        // opera carries the document number, and the lot is added to it as a line.
        submit("/forms/TFrmTranBR.importLotNo_BR", "tbNos", part + "`L1`" + w[0], "opera", tbNo);
        status("TFrmTranBR", tbNo, "1");
        String total = "select OutNum_ from t_lotno_total where PartCode_='" + part + "'";
        // Confirming books 1 out of the lot total and 1 as used on the AB1 detail row. Cancelling
        // puts the total back to 0.
        assertEquals(1, query(total).getDouble("OutNum_"));
        assertEquals(1, query("select UsedNum_ from t_lotno_detail where TBNo_='AB1' and PartCode_='" + part + "'")
                .getDouble("UsedNum_"));
        status("TFrmTranBR", tbNo, "0");
        assertEquals(0, query(total).getDouble("OutNum_"));
    }

    @Test
    public void securityCodesAreScannedOntoALineAndTakenOff() throws Exception {
        String[] w = stockedWarehouse();
        String c1 = newCode(), c2 = newCode();
        sql("insert ignore into cusmenus (CorpNo_,Code_) values ('000000','FrmPartSecurity')");
        for (String code : new String[] { c1, c2 })
            sql("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_) values ('000000',?,?,?,1)",
                    code, w[1], w[0]);
        String tbNo = document("TFrmTranBR", w[1], "2", w[2], "1");
        String line = "?tbNo=" + tbNo + "&it=1&status=0&partCode=" + w[1] + "&cwCode=" + w[0];
        get("/forms/TFrmTranBR.securityCode" + line);
        submit("/forms/TFrmTranBR.securityGoods", "SecurityCode_", c1, "num", "1");
        // Scanning c1 is accepted once and refused the second time. c2 is then picked from the
        // list, where it is offered as code`document`line.
        assertEquals("扫描成功！", message(get("/forms/TFrmTranBR.securityCode")));
        submit("/forms/TFrmTranBR.securityGoods", "SecurityCode_", c1, "num", "1");
        assertTrue(message(get("/forms/TFrmTranBR.securityCode")).contains("不允许重复扫描"));
        assertTrue(get("/forms/TFrmTranBR.selectSecurityCode" + line).body().contains(c2 + "`" + tbNo + "`1"));
        submit("/forms/TFrmTranBR.addSecurityCode", "checkBoxName", c2 + "`" + tbNo + "`1");
        String bound = "select count(*) as n from partsecurity where BRNo_='" + tbNo + "' and BRIt_=1";
        assertEquals(2, query(bound).getInt("n"));

        get("/forms/TFrmTranBR.deleteSecurityBR?securityCode=" + c2);
        assertEquals(1, query(bound).getInt("n"));
        get("/forms/TFrmTranBR.modify?tbNo=" + tbNo);
        submit("/forms/TFrmTranBR.deleteBody", "it", "1");
        assertEquals(0, query(bound).getInt("n"));
        assertEquals(0, query("select count(*) as n from transecurity where TBNo_='" + tbNo + "'").getInt("n"));
    }

    @Test
    public void aLossWithoutAWarehouseIsRefused() throws Exception {
        stockedWarehouse();
        // Clearing both the user's default out warehouse and the company's default leaves the new
        // loss with no warehouse. That is refused with a message shown on the list page.
        sql("update useroptions set Value_='' where CorpNo_='000000' and UserCode_='admin' and Code_='LocalDefaultWHOut'");
        sql("delete from vineoptions where CorpNo_='000000' and Code_='DefaultCWCode'");
        get("/forms/TFrmTranBR.appendStep1");
        get("/forms/TFrmTranBR.appendHead?deptCode=DT");
        assertEquals("仓别不允许为空", message(get("/forms/TFrmTranBR")));
    }
}
