/*
 * Lists, adds, edits and deletes receive/dispatch categories through the SvrReceiveDispatch
 * finance service. execute builds a search form and a grid whose row links lead to modify and
 * delete, and its footer button leads to append. append, modify and delete write a result message
 * into a per-user memory buffer and then redirect back to execute, which shows that message once
 * and clears it. append and modify first render their form and call the service only when the
 * request carries a non-empty "opera" parameter. The three tag columns and fields take their
 * captions from a service head and are shown only when that head supplies a label.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;

@Webform(module = "TStock", name = "收发类别档案", group = MenuGroupEnum.基本设置)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class FrmReceiveDispatch extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("收发类别档案"));

        // All four handlers open the buffer with the same key (user code plus
        // "FrmReceiveDispatch"), so a message stored by append, modify or delete before their
        // redirect is found here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmReceiveDispatch"})) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            // The search form collects its values into dataIn and is bound to the shared buffer,
            // and search.dataRow() later hands those values to the search service.
            search.action("FrmReceiveDispatch").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            // The type filter offers an empty value for all, "0" for receive and "1" for dispatch,
            // and whichever value is selected goes to the service as type_.
            search.addBlock(formStyle.getString(Lang.as("对象类型"), "type_").toMap("", Lang.as("所有"))
                    .toMap("0", Lang.as("收")).toMap("1", Lang.as("发")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The filled search row is the service filter; on failure the service message is shown
            // and no grid is built.
            ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataRow headOut = dataOut.head();
            // 生成表格界面
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            StringField codeCol = new StringField(grid, Lang.as("收发类别编码"), "code_", 6);
            StringField nameCol = new StringField(grid, Lang.as("收发类别名称"), "name_", 6);
            RadioField typeCol = new RadioField(grid, Lang.as("收发类别"), "type_", 6);
            typeCol.add(ReceiveDispatchEntity.ReceiveDispatchEnum.values());
            // Each tag column uses the head's label as its caption and gets width 4 only when the
            // head has a value for that tag, otherwise 0; for example, a head with only tag1_ set
            // gives tag1 width 4 while tag2 and tag3 get width 0.
            StringField tag1Col = new StringField(grid, headOut.getString("tag1_"), "tag1_", headOut.hasValue("tag1_") ? 4 : 0);
            StringField tag2Col = new StringField(grid, headOut.getString("tag2_"), "tag2_", headOut.hasValue("tag2_") ? 4 : 0);
            StringField tag3Col = new StringField(grid, headOut.getString("tag3_"), "tag3_", headOut.hasValue("tag3_") ? 4 : 0);
            StringField remarkCol = new StringField(grid, Lang.as("备注"), "remark_", 8);

            // Both operation columns bind to field "fdDelete" and differ only in caption and
            // target; each link carries the row's code_ so modify or delete can find the record.
            OperaField editCol = new OperaField(grid);
            editCol.setField("fdDelete").setValue(Lang.as("内容"));
            editCol.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmReceiveDispatch.modify");
                url.putParam("code_", record.getString("code_"));
            });

            OperaField deleteCol = new OperaField(grid);
            deleteCol.setField("fdDelete").setValue(Lang.as("删除"));
            deleteCol.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmReceiveDispatch.delete");
                url.putParam("code_", record.getString("code_"));
            });

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), "FrmReceiveDispatch.append");

            // On phones the grid is arranged in explicit lines that pair columns, and a no-data
            // placeholder is added when the result set is empty.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(itField, codeCol);
                grid.addLine().addItem(nameCol, typeCol).setTable(true);
                grid.addLine().addItem(tag1Col, tag2Col).setTable(true);
                grid.addLine().addItem(tag3Col).setTable(true);
                grid.addLine().addItem(remarkCol).setTable(true);
            }

            // 操作反馈
            String msg = jspPage.getValue(buff, "msg");
            // Clearing the message after showing it keeps a later reload of the list from
            // displaying it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage append() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmReceiveDispatch"})) {
            // Tag captions come from the enabled-field definitions for TCode_ "receive_dispatch";
            // getHeadOutElseThrow raises when that call yields no head, so the page is not built.
            DataRow headOut = AdminServices.SvrSalaryFuncColDefine.getEnableFields
                    .callLocal(this, DataRow.of("TCode_", "receive_dispatch"))
                    .getHeadOutElseThrow();
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmReceiveDispatch.append");
            search.setId("FrmReceiveDispatch");

            new StringField(search, Lang.as("收发类别名称"), "name_");
            OptionField ofObjType = new OptionField(search, Lang.as("收发类别"), "type_");
            ofObjType.put("0", Lang.as("收"));
            ofObjType.put("1", Lang.as("发"));
            // A tag field whose label is absent from the head stays in the form but is hidden.
            new StringField(search, headOut.getString("tag1_"), "tag1_").setHidden(!headOut.hasValue("tag1_"));
            new StringField(search, headOut.getString("tag2_"), "tag2_").setHidden(!headOut.hasValue("tag2_"));
            new StringField(search, headOut.getString("tag3_"), "tag3_").setHidden(!headOut.hasValue("tag3_"));
            new StringField(search, Lang.as("备注"), "remark_");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            // The add button submits the form by script, passing its id and the value 'add'.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));

            // On the first visit "opera" is missing or empty, so only the blank form is returned;
            // a submitted form carries it and goes on to the service call.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The form's current row, filled by readAll from the request, is sent as the new
            // record; a failure keeps the user on the form and shows the service message.
            ServiceSign svr = FinanceServices.SvrReceiveDispatch.append.callLocal(header, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // The success message is buffered before the redirect so that execute can display it.
            buff.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmReceiveDispatch");
        }
    }

    /**
     * delete renders no page of its own: on success or failure it only buffers a message and
     * redirects to the list.
     */
    public IPage delete() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmReceiveDispatch"})) {
            String code = getRequest().getParameter("code_");
            // The code_ request parameter is passed to the service exactly as received.
            ServiceSign svrDelete = FinanceServices.SvrReceiveDispatch.delete.callLocal(this, DataRow.of("code_", code));
            if (svrDelete.isFail()) {
                buff.setValue("msg", svrDelete.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmReceiveDispatch");
        }
    }

    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmReceiveDispatch"})) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmReceiveDispatch.modify");
            search.setId("FrmReceiveDispatch");

            String code = getRequest().getParameter("code_");
            // A missing or empty code stops before any service call.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage(Lang.as("收发编码不允许为空！"));
                return jspPage;
            }

            // The search service is reused with only code_ as its filter; its current row fills
            // the form, and its head supplies the tag labels.
            ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(this, DataRow.of("code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow headOut = dataOut.head();
            // Attaching the stored row lets the fields open showing the record's current values.
            search.setRecord(dataOut.current());

            StringField codeField = new StringField(search, Lang.as("收发类别编码"), "code_");
            // The code is read-only because it identifies the record being modified and is sent
            // along with the edited values.
            codeField.setReadonly(true);
            new StringField(search, Lang.as("收发类别名称"), "name_");
            OptionField ofObjType = new OptionField(search, Lang.as("收发类别"), "type_");
            ofObjType.put("0", Lang.as("收"));
            ofObjType.put("1", Lang.as("发"));
            new StringField(search, headOut.getString("tag1_"), "tag1_").setHidden(!headOut.hasValue("tag1_"));
            new StringField(search, headOut.getString("tag2_"), "tag2_").setHidden(!headOut.hasValue("tag2_"));
            new StringField(search, headOut.getString("tag3_"), "tag3_").setHidden(!headOut.hasValue("tag3_"));
            new StringField(search, Lang.as("备注"), "remark_");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            // The save button uses the same submit script and 'add' value as append.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'add')", search.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The whole current record, including code_, goes to the modify service; on failure
            // the user stays on the form with the service message.
            ServiceSign svrModify = FinanceServices.SvrReceiveDispatch.modify.callLocal(header, search.current());
            if (svrModify.isFail()) {
                jspPage.setMessage(svrModify.dataOut().message());
                return jspPage;
            }

            buff.setValue("msg", Lang.as("修改成功！"));
            return new RedirectPage(this, "FrmReceiveDispatch");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
