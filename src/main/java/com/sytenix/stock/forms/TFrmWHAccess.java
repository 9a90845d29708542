/*
 * Grants or revokes warehouse access for accounts, viewed either for one warehouse (cwCode) or for
 * one account (userCode). execute loads the user and warehouse pairs through
 * StockServices.TAppWHAccess.download and draws a grid whose checkboxes each carry a
 * "user`warehouse" value. save receives the checked values plus the append and delete hidden
 * fields, sends them to TAppWHAccess.save and redirects back to the same view. Both methods open
 * the per-user MemoryBuffer TFrmWHAccess, through which save leaves a one-shot "msg" that execute
 * shows and clears.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "库别权限设置", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmWHAccess extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmWHAccess")) {
            jspPage.addScriptFile("js/base/warehouse/TFrmWHAccess_save.js");
            // trCheck() runs as page script, and the footer's save(...) buttons call script code
            // too, so the script file is added before either is used.
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 帐号代码
            String userCode = getRequest().getParameter("userCode");
            // 库别代码
            String cwCode = getRequest().getParameter("cwCode");
            String isCsm = getRequest().getParameter("isCsm");

            // A non-empty cwCode selects the warehouse view, with "*" as well; otherwise the page
            // uses the account view keyed by userCode.
            if (cwCode != null && !"".equals(cwCode)) {
                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmStockCW", Lang.as("商品库别维护"));
                header.setPageTitle(Lang.as("库别权限管控登记"));

                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("库别权限管控登记"));
                section.addLine(Lang.as("当前库别：") + cwCode);
            } else {
                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmSCMAccount", Lang.as("帐号权限管理"));
                header.addLeftMenu("TFrmSCMAccount.allSet", Lang.as("帐号权限设置"));
                header.setPageTitle(Lang.as("库别权限管控登记"));

                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("库别权限管控登记"));
                section.addLine(Lang.as("当前帐号：") + userCode);
            }

            // 查询主表帐号库别资料
            ServiceSign searchMaster = StockServices.TAppWHAccess.download.callLocal(this, new DataRow() {
                {
                    // Filter fields are set only when non-empty; cwCode "*" sets no CWCode_
                    // filter, so rows for every warehouse come back, while isCsm is passed through
                    // as received, even when null.
                    if (userCode != null && !"".equals(userCode))
                        setValue("UserCode_", userCode);
                    if (cwCode != null && !"".equals(cwCode) && !"*".equals(cwCode))
                        setValue("CWCode_", cwCode);

                    setValue("isCsm", isCsm);
                }
            });

            if (searchMaster.isFail()) {
                jspPage.setMessage(searchMaster.message());
                return jspPage;
            }

            DataSet ds = searchMaster.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            // The append and delete fields start empty, and save reads whichever one is non-empty
            // to pick the operation; userCode, cwCode and isCsm are echoed back so save can
            // rebuild the return address.
            form.addHidden("append", "");
            form.addHidden("delete", "");
            form.addHidden("userCode", userCode);
            form.addHidden("cwCode", cwCode);
            form.addHidden("isCsm", isCsm);
            {
                DataGrid grid = jspPage.createGrid(form, ds);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("选择"), "sel", 2);
                col1.setShortName("").setAlign("center");
                col1.createText((record, html) -> {
                    // In the warehouse view the pair is the row's user plus cwCode, or the row's
                    // own CWCode_ when cwCode is "*"; for example user u01 with cwCode A1 gives
                    // "u01`A1", which save splits back on the backtick.
                    if (cwCode != null && !"".equals(cwCode))
                        html.println(String.format("<input type='checkbox' name='chk' value='%s`%s'/>",
                                escapeHtml(record.getString("UserCode_")),
                                escapeHtml("*".equals(cwCode) ? record.getString("CWCode_") : cwCode)));
                    // In the account view the pair is the requested userCode plus the row's
                    // CWCode_.
                    if (userCode != null && !"".equals(userCode))
                        html.println(String.format("<input type='checkbox' name='chk' value='%s`%s'/>",
                                escapeHtml(userCode), escapeHtml(record.getString("CWCode_"))));
                });
                UserField col2 = new UserField(grid, Lang.as("用户姓名"), "UserCode_", "UserName");
                StringField col3 = new StringField(grid, Lang.as("仓别代码"), "CWCode_", 4);
                StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

                RadioField col5 = new RadioField(grid, Lang.as("负数管控"), "StockState_", 4);
                // The three choices appear in this order for the StockState_ column.
                col5.add(Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数"));

                StringField col7 = new StringField(grid, Lang.as("当前状态"), "Status_", 4);
                col7.createText((record, html) -> {
                    // Status_ is read as a boolean: true shows authorized, anything else shows
                    // unauthorized.
                    if (record.getBoolean("Status_")) {
                        html.println(Lang.as("已授权"));
                    } else {
                        html.println(Lang.as("未授权"));
                    }
                });

                // Check-all toggles the row checkboxes named "chk", the same name that save reads.
                footer.setCheckAllTargetId("chk");
                footer.addButton(Lang.as("授权"), "javascript:save('append')");
                footer.addButton(Lang.as("取消授权"), "javascript:save('delete')");

                // 适配Phone
                if (getClient().isPhone()) {
                    // On phones each record is regrouped into three lines: row number, checkbox
                    // and user first, then warehouse and remark, then stock control and status.
                    grid.addLine().addItem(new AbstractField[] { it, col1, col2 });
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col7).setTable(true);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage save() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmWHAccess")) {
            String UserCode = getRequest().getParameter("userCode");
            String CWCode = getRequest().getParameter("cwCode");
            String isCsm = getRequest().getParameter("isCsm");

            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmWHAccess");
            // The return address prefers userCode and falls back to cwCode only when userCode is
            // empty; isCsm is always added, so the redirect reopens the same view.
            if (UserCode != null && !"".equals(UserCode)) {
                urlRecord.putParam("userCode", UserCode);
            } else {
                urlRecord.putParam("cwCode", CWCode);
            }
            urlRecord.putParam("isCsm", isCsm);

            String[] dataSet = getRequest().getParameterValues("chk");
            // With nothing checked, no service call is made; the message is stored and the same
            // view is reopened.
            if (dataSet == null || dataSet.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要设置的记录！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }

            String append = getRequest().getParameter("append");
            String delete = getRequest().getParameter("delete");
            // 判断操作(授权、取消授权)
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // The operation is sent as boolean flags on the head row, while the detail rows hold
            // one pair for each checked box.
            if (append != null && !"".equals(append)) {
                headIn.setValue("append", true);
            }

            if (delete != null && !"".equals(delete)) {
                headIn.setValue("delete", true);
            }

            for (String datas : dataSet) {
                // Each value is split on the backtick, so "u01`A1" becomes UserCode_ u01 and
                // CWCode_ A1.
                String[] data = datas.split("`");

                dataIn.append();
                dataIn.setValue("UserCode_", data[0]);
                dataIn.setValue("CWCode_", data[1]);
            }

            ServiceSign serviceSign = StockServices.TAppWHAccess.save.callLocal(this, dataIn);
            // A failed save shows its message in a dialog page instead of redirecting, so no
            // buffered message is left for execute.
            if (serviceSign.isFail()) {
                jspPage.setMessage(serviceSign.message());
                return jspPage;
            }

            // The success text depends only on append: when append is empty, the message reports
            // cancellation.
            buff.setValue("msg",
                    append == null || "".equals(append) ? Lang.as("取消授权成功！") : Lang.as("添加授权成功！"));

            return new RedirectPage(this, urlRecord.getUrl());
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    // 转义写入 HTML 属性的值
    private static String escapeHtml(String value) {
        // Null passes through unchanged. "&" is replaced first so the entities added later are not
        // escaped again; for example "a&<b" becomes "a&amp;&lt;b".
        if (value == null)
            return null;
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
