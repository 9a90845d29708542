/*
 * Runs the whole program in an embedded Tomcat once per test class and drives it over HTTP as a
 * user would: form posts, multipart uploads and JSON service calls, with results read from the
 * page's message box, its links or the redirect Location header. Other helpers go straight to the
 * database through their own sessions, to seed rows owned by other modules and to read stock back.
 * The fixture helpers build on each other: newCode gives fresh codes, stockedWarehouse seeds a
 * warehouse with two stocked products for corp 000000 and user admin, and document and transfer
 * create documents through the screens. Seeded options are overwritten on each call, so the latest
 * fixture decides which warehouse is the default.
 */
package com.sytenix.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Main;

/** Starts the program on a free port and uses it over HTTP as a user does (needs MariaDB and Redis). */
public abstract class ProgramTest {
    /**
     * Redirects are not followed, so document and transfer can read the Location header of a 302
     * response.
     */
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private static int counter = 0;
    private static Tomcat tomcat;
    protected static String base;

    @BeforeAll
    public static void start() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed before Tomcat
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The property is set before Main.start, so code that reads it while starting sees this
        // port.
        System.setProperty("app.port", String.valueOf(port));
        tomcat = Main.start(port);
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    public static void stop() throws Exception {
        // Tomcat is stopped and destroyed before the Spring context is closed.
        tomcat.stop();
        tomcat.destroy();
        // the program's scheduled tasks and queue consumers end with it
        ((org.springframework.context.ConfigurableApplicationContext) cn.cerc.mis.core.Application.getContext()).close();
    }

    /** A code of at most 10 characters that no earlier run has used. */
    protected static String newCode() {
        // Multiplying by 100 and adding counter % 100 keeps up to 100 codes made in the same
        // millisecond apart; in base 36 the value has more than 9 digits, so only its last 9 are
        // kept, and with the "T" that makes 10 characters.
        String stamp = Long.toString(System.currentTimeMillis() * 100 + counter++ % 100, 36);
        return "T" + stamp.substring(stamp.length() - 9);
    }

