/*
 * Builds the product selection page of a document screen and handles what it sends back. exec
 * turns its name/value arguments into a row. When the request carries ticked codes, exec hands
 * them straight to append; otherwise it renders a search form and a grid of products, each row
 * with a checkbox and a quantity input. products builds a parameterized MySQL query that joins
 * each product to this month's stock in one warehouse. append turns the ticked codes into
 * ShopRecord entries and passes them to the form's appendBody, which needs the form to be a
 * ShoppingForm. It then leaves the outcome message in the owner page's buffer and redirects there.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;

/**
 * The product selection page of a document screen: lists the products (with their stock in the
 * warehouse CWCode_) to tick with a quantity; the ticked ones go to the form's appendBody, and the
 * outcome to the document's page (the owner page).
 */
public class SelectPage {
    private final IForm form;
    /**
     * Expected to look like "Screen.method", because getOwnerPage cuts it at its first dot.
     */
    private final String action;

    public SelectPage(IForm form, String action) {
        this.form = form;
        this.action = action;
    }

    /** The document's page: the form's modify. */
    public String getOwnerPage() {
        // Keeps the text before the first dot: for example "FrmTranAD.selectProduct" gives
        // "FrmTranAD.modify". With no dot, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return action.substring(0, action.indexOf('.')) + ".modify";
    }

    /** The page for the name/value pairs (CWCode_, TB_...); with products ticked (items), adds them. */
    public IPage exec(String... params) {
        DataRow headIn = new DataRow();
        // Reads the arguments two at a time, so a trailing odd name is dropped: ("CWCode_", "W1",
        // "TB_") sets only CWCode_.
        for (int i = 0; i + 1 < params.length; i += 2)
            headIn.setValue(params[i], params[i + 1]);
        // Every checkbox of the grid below is named items, so a submitted selection arrives here
        // and goes to append without the page being rebuilt.
        String[] codes = form.getRequest().getParameterValues("items");
        if (codes != null && codes.length > 0)
            return append(codes);

        JspPageDialog jspPage = new JspPageDialog(form);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getOwnerPage(), Lang.as("返回单据"));
        header.setPageTitle(Lang.as("选择商品"));
        // The buffer is keyed by user and action, so this page's search values are kept per user;
        // try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), action)) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(action);
            new StringField(search, Lang.as("商品查询"), "SearchText_").setAutofocus(true);
            search.readAll();
            // current() is read only after readAll, so the search text comes from what readAll
            // loaded, and the stock column is for the CWCode_ given in params.
            DataSet products = products(headIn.getString("CWCode_"), search.current().getString("SearchText_"));

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("select");
            form2.setAction(action);
            // The grid sits inside form2, whose id is select, so the checkboxes and num_ inputs
            // are posted by the footer button's submitForm('select', 'append').
            DataGrid grid = jspPage.createGrid(form2, products);
            // The checkbox value is the escaped product code; append later looks up the quantity
            // input named num_ plus that same code.
            new StringField(grid, Lang.as("选择"), "Code_", 2).createText((row, html) -> html
                    .print("<input type=\"checkbox\" name=\"items\" value=\"%s\">", HtmlWriter.escape(row.getString("Code_"))));
            new ItField(grid);
            new StringField(grid, Lang.as("商品编号"), "Code_", 4);
            new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            new StringField(grid, Lang.as("单位"), "Unit_", 2);
            new DoubleField(grid, Lang.as("库存"), "Stock_", 3);
            new StringField(grid, Lang.as("数量"), "num", 3).createText((row, html) -> html.print(
                    "<input type=\"number\" step=\"any\" name=\"num_%s\" value=\"1\">", HtmlWriter.escape(row.getString("Code_"))));
            jspPage.getFooter().addButton(Lang.as("加入单据"), "javascript:submitForm('select', 'append')");
        }
        return jspPage;
    }

    private DataSet products(String cwCode, String searchText) {
        // The order of parameters must follow the placeholders: year-month and warehouse for the
        // join, then the corporation for the where clause. Search words are appended after these,
        // in the same order as their clauses.
        List<Object> params = new ArrayList<>(List.of(new Datetime().getYearMonth(), cwCode, form.getCorpNo()));
        MysqlQuery query = new MysqlQuery(form);
        // The left join with ifnull keeps products that have no stock row for this month and
        // warehouse, and shows their stock as 0.
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,ifnull(sn.Stock_,0) as Stock_ from PartInfo pi");
        query.add("left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=? and sn.CWCode_=?");
        query.add("where pi.CorpNo_=? and pi.UPControl_>=0");
        // each word of the search in the code, name, specification or brand
        for (String word : Utils.isEmpty(searchText) ? new String[0] : searchText.trim().split("\\s+")) {
            // Each word adds one AND clause with four LIKE placeholders, so every word must match
            // somewhere. For example, "bolt m8" adds two clauses and eight parameters.
            query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ? or pi.Brand_ like ?)");
            for (int i = 0; i < 4; i++)
                params.add("%" + word + "%");
        }
        query.add("order by pi.Code_");
        query.sql().params().addAll(params);
        // At most 200 products are listed, in code order.
        query.setMaximum(200);
        return query.openReadonly();
    }

    private IPage append(String[] codes) {
        List<ShopRecord> items = new ArrayList<>();
        for (String code : codes)
            items.add(new ShopRecord(code, Utils.strToDoubleDef(form.getRequest().getParameter("num_" + code), 1)));
        ShoppingHandle sh = new ShoppingHandle();
        try {
            ((ShoppingForm) form).appendBody(new JspPageDialog(form), sh, items);
        } catch (IOException e) {
            // An IOException becomes the message, so the redirect below still happens and the user
            // sees the error on the document page.
            sh.addMessage(e.getMessage());
        }
        // The message is stored under "msg" in the buffer keyed by the owner page, not by this
        // action, so the document page can read it after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getOwnerPage())) {
            buff.setValue("msg", sh.getMessage());
        }
        return new RedirectPage(form, getOwnerPage());
    }
}
