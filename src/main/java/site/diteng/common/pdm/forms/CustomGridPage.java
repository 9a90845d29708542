/*
 * Lets a user choose which columns of another page's grid stay visible, and saves that choice.
 * call() reads the grid's candidate columns from the Redis list that
 * GridColumnsManager.loadFromMongo fills. When the form is posted, it stores the unchecked columns
 * as Hidden_ in t_grid_config. It then reads the saved choice back and draws one checkbox per
 * column. setOwnerPage and setAction must be called before call(): ownerPage feeds the Redis key,
 * the saved Template_ and the back link, and action is the form's target.
 */
package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The page that sets which optional columns a grid (the owner page's) shows.
 */
public class CustomGridPage extends UICustomPage {
    private String ownerPage;
    private String action;

    public CustomGridPage(IForm form) {
        super(form);
    }

    /** Adds a link of the path leading to the page. */
    public CustomGridPage addMenuPath(String url, String caption) {
        getHeader().addLeftMenu(url, caption);
        return this;
    }

    public CustomGridPage setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
        return this;
    }

    public CustomGridPage setAction(String action) {
        this.action = action;
        return this;
    }

    /** Saves the sent choice (the shown columns, "show") and builds the page. */
    public void call() {
        IForm form = getForm();
        getHeader().setPageTitle("表格自定义");
        List<String[]> columns = new ArrayList<>();
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Each entry is "field=name"; splitting at the first '=' only keeps any '=' inside the
            // name, and an entry without one yields a single element.
            for (String item : jedis.lrange(GridColumnsManager.columnsKey(ownerPage), 0, -1))
                columns.add(item.split("=", 2));
        }
        // An "opera" parameter marks a posted form. Unchecked boxes send nothing, so a column is
        // hidden when its field is missing from "show". For example, columns a, b and c with
        // show=[a, c] save Hidden_ "b", and with no box checked all three are saved.
        if (form.getRequest().getParameter("opera") != null) {
            String[] shown = form.getRequest().getParameterValues("show");
            List<String> hidden = new ArrayList<>();
            for (String[] column : columns)
                if (shown == null || !List.of(shown).contains(column[0]))
                    hidden.add(column[0]);
            // On a duplicate key the existing row's Hidden_ and UpdateDate_ are overwritten, so no
            // second row is added.
            JdbcTools.execute(form, "insert into t_grid_config (CorpNo_,UserCode_,Template_,Hidden_,UpdateDate_)"
                    + " values (?,?,?,?,?) on duplicate key update Hidden_=values(Hidden_),UpdateDate_=values(UpdateDate_)",
                    form.getCorpNo(), form.getUserCode(), ownerPage, String.join(",", hidden), new Datetime());
            setMessage("表格设置已保存！");
        }
        // Read after the save so the boxes reflect what was just stored; null means nothing is
        // hidden.
        String hiddenNow = GridColumnsManager.hiddenFields(form, ownerPage);
        List<String> hidden = hiddenNow == null ? List.of() : List.of(hiddenNow.split(","));
        UIForm settings = new UIForm(getContent());
        settings.setId("grid");
        settings.setAction(action);
        StringBuilder html = new StringBuilder();
        if (columns.isEmpty())
            html.append("<p>请先打开该表格页面，再设置其栏位。</p>");
        for (String[] column : columns)
            html.append(String.format("<div><label><input type=\"checkbox\" name=\"show\" value=\"%s\"%s>%s</label></div>",
                    HtmlWriter.escape(column[0]), hidden.contains(column[0]) ? "" : " checked",
                    HtmlWriter.escape(column.length > 1 ? column[1] : column[0])));
        new UIText(settings).setText(html.toString());
        getFooter().addButton("保存", "javascript:submitForm('grid', 'save')");
        getHeader().addLeftMenu(ownerPage, "返回");
    }
}
