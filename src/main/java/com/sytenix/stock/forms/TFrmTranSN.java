/*
 * Web pages for stock-preparation documents. They cover a filtered list, creation from checked
 * sales orders, a detail page for logistics data, closing or reopening, voiding, merging sales
 * orders in or out, barcode and logistics printing, Excel import of freight and waybill numbers,
 * and list export. Each action passes its outcome to the page it redirects to through a per-user
 * MemoryBuffer named after a form ("TFrmTranSN", "TFrmTranSN.appendTranSN", "TFrmTranSN.modify" or
 * "FrmSendPrint"). It stores "msg" there, and the target page shows that message once and clears
 * it. Voiding, closing and saving take the document number from the "sbNo" value of the
 * "TFrmTranSN.modify" buffer, not from their own parameters. All data work goes to local services,
 * called by name through LocalService or through StockServices signs.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Spring prototype scope gives each lookup its own form instance, so request state never leaks
 * between users. Every entry point needs the sell.stock.out.scanner permission, the same key the
 * PassportRecord checks below use.
 */
@Webform(module = "TStock", name = "备货单", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmTranSN extends CustomForm {

    /**
     * Builds the list page. It fills the search form with defaults, overlays saved and posted
     * values, and runs FrmTranSN_search with a copy of the result. It then renders the grid, adds
     * export and import links, and shows any pending message another action left in the
     * "TFrmTranSN" buffer.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("备货单"));

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // Each registered plugin may add its own items to the footer before this page adds its own
        // button.
        List<Plugin_TFrmTranSN_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranSN_execute.class);
        pluginsList.forEach(item -> item.execute_addFooter(footer));

        // 左边栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The passport is evaluated for the same permission key as the class, so the "增加单据" footer
        // button appears only for users with append rights.
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.scanner");
        // 备货单管理
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("备货单管理"));

        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmTranSN.appendTranSN");
        }

        // 创建本地缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSN")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.print("trCheck();");
            });

            // Only for one fixed company code, a hidden panel with three invoice buttons is added.
            // Each button posts the checked rows to exportInvoiceYM with a different choose/type
            // pair, so it works together with the checkbox column added further down under the
            // same condition.
            if ("194008".equals(this.getCorpNo())) {
                jspPage.addScriptFile("js/stock/sn/TFrmTranSN_modify.js");
                jspPage.appendContent((html) -> {
                    html.println("<div id='createSN' style='display: none;'>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<p style='color:red;' id='checkBAMsg'></p>");
                    html.println(
                            "<button onclick='submitSN(\"TFrmTranSN.exportInvoiceYM?choose=false\")'>打印发票YM(CI)</button>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<p style='color:red;' id='checkBAMsg'></p>");
                    html.println(
                            "<button onclick='submitSN(\"TFrmTranSN.exportInvoiceYM?choose=true&type=NINGBO\")'>打印发票YM(NINGBO)</button>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<p style='color:red;' id='checkBAMsg'></p>");
                    html.println(
                            "<button onclick='submitSN(\"TFrmTranSN.exportInvoiceYM?choose=true&type=SHANGHAI\")'>打印发票YM(SHANGHAI)</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());

            // The values set on dataIn below are the starting values. With strict(false) the form
            // binds to this row, and later buffer and request values are read over it.
            DataRow dataIn = new DataRow();
            search.action("TFrmTranSN") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false);
            // 是否要隐藏选择查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // Defaults are a number filter of "SN*", today as both ends of the packing date range,
            // ScanStatus_ "-2" and Status_ "" (both "all" in the option maps below), and at most
            // 500 rows.
            dataIn.setValue("TBNo_", "SN*") //
                    .setValue("TBDate_From", new FastDate()) //
                    .setValue("TBDate_To", new FastDate()) //
                    .setValue("ScanStatus_", "-2") //
                    .setValue("Status_", "") //
                    .setValue("MaxRecord_", 500);

            // The document-number field and the MaxRecord_ row limit are combined with the search
            // button into one block, so the number box stays visible even when other blocks are
            // hidden.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle
                            .getString(Lang.as("备货单号"), "TBNo_")
                            .autofocus(true), "MaxRecord_"));

            search.addBlock(formStyle
                    .getDateRange(Lang.as("装箱日期"), "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}") //
            );
            search.addBlock(formStyle //
                    .getCodeName(Lang.as("制单人员"), "AppUser_", //
                            new String[]{DialogConfig.showUserDialog()})) //
                    .display(display);
            search.addBlock(formStyle
                    .getDateRange(Lang.as("备货日期"), "TScanDate_From", "TScanDate_To") //
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")) //
                    .display(display);
            // 客户代码
            search.addBlock(formStyle
                    .getCodeName(Lang.as("搜索客户"), "CusCode_", //
                            new String[]{DialogConfig.showCusDialog()}) //
                    .placeholder(Lang.as("请点击获取客户"))) //
                    .display(display);
            // 备货状态
            search.addBlock(formStyle //
                    .getString(Lang.as("备货状态"), "ScanStatus_") //
                    .toMap("-2", Lang.as("全部状态")) //
                    .toMap("0", Lang.as("不需备货")) //
                    .toMap("1", Lang.as("等待备货")) //
                    .toMap("2", Lang.as("备货当中")) //
                    .toMap("3", Lang.as("备货完成")) //
                    .toMap("4", Lang.as("备货结案"))) //
                    .display(display);
            // 单据状态
            search.addBlock(formStyle //
                    .getString(Lang.as("单据状态"), "Status_") //
                    .toMap("", Lang.as("全部状态")) //
                    .toMap("1", Lang.as("生效状态")) //
                    .toMap("-1", Lang.as("作废状态"))) //
                    .display(display);

            // 销售单号
            search.addBlock(formStyle.getString(Lang.as("销售单号"), "BCNo_")) //
                    .display(display);
            // 管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            // 商品搜索
            search.addBlock(formStyle.getString(Lang.as("商品搜索"), "PartCode_"));

            // 发货仓别
            search.addBlock(formStyle //
                    .getString(Lang.as("发货仓别"), "WHCode_") //
                    .dialog(new String[]{DialogConfig.showPartStockDialog()}) //
                    .placeholder(Lang.as("请点击获取发货仓别"))) //
                    .display(display);

            search.loadConfig(this);
            // "submit" is the button name readAll looks for in the request. The return value is
            // not used here, because the list query runs on every visit.
            search.readAll(this.getRequest(), "submit");
            // 开始查询
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // On failure the page shows only the service message and returns, so no grid, export
            // link or pending buffer message is rendered.
            ServiceSign svr = StockServices.TAppTranSN.FrmTranSN_search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据列表

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The grid form posts the checked "items" checkboxes, one per document number, to
            // exportInvoiceYM when a button in the invoice panel submits it.
            form2.setAction("TFrmTranSN.exportInvoiceYM");

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            if ("194008".equals(this.getCorpNo())) {
                // The checkbox column exists only for the same company code as the invoice panel,
                // and its name "items" is what exportInvoiceYM reads.
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                        .setShortName("");
                fdSelect.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", ds.getString("TBNo_"));
                });
            }

            ItField it = new ItField(grid);

            // The number cell links to the detail page only when Status_ is 1 (effective in the
            // status filter above). Voided rows (-1) render without a link.
            TBNoField col1 = new TBNoField(grid, Lang.as("备货单号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                if (record.getInt("Status_") == 1) {
                    url.setSite("TFrmTranSN.modify");
                    url.putParam("sbNo", record.getString("TBNo_"));
                }
            });

            DateField col2 = new DateField(grid, Lang.as("备货日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");

            // The five labels are added in the same order as the ScanStatus_ codes 0 to 4 in the
            // search filter, from "不需备货" for 0 to "备货结案" for 4.
            RadioField col4 = new RadioField(grid, Lang.as("备货状态"), "ScanStatus_", 4);
            col4.setAlign("center");
            col4.add(Lang.as("不需备货"), Lang.as("等待备货"), Lang.as("备货当中"), Lang.as("备货完成"), Lang.as("备货结案"));
            StringField col6 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);

            DoubleField col8 = new DoubleField(grid, Lang.as("运货费用"), "Amount_", 4);

            // Two extra rows are shown under each record. Each begins with a placeholder cell so
            // that cell 1 is the first real field.
            AbstractGridLine line1 = grid.getLine(1);
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line1, "", "blank");
            new StringField(line2, "", "").createText((ds, html) -> {

            });

            StringField col7 = new StringField(line1, Lang.as("物流单号"), "FastMail_", 6);
            // The waybill cell spans as many columns as the master line has fields at this point.
            // For example, with the checkbox column present there are eight, so the waybill fills
            // the whole row width.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            StringField col5 = new StringField(line2, Lang.as("管理编号"), "ManageNo_", 6);
            // The management number and the remark each span three columns, so together with the
            // placeholder they fill the second extra row.
            line2.getCell(1).setColSpan(3);

            StringField col9 = new StringField(line2, Lang.as("备注"), "Remark_", 12);
            line2.getCell(2).setColSpan(3);

            // On phones the grid is regrouped into stacked lines, and the fields from management
            // number down are folded under the expander. The "no data" panel is added only for
            // phones with an empty result.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                ExpendField expender = new ExpendField(grid);
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
            }
            // 功能
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the search service just run, which
            // ties the XLS export to this query.
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到XLS")).setSite("TFrmTranSN.exportList");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 特殊功能
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setSite("TFrmTranSN.importExcel")
                    .setName(Lang.as("批次导入运费及运单号码"));
            // The message is cleared right after display, so a redirect message appears once and
            // does not return on the next refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Joins the checked document numbers into one string, each followed by a comma (checking A and
     * B gives "A,B,"). It then redirects to one report when choose is "false" and to the other,
     * with the type parameter, for any other value. With nothing checked it stores a prompt in the
     * list buffer and goes back to the list.
     */
    public IPage exportInvoiceYM() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSN")) {
            String[] items = getRequest().getParameterValues("items");
            String choose = getRequest().getParameter("choose");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要合并打印的备货单"));
                return new RedirectPage(this, "TFrmTranSN");
            }
            String sbNo = "";
            for (String item : items) {
                sbNo = sbNo + item + ",";
            }

            if ("false".equals(choose)) {
                return new RedirectPage(this, "Frm194008Report.exportInvoiceYM").put("sbNo", sbNo).put("choose",
                        choose);
            } else {
                return new RedirectPage(this, "Frm194008Report.exportInvoiceTwoYM").put("sbNo", sbNo).put("choose",
                        choose).put("type", getRequest().getParameter("type"));
            }
        }
    }

    /**
     * Page for choosing sales orders to prepare. Unlike the main list, the query runs only when
     * the search is submitted, a number is scanned into the footer box, or a page number is
     * requested. Otherwise the grid stays empty.
     */
    public IPage appendTranSN() {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranSN.class.getSimpleName(), Lang.as("备货单"));
        header.setPageTitle(Lang.as("登记备货单"));

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // The footer box "tbNo" is both the scan input (handled by scanTBNo on keypress) and the
        // check-all target. This matches the name of the row checkboxes that createTranSN reads.
        footer.setCheckAllTargetId("tbNo");

        StringField fdTBNo = new StringField(footer, Lang.as("快速作业"), "tbNo");
        fdTBNo.setPlaceholder(Lang.as("请输入销售单号"));
        fdTBNo.setOnclick("$(this).select()");
        fdTBNo.setAutofocus(true);
        footer.addButton(Lang.as("确认"), "javascript:submitForm('form2')");

        // 左边栏

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择要添加的销售单 "));

        // 创建本地缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.appendTranSN")) {
            jspPage.addScriptFile("js/stock/sn/TFrmTranSN_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("$('#tbNo').select();");
                html.println("$('#tbNo').keypress(scanTBNo);");
            });

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            search.action("TFrmTranSN.appendTranSN") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false);
            // 是否要隐藏选择查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_appendTranSN_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_appendTranSN_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // The default date range is the whole current month, from its first to its last day.
            // Status_ "-2" means all states in the option map below.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate()) //
                    .setValue("TBDate_To", new FastDate().toMonthEof().getDate()) //
                    .setValue("Status_", "-2") //
                    .setValue("MaxRecord_", 500);

            // 销售单号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("销售单号"), "TBNo_"), "MaxRecord_"));

            // 装箱日期
            search.addBlock(formStyle
                    .getDateRange(Lang.as("装箱起始"), "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}") //
            );
            //收货客户
            search.addBlock(formStyle //
                    .getCodeName(Lang.as("收货客户"), "RecCode_", //
                            new String[]{DialogConfig.showCusDialog()}) //
                    .placeholder(Lang.as("请点击获取客户"))) //
                    .display(display);

            // 管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

            // 发货仓别
            search.addBlock(formStyle //
                    .getString(Lang.as("发货仓别"), "WHCode_") //
                    .dialog(new String[]{DialogConfig.showPartStockDialog()}) //
                    .placeholder(Lang.as("请点击获取发货仓别"))) //
                    .display(display);

            // 备货状态
            search.addBlock(formStyle //
                    .getString(Lang.as("备货状态"), "Status_") //
                    .toMap("-2", Lang.as("所有状态")) //
                    .toMap("0", Lang.as("未备货")) //
                    .toMap("1", Lang.as("已备货"))) //
                    .display(display);
            search.loadConfig(this);
            boolean button = search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();

            String tbNo = this.getRequest().getParameter("tbNo");
            String pageNo = this.getRequest().getParameter("pageno");
            // A page-number request counts as a query, so moving between result pages runs the
            // search again instead of showing an empty grid.
            if (button || (tbNo != null && !"".equals(tbNo)) || (pageNo != null && !"".equals(pageNo))) {
                LocalService svr = new LocalService(this, "TAppTranSN.Search_TranSN1");
                DataRow headIn = svr.dataIn().head();
                // A scanned number takes priority: only TBNo_ is sent, and every other filter on
                // the form is ignored.
                if (tbNo != null && !"".equals(tbNo)) {
                    headIn.setValue("TBNo_", tbNo);
                } else {
                    headIn.copyValues(search.dataRow());
                }

                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                dataOut = svr.dataOut();
            }

            // 数据列表

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.setAction("TFrmTranSN.createTranSN");

            DataGrid grid = jspPage.createGrid(acform, dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                    .setShortName("");
            // When the search form holds a sales-order number, every row is rendered pre-checked,
            // so confirming immediately creates a document from the matched orders.
            select.createText((ds, html) -> {
                if (!"".equals(search.dataRow().getString("TBNo_"))) {
                    html.print("<input type=\"checkbox\" name=\"tbNo\" value=\"%s\"/ checked='checked'>",
                            ds.getString("TBNo_"));
                } else {
                    html.print("<input type=\"checkbox\" name=\"tbNo\" value=\"%s\"/>", ds.getString("TBNo_"));
                }
            });

            ItField it = new ItField(grid);

            TBNoField col1 = new TBNoField(grid, Lang.as("销售单号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            // SBNo_ holds the preparation document an order already belongs to. createTranSN uses
            // it to open that document instead of creating a new one.
            StringField col3 = new StringField(grid, Lang.as("备货批号"), "SBNo_", 6);
            col3.createText((ds, html) -> {
                html.println("<font color='#FFCC00'>%s</font>", ds.getString("SBNo_"));
            });

            CusField col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            CusField col5 = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName_");
            UserField col6 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");
            StringField col7 = new StringField(grid, Lang.as("发货仓别"), "WHCode_", 4);
            StringField col8 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

            // The two placeholders take the first two cells of the extra row, so cells 2 and 3 are
            // the logistics company and waybill number.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "").createText((ds, html) -> {
            });
            new StringField(line1, "", "").createText((ds, html) -> {
            });
            StringField col9 = new StringField(line1, Lang.as("物流公司"), "Logistics_", 2);
            col9.setReadonly(true);
            // The span is the master field count minus 7. With the ten fields added above
            // (checkbox, row number and eight data columns) the logistics cell spans 3 columns.
            line1.getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 7);

            StringField col10 = new StringField(line1, Lang.as("物流单号"), "FastMail_", 2);
            col10.setReadonly(true);
            line1.getCell(3).setColSpan(grid.getMasterLine().getFields().size());

            if (this.getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                grid.addLine().addItem(select, it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col10).setTable(true).setExpender(expender);
            } else {
                // On desktop the extra row is shown only when the company or the waybill number is
                // non-empty. Orders with neither take a single line.
                grid.setBeforeOutput(line -> {
                    String address = line.dataSet().getString("Logistics_");
                    String remark = line.dataSet().getString("FastMail_");
                    line.setVisible(!"".equals(address) || !"".equals(remark));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a preparation document from the checked orders. Each order is re-read through
     * Search_TranSN1, and every order must share the same SBNo_ and the same receiving customer.
     * If they already share a document, the user is sent to it. Otherwise one
     * ADDScanBCDAndUpdateBCSBNo call receives a row per order plus a head of comma-joined order,
     * management, logistics and waybill values.
     */
    public IPage createTranSN() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.appendTranSN")) {
            String[] tbNos = this.getRequest().getParameterValues("tbNo");
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请选择待扫描销售单号!"));
                return new RedirectPage(this, "TFrmTranSN.appendTranSN");
            }

            String recCode = "";
            String snNo = "";
            String bcNo = "";
            String manageNo = "";
            String logistics = "";
            String fastMail = "";
            // sl collects distinct receiving customers. It is non-empty after the first order,
            // which is what the SBNo_ capture below relies on.
            List<String> sl = new ArrayList<>();

            // One service object gathers a body row per order across the loop and is executed once
            // after all checks pass, so a rejected selection creates nothing.
            LocalService svr2 = new LocalService(this, "TAppTranSN.ADDScanBCDAndUpdateBCSBNo");
            for (String tbNo : tbNos) {
                LocalService svr1 = new LocalService(this, "TAppTranSN.Search_TranSN1");
                DataRow headIn = svr1.dataIn().head();
                headIn.setValue("TBNo_", tbNo);
                if (!svr1.exec()) {
                    buff.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmTranSN.appendTranSN");
                }

                DataSet dataOut = svr1.dataOut();
                // The first order fixes the expected SBNo_ (possibly empty). Every later order
                // must match it, so orders already in a document cannot be mixed with new ones.
                if (sl.isEmpty()) {
                    snNo = dataOut.getString("SBNo_");
                }
                if (!snNo.equals(dataOut.getString("SBNo_"))) {
                    buff.setValue("msg", Lang.as("有装箱单号的和没有装箱单号的不能一起选择！"));
                    return new RedirectPage(this, "TFrmTranSN.appendTranSN");
                }
                if (!sl.contains(dataOut.getString("RecCode_"))) {
                    sl.add(dataOut.getString("RecCode_"));
                }
                if ("".equals(recCode)) {
                    recCode = dataOut.getString("RecCode_");
                }
                // Values are joined with commas, and a value is skipped when the joined text
                // already contains it. Orders A, B, A give "A,B". The management, logistics and
                // waybill lists below follow the same rule.
                if ("".equals(bcNo)) {
                    bcNo = dataOut.getString("TBNo_");
                } else {
                    if (!bcNo.contains(dataOut.getString("TBNo_"))) {
                        bcNo = bcNo + "," + dataOut.getString("TBNo_");
                    }
                }

                if ("".equals(manageNo)) {
                    manageNo = dataOut.getString("ManageNo_");
                } else {
                    if (!manageNo.contains(dataOut.getString("ManageNo_"))) {
                        manageNo = manageNo + "," + dataOut.getString("ManageNo_");
                    }
                }

                if ("".equals(logistics)) {
                    logistics = dataOut.getString("Logistics_");
                } else {
                    if (!logistics.contains(dataOut.getString("Logistics_"))) {
                        logistics = logistics + "," + dataOut.getString("Logistics_");
                    }
                }

                if ("".equals(fastMail)) {
                    fastMail = dataOut.getString("FastMail_");
                } else {
                    if (!fastMail.contains(dataOut.getString("FastMail_"))) {
                        fastMail = fastMail + "," + dataOut.getString("FastMail_");
                    }
                }

                svr2.dataIn().append();
                svr2.dataIn().setValue("TBNo_", dataOut.getString("TBNo_"));
            }

            // The customer check runs after the loop, so an SBNo_ mismatch is reported before a
            // customer mismatch, even if the customer mismatch comes earlier in the selection.
            if (sl.size() > 1) {
                buff.setValue("msg", Lang.as("不同收货客户的销售单，不能合并备货！"));
                return new RedirectPage(this, "TFrmTranSN.appendTranSN");
            }

            // All checked orders already share a document, so the user is sent to it and svr2 is
            // never executed.
            if (!"".equals(snNo)) {
                return new RedirectPage(this, String.format("TFrmTranSN.modify?sbNo=%s", snNo));
            }

            if (!"".equals(bcNo)) {
                // The head's CusCode_ is filled with the receiving customer taken from the first
                // order, not with the ordering customer.
                svr2.dataIn().head().setValue("CusCode_", recCode);
                svr2.dataIn().head().setValue("BCNo_", bcNo);
                svr2.dataIn().head().setValue("ManageNo_", manageNo);
                svr2.dataIn().head().setValue("Logistics_", logistics);
                svr2.dataIn().head().setValue("FastMail_", fastMail);

                if (!svr2.exec()) {
                    buff.setValue("msg", Lang.as("有装箱单号的和没有装箱单号的不能一起选择！"));
                    return new RedirectPage(this, "TFrmTranSN.appendTranSN");
                }
            }
            // The new document number comes from the service's output head and is passed to the
            // detail page.
            snNo = svr2.dataOut().head().getString("SBNo_");

            return new RedirectPage(this, String.format("TFrmTranSN.modify?sbNo=%s", snNo));
        }
    }

    /**
     * Entry from a sales-order page for a single order. It reports problems in that page's
     * "TFrmTranBC.modify" buffer. On success it stores the order's search result as JSON under
     * "searchTranSN" in the creation buffer, then redirects to createTranSN with the number so the
     * same checks and creation apply.
     */
    public IPage bcCreateTranSN() {
        DataSet dataOut = new DataSet();
        String tbNo = this.getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBC.modify")) {
            if (tbNo == null || "".equals(tbNo)) {
                buff.setValue("msg", Lang.as("销售单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            LocalService svr = new LocalService(this, "TAppTranSN.Search_TranSN1");
            if (!svr.exec("TBNo_", tbNo)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            dataOut.appendDataSet(svr.dataOut(), true);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.appendTranSN")) {
            buff.setValue("searchTranSN", dataOut.json());
            return new RedirectPage(this, String.format("TFrmTranSN.createTranSN?tbNo=%s", tbNo));
        }
    }

    // 作废
    public IPage updateStatus() {
        // Voids the document whose number is held in the detail buffer. A failure goes back to the
        // detail page with the service message, and a success message goes to the list buffer
        // before returning to the list.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSN.modify");
                MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSN")) {
            String sbNo = jspPage.getValue(buffModify, "sbNo");
            if ("".equals(sbNo)) {
                jspPage.setMessage(Lang.as("缓存错误，找不到要修改的备货单号"));
                return jspPage;
            }

            LocalService svr = new LocalService(this, "TAppTranSN.change_Status");
            svr.dataIn().head().setValue("TBNo_", sbNo);
            if (!svr.exec()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            buffSearch.setValue("msg", String.format(Lang.as("单据【%s】作废成功！"), sbNo));
            return new RedirectPage(this, "TFrmTranSN");
        }
    }

    // 完成
    public IPage updateFinish() {
        // Runs a close action chosen by "type", read from the detail buffer: "0" reopens, "1"
        // closes normally and "2" forces closure, each with its own batch service. An empty result
        // is treated as success and returns to the detail page with a message. Any returned rows
        // are shown as per-document error information.
        UICustomPage jspPage = new UICustomPage(this);
        //head
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranSN.class.getSimpleName(), Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("修改备货单"));
        header.setPageTitle(Lang.as("执行结果"));
        // 左边栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("备货单执行备货结案结果，可点击详情链接查看详情！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.modify")) {
            jspPage.addScriptFile("js/stock/sn/TFrmTranSN_updateFinish.js");

            String type = jspPage.getValue(buff, "type");
            if ("".equals(type)) {
                buff.setValue("msg", Lang.as("执行类型不能为空！"));
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            String sbNo = jspPage.getValue(buff, "sbNo");
            if ("".equals(sbNo)) {
                buff.setValue("msg", Lang.as("缓存错误，找不到要修改的备货单号"));
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            String service = "";
            String msg = "";
            if ("0".equals(type)) {
                service = "TAppTranBC.batchfinish0";
                msg = Lang.as("反结案成功！");
            } else if ("1".equals(type)) {
                service = "TAppTranBC.batchfinish";
                msg = Lang.as("备货结案成功！");
            } else if ("2".equals(type)) {
                service = "TAppTranBC.batchfinish2";
                msg = Lang.as("强制结案成功！");
            }
            // One body row with SBNo_ is appended, not a head value, so the batch services receive
            // the document as a list entry.
            LocalService svr = new LocalService(this, service);
            svr.dataIn().append().setValue("SBNo_", sbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // No output rows means no document reported an error, so the matching success message
            // is stored and the user returns to the detail page.
            if (dataOut.eof()) {
                buff.setValue("msg", msg);
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("备货单号"), "SBNo_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("执行结果"), "ErrInfo_", 15);

            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("内容")).setShortName("");
            // On phones the link opens the unscanned-detail page directly. On desktop it calls
            // showDetail with the record number and the same address, from the script loaded
            // above.
            opera.createUrl((record, url) -> {
                String url1 = String.format("TFrmTranSN.check?sbNo=%s", record.getString("SBNo_"));
                if (this.getClient().isPhone()) {
                    url.setSite(url1);
                } else {
                    url.setSite(String.format("javascript:showDetail('%s','%s')", record.dataSet().recNo(), url1));
                }
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2);
            }
        }
        return jspPage;
    }

    /**
     * Shows the unscanned lines of the document given by the sbNo request parameter rather than
     * the buffer, so it works when opened from the result links in updateFinish.
     */
    public IPage check() {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranSN.class.getSimpleName(), Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("修改备货单"));
        header.setPageTitle(Lang.as("查看扫描明细"));

        String sbNo = this.getRequest().getParameter("sbNo");
        LocalService svr = new LocalService(this, "TAppTranBC.noscan_detail");
        svr.dataIn().head().setValue("SBNo_", sbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField it = new ItField(grid);

        StringField col1 = new StringField(grid, Lang.as("主销售单 "), "TBNo_", 4);
        col1.setAlign("center");

        DescSpecField col2 = new DescSpecField(grid,Lang.as("品名规格"),"PartCode_");
        col2.setShortName("").setWidth(10);

        DoubleField col3 = new DoubleField(grid, Lang.as("总出货量 "), "Num_");
        DoubleField col4 = new DoubleField(grid, Lang.as("已装箱数 "), "OutNum_");
        DoubleField col5 = new DoubleField(grid, Lang.as("未装箱数 "), "NoNum_");
        StringField col6 = new StringField(grid, Lang.as("存储位置 "), "CWCode_", 4);
        col6.setAlign("center");
        StringField col7 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 4);
        col7.setAlign("center");

        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col7).setTable(true);
            grid.addLine().addItem(col3, col6).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }

    /**
     * Detail page of one document. It loads the header and lines with Search_TranSN2 for the
     * buffered number, binds the header to an editable form and renders the lines and side panel.
     * Footer scanning links carry the current ScanStatus_.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranSN.class.getSimpleName(), Lang.as("备货单"));
        header.setPageTitle(Lang.as("备货单内容"));
        // 页脚
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("并入BC单"), "javascript:merge('add')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.modify")) {
            jspPage.addScriptFile("js/stock/sn/TFrmTranSN_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // The auto-save interval from TranAutoSave is passed to the page script, which
                // also positions the current row.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("trPosition();");
                html.println("initTran();");
            });

            String sbNo = jspPage.getValue(buff, "sbNo");
            if ("".equals(sbNo)) {
                jspPage.setMessage(Lang.as("缓存错误，找不到要修改的备货单号"));
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            initHeadField(search);// 初始化主档

            // The save button is a plain button, not a submit, so saving goes through the saveTran
            // script to saveData and does not trigger the submit branch below.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranSN.saveData',this)");
            // When readAll reports a submitted button, the document is voided before the data
            // query runs, so the page below reflects the state after the void.
            ButtonField submit = search.readAll();
            if (submit != null) {
                LocalService svr2 = new LocalService(this, "TAppTranSN.change_Status");
                svr2.dataIn().head().setValue("TBNo_", sbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据作废失败，原因：%s"), svr2.message()));
                } else {
                    jspPage.setMessage(Lang.as("单据作废成功"));
                }
            }

            ServiceSign svr3 = StockServices.TAppTranSN.Search_TranSN2.callLocal(this, DataRow.of("SBNo_", sbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            DataSet dataOut = svr3.dataOut();
            // The header fields added in initHeadField take their values from the head of the
            // loaded result.
            search.setRecord(dataOut.head());

            UrlRecord url1 = new UrlRecord();
            url1.setSite("TFrmPacking.scanning");
            url1.putParam("sbNo", sbNo);
            // Both scanning links pass the number and current scan status. The first also names
            // TFrmPacking.scanBCEnroll as its follow-up address.
            url1.putParam("scanStatus", dataOut.head().getString("ScanStatus_"));
            url1.putParam("url", "TFrmPacking.scanBCEnroll");
            footer.addButton(Lang.as("不分箱扫描"), url1.getUrl());

            UrlRecord url2 = new UrlRecord();
            url2.setSite("TFrmPacking");
            url2.putParam("sbNo", sbNo);
            url2.putParam("scanStatus", dataOut.head().getString("ScanStatus_"));
            footer.addButton(Lang.as("分箱扫描"), url2.getUrl());

            initBodyField(jspPage, dataOut); // 初始化明细
            initRightSide(jspPage, dataOut); // 初始化右侧
            // The hidden form holds sbNo and mergeBCNo, the two parameters that mergeAdd and
            // mergeDel read.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("  <form method='post' id='mergeForm'>");
                html.println("      <input type='hidden' name='sbNo' value='%s'/>", sbNo);
                html.println("      <div style='margin: 0.5em;'>");
                html.println("          %s<input type='text' id='mergeBCNo' name='mergeBCNo' required='required'>",
                        Lang.as("销售单号："));
                html.println("      </div>");
                html.println("      <div style='margin: 0.5em;'><button>%s</button></div>", Lang.as("确认"));
                html.println("  </form>");
                html.println("</div>");
            });

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Upload page for freight and waybill data that also handles two posted actions flagged in the
     * import head: template download and file import. On template download the response is written
     * by ImportExcel, so the method returns null instead of a page. Each uploaded file is read and
     * sent separately.
     */
    public IPage importExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);

        //head
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranSN.class.getSimpleName(), Lang.as("备货单"));
        header.setPageTitle(Lang.as("Excel导入"));

        //工作表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // 功能
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若销售单号栏位填写多个销售单，销售单中间需以中文的逗号隔开，否则导入失败"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranSN.importExcel");
            imp.init(this);

            // The flag names match the ids of the two buttons built above, which post "true" as
            // their data.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each row of imp.dataSet() stands for one uploaded file, and readFileData
                    // turns it into that file's rows. A failing file throws out of the loop, so
                    // later files are not imported while earlier ones remain.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shown one-based by adding 1 to err.getCol(), so an error in column
            // index 0 reads as column 1.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Copies the file's rows into a new DataSet and sends them in one batchImportFastMail call. A
     * service failure becomes a DataValidateException, which importExcel's general handler shows
     * as text.
     */
    private void excelAppend(DataSet data, UIForm form) throws DataValidateException {
        DataSet dataIn = new DataSet();
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }

        ServiceSign svr = StockServices.TAppTranSN.batchImportFastMail.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Fields are bound to the header record of Search_TranSN2. Logistics company and waybill
     * number are marked required, matching the checks saveData applies on save.
     */
    private void initHeadField(UIFormHorizontal search) {
        new StringField(search, Lang.as("备货单号"), "SBNo_").setReadonly(true);
        new StringField(search, Lang.as("单据日期"), "TBDate_")
                .createText((record, html) -> html.print(record.getFastDate("TBDate_").getDate())).setReadonly(true);
        new CodeNameField(search, Lang.as("收货客户"), "RecCode_").setNameField("RecName_").setReadonly(true);
        new StringField(search, Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog")
                .setRequired(true).setPlaceholder(Lang.as("物流公司不允许为空"));
        new StringField(search, Lang.as("运单号码"), "FastMail_").setRequired(true)
                .setPlaceholder(Lang.as("运单号码不允许为空"));
        new DoubleField(search, Lang.as("运单费用"), "FastMailAmount");
        new DoubleField(search, Lang.as("件数"), "TNum_");
        new StringField(search, Lang.as("管理编号"), "TManageNo");
        new StringField(search, Lang.as("备注"), "TRemark");
    }

    private void initBodyField(UICustomPage jspPage, DataSet dataOut) {
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // The very large page size keeps all lines of a document on one page.
        grid.getPages().setPageSize(10000);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 2);
        col2.setAlign("center");
        StringField col3 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6);
        col1.createUrl((record, url) -> {
            url.setSite("TFrmTranBC.modify");
            url.putParam("tbNo", record.getString("TBNo_"));
            url.setTarget("_blank");
        });

        StringField col4 = new StringField(grid, Lang.as("订序"), "OrdIt_", 2);
        col4.setAlign("center");
        DescSpecField col5 = new DescSpecField(grid,Lang.as("品名规格"),"PartCode_");
        col5.setShortName("");
        StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        DoubleField col8 = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 4);
        DoubleField col9 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        DoubleField col10 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "").createText((ds, html) -> {
        });
        StringField col11 = new StringField(line1, Lang.as("备注"), "Remark_");
        // The remark spans the master field count minus 1, the placeholder's cell. With the eleven
        // fields added above it spans 10 columns, so the two cells fill the row.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (this.getClient().isPhone()) {
            ExpendField expender = new ExpendField(grid);
            grid.addLine().addItem(it, col5, expender);
            grid.addLine().addItem(col7, col8).setTable(true);
            grid.addLine().addItem(col9, col10).setTable(true);
            grid.addLine().addItem(col1, col2).setTable(true).setExpender(expender);
            grid.addLine().addItem(col3, col4).setTable(true).setExpender(expender);
            grid.addLine().addItem(col6).setTable(true).setExpender(expender);
            grid.addLine().addItem(col11).setTable(true).setExpender(expender);
        } else {
            // On desktop the remark row is shown only for lines with a non-empty Remark_.
            grid.setBeforeOutput((gridLine) -> {
                gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_")));
            });
        }
    }

    /**
     * Fills the side panel. It lists the distinct sales-order numbers sorted by the TreeSet, so an
     * order with several lines appears once, and shows totals of Num_ and OriAmount_. It then adds
     * actions by scan status and permission, plus links for clearing scans, removing merges, goods
     * summary and printing.
     */
    private void initRightSide(UICustomPage jspPage, DataSet dataOut) {
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("修改备货单"));

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("销售单号"));
        Set<String> bcNoSet = new TreeSet<>();
        while (dataOut.fetch()) {
            String tbNo = dataOut.getString("TBNo_");
            bcNoSet.add(tbNo);
        }

        for (String tbNo : bcNoSet) {
            section2.addLine(tbNo);
        }

        // SumRecord adds up the two fields over all rows of the result, giving the quantity and
        // amount shown under "数据合计".
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_", "OriAmount_");
        sum.run();

        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption(Lang.as("数据合计"));
        new StrongItem(section3).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
        new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

        DataRow record = dataOut.head();
        int scanStatus = record.getInt("ScanStatus_");

        // 功能
        PassportRecord pass = new PassportRecord(this, "sell.stock.out.scanner");
        UISheetUrl section4 = new UISheetUrl(toolbar);
        // If the document is not in scan status 4 and the user may finish, close, force close and
        // void are offered, with types 1 and 2 matching updateFinish. Otherwise users with cancel
        // rights get reopen (type 0), which also applies when the status is below 4 but finish
        // rights are missing.
        if (scanStatus != 4 && pass.isFinish()) {
            UrlRecord url1 = section4.addUrl();
            url1.setName(Lang.as("备货结案"));
            url1.setSite("TFrmTranSN.updateFinish");
            url1.putParam("type", "1");

            UrlRecord url2 = section4.addUrl();
            url2.setName(Lang.as("强制结案"));
            url2.setSite("TFrmTranSN.updateFinish");
            url2.putParam("type", "2");

            UrlRecord url3 = section4.addUrl();
            url3.setName(Lang.as("作废"));
            url3.setSite("TFrmTranSN.updateStatus");
        } else if (pass.isCancel()) {
            UrlRecord url4 = section4.addUrl();
            url4.setName(Lang.as("反结案"));
            url4.setSite("TFrmTranSN.updateFinish");
            url4.putParam("type", "0");
        }

        UrlRecord url1 = section4.addUrl();
        url1.setName(Lang.as("清除所有扫描记录"));
        url1.setSite("TFrmPacking.cleanRecord");
        url1.putParam("sbNo", record.getString("SBNo_"));
        url1.setHintMsg(Lang.as("是否清除所有扫描记录？"));

        UrlRecord url2 = section4.addUrl();
        url2.setName(Lang.as("撤销销售单并入"));
        url2.setSite("javascript:merge('del')");

        UrlRecord url3 = section4.addUrl();
        url3.setName(Lang.as("商品汇总及扫描"));
        url3.setSite("TFrmStockProgress");
        url3.putParam("sbNo", record.getString("SBNo_"));

        // 打印报表
        UISheetUrl section6 = new UISheetUrl(toolbar);
        section6.setCaption(Lang.as("打印报表"));
        // Internal barcode printing is offered only on non-phone clients. The logistics print link
        // below appears for all clients.
        if (!this.getClient().isPhone()) {
            UrlRecord url4 = section6.addUrl();
            url4.setName(Lang.as("打印内部条码"));
            url4.setSite("TFrmTranSN.printPartBarCode");
            url4.putParam("sbNo", record.getString("SBNo_"));
        }
        // The link passes logistics company, receiving customer, print class and export class as
        // parameters. sendPrintLogistics copies them into the print buffer.
        UrlRecord url4 = section6.addUrl();
        url4.setName(Lang.as("打印物流(快递)单"));
        url4.setSite("TFrmTranSN.sendPrintLogistics");
        url4.putParam("type", "Courier");
        url4.putParam("logistics", record.getString("Logistics_"));
        url4.putParam("recCode", record.getString("RecCode_"));
        url4.putParam("printClassName", "TRptCourier");
        url4.putParam("class", "TExportTranBC");
    }

    /**
     * AJAX save of the header. It always writes a ResultMessage to the response and returns null.
     * It requires a buffered document number, a logistics company, a waybill number and a
     * non-negative freight amount, then calls FinishScanBC with SBNo_ plus every posted header
     * value.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The "data" parameter is JSON for a DataSet, and only its head row is used.
        dataSet.setJson(val);

        String sbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.modify")) {
            sbNo = buff.getString("sbNo");
            if ("".equals(sbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        DataRow record = dataSet.head();

        String logistics = record.getString("Logistics_");
        if (logistics == null || "".equals(logistics)) {
            rm.setMessage(Lang.as("物流公司不允许为空"));
            getResponse().getWriter().print(rm);
            return null;
        }
        String fastMail = record.getString("FastMail_");
        if (fastMail == null || "".equals(fastMail)) {
            rm.setMessage(Lang.as("货运（快递）单号不能为空"));
            getResponse().getWriter().print(rm);
            return null;
        }

        // A missing or unparseable amount becomes -1 through the default and is rejected together
        // with negatives. "" fails, "0" passes and "12.5" passes.
        double amount = Utils.strToDoubleDef(record.getString("FastMailAmount"), -1);
        if (amount < 0) {
            rm.setMessage(Lang.as("货运（快递）费用不能为空或小于零"));
            getResponse().getWriter().print(rm);
            return null;
        }

        // SBNo_ is set before the posted values are copied in, so the service gets the document
        // number next to the header fields.
        DataRow headIn2 = new DataRow();
        headIn2.setValue("SBNo_", sbNo);
        headIn2.copyValues(record);
        ServiceSign svr2 = StockServices.TAppTranScanBC.FinishScanBC.callLocal(this, headIn2);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr2.message());
        }
        getResponse().getWriter().print(rm);
        return null;

    }

    //合并功能：合并/取消合并
    public IPage mergeAdd() {
        // Adds another sales order to the document named by the sbNo parameter, using the number
        // posted from the hidden merge form. The outcome goes to the detail buffer in every case,
        // followed by a redirect to the detail page for the same document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.modify")) {
            String sbNo = this.getRequest().getParameter("sbNo");
            String mergeBCNo = this.getRequest().getParameter("mergeBCNo");
            String url = String.format("TFrmTranSN.modify?sbNo=%s", sbNo);
            if (mergeBCNo == null || "".equals(mergeBCNo)) {
                buff.setValue("msg", Lang.as("请输入需要并入扫描的销售单号！"));
                return new RedirectPage(this, url);
            }

            // The posted number is compared with the document number itself, so entering that same
            // number is refused before any service call.
            if (mergeBCNo.equals(sbNo)) {
                buff.setValue("msg", Lang.as("操作错误，您输入的销售单号与当前主销售单号一致，操作无效！"));
                return new RedirectPage(this, url);
            }

            LocalService svr1 = new LocalService(this, "TAppTranSN.Search_TranSN2");
            svr1.dataIn().head().setValue("SBNo_", sbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, url);
            }
            // The head supplies the document number, customer and scan status that mergeadd needs.
            DataRow record = svr1.dataOut().head();

            //备货单已结案，则不允许在并入其他销售单
            if (record.getInt("ScanStatus_") == 4) {
                buff.setValue("msg", Lang.as("该备货已结案不允许在并入其他销售单！"));
                return new RedirectPage(this, url);
            }

            // 已并入当前主备货单的不能重复并入
            if (svr1.dataOut().locate("TBNo_", mergeBCNo)) {
                buff.setValue("msg", Lang.as("此销售单已并入当前主销售单！"));
                return new RedirectPage(this, url);
            }

            LocalService svr2 = new LocalService(this, "TAppTranScanBC.mergeadd");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SourceBCNo", mergeBCNo);
            headIn2.setValue("SBNo_", record.getString("SBNo_"));
            headIn2.setValue("CusCode", record.getString("CusCode_"));
            headIn2.setValue("ScanStatus", record.getString("ScanStatus_"));
            if (!svr2.exec()) {
                buff.setValue("msg", svr2.message());
            } else {
                String msg = String.format(Lang.as("销售单【%s】并入成功！"), mergeBCNo);
                buff.setValue("msg", msg);
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * Removes a merged sales order from the document. The head's TBNo_ is treated as the main
     * order and cannot be removed, and closed documents (scan status 4) are refused, as in
     * mergeAdd.
     */
    public IPage mergeDel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.modify")) {
            String sbNo = this.getRequest().getParameter("sbNo");
            String mergeBCNo = this.getRequest().getParameter("mergeBCNo");
            String url = String.format("TFrmTranSN.modify?sbNo=%s", sbNo);

            if (mergeBCNo == null || "".equals(mergeBCNo)) {
                buff.setValue("msg", Lang.as("请输入需要撤销的销售单号！"));
                return new RedirectPage(this, url);
            }

            LocalService svr1 = new LocalService(this, "TAppTranSN.Search_TranSN2");
            svr1.dataIn().head().setValue("SBNo_", sbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, url);
            }
            DataRow head = svr1.dataOut().head();

            //备货单已结案，则不允许撤销
            if (head.getInt("ScanStatus_") == 4) {
                buff.setValue("msg", Lang.as("该备货已结案不允许撤销！"));
                return new RedirectPage(this, url);
            }

            //不能针对主备货单撤销并入
            if (head.getString("TBNo_").equals(mergeBCNo)) {
                buff.setValue("msg", Lang.as("操作错误，不能针对主销售单做撤销并入操作！"));
                return new RedirectPage(this, url);
            }
            LocalService svr2 = new LocalService(this, "TAppTranScanBC.mergedel");
            DataRow headIn2 = svr2.dataIn().head();
            // The service expects the document number under "SNNo" and the order to remove under
            // "SourceBCNo".
            headIn2.setValue("SNNo", head.getString("SBNo_"));
            headIn2.setValue("SourceBCNo", mergeBCNo);
            if (!svr2.exec()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("销售单【%s】撤销成功！"), mergeBCNo));
            }
            return new RedirectPage(this, url);
        }
    }

    //    打印内部条码、外箱条码
    public IPage printPartBarCode() {
        // Barcode printing page. Radio buttons choose inner-box or outer-box labels, and each has
        // loss-ratio and minimum inputs that the script recalculates on input. The document number
        // comes from the "TFrmTranSN.print" buffer, not from the detail buffer.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmTranSN_printPartBarCode.css");
        jspPage.addScriptFile("js/stock/sn/TFrmTranSN_printPartBarCode.js");
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
            html.println("trPosition();");
            html.println("$('#boxRadio').attr('oninput', 'changeNum()');");
            html.println("$('#boxMin').attr('oninput', 'changeNum()');");
            html.println("$('#outRadio').attr('oninput', 'changeBoxNum()');");
            html.println("$('#outMin').attr('oninput', 'changeBoxNum()');");
            html.println("$('#selectAll').attr('onclick', \"selectItems('checkBoxName')\");");
        });

        // 顶部标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranSN.class.getSimpleName(), Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        header.setPageTitle(Lang.as("打印条码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("打印条码"));

        // 创建本地缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranSN.print")) {
            UIDiv head = new UIDiv(jspPage.getContent());
            UIDiv inside = new UIDiv(head);
            UIInput boxInput = new UIInput(inside);
            boxInput.setInputType("radio");
            boxInput.setChecked(true);

            boxInput.setId("idCode");
            boxInput.setValue("idCode");
            boxInput.setName("barcode");

            UILabel boxLb = new UILabel(inside);
            boxLb.setText(Lang.as("内盒条码清单")).setFor("idCode");

            new UISpan(inside).setText(Lang.as("备损比例:"));
            UIInput boxRadio = new UIInput(inside);
            boxRadio.setId("boxRadio");
            boxRadio.setValue("0");

            new UISpan(inside).setText(Lang.as("最小备损："));
            UIInput boxMin = new UIInput(inside);
            boxMin.setId("boxMin");
            boxMin.setValue("0");
            new UISpan(inside).setText(Lang.as("合计数量："));

            UIDiv external = new UIDiv(head);
            UIInput exInput = new UIInput(external);
            exInput.setInputType("radio");

            exInput.setId("boxCode");
            exInput.setValue("boxCode");
            exInput.setName("barcode");

            UILabel exLb = new UILabel(external);
            exLb.setText(Lang.as("外箱条码清单")).setFor("boxCode");

            new UISpan(external).setText(Lang.as("备损比例:"));
            UIInput outRadio = new UIInput(external);
            outRadio.setId("outRadio");
            outRadio.setValue("0");

            new UISpan(external).setText(Lang.as("最小备损："));
            UIInput outMin = new UIInput(external);
            outMin.setId("outMin");
            outMin.setValue("0");
            new UISpan(external).setText(Lang.as("合计数量："));

            String sbNo = jspPage.getValue(buff, "sbNo");

            ServiceSign svr = StockServices.TAppTranSN.PrintSNCode.callLocal(this, DataRow.of("SBNo_", sbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            double totalNum = 0, totalBoxCodeNum = 0;
            // For each line, the label count is Num_ rounded up and the box count is Num_ /
            // BoxNum_ rounded up. With Num_ 25 and BoxNum_ 10 that gives 25 labels and 3 boxes.
            // Because the division is in doubles, a zero BoxNum_ gives an infinite or NaN result
            // rather than an exception.
            while (dataOut.fetch()) {
                String spec = dataOut.getString("Spec_");
                String desc = dataOut.getString("Desc_");
                dataOut.setValue("descSpec", Utils.isEmpty(spec) ? desc : desc + "，" + spec);
                dataOut.setValue("IdCodeNum_", Math.ceil(dataOut.getDouble("Num_")));
                dataOut.setValue("BoxCodeNum_", Math.ceil(dataOut.getDouble("Num_") / dataOut.getDouble("BoxNum_")));
                // The inner total adds the unrounded quantities while the box total adds the
                // rounded-up box counts. Lines of 2.5 and 3 give 5.5 and, with BoxNum_ 1, 6.
                totalNum += dataOut.getDouble("Num_");
                totalBoxCodeNum += Math.ceil(dataOut.getDouble("Num_") / dataOut.getDouble("BoxNum_"));
            }
            UISpan totalSpan = new UISpan(inside);
            totalSpan.setId("totalNum");
            totalSpan.setText(Utils.formatFloat("#.##", totalNum));

            UISpan totalBoxSpan = new UISpan(external);
            totalBoxSpan.setId("totalBoxCodeNum");
            totalBoxSpan.setText(Utils.formatFloat("#.##", totalBoxCodeNum));

            // The hidden type, codeAndNum, code, service and exportKey inputs are the parameters
            // sendPrint reads. The print button passes this query's service id and export key to
            // printF.
            UIForm form = new UIForm(inside);
            form.setId("form2");
            form.setAction("TFrmTranSN.sendPrint");
            form.setMethod("post");

            UIInput type = new UIInput(form);
            type.setId("type");
            type.setName("type");
            type.setHidden(true);

            UIInput codeAndNum = new UIInput(form);
            codeAndNum.setId("codeAndNum");
            codeAndNum.setName("codeAndNum");
            codeAndNum.setHidden(true);

            UIInput code = new UIInput(form);
            code.setId("code");
            code.setName("code");
            code.setHidden(true);

            UIInput service = new UIInput(form);
            service.setId("service");
            service.setName("service");
            service.setHidden(true);

            UIInput exportKey = new UIInput(form);
            exportKey.setId("exportKey");
            exportKey.setName("exportKey");
            exportKey.setHidden(true);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 1);
            select.setAlign("center");
            select.setShortName("");
            select.setWidth(2);
            select.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        ds.getString("PartCode_"));
            });

            new ItField(grid);
            new StringField(grid, Lang.as("箱号"), "BoxNo_", 3);

            DescSpecField col = new DescSpecField(grid,Lang.as("品名规格"),"PartCode_");
            col.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 3);
            col2.setAlign("left");
            new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            new StringField(grid, Lang.as("内部条码"), "IDCode_", 6).setAlign("center");
            DoubleField idCodeNum = new DoubleField(grid, Lang.as("条码数量"), "IdCodeNum_", 4);
            idCodeNum.setAlign("center");
            // The label, box and unit-price columns are made editable so quantities can be changed
            // before printing.
            idCodeNum.setReadonly(false);

            new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 6).setAlign("center");
            DoubleField boxCodeNum = new DoubleField(grid, Lang.as("外箱数量"), "BoxCodeNum_", 4);
            boxCodeNum.setAlign("center");
            boxCodeNum.setReadonly(false);
            new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 3);
            new StringField(grid, Lang.as("商品料号"), "PartCode_", 5).setAlign("left");
            DoubleField listUP = new DoubleField(grid, Lang.as("统一售价"), "ListUP_", 4);
            listUP.setAlign("center");
            listUP.setReadonly(false);
            new UIDiv(jspPage.getContent()).setText(Lang.as("注：内部条码备损比率不可超过30%！商品外箱条码备损比率不可超过10%！"));

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton().setCaption(Lang.as("打印"))
                    .setUrl(String.format("javascript:printF('%s', '%s')", svr.id(), svr.getExportKey()));
            footer.addButton().setCaption(Lang.as("重置")).setUrl("javascript:location.href=location.href");
        }

        return jspPage;
    }

    //    打印内盒或外箱条码
    public IPage sendPrint() {
        // Prepares a barcode print job. Type "idCode" selects the inner-box report and print type
        // idCode1, and any other value selects the outer-box report and idCode3. The job
        // parameters are stored as JSON in the "FrmSendPrint" buffer along with a return address,
        // then the user is sent to FrmSendPrint.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = this.getRequest().getParameter("type");
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("exportKey"));
            // The report class name read back from the buffer becomes a JSON key whose value is
            // the print type, for example TRptInBoxBarcode mapped to idCode1.
            params.put(buff.getString("printClassName"), type);
            params.put("code", this.getRequest().getParameter("code"));
            params.put("type", type);
            params.put("className", "TPrintTranABBarcode");
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranSN.printPartBarCode");
            buff.setValue("codeAndNum", this.getRequest().getParameter("codeAndNum"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Prepares a logistics print job from request parameters only. The JSON carries type, status
     * 1, logistics, recCode and className, with the printClassName value used as a key mapped to
     * type. The return address is the detail page.
     */
    public IPage sendPrintLogistics() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("type", this.getRequest().getParameter("type"));
            params.put("status", 1);
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("logistics", this.getRequest().getParameter("logistics"));
            params.put("recCode", this.getRequest().getParameter("recCode"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranSN.modify");
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Queues the list export under this class name and route, with ExportExcel_ set to "true" in
     * the head input.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).headIn("ExportExcel_", "true")
                .export(TFrmTranSN.class.getSimpleName(), "TFrmTranSN.exportList");
    }

    /**
     * Plugins found for this form implement this to add items to the list page footer. execute
     * calls it for each of them before adding its own button.
     */
    public interface Plugin_TFrmTranSN_execute extends Plugin {
        void execute_addFooter(UIFooter footer);
    }

    /**
     * Dispatch for every function code is handed to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
