/*
 * Serves the web pages for one kind of production material-return slip, the TB type AM. It covers
 * a search list, creating a slip, editing its header and lines, status changes and workflow
 * sign-off, adding lines from dispatch orders, picking slips, lot numbers, barcode scans or the
 * shopping cart, and printing and Excel or PDF export. Pages keep state between requests in
 * per-user MemoryBuffer entries keyed by page name, and most follow-up actions read the slip
 * number from the "FrmTranAM.modify" entry, which modify reads its tbNo through. The real data
 * work goes through local service calls. A failed call either becomes a page message or is stored
 * under a buffer's "msg" key, which the next page shows once and then clears.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.TranSTD_AM24_A4_01_Report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Registered as a form of module TStock and guarded by the stock.tran.ba permission. Prototype
 * scope makes Spring build a new instance on each bean lookup, so per-request values held by the
 * CustomForm base are not shared. Implementing ShoppingForm lets the product-selection flow hand
 * picked items to appendBody.
 */
@Webform(module = "TStock", name = "生产领料退回单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
public class FrmTranAM extends CustomForm implements ShoppingForm {

    /**
     * Builds the search list. Filter values are read through a VuiForm bound to the user's
     * "FrmTranAM" buffer and sent to TAppTranBA_search.execute with TB_ forced to AM. The rows are
     * then drawn in a phone or PC grid layout. If the search fails, the page carries only the
     * service message and no grid. A message left in the same buffer by appendHead is shown once
     * and then cleared.
     */
    public IPage execute() throws ServiceExecuteException {
        // 框架架构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产领料退回单"));
        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // The "add slip" footer button appears only when the user's passport for stock.tran.ba
        // allows appending. appendStep1 itself does not check this again.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "FrmTranAM.appendStep1");
        }
        // 缓存搜索报表设置的值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM")) {
            // 搜索组件
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These values seed the form before loadConfig and readAll run. On a first visit the
            // search therefore covers slips numbered AM* dated today, with MaxRecord_ 500 and
            // status filter -2 sent to the service.
            dataIn.setValue("TBNo_", "AM*");
            dataIn.setValue("MaxRecord_", 500);
            dataIn.setValue("TBDate_From", new FastDate());
            dataIn.setValue("TBDate_To", new FastDate());
            dataIn.setValue("Status_", "-2");
            search.action("FrmTranAM").buffer(buff).dataRow(dataIn).strict(false);

            // 判断平台设备
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("退料单号"), "TBNo_"), "MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("单号起始"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle
                    .getCodeName(Lang.as("生产部门"), "DeptCode_", "showDepartmentDialog"))
                    .display(display);

            // 开启显示全部时，可按制单人员、更新人员查询
            boolean showAllCus = ShowAllCus.isOn(this);
            // The creator and updater filters are offered only when the user option to show all
            // customers is on.
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_",
                        DialogConfig.showUserDialog())).display(display);
                search.addBlock(formStyle.getCodeName(Lang.as("更新人员"), "UpdateUser_",
                        DialogConfig.showUserDialog())).display(display);
            }

            SsrBlock statusBlock = search.addBlock(StatusField.get("Status_"));

            // 存在流程版本，则添加签核状态搜索条件
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AM.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                // Adds status value "2" to the status dropdown only when workflow is on, because
                // that value is used for slips that are in sign-off.
                statusBlock.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(formStyle.getString(Lang.as("派工单号"), "WKNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("仓别查询"), "WHCode_")
                    .dialog(DialogConfig.showPartStockDialog()).placeholder(Lang.as("请点击获取仓别")))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 业务处理并获取搜索结果
            search.dataRow().setValue("TB_", TBType.AM.name());
            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取搜索结果
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 构建报表
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("退料单号"), "TBNo_", "Status_");
            col1.setShortName("");
            // Each slip number links to FrmTranAM.modify with the row's TBNo_ as the tbNo
            // parameter.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranAM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, Lang.as("退料日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
            col3.setShortName(Lang.as("部门"));
            col3.setAlign("center");
            DoubleField doubleField = new DoubleField(grid, Lang.as("单据数量"), "TNum_", 4);
            StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            DoubleField col6 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
            DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
            StringField col8 = new StringField(grid, Lang.as("仓别"), "WHCode_", 4);
            UserField col11 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
            UserField col12 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");

            StringField col10 = null;
            // The dispatch-order column is created when a specific customer plugin is enabled or
            // the corporation number equals one fixed code. In the phone layout below it is placed
            // only under the plugin check.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || "224005".equals(getCorpNo())) {
                col10 = new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
            }

            if (getClient().isPhone()) {
                // Phone版
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col8).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col5);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(col10);
                }
            } else {
                // PC版
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col11);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranAM", items, grid.dataSet().size() > 0);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("生产领料退回单"));
            UISheetUrl section2 = new UISheetUrl(toolbar);

            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("生产订单"));
            url1.setSite("TFrmTranMK");
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("完工入库单"));
            url2.setSite("TFrmTranAD");
            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("生产报工单"));
            url3.setSite("TFrmBOMDayProduce");
            UrlRecord url4 = section2.addUrl();
            url4.setName(Lang.as("生产领料单"));
            url4.setSite("TFrmTranBA");
            // The grid-customisation link is offered on PC only, the same case in which
            // GridColumnsManager applies a saved layout.
            if (!getClient().isPhone()) {
                UrlRecord url5 = section2.addUrl();
                url5.setName(Lang.as("表格自定义"));
                url5.setSite("FrmTranAM.setExecuteCustomGrid");
            }

            UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
            UrlRecord url10 = section5.addUrl();
            url10.setName(Lang.as("导出Excel"));
            url10.setSite("FrmTranAM.batchExportExcel");
            // The export link carries the search service id and the export key from this search
            // result, so batchExportExcel can work from the same query.
            url10.putParam("service", ManufactureServices.TAppTranBA.searchExportData.id());
            url10.putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the column-customisation page for the list grid. Its owner page "FrmTranAM" matches
     * the key that execute passes to loadFromMongo, so saved settings apply there.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("FrmTranAM", Lang.as("生产领料退回单"));
        page.setOwnerPage("FrmTranAM");
        page.setAction("FrmTranAM.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 增加退料单号
     */
    public IPage appendStep1() {
        String localWHCode;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.appendHead")) {
            localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            // 标题
            buff.setValue("selectTitle", Lang.as("登记领料退回"));
            // 前一页
            buff.setValue("proirPage", "FrmTranAM");
            // 添加动作
            buff.setValue("selectTarget", "FrmTranAM.appendHead");
        }
        // Both buffers are closed by their try blocks before the redirect, so their values are
        // written before the department page reads them.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Second step of creating a slip. It reads the chosen department and warehouse, asks
     * SvrTranAM.append to create the header, and opens the new slip in modify. On failure the
     * message goes into the "FrmTranAM" buffer and the user returns to the list, where execute
     * displays it.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.appendHead");
                MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only stored warehouse falls back to the corporation's default
            // warehouse code. For example, "  " trims to empty, so DefaultCWCode is used. Any
            // non-blank value is used as stored, untrimmed.
            String def = Utils.isEmpty(localWH.trim()) ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("WHCode_", def);
            ServiceSign svr = ManufactureServices.SvrTranAM.append.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranAM");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranAM.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Extension point for the modify page. modify collects every enabled implementation and calls
     * modify_attachMenu only while the slip is in status 0. The default adds a link to the
     * return-scan page, and an implementation may override it.
     */
    public interface Plugin_FrmTranAM_modify extends Plugin {

        default void modify_attachMenu(UISheetUrl section, boolean isPhone) {
            UrlRecord url = section.addUrl();
            url.setSite("FrmTranAM.scanBackPicking").setName(Lang.as("退料扫描"));
        }
    }

    /**
     * Main edit and view page for one slip. It downloads the slip, applies any submitted status
     * button, and downloads again so everything below reflects the state after the change. It then
     * builds the header form, the line grid, the toolbar and the workflow controls. Status 0 gives
     * an editable slip; other statuses give a read-only view. At the end it stores cwCode,
     * deptCode, deptName and status in the "FrmTranAM.modify" buffer, which selectProduct,
     * appendBody, backProPlan, backPicking, importLotNo and changeNumber read.
     */
    public IPage modify() throws WorkingException {
        // 框架架构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM", Lang.as("生产领料退回单"));
        header.setPageTitle(Lang.as("修改领料退回单"));

        List<Plugin_FrmTranAM_modify> plugins = PluginFactory.getPlugins(this, Plugin_FrmTranAM_modify.class);

        // Corporate options, read once per request. They decide whether pieces (Num1_) are
        // editable, whether each line has its own warehouse, whether the order-line column is
        // hidden, and whether a packaging-unit column appears.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);


        // 缓存搜索报表设置的值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a slip number the page cannot download anything, so it stops with an error
            // message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的退料单号！"));
                return jspPage;
            }
            // 脚本
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");

            // 搜索组件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 获取单头资料
            ServiceSign svr1 = ManufactureServices.TAppTranBA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            StringField fildStatus = new StringField(search, Lang.as("单据状态"), "Status_");
            fildStatus.setHidden(true);
            StringField fildTbNo = new StringField(search, Lang.as("退料单号"), "TBNo_");
            fildTbNo.setReadonly(true);
            DateField fldTbDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
            fldTbDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            CodeNameField codeName = new CodeNameField(search, Lang.as("退料部门"), "DeptCode_");
            codeName.setNameField("DeptName").setDialog("showDepartmentDialog").setReadonly(true);
            StringField stringHC = new StringField(search, Lang.as("发货仓别"), "WHCode_");
            stringHC.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            StringField stringMN = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            StringField stringRk = new StringField(search, Lang.as("备注"), "Remark_");
            UserField userField1 = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
            userField1.setReadonly(true);
            UserField userField = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName");
            userField.setReadonly(true);

            // 生成按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranAM.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // The revoke button carries "2" when the slip is in sign-off and "0" otherwise. A
            // revoke on a slip in sign-off is therefore routed below to updateFlowH_B instead of
            // update_status.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Returns the button the user submitted, or null on a plain page load. In that case no
            // status change is attempted.
            ButtonField button = search.readAll();

            // 生效、作废、撤销单据（仅在提交后执行）
            int updateStatus = 0;
            if (button != null) {
                // The button data is one of the values given above: "1" activate, "-1" void, "0"
                // or "2" revoke.
                updateStatus = Integer.parseInt(button.getData());
                if (updateStatus == 2) { //（status==2）走签核流程
                    ServiceSign svr2 = ManufactureServices.SvrTranAM.updateFlowH_B
                            .callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr2.isFail()) {
                        // On failure updateStatus is reset to the stored status. The view-mode
                        // logic further down then treats the page as if nothing was changed.
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), button.getName(),
                                svr2.dataOut().message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), button.getName()));
                    }
                } else {
                    ServiceSign svr2 = ManufactureServices.SvrTranAM.update_status
                            .callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr2.isFail()) {
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), button.getName(),
                                svr2.dataOut().message()));
                    } else {
                        // 撤销（走签核流程）
                        DataRow headOut = svr2.dataOut().head();
                        // A WorkFlow_ value in the reply means the change was sent for sign-off
                        // instead of being applied directly. The script sets the buttons' value to
                        // 2 and the message says so.
                        if (headOut.hasValue("WorkFlow_")) {
                            jspPage.addScriptCode(html -> {
                                html.println("$('button').val('2');");
                            });
                            jspPage.setMessage(Lang.as("单据送签成功！"));
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), button.getName()));
                        }
                    }
                }
            }

            // 获取单头资料
            ServiceSign svr3 = ManufactureServices.TAppTranBA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            // When workFlowAltert returns a page, that page replaces the whole modify view.
            UICustomPage workFlowAltert = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowAltert != null)
                return workFlowAltert;

            // Editable only when the stored status is 0 and nothing other than a revoke was
            // submitted. For example, status 0 after a successful revoke with value 2 stays
            // editable. Status 1 after a successful activation falls into view mode.
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) { // 单据未生效，可修改
                header.setPageTitle(Lang.as("修改领料退回单"));
                search.getButtons().remove(bt3);
            } else {
                // Outside sign-off, a submitted status overrides the downloaded one for the
                // buttons and the hidden Status_ field. Example: stored status 1 and updateStatus
                // 1 both give status 1.
                if (updateStatus != 0 && status != 2) { // 以提交后的状态为准
                    status = updateStatus;
                    search.current().setValue("Status_", status);
                }
                header.setPageTitle(Lang.as("查看领料退回单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // A voided slip cannot be revoked, so the last remaining button is removed as
                // well.
                if (status == -1) { //（status==-1）已作废
                    search.getButtons().remove(bt3);
                }
            }

            // page_main receives the status shown in the form, which may be the submitted one set
            // above. initTran receives the user's auto-save interval.
            String status1 = search.current().getString("Status_");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status1);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Form wrapping the line grid, posted to deleteBody. In sign-off it also carries the
            // hidden fields that check reads: isAgree, flowRemark, flowIt and flowTBNo.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranAM.deleteBody");
            if (status == 2) { //（status==2）走签核流程
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
            }

            // 构建明细网格
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the lines of any ordinary slip on one page, so the
            // quantity total below matches the grid.
            grid.getPages().setPageSize(10000);

            // 构建报表
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            // 隐藏公司别
            new StringField(grid, "corpNo", "CorpNo_").setHidden(true);

            StringField partField = new StringField(grid, Lang.as("料号"), "PartCode_", 6);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            StringField col = null;
            if(multiQuote) {
            	col = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 4);
            }

            StringField col3;
            // The line warehouse cell is editable only on a PC with per-line warehouses enabled,
            // with warehouse control set to the body level and with status 0. On phones, or when
            // the option is off, the column is created with width 0.
            if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                boolean readonly = (TWHControl.getWHControl(this) == TWHControl.whcBody) && status == 0;
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(!readonly);
            } else {
                col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 0);
            }

            DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            // Pieces are editable only on a draft slip with package-count input enabled. Quantity
            // is editable on any draft slip.
            col6.setReadonly(status != 0 || !showNum1);
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);

            // 订单单号、需求、领料数量
            StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_", 6);
            // For one fixed corporation number, the order number links to takeDetail, and demand
            // and already-taken columns are added. Total demand is shown in bold red when taken
            // plus this slip's quantity exceeds it. For example, taken 8 plus 3 against a demand
            // of 10 gives 11 > 10, so it is shown in red.
            if ("194005".equals(getCorpNo())) {
                col8.createUrl((record, url) -> {
                    url.setSite("FrmTranAM.takeDetail");
                    url.putParam("ordNo", record.getString("OrdNo_"));
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DoubleField(grid, Lang.as("总需求"), "NeedNum_").createText((record, html) -> {
                    if (record.getDouble("TakeNum_") + record.getDouble("Num_") > record.getDouble("NeedNum_")) {
                        html.print("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                    }
                });
                DoubleField takeNum = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
            }

            // 自定义退料栏位
            DoubleField col10 = null, col11 = null, col12 = null, col13 = null;
            // Four extra numeric columns, shown only when a specific customer plugin is enabled.
            // The phone layout places them under the same check.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_");
                col11 = new DoubleField(grid, Lang.as("单重"), "SingleWeight_");
                col12 = new DoubleField(grid, Lang.as("单长"), "SingleLength_");
                col13 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_");
            }

            StringField col9 = null;
            // The order-line column is shown only when the picking-by-order option is off.
            if (!isBAop) {
                col9 = new StringField(grid, Lang.as("序"), "OrdIt_", 3);
            }

            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看"));
            opera.setWidth(3);
            opera.setField("opera");
            opera.setShortName("");
            // The view link opens modifyBody for this slip and line number.
            opera.createUrl((record, url) -> {
                url.setSite("FrmTranAM.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
            OperaField fdDelete = null;
            // The delete link exists only on draft slips. It calls the page script deleteAlter,
            // which targets FrmTranAM.deleteBody with the row's It_.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranAM.deleteBody',%s)", record.getInt("It_")));
                });
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((record, url) -> {
                // Toggles the hidden second line of this row, whose id is built from the record
                // number. For row 3 that is tr3_1.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            // The second grid line holds an empty cell, then the remark. The remark cell spans as
            // many columns as the master line has fields.
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            StringField col0 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            col0.setReadonly(status != 0);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                // Phone版
                if (status == 0) {
                    // fdDelete is null unless status is 0, so it is placed on the line only in
                    // that case.
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }

                // 添加 onGridEdit_phone 回调
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em'" +
                            " onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col6.getField(), record.getString(col6.getField()), getCorpNo());
                });
                // 添加 onGridEdit_phone 回调
                col7.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em'" +
                            " onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Rate1_", record.getString("Rate1_"));
                    map.put("Remark_", record.getString("Remark_"));
                    html.println(input, col7.getField(), record.getString(col7.getField()),
                            escapeAttribute(JsonTool.toJson(map)), getCorpNo());
                });

                grid.addLine().addItem(col2, col3).setTable(true);
                    if(multiQuote)
                    {
                       grid.addLine().addItem(col).setTable(true);
                    }
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col12, col13).setTable(true);
                }
            } else {
                // PC版
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                List<AbstractField> items = new ArrayList<>();
                items.add(partField);
                GridColumnsManager manager = new GridColumnsManager(this, grid);
                // The saved column layout for this grid is keyed "FrmTranAM.modify", the same
                // owner page that setModifyCustomGrid configures.
                manager.loadFromMongo("FrmTranAM.modify", items, dataOut.size() > 0);
            }

            // 提示信息(保存成功、保存失败)
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 底部操作栏
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            // flowIt is passed in by check's redirect. With status 2 it goes to the workflow
            // buttons, which post to FrmTranAM.check.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) { //（status==2）走签核流程（生成退回按钮、同意/拒签按钮、签字）
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranAM.check");
            }

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护生产领料退回单"));
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // 统计数量
            double totalNum = 0;
            // Sums Num_ over every line. For example, lines with quantities 5, 2.5 and 0 give a
            // total of 7.5.
            for (dataOut.first(); dataOut.fetch(); ) {
                totalNum += dataOut.getDouble("Num_");
            }
            new StrongItem(section2).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");

            // 该单据是否可以执行此功能
            status = dataOut.head().getInt("Status_");
            // 操作
            UISheetUrl section = new UISheetUrl(toolbar);
            // Line-changing actions (sort, add from dispatch orders or picking slips, adjust
            // quantities, plugin menus) are offered only while the slip is a draft.
            if (status == 0) { //（status==0）单据未生效
                section.addUrl().setName(Lang.as("按类别及品名规格排序")).setSite("FrmTranAM.setSortByClassDesc");
                section.addUrl().setSite("FrmTranAM.backProPlan").setName(Lang.as("按派工单退料"));
                section.addUrl().setSite("FrmTranAM.backPicking").setName(Lang.as("按领料单退料"));
                section.addUrl().setSite("FrmTranAM.changeNumber").setName(Lang.as("调整退料数量"));
                // 插件扩展的附加菜单
                plugins.forEach(plugin -> plugin.modify_attachMenu(section, isPhone()));
                section.addUrl().setSite("FrmTranAM.setModifyCustomGrid").setName(Lang.as("表格自定义"));
            }
            if (status == 2) { //（status==2）走签核流程（查看签核记录）
                section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // 导出
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                UISheetExportUrl sectio4 = new UISheetExportUrl(toolbar);
                sectio4.addUrl().setSite("FrmTranAM.exportExcel").setName(Lang.as("导出领料退回单")).putParam("service", svr3.id())
                        .putParam("exportKey", svr3.getExportKey());
            }

            // 打印报表
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印报表"));
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("打印领料退回单"));
            // sendPrint reads status and tbNo from these parameters. It turns printClassName and
            // type into a JSON entry, for example "TRptTranAM":"TranAM".
            url1.setSite("FrmTranAM.sendPrint");
            url1.putParam("status", String.valueOf(status));
            url1.putParam("tbNo", tbNo);
            url1.putParam("class", "TExportTranAM");
            url1.putParam("printClassName", "TRptTranAM");
            url1.putParam("type", "TranAM");
            // 缓存仓别
            DataRow head = dataOut.head();
            // The header warehouse is stored for selectProduct, appendBody and importLotNo, which
            // read cwCode from this buffer.
            buff.setValue("cwCode", head.getString("WHCode_"));

            // 设置购物车数量标识
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Draft slips register their line count with the shopping helper. Any other status
            // removes the slip's entry.
            if (status == 0) {
                shop.write(TBType.AM, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.AM, tbNo);
            }

            // 缓存余下信息
            buff.setValue("deptCode", head.getString("DeptCode_"));
            buff.setValue("deptName", head.getString("DeptName"));
            buff.setValue("status", status);
        }

        // 签核备注
        jspPage.appendContent((html) -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
            html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
            html.println("</div>");

            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"FrmTranAM.check\")'>%s</button>", Lang.as("确认"));
            html.println("</div>");
            html.println("</div>");
        });


        return jspPage;
    }

    public IPage setModifyCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranAM.modify", Lang.as("修改领料退回单"));
        page.setOwnerPage("FrmTranAM.modify");
        page.setAction("FrmTranAM.setModifyCustomGrid");
        page.call();
        return page;
    }

    /**
     * Edits one line of the slip through BuildModifyRecord. The record is loaded with
     * "TAppTranBA.download" and saved with "SvrTranAM.modify", and the callbacks below set up the
     * script, the fields and the help text.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", Lang.as("修改生产领料退回单"));
        header.setPageTitle(Lang.as("修改退料单单身"));

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        return new BuildModifyRecord() {
            // Status copied from the header record in initScript and handed to page_main. It is
            // not used for field editability.
            int status = 0;

            @Override
            public void initScript(UIComponent form, UIFormVertical search) {
                DataRow headIn = search.current();
                status = headIn.getInt("Status_");

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow dataIn) {
                StringField partField = new StringField(form, Lang.as("品名规格"), "descSpec");
                // Shows the description, followed by the spec only when one is present. For
                // example, "Bolt" and "M6" give "Bolt，M6", and "Bolt" with an empty spec gives
                // "Bolt".
                partField.createText(((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "，" + spec;
                    }
                    html.println(descSpec);
                }));
                partField.setReadonly(true);
                StringField fildUnit = new StringField(form, Lang.as("单位"), "Unit_");
                fildUnit.setReadonly(true);
                DoubleField doubleField1 = new DoubleField(form, Lang.as("包装量"), "Rate1_");
                doubleField1.setReadonly(true);
                DoubleField numField = new DoubleField(form, Lang.as("件数"), "Num1_");
                // Pieces can be typed only when package-count input is enabled. The oninput
                // handler receives the corporation number.
                numField.setOninput(String.format("Num1_oninput('%s')", FrmTranAM.this.getCorpNo())).setReadonly(!showNum1);
                DoubleField doubleField = new DoubleField(form, Lang.as("数量"), "Num_");
                doubleField.setAutofocus(true).setOnclick("this.select()").setOninput("Num_oninput()");
                if (cwctrl) {
                    StringField fildCW = new StringField(form, Lang.as("仓别"), "CWCode_");
                    fildCW.setReadonly(true);
                    fildCW.setDialog(DialogConfig.showPartStockDialog());
                }
                new DoubleField(form, Lang.as("仓存量"), "CurStock_", 4).setReadonly(true);
                StringField fildRk = new StringField(form, Lang.as("备注"), "Remark_");
                StringField fildOrd = new StringField(form, Lang.as("订单单号"), "OrdNo_");
                fildOrd.setReadonly(true);
                StringField ordIt = new StringField(form, Lang.as("订序"), "OrdIt_");
                ordIt.setReadonly(true);
                StringField stringWK = new StringField(form, Lang.as("派工单号"), "WKNo_");
                stringWK.setReadonly(true);
            }

            @Override
            public void beforePost(DataSet ds) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));
            }
        }.build(jspPage, this, "FrmTranAM", "TAppTranBA.download", "SvrTranAM.modify");
    }

    /**
     * Deletes one line by the It_ request parameter and the slip number from the modify buffer. It
     * stores a success or failure message and redirects to modify, which shows the message.
     * deleteBody does the same delete but replies with JSON.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // 删除单身
            ServiceSign svr = ManufactureServices.SvrTranAM.deleteBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "FrmTranAM.modify");
    }

    /**
     * 选择商品
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranAM.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"),
                "TB_", TBType.AM.name());
    }

    /**
     * 选择商品数据处理（添加商品到领料退回单中）
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify");
                TranBARecord obj = new TranBARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAM = obj.open(tbNo);
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The slip's header warehouse must appear in the part warehouse list returned by
            // GetDfPartCWList; otherwise no product is added.
            if (!svr2.dataOut().locate("CWCode_", dsAM.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();

                // 获取商品信息
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.AM.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                // A failure for any one product stops the loop before anything is saved, so no
                // earlier items in the batch are saved either.
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet data = svr1.dataOut();

                // 新单和重复料号处理
                if (dsAM.locate("PartCode_", partCode)) {
                    dsAM.setValue("Num_", dsAM.getDouble("Num_") + num);
                } else if (!data.eof()) {
                    dsAM.append();
                    // Copies product fields into the line; the lookup's Stock_ becomes the line's
                    // CurStock_.
                    dsAM.copyRecord(data.current(),
                            new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_"},
                            new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_"});
                    dsAM.setValue("Num_", num);
                    dsAM.setValue("SpareNum_", 0);
                    dsAM.setValue("CorpNo_", dsAM.head().getString("CorpNo_"));
                    // The new line's number is its record position, so a third line gets It_ 3.
                    dsAM.setValue("It_", dsAM.recNo());
                    dsAM.setValue("TBNo_", tbNo);
                    dsAM.setValue("PartCode_", partCode);

                    // 仓别一致
                    if (cwctrl) {
                        dsAM.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAM.setValue("CWCode_", dsAM.head().getString("WHCode_"));
                    }

                    dsAM.setValue("CostUP_", 0);
                    dsAM.setValue("Final_", false);
                    // A packaging rate of 0 is set to 1 so the pieces calculation below divides by
                    // 1 instead of 0.
                    if (dsAM.getDouble("Rate1_") == 0) {
                        dsAM.setValue("Rate1_", 1);
                    }
                }

                // 包装量和件数
                dsAM.setValue("Num1_", dsAM.getDouble("Num_") / dsAM.getDouble("Rate1_"));

                // 金额统1
                dsAM.setValue("OriAmount_", dsAM.getDouble("OriUP_") * dsAM.getDouble("Num_"));
            }

            // 保存业务数据
            ServiceSign svr3 = ManufactureServices.SvrTranAM.modify.callLocal(this, dsAM);
            if (svr3.isFail()) {
                sh.addMessage(svr3.dataOut().message());
                return;
            }

            // 设置返回值
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsAM.size());

            // 设置购物车数量标识
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Updates the cart marker with the new line count, as modify does for draft slips.
            shop.write(TBType.AM, tbNo, dsAM.size());
            return;
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 单身删除
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // 删除单身
            ServiceSign svr = ManufactureServices.SvrTranAM.deleteBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));

            // 成功或失败
            if (svr.isFail())
                rm.setMessage(svr.dataOut().message());
            else
                rm.setMessage(Lang.as("删除成功！"));
        }
        // The result flag is set true on both outcomes; only the message tells success from
        // failure.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 单身保存
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // 获取对应的ID值，使用request.getParameter方法
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = ManufactureServices.TAppTranBA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow headOut = dataOut.head();
            // Submitted header values override the downloaded ones. Fields not submitted keep
            // their stored values.
            headOut.copyValues(dataSet.head());

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 更新明细档
            for (dataSet.first(); dataSet.fetch(); ) {
                // 判断输入为数字
                String[] row = new String[]{"Num_", "Num1_"};
                for (String field : row) {
                    // Num_ and Num1_ must both be numeric on every submitted line. The first bad
                    // value rejects the whole save before anything is sent, so no line is saved.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // 该字段不存在
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // The warehouse is taken from the submission only when per-line warehouses are on
                // and the JSON actually contains a CWCode_ field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }

            // 保存业务数据
            ServiceSign svr = ManufactureServices.SvrTranAM.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }

            // 设置缓存中的仓别
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * (Y)按派工单退料-查询
     */
    public IPage backProPlan() {
        // 框架架构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", Lang.as("修改生产领料退回单"));
        header.setPageTitle(Lang.as("按派工单退料"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");

        // 缓存搜索报表设置的值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.backProPlan");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            // 脚本
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

            // 搜索组件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            // 注意：必须设置 action、buffer
            search.action("FrmTranAM.backProPlan").buffer(buff).dataRow(dataIn).strict(false);

            // 判断平台设备
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_backProPlan_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_backProPlan_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "PartCode_")));
            search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击获取部门")));
            // Resolves the cached department code to its name so the code/name field shows both.
            // getOrDefault supplies a fallback when no entity matches.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            // The department is also written into the search buffer, so it holds the slip's
            // department along with the seeded values.
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deptName);

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            // An extra material filter and column appear only for two fixed corporation numbers.
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom) {
                search.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();
            // Set after readAll, so every request sent to the service carries ToBA_ 1.
            headIn.setValue("ToBA_", 1);
            ServiceSign svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("FrmTranAM.backPlanAppendBody");

            // 添加按钮
            footer.addButton(Lang.as("加入领料单"), String.format("javascript:submitForm('%s');", aForm.getId()));

            DataGrid grid = jspPage.createGrid(aForm, dataOut);
            grid.getPages().setPageSize(500);

            // 构建报表
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each checkbox value is the dispatch number and a back quantity joined by a backtick.
            // backPlanAppendBody splits it on that backtick, and as rendered here the quantity
            // part is 0, as in "WK001`0".
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`0\"/>",
                    record.getString("TBNo_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
            StringField col12 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
            StringField col13 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4);
            DateField col3 = new DateField(grid, Lang.as("生产日期"), "TBDate_");
            DoubleField col4 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_", 4);
            AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3).setShortName("");
            DoubleField col5 = new DoubleField(grid, Lang.as("派工数量"), "Num_", 4);
            DoubleField col11 = new DoubleField(grid, Lang.as("已退数量"), "BackedNum", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("退料数量"), "BackNum_", 4);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            StringField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col10 = null;
            if (isCustom) {
                col10 = new StringField(grid, Lang.as("材质"), "PartType_", 5);
            }

            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            new StringField(line, Lang.as("备注"), "Remark_", 10);
            // The remark spans all master columns but one, because the blank cell before it takes
            // the first column.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                // Phone版
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }

                // 添加 onGridEdit_phone 回调
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em'" +
                            " onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    html.println(input, col8.getField(), record.getString(col8.getField()));
                });

                /*
                 * 1、复选框，2、序，3、品名规格，4、单位
                 */
                grid.addLine().addItem(fdSelect, it, col6, col7);
                /*
                 * 5、部门名称，6、制程名称
                 */
                grid.addLine().addItem(col12, col13).setTable(true);
                /*
                 * 7、派工单号，8、订单单号
                 */
                grid.addLine().addItem(col1, col2).setTable(true);
                /*
                 * 9、生产日期，10、订单数量
                 */
                grid.addLine().addItem(col3, col4).setTable(true);
                /*
                 * 11、派工数量，12、退料数量
                 */
                grid.addLine().addItem(col5, col8).setTable(true);
                /*
                 * 13、管理编号，14、材质
                 */
                grid.addLine().addItem(col9, col10).setTable(true);
                /*
                 * 15、已退数量
                 */
                grid.addLine().addItem(col11).setTable(true);
            } else {
                // PC版
                grid.setBeforeOutput((line2) -> {
                    // On a PC a row's remark line is drawn only when it has text.
                    String remark = line2.dataSet().getString("Remark_");
                    line2.setVisible(!"".equals(remark));
                });
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("查询已领料的派工单，输入退料数量，加入领料退回单进行退料"));

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the ticked dispatch orders to the slip in the modify buffer. Each "number`quantity"
     * value becomes one row. For example, "WK001`2" gives WKNo_ WK001 and BackNum_ 2. Errors
     * return to the search page through its buffer; success returns to modify with a message, plus
     * any warning text from the service on a new line.
     */
    public IPage backPlanAppendBody() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.backProPlan");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify");) {
            String[] items = getRequest().getParameterValues("items");
            // An empty selection is rejected before any service call, and the search page shows
            // the message.
            if (items == null || items.length == 0) {
                buff1.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                return new RedirectPage(this, "FrmTranAM.backProPlan");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BANo_", buff2.getString("tbNo"));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("WKNo_", arr[0]);
                dataIn.setValue("BackNum_", arr[1]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA_WKToBackBA.execute.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranAM.backProPlan");
            }
            buff2.setValue("msg", Lang.as("添加成功！"));

            // 显示警告信息
            String msg = svr.dataOut().head().getString("MsgInfo");
            if (!"".equals(msg)) {
                buff2.setValue("msg", Lang.as("添加成功！") + "\r\n" + msg);
            }
            return new RedirectPage(this, "FrmTranAM.modify");
        }
    }

    /**
     * (Y)按领料单退料-查询
     */
    public IPage backPicking() {
        // 框架架构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", Lang.as("修改生产领料退回单"));
        header.setPageTitle(Lang.as("按领料单退料"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询已生效的领料单，输入退料数量，加入领料单进行退料"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料退回单"), "javascript:submitForm('form2');");

        // 缓存搜索报表设置的值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.backPicking");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            // 脚本
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

            // 搜索组件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            // 注意：必须设置 action、buffer
            search.action("FrmTranAM.backPicking").buffer(buff).dataRow(dataIn).strict(false);

            // 判断平台设备
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_backPicking_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_backPicking_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "PartCode_")));

            search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog")
                    .placeholder(Lang.as("请点击获取部门"))).display(0);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deptName);

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("商品品名"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("商品规格"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("领料单号"), "TBNo_")).display(display);
            search.addBlock(
                    formStyle.getString(Lang.as("仓别"), "CWCode_").dialog(DialogConfig.showPartStockDialog())
                            .placeholder(Lang.as("请点击获取仓别")))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search values are copied into a separate row before the service call, so the
            // service does not receive the form's own DataRow.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            ServiceSign svr = ManufactureServices.TAppTranBA_search.backPicking.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 表单
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("FrmTranAM.backPickingAppendBody");
            DataGrid grid = jspPage.createGrid(aForm, dataOut);
            grid.getPages().setPageSize(500);

            // 构建报表
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // The checkbox value joins picking-slip number, back quantity and picking line with
            // backticks, for example "BA001`3`2". backPickingAppendBody relies on this order.
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                    record.getString("TBNo_"), record.getString("BackNum_"), record.getString("It_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("领料单号"), "TBNo_", 4);
            StringField col11 = new StringField(grid, Lang.as("领料单序"), "It_", 3);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
            DateField col3 = new DateField(grid, Lang.as("领料日期"), "TBDate_");
            StringField partField = new StringField(grid, Lang.as("料号"), "PartCode_", 5);
            AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3).setShortName("");
            DoubleField col5 = new DoubleField(grid, Lang.as("领料数量"), "Num_", 4);
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                new DoubleField(grid, Lang.as("需求数量"), "NeedNum_");
            }
            DoubleField col8 = new DoubleField(grid, Lang.as("退料数量"), "BackNum_", 4);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit1()");
            StringField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            new StringField(line, Lang.as("备注"), "Remark_", 10);
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                // Phone版
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }

                /*
                 * 1、复选框，2、序，3、品名规格，4、单位
                 */
                grid.addLine().addItem(fdSelect, it, col6, col7);
                /*
                 * 5、领料单号，6、领料单序
                 */
                grid.addLine().addItem(col1, col11).setTable(true);
                /*
                 * 7、订单单号，8、领料日期
                 */
                grid.addLine().addItem(col2, col3).setTable(true);
                /*
                 * 9、领料数量，10、退料数量
                 */
                grid.addLine().addItem(col5, col8).setTable(true);
                /*
                 * 11、管理编号
                 */
                grid.addLine().addItem(col9).setTable(true);
            } else {
                // PC版
                grid.setBeforeOutput((line2) -> {
                    String remark = line2.dataSet().getString("Remark_");
                    line2.setVisible(!"".equals(remark));
                });
                List<AbstractField> items = new ArrayList<>();
                items.add(partField);
                GridColumnsManager manager = new GridColumnsManager(this, grid);
                manager.loadFromMongo("FrmTranAM.backPicking", items, dataOut.size() > 0);
                // Adds the customisation link to the toolbar's existing URL sheet, found by type,
                // not to a new sheet.
                UISheetUrl section2 = (UISheetUrl) toolbar.getSheet(UISheetUrl.class);
                UrlRecord urlRecord = section2.addUrl();
                urlRecord.setSite("FrmTranAM.setBackPickingCustomGrid").setName(Lang.as("表格自定义"));
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage setBackPickingCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranAM.backPicking", Lang.as("按领料单退料"));
        page.setOwnerPage("FrmTranAM.backPicking");
        page.setAction("FrmTranAM.setBackPickingCustomGrid");
        page.call();
        return page;
    }

    public IPage backPickingAppendBody() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.backPicking");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify");) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff1.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                return new RedirectPage(this, "FrmTranAM.backPicking");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BANo_", buff2.getString("tbNo"));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("BackNum_", arr[1]);
                dataIn.setValue("It_", arr[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.BAToBackBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranAM.backPicking");
            }

            buff2.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmTranAM.modify");
        }
    }

    // 行内排序
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            ServiceSign svr1 = ManufactureServices.TAppTranBA.getSortData.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmTranAM.modify");
            }
            DataSet dataOut = svr1.dataOut();

            // 排序
            DataSet dataSort = new DataSet();
            // The sort must come before the loop so that first and fetch walk the rows in the new
            // order. For example, classes B, A, A with descriptions Z, Y, X end up as A-X 1, A-Y
            // 2, B-Z 3.
            dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
            for (dataOut.first(); dataOut.fetch(); ) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            dataSort.head().copyValues(dataOut.head());

            ServiceSign svr2 = ManufactureServices.SvrTranAM.modify.callLocal(this, dataSort);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            return new RedirectPage(this, "FrmTranAM.modify");
        }
    }

    /**
     * Search page for adding lot-numbered products. The warehouse comes from the modify buffer and
     * the slip number from the request. Each ticked row's value is "part`lot`warehouse", and the
     * Import button posts these together with the slip number to importLotNo_AM.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", Lang.as("修改领料退回单"));
        header.setPageTitle(Lang.as("增加批号商品"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','FrmTranAM.importLotNo_AM');", tbNo));
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("FrmTranAM.importLotNo").buffer(buff).dataRow(dataIn).strict(false);

                // 判断平台设备
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("批号搜索"), "LotNo_")).display(display);
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                // A grade filter is offered only when a specific customer plugin is enabled. Its
                // codes 1 to 4 match the labels drawn in the grade column below.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    search.addBlock(formStyle.getString(Lang.as("等级"), "Reject_")
                            .toMap("", Lang.as("所有等级"))
                            .toMap("1", Lang.as("合格"))
                            .toMap("2", Lang.as("让步接收"))
                            .toMap("3", Lang.as("不合格"))
                            .toMap("4", Lang.as("废品")));
                }

                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                                .dialog("showProductClassDialog").placeholder(Lang.as("请点击选择大类")).readonly(true))
                        .display(display);
                search.addBlock(formStyle.getBoolean(Lang.as("批号库存不等于零"), "Stock")).display(display);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                // The warehouse and slip number are kept in hidden fields so they survive when the
                // search form is resubmitted.
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // Set after readAll, so the lot search always uses the warehouse from the modify
                // buffer.
                search.dataRow().setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 表单
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getString("LotNo_"), cwCode));
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;
                    col5 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    col5.setAlign("center");
                    // Turns the grade code into its label. Any code other than 1 to 4 prints a
                    // blank.
                    col5.createText((record, html) -> {
                        int reject = record.getInt("Reject_");
                        switch (reject) {
                            case 1:
                                html.print(Lang.as("合格"));
                                break;
                            case 2:
                                html.print(Lang.as("让步接收"));
                                break;
                            case 3:
                                html.print(Lang.as("不合格"));
                                break;
                            case 4:
                                html.print(Lang.as("废品"));
                                break;
                            default:
                                html.print(" ");
                                break;
                        }
                    });
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });
                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");
                    // The cause line is hidden on a PC when empty and spans all columns but the
                    // blank first one. On phones neither setting is applied.
                    if (!getClient().isPhone()) {
                        grid.setBeforeOutput((line4) -> {
                            line4.setVisible(!"".equals(line4.dataSet().getString("Cause_")));
                        });
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                // 提示信息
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
     * Imports the ticked lot rows into the slip whose number comes in the request parameter
     * "opera". Each "part`lot`warehouse" value is looked up with SvrLotNo.importLotNo and merged
     * into the lines. The slip is then saved with obj.modify, and every outcome redirects back to
     * the lot search with tbNo and cwCode.
     */
    public IPage importLotNo_AM() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.importLotNo");
                TranBARecord obj = new TranBARecord(this)) {
            StringBuffer msg = new StringBuffer();
            String[] items = getRequest().getParameterValues("tbNos");
            String tbNo = getRequest().getParameter("opera");

            DataSet dataAM = obj.open(tbNo);
            DataRow headAM = dataAM.head();
            DataRow dataIn = new DataRow();

            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headAM.getString("WHCode_"));
            }

            // The same DataRow is reused for each item; all three fields are overwritten on every
            // pass, so no value carries over.
            for (String item : items) {
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo_", lotNo);
                dataIn.setValue("CWCode_", cwCode);

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                // A failed lookup stops the import before anything is saved, so items processed
                // earlier in the loop are not saved either.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();

                // 新单和重复料号处理
                if (!dataAM.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAM.append();
                    // Maps lot data onto line fields. Code_ becomes PartCode_, Stock becomes
                    // CurStock_, the source TBNo_ becomes SrcNo_, InUP_ becomes OriUP_, and
                    // BoxNum_ becomes the packaging rate Rate1_.
                    dataAM.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_", "TBNo_", "InUP_", "BoxNum_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_",
                                    "CostUP_", "LotNo_", "SrcNo_", "OriUP_", "Rate1_"});
                    dataAM.setValue("It_", dataAM.recNo());
                    dataAM.setValue("SpareNum_", 0);
                    dataAM.setValue("CWCode_", cwCode);
                    // The remark copied from the lot data is cleared again, so new lines start
                    // with an empty remark.
                    dataAM.setValue("Remark_", "");
                    dataAM.setValue("Final_", false);
                    dataAM.setValue("Num_", 1);
                    if (dataAM.getDouble("Rate1_") == 0) {
                        dataAM.setValue("Rate1_", 1);
                    }
                } else {
                    // Each tick of a lot already on the slip adds 1 to its quantity. For example,
                    // a line at 2 becomes 3.
                    dataAM.setValue("Num_", dataAM.getDouble("Num_") + 1);
                }

                // 包装量和件数
                dataAM.setValue("Num1_", dataAM.getDouble("Num_") / dataAM.getDouble("Rate1_"));
                // 金额统1
                dataAM.setValue("OriAmount_", dataAM.getDouble("Num_") * dataAM.getDouble("OriUP_"));
            }

            // 保存业务数据
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAM.getString("WHCode_"));
            }
            // 设置返回值
            if (msg.length() > 0)
                buff.setValue("msg", msg.toString());
            else
                buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));

            // 设置购物车数量标识
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Refreshes the cart marker with the new line count.
            shop.write(TBType.AM, tbNo, dataAM.size());

            return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo).put("cwCode",
                    headAM.getString("WHCode_"));
        }
    }

    /*
     * 发送打印数据到队列
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // 打印后返回的页面
            String url = String.format("FrmTranAM.modify?tbNo=%s", tbNo);

            // Only drafts are checked. Any other status, including a missing one, goes straight to
            // printing.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    DataSet dataOut = SpringBean.get(TAppTBOptions.class)
                            .GetAllowDraftPrint(this, DataRow.of("TB_", TBType.AM.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    } else if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AM.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);

            // 构建json传入到FrmSendPrint
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // Uses the print class name itself as a JSON key. With modify's link this gives
            // "TRptTranAM":"TranAM".
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 调整领料数量
     */
    public IPage changeNumber() {
        // 框架架构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", Lang.as("修改生产领料退回单"));
        header.setPageTitle(Lang.as("调整领料数量"));

        // 缓存搜索报表设置的值
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify");
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.changeNumber")) {
            // 脚本
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：对商品的领料数量进行调整"));

            String tbNo = buffM.getString("tbNo");
            int status = buffM.getInt("status");
            ServiceSign svr = ManufactureServices.TAppTranBA.searchNumber.callLocal(this, DataRow.of("TBNo_", tbNo));
            DataSet dataOut = svr.dataOut();
            // On failure the page shows only the service message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 构建报表
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("料号"), "PartCode_", 3);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("仓存量"), "Stock_", 5);
            DoubleField col6 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 5);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != 0);

            if (getClient().isPhone()) {
                // Phone版
                if (status == 0) {
                    // 添加 onGridEdit_phone 回调
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em'" +
                                " onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                    });
                    // 添加 onGridEdit_phone 回调
                    col4.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em'" +
                                " onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("PartCode_", record.getString("PartCode_"));
                        html.println(input, col4.getField(), record.getString(col4.getField()),
                                escapeAttribute(JsonTool.toJson(map)), getCorpNo());
                    });
                }
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
            }

            // 底部按钮条
            UIFooter footer = jspPage.getFooter();

            // 仅暂存状态显示保存按钮
            if (status == 0) {
                // The PC and phone save buttons call different scripts, but both target
                // FrmTranAM.updateNumber.
                if (!getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('FrmTranAM.updateNumber')");
                } else {
                    // 手机端保存
                    footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('FrmTranAM.updateNumber',this)");
                }
            }
            return jspPage;
        }
    }

    /**
     * AJAX save for changeNumber. The rows from the request's "data" JSON are copied under a
     * header carrying the slip number from the modify buffer, then sent to
     * TAppTranBA.updateNumber. The reply is a ResultMessage.
     */
    public void updateNumber() throws IOException {
        ResultMessage result = new ResultMessage();

        // 获取对应的ID值，使用request.getParameter方法
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // An empty submission is refused before any buffer or service access.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (dataSet.first(); dataSet.fetch(); ) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.updateNumber.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Queues an Excel export keyed to this form. modify's export link supplies the service id and
     * export key it uses.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).headIn("export", "export")
                .export("FrmTranAM", "FrmTranAM.exportExcel");
    }

    /**
     * Streams the PDF report of one slip to the response. When the report data cannot be fetched,
     * a PDF holding just the service message is written instead.
     */
    public void exportPdf_STD_AM24_A4_01() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = ManufactureServices.SvrTranAM.getReportData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranSTD_AM24_A4_01_Report export = new TranSTD_AM24_A4_01_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Handles a workflow sign-off decision posted from modify. A rejection (isAgree "0") must
     * carry a remark. When electronic signatures are on, a reuse request needs an expiry, and an
     * approval (isAgree "1") needs a signature. Every failure returns to modify with the same slip
     * and flow line; success sets work_flow_ in the modify buffer and returns without flowIt.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Anything other than "0", including a missing parameter, counts as approval.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The TB type is the first two characters of the slip number, so flowTBNo must have at
            // least two characters. For example, "AM2301001" gives "AM".
            headIn.setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // 电子签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a saved signature needs a number of days, and an explicit approval needs
                // a signature. The signature data is added to the header only when electronic
                // signing is on.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);
            }
            return new RedirectPage(this, "FrmTranAM.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 退料扫描
     */
    public IPage scanBackPicking() {
        // 框架架构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", Lang.as("修改领料退回单"));
        header.setPageTitle(Lang.as("退料扫描"));

        // 缓存搜索报表设置的值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.scanBackPicking");
                MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            // 脚本
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
            jspPage.addScriptCode(html -> {
                html.println("initAutoSave('FrmTranAM.saveLotNoDetail?choose=true');");
            });

            // 命令按钮
            UIFooter footer = jspPage.getFooter();
            // 保存
            footer.addButton(Lang.as("保存"), "javascript:updateData1('FrmTranAM.saveLotNoDetail?choose=true')");
            // 生效
            footer.addButton(Lang.as("生效"), "FrmTranAM.scanBackPicking?submit=true");

            BarcodeScan bs = new BarcodeScan();
            bs.setOwner(footer);

            String tbNo = jspPage.getValue(buffM, "tbNo");
            // 获取退料单表体
            ServiceSign svr = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 点击生效，将单据生效
            String submit = getRequest().getParameter("submit");
            // Activation is handled after loading the lines but before building the grid, so a
            // successful activation redirects away without drawing anything.
            if (submit != null && "true".equals(submit)) {
                ServiceSign svr1 = ManufactureServices.SvrTranAM.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                    return new RedirectPage(this, "FrmTranAM.scanBackPicking");
                } else {
                    buffM.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "FrmTranAM.modify").put("tbNo", tbNo);
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 构建报表
            ItField it = new ItField(grid);
            // 使用匿名字段，只供json使用
            new StringField(grid, "", "PartCode_");
            new StringField(grid, "", "CWCode_");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col7.setReadonly(false);

            if (getClient().isPhone()) {
                // Phone版
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("领料退回单退料扫描，扫描完，修改实际退料数量后生效"));

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * AJAX save for the scan page. The changed rows from the request's "data" JSON are copied
     * under a header with the slip number from the modify buffer and the choose flag from the
     * request, then sent to saveLotNoDetail. The reply is a ResultMessage.
     */
    public void saveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();

        // 获取对应的ID值，使用request.getParameter方法
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 判断修改数据不能为空
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = buff.getString("tbNo");
            String choose = getRequest().getParameter("choose");
            // A missing slip number is refused before the service call, since the rows carry no
            // slip of their own.
            if (Utils.isEmpty(tbNo)) {
                result.setMessage(Lang.as("退料单号不能为空！"));
                getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("choose", choose);
            for (dataSet.first(); dataSet.fetch(); ) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Queues the batch detail export started from execute's export link. The export keys are those
     * of the picking-slip form, not this form's.
     */
    public IPage batchExportExcel() throws WorkingException {
        return new ExportExcelQueue(this).setFileName(Lang.as("生产退料明细")).export("TFrmTranBA", "TFrmTranBA.batchExportExcel");
    }

    /**
     * Escapes text for use inside an HTML attribute; null gives "". "&" is replaced first so the
     * entities added later are not escaped twice. For example, {"It_":"1"} becomes
     * {&quot;It_&quot;:&quot;1&quot;}, and a remark with ' becomes &#39;.
     */
    private static String escapeAttribute(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Passes any function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
