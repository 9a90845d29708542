/*
 * Drives the other issue FrmTranBO over HTTP against a warehouse from stockedDefaultWarehouse
 * whose two products start at 10 and 20. Lines come from a receipt in TranA2H/TranA2B, a
 * consignment table, an Excel sheet built by xlsx, and a product lot. Each source is checked by
 * the count and sum of the lines in TranC2B. The tests also cover the PDF and print outputs, the
 * head remark, a failing import row, attachments, and barcode scans recorded in t_inspection.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.stock.ProgramTest;

/** The other issue 其它出库单, through HTTP as a user runs it (needs MariaDB and Redis). */
public class FrmTranBOTest extends ProgramTest {

    @Test
    public void confirmBooksTheIssueOutAndCancelBringsItBack() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBO", w[1], "3", w[2], "4");
        // Issuing 3 and 4 drops stock to 7 and 16, and OutNum_ records the 4 for the second
        // product.
        assertEquals("单据生效成功！", status("FrmTranBO", tbNo, "1"));
        assertEquals(7, stock(w[1], w[0]));
        assertEquals(16, stock(w[2], w[0]));
        assertEquals(4, query("select OutNum_ from StockNum where PartCode_='" + w[2] + "'").getDouble("OutNum_"));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status("FrmTranBO", tbNo, "1"));
        assertEquals("单据撤销成功！", status("FrmTranBO", tbNo, "0"));
        assertEquals(10, stock(w[1], w[0]));
        assertEquals(20, stock(w[2], w[0]));
        assertEquals("单据作废成功！", status("FrmTranBO", tbNo, "-1"));
    }

    @Test
    public void linesComeFromReceiptsTheCloudExcelAndLotsAndGoOutToExcelPdfAndPrint() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBO", w[1], "3");
        // This count and sum of the lines is reused after each kind of import.
        String lines = "select count(*) as c,sum(Num_) as n from TranC2B where TBNo_='" + tbNo + "'";
        String ab = newCode(), bq = newCode(), lot = newCode(), part = newCode();
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,WHCode_,Status_,Final_) values ('000000','AB',?,curdate(),?,1,1)", ab, w[0]);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,CWCode_,Num_,Final_) values ('000000',?,1,?,'品','个',?,2,1)", ab, w[2], w[0]);
        assertTrue(get("/forms/FrmTranBO.searchABToBO?submit=search&TBNo_=" + ab).body().contains(ab + "`1"));
        // The receipt's line adds 2 of the second product.
        assertTrue(submit("/forms/FrmTranBO.ABAppendBody", "products", ab + "`1").body().contains("添加成功!"));
        sql("insert into t_csm_tran_bq (corp_no_,tb_no_,it_,tb_date_,entrust_code_,part_code_,desc_,unit_,num_,status_)"
                + " values ('000000',?,1,curdate(),'C1',?,'品','个',1,1)", bq, w[1]);
        assertTrue(get("/forms/FrmTranBO.importBQ").body().contains(bq + "`1"));
        // The consignment line adds 1 of the first product.
        assertTrue(submit("/forms/FrmTranBO.bqAppendToBO", "products", bq + "`1").body().contains("添加成功!"));
        byte[] file = xlsx(new Object[] { "单据编号", "商品编号", "数量" }, new Object[] { tbNo, w[2], 5 });
        assertTrue(upload("/forms/FrmTranBO.importExcel", "bo.xlsx", file, "importFile", "true").body().contains("共导入 1 笔，失败 0 笔"));
        // 3 + 1 + 5 = 9. The lot step below still finds only 4 lines, so the sheet row set the
        // receipt's line of 2 to 5 instead of adding a line.
        assertEquals(9, query(lines).getDouble("n"));

        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,UseLotNumber_) values ('000000',?,'批','个',1)", part);
        sql("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,Type_,Num_,CWCode_,Final_)"
                + " values ('000000',?,?,?,'',0,8,?,1)", part, lot, lot, w[0]);
        sql("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_) values ('000000',?,?,8)", part, lot);
        assertTrue(get("/forms/FrmTranBO.importLotNo").body().contains(part + "`" + lot));
        // opera carries the number of the issue, and tbNos the product`lot offered by importLotNo.
        submit("/forms/FrmTranBO.importLotNo_BO", "tbNos", part + "`" + lot, "opera", tbNo);
        assertEquals(4, query(lines).getInt("c"));
        assertEquals("单据生效成功！", status("FrmTranBO", tbNo, "1"));
        // Confirming issues 1 from the lot, which shows as OutNum_ on its total.
        assertEquals(1, query("select OutNum_ from t_lotno_total where LotNo_='" + lot + "'").getDouble("OutNum_"));

        String text = sheetText(getBytes("/forms/" + link(get("/forms/FrmTranBO").body(), "FrmTranBO.exportList")).body());
        assertTrue(text.contains(tbNo) && text.contains(part), text);
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/FrmTranBO.exportPdf_STD_BO24_A4_01?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("品" + w[1]) && pdf.contains("批"), pdf);
        get("/forms/" + link(get("/forms/FrmTranBO.modify?tbNo=" + tbNo).body(), "FrmTranBO.sendPrint"));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("其他出库单") && printed.contains("品" + w[1]) && printed.contains("批"));
    }

    @Test
    public void thePdfPrintsTheHeadersRemark() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBO", w[1], "3");
        // A head-only save with an empty body sets the remark that the PDF must print.
        assertTrue(submit("/forms/FrmTranBO.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo
                + "\",\"Remark_\":\"其它出库\"},\"body\":[]}").body().contains("保存成功！"));
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(
                getBytes("/forms/FrmTranBO.exportPdf_STD_BO24_A4_01?tbNo=" + tbNo).body()), 1);
        assertTrue(pdf.contains("备注说明：其它出库"), pdf);
    }

    @Test
    public void anImportedCodeThatIsNoProductIsNamedAndTheOthersAreAdded() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBO", w[1], "3"), none = newCode();
        // Two rows: the second product, and a code never inserted as a product.
        byte[] file = xlsx(new Object[] { "单据编号", "商品编号", "数量" }, new Object[] { tbNo, w[2], 5 }, new Object[] { tbNo, none, 1 });
        String page = upload("/forms/FrmTranBO.importExcel", "bo.xlsx", file, "importFile", "true").body();
        assertTrue(page.contains("<td>失败</td><td>商品编号 " + none + " 不存在！</td>"), page);
        // Only the valid row was added, so the sum is 3 + 5 = 8.
        assertEquals(8, query("select sum(Num_) as n from TranC2B where TBNo_='" + tbNo + "'").getDouble("n"));
    }

    @Test
    public void anAttachmentIsListedAndDeletedAndLinesAreScanned() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String tbNo = document("FrmTranBO", w[1], "2", w[2], "1");
        get("/forms/FrmTranBO.uploadFile?tbNo=" + tbNo + "&status=0");
        // The attachment page was opened for this document first, and the upload and the listings
        // fetched without tbNo then concern it.
        upload("/forms/FrmTranBO.upload", "note.txt", "hello".getBytes(StandardCharsets.UTF_8), "tbNo", tbNo);
        String files = get("/forms/FrmTranBO.uploadFile").body();
        assertTrue(files.contains("文件 note.txt 上传成功") && files.contains("note.txt"));
        // The modify page counts the attachment in its label.
        assertTrue(get("/forms/FrmTranBO.modify?tbNo=" + tbNo).body().contains("夹带附档(1)"));
        get("/forms/" + link(files, "FrmTranBO.deleteFile"));
        // The delete link was taken from the earlier listing, and afterwards the file is no longer
        // listed.
        files = get("/forms/FrmTranBO.uploadFile").body();
        assertTrue(files.contains("附档已删除") && !files.contains("note.txt</li>"));

        // Giving the first product the barcode B plus its code lets the scan below find it.
        sql("update PartInfo set Barcode_=? where CorpNo_='000000' and Code_=?", "B" + w[1], w[1]);
        // saveInspection answers with a redirect.
        assertEquals(302, get("/forms/FrmTranBO.saveInspection").statusCode());
        get("/forms/FrmTranBO.scanCheck?TBNo_=" + tbNo);
        get("/forms/FrmTranBO.scanCheck?submit=search&barcode=B" + w[1]);
        // After the document is opened and the first product is scanned once, an unknown barcode
        // is named in the message.
        assertTrue(message(get("/forms/FrmTranBO.scanCheck?submit=search&barcode=none")).contains("不存在商品 none"));
        assertEquals(1, query("select CheckNum_ from t_inspection where TBNo_='" + tbNo + "' and It_=1").getDouble("CheckNum_"));
    }
}
