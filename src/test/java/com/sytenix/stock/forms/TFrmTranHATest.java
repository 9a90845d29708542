/*
 * Drives the quick stock adjustment over HTTP. A search shows a product's stock per warehouse,
 * saveInfo sets the counted stock, and the adjusted figure is read back from stock, the product
 * page and the print queue. Products under lot management are refused, and only their lots and
 * totals are listed.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;

/** The quick stock adjustment, through HTTP as a user runs it (needs MariaDB and Redis). */
public class TFrmTranHATest extends ProgramTest {

    @Test
    public void anAdjustmentSetsTheStockShownOnTheScreen() throws Exception {
        String[] w = stockedWarehouse();
        assertTrue(submit("/forms/TFrmTranHA", "SearchText_", w[1], "CWCode_", w[0], "submit", "1").body()
                .contains("TFrmTranHA.adjustProductCW?partCode=" + w[1]));
        // CurWHStock_ is the counted stock to set, so w[1] in w[0] becomes 13.
        String data = String.format("{\"body\":[{\"Code_\":\"%s\",\"CurWHStock_\":13}]}", w[1]);
        assertTrue(submit("/forms/TFrmTranHA.saveInfo", "data", data, "cwCode", w[0], "remark", "").body()
                .contains("保存信息成功！"));
        assertEquals(13, stock(w[1], w[0]));
        // The product's warehouse page must show Stock_ 13 in its right-aligned cell.
        assertTrue(get("/forms/TFrmTranHA.adjustProductCW?partCode=" + w[1]).body().contains("<td data-field=\"Stock_\" style=\"text-align:right\">13<"));

        get("/forms/" + link(submit("/forms/TFrmTranHA", "SearchText_", w[1], "CWCode_", w[0], "submit", "1").body(),
                "TFrmTranHA.sendPrint"));
        assertTrue(get("/forms/FrmSendPrint").body().contains(w[1]));
    }

    @Test
    public void aLotProductIsNotAdjustedAndItsLotsAreListed() throws Exception {
        String[] w = stockedWarehouse();
        String part = newCode();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,UseLotNumber_) values ('000000',?,'批','个',1)", part);
        sql("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,Type_,Num_,CWCode_,Final_)"
                + " values ('000000',?,'L7','AB7','',0,8,?,1)", part, w[0]);
        // Saving a count for a lot product is refused with a message to use a stocktake document,
        // but its L7 lot in w[0] is still listed.
        String data = String.format("{\"body\":[{\"Code_\":\"%s\",\"CurWHStock_\":3}]}", part);
        assertTrue(submit("/forms/TFrmTranHA.saveInfo", "data", data, "cwCode", w[0], "remark", "").body()
                .contains("已启用批号管理，请使用盘点单进行盘点！"));
        assertTrue(get("/forms/TFrmTranHA.searchDetail?partCode=" + part + "&CWCode_=" + w[0]).body().contains("L7"));
        assertTrue(get("/forms/TFrmTranHA.searchRejectNumTotal?partCode=" + part + "&CWCode_=" + w[0]).body()
                .contains(part));
    }
}
