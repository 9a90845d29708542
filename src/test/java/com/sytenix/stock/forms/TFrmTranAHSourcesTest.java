/*
 * Takes the open lines of a sales order into a warehouse transfer over HTTP. The test first walks
 * the append steps to create the transfer, then lists the order's lines and adds them. Finally it
 * reads the transfer lines from the database.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;

/** Lines of other modules' documents taken into a warehouse transfer, through HTTP (needs MariaDB and Redis). */
public class TFrmTranAHSourcesTest extends ProgramTest {

    @Test
    public void linesOfASalesOrderGoIntoTheTransfer() throws Exception {
        String[] w = stockedWarehouse();
        String target = newCode(), od = "OD" + newCode();
        appendWarehouse(target, "", "0");
        // Inserts a final sales order for customer C01 with the stocked warehouse as its
        // warehouse.
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,CusCode_,WHCode_,Final_) values ('000000',?,?,'C01',?,1)", od,
                new Datetime().getDate(), w[0]);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,CWCode_,Num_,OutNum_) values"
                + " ('000000',?,1,?,'一','个',?,5,1),('000000',?,2,?,'二','个',?,7,0)", od, w[1], w[0], od, w[2], w[0]);

        // appendStep1 answers with a redirect. The warehouse picks then use links read from the
        // selectStockCW page, first the source and then the target.
        assertEquals(302, get("/forms/TFrmTranAH.appendStep1").statusCode());
        get("/forms/" + link(get("/forms/TFrmTranAH.selectStockCW").body(), "TFrmTranAH.appendStep2?CWCode=" + w[0]));
        // The last step redirects to the new transfer's modify page. The number is what follows
        // tbNo= in Location.
        String modify = get("/forms/" + link(get("/forms/TFrmTranAH.selectStockCW").body(),
                "TFrmTranAH.appendHead?CWCode=" + target)).headers().firstValue("Location").orElseThrow();
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranAH.modify?tbNo=" + tbNo);

        String page = submit("/forms/TFrmTranAH.selectODToAH", "TBDate_From", new Datetime().toMonthBof().getDate(),
                "TBDate_To", new Datetime().getDate(), "TBNo_", od, "CusCode_", "C01").body();
        // Candidate lines are keyed as order number|line number.
        assertTrue(page.contains(od + "|1") && page.contains(od + "|2"), page);
        assertTrue(submit("/forms/TFrmTranAH.appendODToAH", "products", od + "|1", "products", od + "|2").body()
                .contains("添加成功!"));

        DataSet lines = query("select PartCode_,Num_,Stock_,SrcCWCode_,TarCWCode_ from TranB3B where CorpNo_='000000'"
                + " and TBNo_='" + tbNo + "' order by It_");
        assertEquals(2, lines.size());
        assertEquals(w[1], lines.getString("PartCode_"));
        assertEquals(4, lines.getDouble("Num_"));
        assertEquals(10, lines.getDouble("Stock_"));
        assertEquals(w[0], lines.getString("SrcCWCode_"));
        assertEquals(target, lines.getString("TarCWCode_"));
        lines.next();
        assertEquals(w[2], lines.getString("PartCode_"));
        assertEquals(7, lines.getDouble("Num_"));
    }
}
