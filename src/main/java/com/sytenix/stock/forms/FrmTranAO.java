/*
 * Serves the pages and AJAX endpoints for miscellaneous inbound stock documents of type AO. It
 * covers a searchable list, creating a header through department selection, and editing the header
 * and line items. It also handles status changes and workflow sign-off, a per-box detail sub-page,
 * printing, PDF and Excel export, filling lines from the shopping cart, and importing lines from
 * AQ cloud-warehouse receipts. Each page calls SvrTranAO or a related service locally and renders
 * the result as a grid, phone cards or a JSON reply. State passes between requests through
 * per-user MemoryBuffer entries, chiefly "FrmTranAO.modify": modify reads tbNo through it, while
 * saveData, deleteBody, appendBody, aqAppendToAO and the box-detail endpoints read tbNo straight
 * from it. Each page shows its pending "msg" value and then clears it.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.TranSTD_AO24_A4_01_Report;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form behind the "stock.tran.ao" permission. Prototype scope makes the
 * container build a new instance for each lookup instead of sharing one singleton. Implementing
 * ShoppingForm is what makes appendBody the callback for adding cart items to the open document.
 */
@Webform(module = "TStock", name = "其它入库单", group = MenuGroupEnum.选购菜单)
@Permission("stock.tran.ao")
@Component
@Scope("prototype")
public class FrmTranAO extends CustomForm implements ShoppingForm {

