/*
 * Serves the web pages and handlers for an EO-type stock document that takes a department, an
 * issuing warehouse and body lines of part quantities, moving each document through draft,
 * effective, void and sign-off states via the SvrTranEO services. execute lists and filters
 * documents, and appendStep1 sends the user through a department picker to appendHead, which
 * creates a header and redirects to modify. modify is the central editor that every import, save,
 * delete and sign-off handler returns to. These handlers share per-user MemoryBuffer entries,
 * chiefly the one keyed "FrmTranEO.modify" holding tbNo, deptCode, status, cwCode and a one-shot
 * msg. modify must run first so that buffer holds the current document before exceedProPlan,
 * exceedPicking, changeNumber, deleteBody or updateNumber read it.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.fields.BooleanField;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.TranSTD_EO24_A4_01_Report;
import com.sytenix.stock.services.SvrTranEO;

import java.io.IOException;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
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
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Registered as a web form under the permission key "stock.tran.ba", and prototype-scoped so each
 * request gets its own instance, with its own request, client and user context.
 */
@Webform(module = "TMake", name = "超领申请单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmTranEO extends CustomForm {
    /**
     * Injected image settings, used only to get the search icon for the process picker markup
     * built in exceedProPlan.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the document list page: seeds default filters, lets the request and the per-user
     * buffer override them, runs the search service and renders the rows as cards on phones or as
     * a grid elsewhere.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.setPageTitle(Lang.as("超领申请单"));
        UIFooter foot = page.getFooter();
        // The append right is checked against the same permission key as the class annotation, so
        // the add button appears only for users who may create documents; its target appendStep1
        // begins the creation flow.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            foot.addButton(Lang.as("增加单据"), "FrmTranEO.appendStep1");
        }

        // The search form stores its last values in this per-user buffer, so filters survive
        // between visits; the buffer also carries a one-shot message that is shown and cleared at
        // the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAZ")) {
            page.addScriptFile("js/stock/ba/TFrmTranBA.js");
            page.addCssFile("css/FrmMyWorkFlow.css");

            // Defaults used when neither the request nor the buffer supplies a value: number
            // pattern "EO*", today as both ends of the date range, at most 500 records and
            // document type EO; the status default is passed to the service unchanged.
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBNo_", "EO*");
            dataIn.setValue("TBDate_From", new FastDate());
            dataIn.setValue("Status_", "-2");
            dataIn.setValue("TBDate_To", new FastDate());
            dataIn.setValue("MaxRecord_", 500);
            dataIn.setValue("TB_", TBType.EO.name());

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            // Optional filters start hidden on phones and become user-selectable on other clients,
            // and each client type gets its own template id so their saved layouts stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // The number field and the MaxRecord_ value are wrapped into one custom search-button
            // block, so the row limit is submitted together with the number filter.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("超领单号"), "TBNo_"),
                    "MaxRecord_"));
            // The date range is pinned to the form and marked required with a yyyy-MM-dd pattern,
            // so a search cannot be submitted without both dates.
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To"))
                    .fixed(search).option("pattern", "\\d{4}-\\d{2}-\\d{2}").option("required", "true");

            search.addBlock(style.getCodeName(Lang.as("生产部门"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);

            // The creator and updater filters are added only when the user option for showing all
            // customers is on; without it those two fields are not offered at all.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }

            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));

            search.addBlock(style.getString(Lang.as("派工单号"), "WKNo_"))
                    .display(display);

            search.addBlock(style.getString(Lang.as("仓别查询"), "WHCode_")
                            .dialog(new String[]{DialogConfig.showPartStockDialog()}))
                    .display(display);
            // The status block is kept as a variable so an extra entry can be added to its option
            // map after it is created.
            var statusMap = search.addBlock(StatusField.get("Status_"));
            // The workflow flag for type EO comes from a local service call; getHeadOutElseThrow
            // throws when that call fails, so the list page cannot be built without the flag.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.EO.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // Value "2" is offered as a filter option only when workflow is enabled for EO,
            // because sign-off states can exist only in that case.
            if (workFlowEnabled) {
                statusMap.toMap("2", Lang.as("签核状态"));
            }

            // Saved configuration is loaded before the request is read, so values posted with
            // "submit" or "search" override both the defaults and the saved settings in dataIn,
            // which is the row then sent to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            ServiceSign sign = ManufactureServices.SvrTranEO.search.callLocal(this, dataIn);
            // On a failed search the page returns early with only the message, so no list is
            // rendered.
            if (sign.isFail()) {
                page.setMessage(sign.message());
                return page;
            }
            DataSet result = sign.dataOut();

            // Phone clients get stacked card blocks bound to the same result set; all other
            // clients get the table grid in the else branch.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(result).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2101 = new VuiBlock2101(chunk);
                block2101.slot0(blockStyle.getIt());
                // The link supplier runs while each card renders, so result.getString reads the
                // row currently being output and every card links to its own document.
                block2101.slot1(style2.getTBNo(result, Lang.as("超领单号："), "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranEO.modify");
                    url.putParam("tbNo", result.getString("tb_no_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2101_2 = new VuiBlock2101(chunk);
                block2101_2.slot0(blockStyle.getRowString(Lang.as("超领日期"), "tb_date_"));
                block2101_2.slot1(blockStyle.getRowString(Lang.as("管理编号"), "manage_no_"));

                VuiBlock2101 block2101_3 = new VuiBlock2101(chunk);
                block2101_3.slot0(blockStyle.getRowString(Lang.as("部门"), "DeptName"));
                block2101_3.slot1(blockStyle.getRowString(Lang.as("仓别"), "wh_code_"));

                VuiBlock2101 block2101_4 = new VuiBlock2101(chunk);
                block2101_4.slot0(style2.getUserField(Lang.as("建档人员"), "create_user_", "AppName").row());
                block2101_4.slot1(style2.getUserField(Lang.as("更新人员"), "update_user_", "UpdateName").row());

                VuiBlock1101 block1101_5 = new VuiBlock1101(chunk);
                block1101_5.slot0(blockStyle.getRowString(Lang.as("更新时间"), "update_time_"));

                VuiBlock1101 block1101_6 = new VuiBlock1101(chunk);
                block1101_6.slot0(blockStyle.getRowString(Lang.as("备注"), "remark_"));

                VuiBlock1101 block1101_7 = new VuiBlock1101(chunk);
                block1101_7.slot0(style2.getVisibleString(Lang.as("签核进度"), "CheckRecord"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), result);

                ItField item0 = new ItField(grid);
                TBNoField tbNo = new TBNoField(grid, Lang.as("超领单号"), "tb_no_", "status_");
                tbNo.setShortName("");
                // The modify link passes the row's number as tbNo, which modify reads through its
                // own buffer to know which document to open.
                tbNo.createUrl((record, url) -> {
                    url.setSite("FrmTranEO.modify");
                    url.putParam("tbNo", record.getString("tb_no_"));
                });

                DateField col3 = new DateField(grid, Lang.as("超领日期"), "tb_date_");

                StringField col5 = new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                col5.setShortName(Lang.as("部门"));
                col5.setAlign("center");
                StringField col4 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);

                StringField col6 = new StringField(grid, Lang.as("备注"), "remark_", 12);

                DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "update_time_", 7);
                StringField col1 = new StringField(grid, Lang.as("仓别"), "wh_code_", 4);
                UserField col8 = new UserField(grid, Lang.as("建档人员"), "create_user_", "AppName");
                UserField col9 = new UserField(grid, Lang.as("更新人员"), "update_user_", "UpdateName");

                // The second grid line holds the sign-off progress text; it is hidden on rows
                // whose CheckRecord is empty, and its second cell spans as many columns as the
                // master line has fields.
                AbstractGridLine line = grid.getLine(1);
                StringField field = new StringField(line, "", "blank");
                StringField field1 = new StringField(line, Lang.as("签核进度"), "CheckRecord", 2);
                field1.setReadonly(true);
                grid.setBeforeOutput(line1 -> {
                    line1.setVisible(!"".equals(line1.dataSet().getString("CheckRecord")));
                });

                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // A message left in the buffer by another handler is displayed once and then cleared,
            // so it does not reappear on the next load.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * First step of creating a document: it records the user's local default outgoing warehouse
     * for appendHead, then prepares the department picker's buffer with a title, a page to go back
     * to and the next target, and redirects to that picker.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".appendHead")) {
            String localWH = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // Stored now because appendHead runs in a later request and reads it from this same
            // buffer key.
            buff.setValue("localWH", localWH);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记超领"));
            buff.setValue("proirPage", FrmTranEO.class.getSimpleName());
            // selectTarget tells the department picker where to continue, so it must be set before
            // the redirect below or the flow will not reach appendHead.
            buff.setValue("selectTarget", FrmTranEO.class.getSimpleName() + ".appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates the document header from the chosen department and a warehouse, then redirects to
     * the editor for the new number; on failure it goes back to the list carrying the service
     * message.
     */
    public IPage appendHead() {
        JspPageDialog page = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".appendHead"); MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName())) {
            String deptCode = page.getValue(buff, "deptCode");
            String localWH = page.getValue(buff, "localWH");
            // A blank local warehouse (empty after trim) falls back to the corporate default
            // warehouse code; for example "  " becomes the corp default, while "W01" is kept as
            // is.
            String def = Utils.isEmpty(localWH.trim()) ? DefaultCWCode.getString(this) : localWH;

            DataRow dataIn = new DataRow();
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("WHCode_", def);

            // The append service creates the header and returns the new number in head field
            // TBNo_.
            ServiceSign sign = ManufactureServices.SvrTranEO.append.callLocal(this, dataIn);
            if (sign.isFail()) {
                // The failure message goes into the buffer keyed by the class simple name and is
                // read after the redirect.
                selectBuff.setValue("msg", sign.message());
                return new RedirectPage(this, "FrmTranEO");
            }
            String tbNo = sign.dataOut().head().getString("TBNo_");
            // The new number travels in the URL as tbNo, which is how modify learns which document
            // to open.
            return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Main editor: it resolves the number, applies any pressed status button through the services,
     * reloads the document, and builds the header form and line grid in edit or read-only mode
     * according to status; at the end it writes the shared buffer values that the other handlers
     * need.
     */
    public IPage modify() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.addLeftMenu("FrmTranEO", Lang.as("超领申请单"));
        head.setPageTitle(Lang.as("修改超领申请单"));

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        UIToolbar bar = page.getToolBar();
        // This buffer is opened outside try-with-resources and closed in the finally block, so
        // every early return still closes it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify");

        try {
            String tbNo = page.getValue(buff, "tbNo");
            // An empty number means neither the request nor the buffer identifies a document, so
            // the page shows only an error.
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的超领单号！"));
                return page;
            }
            page.addScriptFile("js/stock/ba/TFrmTranBA.js");
            page.addScriptFile("js/stock/eo/FrmTranEO_modify.js");
            // Hidden markup for the sign-off remark prompt; its confirm button submits to
            // FrmTranEO.check, which reads the remark together with the hidden fields of the
            // deleteBody form.
            page.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranEO.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());

            // This first download reads the current status, because the value of the revoke button
            // depends on it before the posted button is read.
            ServiceSign sign = ManufactureServices.SvrTranEO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                page.setMessage(sign.dataOut().message());
                return page;
            }
            DataSet head1 = sign.dataOut();

            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("超领单号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            new CodeNameField(search, Lang.as("超领部门"), "DeptCode_")
                    .setNameField("DeptName")
                    .setDialog("showDepartmentDialog")
                    .setReadonly(true);
            new StringField(search, Lang.as("发货仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "manage_no_");
            new StringField(search, Lang.as("备注"), "remark_");
            new UserField(search, Lang.as("更新人员"), "update_user_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "AppName").setReadonly(true);
            new BooleanField(search, Lang.as("自动生成领料单"), "enable_ba_");

            // Each button posts the field "status" with its data value: "save" goes through
            // JavaScript to saveData, "1" makes the document effective, "-1" voids it, and revoke
            // uses "2" or "0" as set below.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranEO.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // Revoke carries 2 while the document is in sign-off (status 2), so the request goes
            // to the workflow revoke service; otherwise it carries 0 and is a plain status change
            // back to draft.
            if (head1.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Stays 0 when no button was pressed; it is later combined with the stored status to
            // choose between edit and view mode.
            int updateStatus = 0;
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The pressed button's data is parsed as an int; for example pressing the
                // effective button yields 1 and pressing revoke on a signed-off document yields 2.
                updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    // Status 2 goes to the workflow revoke service rather than to update_status,
                    // and the result is only shown as a message.
                    sign = ManufactureServices.SvrTranEO.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (sign.isFail()) {
                        page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), sign.dataOut().message()));
                    } else {
                        page.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    sign = ManufactureServices.SvrTranEO.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (sign.isFail()) {
                        // After a failed status change, updateStatus is reset to the stored
                        // status, so the mode chosen below reflects the unchanged document rather
                        // than the rejected request.
                        updateStatus = head1.head().getInt("Status_");
                        page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), sign.dataOut().message()));
                    } else {
                        // A WorkFlow_ value in the result means the document was sent into
                        // sign-off instead of changing directly; the message is stored in the
                        // buffer and the page redirects to reload the new state.
                        if (sign.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranEO.modify").put("tbNo", tbNo);
                        } else {
                            page.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // A second download after any status change makes the form, the grid and the totals
            // show the data the services just wrote.
            sign = ManufactureServices.SvrTranEO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                page.setMessage(sign.dataOut().message());
                return page;
            }
            head1 = sign.dataOut();
            search.setRecord(head1.head());
            int status = head1.head().getInt("Status_");

            // 添加修改页面防呆
            page.addScriptFile("js/modifyDocument-7.js");

            // 添加签核防呆
            UICustomPage returnPage = DitengCommon.workFlowAltert(page, buff);
            // When the sign-off guard returns a page, that page replaces this one before any grid
            // or toolbar is built.
            if (returnPage != null)
                return returnPage;

            // Draft documents, with no button pressed or after a sign-off revoke, stay editable
            // and lose only the revoke button; every other case becomes a view page with only
            // revoke left, and void documents (-1) lose revoke as well.
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) {
                head.setPageTitle(Lang.as("修改超领申请单"));
                search.getButtons().remove(bt3);
            } else {
                // The posted status overrides the displayed one unless the document is in
                // sign-off; for example, after a successful "1" on a draft the form shows 1 and
                // the page goes to view mode.
                if (updateStatus != 0 && !(status == 2)) {
                    status = updateStatus;
                    search.current().setValue("Status_", status);
                }
                head.setPageTitle(Lang.as("查看超领申请单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The script receives the status stored in the form record, which includes the
            // override above, so page_main sees the same mode as the buttons.
            String status1 = search.current().getString("Status_");
            page.addScriptCode(html -> {
                html.println("page_main(%s);", status1);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // This form wraps the line grid; it posts to deleteBody and carries the hidden
            // sign-off fields that check later reads from the request.
            UIForm acform = new UIForm(page.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranEO.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = page.createGrid(acform, head1);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of a normal document on one grid page, so the
            // totals and the client scripts see every line.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            StringField col = null;
            if (multiQuote) {
                col = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 4);
            }
            StringField col3;
            // The per-line warehouse column is shown only when detail warehouses are enabled and
            // the client is not a phone; otherwise it is created with width 0 so the CWCode_ data
            // is still present.
            if (cwctrl && !page.getForm().getClient().isPhone()) {
                col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // This local is true when the line warehouse may be edited (body-level warehouse
                // control on a draft), so the column's read-only flag is set to its negation.
                boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                col3.setOnclick("selectCWCode(this)");
                // PartCode_ is added to the editor's data fields so selectCWCode receives the part
                // code of the clicked row.
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(!readonly);
            } else {
                col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 0);
            }
            DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            // The package count Num1_ can be edited only on drafts and only when package-count
            // input is enabled; the quantity Num_ needs only a draft.
            col6.setReadonly(status != 0 || !showNum1);
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);
            StringField col8 = new StringField(grid, Lang.as("订单号"), "ord_no_", 6);
            col8.createUrl((ds, url) -> {
                url.setSite("TFrmTranMK.modify");
                url.putParam("tbNo", ds.getString("ord_no_"));
                url.setTarget("_blank");
            });
            StringField col14 = new StringField(grid, Lang.as("来源单号"), "src_no_", 6);
            col14.createUrl((ds, url) -> {
                // Source numbers starting with the WK type name link to the work plan page with
                // isMRToWK set; all other source numbers open the BA document editor.
                if (ds.getString("src_no_").startsWith(TBType.WK.name())) {
                    url.setSite("TFrmWorkPlan.updateWorkNum");
                    url.putParam("isMRToWK", "true");
                } else {
                    url.setSite("TFrmTranBA.modify");
                }
                url.putParam("tbNo", ds.getString("src_no_"));
                url.setTarget("_blank");
            });
            DoubleField col10 = null, col11 = null, col12 = null;
            // Three extra numeric columns appear only when this customer plugin is enabled; the
            // phone layout below checks the same condition before placing them.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_");
                col11 = new DoubleField(grid, Lang.as("单重"), "SingleWeight_");
                col12 = new DoubleField(grid, Lang.as("单长"), "SingleLength_");
            }

            OperaField fdDelete = null;
            // The delete column exists only on drafts; its link calls deleteAlter with the line's
            // it_, which reaches deleteBody as the request parameter "it".
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('FrmTranEO.deleteBody',%s)", record.getInt("it_"))));
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            // The remark toggle targets the element id built from the row's record number,
            // tr{recNo}_1, which must match the id the grid gives each row's second line.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            // An empty leading cell, followed by the remark on the second line; that line's second
            // cell spans as many columns as the master line has fields.
            StringField field = new StringField(grid.getLine(1), "", "");
            field.createText((record, html) -> {
            });
            StringField field1 = new StringField(grid.getLine(1), Lang.as("备注"), "remark_", 2);
            field1.setReadonly(status != 0);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On phones the grid is rebuilt as stacked lines; the delete operation appears in the
            // first line only for drafts, matching the rule used when the column was created.
            if (getClient().isPhone()) {
                if (status == 0) {
                    var line3 = grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    var line1 = grid.addLine().addItem(it, col1);
                }

                // Phone inputs are written by hand so they call onGridEdit_phone with the corp
                // number instead of the grid editor's onGridEdit.
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col6.getField(), record.getString(col6.getField()), getCorpNo());
                });

                col7.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    // The quantity input carries the line's It_, Rate1_ and remark as JSON in
                    // data-num_, HTML-escaped so quotes in a remark cannot break the attribute.
                    var map = new HashMap<String, String>();
                    map.put("It_", record.getString("it_"));
                    map.put("Rate1_", record.getString("Rate1_"));
                    map.put("Remark_", record.getString("remark_"));
                    html.println(input, col7.getField(), record.getString(col7.getField()), HtmlUtils.htmlEscape(JsonTool.toJson(map)), getCorpNo());
                });

                grid.addLine().addItem(col2, col3).setTable(true);
                if (multiQuote) {
                    grid.addLine().addItem(col).setTable(true);
                }
                var line4 = grid.addLine().addItem(col4, col5).setTable(true);
                var line5 = grid.addLine().addItem(col6, col7).setTable(true);
                var line6 = grid.addLine().addItem(col8, col14).setTable(true);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    var line7 = grid.addLine().addItem(col10, col11).setTable(true);
                    var line8 = grid.addLine().addItem(col12).setTable(true);
                }
            } else {
                // On other clients the remark line is shown only for rows whose remark is
                // non-empty.
                grid.setBeforeOutput(line1 -> {
                    line1.setVisible(!"".equals(line1.dataSet().getString("remark_")));
                });
            }

            // One-shot message from check, the import handlers or a sign-off redirect: shown once,
            // then cleared.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            UISheetHelp helps = new UISheetHelp(bar);
            helps.addLine(Lang.as("维护超领申请单"));

            UISheetLine line = new UISheetLine(bar);
            line.setCaption(Lang.as("数据合计"));
            double totalNum = 0;
            // The total rewinds to the first line and sums Num_ over every line; for example lines
            // of 2.5 and 4 give 6.5, and an empty document gives 0.
            head1.first();
            while (head1.fetch()) {
                totalNum += head1.getDouble("Num_");
            }
            new StrongItem(line).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");

            // The status is re-read from the downloaded head, so the links and buffer values below
            // use the stored status, not the display override.
            status = head1.head().getInt("Status_");
            UISheetUrl tops = new UISheetUrl(bar);
            // Import and quantity-adjust links are offered only on drafts; the handlers they open
            // act on the tbNo stored in this buffer.
            if (status == 0) {
                tops.addUrl().setSite("FrmTranEO.exceedProPlan").setName(Lang.as("按派工单添加"));
                tops.addUrl().setSite("FrmTranEO.exceedPicking").setName(Lang.as("按领料明细添加"));
                tops.addUrl().setSite("FrmTranEO.changeNumber").setName(Lang.as("调整领料数量"));
            }

            DataRow head2 = head1.head();
            if (head2.getInt("Status_") == 2) {
                UISheetUrl url1 = new UISheetUrl(bar);
                url1.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            UISheetUrl url = new UISheetUrl(bar);
            url.setCaption("打印报表");
            // The print link sends status, number and the export and print class names to
            // sendPrint, which applies the draft printing rules.
            url.addUrl().setSite("FrmTranEO.sendPrint").putParam("status", head1.head().getString("Status_")).putParam("tbNo", tbNo)
                    .putParam("class", "TExportTranEO").putParam("printClassName", "TRptTranEO").putParam("type", "TranEO")
                    .setName(Lang.as("打印超领申请单"));

            UIFooter foot = page.getFooter();
            String flowIt = getRequest().getParameter("flowIt");

            // Documents in sign-off get the signature script and workflow buttons, using the
            // flowIt taken from the request and the acform that holds the hidden sign-off fields.
            if (head2.getInt("Status_") == 2) {
                page.addCssFile("css/FrmMyWorkFlow.css");
                page.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, foot, acform, "FrmTranEO.check");
            }
            // These values are read by later requests: cwCode by other pages, deptCode and
            // deptName by the two import search pages, and status by changeNumber to decide
            // editability.
            buff.setValue("cwCode", head2.getString("WHCode_"));

            var shop = Application.getBean(this, ShoppingImpl.class);
            // Drafts are written to the shopping entry with their line count, and any other status
            // removes the entry, so it tracks only documents that are still drafts.
            if (status == 0) {
                shop.write(TBType.EO, tbNo, head1.size());
            } else {
                shop.delete(TBType.EO, tbNo);
            }
            buff.setValue("deptCode", head2.getString("DeptCode_"));
            buff.setValue("deptName", head2.getString("DeptName"));
            buff.setValue("status", status);
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * Records one sign-off decision: the remark, the agree flag, the number and the flow line come
     * through page.getValue against the modify buffer; it validates them and calls the workflow
     * check service, and every path redirects back to modify.
     */
    public IPage check() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            String remark = page.getValue(buff, "flowRemark");
            String isAgree = page.getValue(buff, "isAgree");
            String tbNo = page.getValue(buff, "flowTBNo");
            String it = page.getValue(buff, "flowIt");
            // Only the value "0" means reject, and a rejection requires a remark; any other value,
            // including empty, is sent as agreement.
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", Lang.as("请输入拒签备注！"));
                    return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            DataSet dataIn = new DataSet();
            DataRow dataRow = dataIn.head();
            // The document type is taken from the first two characters of the number, for example
            // "EO" from an EO number, so the number must be at least two characters long.
            dataRow.setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // With signature sign-off enabled, reusing a signature requires an expiry in days, and
            // agreeing (value "1") requires a signature; a rejection may be sent without one.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 写入签名信息
                dataRow.setValue("expiration_time_", expirationTime);
                dataRow.setValue("isReuse", isReuse);
                dataRow.setValue("sign_", sign);
                dataRow.setValue("choose", choose);
            }

            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                // On failure the message is buffered and the redirect keeps flowIt, so the
                // workflow buttons come back for the same flow line.
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // work_flow_ is flagged in the modify buffer on success, and the redirect drops
                // flowIt.
                buff.setValue("work_flow_", true);
            }
            return new RedirectPage(this, "FrmTranEO.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Read-only page of the sign-off record for the number passed as request parameter "TBNo",
     * with the page header hidden by script; a missing number or an empty record head gives a
     * message only.
     */
    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage(Lang.as("调用错误，必须传入超领申请单号！"));
            return page;
        }
        ServiceSign callLocal = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (callLocal.isFail()) {
            return page.setMessage(callLocal.message());
        }
        DataRow cdsTranH = callLocal.dataOut().head();
        // A head with no fields means the workflow service found no record for this number.
        if (cdsTranH.size() == 0) {
            return page.setMessage(Lang.as("暂无签核记录"));
        }
        UISheetLine line = new UISheetLine(page.getContent());
        line.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(line);
        new UIText(line1).setText(String.format(Lang.as("超领单号：%s"), tbNo));
        UIComponent line2 = new UIComponent(line);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(line);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(line);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // The record text comes from the head field "Remark", which is different from the
        // "Remark_" field shown above it as the note.
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return page;
    }

    /**
     * Deletes one line, identified by the "it" request parameter and the tbNo in the modify
     * buffer; the result message is written straight to the response and null is returned instead
     * of a page.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign sign = ManufactureServices.SvrTranEO.deleteBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (sign.isFail()) {
                rm.setMessage(sign.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        // The result flag is set true whether or not the service succeeded, so only the message
        // differs between outcomes.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Search page for adding lines from dispatch orders: it filters by part, department, dates,
     * order and management numbers, lists matching orders with checkboxes and posts the selection
     * to exceedProAppendBody.
     */
    public IPage exceedProPlan() {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.addLeftMenu(FrmTranEO.class.getSimpleName() + ".modify", Lang.as("修改超领申请单"));
        head.setPageTitle(Lang.as("按派工单申请"));

        UIFooter foot = page.getFooter();
        foot.setCheckAllTargetId("items");
        foot.addButton(Lang.as("加入领料单"), "javascript:backBA();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".exceedProPlan")) {

            // The modify buffer is opened only to read the department of the document being
            // edited, which prefills the department filter.
            try (MemoryBuffer buff_eo = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTranEO.class.getSimpleName() + ".modify")) {
                page.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
                page.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                page.appendContent(html -> {
                    html.println("<div id='backBA' style='display: none;'>");
                    html.println("<br/>");
                    html.println("<div>");
                    html.println("<input id='newProcName' name='newProcName'", Lang.as("制程："));
                    html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择制程(不选导入全部材料)"));
                    html.println("<span>");
                    html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                    html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitBackBA()'>%s</button>", Lang.as("确认"));
                    html.println("</div>");
                    html.println("</div>");
                });
                // 1、准备好要引用的对象
                String deptCode = page.getValue(buff_eo, "deptCode");
                // The department name is resolved through a batch cache; getOrDefault gives a
                // fallback when the code has no matching entity.
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

                // 2、设置初始化的datain和search(header)
                VuiForm search = new VuiForm(page.getContent());
                DataRow dataIn = new DataRow();
                // The default date range runs from the first day of the current month to today.
                dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());
                search.action("FrmTranEO.exceedProPlan").buffer(buff).dataRow(dataIn).strict(false);

                // 3.1 检查当前屏是否为手机
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_exceedProPlan_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_exceedProPlan_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 3.2 代码录入
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "PartCode_")
                ));
                // 3.3 部门名称
                search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{"showDepartmentDialog"})
                        .placeholder(Lang.as("请点击获取部门"))).display(display);
                dataIn.setValue("DeptCode_", deptCode);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataIn.setValue("DeptCode__name", deptName);
                // The department is written into both dataIn and the search buffer, so the
                // prefilled value shows even when the buffer holds an older department.
                search.buffer().setValue("DeptCode_", deptCode);
                search.buffer().setValue("DeptCode__name", deptName);

                // 3.4 单号日期
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

                // 3.5 订单单号
                search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_"));

                // 3.6 管理编号
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                // 3.7 材质
                boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
                if (isCustom) {
                    search.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
                }

                // 4、获取filter标签
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                DataRow headIn = search.dataRow();
                // ToBA_ is set to 1 on the row read from the form before the dispatch-order search
                // service runs.
                headIn.setValue("ToBA_", 1);

                // 6、执行查询
                ServiceSign sign = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
                if (sign.isFail()) {
                    page.setMessage(sign.message());
                    return page;
                }
                DataSet dataOut = sign.dataOut();

                UIForm aForm = new UIForm(page.getContent());
                aForm.setId("form2");
                aForm.setAction("FrmTranEO.exceedProAppendBody");
                // Hidden fields that the process picker fills; exceedProAppendBody reads them as
                // procCode and procName.
                aForm.addHidden("procCode", "");
                aForm.addHidden("procName", "");
                DataGrid grid = page.createGrid(aForm, dataOut);
                grid.getPages().setPageSize(500);

                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                // Each checkbox value is the dispatch number and a second part joined by a
                // backtick, written here as "0"; exceedProAppendBody splits on the backtick and
                // reads the second part as BackNum_.
                fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`0\"/>",
                        record.getString("TBNo_")));

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 4);
                TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
                DateField col3 = new DateField(grid, Lang.as("生产日期"), "TBDate_");
                DoubleField col4 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_", 4);
                AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3).setShortName("");
                DoubleField col5 = new DoubleField(grid, Lang.as("派工数量"), "Num_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("超领数量"), "BackNum_", 4);
                col8.setReadonly(false);
                col8.getEditor().setOnUpdate("onGridEdit()");
                StringField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                StringField col10 = null;
                if (isCustom) {
                    col10 = new StringField(grid, Lang.as("材质"), "PartType_", 5);
                }
                AbstractGridLine line = grid.getLine(1);
                StringField col0 = new StringField(line, "", "_blank"); // 空的，撑开单元格
                StringField field1 = new StringField(line, Lang.as("备注"), "Remark_", 10);
                // The remark spans one column fewer than the master line, because the blank cell
                // before it takes the first column.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Phones get stacked lines with the checkbox first; other clients show the remark
                // line only when the row has a remark.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col6, col7);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                } else {
                    grid.setBeforeOutput(line1 -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }

                UIToolbar bar = page.getToolBar(this);
                UISheetHelp helps = new UISheetHelp(bar);
                helps.addLine(Lang.as("查询已领料的派工单，输入退料数量，加入领料退回单进行退料"));

                // One-shot message left by exceedProAppendBody after a rejected submission, shown
                // once and then cleared.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Search page for adding lines from picking documents: it prefills the department from the
     * modify buffer, searches picking lines through backPicking and posts the checked lines with
     * their quantities to exceedPickingAppendBody.
     */
    public IPage exceedPicking() {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.addLeftMenu(FrmTranEO.class.getSimpleName() + ".modify", Lang.as("修改超领申请单"));
        head.setPageTitle(Lang.as("按领料单超领"));

        UIFooter foot = page.getFooter();
        foot.setCheckAllTargetId("items");
        foot.addButton(Lang.as("加入超领申请单"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".exceedPicking")) {

            try (MemoryBuffer buff_eo = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTranEO.class.getSimpleName() + ".modify")) {
                page.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
                page.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });

                // 1、准备好要引用的对象
                String deptCode = page.getValue(buff_eo, "deptCode");
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

                // 2、设置初始化的datain和search(header)
                VuiForm search = new VuiForm(page.getContent());
                DataRow dataIn = new DataRow();
                search.action("FrmTranEO.exceedPicking").buffer(buff).dataRow(dataIn).strict(false);

                // 3.1 检查当前屏是否为手机
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 3.2 代码录入
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "PartCode_")
                ));
                // 3.3 部门名称
                search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{"showDepartmentDialog"})
                        .placeholder(Lang.as("请点击获取部门"))).display(0);
                dataIn.setValue("DeptCode_", deptCode);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataIn.setValue("DeptCode__name", deptName);
                search.buffer().setValue("DeptCode_", deptCode);
                search.buffer().setValue("DeptCode__name", deptName);

                // 3.4 单号日期
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The default range, from month start to today, is set after the date block is
                // added; it still lands in dataIn before readAll lets the request override it.
                dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());
                // 3.5
                search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
                // 3.6
                search.addBlock(formStyle.getString(Lang.as("领料单号"), "TBNo_")).display(display);
                // 3.7
                search.addBlock(formStyle.getString(Lang.as("仓别"), "CWCode_").dialog(new String[]{DialogConfig.showPartStockDialog()})
                        .placeholder(Lang.as("请点击获取仓别"))).display(display);
                // 3.8 管理编号
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                // 4、获取filter标签
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                DataRow headIn = new DataRow();
                // The search values are copied into a fresh row, so the service receives a
                // separate row rather than the form's own.
                headIn.copyValues(search.dataRow());

                // 6、执行查询
                ServiceSign sign = ManufactureServices.TAppTranBA_search.backPicking.callLocal(this, headIn);
                if (sign.isFail()) {
                    page.setMessage(sign.dataOut().message());
                    return page;
                }
                DataSet dataOut = sign.dataOut();

                UIForm aForm = new UIForm(page.getContent());
                aForm.setId("form2");
                aForm.setAction("FrmTranEO.exceedPickingAppendBody");
                DataGrid grid = page.createGrid(aForm, dataOut);
                grid.getPages().setPageSize(500);

                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                // Each checkbox value joins number, quantity and line number with backticks, for
                // example "BA1`3`2", which exceedPickingAppendBody splits into TBNo_, BackNum_ and
                // It_.
                fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("BackNum_"), record.getString("It_")));

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("领料单号"), "TBNo_", 4);
                StringField col11 = new StringField(grid, Lang.as("领料单序"), "It_", 3);
                TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_");
                DateField col3 = new DateField(grid, Lang.as("领料日期"), "TBDate_");
                AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3).setShortName("");
                DoubleField col5 = new DoubleField(grid, Lang.as("领料数量"), "Num_", 4);
                // Required quantity is an extra column shown only when the customer plugin is
                // enabled.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    DoubleField needNum = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_");
                }
                DoubleField col8 = new DoubleField(grid, Lang.as("超领数量"), "BackNum_", 4);
                col8.setReadonly(false);
                col8.getEditor().setOnUpdate("onGridEdit1()");
                StringField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

                AbstractGridLine line = grid.getLine(1);
                StringField col0 = new StringField(line, "", "_blank"); // 空的，撑开单元格
                StringField field1 = new StringField(line, Lang.as("备注"), "Remark_", 10);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col6, col7);
                    grid.addLine().addItem(col1, col11).setTable(true);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col5, col8).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                } else {
                    grid.setBeforeOutput(line1 -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }

                UIToolbar bar = page.getToolBar(this);
                UISheetHelp helps = new UISheetHelp(bar);
                helps.addLine(Lang.as("查询已生效的领料单，输入超领数量，加入超领单进行退料"));

                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Takes the checked picking lines, builds a dataset with the current document number in the
     * head and one row per selection, and imports them through importBAToEO; it then redirects to
     * modify on success or back to the picking search with a message.
     */
    public IPage exceedPickingAppendBody() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".exceedPicking")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTranEO.class.getSimpleName() + ".modify")) {
                String[] items = getRequest().getParameterValues("items");
                // No selection keeps the user on the search page with a message, and no service
                // call is made.
                if (items == null || items.length == 0) {
                    buff1.setValue("msg", Lang.as("请选择要加入超领单的记录！"));
                    return new RedirectPage(this, "FrmTranEO.exceedPicking");
                }

                // 取数据程序
                DataSet dataIn = new DataSet();
                // The target number comes from the modify buffer, so this handler adds to
                // whichever document modify last opened for this user.
                dataIn.head().setValue("BANo_", buff2.getString("tbNo"));

                for (String item : items) {
                    // Each item must have three backtick-separated parts, as written by the
                    // checkbox markup; a value with fewer parts would throw when arr[1] or arr[2]
                    // is read.
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                    dataIn.setValue("BackNum_", arr[1]);
                    dataIn.setValue("It_", arr[2]);
                }

                ServiceSign sign = ManufactureServices.SvrTranEO.importBAToEO.callLocal(this, dataIn);
                if (sign.isFail()) {
                    buff1.setValue("msg", sign.dataOut().message());
                    return new RedirectPage(this, "FrmTranEO.exceedPicking");
                }
                buff2.setValue("msg", Lang.as("添加成功！"));
                return new RedirectPage(this, "FrmTranEO.modify");
            }
        }
    }

    /**
     * Takes the checked dispatch orders plus the optional process code and name, and imports them
     * into the current document through importWKToEO; the redirect targets mirror
     * exceedPickingAppendBody.
     */
    public IPage exceedProAppendBody() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".exceedProPlan")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTranEO.class.getSimpleName() + ".modify")) {
                String[] items = getRequest().getParameterValues("items");
                if (items == null || items.length == 0) {
                    buff1.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                    return new RedirectPage(this, "FrmTranEO.exceedProPlan");
                }

                String procCode = getRequest().getParameter("procCode");
                String procName = getRequest().getParameter("procName");

                DataSet dataIn = new DataSet();
                // Process code and name go into the head, so one process applies to every selected
                // order in this request.
                dataIn.head().setValue("BANo_", buff2.getString("tbNo")).setValue("ProcCode_", procCode).setValue("ProcName_", procName);
                for (String item : items) {
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("WKNo_", arr[0]);
                    dataIn.setValue("BackNum_", arr[1]);
                }

                ServiceSign sign = ManufactureServices.SvrTranEO.importWKToEO.callLocal(this, dataIn);
                if (sign.isFail()) {
                    buff1.setValue("msg", sign.message());
                    return new RedirectPage(this, "FrmTranEO.exceedProPlan");
                }
                buff2.setValue("msg", Lang.as("添加成功！"));
                // Extra information from the service is appended to the success message on a new
                // line; an empty MsgInfo leaves the plain message.
                String msg = sign.dataOut().head().getString("MsgInfo");
                if (!"".equals(msg)) {
                    buff2.setValue("msg", Lang.as("添加成功！") + "\r\n" + msg);
                }
                return new RedirectPage(this, "FrmTranEO.modify");
            }
        }
    }

    /**
     * Saves edits posted as JSON in the "data" parameter: it re-downloads the document, overlays
     * the posted head values, copies each posted line's quantities, remark and (when enabled)
     * warehouse onto the matching stored line, then calls the modify service; the outcome goes to
     * the response and null is returned.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            String tbNo = dataSet.head().getString("tb_no_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The stored document is downloaded first, so lines not included in the post keep
            // their current values and only posted lines change.
            ServiceSign sign = ManufactureServices.SvrTranEO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                rm.setMessage(sign.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = sign.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // enable_ba_ is written again as a boolean after the bulk copy, so a checkbox value in
            // the posted head is stored as true or false.
            dataOut.head().setValue("enable_ba_", dataSet.head().getBoolean("enable_ba_"));

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            dataSet.first();
            while (dataSet.fetch()) {
                String[] row1 = {"Num_", "Num1_"};
                for (String field : row1) {
                    // Every posted line must have numeric Num_ and Num1_; the first non-numeric
                    // value, such as "abc", stops the save with a message before anything is
                    // written.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // Posted lines are matched to stored lines by it_; a line number missing from the
                // stored document aborts the whole save.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("remark_", dataSet.getString("remark_"));
                // The line warehouse is copied only when detail warehouses are enabled and the
                // posted data has a CWCode_ field, so an omitted column does not clear stored
                // values.
                if (cwctrl) {
                    if (dataSet.fields().exists("CWCode_")) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    }
                }
            }

            ServiceSign sign2 = ManufactureServices.SvrTranEO.modify.callLocal(this, dataOut);
            if (sign2.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(sign2.message());
            }

            // The header warehouse is buffered whether or not the modify call succeeded.
            buff2.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Quantity adjustment page: it loads the lines of the document in the modify buffer through
     * searchNumber and makes the count and quantity editable, with a save button only when the
     * buffered status is 0.
     */
    public IPage changeNumber() {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.addLeftMenu(FrmTranEO.class.getSimpleName() + ".modify", Lang.as("修改超领申请单"));
        head.setPageTitle(Lang.as("调整领料数量"));

        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmTranEO.class.getSimpleName() + ".modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmTranEO.class.getSimpleName() + ".changeNumber")) {
                page.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                page.addScriptFile("js/modifyDocument-7.js");

                UIToolbar bar = page.getToolBar(this);
                UISheetHelp helps = new UISheetHelp(bar);
                helps.addLine(Lang.as("注：对商品申请的领料数量进行调整"));

                String tbNo = buffM.getString("tbNo");
                // The status comes from the buffer that modify last wrote, so this page follows
                // the state modify displayed rather than querying it again.
                int status = buffM.getInt("status");
                ServiceSign sign = ManufactureServices.SvrTranEO.searchNumber.callLocal(this, DataRow.of("TBNo_", tbNo));
                DataSet dataOut = sign.dataOut();
                if (sign.isFail()) {
                    page.setMessage(sign.dataOut().message());
                    return page;
                }

                DataGrid grid = page.createGrid(page.getContent(), dataOut);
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
                    // Custom phone inputs are created only for drafts; on other statuses the
                    // fields stay read-only display values.
                    if (status == 0) {
                        // 满足条件才可以编辑
                        col7.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                        });

                        col4.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            var map = new HashMap<String, String>();
                            map.put("Rate1_", record.getString("Rate1_"));
                            map.put("PartCode_", record.getString("PartCode_"));

                            // The quantity input carries Rate1_ and PartCode_ as JSON in data-num_
                            // for the phone edit script.
                            html.println(input, col4.getField(), record.getString(col4.getField()), JsonTool.toJson(map), getCorpNo());
                        });
                    }

                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                }

                UIFooter foot = page.getFooter();
                // Phone and desktop saves use different scripts, but both post to updateNumber.
                if (status == 0) {
                    if (!getClient().isPhone()) {
                        foot.addButton(Lang.as("保存"), "javascript:updateData('FrmTranEO.updateNumber')");
                    } else {
                        foot.addButton(Lang.as("保存"), "javascript:saveTran_phone('FrmTranEO.updateNumber',this)");
                    }
                }
            }
            return page;
        }
    }

    // 保存调整后的领料数量
    public void updateNumber() throws IOException {

        // Applies adjusted quantities posted as JSON: it rejects an empty dataset, copies every
        // posted row under a head carrying the modify buffer's number, and writes the service
        // result to the response.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // eof right after parsing means the JSON held no rows, so the request is refused without
        // calling the service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign sign = ManufactureServices.SvrTranEO.updateNumber.callLocal(this, dataIn);
            if (sign.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(sign.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    // 超领申请单报表
    public void exportPdf_STD_EO24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        String tbNo = getRequest().getParameter("tbNo");
        DataRow dataIn = DataRow.of("tb_no_", tbNo);
        DataSet dataOut = SpringBean.get(SvrTranEO.class).getReportData(this, dataIn);
        if (!dataOut.isFail()) {
            TranSTD_EO24_A4_01_Report export = new TranSTD_EO24_A4_01_Report(this.getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * Prepares a print request: drafts (status "0") are refused when report security is on or when
     * the EO type does not allow draft printing, and then the print page's buffer is filled with
     * the command, the return URL and a JSON parameter object before redirecting there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranEO.modify?tbNo=%s", tbNo);
            // Only status "0" is checked; any other status, including void or sign-off, goes
            // straight to printing.
            if ("0".equals(status)) {
                // 当前单不是生效单
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), FrmTranEO.class.getSimpleName() + ".modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        // Refusal messages go into the modify buffer, so they appear once when the
                        // return URL reloads the editor.
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        // 判断是为为草稿
                        DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(this,
                                DataRow.of("TB_", TBType.EO.name()));
                        if (dataOut.isFail()) {
                            buff1.setValue("msg", dataOut.message());
                            return new RedirectPage(this, url);
                        }
                        if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.EO.name());
            buff.setValue("tableName", "traneoh");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("超领申请单内容"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The key of this entry is the printClassName parameter's value and its value is the
            // type, so the parameter name is chosen by the request.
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
     * Delegates named function calls to the base form's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
