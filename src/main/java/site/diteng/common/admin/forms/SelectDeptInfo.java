/*
 * Lists a corp's departments in a grid whose select link opens the caller's target page with
 * deptCode added to its address. The caller fills this user's form buffer before sending the user
 * here, and this page only reads it. With no target the page stops with a message. With no
 * departments it still builds an empty grid under a prompt.
 */
package site.diteng.common.admin.forms;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The department picker: a screen puts into this page's buffer its title (selectTitle), the page
 * to go back to (proirPage) and the page that takes the choice (selectTarget), which is opened
 * with the chosen department as deptCode; with dePute=true it lists the outsourcing departments.
 */
@Webform(module = "TAdmin", name = "选择部门", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
public class SelectDeptInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by the user code and "SelectDeptInfo", so each user's picker
        // settings are kept apart; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            String target = buff.getString("selectTarget");
            jspPage.getHeader().addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            jspPage.getHeader().setPageTitle(buff.getString("selectTitle"));
            // An empty target stops here, before the query, because the select links would have
            // nowhere to lead.
            if (target.isEmpty()) {
                jspPage.setMessage(Lang.as("没有指定选择部门后的去处！"));
                return jspPage;
            }
            MysqlQuery query = new MysqlQuery(this);
            // dePute=true: the outsourcing departments (Depute_) only
            boolean dePute = "true".equals(getRequest().getParameter("dePute"));
            // Only the corp number is bound as a parameter; the Depute_ clause is a fixed literal
            // chosen by the boolean, so request text never enters the SQL. Any value other than
            // exactly "true" lists every department.
            query.sql().addParams("select Code_,Name_ from dept where CorpNo_=?" + (dePute ? " and Depute_=1" : "")
                    + " order by Code_", List.of(getCorpNo()));
            query.openReadonly();
            // eof right after opening means no rows; the message is set, but the grid below is
            // still built.
            if (query.eof())
                jspPage.setMessage(Lang.as("请先建立部门资料！"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), query);
            new ItField(grid);
            new StringField(grid, Lang.as("部门代码"), "Code_", 4);
            new StringField(grid, Lang.as("部门名称"), "Name_", 8);
            // The code is URL-encoded as UTF-8 and joined with "&" when the target already holds a
            // "?", else with "?": target "FrmX?a=1" with code "D01" gives "FrmX?a=1&deptCode=D01".
            new StringField(grid, Lang.as("选择"), "select", 2).createUrl((record, url) -> url.setSite(
                    String.format("%s%sdeptCode=%s", target, target.contains("?") ? "&" : "?",
                            Utils.encode(record.getString("Code_"), StandardCharsets.UTF_8.name())))).setValue(Lang.as("选择"));
        }
        return jspPage;
    }
}