    /** A form body of name/value pairs. */
    protected static String form(String... pairs) {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time, a name and then its value, and only the value is
        // URL-encoded, e.g. ("a", "x y", "b", "1") gives a=x+y&b=1; an odd count throws.
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i > 0 ? "&" : "").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return body.toString();
    }

    protected static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpResponse<byte[]> getBytes(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts a multipart form: the name/value pairs and the file (as field file1). */
    protected static HttpResponse<String> upload(String path, String fileName, byte[] file, String... pairs)
            throws Exception {
        // The boundary must not appear inside any part; the parts are written as given, with no
        // encoding.
        String boundary = "----test" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2)
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary,
                    pairs[i], pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"%s\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n", boundary, fileName).getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The closing delimiter carries the trailing "--" that ends the multipart body.
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The address a page links to (the first href starting with the prefix), unescaped. */
    protected static String link(String page, String prefix) {
        int start = page.indexOf("href=\"" + prefix);
        if (start < 0)
            throw new AssertionError("no link " + prefix);
        // Adding 6 skips href=" so the address starts at the prefix and runs up to the next quote.
        start += 6;
        return page.substring(start, page.indexOf('"', start)).replace("&amp;", "&");
    }

    /** Posts the form's name/value pairs. */
    protected static HttpResponse<String> submit(String path, String... pairs) throws Exception {
        return post(path, "application/x-www-form-urlencoded", form(pairs));
    }

    /** The page's message (the text of its message box), "" when none. */
    protected static String message(HttpResponse<String> page) {
        String body = page.body();
        int start = body.indexOf("<div class=\"message\">");
        // 21 is the length of <div class="message">; only the first box is read, up to the next
        // </div>, so markup nested in it stays in the text.
        return start < 0 ? "" : body.substring(start + 21, body.indexOf("</div>", start));
    }

    protected static DataSet service(String name, DataRow head) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head);
        // The head is wrapped in a DataSet, posted as JSON, and the response body is parsed back
        // into a DataSet.
        return new DataSet().setJson(post("/services/" + name, "application/json", dataIn.json()).body());
    }

    /** Adds a warehouse through its screen. */
    protected static HttpResponse<String> appendWarehouse(String code, String remark, String def) throws Exception {
        // Every field of the warehouse form is sent, the optional ones empty; def becomes
        // Default_.
        return submit("/forms/TFrmStockCW.append", "CWCode_", code, "Remark_", remark, "StockState_", "1",
                "RepairedCW_", "0", "Group_", "", "WayDays_", "", "LatestWayDays_", "", "ManageCode_", "",
                "Default_", def, "opera", "append");
    }

    /** The message of the document's page after changing its status (1 confirm, 0 cancel, -1 void). */
    protected static String status(String form, String tbNo, String status) throws Exception {
        // The message is read from the page returned by the modify request that carries the
        // status.
        return message(get("/forms/" + form + ".modify?tbNo=" + tbNo + "&status=" + status));
    }

    /** Runs SQL on the database, for rows that other modules own. */
    protected static void sql(String text, Object... params) throws Exception {
        // Each call opens its own session and closes it afterwards; params are bound to the
        // placeholders in order.
        try (Session session = new Session()) {
            site.diteng.common.admin.utils.JdbcTools.execute(new Handle(session), text, params);
        }
    }

    /** The rows a query reads. */
    protected static DataSet query(String text) {
        try (Session session = new Session()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add(text);
            query.open();
            return new DataSet().appendDataSet(query);
        }
    }

    protected static double stock(String part, String cw) {
        var rows = query(String.format("select Stock_ from StockNum where CorpNo_='000000' and YM_=%s"
                + " and PartCode_='%s' and CWCode_='%s'", new Datetime().getYearMonth(), part, cw));
        // With no stock row for this month, the stock counts as 0.
        return rows.size() == 0 ? 0 : rows.getDouble("Stock_");
    }

    /** A warehouse holding 10 of the first product and 20 of the second; the user's documents take it. */
    protected static String[] stockedWarehouse() throws Exception {
        String cw = newCode(), p1 = newCode(), p2 = newCode();
        appendWarehouse(cw, "", "0");
        // insert ignore keeps the DT department if an earlier run added it; document picks it by
        // deptCode=DT.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('000000','DT','盘点部')");
        for (String part : new String[] { p1, p2 })
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values ('000000',?,?,'个',1.5)", part, "品" + part);
        // Both stock rows are for the current month, matching what stock reads: 10 for the first
        // product, 20 for the second.
        sql("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('000000',?,?,?,10),('000000',?,?,?,20)",
                new Datetime().getYearMonth(), p1, cw, new Datetime().getYearMonth(), p2, cw);
        // on duplicate key update replaces admin's earlier value, so the warehouse seeded last is
        // the one documents take.
        sql("insert into useroptions (CorpNo_,UserCode_,Code_,Value_) values ('000000','admin','LocalDefaultWHOut',?)"
                + " on duplicate key update Value_=values(Value_)", cw);
        return new String[] { cw, p1, p2 };
    }

    /** A stocked warehouse (stockedWarehouse) that is also the corp's default warehouse (DefaultCWCode). */
    protected static String[] stockedDefaultWarehouse() throws Exception {
        String[] w = stockedWarehouse();
        // Likewise replaces the corp's default warehouse with this one.
        sql("insert into vineoptions (CorpNo_,Code_,Value_) values ('000000','DefaultCWCode',?)"
                + " on duplicate key update Value_=values(Value_)", w[0]);
        return w;
    }

    /** A document of the form holding the products with their quantities (pairs), made through its screens; its number. */
    protected static String document(String form, String... partNums) throws Exception {
        // appendStep1 must redirect to the department choice; the regex strips scheme and host, so
        // an absolute or a relative Location compares equal.
        assertEquals("/forms/SelectDeptInfo", get("/forms/" + form + ".appendStep1").headers().firstValue("Location")
                .orElse("").replaceAll("^http://[^/]+", ""));
        assertTrue(get("/forms/SelectDeptInfo").body().contains(form + ".appendHead?deptCode=DT"));
        String modify = get("/forms/" + form + ".appendHead?deptCode=DT").headers().firstValue("Location").orElseThrow();
        // The number is everything after "tbNo=", so tbNo must be the last parameter of the
        // Location.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/" + form + ".modify?tbNo=" + tbNo);
        String[] pairs = new String[partNums.length * 2];
        // Each (part, quantity) pair fills four slots, e.g. {p1, "3", p2, "5"}: i=0 fills 0..3
        // with items, p1, num_p1, 3 and i=2 fills 4..7 with items, p2, num_p2, 5.
        for (int i = 0; i < partNums.length; i += 2) {
            pairs[i * 2] = "items";
            pairs[i * 2 + 1] = partNums[i];
            pairs[i * 2 + 2] = "num_" + partNums[i];
            pairs[i * 2 + 3] = partNums[i + 1];
        }
        // Adding the products answers with a redirect, and the next modify page must show the
        // confirmation message.
        assertEquals(302, submit("/forms/" + form + ".selectProduct", pairs).statusCode());
        assertEquals("已添加商品至单据 " + tbNo, message(get("/forms/" + form + ".modify")));
        return tbNo;
    }

    /** An .xlsx of one sheet holding the rows (texts and numbers). */
    protected static byte[] xlsx(Object[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream file = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Numbers become numeric cells and other values text; a null leaves no cell at
                    // that position.
                    if (rows[r][c] instanceof Number number)
                        row.createCell(c).setCellValue(number.doubleValue());
                    else if (rows[r][c] != null)
                        row.createCell(c).setCellValue(rows[r][c].toString());
                }
            }
            book.write(file);
            return file.toByteArray();
        }
    }

    /** The cells of an .xlsx's first sheet, each followed by a space. */
    protected static String sheetText(byte[] xlsx) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            StringBuilder text = new StringBuilder();
            // Cells are read row by row, skipping missing ones; a numeric cell reads as its
            // double, e.g. 10 as 10.0.
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(cell).append(' ')));
            return text.toString();
        }
    }

    /** A transfer from the first warehouse to the second holding the products with their quantities (pairs); its number. */
    protected static String transfer(String src, String tar, String... partNums) throws Exception {
        get("/forms/TFrmTranAH.appendStep1");
        get("/forms/TFrmTranAH.appendStep2?CWCode=" + src);
        // Step 2 picks the source warehouse, and appendHead with the target redirects to the new
        // transfer's modify page carrying its tbNo.
        String modify = get("/forms/TFrmTranAH.appendHead?CWCode=" + tar).headers().firstValue("Location").orElseThrow();
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranAH.modify?tbNo=" + tbNo);
        // Each product is posted on its own, unlike document, and the responses are not checked.
        for (int i = 0; i < partNums.length; i += 2)
            submit("/forms/TFrmTranAH.selectProduct", "items", partNums[i], "num_" + partNums[i], partNums[i + 1]);
        get("/forms/TFrmTranAH.modify");
        return tbNo;
    }
}