    /**
     * Used only to hide the "add document" button when the server is in the CSM-original mode,
     * even for users who hold the append permission.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Builds the list page in four steps: a search form seeded with defaults, a call to
     * SvrTranAO.search with the filled row, then either phone cards or a desktop grid, and an
     * export link tied to that search result. A failed search returns the page with only the
     * service message and no result area.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("其它入库单"));

        UIFooter footer = jspPage.getFooter();
        // Append rights are checked against the same permission code as the class annotation. The
        // add button starts the two-step create flow at appendStep1.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        if (ps.isAppend() && !serverConfig.isCsmOriginal()) {
            footer.addButton(Lang.as("增加单据"), "FrmTranAO.appendStep1");
        }

        //右上角帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("其它入库单"));

        // The "FrmTranAO" buffer is also where appendHead stores a failure message before it
        // redirects here. That is why the end of this block reads "msg", shows it, and then blanks
        // it so it appears only once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO")) {
            // 添加css
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // 添加触发事件
            jspPage.addScriptCode(html -> {
                // Client-side helpers loaded by the page: trCheck wires the check-all behaviour
                // and clearNearHidden runs on load. Both must exist in scripts that the framework
                // includes.
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });
            // 自定义查询条件
            DataRow dataRow = new DataRow();
            // 默认单号
            dataRow.setValue("TBNo_", "AO*");
            // 默认起始时间
            dataRow.setValue("TBDate_From", new FastDate());
            // 默认结束时间
            dataRow.setValue("TBDate_To", new FastDate());
            // 默认单据状态
            dataRow.setValue("Status_", "-2");
            // 默认查询记录
            dataRow.setValue("MaxRecord_", 500);

            // The search form is bound to the buffer and to dataRow, which already holds the
            // defaults: number pattern "AO*", today as both date bounds, status "-2" and a cap of
            // 500 records. readAll then fills that same row from the request, and the row is the
            // input handed to SvrTranAO.search.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            //设置默认值
            search.dataRow(dataRow);
            // 查询条件FORM提交类
            search.action(FrmTranAO.class.getSimpleName());
            // On phones the optional filters (department, maker and status) start hidden and use
            // the phone template. On desktops they use a selectable display mode and the PC
            // template. The number, date and search-text blocks always pass 0 directly.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("入库单号"), "TBNo_")).display(0);
            // The date range only accepts text matching yyyy-MM-dd, for example "2024-03-01"; the
            // pattern is a client-side hint and the server still receives whatever is posted.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{"showDepartmentDialog"})).display(display);
            // 所有客户都可看见所有员工
            if (ShowAllCus.isOn(this)) {
                // The maker filter is offered only when the ShowAllCus user option is on;
                // otherwise no AppUser_ value is collected and the service applies its own
                // default.
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            fdStatus.display(display);

            // 判断是否开启工作流
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.AO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // 状态选项
            if (workFlowEnabled) {
                // The extra status option "2" is offered only when the workflow option is enabled
                // for AO documents. It is the same value that modify later treats as "in
                // sign-off".
                fdStatus.toMap("2", Lang.as("签核状态"));
            }
            search.loadConfig(this);
            search.strict(false);
            // strict(false) lets the row carry fields the form did not declare. readAll reads the
            // request only under the "submit" key, so the first visit runs the search with the
            // seeded defaults.
            search.readAll(getRequest(), "submit");

            // The search runs on every page view, including the first unsubmitted one. Its export
            // key is reused below for the export link, so the link always matches the rows just
            // shown.
            ServiceSign svr = StockServices.SvrTranAO.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // This checks getClient().isPhone(), while the search form above used isPhone(). Both
            // choose between the phone and desktop variants of the same data.
            if (getClient().isPhone()) { // 手机版界面
                // chunk 块专用容器
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // inputData
                chunk.dataSet(dataOut);
                // 不需要与原ds做字段比对
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The link supplier reads TBNo_ from dataOut's current record when it is called,
                // so each card links to its own document only because the chunk moves the dataOut
                // cursor while rendering.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranAO.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
                block11.slot1(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block11.slot2(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));

                VuiBlock1201 block2 = new VuiBlock1201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 设置DataGrid列
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The document-number column shows Status_ alongside TBNo_, and each row links to
                // modify with tbNo set to that row's number.
                AbstractField col1 = new TBNoField(grid, Lang.as("入库单号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranAO.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);

                //添加一行
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                // A second grid line holds the sign-off progress under a blank first cell. The
                // before-output hook shows it only when the result actually has a CheckRecord
                // field and the row's value is non-empty, so datasets without workflow data never
                // show an empty progress line.
                new StringField(line, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                //获取签核进度,有就显示
                grid.setBeforeOutput(dataset -> {
                    if (dataset.getFields().toString().contains("CheckRecord")) {
                        dataset.setVisible(!"".equals(dataset.dataSet().getString("CheckRecord")));
                    }
                });
                //合并列
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // The export link carries both the service name and the export key returned by this
            // search. exportList then hands the job to the Excel export queue using those
            // parameters.
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("导出入库明细"));
            url.setSite("FrmTranAO.exportList");
            url.putParam("service", "SvrTranAO.exportList");
            url.putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of creating a document. It writes the title, the page to return to and the next
     * target (appendHead) into the "SelectDeptInfo" buffer, then redirects to the department
     * picker that reads those keys.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("第1步：选择部门"));
            buff.setValue("proirPage", "FrmTranAO");
            buff.setValue("selectTarget", "FrmTranAO.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Second step of creating a document. It posts the chosen deptCode to SvrTranAO.append. On
     * success it jumps straight to modify with the new TBNo_ from the service reply. On failure it
     * stores the message in the "FrmTranAO" buffer, which execute displays and clears. A missing
     * deptCode is passed through unchanged and left to the service to reject.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO")) {
            String deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrTranAO.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (svr.exec()) {
                String TBNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmTranAO.modify?tbNo=" + TBNo);
            } else {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranAO");
            }
        }
    }

    /**
     * Edit and view page for one document. It loads the document, binds the header form, applies
     * any status button that was pressed, and reloads. It then builds the line grid and the
     * toolbar links according to the reloaded status, and finally syncs the shopping cart and
     * records the warehouse for product selection.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAO", Lang.as("其它入库单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("维护其他入库单的内容"));

        // This buffer holds tbNo, cwCode and msg for the document being edited. saveData,
        // deleteBody, appendBody, check and the box-detail pages all read it, so they depend on
        // this page having been opened first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            // 入库单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a number nothing can be loaded, so the page returns only a hint to reopen it
            // instead of failing inside the service.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // The first download gives the header form a record to bind before readAll runs, so a
            // pressed status button can be detected and its label used in messages.
            LocalService svr = new LocalService(this, "SvrTranAO.download");
            UIFormHorizontal search;
            DataSet dataOut;
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (svr.exec()) {
                dataOut = svr.dataOut();
            } else {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The user's price-control level decides whether unit prices are editable, both on the
            // desktop grid and in the phone inputs. Only upReadWrite allows editing.
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showInUP = report.getShowInUP();

            search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(dataOut.head());

            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("入库单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The receive/dispatch category field, with its picker, appears only when a particular
            // customer plugin is enabled.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                CodeNameField rdCodeField = new CodeNameField(search, Lang.as("入库类别"), "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"0"});
            }
            new CodeNameField(search, Lang.as("部门名称"), "DeptCode_").setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("入库仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            // The status buttons carry their target status as button data: "1" for effect, "-1"
            // for void, and for revoke either "2" or "0". Save is a script-driven button that
            // posts to saveData through saveTran, or saveTran_phone on phones.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (!getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran('FrmTranAO.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran_phone('FrmTranAO.saveData',this)");
            }
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // For a document already in sign-off (status 2), the revoke button carries data "2".
            // That routes the submission to updateFlowH_B below instead of update_status; in every
            // other status revoke requests status 0.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            // readAll returns the pressed button, or null on a plain view. The button's data
            // string is parsed as the requested status, following the legend in the comment below.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // 0：撤销，1：生效，-1：作废，2：送签
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    // A revoke from sign-off goes through the flow service and only reports
                    // success or failure. The document state is then picked up by the reload that
                    // follows.
                    LocalService sumitQS = new LocalService(this, StockServices.SvrTranAO.updateFlowH_B.id());
                    sumitQS.dataIn().head().setValue("TBNo_", tbNo);
                    if (!sumitQS.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), sumitQS.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    LocalService svrUpdateStatus = new LocalService(this, "SvrTranAO.update_status");
                    headIn = svrUpdateStatus.dataIn().head();
                    headIn.setValue("Status_", updateStatus);
                    headIn.setValue("TBNo_", tbNo);
                    if (svrUpdateStatus.exec()) {
                        DataRow record = svrUpdateStatus.dataOut().head();
                        // When update_status replies with WorkFlow_, the document was sent for
                        // sign-off rather than changed directly. The message is stored in the
                        // buffer and the page redirects to itself, so it is shown once after a
                        // clean reload.
                        if (record.hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranAO.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // The local status is updated for consistency, although the reload
                            // below replaces dataOut and the bound record anyway.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svrUpdateStatus.message()));
                    }
                }
            }
            // The document is downloaded again after any status change so that the header, the
            // lines and the status used below reflect what the service stored. A failure here ends
            // the page with the service message.
            LocalService svrSheet = new LocalService(this, "SvrTranAO.download");
            headIn = svrSheet.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (svrSheet.exec()) {
                dataOut = svrSheet.dataOut();
                search.setRecord(dataOut.head());
            } else {
                jspPage.setMessage(svrSheet.message());
                return jspPage;
            }
            // From here on, status drives the layout: 0 is editable, 1 is effective, 2 is in
            // sign-off, and -1 is void, as the status button legend shows.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ao/FrmTranAO_modify.js");
            //自动保存功能
            jspPage.addScriptCode(html -> {
                // The page script gets the numeric status and the auto-save interval from the
                // TranAutoSave user option. The page scripts included just above must define
                // page_main, trPosition and initTran.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            //签核时可填写备注内容
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranAO.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // The workflow helper may return a different page built from this one and the buffer.
            // When it does, that page is returned before the line grid and the toolbar are built.
            UICustomPage alertPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (alertPage != null) {
                return alertPage;
            }

            // Button pruning by status. Draft (0) keeps save, effect and void and drops revoke.
            // Any other status drops those three, and void (-1) also drops revoke. For example, an
            // effective document (1) shows only revoke, and a voided one shows no action buttons.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改其它入库单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看其它入库单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            // The line grid sits inside a form posting to deleteBody. The hidden workflow fields
            // isAgree, flowRemark, flowIt and flowTBNo are also placed here because the workflow
            // buttons added later receive this form.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranAO.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of a normal document on one page, so the
            // totals, the row ids and the client-side editing refer to every line at once.
            grid.getPages().setPageSize(10000);
            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            // 品名规格
            AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setReadonly(true);
            // 单位
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col2.setReadonly(true);
            //储位
            StringField col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 6);
            // Bin location, quantity, price and remark editors open only in draft status. Their
            // onGridEdit hooks let the page script recalculate while the user types.
            col8.setReadonly(status != 0);
            col8.getEditor().setOnUpdate("onGridEdit()");
            // 仓别
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            if (cwctrl) {
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(status != 0);
            }

            // 仓存量
            DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            // 数量
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);
            // 单价
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            col6.getEditor().setOnUpdate("onGridEdit()");
            // The unit price is editable only when both conditions hold. For example, a draft
            // document viewed by a user with read-only price rights still shows the price locked.
            col6.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
            // 金额
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            col7.setReadonly(true);
            // 操作
            OperaField fdDelete = null;
            // The delete link exists only in draft. It calls deleteAlter with the line's It_; for
            // It_ 3 the link is "javascript:deleteAlter('FrmTranAO.deleteBody',3)". That is why
            // the phone layout below must drop this column when it is null.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranAO.deleteBody',%s)", record.getInt("It_")));
                });
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // The remark toggle targets the row id built from the record's position. For recNo 4
            // it toggles "tr4_1", the second grid line of that record, which holds the remark.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            // 备注
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            StringField col12 = new StringField(line, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            // The remark cell spans all master columns except one, because the first cell of this
            // second line is the blank spacer.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            UISheetUrl section = new UISheetUrl(toolbar);
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                section.addUrl().setName(Lang.as("分箱数据维护"))
                        .setSite("FrmTranAO.prodayDetail")
                        .putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status));
            }

            // Phone layout: the first line holds the sequence number, the description and, in
            // draft only, the delete link. Hand-built inputs below replace the default editors so
            // the values can be edited inline on small screens.
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                // 数量、备注、仓库信息
                col5.createText((record, html) -> {
                    // The quantity input also carries a JSON map of It_, Remark_, CurStock_ and
                    // OriAmount_ in data-num_, so the phone script can post a complete line. Every
                    // value goes through htmlAttr so quotes cannot end the attribute.
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Remark_", record.getString("Remark_"));
                    map.put("CurStock_", record.getString("CurStock_"));
                    map.put("OriAmount_", record.getString("OriAmount_"));
                    html.println(input, col5.getField(), htmlAttr(record.getString(col5.getField())), htmlAttr(JsonTool.toJson(map)));
                });

                //单价
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)' %s/>";
                    // The price input is disabled unless the user has upReadWrite, which matches
                    // the desktop read-only rule for prices.
                    html.println(input, col6.getField(), htmlAttr(record.getString(col6.getField())), showInUP == UserPriceControlEnum.upReadWrite ? "" : "disabled");
                });

                //仓别
                col3.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this)' id='%s' />";
                    html.println(input, col3.getField(), htmlAttr(record.getString(col3.getField())), htmlAttr(record.getString("PartCode_")), htmlAttr(record.getString("id")));
                });

                //金额
                col7.createText((record, html) -> {
                    html.println("<span role='OriAmount_'>%s</span>", htmlAttr(record.getString("OriAmount_")));
                });

                //储位
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    html.println(input, col8.getField(), htmlAttr(record.getString(col8.getField())));
                });

                // 放在其他单位下面
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col3).setTable(true);
                // 放入储位
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // On desktop the remark line of a record is shown only when Remark_ is non-empty.
                // The remark toggle link still lets the user open an empty one.
                grid.setBeforeOutput(dataset -> {
                    dataset.setVisible(!"".equals(dataset.dataSet().getString("Remark_")));
                });
            }

            UIFooter footer = jspPage.getFooter();
            // Totals are added only when the document has lines. SumRecord sums Num_ and
            // OriAmount_ across dataOut, and the results appear under the ids totalNum and
            // totalAmount.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));

                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section2).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印报表"));
            // The print link passes the download service and its export key along with status.
            // sendPrint uses the status to block or allow printing of a draft before it redirects
            // to the shared print page.
            UrlRecord addUrl = section3.addUrl();
            addUrl.setName(Lang.as("打印其他入库单"));
            addUrl.setSite("FrmTranAO.sendPrint");
            addUrl.putParam("service", svrSheet.service());
            addUrl.putParam("key", svrSheet.getExportKey());
            addUrl.putParam("tbNo", tbNo);
            addUrl.putParam("status", String.valueOf(status));
            addUrl.putParam("class", "TExportTranAO");
            addUrl.putParam("printClassName", "TRptTranAO");
            addUrl.putParam("type", "TranAO");

            // For an effective document and a user with accounting-entry execute rights, the
            // toolbar offers either a link to generate a voucher from this source document (when
            // ToAccNo_ is empty) or a link to view it. The view link appends "-1"; for accNo
            // "AB12" it opens tbNo "AB12-1".
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            if (status == 1 && ps.isExecute()) {
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) { // 增加下推会计传票按钮
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.AO.name(), tbNo, tbDate, tbDate);
                    section.addUrl(url);
                } else {
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("查看会计凭证"));
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", accNo));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
            // Adding products, phone barcode scanning and plugin-supplied import links are offered
            // only for drafts, because only drafts accept new lines.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmTranAO.selectProduct");
                if (getClient().isPhone()) {
                    footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
                }
                // 添加更多其他自动获取方式
                List<Plugin_FrmTranAO_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmTranAO_modify.class);
                pluginsList.forEach(p -> p.modify_attachUrl(section));
            }

            if (status == 2) {
                section.addUrl()
                        .setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            // 获取更新信息
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                // 手写签名
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranAO.check");
            }

            if (status == 1) {
                section.addUrl().setSite("FrmTranAO.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 同步购物车中的单据记录
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart entry tracks only drafts: it is written with the current line count while
            // status is 0 and removed otherwise. The document's warehouse is then saved as cwCode
            // for selectProduct to filter products by.
            if (status == 0) {
                shop.write(TBType.AO, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.AO, tbNo);
            }
            // 记录入库仓别，供选择商品时使用
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }
        return jspPage;
    }

    /**
     * Sends the document to incoming inspection by delegating to IqcCreateTB, which builds the
     * resulting page from this form, its page name and the tbNo request parameter.
     */
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, "FrmTranAO", tbNo);
    }

    /**
     * Box-detail page for a document, opened from modify's toolbar. It reads tbNo and status
     * through the "FrmTranAO.modify" buffer and refuses to continue when either is empty. It can
     * make the document effective, and it lists the box rows with editing, copy, delete and label
     * printing in draft status.
     */
    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护批号产品分箱数据信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            // 入库单号
            String tbNo = page.getValue(buff, "tbNo");
            // 单据状态
            String value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }
            // Integer.valueOf throws on a non-numeric status, so the status value must be a plain
            // integer such as "0".
            int status = Integer.valueOf(value);

            UIFooter footer = page.getFooter();
            // Draft-only footer: save (script-driven, posting to saveProdayDetail), a "make
            // effective" button that reloads this page with submit=true, barcode scanning on
            // desktop, a check-all target for the row checkboxes and a hidden dialog for entering
            // an exception cause.
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                if (getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('FrmTranAO.saveProdayDetail',this)");
                } else {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('FrmTranAO.saveProdayDetail')");
                }
                footer.addButton(Lang.as("生效"), "FrmTranAO.prodayDetail?submit=true");

                BarcodeScan bs = new BarcodeScan();
                if (!getClient().isPhone()) {
                    bs.setOwner(footer);
                }
                // 自动获取焦点
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('FrmTranAO.saveProdayDetail');");
                });

                page.appendContent(html -> {
                    html.println("<div id='causeRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("异常原因：<input id='causeRemark' name='causeRemark'");
                    html.println("placeholder='在此输入异常原因' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='causeMsg'></p>");
                    html.println("<button onclick='causeRemark()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            //头部菜单返回
            UIHeader header = page.getHeader();
            header.addLeftMenu("FrmTranAO.modify?tbNo=" + tbNo, Lang.as("修改其他入库单"));
            header.setPageTitle(Lang.as("分箱数据维护"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("打印标签"));
            url.setSite("javascript:submitForm('form2')");

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> html.println("trCheck();"));

            // 生效
            String submit = getRequest().getParameter("submit");
            // The effect path sets Status_ 1 through update_status. On failure the message is
            // stored and the page reloads itself. On success it returns to modify with a success
            // message, so the grid below is never built on this request.
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                ServiceSign svr = StockServices.SvrTranAO.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranAO.prodayDetail");
                } else {
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "FrmTranAO.modify").put("tbNo", tbNo);
                }
            }

            ServiceSign svr = StockServices.SvrTranAO.searchProdayDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // form2 posts the checked rows to sendPrint with printClassName "TRptTranOPDetail",
            // the one class for which sendPrint requires at least one checkBoxName value.
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("FrmTranAO.sendPrint");
            form2.addHidden("status", String.valueOf(status));
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            form2.addHidden("cause", "");

            DataGrid grid = page.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value joins UID_ and Reject_ with a backtick; a row with UID_ "u7"
                // and grade 2 posts "u7`2".
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", htmlAttr(record.getString("UID_")), htmlAttr(record.getString("Reject_")));
            });
            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            new StringField(grid, "UID_", "UID_", 0);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setWidth(10);
            StringField col2 = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
            col2.setReadonly(status != 0);
            StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            col4.setReadonly(status != 0);
            StringField col5 = new StringField(grid, "RC%", "RC_", 3);
            col5.setReadonly(status != 0);
            StringField col6 = new StringField(grid, Lang.as("幅宽"), "FK_", 3);
            col6.setReadonly(status != 0);
            StringField col7 = new StringField(grid, "FAW", "FAW_", 3);
            col7.setReadonly(status != 0);
            StringField col8 = new StringField(grid, Lang.as("接头数"), "JTS_", 3);
            col8.setReadonly(status != 0);
            DoubleField col9 = new DoubleField(grid, Lang.as("毛重"), "GrossWeight_", 3);
            col9.setReadonly(status != 0);
            DoubleField col10 = new DoubleField(grid, Lang.as("净重"), "NetWeight_", 3);
            col10.setReadonly(status != 0);
            StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 9);
            col12.setReadonly(status != 0);
            OptionField col11 = new OptionField(grid, Lang.as("等级"), "Reject_", 3);
            col11.setAlign("center");
            // Maps grade codes 1 to 4 to pass, concession, fail and scrap labels. Any other value,
            // including 0 for an empty field, prints nothing.
            col11.createText((record, html) -> {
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
                        html.print("");
                        break;
                }
            });

            // Copy and delete links exist only in draft and identify the box row by UID_. Both
            // endpoints redirect back here with a message in the buffer.
            OperaField opera1 = null, opera2 = null;
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("复制")).setShortName("");
                opera1.createUrl((record, url2) -> {
                    url2.setSite("FrmTranAO.copyDetailItem");
                    url2.putParam("uid", record.getString("UID_"));
                });
                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                opera2.createUrl((record, url2) -> {
                    url2.setSite("FrmTranAO.deleteDetailItem");
                    url2.putParam("uid", record.getString("UID_"));
                });
            }

            if (getClient().isPhone()) {
                // 手机版，数量、备注
                // 编辑状态显示编辑头与操作
                if (status == 0) {
                    // Phone editors for draft documents. Each input carries its field name in
                    // role, and the quantity input also carries UID_ in data-num_, so
                    // onGridEdit_phone can tell which row and column changed.
                    col2.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col2.getField(), htmlAttr(record.getString(col2.getField())));
                    });

                    col4.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("UID_", record.getString("UID_"));
                        html.println(input, col4.getField(), htmlAttr(record.getString(col4.getField())), htmlAttr(JsonTool.toJson(map)));
                    });

                    col5.createText((record, html) -> {
                        String input = "　　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col5.getField(), htmlAttr(record.getString(col5.getField())));
                    });

                    col6.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col6.getField(), htmlAttr(record.getString(col6.getField())));
                    });

                    col7.createText((record, html) -> {
                        String input = "　　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col7.getField(), htmlAttr(record.getString(col7.getField())));
                    });

                    col8.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col8.getField(), htmlAttr(record.getString(col8.getField())));
                    });

                    col9.createText((record, html) -> {
                        String input = "　　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col9.getField(), htmlAttr(record.getString(col9.getField())));
                    });

                    col10.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col10.getField(), htmlAttr(record.getString(col10.getField())));
                    });

                    col12.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)'";
                        html.println(input, col12.getField(), htmlAttr(record.getString(col12.getField())));
                    });

                    // Phone rows: the first line shows the checkbox, sequence number and
                    // description, plus the copy and delete links in draft; paired fields follow
                    // as small tables.
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                } else {
                    grid.addLine().addItem(select, it, col1);
                }
                grid.addLine().addItem(col3, col11).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
            } else {
                // pc版表头自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // On desktop the column layout is loaded from the stored per-user grid settings
                // under the key "FrmTranAO.prodayDetail", which setExecuteProdayDetail lets the
                // user edit.
                gcm.loadFromMongo("FrmTranAO.prodayDetail", null, true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranAO.setExecuteProdayDetail");

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    /**
     * Column customisation page for the box-detail grid. Its owner page and action tie the saved
     * layout to the same key that prodayDetail loads.
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranAO.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("FrmTranAO.prodayDetail");
        page.setAction("FrmTranAO.setExecuteProdayDetail");
        page.call();
        return page;
    }

    /**
     * Gatekeeper for printing. Drafts (status "0") are refused when report security is on;
     * otherwise they may print only if GetAllowDraftPrint allows it for AO. Allowed requests have
     * the print command and parameters written into the "FrmSendPrint" buffer and are redirected
     * there. Refusals put a message into the modify buffer and return to modify.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            // 单据状态
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranAO.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                } else {
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AO.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            //打印类
            String printClassName = getRequest().getParameter("printClassName");
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.AO.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            //打印分箱数据
            if ("TRptTranOPDetail".equals(printClassName)) {
                String[] checkBox = getRequest().getParameterValues("checkBoxName");
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                    return new RedirectPage(this, "FrmTranAO.prodayDetail");
                }
                StringBuilder uids = new StringBuilder();
                for (String uid : checkBox) {
                    uids.append(uid).append(",");
                }
                buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
            }
            // The params JSON passes the service and export key from the request, the print class
            // name as a key with an empty value, and the document number, status and export class.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * AJAX save for box rows. It parses the posted JSON, rejects an empty set with a message, and
     * copies every row under a head holding TBNo_ from the modify buffer. It then sends the set to
     * saveProdayDetail and writes the ResultMessage straight to the response.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign svr = StockServices.SvrTranAO.saveProdayDetail.callLocal(this, dataIn);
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
     * Duplicates one box row identified by the uid parameter, stores the outcome as a message in
     * the modify buffer, and redirects to the box-detail page, which shows it.
     */
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = StockServices.SvrTranAO.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            return new RedirectPage(this, "FrmTranAO.prodayDetail");
        }
    }

    /**
     * Deletes one box row by uid, handling the message and redirect the same way as
     * copyDetailItem.
     */
    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = StockServices.SvrTranAO.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmTranAO.prodayDetail");
        }
    }

    /**
     * AJAX save for the main document. It reloads the stored document and overlays the posted
     * header and line values. Each posted line is matched by It_, and the first unknown It_ aborts
     * the whole save before anything is written. The merged set then goes to SvrTranAO.modify.
     * Early failures write a ResultMessage and return null; the normal path returns a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            // 入库单号
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 反查详单数据库内容
            LocalService svr = new LocalService(this, "SvrTranAO.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            //头信息更新
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                //更新表体的数据
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                dataOut.setValue("CurStock_", dataSet.getDouble("CurStock_"));
                // The amount is recomputed here from the quantity just stored and the posted
                // price, and any posted amount is ignored: Num_ 3 with OriUP_ 2.5 stores
                // OriAmount_ 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataSet.getDouble("OriUP_"));
                dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                dataOut.setValue("DefaultCW_", dataSet.getString("DefaultCW_"));
            }

            ServiceSign svr2 = StockServices.SvrTranAO.modify.callLocal(this, dataOut);
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr2.message());
            }

            JsonPage jp = new JsonPage(this);
            jp.setData(rm);
            return jp;
        }
    }

    // 查询产品
    public IPage selectProduct() throws TBNotSupportException {
        // Product picker for the current document. The warehouse filter comes from the cwCode
        // value that modify stored, read from Redis under the picker's owner page key, and TB_
        // marks the selection as being for an AO document.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranAO.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.AO.name());
    }

    /**
     * Removes lines from the document named in the modify buffer. Each posted "it" value that
     * matches an It_ row is deleted, and values that match nothing are skipped. The remaining set
     * is saved in one modify call, and the outcome is written directly as a ResultMessage.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");// 要看那张单的明细
            ResultMessage rm = new ResultMessage();
            ServiceSign svr = StockServices.SvrTranAO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsAF = svr.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }
            ServiceSign svr2 = StockServices.SvrTranAO.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Cart callback that merges shopping items into the open document. An empty list does nothing.
     * The document and its warehouse must exist, and each product is looked up through
     * SelectProduct for that warehouse. The first failure returns without saving, so a partly
     * processed list leaves the document unchanged. Any exception becomes a cart message instead
     * of propagating.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的入库单号！"));
                    return;
                }
                ServiceSign svr = StockServices.SvrTranAO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dsAO = svr.dataOut();
                DataRow headAO = dsAO.head();
                String WHCode = headAO.getString("WHCode_");// 仓号
                ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                // The header warehouse must appear in the default warehouse list; otherwise no
                // line is added and the cart reports that the warehouse does not exist.
                if (!svr1.dataOut().locate("CWCode_", headAO.getString("WHCode_"))) {
                    sh.addMessage(Lang.as("仓别不存在"));
                    return;
                }
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // The source and target field arrays are paired by position, so the product's
                // Stock_ becomes the line's CurStock_ and the other five fields keep their names.
                String[] sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_", "DefaultCW_"};
                String[] targetFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "DefaultCW_"};

                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            new DataRow()
                                    .setValue("TB_", TBType.AO.name())
                                    .setValue("CWCode_", WHCode)
                                    .setValue("PartCode_", partCode));
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    }
                    double num = item.getNum();
                    DataSet data = svr2.dataOut();
                    // 若已存在，则只增加数量
                    if (dsAO.locate("PartCode_", partCode)) {
                        dsAO.setValue("Num_", dsAO.getDouble("Num_") + num);
                    } else {
                        dsAO.append();
                        dsAO.copyRecord(data.current(), sourceFields, targetFields);
                        dsAO.setValue("Num_", num);
                        dsAO.setValue("SpareNum_", 0);
                        dsAO.setValue("CorpNo_", getCorpNo());
                        // A new line's It_ is the appended row's position in dsAO. Its warehouse
                        // is the product's CWCode_ when per-line warehouses are enabled, otherwise
                        // the header warehouse.
                        dsAO.setValue("It_", dsAO.recNo());
                        dsAO.setValue("TBNo_", tbNo);
                        dsAO.setValue("PartCode_", partCode);
                        // 仓别
                        if (cwctrl) {
                            dsAO.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsAO.setValue("CWCode_", WHCode);
                        }
                        dsAO.setValue("CostUP_", 0);
                        dsAO.setValue("Final_", false);
                    }
                    // For both new and merged lines the amount is the fresh price times the total
                    // quantity. A merged line at price 2 with Num_ 8 gets OriAmount_ 16.
                    dsAO.setValue("OriAmount_", data.getDouble("OriUP_") * dsAO.getDouble("Num_"));
                }
                ServiceSign svr3 = StockServices.SvrTranAO.modify.callLocal(this, dsAO);
                if (svr3.isFail()) {
                    sh.addMessage(svr3.message());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAO.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.AO, tbNo, dsAO.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Sign-off history popup. It hides the page header, requires the TBNo request parameter, and
     * downloads the workflow record. An empty head means no sign-off exists yet, and only a
     * message is shown.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入其他出库单！"));
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1)
                .setText(String.format(Lang.as("其它入库单单号：%s"), tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2)
                .setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3)
                .setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4)
                .setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Records an approve or reject decision for one workflow step. A reject ("0") must carry a
     * remark, and every validation failure redirects back to modify with the same tbNo and flowIt
     * so that the step stays selected. On success it sets work_flow_ in the modify buffer and
     * returns to modify.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            // Any isAgree value other than "0" counts as approval, including a missing one.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the document number; "AO0001" gives "AO". A
            // missing number or one shorter than two characters throws here.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // With signatures enabled, reusing a signature needs an expiration time and an
            // approval needs a signature. These values are passed on to the check service together
            // with the reuse flag and the choice value.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 修改签核状态
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranAO.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Hands the export to the Excel export queue under this form's name and export action; the
     * service and export key come from the request built on the list page.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmTranAO", "FrmTranAO.exportList");
    }

    /**
     * Streams a PDF report for the tbNo parameter. When the report data service fails, a PDF
     * containing the failure message is streamed instead, so the caller always receives a PDF.
     */
    public void exportPdf_STD_AO24_A4_01() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = StockServices.SvrTranAO.getReportData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranSTD_AO24_A4_01_Report export = new TranSTD_AO24_A4_01_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //拉取云仓入库单，生成其它入库单
    public IPage importAQ() {
        // Search page for AQ cloud-warehouse receipt lines that can be imported. The footer button
        // collects the checked rows and posts them through shop_addTBNo with the source type AQ
        // and the target type AO.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranAO.modify", Lang.as("修改其它入库单"));
        header.setPageTitle(Lang.as("导入云仓入库单"));

        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.AQ.name(), TBType.AO.name()));

        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询云仓入库明细，生成其它入库单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.importAQ")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmTranAO.importAQ");

            // 添加全选js
            page.addScriptCode(html -> {
                html.print("trCheck();");
            });

            DateField dateFrom = new DateField(search, Lang.as("起始时间"), "Date_From");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first day of the current month through today, and
            // these defaults are set before readAll applies any posted values.
            search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof().getDate());

            DateField dateTo = new DateField(search, Lang.as("截止时间"), "Date_To");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateTo.getField(), new FastDate());

            CodeNameField fdEntrust = new CodeNameField(search, Lang.as("云仓企业"), "entrust_code_");
            fdEntrust.setPlaceholder(Lang.as("请点击获取企业"));
            fdEntrust.setDialog("showEntrustCusDialog");

            new StringField(search, Lang.as("云仓入库单号"), "tb_no_");

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "search_text_");
            fdSearchText.setAutofocus(true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // 服务内容
            ServiceSign svr = CsmServices.SvrTranAQ.searchAQ.callLocal(this, search.current());
            // The search runs with the form's current record. On failure the message goes onto the
            // page, which is returned without a grid.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value joins the AQ number and line number with a backtick, the
                // format that aqAppendToAO splits.
                html.print("<input type=\"checkbox\" id=\"chkPartCode\" name=\"chkPartCode\" value=\"%s`%s\"/>", htmlAttr(record.getString("tb_no_")), htmlAttr(record.getString("it_")));
            });
            TBLinkField col1 = new TBLinkField(grid, Lang.as("入库单号"), "tb_no_", "it_");
            DateField col = new DateField(grid, Lang.as("单据日期"), "tb_date_");
            AbstractField col3 = new StringField(grid, Lang.as("云仓企业"), "entrust_name_", 5);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col4.setDescField("desc_");
            col4.setSpecField("spec_");
            col4.setShortName("");
            AbstractField col5 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "num_");

            // The multi-line card layout is added only on phones; desktop uses the grid's default
            // single-row columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col4);
                grid.addLine().addItem(col1, col).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            return page;
        }
    }

    // 加入其它入库单
    public void aqAppendToAO() throws IOException {
        // Imports the checked AQ lines into the document held in the modify buffer. It replies
        // with JSON: msg alone on failure, or msg, ok, num and a rebuilt menu bar on success, so
        // the client can refresh the cart count.
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            // 入库单号
            String tbNo = buff2.getString("tbNo");
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg", Lang.as("请选择云仓入库单记录，再执行导入操作"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            DataSet dataSet = new DataSet();
            DataRow headIn = dataSet.head();
            headIn.setValue("TBNo_", tbNo);
            for (String item : products) {
                // Each product is split on the backtick: "AQ001`3" gives AQNo_ "AQ001" and AQIt_
                // "3". A value without a backtick has no second part, and that indexing throws.
                String osTbNo = item.split("`")[0];
                String it = item.split("`")[1];
                dataSet.append();
                dataSet.setValue("AQNo_", osTbNo);
                dataSet.setValue("AQIt_", it);
            }
            ServiceSign svr = CsmServices.SvrTranAQ.appendAOFromAQ.callLocal(this, dataSet);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // The service reports the document's resulting line count as Size_, which is written
            // to the cart entry and returned as num.
            int size = svr.dataOut().head().getInt("Size_");
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AO, tbNo, size);
            map.put("msg", Lang.as("添加成功!"));
            map.put("ok", true);
            map.put("num", size);
            //同步更新数量，更新菜单
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Escapes text for use inside HTML attribute values and element text. The ampersand is
     * replaced first so that the entities added afterwards are not escaped again; "a<'b'" becomes
     * "a&lt;&#39;b&#39;". Null is passed through as null.
     */
    private static String htmlAttr(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Routes a function id to the framework's default dispatch in CustomForm, which invokes the
     * matching page method.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Extension point for plugins that add extra links to the modify toolbar. modify calls every
     * enabled implementation, and only for draft documents.
     */
    public interface Plugin_FrmTranAO_modify extends Plugin {
        void modify_attachUrl(UISheetUrl section);
    }
}
