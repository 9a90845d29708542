/*
 * Serves the web pages and actions for stock loss documents (the title text 库存报损单): a searchable
 * list, creation through a department picker, head and line editing, adding goods from the
 * shopping flow, lot numbers or Excel, security-code scanning, stock refresh and printing. Most
 * pages call StockServices or LocalService endpoints under TAppTranBR and render the returned
 * DataSet. Per-user MemoryBuffer entries keyed by page name carry state between requests: actions
 * store a "msg" (and values such as tbNo, cwCode, warn, success) and redirect, and the target page
 * shows the message once and clears it. The editing page's buffer "TFrmTranBR.modify" is read by
 * several later actions, so these only work after that page has filled it for the current
 * document.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Web form for the stock loss document, guarded by the stock.tran.ha permission. The prototype
 * scope makes Spring create a new instance on each lookup, so request data is never shared through
 * fields. Implementing ShoppingForm lets the shared product-selection flow hand the picked goods
 * to appendBody.
 */
@Webform(module = "TStock", name = "库存报损单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranBR extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page in four steps: a search form backed by the "TFrmTranBR" buffer, a call
     * to TAppTranBR.search, either phone cards or a PC grid over the result, and a toolbar with
     * the detail export link. Any message left in the buffer by another action is shown at the
     * end.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库存报损单"));
        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        // The "add document" button appears only when the passport grants append rights on
        // stock.tran.ha; it starts the creation chain at appendStep1.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmTranBR.appendStep1");
        }

        // The buffer name matches the one appendHead writes a failure message into, so that
        // message shows up here after its redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // 设置查询条件
            DataRow dataRow = new DataRow();
            // Starting filter values: number pattern BR*, today as both ends of the date range,
            // Status_ "-2" and at most 500 rows. The form reads the request and buffer afterwards,
            // so submitted values can replace these.
            dataRow.setValue("TBNo_", "BR*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow);
            search.action(TFrmTranBR.class.getSimpleName());
            // On phones the optional blocks start hidden; on PC they become selectable instead,
            // and a different template id is used for each client type.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("报损单号"), "TBNo_"),
                    "MaxRecord_"
            ));
            search.addBlock(
                style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                     .placeholder("yyyy-MM-dd")
                     .pattern("\\d{4}-\\d{2}-\\d{2}")
            ).display(0);
            search.addBlock(
                style.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[] {"showDepartmentDialog"})
            ).display(display);
            // The creator filter is offered only when the ShowAllCus user option is on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(
                    style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[] {DialogConfig.showUserDialog()})
                ).display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            search.strict(false);
            // 读取用户查询上传的表单数据
            search.readAll(getRequest(), "submit");

            // The search runs with the row the form has just filled. On failure only the message
            // is shown, and the toolbar, export link and buffered message below are skipped.
            final ServiceSign svr = StockServices.TAppTranBR.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();

                // Phone layout: each record becomes a card whose number links to TFrmTranBR.modify
                // with the record's TBNo_ as tbNo, followed by department, date, print count and
                // the management number.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    new VuiBlock2101(chunk).slot0(chunkStyle.getIt())
                            .slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("TFrmTranBR.modify");
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                return url.getUrl();
                            }));
                    new VuiBlock3201(chunk).slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName"))
                            .slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"))
                            .slot2(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                } else {
                    // PC layout: a grid with sequence, number link, department, date, management
                    // number, print count and update time, plus a second line per row holding the
                    // remark.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    TBNoField col1 = new TBNoField(grid, Lang.as("报损单号"), "TBNo_", "Status_");
                    col1.setShortName("");
                    col1.createUrl((record, url) -> {
                        url.setSite("TFrmTranBR.modify");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    var col2 = new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                    var col3 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                    var col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    var col5 = new StringField(grid, Lang.as("印数"), "PrintTimes_", 3);
                    col5.setAlign("center");
                    var col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                    var line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, Lang.as("备注"), "Remark_");
                    // Only the update-time column goes into items; GridColumnsManager loads the
                    // saved layout for "TFrmTranBR" and is told whether the search returned any
                    // rows.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col7);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranBR", items, grid.dataSet().size() > 0);
                    // Before each row is written, a line that contains the Remark_ field is hidden
                    // when the remark is empty, so rows without a remark show only their main
                    // line.
                    grid.setBeforeOutput(line2 -> {
                        if (line2.getFields().toString().contains("Remark_")) {
                            line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                        }
                    });
                    // 备注行跨满其余列
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBR");
                // The grid customisation link is added only on PC, where the grid exists.
                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBR.setExecuteCustomGrid");
                }

                UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section4.addUrl();
                url2.setName(Lang.as("导出所有的报损单明细")).setSite("TFrmTranBR.exportDetail");
                // The export link carries the search call's id and export key as parameters for
                // the queued export in exportDetail.
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());

                // A message stored by another action is displayed once and then cleared, so
                // reloading the page does not repeat it.
                String msg = jspPage.getValue(buff, "msg");
                if (!msg.trim().isEmpty()) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of every document line, using TAppTranBR.getBatchExportData as the
     * download service and the two ids as template and return page.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this) //
                .setDownloadService(new ServiceSign("TAppTranBR.getBatchExportData")) //
                .export("TFrmTranBR", "TFrmTranBR.exportDetail");
    }

    /**
     * Builds the editing page for one document through an anonymous CustomModifyDocument. Its
     * overridden hooks supply head fields, body columns, scripts, footer buttons, totals, toolbar
     * links and print links, and the service names set at the end tell the builder how to load,
     * save and change the status.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBR", Lang.as("库存报损单"));
        header.setPageTitle(Lang.as("修改库存报损单"));
        // Line-level warehouse control and the security-code menu are read once here and captured
        // by the hooks below.
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean isPartSecurityMenu
                = CusMenus.isOrderMenu(this, "FrmPartSecurity");// 防伪标识

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initHeadFields(UIFormHorizontal form) {
                // Number, department, warehouse and the two user fields are read-only; date,
                // management number and remark can be edited.
                new StringField(form, Lang.as("报损单号"), "TBNo_").setReadonly(true);
                new DateField(form, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new CodeNameField(form, Lang.as("部门名称"), "DeptCode_").setNameField("DeptName")
                        .setDialog("showDepartmentDialog").setReadonly(true);
                new StringField(form, Lang.as("管理编号"), "ManageNo_");
                new StringField(form, Lang.as("报损仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(form, Lang.as("备注"), "Remark_");
                new UserField(form, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(form, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // Lays out the body columns for a document in the given status. Status 0 is the
                // only state that enables quantity and remark editing, the delete column and the
                // phone delete item.
                var it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");
                var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                var col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = null;
                DoubleField col3;
                // The warehouse column exists only on PC with EnableTranDetailCW on. It is
                // editable only when TWHControl reports whcBody and the status is 0, because
                // setReadonly gets the negation of that test.
                if (cwctrl && !this.jspPage.getForm().getClient().isPhone()) {
                    col4 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    boolean readonly = TWHControl.getWHControl(this) ==
                            TWHControl.whcBody && status == 0;
                    col4.setOnclick("selectCWCode(this)");
                    // PartCode_ is added to the editor's data fields next to the warehouse, so the
                    // cell's selectCWCode(this) handler has the line's part code at hand.
                    col4.getEditor().getDataField().add("PartCode_");
                    col4.setReadonly(!readonly);
                    col3 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                } else {
                    col3 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                }
                // Quantity edits trigger the page script onGridEdit(), and the field is read-only
                // outside status 0.
                var col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0);
                var opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                // The delete column handed in by the builder is attached only while the document
                // is in status 0.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                var opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"))
                        .setShortName("");
                // The remark toggle calls displaySwitchID on the id built from the record number;
                // for the third record that is 'tr3_1', the second line of that row.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(status != 0);

                // The remark line's second cell spans as many columns as the master line holds.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                OperaField fdScan = null;
                // The scan link exists only when the FrmPartSecurity menu is ordered. It passes
                // the number, line, status, an empty argument, part code and line warehouse to
                // scanSecurityCode with TFrmTranBR.securityCode as the target.
                if (isPartSecurityMenu) { // 防伪标识
                    fdScan = new OperaField(grid);
                    fdScan.setValue(Lang.as("扫描")).setShortName("");
                    fdScan.createUrl((record, url) -> url.setSite("javascript:scanSecurityCode('TFrmTranBR.securityCode',"
                            + "'%s','%s','%s','','%s','%s')", record.getString("TBNo_"), record.getString("It_"), status,
                            record.getString("PartCode_"), record.getString("CWCode_")));
                }
                // On phones the columns are regrouped into three lines, and the delete and scan
                // items appear only in status 0. On PC the rows are left as built and only the
                // remark line is hidden when empty.
                if (TFrmTranBR.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                } else {
                    // 只有有备注内容时才显示
                    grid.setBeforeOutput(line2 -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
                }
                // The view column is returned to the builder.
                return opera;
            }

            @Override
            public void initScript(UIFormHorizontal form) {
                // Both scripts are loaded. page_main receives the document status, and initTran
                // receives the user's auto-save interval from TranAutoSave.
                this.jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js"); // 防伪标识
                this.jspPage.addScriptFile("js/stock/br/TFrmTranBR_modify.js");
                int status = form.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // The add-goods button leads to selectProduct and is shown only in status 0 to
                // users with append rights.
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
                    if (ps.isAppend()) {
                        footer.addButton(Lang.as("增加"), "TFrmTranBR.selectProduct");
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护库存报损单"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums Num_ over every body row; lines of 2 and 3.5 give 5.5, shown under the
                // element id totalNum.
                double totalNum = 0.0;
                for (dataOut.first(); dataOut.fetch(); ) {
                    totalNum += dataOut.getDouble("Num_");
                }
                // 数量汇总
                new StrongItem(section).setName(Lang.as("数量汇总")).setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // The Excel export link and the stock refresh link are always added; Excel import
                // and lot-number additions are offered only in status 0.
                int status = dataOut.head().getInt("Status_");
                var tbNo = dataOut.head().getString("TBNo_");
                // 导入导出
                var section3 = new UISheetExportUrl(toolbar);
                var url2 = section3.addUrl();
                url2.setName(Lang.as("批次导出商品"));
                url2.setSite("TFrmTranBR.exportExcel");
                // The export link carries the builder's download service (TAppTranBR.download, set
                // below) and its export key.
                url2.putParam("service", getServiceDownload());
                url2.putParam("exportKey", getServiceDownloadExportKey());

                var section2 = new UISheetUrl(toolbar);
                if (status == 0) {
                    var url3 = section2.addUrl();
                    url3.setName(Lang.as("批次导入商品"));
                    url3.setSite("TFrmTranBR.importExcel");
                    section2.addUrl().setName(Lang.as("增加批号商品")).setSite("TFrmTranBR.importLotNo").putParam("tbNo", tbNo);
                }

                section2.addUrl().setName(Lang.as("重取库存")).setSite("TFrmTranBR.updateStock");
            }

            // No extra export files are offered for this document.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // The print link opens sendPrint in a new tab and passes the export service and
                // key, number, status and the two class names that sendPrint copies into the print
                // job.
                var status = head.getString("Status_");
                var url = section.addUrl();
                url.setName(Lang.as("报损单明细"));
                url.setSite("TFrmTranBR.sendPrint");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranBR");
                url.putParam("printClassName", "TRptTranBR");
                url.setTarget("_blank");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                var head = dataOut.head();
                var tbNo = head.getString("TBNo_");
                var status = head.getInt("Status_");

                // Keeps the shopping record in step with the document: a status 0 document is
                // written with its current line count, and any other status removes it. The header
                // warehouse is stored as cwCode, which importLotNo reads from this buffer.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.BR, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.BR, tbNo);
                }
                buff.setValue("cwCode", head.getString("WHCode_"));
            }
        };
        // These ids and service names bind the builder to the TAppTranBR download, modify and
        // update_status services.
        build.setFormId("TFrmTranBR");
        build.setFormName(Lang.as("库存报损单"));
        build.setServiceDownload("TAppTranBR.download");
        build.setServiceModify("TAppTranBR.modify");
        build.setServiceUpdateStatus("TAppTranBR.update_status");
        return build.execute();
    }

    /**
     * 增加批号商品第一步
     */
    public IPage importLotNo() {
        // First step of adding lot-numbered goods. It searches lots through SvrLotNo.importLotNo
        // limited to the warehouse in the modify buffer, lists them with checkboxes and submits
        // the checked ones to importLotNo_BR.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBR", Lang.as("库存报损单"));
        header.addLeftMenu("TFrmTranBR.modify", Lang.as("修改库存报损单"));
        header.setPageTitle(Lang.as("增加批号商品"));

        // Two buffers are used: this page's own for search state and messages, and the modify
        // page's for the document warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                var cwCode = buffM.getString("cwCode");
                var tbNo = getRequest().getParameter("tbNo");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"), String.format("javascript:submitForm('form2','%s','TFrmTranBR.importLotNo_BR');", jsString(tbNo)));
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranBR.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)
                ));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("批号搜索"), "LotNo_")).display(display);
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                search.addBlock(
                    formStyle.getString(Lang.as("商品类别"), "PartClass_")
                             .dialog(new String[] {"showProductClassDialog"})
                             .placeholder(Lang.as("请点击选择大类"))
                             .readonly(true)
                ).display(display);
                // The grade filter, with its four labelled values and an "all" option, appears
                // only when this customer plugin is enabled.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                    search.addBlock(formStyle.getString(Lang.as("等级"), "Reject_").toMap("", Lang.as("所有等级"))
                        .toMap("1", Lang.as("合格")).toMap("2", Lang.as("让步接收")).toMap("3", Lang.as("不合格"))
                            .toMap("4", Lang.as("废品")));
                // Hidden cwCode and tbNo fields carry the warehouse and number through later
                // searches; dataIn receives them before the request is read.
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // After the request is read, CWCode_ is set to the buffered warehouse and Stock to
                // true, replacing whatever the form had for those fields.
                search.dataRow().setValue("CWCode_", cwCode);
                search.dataRow().setValue("Stock", true);

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // Each checkbox value joins part code, lot number and warehouse with backticks,
                // for example "P01`L7`W1"; importLotNo_BR splits it on that same character.
                var selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });
                var it = new ItField(grid);
                var col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                var col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                var col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                var col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);
                // With the plugin on, a grade column maps Reject_ 1 to 4 onto labelled text and
                // prints a blank for other values, and a toggle link opens a second line showing
                // the abnormal cause.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField col5 = null;
                    OperaField opera;
                    AbstractGridLine line;
                    col5 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        var reject = record.getInt("Reject_");
                        switch (reject) {
                            case 1: {
                                html.print(Lang.as("合格"));
                                break;
                            }
                            case 2: {
                                html.print(Lang.as("让步接收"));
                                break;
                            }
                            case 3: {
                                html.print(Lang.as("不合格"));
                                break;
                            }
                            case 4: {
                                html.print(Lang.as("废品"));
                                break;
                            }
                            default:
                                html.print(" ");
                        }
                    });

                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                    line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, Lang.as("异常原因"), "Cause_");
                    if (!getClient().isPhone()) {
                        // On PC the cause line is hidden when Cause_ is empty and spans every
                        // column but the first.
                        grid.setBeforeOutput(line2 -> line2.setVisible(!"".equals(line2.dataSet().getString("Cause_"))));
                        line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // Phones get the fields regrouped into four lines, with the checkbox first.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                // Shows the message left by importLotNo_BR once and clears it.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * 增加批号商品第二步
     */
    public IPage importLotNo_BR() {
        // Second step of adding lot-numbered goods. For each checked value it re-reads the lot
        // through SvrLotNo.importLotNo, then either appends a new line or raises the quantity of a
        // matching line, and saves the whole document once through TranBRRecord. Every outcome
        // stores a message and redirects back to importLotNo with tbNo and the warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.importLotNo");
             TranBRRecord obj = new TranBRRecord(this)) {
            StringBuffer msg = new StringBuffer();
            String[] items = getRequest().getParameterValues("tbNos");
            // The document number is read from the request parameter named opera.
            String tbNo = getRequest().getParameter("opera");
            DataSet dataBR = obj.open(tbNo);
            DataRow headBR = dataBR.head();
            DataRow dataIn = new DataRow();
            // With nothing checked, nothing is opened for change and the user is sent back with a
            // prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, "TFrmTranBR.importLotNo")
                        .put("tbNo", tbNo)
                        .put("cwCode", headBR.getString("WHCode_"));
            }

            for (String item : items) {
                // Each value must hold the three backtick-separated parts written by importLotNo,
                // in the order part, lot, warehouse.
                var arr = item.split("`");
                var partCode = arr[0];
                var lotNo = arr[1];
                var cwCode = arr[2];

                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo_", lotNo);
                dataIn.setValue("CWCode_", cwCode);
                dataIn.setValue("Stock", true);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                // A failed lookup returns before obj.modify runs, so lines changed earlier in this
                // loop are not saved.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBR.importLotNo")
                            .put("tbNo", tbNo)
                            .put("cwCode", cwCode);
                }

                DataSet dataSet = svr.dataOut();
                // 判断商品是否已经存在
                if (!dataBR.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataBR.append();
                    // Fields are copied by position: Code_ to PartCode_, Stock to CurStock_, TBNo_
                    // to ProductCode_, InUP_ to OriUP_, and the rest to fields of the same name.
                    dataBR.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_", "TBNo_", "InUP_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_",
                                    "Remark_", "CostUP_", "LotNo_", "ProductCode_", "OriUP_"});
                    // The new line's It_ is its record number after the append, so on a document
                    // with four lines it becomes 5.
                    dataBR.setValue("It_", dataBR.recNo());
                    dataBR.setValue("SpareNum_", 0);
                    dataBR.setValue("CWCode_", cwCode);
                    dataBR.setValue("Remark_", "");
                    dataBR.setValue("Final_", false);
                    dataBR.setValue("Num_", 1);
                } else {
                    dataBR.setValue("Num_", dataBR.getDouble("Num_") + 1);
                }
                // The amount is recomputed for new and existing lines alike: a quantity of 3 at
                // OriUP_ 2.5 gives 7.5.
                dataBR.setValue("OriAmount_", dataBR.getDouble("Num_") * dataBR.getDouble("OriUP_"));
            }
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranBR.importLotNo")
                        .put("tbNo", tbNo)
                        .put("cwCode", headBR.getString("WHCode_"));
            } else {
                // msg is empty at this point, so the standard "added to document" message is
                // stored.
                if (msg.length() > 0) {
                    buff.setValue("msg", msg.toString());
                } else {
                    buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                }
                // After a successful save the shopping record is updated with the new line count.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BR, tbNo, dataBR.size());

                return new RedirectPage(this, "TFrmTranBR.importLotNo")
                        .put("tbNo", tbNo)
                        .put("cwCode", headBR.getString("WHCode_"));
            }

        }
    }

    /**
     * Saves the edited document sent as JSON in the data parameter and writes a ResultMessage to
     * the response, returning null. The current document is downloaded, the submitted head is laid
     * over it, and each submitted line is matched on It_ before TAppTranBR.modify is called.
     */
    public String saveData() throws IOException, WorkingException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty document number stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The head warehouse is checked once, but the result is acted on only inside the line
            // loop. If the head or any line warehouse passes checkCwCodeRepair, saving is refused;
            // with no submitted lines the loop does not run.
            boolean wCodeH = DitengCommon.checkCwCodeRepair(this, dataSet.head().getString("WHCode_"));
            dataSet.first();
            while (dataSet.fetch()) {
                boolean wCodeB = DitengCommon.checkCwCodeRepair(this, dataSet.getString("CWCode_"));
                if (wCodeB || wCodeH) {
                    rm.setMessage(Lang.as("单头或单身仓别包含云仓,不允许生效!"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            LocalService svr1 = new LocalService(this, "TAppTranBR.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Submitted head values replace those in the downloaded head.
            dataOut.head().copyValues(dataSet.head());

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Only It_, Num_, Remark_ and CurStock_ are copied from each submitted line, so the
            // client cannot change any other line field.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Remark_", "CurStock_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // A submitted line whose It_ is not on the stored document aborts the whole save
                // with that sequence number in the message.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The line warehouse is taken only when line-level warehouse control is on and the
                // client sent a CWCode_ field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }

            ServiceSign svr = StockServices.TAppTranBR.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }

            // The head warehouse is stored as cwCode whether or not the save succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * 删除报损出商品单身
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // Deletes the lines whose It_ values arrive as repeated "it" parameters and answers with a
        // ResultMessage instead of a page. The document number comes from getValue with the modify
        // buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify");
             TranBRRecord obj = new TranBRRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            var dsBR = obj.open(tbNo);
            var its = getRequest().getParameterValues("it");

            if (its != null) {
                for (String it : its) {
                    // Values not found on the document are skipped. With the security menu
                    // ordered, changeSecurityIt runs for each line before it is deleted, and its
                    // failure throws out of the method before any save.
                    if (dsBR.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                        	PdmServices
                            .SvrPartSecurity
                            .changeSecurityIt
                            .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BR.name()))
                            .isOkElseThrow();
                        }
                        dsBR.delete();
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            // All deletions are saved in one obj.modify call; the message reports the outcome and
            // the result flag is set to true either way.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage modifyBody() {
        // Edits a single body line on a vertical form through BuildModifyRecord, which loads with
        // TAppTranBR.download and saves with TAppTranBR.modify.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBR", Lang.as("库存报损单"));
        header.addLeftMenu("TFrmTranBR.modify", Lang.as("修改库存报损单"));
        header.setPageTitle(Lang.as("修改库存报损单单身"));

        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical form) {
                DataRow headIn = form.current();
                jspPage.addScriptFile("js/stock/br/TFrmTranBR_modify.js");
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Shows the description, plus a full-width comma and the spec when the spec is not
                // empty; "Bolt" with spec "M6" prints "Bolt，M6".
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                // Quantity and remark are the editable fields; warehouse and stock are read-only.
                new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true).setOnclick("this.select()");
                new StringField(form, Lang.as("仓别"), "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new DoubleField(form, Lang.as("仓存量"), "CurStock_").setReadonly(true);
                new StringField(form, Lang.as("备注"), "Remark_");
            }

            // No changes are made to the data before it is posted.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("修改库存报损单单身"));
            }

        }.build(jspPage, this, "TFrmTranBR", "TAppTranBR.download", "TAppTranBR.modify");
    }

    /**
     * Same line deletion as deleteBody, including the security-code step, but it stores the
     * outcome in the modify buffer and redirects to the editing page instead of writing JSON.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify");
             TranBRRecord obj = new TranBRRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            var dsBR = obj.open(tbNo);
            var its = getRequest().getParameterValues("it");

            if (its != null) {
                for (String it : its) {
                    if (dsBR.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                        	PdmServices
                            .SvrPartSecurity
                            .changeSecurityIt
                            .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BR.name()))
                            .isOkElseThrow();
                        }
                        dsBR.delete();
                    }
                }
            }

            if (obj.modify()) {
                buff.setValue("msg", Lang.as("删除成功！"));
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "TFrmTranBR.modify");
    }

    public IPage appendStep1() {
        // Creation step one stores the user's default outgoing warehouse for appendHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // Configures the shared department picker with a title, the page to return to and
        // appendHead as the page it continues to, then redirects there. appendHead later reads
        // deptCode from its own buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记库别报损单"));
            buff.setValue("proirPage", "TFrmTranBR");
            buff.setValue("selectTarget", "TFrmTranBR.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    public IPage appendHead() {
        // Creates a document head and sends the user to edit it. The head gets a new GUID, the
        // department, today's date, CNY at rate 1, zero amounts, status 0 and the warehouse.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.appendHead");
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR")) {
            var deptCode = jspPage.getValue(buff, "deptCode");
            var localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only buffered warehouse falls back to the company
            // DefaultCWCode; otherwise the user's default outgoing warehouse is used.
            var def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PayType_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("WHCode_", def);
            final ServiceSign svr = StockServices.TAppTranBR.append.callLocal(this, headIn);
            // On failure the message goes into the list page's buffer and the user returns to the
            // list, which shows it.
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBR");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The number assigned by the append service is passed to the editing page as tbNo.
            return new RedirectPage(this, String.format("TFrmTranBR.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the shared product selection for this page. The warehouse is read straight from the
     * Redis record under the buffer key of the selector's owner page and passed as the CWCode_
     * filter.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBR.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0)
            return;

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify");
                 TranBRRecord obj = new TranBRRecord(this)) {
                // 取得当前单据号
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的报损单号！"));
                    return;
                }

                DataSet dsBR = obj.open(tbNo);
                DataRow headBR = dsBR.head();
                String WHCode = headBR.getString("WHCode_");

                // If the warehouse list cannot be read or lacks the head warehouse, nothing is
                // changed and only a message is reported.
                ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                if (!svr1.dataOut().locate("CWCode_", headBR.getString("WHCode_"))) {
                    sh.addMessage(Lang.as("报损仓别仓别不存在"));
                    return;
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // Product fields are copied by position, with the product's Stock_ going to the
                // line's CurStock_.
                final var sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_",
                        "Stock_"};
                final var targetFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_",
                        "CurStock_"};

                for (ShopRecord item : items) {
                    var partCode = item.getPartCode();
                    DataRow headIn2 = new DataRow();
                    headIn2.setValue("TB_", TBType.BR.name());
                    headIn2.setValue("CWCode_", WHCode);
                    headIn2.setValue("PartCode_", partCode);
                    // Each part is looked up in the head warehouse; a failed lookup returns before
                    // the save, so earlier items in this call are not saved.
                    ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    }

                    double num = item.getNum();
                    DataSet data = svr2.dataOut();
                    // Lines are matched on part code only: picking a part already on the document
                    // adds the picked quantity, for example 2 plus 3 gives 5.
                    if (dsBR.locate("PartCode_", partCode)) {
                        dsBR.setValue("Num_", dsBR.getDouble("Num_") + num);
                    } else {
                        dsBR.append();
                        dsBR.copyRecord(data.current(), sourceFields, targetFields);
                        // Discount is OriUP_ divided by GoodUP_ when both are non-zero, so 8 and
                        // 10 give 0.8; otherwise it is 1.
                        if (dsBR.getDouble("OriUP_") != 0 && dsBR.getDouble("GoodUP_") != 0) {
                            dsBR.setValue("Discount_", dsBR.getDouble("OriUP_") / dsBR.getDouble("GoodUP_"));
                        } else {
                            dsBR.setValue("Discount_", 1);
                        }
                        dsBR.setValue("Num_", num);
                        dsBR.setValue("SpareNum_", 0);
                        dsBR.setValue("CorpNo_", dsBR.head().getString("CorpNo_"));
                        // The new line's sequence is its record number after the append.
                        dsBR.setValue("It_", dsBR.recNo());
                        dsBR.setValue("TBNo_", tbNo);
                        dsBR.setValue("PartCode_", partCode);
                        // With line-level warehouse control the product lookup's warehouse is
                        // used, otherwise the head warehouse.
                        if (cwctrl) {
                            dsBR.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBR.setValue("CWCode_", WHCode);
                        }
                        dsBR.setValue("CostUP_", 0);
                        dsBR.setValue("Final_", false);
                    }
                    // The amount uses the looked-up product's OriUP_ times the line's total
                    // quantity: 5 units at 4 give 20.
                    dsBR.setValue("OriAmount_", data.getDouble("OriUP_") * dsBR.getDouble("Num_"));
                }

                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                } else {
                    sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                    sh.setResult(true);
                    sh.setNum(dsBR.size());
                    Application.getBean(this, ShoppingImpl.class)
                            .write(TBType.BR, tbNo, dsBR.size());
                }
            }
        } catch (Exception e) {
            // Any exception in the block becomes a message on the shopping handle instead of
            // propagating.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Queues an Excel export of the editing page's lines through ExportExcelQueue, with
     * TFrmTranBR.exportExcel as the return page.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this) //
                .export("TFrmTranBR.modify", "TFrmTranBR.exportExcel");
    }

    /**
     * Shows a file upload form and, on submit, lets ImportExcel either send the template or import
     * the file. The exportTemplate and importFile flags come from the two buttons' data values.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBR", Lang.as("库存报损单"));
        header.addLeftMenu("TFrmTranBR.modify", Lang.as("修改库存报损单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("从excel导入商品到报损单"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file").setId("file1").setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        // 添加脚本
        jspPage.addScriptCode(html -> {
            // The inline script adds a margin to the file input and shows a progress text in
            // spanMsg when the import button is clicked.
            html.println("$('#file1').css('margin','1em');"); // 给上传按钮加个边距
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranBR.importExcel");
            imp.init(this);
            // 导出模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so no page is returned.
                imp.exportTemplate();
                return null;
            }
            // 导入
            else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSrc = imp.dataSet();
                // No source record means no file was uploaded.
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }

                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranBR.modify")) {
                    String tbNo = jspPage.getValue(buff, "tbNo");

                    // Each source record is read and saved by its own excelModify call. A failure
                    // part-way leaves the earlier saves in place and is reported by the catch
                    // blocks below.
                    while (dataSrc.fetch()) {
                        DataSet dataSet = imp.readFileData(dataSrc.current());
                        excelModify(dataSet, tbNo);
                    }
                    buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                    return new RedirectPage(this, "TFrmTranBR.modify");
                }
            }
        } catch (ColumnValidateException err) {
            // The reported column is the exception's column plus one, so column index 2 is shown
            // as column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
        return jspPage;
    }

    /**
     * Applies one Excel sheet to the document. It downloads the current document, copies head and
     * lines into a new DataSet, merges each sheet row, and saves once with TAppTranBR.modify. Any
     * failed lookup or save throws WorkingException.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException {
        // 下载数据成功后导入数据
        ServiceSign svr1 = StockServices.TAppTranBR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail())
            throw new WorkingException(svr1.message());

        var head1 = svr1.dataOut().head();
        var dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head1);
        dataIn.appendDataSet(dataOut1);

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        final var sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_",
                "Stock_"};
        final var targetFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_"};
        dataSet.first();
        while (dataSet.fetch()) {
            var partCode = dataSet.getString("PartCode_");
            DataRow headIn2 = new DataRow();
            headIn2.setValue("TB_", TBType.BR.name());
            headIn2.setValue("CWCode_", head1.getString("WHCode_"));
            headIn2.setValue("PartCode_", partCode);

            ServiceSign svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
            if (svr3.isFail())
                throw new WorkingException(svr3.message());

            DataSet data = svr3.dataOut();
            // A part that the lookup does not return stops the whole import with the part code in
            // the message.
            if (data.eof()) {
                throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
            }

            double num = dataSet.getDouble("Num_");
            // Lines are matched on part code; an existing line is put into edit mode and keeps its
            // other fields.
            if (dataIn.locate("PartCode_", partCode)) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.copyRecord(data.current(), sourceFields, targetFields);

                if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0) {
                    dataIn.setValue("Discount_", dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_"));
                } else {
                    dataIn.setValue("Discount_", 1);
                }

                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("CorpNo_", dataIn.head().getString("CorpNo_"));
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("PartCode_", partCode);
                if (cwctrl) {
                    dataIn.setValue("CWCode_", data.getString("CWCode_"));
                } else {
                    dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
                }

                dataIn.setValue("CostUP_", 0);
                dataIn.setValue("Final_", false);
            }
            // Unlike appendBody, the sheet quantity replaces the line quantity instead of adding
            // to it: an existing 5 with a sheet value of 3 ends at 3. The remark is replaced too.
            dataIn.setValue("Num_", num);
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // The amount is the looked-up OriUP_ times the new quantity.
            dataIn.setValue("OriAmount_", data.getDouble("OriUP_") * dataIn.getDouble("Num_"));
        }

        var svr2 = StockServices.TAppTranBR.modify.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
    }

    /**
     * Opens the column customisation page for the list grid; its menu path leads back through
     * stock management to the list page.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranBR", Lang.as("库存报损单"));
        page.setOwnerPage("TFrmTranBR");
        page.setAction("TFrmTranBR.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Writes the document PDF straight to the response, so null is returned. Data comes from
     * TAppTranBR.getDetailData1; if that fails, a PDF holding the error message is written
     * instead.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        var tbNo = getRequest().getParameter("tbNo");
        var svr = new LocalService(this, "TAppTranBR.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            // 导出报损单
            var export = new TranBRReport(getResponse());
            export.export(svr.dataOut());
        } else {
            // 导出异常
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

        return null;
    }

    /**
     * 打印
     *
     * @return 打印页面
     */
    public IPage sendPrint() {
        // Prepares a print job and hands it to FrmSendPrint, or refuses and returns to the editing
        // page with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            var status = getRequest().getParameter("status");
            var tbNo = getRequest().getParameter("tbNo");
            var url = String.format("TFrmTranBR.modify?tbNo=%s", tbNo);

            // 判断状态
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        var svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.BR.name());
                        if (svr.exec()) {
                            if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                                buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                                return new RedirectPage(this, url);
                            }
                        } else {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            // The job is stored in the FrmSendPrint buffer: command, number, print class, type,
            // table name and the editing page URL as lastUrl.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BR.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request is used as a key with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 商品扫描防伪标识
     */
    public IPage securityCode() {
        // Scanning page for a document line's security codes. Number, line, part, warehouse,
        // status and scan direction come from its buffer, scans post to securityGoods, and the
        // scanned list comes from SvrPartSecurity.download.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            var status = jspPage.getValue(buff, "status");
            var num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // The num value is escaped by jsString before it is placed inside the quoted
                // page_init argument.
                html.println("page_init('%s');", jsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranBR.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");
            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");
            var partCode = jspPage.getValue(buff, "partCode");
            var cwCode = jspPage.getValue(buff, "cwCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");

            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));
            var col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");
            var col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");
            // status must be numeric text, because Integer.parseInt throws on anything else. At 1
            // the code field becomes read-only and the script disables num inputs and clears the
            // code.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            LocalService svr = new LocalService(this, "SvrPartSecurity.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            // On failure warn is stored and the method returns before the voice check below, so
            // the warning sound plays on the next render.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);
            // 防伪码扫描列表数据
            if (!dataOut.eof()) {
                AbstractField fdCol;
                fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // A page size of 1000 keeps a long scan list on one page.
                grid.getPages().setPageSize(1000);

                var col0 = new ItField(grid);
                var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                var col7 = new StringField(grid, Lang.as("报损单号"), "TBNo_", 6);
                var col8 = new StringField(grid, Lang.as("单序"), "It_", 3);

                OperaField opera = null;
                // The delete link to deleteSecurityBR is added only when status is not 1.
                if (Integer.parseInt(status) != 1) {
                    // 删除防伪码
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranBR.deleteSecurityBR");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }

            // The select button, which leads to selectSecurityCode, is shown only for status "0".
            if ("0".equals(status)) {
                UrlRecord url1 = new UrlRecord();
                url1.setSite("TFrmTranBR.selectSecurityCode").putParam("tbNo", tbNo).putParam("it", it)
                        .putParam("partCode", partCode).putParam("cwCode", cwCode);
                footer.addButton(Lang.as("选择"), url1.getUrl());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // warn and success each trigger their sound once and are reset, so a reload stays
            // silent.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * 选择库存防伪码
     */
    public IPage selectSecurityCode() {
        // Lists security codes for the scanned part and warehouse, searched with Status_ 1, and
        // posts the checked ones to addSecurityCode.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBR.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBR.selectSecurityCode")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");
            var partCode = jspPage.getValue(buff, "partCode");
            var cwCode = jspPage.getValue(buff, "cwCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBR.selectSecurityCode").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("防伪码"), "SecurityCode_")
            ));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            // Submitted search values are copied first, then Status_, PartCode_ and CWCode_
            // overwrite any submitted values.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranBR.addSecurityCode");
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranBR.securityCode");
            }
            DataGrid grid = jspPage.createGrid(acForm, dataOut);

            StringField fdSelect;
            fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            // Each checkbox value joins security code, document number and line with backticks;
            // number and line are HTML-escaped.
            fdSelect.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                    record.getString("SecurityCode_"), HtmlUtils.htmlEscape(tbNo), HtmlUtils.htmlEscape(it)))
                    .setAlign("center").setShortName("");
            var col0 = new ItField(grid);
            var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            var col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);

            if (getClient().isPhone()) {
                // On phones an empty result also shows a no-data block, and the fields are
                // regrouped into two lines.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage addSecurityCode() {
        // Adds every checked code to the document line through appendSecurityBR. The first failure
        // stops the loop and returns to the selection page, while codes added before it stay added
        // because each call is separate.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBR.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, "TFrmTranBR.selectSecurityCode");
            }

            for (var code : codes) {
                var arr = code.split("`");
                DataRow headIn = new DataRow();
                headIn.setValue("SecurityCode_", arr[0]);
                headIn.setValue("BRNo_", arr[1]);
                headIn.setValue("BRIt_", arr[2]);
                ServiceSign svr = StockServices.TAppTranBR.appendSecurityBR.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBR.selectSecurityCode");
                }
            }
            // The success message goes into the scanning page's buffer, where the redirect below
            // displays it.
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, "TFrmTranBR.securityCode");

    }

    public IPage securityGoods() {
        // Handles one scan. A positive num appends the code to the document line; zero or below
        // removes it by code alone.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
            // num falls back to 1 when it is not a number, so an empty value appends and "-1"
            // deletes.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            var securityCode = jspPage.getValue(buff, "SecurityCode_");
            var brIt = jspPage.getValue(buff, "it");
            var brNo = jspPage.getValue(buff, "tbNo");
            // 扫描增加或退回防伪码
            ServiceSign svr = null;
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            if (num > 0) {
                headIn.setValue("BRNo_", brNo);
                headIn.setValue("BRIt_", brIt);
                svr = StockServices.TAppTranBR.appendSecurityBR.callLocal(this, headIn);
            } else {
                svr = StockServices.TAppTranBR.deleteSecurityBR.callLocal(this, headIn);
            }

            // Failure stores the message and the warn flag; success stores the success flag, which
            // securityCode turns into a sound.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBR.securityCode");
            } else {
                // After an append the line number returned by the service replaces the buffered
                // one in the redirect.
                if (num > 0)
                    brIt = svr.dataOut().head().getString("BRIt_");
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
                return new RedirectPage(this, "TFrmTranBR.securityCode")
                        .put("tbNo", brNo).put("it", brIt);
            }

        }
    }

    public IPage deleteSecurityBR() {
        // Removes one security code for a part through TAppTranBR.deleteSecurityBR and returns to
        // the scanning page; failure also sets the warn flag.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
            var securityCode = getRequest().getParameter("securityCode");
            var partCode = getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, "TAppTranBR.deleteSecurityBR");
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranBR.securityCode");
        }
    }

    /**
     * 重取库存
     */
    public IPage updateStock() {
        // Refreshes the stored stock figure of every line. It downloads the document, builds a
        // DataSet of part codes and stock values, and sends it to updateCurStock.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
            String tbNo = buff.getString("tbNo");
            // Without a buffered number nothing is fetched and the user returns with an error
            // message.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的报损单！"));
                return new RedirectPage(this, "TFrmTranBR.modify");
            }

            ServiceSign svr = StockServices.TAppTranBR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBR.modify");
            }
            DataSet dsBR = svr.dataOut();

            boolean avaiStockOption = AvailableStockOption.isOn(this);
            DataSet ds2 = new DataSet();
            ds2.head().setValue("TBNo_", tbNo);
            while (dsBR.fetch()) {
                ds2.append();
                ds2.setValue("PartCode_", dsBR.getString("PartCode_"));
                // With AvailableStockOption on, the value is available stock plus the line's own
                // quantity, so available 10 and quantity 3 store 13; otherwise the plain stock
                // level is used.
                if (avaiStockOption) {
                    ds2.setValue("CurStock_", GetStockDetail
                            .getAvaiNum(this, dsBR.getString("PartCode_"), dsBR.getString("CWCode_"))
                            + dsBR.getDouble("Num_"));
                } else {
                    ds2.setValue("CurStock_",
                            GetStockDetail.getStockNum(this, dsBR.getString("PartCode_"), dsBR.getString("CWCode_")));
                }
            }

            ServiceSign svr1 = StockServices.TAppTranBR.updateCurStock.callLocal(this, ds2);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("重取账面库存已完成！"));
            }
            return new RedirectPage(this, "TFrmTranBR.modify");
        }
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Dispatches by function id to the default handler of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
