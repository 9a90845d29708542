/*
 * Checks that confirming a transfer into or out of a consignment warehouse of corp CSM01 leads,
 * through queued work, to an inbound (IW) or outbound (OW) apply. Each test then prints that apply
 * and cancels the transfer, which must remove it. cloudWarehouse registers the warehouse, inserts
 * its access row and optionally its stock. await polls a page because the apply and its removal
 * show up only after the queue has run.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import com.sytenix.stock.ProgramTest;

/**
 * A transfer into or out of a cloud warehouse makes its apply on the cloud's server through the
 * queues, shown on the transfer's pages (needs MariaDB and Redis).
 */
public class TFrmTranAHCloudTest extends ProgramTest {

    /** A cloud warehouse of the cloud corp CSM01, approved, holding 10 of each product. */
    private static String cloudWarehouse(String... parts) throws Exception {
        String cw = newCode();
        // Creates the warehouse through the form with IsCsm_ 1 and cloud corp CSM01. A 302 answer
        // means the append succeeded.
        assertEquals(302, submit("/forms/TFrmStockCW.append", "CWCode_", cw, "Remark_", "", "StockState_", "1",
                "RepairedCW_", "0", "Group_", "", "WayDays_", "", "LatestWayDays_", "", "ManageCode_", "",
                "Default_", "0", "IsCsm_", "1", "csm_corp_no_", "CSM01", "net_cw_code_", "", "opera", "append")
                .statusCode());
        // The access row is inserted straight into t_csm_access rather than through a screen.
        sql("insert into t_csm_access (CorpNo_,wh_code_,csm_corp_no_,status_) values ('000000',?,'CSM01',2)", cw);
        // Stock rows are written only for the given products, in the current year-month. With no
        // products the warehouse starts empty, which is how it is used as a transfer target.
        for (String part : parts)
            sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('000000',?,?,?,10)",
                    new Datetime().getYearMonth(), part, cw);
        return cw;
    }

    private static void confirm(String tbNo) throws Exception {
        assertEquals("单据 " + tbNo + " 已生效", message(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo + "&status=1")));
    }

    /** The text once it holds what is sought, read again while the queue works (up to 10 seconds). */
    private static String await(Callable<String> read, String sought) throws Exception {
        String text = read.call();
        // Polls at most 20 more times, 500 ms apart, which is about 10 seconds. It returns the
        // last text even if the sought text never shows, so the caller's assertion reports the
        // failure.
        for (int i = 0; i < 20 && !text.contains(sought); i++) {
            Thread.sleep(500);
            text = read.call();
        }
        return text;
    }

    @Test
    public void aTransferIntoACloudWarehouseMakesItsInboundApplyAndCancelDropsIt() throws Exception {
        String[] w = stockedWarehouse();
        String cloud = cloudWarehouse();
        // Moves 3 of the first product and 4 of the second.
        String tbNo = transfer(w[0], cloud, w[1], "3", w[2], "4");
        confirm(tbNo);
        String link = link(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo).body(), "TFrmTranAH.searchIW");
        String page = await(() -> get("/forms/" + link).body(), "IW" + tbNo);
        assertTrue(page.contains("品" + w[1]) && page.contains("品" + w[2]) && page.contains("value=\"7\""), page);

        // The print action must redirect to FrmSendPrint. The scheme and host are stripped from
        // Location so that only the path is compared.
        assertEquals("/forms/FrmSendPrint", get("/forms/" + link(page, "TFrmTranAH.sendIWPrint")).headers()
                .firstValue("Location").orElse("").replaceAll("^http://[^/]+", ""));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("入库申请单") && printed.contains(w[1]) && printed.contains(w[2]), printed);

        assertEquals("单据 " + tbNo + " 已撤销", message(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo + "&status=0")));
        // After the cancel, the same search link must eventually report that the inbound apply no
        // longer exists.
        assertEquals("单据 " + tbNo + " 的入库申请单不存在！", await(() -> message(get("/forms/" + link)), "不存在"));
    }

    @Test
    public void aTransferOutOfACloudWarehouseMakesItsOutboundApplyAndCancelDropsIt() throws Exception {
        String[] w = stockedWarehouse();
        // The cloud warehouse is the source here, so it is stocked with 10 of each product.
        String cloud = cloudWarehouse(w[1], w[2]);
        String tbNo = transfer(cloud, w[0], w[1], "3", w[2], "4");
        confirm(tbNo);
        String link = link(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo).body(), "TFrmTranAH.searchOW");
        String page = await(() -> get("/forms/" + link).body(), "OW" + tbNo);
        assertTrue(page.contains("品" + w[1]) && page.contains("品" + w[2]) && page.contains("value=\"7\""), page);

        assertEquals("/forms/FrmSendPrint", get("/forms/" + link(page, "TFrmTranAH.sendOWPrint")).headers()
                .firstValue("Location").orElse("").replaceAll("^http://[^/]+", ""));
        String printed = get("/forms/FrmSendPrint").body();
        assertTrue(printed.contains("出库申请单") && printed.contains(w[1]) && printed.contains(w[2]), printed);

        // a search made before the queue ran leaves its message for the next page
        assertTrue(message(get("/forms/TFrmTranAH.modify?tbNo=" + tbNo + "&status=0")).startsWith("单据 " + tbNo + " 已撤销"));
        // Waits until the search link answers with a redirect, compared as the text "302".
        await(() -> String.valueOf(get("/forms/" + link).statusCode()), "302");
        assertEquals("出库申请单号未找到，请检查数据", message(get("/forms/TFrmTranAH.modify")));
    }
}
