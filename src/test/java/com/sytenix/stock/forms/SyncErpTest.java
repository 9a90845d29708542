/*
 * Plays the outside ERP's side of the sync API. call() posts a head and lines as DataSet JSON to
 * /services/ and parses the reply, and the tests then check stock, document status and table rows.
 * Resending an outside number replaces the earlier document or returns it, depending on the kind
 * of document, and cancel calls void or remove it. Other tests mark a queued sync message done,
 * decode an issued order QR code, and render two prints by filling the admin user's FrmSendPrint
 * buffer before requesting that page.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;
import com.sytenix.stock.ProgramTest;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * The outside ERP's sync API (/services/TAppSyncERP*), the order QR decoder and the prints that no
 * screen of this module calls, through HTTP (needs MariaDB and Redis).
 */
public class SyncErpTest extends ProgramTest {

    /** Calls the API with a head and lines, as the outside ERP posts them. */
    private static DataSet call(String service, DataRow head, DataRow... lines) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head);
        // append() moves to the new row, so current() is the line just added and copyValues fills
        // it.
        for (DataRow line : lines)
            dataIn.append().current().copyValues(line);
        // The service's reply, including its state and message, comes back as a DataSet.
        return new DataSet().setJson(post("/services/" + service, "application/json", dataIn.json()).body());
    }

    private static DataSet stockDocument(String erpNo, String cw, String p1, double n1, String p2, double n2)
            throws Exception {
        // The head and both lines name the same warehouse cw, with unit prices of 1 and 2.
        return call("TAppSyncERPTB.createAE", DataRow.of("TBNo_", erpNo, "TBDate_", new Datetime().getDate(), "WHCode_", cw),
                DataRow.of("PartCode_", p1, "Num_", n1, "OriUP_", 1, "WHCode_", cw),
                DataRow.of("PartCode_", p2, "Num_", n2, "OriUP_", 2, "WHCode_", cw));
    }

    private static String status(String tbNo) {
        // Returns a TranC2H document's Status_ as a string, so "1" and "-1" are compared as text.
        return query("select Status_ from TranC2H where CorpNo_='000000' and TBNo_='" + tbNo + "'").getString("Status_");
    }

    /** Shows in FrmSendPrint the printer's rows for the document, as another module's sendPrint leaves it. */
    private static HttpResponse<String> print(String printClassName, String tbNo, String params) throws Exception {
        // The get below is made only after the buffer's try block ends, once the three values are
        // set.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, "admin", "FrmSendPrint")) {
            buff.setValue("printClassName", printClassName);
            buff.setValue("tbNo", tbNo);
            buff.setValue("params", params);
        }
        return get("/forms/FrmSendPrint");
    }

    @Test
    public void anErpStockDocumentBooksStockIsReplacedAndCancelled() throws Exception {
        String[] w = stockedWarehouse();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('000000','10050001','生产部')");
        String erpNo = "A" + newCode();
        String first = stockDocument(erpNo, w[0], w[1], 5, w[2], 7).head().getString("VineTBNo_");
        assertEquals("1", status(first));
        // Booking 5 and 7 lifts stock to 15 and 27, so stockedWarehouse starts those products at
        // 10 and 20.
        assertEquals(15, stock(w[1], w[0]));
        assertEquals(27, stock(w[2], w[0]));
        String today = new Datetime().getDate();
        assertTrue(get("/forms/TSchStorkNew?AppDate_From=" + today + "&AppDate_To=" + today + "&CWCode_=" + w[0]
                + "&submit=1").body().contains("品" + w[2]));
        DataSet stock = call("TAppSyncERP_getPartStock", DataRow.of("CWCode_", w[0], "PartCode_", w[1]));
        // The API's stock for w[1] matches the 15 counted above.
        assertEquals(15, stock.getDouble("Stock_"));

        // the same outside number again replaces the first, twice over; an outside number not of "A" books out
        String second = stockDocument(erpNo, w[0], w[1], 4, w[2], 7).head().getString("VineTBNo_");
        String third = stockDocument(erpNo, w[0], w[1], 3, w[2], 7).head().getString("VineTBNo_");
        // Each resend of the same outside number voids the document before it, and only the third
        // stays live.
        assertEquals("-1", status(first));
        assertEquals("-1", status(second));
        // Only the third document's 3 counts: 10 + 3 = 13.
        assertEquals(13, stock(w[1], w[0]));
        stockDocument("B" + newCode(), w[0], w[1], 1, w[2], 2);
        // A "B" number books stock out instead: 13 - 1 = 12.
        assertEquals(12, stock(w[1], w[0]));

        assertEquals(1, call("TAppSyncERPTB.deleteAE", DataRow.of("TBNo_", erpNo)).state());
        assertEquals("-1", status(third));
        // Cancelling the outside number voids the third document and takes its 3 back out: 12 - 3
        // = 9.
        assertEquals(9, stock(w[1], w[0]));
        // An unknown warehouse code stops the sync with its own message.
        assertEquals("库别不存在或已停用,同步失败！", stockDocument("A" + newCode(), "NONE", w[1], 1, w[2], 1).message());
    }

    @Test
    public void transferAndOrderDocumentsFromTheErp() throws Exception {
        String[] w = stockedDefaultWarehouse();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('000000','10050001','生产部')");
        String erpNo = "H" + newCode();
        DataRow head = DataRow.of("TBNo_", erpNo, "TBDate_", new Datetime().getDate(), "WHCode_", w[0]);
        String first = call("TAppSyncERPTB.createAH", head, DataRow.of("PartCode_", w[1], "Num_", 2, "WHCode_", w[0]),
                DataRow.of("PartCode_", w[2], "Num_", 3, "WHCode_", w[0])).head().getString("VineTBNo_");
        String second = call("TAppSyncERPTB.createAH", head, DataRow.of("PartCode_", w[1], "Num_", 1, "WHCode_", w[0]))
                .head().getString("VineTBNo_");
        // A resent transfer removes the first document outright rather than voiding it.
        assertEquals(0, query("select * from TranC2H where TBNo_='" + first + "'").size());
        assertEquals("1", status(second));
        // The first document's 2 and 3 leave no trace, and only the second's single line of 1 for
        // w[1] is booked.
        assertEquals(11, stock(w[1], w[0]));
        assertEquals(20, stock(w[2], w[0]));

        String cus = newCode();
        // The customer's ERPCode_ is E + cus, and orders name customers by that code.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,ERPCode_,SalesCode_) values ('000000',?,'客',?,'admin')", cus,
                "E" + cus);
        DataRow order = DataRow.of("TBNo_", "O" + cus, "CusCode_", "E" + cus, "ERPRecCode_", "E" + cus, "TBDate_",
                new Datetime().getDate());
        String od = call("TAppSyncERPTB.createOD", order,
                DataRow.of("It_", 1, "PartCode_", w[1], "Num_", 3, "OriUP_", 10, "WHCode_", w[0]),
                DataRow.of("It_", 2, "PartCode_", w[2], "Num_", 4, "OriUP_", 5, "Discount_", 0.5, "WHCode_", w[0]))
                .head().getString("VineTBNo_");
        DataSet rows = query("select h.Status_,h.CusCode_,h.WHCode_,b.OriAmount_ from OrdH h inner join OrdB b"
                + " on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TBNo_='" + od + "' order by b.It_");
        assertEquals(2, rows.size());
        assertEquals(1, rows.getInt("Status_"));
        // The stored order carries the local customer code, not the ERP code it was sent with.
        assertEquals(cus, rows.getString("CusCode_"));
        assertEquals(w[0], rows.getString("WHCode_"));
        // Resending the same order number, even without lines, returns the document already made.
        assertEquals(od, call("TAppSyncERPTB.createOD", order).head().getString("VineTBNo_"));
        // A customer code with no synced match is refused, with the code appended to the message.
        assertEquals("付款客户代码未同步NONE",
                call("TAppSyncERPTB.createOD", DataRow.of("TBNo_", "O" + newCode(), "CusCode_", "NONE")).message());

        assertEquals(1, call("TAppSyncERPTB.cancelOD", DataRow.of("TBNo_", "O" + cus)).state());
        // Cancelling an order deletes its head row rather than setting a status.
        assertEquals(0, query("select * from OrdH where TBNo_='" + od + "'").size());
    }

    @Test
    public void receiptsAndFinanceDocumentsFromTheErp() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String sup = newCode();
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,ERPCode_) values ('000000',?,'供',?)", sup, "E" + sup);
        DataRow head = DataRow.of("TBNo_", "R" + sup, "SupCode_", "E" + sup, "TBDate_", new Datetime().getDate());
        String ab = call("TAppSyncERPTB.createAB", head, DataRow.of("It_", 1, "PartCode_", w[1], "Num_", 6, "OriUP_", 2,
                "WHCode_", w[0]), DataRow.of("It_", 2, "PartCode_", w[2], "Num_", 4, "OriUP_", 3, "WHCode_", w[0]))
                .head().getString("VineTBNo_");
        // Receiving 6 and 4 lifts stock from 10 and 20 to 16 and 24.
        assertEquals(16, stock(w[1], w[0]));
        assertEquals(24, stock(w[2], w[0]));
        assertEquals(ab, call("TAppSyncERPTB.createAB", head).head().getString("VineTBNo_"));
        DataSet lock = new DataSet();
        lock.head().setValue("Status_", 1);
        lock.append().setValue("TBNo_", ab).setValue("CorpNo_", "000000");
        // updatetb takes Status_ in the head and the documents as lines, and Status_ 1 sets Lock_
        // on the receipt.
        assertEquals(1, new DataSet().setJson(post("/services/TAppSyncERPTB.updatetb", "application/json", lock.json())
                .body()).state());
        assertEquals(1, query("select Lock_ from TranA2H where TBNo_='" + ab + "'").getInt("Lock_"));

        // a payable, sent twice, is replaced in place; its cancel voids it
        DataRow payable = DataRow.of("TBNo_", "P" + sup, "SupCode_", "E" + sup, "Amount_", 30, "TBDate_",
                new Datetime().getDate());
        // Two subjects of 10 and 20 make up the head's Amount_ of 30.
        String ap = call("TAppSyncERPTB.createEC", payable, DataRow.of("Subject_", "货款", "Amount_", 10),
                DataRow.of("Subject_", "运费", "Amount_", 20)).head().getString("VineTBNo_");
        // A resend at once is refused while the Redis key named by the outside number is still
        // there.
        assertEquals("同步失败，单号 P" + sup + " 同步还未结束，不允许重复进行",
                call("TAppSyncERPTB.createEC", payable).message());
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del("P" + sup); // the 10 seconds' guard has run out
        }
        // Once the key is gone, the resend keeps the same number, and its single line of 30
        // replaces the two earlier lines.
        assertEquals(ap, call("TAppSyncERPTB.createEC", payable, DataRow.of("Subject_", "货款", "Amount_", 30))
                .head().getString("VineTBNo_"));
        assertEquals(1, query("select count(*) as n from APCashB where TBNo_='" + ap + "'").getInt("n"));
        assertEquals(1, call("TAppSyncERPTB.deleteEC", DataRow.of("TBNo_", "P" + sup)).state());
        assertEquals(-1, query("select Status_ from APCashH where TBNo_='" + ap + "'").getInt("Status_"));
        // A second cancel of the voided payable is answered as not found.
        assertEquals("撤销失败，系统中未找到此单号！", call("TAppSyncERPTB.deleteEC", DataRow.of("TBNo_", "P" + sup)).message());
    }

    @Test
    public void aSyncMessageIsMarkedDoneAndTheDocumentTakesTheErpNumber() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = document("TFrmTranAE", w[1], "7", w[2], "25");
        // Upserts the EnableSyncERP option to on, so that confirming queues a SyncERP message.
        sql("insert into vineoptions (CorpNo_,Code_,Value_) values ('000000','EnableSyncERP','on')"
                + " on duplicate key update Value_='on'");
        try {
            assertEquals("单据 " + tbNo + " 已生效", message(get("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&status=1")));
        } finally {
            // The option is removed even if the confirm fails, so later tests do not run with it
            // on.
            sql("delete from vineoptions where CorpNo_='000000' and Code_='EnableSyncERP'");
        }
        // Confirming left a SyncERP row with Status_ 0 for the document.
        int uid = query("select UID_ from SyncERP where TBNo_='" + tbNo + "' and Status_=0").getInt("UID_");
        DataRow head = DataRow.of("UID_", uid, "Status_", 1, "CorpNo_", "000000", "VineTBNo_", tbNo, "ERPTBNo_",
                "ERP" + tbNo, "Remark_", "ok");
        assertEquals(1, call("TAppSyncERP_updateStatus", head).state());
        assertEquals(1, query("select Status_ from SyncERP where UID_=" + uid).getInt("Status_"));
        // Marking the message done with an ERP number writes that number into the document's
        // ManageNo_.
        assertEquals("ERP" + tbNo, query("select ManageNo_ from TranC2H where TBNo_='" + tbNo + "'").getString("ManageNo_"));
        // Once its status has changed, the same message cannot be changed again.
        assertEquals("UID(" + uid + ")状态已被变更，不允许再做修改！", call("TAppSyncERP_updateStatus", head).message());
        head.setValue("Status_", 3);
        // With Status_ 3 the reply names the value instead, so the value is checked before the
        // already-changed state.
        assertEquals("UID(" + uid + ")状态不允许被变更为 3", call("TAppSyncERP_updateStatus", head).message());
    }

    @Test
    public void theOrderDecoderOpensTheDocumentOfAnIssuedCode() throws Exception {
        String[] w = stockedWarehouse();
        String tbNo = document("TFrmTranBA", w[1], "3", w[2], "4");
        // The detail call comes before QRCode_ is read, and the decoder redirects that code to the
        // document's modify page.
        service("TAppTranBA.getDetailData1", DataRow.of("TBNo_", tbNo));
        String code = query("select QRCode_ from TranC2H where TBNo_='" + tbNo + "'").getString("QRCode_");
        HttpResponse<String> page = get("/forms/FrmSpecialDecoder?code=" + code);
        assertEquals("/forms/TFrmTranBA.modify?tbNo=" + tbNo, page.headers().firstValue("Location").orElse(""));

        String other = newCode();
        // A code whose data names company 999999 is refused for the current user's company.
        sql("insert into t_qrcode (CorpNo_,Code_,Data_,Class_,IsLong_) values ('999999',?,?,'FrmSpecialDecoder',1)", other,
                DataRow.of("corp_no_", "999999", "tb_no_", tbNo, "tran_url_", "TFrmTranBA.modify").json());
        assertEquals("单据绑定的公司与当前用户公司不一致", message(get("/forms/FrmSpecialDecoder?code=" + other)));
        // An unknown code is named in the message.
        assertEquals("二维码 NONE 不存在", message(get("/forms/FrmSpecialDecoder?code=NONE")));
    }

    @Test
    public void mergedPurchaseOrdersAndHandlingQuotesPrint() throws Exception {
        String[] w = stockedDefaultWarehouse();
        String sup = newCode();
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,ERPCode_) values ('000000',?,'供',?)", sup, "E" + sup);
        String[] da = new String[2];
        // Two purchase orders of one line each, for w[1] and then w[2], from the same supplier.
        for (int i = 0; i < 2; i++)
            da[i] = call("TAppSyncERPTB.createDA", DataRow.of("TBNo_", "D" + i + sup, "SupCode_", "E" + sup, "TBDate_",
                    new Datetime().getDate()), DataRow.of("It_", 1, "PartCode_", w[1 + i], "Desc_", "品" + w[1 + i],
                    "Num_", 3 + i, "OriUP_", 2, "WHCode_", w[0])).head().getString("VineTBNo_");
        assertEquals(1, query("select Status_ from PurH where TBNo_='" + da[0] + "'").getInt("Status_"));
        // Both numbers go in tbNo joined by a semicolon, and the merged print shows both products.
        String printed = print("TRptMergeDA", da[0] + ";" + da[1], "").body();
        assertTrue(printed.contains("采购订单合并") && printed.contains("品" + w[1]) && printed.contains("品" + w[2]), printed);

        String hp = "HP" + newCode();
        // The quote is inserted straight into its tables with two lines: 2 × 5 = 10 and 1 × 8 = 8.
        sql("insert into goodhandleprice_h (CorpNo_,TBNo_,TBDate_) values ('000000',?,now())", hp);
        sql("insert into goodhandleprice_b (CorpNo_,TBNo_,It_,Name_,Num_,UP_,Amount_) values ('000000',?,1,'搬运',2,5,10),"
                + "('000000',?,2,'仓储',1,8,8)", hp, hp);
        printed = print("TRptTranHP", hp, "").body();
        assertTrue(printed.contains("货物处理报价单") && printed.contains("搬运") && printed.contains("仓储"), printed);
        // After one print, PrintTimes_ reads 1.
        assertEquals(1, query("select PrintTimes_ from goodhandleprice_h where TBNo_='" + hp + "'").getInt("PrintTimes_"));
        // An unknown quote number is named in the message.
        assertEquals("货物处理报价单 NONE 不存在", message(print("TRptTranHP", "NONE", "")));
    }
}
