/*
 * Opens the modify page of a new document for each of seven forms and fetches every script the
 * page links with a double-quoted src, requiring status 200 for each. Each page must also
 * reference jquery.
 */
package com.sytenix.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.stock.ProgramTest;

/** The pages' scripts, as a browser loads them (needs MariaDB and Redis). */
public class PageScriptsTest extends ProgramTest {

    @Test
    public void everyScriptADocumentsPagesLoadIsServed() throws Exception {
        String[] w = stockedDefaultWarehouse();
        int scripts = 0;
        for (String form : new String[] { "TFrmTranBR", "FrmTranAM", "FrmTranBO", "FrmTranAO", "FrmTranBI",
                "TFrmTranAE", "TFrmTranBA" }) {
            String tbNo = document(form, w[1], "1", w[2], "2");
            String page = get("/forms/" + form + ".modify?tbNo=" + tbNo).body();
            assertTrue(page.contains("webjars/jquery/"), form);
            Matcher src = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page);
            while (src.find()) {
                assertEquals(200, getBytes("/forms/" + src.group(1)).statusCode(), form + ": " + src.group(1));
                scripts++;
            }
        }
        // More than 14 scripts over the seven pages, so a pattern that matched nothing cannot
        // pass.
        assertTrue(scripts > 14);
    }
}
