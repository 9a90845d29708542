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
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * Deletes one detail line of the document held in the modify page's buffer. The response is
     * always a ResultMessage with result true, even when the service fails; only the message text
     * tells success from failure, so the caller must read the message.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
        // The buffer key is the modify page's URL, so tbNo is shared with the modify page for the
        // same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            var svr = ManufactureServices.TAppTranBA.deleteBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail())
                rm.setMessage(svr.message());
            else
                rm.setMessage(Lang.as("删除成功！"));
        }
        // Result is set to true whether or not the delete succeeded.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        // Returning null tells the framework the response body has already been written here.
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("修改单身"));

        // These corporate options are read once, before the anonymous builder runs, and then used
        // by its callbacks.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        return new BuildModifyRecord() {
            int status = 0;

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                // Status is saved so that both the page script and initRight can check it; the
                // material-replacement link appears only when status is 0.
                status = headIn.getInt("Status_");

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode((html) -> html.println("page_main(%s);", status));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    // The spec is added after a full-width comma only when it is not empty.
                    if (!"".equals(spec)) {
                        descSpec = descSpec + "，" + spec;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new DoubleField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(form, Lang.as("件数"), "Num1_")
                        .setOninput(String.format("Num1_oninput('%s')", TFrmTranBA.this.getCorpNo()))
                        .setReadonly(!showNum1);
                new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true).setOnclick("this.select()")
                        .setOninput("Num_oninput()");
                // The warehouse column is shown only when warehouse control on detail lines is
                // enabled.
                if (cwctrl)
                    new StringField(form, Lang.as("仓别"), "CWCode_").setReadonly(true)
                            .setDialog(DialogConfig.showPartStockDialog());
                new DoubleField(form, Lang.as("仓存量"), "CurStock_", 4).setReadonly(true);
                new StringField(form, Lang.as("备注"), "Remark_");
                new StringField(form, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
                new StringField(form, Lang.as("订序"), "OrdIt_").setReadonly(true);
                new StringField(form, Lang.as("派工单号"), "WKNo_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("材料替换"))
                            .setSite(TFrmTranBA.this.getTranBAUrl("replacePartCode"));
                }
            }

        }.build(jspPage, this, getId(), "TAppTranBA.download", "TAppTranBA_modify");
    }

    /**
     * Shows the replacement candidates for one detail line of the current document. It reads tbNo
     * and it from the modify page's buffer and keeps its own state, partCode and msg, under its
     * own URL key.
     */
    public IPage replacePartCode() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getTranBAUrl("modifyBody"), Lang.as("修改单身"));
        header.setPageTitle(Lang.as("材料替换"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前料号可替换的材料进行替换"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("替换"), "javascript:submitForm('form2')");
        footer.addButton(Lang.as("增加"), getTranBAUrl("selectReplaceProduct"));
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("replacePartCode"))) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
                jspPage.addScriptFile("js/report/TFrmPurPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    // Changing the warehouse resubmits the search form, which reloads the
                    // replacement list for that warehouse.
                    html.print("$('#CWCode_').on('change',()=>submitForm('form1'));");
                });
                String tbNo = jspPage.getValue(buffM, "tbNo");
                String it = jspPage.getValue(buffM, "it");
                var svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet data = svr.dataOut();
                DataRow record = new DataRow();
                // The detail line is looked up by the "it" value stored in the modify page's
                // buffer; if the line is missing, the page shows a message and stops instead of
                // building an empty form.
                if (data.locate("It_", it)) {
                    record = data.current();
                    // The part code is saved in this page's buffer so that selectReplaceProduct
                    // can read it and send it on to appendReplacePartCode.
                    buff.setValue("partCode", record.getString("PartCode_"));
                    // 校验订单号是否为空
                    if (Utils.isEmpty(record.getString("OrdNo_"))) {
                        buffM.setValue("msg", Lang.as("订单号为空，不允许进行替换"));
                        return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
                    }
                } else {
                    jspPage.setMessage(String.format(Lang.as("没能找到it=%s的单身数据"), it));
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch(buff);

                new StringField(search, Lang.as("领料单号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("领料单序"), "It_").setReadonly(true);
                new StringField(search, Lang.as("主商品编号"), "Code_").setReadonly(true);
                new StringField(search, Lang.as("品名规格"), "Desc_").setReadonly(true);
                new DoubleField(search, Lang.as("需求数量"), "NeedNum_").setReadonly(true);
                new DoubleField(search, Lang.as("可替换数量"), "ReNum_").setReadonly(true);
                if (cwctrl) {
                    new OptionField(search, Lang.as("仓别"), "CWCode_").copyValues(
                            StockServices.TAppPartStock.GetDfPartCWList.callLocal(this).elseThrow().toMap("CWCode_",
                                    "CWCode_"));
                    // The warehouse defaults to the detail line's warehouse; on a resubmit,
                    // readAll below can override it with the posted value.
                    search.current().setValue("CWCode_", record.getString("CWCode_"));
                }
                search.current().setValue("TBNo_", tbNo);
                search.current().setValue("It_", it);
                search.current().setValue("Code_", record.getString("PartCode_"));
                search.current().setValue("Desc_", record.getString("Desc_") + " " + record.getString("Spec_"));
                search.current().setValue("NeedNum_", record.getDouble("Num_"));
                // The replaceable quantity starts equal to the required quantity, Num_ of the
                // detail line.
                search.current().setValue("ReNum_", record.getDouble("Num_"));

                search.getButtons();
                // readAll must run before the replacement search, because the search uses the
                // warehouse chosen on the form, which may differ from the line's own warehouse.
                search.readAll();
                var svr2 = StockServices.SvrPartReplace.search.callLocal(this, DataRow.of("PartCode_",
                        record.getString("PartCode_"), "Disable_", true, "CWCode_", search.current().getString("CWCode_")));
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr2.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction(getTranBAUrl("replace"));
                form2.addHidden("tbNo", tbNo);
                form2.addHidden("it", it);
                // choose and wpNo are passed straight through from this request to the replace
                // action, unchanged.
                form2.addHidden("choose", getRequest().getParameter("choose"));
                form2.addHidden("wpNo", getRequest().getParameter("wpNo"));

                DataGrid grid = jspPage.createGrid(form2, dataOut);

                ItField it9 = new ItField(grid);
                StringField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2);
                fdSelect.setAlign("center").setShortName("");
                // Each checkbox value is the replacement part code followed by a backtick and 0,
                // so whatever reads checkBoxName must split on the backtick.
                fdSelect.createText((record9, html) -> html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`0\"/>", record9.getString("RePartCode_")));

                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col2 = new StringField(grid, Lang.as("类别"), "Class", 6);
                col2.createText((record2, html) -> {
                    if (!Utils.isEmpty(record2.getString("Class3_")))
                        html.print("%s-%s-%s", record2.getString("Class1_"), record2.getString("Class2_"), record2.getString("Class3_"));
                    else if (!Utils.isEmpty(record2.getString("Class2_")))
                        html.print("%s-%s", record2.getString("Class1_"), record2.getString("Class2_"));
                    else
                        html.print("%s", record2.getString("Class1_"));
                });
                new StringField(grid, "RePartCode_", "RePartCode_");
                StringField col3 = new StringField(grid, Lang.as("品名规格"), "RePartCode", 12);
                col3.createText((record1, html) -> {
                    UrlRecord ur = new UrlRecord();
                    ur.setSite("PartInfo");
                    ur.putParam("code", record1.getString("RePartCode_"));
                    ur.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", ur.getUrl(), ur.getTarget(),
                            record1.getString("ReDesc_"), record1.getString("ReSpec_"));
                });

                StringField col4 = new StringField(grid, Lang.as("单位"), "ReUnit_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("当前库存"), "Stock_");
                DoubleField col5 = new DoubleField(grid, Lang.as("替换数量"), "ReplaceNum_");
                col5.setReadonly(false);
                col5.getEditor().setOnUpdate("changeReplaceNum()");
                if (getClient().isPhone()) {
                    // On phones each row is laid out as four stacked lines with a custom text
                    // input, because the default editor is not used in this layout; on other
                    // clients the grid keeps its plain column order.
                    col5.createText((rs, html) -> {//输入框自定义
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'"
                                + "data-num_='%s' oninput='changeReplaceNum_phone(this)' />";
                        html.println(input, col5.getField(), rs.getString(col5.getField()), rs.getString("RePartCode_"));
                    });
                    grid.addLine().addItem(fdSelect, it9, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }

                // 显示预设消息
                String msg = jspPage.getValue(buff, "msg");
                // The message is shown only once: it is cleared from the buffer after being
                // displayed.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    /**
     * Lists products that can be added as replacements for the part code stored by
     * replacePartCode; the chosen codes are posted to appendReplacePartCode.
     */
    public IPage selectReplaceProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getTranBAUrl("replacePartCode"), Lang.as("材料替换"));
        header.setPageTitle(Lang.as("增加可替换材料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择替换商品信息"));

        try (MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("replacePartCode"))) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    getTranBAUrl("selectReplaceProduct"))) {
                String partCode = jspPage.getValue(buffR, "partCode");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");

                jspPage.addScriptCode(html -> html.print("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(getTranBAUrl("selectReplaceProduct")).buffer(buff).dataRow(dataIn).strict(false);

                // On phones the brand and stock filters are hidden by default; on other clients
                // they can be chosen, and a separate template id is used.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search_pc");
                }

                // 搜索区
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // Caps the search at 500 records; this value is the default before readAll applies
                // the submitted form values.
                dataIn.setValue("maxRecord", 500);
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "maxRecord"));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                        .dialog(new String[]{DialogConfig.showProductClassDialog()})
                        .placeholder(Lang.as("请点击选择大类")).readonly(true));
                search.addBlock(formStyle.getBoolean(Lang.as("库存大于零"), "stock")).display(display);
                search.loadConfig(this);
                // readAll reads the request using the "submit" key and must come after loadConfig
                // so the submitted values are what the search service receives.
                search.readAll(getRequest(), "submit");

                var svr = StockServices.SvrPartReplace.searchPartinfo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction(getTranBAUrl("appendReplacePartCode"));
                // The base part code is sent along so appendReplacePartCode knows which part the
                // new replacements belong to.
                form2.addHidden("partCode", partCode);

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                CustomField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", record.getString("PartCode_")));

                ItField it9 = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                StringField col2 = new StringField(grid, Lang.as("类别"), "Class", 6);
                col2.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_")))
                        html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                                record.getString("Class3_"));
                    else if (!Utils.isEmpty(record.getString("Class2_")))
                        html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                    else
                        html.print("%s", record.getString("Class1_"));
                });
                StringField col3 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col6 = new DoubleField(grid, Lang.as("库存"), "Stock_");
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it9, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }

                // 显示预设消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

        }

        return jspPage;
    }

}
