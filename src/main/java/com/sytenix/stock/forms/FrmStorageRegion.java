/*
 * Serves the pages for maintaining storage regions per warehouse: a filtered list, a form for new
 * top-level regions, an edit page for one region with its child regions, an edit page for one
 * child with the parts it holds, and two count reports with drill-down pages. Each page builds its
 * UI, calls one or more StockServices.SvrStorageRegion operations with codes taken from the
 * request or a per-user MemoryBuffer, and renders the returned DataSet in a grid. The modify page
 * and the actions reached from it (appendChildRegion, delete, saveData, modifyBody) share the
 * buffer keyed "FrmStorageRegion.modify". Those actions read modify's codes back from it, and most
 * of them leave a "msg" entry there before redirecting to modify, which shows that message once
 * and then clears it. The list page and each report page use their own buffer key.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Registered as a prototype-scoped Spring component, so each lookup of the bean yields a new
 * instance. The class declares no fields, so all state carried between requests lives in
 * MemoryBuffer entries.
 */
@Webform(module = "TStock", name = "库别储位维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 10, parent = "TFrmStockCW", subname = "储位维护")
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmStorageRegion extends CustomForm {

    /**
     * Renders the region list. It reads the cw_code_ and st_code_ filters through a VuiForm bound
     * to this user's "FrmStorageRegion" buffer, passes the filled row to searchStorageRegion, and
     * lists the result with one modify link per row. A failed search returns the page with only
     * the service message, and no grid or report links.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库别储位维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmStorageRegion.append");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("设置库别储位"));

        // try-with-resources closes the buffer on every exit path, including the early return
        // after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // dataIn is the row that readAll later fills from the request; search.dataRow() hands
            // that row to the service.
            search.action("FrmStorageRegion").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(//
                            formStyle.getString(Lang.as("仓别"), "cw_code_")//
                                    .dialog(new String[]{DialogConfig.showPartStockDialog()})//
                                    .readonly(true)//
                    )//
            );
            // This st_code_ block names its dialog by a plain string rather than through
            // DialogConfig, and display(0) sets its display mode by ordinal, as searchRegionDetail
            // does with ViewDisplay ordinals.
            search.addBlock(formStyle.getCodeName(Lang.as("储位"), "st_code_", new String[]{"showStorageRegionDialog"}))
                    .display(0);
            search.loadConfig(this);
            // Runs after all blocks and loadConfig are in place, so the request is read into the
            // fully configured form.
            search.readAll(getRequest(), "submit");

            // 列表
            ServiceSign svr = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this, search.dataRow());
            // On failure nothing below runs, so no grid or toolbar links are built, and no
            // buffered msg is shown or cleared.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("储位"), "st_code_", 4);
            StringField col2 = new StringField(grid, Lang.as("上级储位"), "parent_code_", 4);
            StringField col3 = new StringField(grid, Lang.as("仓别"), "cw_code_", 6);
            UserField col4 = new UserField(grid, Lang.as("建档人员"), "created_user_", "created_name_");
            StringField col5 = new StringField(grid, Lang.as("建档日期"), "created_time_", 6);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's link carries all three codes under the exact keys modify reads, and the
            // actions reached from modify depend on those codes being held in the shared modify
            // buffer.
            opera.createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.modify");
                url.putParam("parent_code_", record.getString("parent_code_"));
                url.putParam("st_code_", record.getString("st_code_"));
                url.putParam("cw_code_", record.getString("cw_code_"));
            });
            // On a phone only, the columns are regrouped into four lines. The first line holds the
            // ItField, st_code_ and the link.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
                grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
            }

            // 工具栏链接
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmStorageRegion.countStorageRegion").setName(Lang.as("商品进出明细"));
            section.addUrl().setSite("FrmStorageRegion.countParentRegion").setName(Lang.as("商品进出汇总"));

            // A msg left in this page's buffer is shown once and then blanked, so the next visit
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the top-level region form and, when the request has a non-empty opera parameter, saves
     * it through appendStorageRegion. The form posts back to FrmStorageRegion.append, so this one
     * action serves both the blank form and the submit.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", Lang.as("库别储位维护"));
        header.setPageTitle(Lang.as("新增库别储位"));

        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("FrmStorageRegion.append");
        form.setId("append");

        UIFooter footer = jspPage.getFooter();
        // The Save button names the form through form.getId(), so changing the id above needs no
        // change here.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine(Lang.as("储位、仓别必须填写"));

        StringField stField = new StringField(form, Lang.as("储位"), "st_code_");
        stField.setRequired(true);
        stField.setPlaceholder(Lang.as("储位不允许为空"));
        StringField cwField = new StringField(form, Lang.as("仓别"), "cw_code_");
        cwField.setDialog(DialogConfig.showPartStockDialog());
        cwField.setRequired(true);
        // cw_code_ is read-only and filled from the stock dialog, so the user picks a warehouse
        // instead of typing one.
        cwField.setReadonly(true);
        cwField.setPlaceholder(Lang.as("仓别不允许为空"));
        DoubleField stockField = new DoubleField(form, Lang.as("最大储量"), "max_stock_");
        // max_stock_ is set to 0 before readAll, so a submitted value read afterwards takes its
        // place. Without a submit, the form shows 0.
        form.current().setValue(stockField.getField(), 0);
        form.readAll();

        String submit = getRequest().getParameter("opera");
        // Only a request with a non-empty opera parameter saves. A plain visit, or opera set to
        // "", just renders the form.
        if (submit != null && !"".equals(submit)) {
            // form.current() is sent as it is, so the field keys st_code_, cw_code_ and max_stock_
            // are the names the service receives.
            ServiceSign svr = StockServices.SvrStorageRegion.appendStorageRegion.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The message takes st_code_ from the service result, not from the form. The form is
            // then cleared so the next entry starts blank.
            jspPage.setMessage(String.format(Lang.as("储位【%s】添加成功！"), dataOut.getString("st_code_")));
            form.current().clear();
        }
        return jspPage;
    }

    /**
     * Adds a child under the region currently open in modify. It reads the codes from the modify
     * buffer and presets the new row's parent to that region's st_code_ and its warehouse to
     * cw_code_. On submit it maps the form fields to service keys and calls appendStorageRegion.
     * Example: with st_code_=A1 and cw_code_=W1 buffered, entering A1-01 sends st_code_=A1-01,
     * parent_code_=A1, cw_code_=W1. Each failed check, and every outcome of a submit, goes back to
     * modify with the result in msg.
     */
    public IPage appendChildRegion() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.modify", Lang.as("修改库别储位信息"));
        header.setPageTitle(Lang.as("新增子储位"));

        // Opens the buffer under the modify key, not its own, because the footer link from modify
        // passes no parameters, so the codes can only come from that buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.modify")) {
            String stCode = jspPage.getValue(buff, "st_code_");
            String parentCode = jspPage.getValue(buff, "parent_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // Both checks set msg and redirect to modify. st_code_ has no check of its own.
            if (Utils.isEmpty(parentCode)) {
                buff.setValue("msg", Lang.as("缓存失效，上级储位不能为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", Lang.as("缓存失效，仓别不能为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("FrmStorageRegion.appendChildRegion");
            form.setId("append");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s')", form.getId()));

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("储位、上级储位、仓别必须填写"));

            // The fields use their own names (StCode_, ParentCode_, CwCode_, MaxStock_), so the
            // submit below copies them into a row under the service's snake-case keys.
            StringField stField = new StringField(form, Lang.as("储位"), "StCode_");
            stField.setRequired(true);
            stField.setPlaceholder(Lang.as("储位不允许为空"));
            StringField parentField = new StringField(form, Lang.as("上级储位"), "ParentCode_");
            parentField.setRequired(true);
            parentField.setReadonly(true);
            // The parent is the buffered st_code_, which is the region shown in modify, not the
            // buffered parent_code_. The new region becomes a child of the region being edited.
            form.current().setValue(parentField.getField(), stCode);
            StringField cwField = new StringField(form, Lang.as("仓别"), "CwCode_");
            cwField.setRequired(true);
            cwField.setReadonly(true);
            form.current().setValue(cwField.getField(), cwCode);
            DoubleField stockField = new DoubleField(form, Lang.as("最大储量"), "MaxStock_");
            form.current().setValue(stockField.getField(), 0);
            form.readAll();

            // Without a non-empty opera parameter, the form is only shown.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // headIn is built by hand because the form's field names differ from the st_code_,
            // parent_code_, cw_code_ and max_stock_ keys that append() sends to the same service.
            DataRow headIn = new DataRow();
            headIn.setValue("st_code_", form.current().getString("StCode_"));
            headIn.setValue("parent_code_", form.current().getString("ParentCode_"));
            headIn.setValue("cw_code_", form.current().getString("CwCode_"));
            headIn.setValue("max_stock_", form.current().getDouble("MaxStock_"));

            // Failure and success both end with a redirect to modify, which shows the text saved
            // in msg and then clears it.
            ServiceSign svr = StockServices.SvrStorageRegion.appendStorageRegion.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }

            DataSet dataOut = svr.dataOut();
            buff.setValue("msg", String.format(Lang.as("储位【%s】添加成功！"), dataOut.getString("st_code_")));
            return new RedirectPage(this, "FrmStorageRegion.modify");
        }
    }

    /**
     * Shows one region with its child regions. searchStorageRegion loads the region itself, and
     * downloadStorageRegion, with parent_code_ set to that region's st_code_, loads the children.
     * The grid lets max_stock_ be edited in place, and the Save button hands the saveData action
     * to a client script. Each child row links to modifyBody and delete, and the footer adds a
     * child through appendChildRegion; all of these read the buffer this method opens.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", Lang.as("库别储位维护"));
        header.setPageTitle(Lang.as("修改库别储位信息"));
        // The script file is loaded before the inline code that calls clearNearHidden and
        // initTran. initTran receives TranAutoSave.getSecond for this form.
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptCode(html -> {
            html.println("clearNearHidden();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        // The key "FrmStorageRegion.modify" is shared with appendChildRegion, delete, saveData and
        // modifyBody, which read the codes held here instead of receiving them again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.modify")) {
            // 获取参数
            String parCode = jspPage.getValue(buff, "parent_code_");
            String stCode = jspPage.getValue(buff, "st_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // A missing parent_code_ or cw_code_ ends here with a page message. st_code_ is not
            // checked.
            if (Utils.isEmpty(parCode)) {
                jspPage.setMessage(Lang.as("上级储位不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(cwCode)) {
                jspPage.setMessage(Lang.as("仓别不允许为空！"));
                return jspPage;
            }

            ServiceSign svr1 = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this,
                    DataRow.of(//
                            "st_code_", stCode, //
                            "parent_code_", parCode, //
                            "cw_code_", cwCode//
                    ));
            // elseThrow returns the data or raises ServiceExecuteException, which this method
            // declares. The later download call shows a page message instead.
            DataSet dataOut = svr1.elseThrow();
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setRecord(dataOut.current());
            jspPage.setSearchWaitingId(search.getId());

            // In this form the region's own st_code_ carries the parent label, because it is the
            // parent of the rows listed below; its parent_code_ is kept hidden.
            new StringField(search, Lang.as("上级储位"), "st_code_", 4).setReadonly(true);
            new StringField(search, Lang.as("储位"), "parent_code_").setHidden(true);
            new StringField(search, Lang.as("仓别"), "cw_code_", 6).setReadonly(true);
            new StringField(search, Lang.as("最大储量"), "max_stock_", 4).setReadonly(false);
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // This is a plain button, not a submit. Its click hands the saveData action to
            // saveTran rather than posting this form.
            bt0.setType("button").setOnclick("saveTran('FrmStorageRegion.saveData',this)");

            // Children are fetched with parent_code_ set to this region's st_code_. Example:
            // opening region A1 in warehouse W1 lists the regions whose parent is A1 within W1.
            ServiceSign svr2 = StockServices.SvrStorageRegion.downloadStorageRegion.callLocal(this,
                    DataRow.of(//
                            "parent_code_", stCode, //
                            "cw_code_", cwCode//
                    ));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet data = svr2.dataOut();
            // The form's record is set again, this time to the head of the child result, after the
            // search row was set above.
            search.setRecord(data.head());
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(data);
            grid.setId("grid");
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("储位"), "st_code_", 4).setReadonly(true);
            AbstractField col2 = new DoubleField(grid, Lang.as("最大储量"), "max_stock_").setReadonly(false);
            AbstractField col3 = new DoubleField(grid, Lang.as("剩余储量"), "have_stock_")
                    .setReadonly(true);
            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("内容")).setField("opera");
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.modifyBody");
                // The link uses camelCase keys (stCode, parentCode, cwCode) so that modifyBody can
                // keep them apart from the snake-case codes of this region held in the buffer.
                url.putParam("stCode", record.getString("st_code_"));
                url.putParam("parentCode", record.getString("parent_code_"));
                url.putParam("cwCode", record.getString("cw_code_"));
            });
            OperaField fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
            fdDelete.setShortName("").createUrl((record, url) -> {
                // Only st_code_ goes on the delete link; delete takes cw_code_ from the shared
                // buffer.
                url.setSite("FrmStorageRegion.delete");
                url.putParam("st_code_", record.getString("st_code_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            // The footer link carries no codes; appendChildRegion gets them from the shared
            // buffer.
            footer.addButton(Lang.as("增加"), "FrmStorageRegion.appendChildRegion");
            // Shows once the msg that appendChildRegion, delete or modifyBody left before
            // redirecting here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
    
    /**
     * Deletes one child region chosen in the modify grid, then returns to modify. cw_code_ comes
     * from the shared buffer and st_code_ straight from the request. A missing code, a failed
     * deleteStorageRegion and a success each end in a redirect with msg set.
     */
    public IPage delete() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.modify")) {
            // 获取参数
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // Read from the request rather than through getValue, so the buffered st_code_ of the
            // region open in modify is not the code that gets deleted.
            String stCode = getRequest().getParameter("st_code_");
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", Lang.as("仓别不允许为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(stCode)) {
                buff.setValue("msg", Lang.as("储位不允许为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            ServiceSign svr = StockServices.SvrStorageRegion.deleteStorageRegion.callLocal(this, //
                    DataRow.of(
                            "st_code_", stCode, //
                            "cw_code_", cwCode //
                    ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
           
            // The success text uses the requested st_code_, not a value returned by the service.
            buff.setValue("msg",  String.format(Lang.as("储位 %s 已删除"), stCode));
            return new RedirectPage(this, "FrmStorageRegion.modify");
        }
    }

    /**
     * Handles the client-side save from modify. The posted data parameter is parsed as JSON into a
     * DataSet and sent unchanged to modifyStorageRegion. The buffered st_code_, parent_code_ and
     * cw_code_ are only checked for presence and are not merged into the data. The reply is the
     * ResultMessage printed to the response, and the method returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.modify")) {
            // buff.getString reads only the buffer; request parameters play no part in these
            // checks.
            String stCode = buff.getString("st_code_");
            String parentCode = buff.getString("parent_code_");
            String cwCode = buff.getString("cw_code_");
            if (Utils.isEmpty(stCode)) {
                rm.setMessage(Lang.as("储位不能为空！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isEmpty(parentCode)) {
                rm.setMessage(Lang.as("上级储位不能为空！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isEmpty(cwCode)) {
                rm.setMessage(Lang.as("仓别不能为空！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = StockServices.SvrStorageRegion.modifyStorageRegion.callLocal(this, dataSet);
            // setResult(true) is called only on success; on failure only the service message is
            // set.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else
                rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Shows one child region and lets its max stock be changed. On a submitted Save it writes that
     * value through modifyStorageRegion; otherwise it lists the parts held in the child through
     * searchStoragePart. It works with two sets of codes: the snake-case ones in the shared
     * buffer, which name the region open in modify (the parent), and the camelCase ones from
     * modify's row link, which name the child.
     */
    public IPage modifyBody() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.modify", Lang.as("修改库别储位"));
        header.setPageTitle(Lang.as("库别储位详情"));
        jspPage.addScriptFile("js/modifyDocument-7.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.modify")) {
            // 获取参数
            String parCode = jspPage.getValue(buff, "parent_code_");
            String stCode = jspPage.getValue(buff, "st_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // childParentCode, childCwCode and childStCode come from the keys on modify's row
            // link. All three are required, and any blank one leads to a redirect to modify with
            // msg set.
            String childParentCode = jspPage.getValue(buff, "parentCode");
            String childCwCode = jspPage.getValue(buff, "cwCode");
            String childStCode = jspPage.getValue(buff, "stCode");
            if (Utils.isEmpty(childParentCode)) {
                buff.setValue("msg", Lang.as("上级储位不允许为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(childCwCode)) {
                buff.setValue("msg", Lang.as("仓别不允许为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(childStCode)) {
                buff.setValue("msg", Lang.as("储位不允许为空！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }

            ServiceSign svr1 = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this,//
                    DataRow.of(//
                            "parent_code_", childParentCode, //
                            "cw_code_", childCwCode, //
                            "st_code_", childStCode//
                    ));
            // A failed child search stays on this page with the message instead of redirecting.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setRecord(dataOut.current());
            jspPage.setSearchWaitingId(search.getId());

            // 添加数据到输入框
            AbstractField parField = new StringField(search, Lang.as("上级储位"), "ParentCode_", 4).setReadonly(true);
            search.current().setValue(parField.getField(), dataOut.getString("parent_code_"));
            AbstractField stField = new StringField(search, Lang.as("储位"), "StCode_", 6).setReadonly(true);
            search.current().setValue(stField.getField(), dataOut.getString("st_code_"));
            AbstractField cwField = new StringField(search, Lang.as("仓别"), "CwCode_", 6).setReadonly(true);
            search.current().setValue(cwField.getField(), dataOut.getString("cw_code_"));
            AbstractField stockField = new DoubleField(search, Lang.as("最大储量"), "MaxStock_", 6)
                    .setReadonly(false);
            search.current().setValue(stockField.getField(), dataOut.getDouble("max_stock_"));
            new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // A non-null result from readAll is treated as a submit and leads to the save below;
            // null falls through to the parts list.
            ButtonField submit = search.readAll();

            // 保存修改后的最大储量
            if (submit != null) {
                // The parent region is loaded with the buffered codes so the update can be sent as
                // a DataSet whose head holds the parent's values and whose rows hold the child.
                // Example: with A1 open in modify and child A1-01 entered as 150, the head is A1's
                // row and the copied A1-01 rows get max_stock_ 150 from the loop.
                ServiceSign svr2 = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this,//
                        DataRow.of(//
                                "parent_code_", parCode, //
                                "cw_code_", cwCode, //
                                "st_code_", stCode//
                        ));
                // elseThrow raises ServiceExecuteException if the parent lookup fails, so no
                // update is attempted.
                DataSet dataParent = svr2.elseThrow();
                DataSet dataIn = new DataSet();
                // The child rows from the earlier search become the body of the update set.
                dataIn.appendDataSet(dataOut, true);
                dataIn.head().copyValues(dataParent.current());
                dataIn.first();
                while (dataIn.fetch()) {
                    // The loop overwrites max_stock_ with the MaxStock_ the form read, not the
                    // child's stored value.
                    dataIn.setValue("max_stock_", search.current().getDouble("MaxStock_"));
                }
                ServiceSign svr = StockServices.SvrStorageRegion.modifyStorageRegion.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmStorageRegion.modify");
                }
                buff.setValue("msg", Lang.as("保存成功！"));
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }

            // Reached only on a plain visit: lists what is stored in the child, keyed by the
            // child's cw_code_ and st_code_.
            ServiceSign svr2 = StockServices.SvrStorageRegion.searchStoragePart.callLocal(this, //
                    DataRow.of(
                            "cw_code_", childCwCode, //
                            "st_code_", childStCode//
                    ));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 创建库别储位详情表单
            DataSet data = svr2.dataOut();
            // As in modify, the form record is switched to the head of this second result.
            search.setRecord(data.head());
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(data);
            grid.setId("grid");
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_");
            AbstractField col3 = new DoubleField(grid, Lang.as("当前储量"), "Num");
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            }

            // The msg check runs after the parts grid is built, so a message left in the shared
            // buffer appears here too and is then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Report of the current quantity per region, filtered by cw_code_ and st_code_, with its own
     * buffer key. Each quantity links to searchRegionDetail for that region.
     */
    public IPage countStorageRegion() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", Lang.as("库别储位维护"));
        header.setPageTitle(Lang.as("商品进出明细"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看对应储位的商品储量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.countStorageRegion")) {
            // 创建查询条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("FrmStorageRegion.countStorageRegion")
                    .templateId(this.getClass().getSimpleName() + "_countStorageRegion_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(//
                            formStyle.getString(Lang.as("仓别"), "cw_code_")//
                                    .dialog(new String[]{DialogConfig.showPartStockDialog()})//
                                    .readonly(true)//
                    )//
            );
            search.addBlock(//
                    formStyle.getCodeName(Lang.as("储位"), "st_code_", new String[]{DialogConfig.showStorageRegionDialog()}) //
            );
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取数据
            ServiceSign svr = StockServices.SvrStorageRegion.countStorageRegion.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("储位"), "st_code_", 4);
            StringField col2 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            StringField col3 = new StringField(grid, Lang.as("当前储量"), "sum_", 4);
            // The link passes st_code_ twice, once also as st_code__name, so the code-name field
            // on the detail page shows the code as its name. parent_code_ and cw_code_ narrow the
            // detail to the same place.
            col3.createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.searchRegionDetail");
                url.putParam("parent_code_", record.getString("parent_code_"));
                url.putParam("st_code_", record.getString("st_code_"));
                url.putParam("st_code__name", record.getString("st_code_"));
                url.putParam("cw_code_", record.getString("cw_code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists the movement lines for one region, with optional filters on searchText_, tb_ and
     * tb_no_. The region codes from the countStorageRegion link are read through getValue with
     * this page's buffer. They are preset into the search row before readAll, so a submitted
     * search can still change them.
     */
    public IPage searchRegionDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.countStorageRegion", Lang.as("商品进出明细"));
        header.setPageTitle(Lang.as("商品进出明细"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看对应储位的商品进出明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.searchRegionDetail")) {
            // 获取参数
            String stCode = jspPage.getValue(buff, "st_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            String parentCode = jspPage.getValue(buff, "parent_code_");

            // 创建查询条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmStorageRegion.searchRegionDetail").buffer(buff).dataRow(dataIn).strict(false);

            // Phones get the 默认隐藏 ordinal and the plain template; other clients get the 选择显示
            // ordinal and a template id ending in _pc. The ordinal is applied only to the tb_ and
            // tb_no_ blocks below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchRegionDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchRegionDetail_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // st_code__name is preset to the code itself, matching what the count link passes; no
            // separate name is looked up here.
            dataIn.setValue("cw_code_", cwCode).setValue("st_code_", stCode)
                    .setValue("st_code__name", stCode).setValue("parent_code_", parentCode);
            search.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(//
                            formStyle.getString(Lang.as("商品查询"), "searchText_")//
                    ));

            search.addBlock(//
                    formStyle.getString(Lang.as("仓别"), "cw_code_")//
                            .dialog(new String[]{DialogConfig.showPartStockDialog()})//
                            .readonly(true)//
            );
            search.addBlock(//
                    formStyle.getCodeName(Lang.as("储位"), "st_code_", new String[]{DialogConfig.showStorageRegionDialog()})//
            );
            search.addBlock(//
                    formStyle.getHiddenField(Lang.as("上级储位"), "parent_code_")//
            );
            // tb_ is a fixed choice list: the empty key stands for all, and AB and BC each map to
            // the label given beside them.
            search.addBlock(//
                    formStyle.getString(Lang.as("单别"), "tb_").toMap("", Lang.as("全部")).toMap("AB", Lang.as("进货单")).toMap("BC", Lang.as("销售单"))//
            ).display(display);
            search.addBlock(//
                    formStyle.getString(Lang.as("异动单号"), "tb_no_")//
            ).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.SvrStorageRegion.searchRegionDetail.callLocal(this, //
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取数据
            DataSet dataOut = svr.dataOut();

            // 创建表单
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("异动单号"), "tb_no_");
            StringField col2 = new StringField(grid, Lang.as("单据日期"), "tb_date_", 4);
            StringField col3 = new StringField(grid, Lang.as("储位"), "st_code_", 4);
            StringField col4 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            StringField col6 = new StringField(grid, Lang.as("单位"), "unit_", 4);
            StringField col7 = new StringField(grid, Lang.as("数量"), "sum_", 4);
            if (getClient().isPhone()) {
                // The no-data block is added only on phones, and only when the result is empty.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Report of the total quantity per parent region, using the same two filters as
     * countStorageRegion but its own buffer key. Each total links to searchRegionSummary.
     */
    public IPage countParentRegion() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", Lang.as("库别储位维护"));
        header.setPageTitle(Lang.as("商品进出汇总"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看对应上级储位的商品总存储量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.countParentRegion")) {
            // 创建查询条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmStorageRegion.countParentRegion").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_countParentRegion_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(//
                            formStyle.getString(Lang.as("仓别"), "cw_code_")//
                                    .dialog(new String[]{DialogConfig.showPartStockDialog()})//
                                    .readonly(true)//
                    )//
            );
            search.addBlock(//
                    formStyle.getCodeName(Lang.as("储位"), "st_code_", new String[]{DialogConfig.showStorageRegionDialog()}) //
            );
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.SvrStorageRegion.countParentRegion.callLocal(this, //
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取数据
            DataSet dataOut = svr.dataOut();

            // 创建表单
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("储位"), "st_code_", 4);
            StringField col2 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            StringField col3 = new StringField(grid, Lang.as("当前储量"), "sum_", 4);
            // The summary link carries the region as the parent, and the warehouse, so the summary
            // covers every region under it.
            col3.createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.searchRegionSummary");
                url.putParam("parent_code_", record.getString("st_code_"));
                url.putParam("cw_code_", record.getString("cw_code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists the parts and quantities under one parent region. cw_code_ and parent_code_ come from
     * the countParentRegion link through getValue and are placed in the search row before readAll.
     * parent_code_ travels in a hidden block, so it stays in the search without being shown.
     * Example: clicking the total on the row st_code_=A1, cw_code_=W1 opens this page with
     * parent_code_=A1 and cw_code_=W1, and the service receives both together with any searchText_
     * or st_code_ entered.
     */
    public IPage searchRegionSummary() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.countParentRegion", Lang.as("商品进出汇总"));
        header.setPageTitle(Lang.as("商品进出汇总"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看对应储位的商品储量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.searchRegionSummary")) {
            // 获取参数
            String cwCode = jspPage.getValue(buff, "cw_code_");
            String parentCode = jspPage.getValue(buff, "parent_code_");

            // 创建查询条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmStorageRegion.searchRegionSummary").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchRegionSummary_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(//
                    new SsrFormStyleExtends().getCustomSearchButton(//
                            formStyle.getString(Lang.as("商品查询"), "searchText_")//
                    ));

            search.addBlock(//
                    formStyle.getString(Lang.as("仓别"), "cw_code_")//
                            .dialog(new String[]{DialogConfig.showPartStockDialog()})//
                            .readonly(true)//
            );
            // Only needs to be set before readAll and the service call, so the warehouse from the
            // link is in place when the search row is read and sent.
            dataIn.setValue("cw_code_", cwCode);
            search.addBlock(//
                    formStyle.getCodeName(Lang.as("储位"), "st_code_", new String[]{DialogConfig.showStorageRegionDialog()})//
            );
            search.addBlock(//
                    formStyle.getHiddenField(Lang.as("上级储位"), "parent_code_")//
            );
            dataIn.setValue("parent_code_", parentCode);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.SvrStorageRegion.searchRegionSummary.callLocal(this, //
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取数据
            DataSet dataOut = svr.dataOut();

            // 创建表单
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("储位"), "st_code_", 4);
            StringField col2 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            StringField col4 = new StringField(grid, Lang.as("单位"), "unit_", 4);
            StringField col5 = new StringField(grid, Lang.as("当前储量"), "sum_", 4);
            // As in searchRegionDetail, an empty result adds the no-data block only on phones.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Hands every funcId unchanged to callDefault; no action of this form is routed specially.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
