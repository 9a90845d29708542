/*
 * Web form controller for "other outbound" stock documents of type BO. It lists and searches them,
 * creates a blank one for a chosen department, then drives the edit page and every action that
 * changes its lines or status. Nearly every line-changing action follows one pattern: download the
 * whole document through SvrTranBO.download, change the returned DataSet in memory, then write it
 * back with one SvrTranBO.modify call. The actions share per-user MemoryBuffer entries keyed by
 * page name. The "FrmTranBO.modify" entry carries the current document number, its header
 * warehouse and one-shot messages between requests.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.fields.BooleanField;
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
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.itextpdf.text.DocumentException;
import com.sytenix.stock.forms.lotNo.LotNo_BO;
import com.sytenix.stock.report.TranSTD_BO24_A4_01_Report;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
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
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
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
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as the "stock.tran.bo" web form with prototype scope, so each request gets its own
 * instance; the two injected fields are its only members. As a ShoppingForm it receives picked
 * products through appendBody. As an IimportExcel it takes spreadsheet rows one DataRow at a time
 * through importExecute.
 */
@Webform(module = "TStock", name = "其它出库单", group = MenuGroupEnum.选购菜单)
@Permission("stock.tran.bo")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmTranBO extends CustomForm implements ShoppingForm, IimportExcel {
    /**
     * Read only in execute, where isCsmOriginal hides the create button.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Supplies the tick image drawn beside scanned quantities in scanCheck.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page: a search form with defaults, a call to SvrTranBO.search, then cards on
     * phones or a grid elsewhere, plus an export link and any message left by appendHead.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("其它出库单"));
        UIFooter footer = jspPage.getFooter();

        // The create button needs append permission on "stock.tran.bo" and is hidden whenever the
        // server config reports isCsmOriginal.
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        if (ps.isAppend() && !serverConfig.isCsmOriginal()) {
            footer.addButton(Lang.as("增加单据"), "FrmTranBO.appendStep1");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("其它出库单"));

        // This "FrmTranBO" buffer backs the search form, and it is the same key appendHead writes
        // its failure message to, which the msg block at the end of this method shows.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // Defaults set before the request is read: number filter "BO*", both dates today,
            // status filter "-2" and a 500-row cap. The same dataRow instance is handed to the
            // form, so after readAll it holds the user's values and goes straight to the search
            // service.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", "BO*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);

            search.action(FrmTranBO.class.getSimpleName());

            // On phones the department filter uses the hidden-by-default display and the phone
            // template; other clients get the "_pc" template and the choose-to-show display.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("出库单号"), "TBNo_")).display(0);
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", DialogConfig.showDepartmentDialog())).display(display);
            // The creator filter is offered only when the ShowAllCus user option is on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()));
            }
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            // Asks the tb-options service whether workflow is enabled for BO; when it is, the
            // status filter gets an extra option 2 for documents under signing.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.BO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", Lang.as("签核状态"));
            }
            // readAll runs after the defaults and the buffer are attached, so values posted with
            // the "submit" field replace the defaults above.
            search.loadConfig(this);
            search.strict(false);
            // 读取页面提交的查询条件
            search.readAll(getRequest(), "submit");

            // A failed search ends the page with the service message and no list or export link.
            ServiceSign svr = StockServices.SvrTranBO.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked card blocks. The link supplier reads dataOut's current row while
            // each card renders, so each card links to its own document number.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranBO.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
                block2.slot1(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block2.slot2(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Desktop grid: the number column links to modify, and a second line per row holds
                // the sign progress text.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                AbstractField col1 = new TBNoField(grid, Lang.as("出库单号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranBO.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                // The hook runs for every line, but it only touches the line whose fields include
                // CheckRecord. That line is hidden when the row's CheckRecord is empty, so
                // documents without sign progress show a single line.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("CheckRecord")) {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The progress cell spans as many columns as the master line has fields, so it
                // fills the row width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // The export link carries the export key returned by the search call together with the
            // export service name.
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url3 = section1.addUrl();
            url3.setName(Lang.as("导出出库明细"));
            url3.setSite("FrmTranBO.exportList");
            url3.putParam("service", "SvrTranBO.exportList");
            url3.putParam("exportKey", svr.getExportKey());

            // One-shot message: it is shown once, then cleared in the buffer so a refresh does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加第一步，选择部门
    public IPage appendStep1() {
        // First step of creating a document. Records the title, the return page and the target
        // action in the "SelectDeptInfo" buffer, then hands over to that department page.
        // appendHead, named as selectTarget, reads the chosen code from the deptCode parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("第1步：选择部门"));
            buff.setValue("proirPage", "FrmTranBO");
            buff.setValue("selectTarget", "FrmTranBO.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates a blank document for the posted department through SvrTranBO.append. On failure the
     * message goes into the "FrmTranBO" buffer and the list page shows it. On success the browser
     * lands on modify with the new number.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO")) {
            String deptCode = this.getRequest().getParameter("deptCode");

            // 增加空白单据
            LocalService svr = new LocalService(this, "SvrTranBO.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBO");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranBO.modify?tbNo=" + tbNo);
        }
    }

    // 修改其它出库单
    public IPage modify() {
        // Edit and view page for one document. It downloads the document, builds the header form,
        // applies any status button posted with the form, then downloads again so the page
        // reflects the new status. That status decides which buttons, editable columns and menu
        // links appear.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO", Lang.as("其它出库单"));

        // 顶部菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The "FrmTranBO.modify" buffer is the hub the other actions read. saveData, deleteBody,
        // appendBody, updateStock and others take tbNo from it, and this page stores the header
        // warehouse in it as cwCode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            // The number is read through getValue with the modify buffer; an empty result stops
            // the page with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // This first download only supplies the header record the form is bound to before
            // readAll; its lines are not rendered.
            LocalService svr = new LocalService(this, "SvrTranBO.download");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The user's price permission; only upReadWrite allows editing the unit price column.
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showInUP = report.getShowInUP();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(dataOut.head());

            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("出库单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

            // The category field with its own dialog appears only when the plugin checked by
            // PluginFactory.enabled is on.
            if(PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                CodeNameField rdCodeField = new CodeNameField(search, Lang.as("出库类别"), "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
            }

            // Department and warehouse are shown read-only; the department is fixed when
            // appendHead creates the document.
            new CodeNameField(search, Lang.as("部门名称"), "DeptCode_").setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("出库仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // Save does not post the form. It runs saveTran, or saveTran_phone on phones, in the
            // page script, which targets FrmTranBO.saveData.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (!this.getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran('FrmTranBO.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran_phone('FrmTranBO.saveData',this)");
            }
            // Each status button carries its target status as its data: 1 makes the document
            // effective and -1 voids it.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // Revoke carries 2 when the document is under signing (status 2), so the submit branch
            // routes it to updateFlowH_B. Otherwise it carries 0 and goes through update_status
            // back to draft.
            ButtonField bt3;
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button that posted the form, or null on a plain page load.
            ButtonField submit = search.readAll();

            if (submit != null) {
                // 提交操作
                int updateStatus = Integer.parseInt(submit.getData());

                // Data 2 only comes from the revoke button of a document under signing.
                if (updateStatus == 2) {// 送签操作
                    LocalService svr2 = new LocalService(this, StockServices.SvrTranBO.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {// 修改单据状态（生效、作废、撤回）
                    // update_status receives the target status. When its reply head has WorkFlow_,
                    // the document went into signing instead, so the message is parked in the
                    // buffer and the browser reloads modify, where the msg block shows it.
                    LocalService svr2 = new LocalService(this, "SvrTranBO.update_status");
                    DataRow headIn2 = svr2.dataIn().head();
                    headIn2.setValue("Status_", updateStatus);
                    headIn2.setValue("TBNo_", tbNo);

                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranBO.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // 重新获取单据资料
            svr = new LocalService(this, "SvrTranBO.download");
            // Second download after any status change, so the status, buttons and totals come from
            // the saved state. svr now refers to this call, and the print link below takes its
            // service and export key from it.
            headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // status drives the rest of the page: 0 is an editable draft, 1 effective (posted), -1
            // void, 2 under signing.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/bo/FrmTranBO_modify.js");
            // page_main receives the status for the page script; initTran receives the auto-save
            // interval from TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                String inTime = TranAutoSave.getSecond(this);
                html.println("initTran('%s');", inTime);// 自动保存单据时间间隔
            });

            // 签核备注动作输入框
            jspPage.appendContent(html -> {
                // Hidden markup for the sign remark dialog; its confirm button calls submitCheck
                // for FrmTranBO.check.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");// 输入签核备注
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranBO.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 更新签核备注
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null)
                return workFlowPage;

            // 更新对应菜单
            if (status == 0) {
                // A draft keeps every button except revoke. Any other state keeps only revoke, and
                // a voided document keeps none of the four.
                header.setPageTitle(Lang.as("修改其它出库单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看其它出库单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 已作废单据不可撤销
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // When attachments exist for the number, the line form is wrapped in a "tbList" group
            // box; the same file list is shown later through TBFileShowUtils.
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            UIForm acForm;
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else acForm = new UIForm(jspPage.getContent());
            // The line form posts to deleteBody. Its hidden isAgree, flowRemark, flowIt and
            // flowTBNo fields carry the names that check reads as parameters when WorkflowConfig
            // attaches sign buttons to this form.
            acForm.setId("deleteBody");
            acForm.setAction(FrmTranBO.class.getSimpleName() + ".deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 renders every line up to that count on one page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col2.setReadonly(true);

            // With per-line warehouses on, the warehouse cell opens selectCWCode and also passes
            // PartCode_ to its editor; it is editable only in a draft.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            if(cwctrl) {
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(status != 0);
            }

            DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            // Quantity and price edits both call onGridEdit; quantity is editable only in a draft.
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);
            // Price is read-only unless the document is a draft and the user has upReadWrite. For
            // example, a draft opened by a user with any other price permission still shows the
            // price read-only.
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            col6.getEditor().setOnUpdate("onGridEdit()");
            //单价只读：不是未领单据 || 用户权限控制不是允许编辑单价状态
            col6.setReadonly(!(status == 0) || showInUP != UserPriceControlEnum.upReadWrite);

            // Amount is never typed; saveData recomputes it as quantity times unit price.
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            col7.setReadonly(true);
            OperaField fdDelete = null;
            // Delete links exist only in drafts. Each calls deleteAlter with the row's It_, so
            // deletion works by line number, not by row position.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranBO.deleteBody',%s)", record.getInt("It_")));
                });
            }
            // The remark toggle targets the row id tr{recNo}_1, which is the second grid line of
            // that record.
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            // The second line shows the line remark. It spans one column fewer than the master
            // line because the blank first cell takes one.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 查看图档
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(this.getClient().isPhone(), partFile);

            // Phone layout: fdDelete is null outside drafts, hence the two addItem calls. The
            // quantity input carries It_, Remark_, CurStock_ and OriAmount_ as JSON in data-num_
            // for the phone edit script.
            if (this.getClient().isPhone()) {
                if (status == 0)
                    grid.addLine().addItem(it, col1, fdDelete);
                else grid.addLine().addItem(it, col1);

                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Remark_", record.getString("Remark_"));
                    map.put("CurStock_", record.getString("CurStock_"));
                    map.put("OriAmount_", record.getString("OriAmount_"));

                    html.println(input, col5.getField(), record.getString(col5.getField()), JsonTool.toJson(map));
                });

                // The phone price input is disabled unless the user has upReadWrite.
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)' %s/>";
                    html.println(input, col6.getField(), record.getString(col6.getField()),
                            showInUP == UserPriceControlEnum.upReadWrite ? "" : "disabled");
                });

                // The warehouse input keeps PartCode_ and the record id for selectCWCode.
                col3.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this)' id='%s' />";
                    html.println(input, col3.getField(), record.getString(col3.getField()), record.getString("PartCode_"), record.getString("id"));
                });

                col7.createText((record, html) -> {
                    html.println("<span role='OriAmount_'>%s</span>", record.getString("OriAmount_"));
                });

                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col3).setTable(true);
            } else {
                // On desktops the remark line is hidden for rows with an empty Remark_.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();

            // 说明额外维护其他出库单的部分内容
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护其他出库单的内容"));

            // Totals appear only when the document has lines. SumRecord adds Num_ and OriAmount_
            // over all rows; for example, lines of 2 and 3 pieces give a quantity total of 5.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section2).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            UISheetUrl section = new UISheetUrl(toolbar);
            // 逻辑功能，只有未领单才可以维护自已的内容
            if (status == 0) {
                // Draft-only menu: add products, scan, refresh stock, add lot-number products,
                // import from purchase receipts or Excel, plus links from Plugins and from every
                // enabled Plugin_FrmTranBO_modify.
                footer.addButton(Lang.as("增加"), "FrmTranBO.selectProduct");
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
                footer.addButton(Lang.as("更新库存"), "FrmTranBO.updateStock");
                section.addUrl().setName(Lang.as("增加批号商品")).setSite("FrmTranBO.importLotNo");
                section.addUrl().setName(Lang.as("从进货单导入")).setSite("FrmTranBO.searchABToBO");
                section.addUrl().setName(Lang.as("从Excel导入")).setSite("FrmTranBO.importExcel");

                Plugins.attachMenu(this, section, "modify", this.getClient().isPhone());

                List<Plugin_FrmTranBO_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmTranBO_modify.class);
                pluginsList.forEach(item -> item.modify_attachUrl(section));
            }

            //只有已过账才可以维护批号
            if (status == 1) {
                // Effective documents get lot management, the accounting link and the inspection
                // link.
                section.addUrl().setName(Lang.as("批号管理")).setSite("FrmTranBO.selectLotNo")
                        .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));

                // Needs acc.data.input execute rights. With no ToAccNo_ yet, the link lists source
                // records with the document date as both range ends. Otherwise the voucher link
                // uses the voucher number with "-1" appended, so X becomes X-1.
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.BO.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url);
                    } else {
                        UrlRecord url = section.addUrl();
                        url.setName(Lang.as("查看会计凭证"));
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", String.format("%s-1", accNo));
                        url.setTarget("TFrmAccBook.modify");
                    }
                }

                // The inspection link opens submission with the number.
                section.addUrl().setSite("FrmTranBO.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            }

            if (status == 2) {
                section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // 未作废单据才允许上传附档
            if (status != -1) {
                // Attachments can be added in every state except void; the current status goes
                // along as a parameter.
                section.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"), "FrmTranBO.uploadFile", tbNo)).putParam("status", String.valueOf(status));
            }

            // 签核动作
            String flowIt = this.getRequest().getParameter("flowIt");
            // Under signing, WorkflowConfig adds the sign buttons for the posted flowIt step to
            // the footer and the line form, posting to FrmTranBO.check.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranBO.check");
            }

            // The print link sends the status so sendPrint can refuse drafts, along with the
            // service and key of the second download.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("打印报表"));
            UrlRecord addUrl = section2.addUrl();
            addUrl.setName(Lang.as("打印其他出库单"));
            addUrl.setSite("FrmTranBO.sendPrint");
            addUrl.putParam("service", svr.service());
            addUrl.putParam("key", svr.getExportKey());
            addUrl.putParam("tbNo", tbNo);
            addUrl.putParam("status", String.valueOf(status));
            addUrl.putParam("class", "TExportTranBO");
            addUrl.putParam("printClassName", "TRptTranBO");
            addUrl.putParam("type", "TranBO");

            // Shows, then clears, a message left by a redirect from another action of this form.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 填写随手记
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Drafts are recorded in the shopping memo with their line count; any other status
            // removes the entry.
            if (status == 0) {
                shop.write(TBType.BO, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BO, tbNo);
            }
            // The header warehouse is kept as cwCode for selectProduct and importLotNo.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }
        return jspPage;
    }

    // 送签送检
    public IPage submission() throws DataException {
        // Inspection submission is delegated to IqcCreateTB with this form's name and the posted
        // number.
        String tbNo = this.getRequest().getParameter("tbNo");
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, "FrmTranBO", tbNo);
    }

    //批号管理
    public IPage selectLotNo() {
        // status must be a numeric parameter; Integer.valueOf throws on a missing or non-numeric
        // value before lot management is reached.
        int status = Integer.valueOf(this.getRequest().getParameter("status"));
        String tbNo = this.getRequest().getParameter("tbNo");
        LotNo_BO lotNo_BO = Application.getBean(this, LotNo_BO.class);
        return lotNo_BO.selectLotNo(this, tbNo, status);
    }

    /**
     * Ajax save of the edit grid. The "data" parameter is a DataSet in JSON: its head is copied
     * over the downloaded header, and each of its lines is matched by It_. Errors found before the
     * save are written straight to the response and null is returned; the save outcome goes back
     * as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // The number comes from the modify buffer, not from the posted data, so the save targets
        // the document last opened in modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "SvrTranBO.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // Only these four fields are copied from a posted line; CWCode_ is copied separately
            // below and other posted fields are not taken.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "OriUP_", "Remark_", "CurStock_"))
                defs.add(code);

            dataSet.first();
            // A posted It_ that is not found aborts the whole save before the service call, so
            // nothing is written. Amount is recomputed from the new quantity and the posted price;
            // for example, Num_ 3 at OriUP_ 2.5 gives 7.5.
            while (dataSet.fetch()) {
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataSet.getDouble("OriUP_"));
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // All line changes go to the service in one modify call.
            ServiceSign svr = StockServices.SvrTranBO.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        // The selector reads the default warehouse from its owner page's buffer through the same
        // key scheme MemoryBuffer uses (modify stores cwCode there), then lists products for BO in
        // that warehouse.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranBO.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.
                exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BO.name());
    }

    //删除商品明细根据IT
    public IPage deleteBody() throws IOException {
        // Removes the posted "it" lines from the downloaded document and saves the rest in one
        // modify call. Values that are not found are skipped. The reply's result is set to true in
        // every branch shown, so only its message tells success from failure.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");

            // Deleted numbers build up with a leading comma; for example, 2 and 5 give ",2,5".
            // When the plugin is enabled the leading comma is dropped, giving "2,5", and the list
            // goes into the head as deleteIts.
            String deleteIts = "";
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                        deleteIts = deleteIts + "," + it;
                    }
                }
            }

            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                if (!deleteIts.isEmpty()) {
                    deleteIts = deleteIts.substring(1, deleteIts.length());
                }
                dsAF.head().setValue("deleteIts", deleteIts);
            }

            ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * ShoppingForm callback for products picked in the selector; an empty list does nothing. All
     * items are merged into one download of the document and saved by one modify call. A failure
     * on any item returns before anything is saved, and exceptions become messages on sh.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的出库单号！"));
                    return;
                }

                ServiceSign svr = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dsBO = svr.dataOut();
                DataRow headBO = dsBO.head();

                // 以下商品仓库默认值为输入单号(TBNo_)下的出库仓别(WHCode_)
                String WHCode = headBO.getString("WHCode_");

                // The header warehouse must appear in the default part warehouse list; otherwise
                // no item is added.
                ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                if (!svr1.dataOut().locate("CWCode_", headBO.getString("WHCode_"))) {
                    sh.addMessage(Lang.as("出库仓别仓别不存在"));
                    return;
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // The arrays are paired: position i of sourceFields is copied into position i of
                // targetFields, so the product's Stock_ lands in the line's CurStock_.
                String[] sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_"};
                String[] targetFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_"};
                for (ShopRecord item : items) {
                    // 提取商品编号
                    String partCode = item.getPartCode();
                    // 选取商品详情
                    DataRow headIn2 = new DataRow();
                    headIn2.setValue("TB_", TBType.BO.name());
                    headIn2.setValue("CWCode_", WHCode);
                    headIn2.setValue("PartCode_", partCode);
                    // Each product is looked up for BO in the header warehouse; one failed lookup
                    // ends the whole call.
                    ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    }

                    //提取商品数量
                    double num = item.getNum();

                    DataSet data = svr2.dataOut();
                    // A product already on the document has its quantity replaced, not increased:
                    // a line holding 4 with 2 picked ends with 2. A new line gets It_ equal to its
                    // record number after append, such as 4 on a document that had 3 lines.
                    if (dsBO.locate("PartCode_", partCode)) {
                        dsBO.setValue("Num_", num);
                    } else {
                        dsBO.append();
                        dsBO.copyRecord(data.current(), sourceFields, targetFields);
                        dsBO.setValue("Num_", num);
                        dsBO.setValue("SpareNum_", 0);
                        dsBO.setValue("CorpNo_", this.getCorpNo());
                        dsBO.setValue("It_", dsBO.recNo());
                        dsBO.setValue("TBNo_", tbNo);
                        dsBO.setValue("PartCode_", partCode);
                        // With per-line warehouses on, the warehouse comes from the product
                        // lookup; otherwise the header warehouse is used.
                        if(cwctrl) {
                            dsBO.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBO.setValue("CWCode_", WHCode);
                        }
                        dsBO.setValue("CostUP_", 0);
                        dsBO.setValue("Final_", false);
                    }
                    // Amount uses the looked-up OriUP_ for existing lines as well as new ones; for
                    // example, 2 pieces at 6.5 give 13.
                    dsBO.setValue("OriAmount_", data.getDouble("OriUP_") * dsBO.getDouble("Num_"));
                }
                // 以下二行，调用服务存储数据
                ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dsBO);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                // On success sh gets the message, a true result and the line count, and the
                // shopping memo gets the same count.
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsBO.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo, dsBO.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 从进货单增加
    public IPage searchABToBO() throws CusNotFindException {
        // Lists purchase-receipt lines that can be copied into the document. The result is stored
        // as JSON under dsAB in the buffer, so ABAppendBody matches against the rows this page
        // showed without searching again.
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO", Lang.as("其它出库单"));
        header.addLeftMenu("FrmTranBO.modify", Lang.as("修改出库单"));
        header.setPageTitle(Lang.as("从进货单导入"));

        // 顶部菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add(Lang.as("从进货单导入"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The add button runs addTBNoBO in the page script; the checkboxes are named chkPartCode
        // so the footer's select-all reaches them.
        footer.addButton(Lang.as("加入"), "javascript:addTBNoBO()");

        // 查询过滤条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.searchABToBO")) {
            jspPage.addScriptFile("js/stock/bo/FrmTranBO_modify.js");
            jspPage.addCssFile("css/FrmNewSearch.css");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("clearNearHidden();");
            });

            // Both dates default to today and are marked required.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("FrmTranBO.searchABToBO");

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getDate(Lang.as("单号起始"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getString(Lang.as("进货单号"), "TBNo_").autofocus(true));
            search.addBlock(style.getString(Lang.as("品名规格"), "SearchText_"));
            search.addBlock(style.getString(Lang.as("商品类别"), "PartType_"));
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // search.dataRow() returns the form's row after readAll, so the service receives the
            // posted filters.
            DataRow headIn = search.dataRow();
            ServiceSign svr = StockServices.TAppTranAB.SearchABToBO.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            buff.setValue("dsAB", dataOut.json());

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // Each checkbox value is "number`It_"; ABAppendBody splits it on the backtick.
                block5.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                block5.slot1(chunkStyle2.getCustomRowString(Lang.as("进货单号 "), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle2.getDescSpecField(dataOut, Lang.as("品名规格："), "descSpec", "PartCode_"));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block21.slot1(chunkStyle.getString(Lang.as("商品类别 "), "PartType_"));
                block21.slot2(chunkStyle.getNumber(Lang.as("订单数量 "), "Num_"));

                VuiBlock2201 block31 = new VuiBlock2201(chunk);
                block31.slot0(chunkStyle.getNumber(Lang.as("成本价"), "CostUP_"));
                block31.slot1(chunkStyle.getString(Lang.as("单位 "), "Unit_"));
                block31.ratio(1, 2);

                VuiBlock1101 block61 = new VuiBlock1101(chunk);
                block61.slot0(chunkStyle.getRowString(Lang.as("供应商 "), "SupName_"));

                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.slot0(chunkStyle.getRowString(Lang.as("管理编号 "), "ManageNo_"));

                VuiBlock1101 block51 = new VuiBlock1101(chunk);
                block51.slot0(chunkStyle.getRowString(Lang.as("备注 "), "Remark_"));
            } else {
                // Desktop grid: quantity, cost, unit and remark go into the expander that the
                // detail link opens.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                CustomField select = new CustomField(grid, Lang.as("选择"), 2);
                select.setShortName("");
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\" />",
                            record.getString("TBNo_"), record.getString("It_")));
                });
                select.setAlign("center");

                AbstractField it = new ItField(grid);
                it.setAlign("center");
                it.setShortName("");

                DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                col1.setWidth(3);
                col1.setShortName("");

                TBLinkField col2 = new TBLinkField(grid, Lang.as("进货单号 "), "TBNo_");
                col2.setAlign("center");

                new StringField(grid, Lang.as("供应商 "), "SupName_", 5);

                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setWidth(8);

                new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 5);

                StringField col6 = new StringField(grid, Lang.as("商品类别 "), "PartType_", 5);
                col6.setAlign("center");
                StringField opera = new StringField(grid, Lang.as("操作"), "opera", 2);
                opera.setAlign("center");
                opera.createText((record, html) -> {
                    html.print(String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">详情</a>", record.dataSet().recNo()));
                });

                DoubleField col3 = new DoubleField(grid.getExpender(), Lang.as("订单数量 "), "Num_", 2);

                DoubleField col8 = new DoubleField(grid.getExpender(), Lang.as("成本价"), "CostUP_", 2);
                col8.setAlign("center");

                new StringField(grid.getExpender(), Lang.as("单位 "), "Unit_", 2);

                new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_", 6);

            }
        }
        return jspPage;
    }

    // ajax 将勾选的进货单明细加入出库单
    public void ABAppendBody() throws IOException {
        // Ajax call that adds the checked purchase-receipt lines to the document. It replies with
        // JSON holding msg and, on the service paths, num; success also returns the rebuilt menu.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String,Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.searchABToBO")) {
            try (MemoryBuffer buffBO = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                // An empty dsAB means searchABToBO has not run for this user, so there is nothing
                // to match against.
                if (Utils.isEmpty(jspPage.getValue(buff, "dsAB"))) {
                    map.put("msg",Lang.as("进货单缓存为空，请重新进入页面"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsAB = new DataSet().setJson(jspPage.getValue(buff, "dsAB"));
                String[] products = getRequest().getParameterValues("products");// 勾选的进货单明细
                StringBuilder msg = new StringBuilder();

                if (products == null || products.length == 0) {
                    map.put("msg",Lang.as("请选择进货单记录，再执行加入操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 读取当前出库单
                ServiceSign svr1 = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", jspPage.getValue(buffBO, "tbNo")));
                if (svr1.isFail()) {
                    map.put("msg",svr1.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsBO = svr1.dataOut();

                // Each value splits on the backtick into receipt number and line; a value without
                // a backtick throws ArrayIndexOutOfBoundsException.
                for (String item : products) {
                    String tbNo = item.split("`")[0];
                    String it = item.split("`")[1];

                    // Lines are looked up in the cached dsAB, not in the database.
                    if (!dsAB.locate("TBNo_;It_;", tbNo, it)) {
                        msg.append(String.format("进货单%s单序%s不存在。<br/>", tbNo, it));
                        continue;
                    }

                    //如果有重复品名，则阻止导入
                    if (dsBO.locate("PartCode_;OrdNo_", dsAB.getString("PartCode_"),dsAB.getString("TBNo_"))) {

                        // A line whose part and source receipt (OrdNo_) are already on the
                        // document is refused. Picking the same receipt line twice in one request
                        // also trips this check, because the first copy is appended before the
                        // second is checked.
                        String descSpec = dsAB.getString("Desc_");
                        if (!"".equals(dsAB.getString("Spec_"))) {
                            descSpec = descSpec + "," + dsAB.getString("Spec_");
                        }
                        msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                        continue;
                    } else {
                        // A new line copies these fields from the receipt, keeps the receipt
                        // number in OrdNo_, takes It_ from its record number and takes CurStock_
                        // from the receipt's Stock_.
                        dsBO.append();
                        dsBO.copyRecord(dsAB.current(), "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "OriAmount_", "CostUP_");
                        dsBO.setValue("OrdNo_", dsAB.getString("TBNo_"));
                        dsBO.setValue("It_", dsBO.recNo());
                        dsBO.setValue("Final_", false);
                        dsBO.setValue("TBNo_", buffBO.getString("tbNo"));
                        dsBO.setValue("CurStock_", dsAB.getString("Stock_"));
                    }
                }

                // Any collected message rejects the whole batch, so nothing is saved, not even the
                // lines that passed.
                if (!"".equals(msg.toString())) {
                    map.put("msg",msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                ServiceSign svr = StockServices.SvrTranBO.modify.callLocal(this, dsBO);
                if (svr.isFail()) {
                    map.put("msg",svr.message());
                    map.put("num",dsBO.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // On success the number is written back to the modify buffer and the shopping memo
                // gets the new line count.
                String tbNo_BO = dsBO.head().getString("TBNo_");
                buffBO.setValue("tbNo", tbNo_BO);
                Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo_BO, dsBO.size());

                map.put("msg",Lang.as("添加成功!"));
                map.put("num",dsBO.size());
                map.put("menu",Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    // 发送打印
    public IPage sendPrint() {
        // Prepares the shared print page. Drafts (status "0") are refused when report security is
        // on or when the BO options forbid draft printing. The refusal is left in the modify
        // buffer and the browser goes back to modify, which shows it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");

            String url = String.format("FrmTranBO.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                    // 如果强制不允许打印未确认的单据时，则直接返回提示
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    // 根据系统设置，判断是否允许打印开立中单据
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BO.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    // 检查是否允许打印开立中单据，如若不允许也返回提示信息
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            // These buffer values tell FrmSendPrint what to print; lastUrl brings the user back to
            // this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BO.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);//返回原查询页面
            buff.setValue("type", "");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Writes the A4 PDF for the number in the request; when the report data call fails, ExportPdf
     * writes the failure message instead.
     */
    public void exportPdf_STD_BO24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        String tbNo = this.getRequest().getParameter("tbNo");
        SvrTranBO sales = SpringBean.get(SvrTranBO.class);
        DataSet dataOut = sales.getReportData(this, DataRow.of("TBNo_", tbNo).toDataSet());
        if (!dataOut.isFail()) {
            TranSTD_BO24_A4_01_Report export = new TranSTD_BO24_A4_01_Report(this.getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * Search page for lot-number stock in the document's header warehouse. The warehouse and the
     * number come from the modify buffer, and the footer import button submits form2 to
     * importLotNo_BO with the number.
     */
    public IPage importLotNo() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO.modify", Lang.as("修改其他出库单"));
        header.setPageTitle(Lang.as("增加批号商品"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = buffM.getString("tbNo");
                UIFooter footer = jspPage.getFooter();
                // The checkboxes are named tbNos, and their "PartCode`LotNo" values let
                // importLotNo_BO split each selection.
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"), String.format("javascript:submitForm('form2','%s','FrmTranBO.importLotNo_BO');", tbNo));
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("FrmTranBO.importLotNo");
                StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
                fdSearchText.setAutofocus(true);
                new StringField(search, Lang.as("品名搜索"), "Desc_");
                new StringField(search, Lang.as("规格搜索"), "Spec_");
                new StringField(search, Lang.as("批号搜索"), "LotNo_");
                new StringField(search, Lang.as("品牌搜索"), "Brand_");

                if(PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // When the plugin is enabled, the search can also filter by grade 1 to 4;
                    // empty means all grades.
                    OptionField fdReject = new OptionField(search, Lang.as("等级"), "Reject_");
                    fdReject.put("", Lang.as("所有等级"));
                    fdReject.put("1", Lang.as("合格"));
                    fdReject.put("2", Lang.as("让步接收"));
                    fdReject.put("3", Lang.as("不合格"));
                    fdReject.put("4", Lang.as("废品"));
                }

                StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
                fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
                fdPartClass.setReadonly(true);
                fdPartClass.setDialog("showProductClassDialog");
                new BooleanField(search, Lang.as("批号库存不等于零"), "Stock");
                // The hidden cwCode and tbNo fields are filled before readAll so they travel with
                // the search form.
                new StringField(search, "cwCode", "cwCode").setHidden(true);
                search.current().setValue("cwCode", cwCode);
                new StringField(search, "tbNo", "tbNo").setHidden(true);
                search.current().setValue("tbNo", tbNo);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();

                // CWCode_ is set after readAll, so it holds the buffered warehouse whatever was
                // posted.
                search.current().setValue("CWCode_", cwCode);

                // The lot search receives the whole form row; on failure the page shows only the
                // message.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s\"/>",
                            record.getString("PartCode_"), record.getString("LotNo_"));
                });

                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);
                // 异常原因
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    // Grade codes 1 to 4 print as labels; any other value prints a blank.
                    col5 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    col5.setAlign("center");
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
                    opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");
                    if (!this.getClient().isPhone()) {
                        // On desktops the cause line is hidden for rows with an empty Cause_.
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // Phones get stacked lines instead of the grid columns.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolBar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolBar);
                section.addLine(Lang.as("增加批号商品"));
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Imports the checked lots into the document named by the "opera" parameter. Every path
     * returns to importLotNo with a message in its buffer.
     */
    public IPage importLotNo_BO() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                String[] items = this.getRequest().getParameterValues("tbNos");
                String tbNo = this.getRequest().getParameter("opera");
                String cwCode = buffM.getString("cwCode");

                // Nothing is imported without a selection and a number.
                if (items == null || items.length == 0) {
                    buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", Lang.as("单号不允许为空！"));
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                ServiceSign svr1 = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                DataSet dataBO = svr1.dataOut();

                DataSet dataSet;
                // One DataRow is reused; each pass overwrites PartCode_ and LotNo_ before the
                // lookup.
                DataRow dataIn = new DataRow();
                for (String item : items) {
                    String[] arr = item.split("`");
                    String partCode = arr[0];
                    String lotNo = arr[1];
                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo_", lotNo);
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "FrmTranBO.importLotNo");
                    }

                    dataSet = svr.dataOut();

                    // A lot not yet on the document becomes a new line with quantity 1 and the
                    // buffered warehouse; the copy renames Code_ to PartCode_, Stock to CurStock_
                    // and InUP_ to OriUP_. A lot that is already there gains 1 for each time it is
                    // checked.
                    if (!dataBO.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        dataBO.append();
                        //数据复制
                        dataBO.copyRecord(dataSet.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "LotNo_", "InUP_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "LotNo_", "OriUP_"});
                        dataBO.setValue("It_", dataBO.recNo());
                        dataBO.setValue("CostUP_", 0);
                        dataBO.setValue("SpareNum_", 0);
                        dataBO.setValue("CWCode_", cwCode);
                        dataBO.setValue("Final_", false);
                        dataBO.setValue("Num_", 1);
                    } else {
                        //批次数据已存在，则数量加一
                        dataBO.setValue("Num_", dataBO.getDouble("Num_") + 1);
                    }
                    // Amount is recomputed for the touched line; for example, quantity 3 at 10
                    // gives 30.
                    dataBO.setValue("OriAmount_", dataBO.getDouble("Num_") * dataBO.getDouble("OriUP_"));
                }
                // All lots are saved in one modify call, and a lookup failure returns before that
                // call, so no lot is saved.
                ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dataBO);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BO, tbNo, dataBO.size());
                return new RedirectPage(this, "FrmTranBO.importLotNo");
            }
        }
    }

    //送检保存功能
    public IPage saveInspection() {
        // Saves the inspection for the number in the modify buffer, then opens scanCheck with it
        // as TBNo_.
        try (MemoryBuffer buffBA = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String tbNo = buffBA.getString("tbNo");

            ServiceSign sign = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buffBA.setValue("msg", sign.dataOut().message());
                return new RedirectPage(this, "FrmTranBO.modify");
            }
            return new RedirectPage(this, "FrmTranBO.scanCheck").put("TBNo_", tbNo);
        }
    }

    //扫描检验逻辑
    public IPage scanCheck() throws WorkingException {

        // Barcode scan page for inspection. A posted barcode adds to the checked quantity of the
        // first line it matches; the lines are then fetched again and split into a pending grid
        // and a done grid.
        UICustomPage jspPage = new UICustomPage(this);
        //头部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO", Lang.as("其他出库单"));
        header.addLeftMenu("FrmTranBO.modify", Lang.as("修改其他出库单"));
        header.setPageTitle(Lang.as("扫描出库明细"));
        // Closed in the finally block instead of by try-with-resources, with the same effect on
        // every return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify");
        try {
            // TBNo_ is read through getValue with the modify buffer; saveInspection passes it as a
            // parameter. An empty value stops the page.
            String key = jspPage.getValue(buff, "TBNo_");
            if ("".equals(key)) {
                jspPage.setMessage(Lang.as("出库单号不允许为空"));
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('form');");
            });

            //查询框
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");
            search.setAction("FrmTranBO.scanCheck");

            //查询框内容
            new StringField(search, Lang.as("商品条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描商品条码")).setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            ServiceSign sign = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }

            DataSet dataSet = sign.dataOut();
            boolean warn = false;

            //扫描判断逻辑
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                //获取扫描条码
                String barcode = this.getRequest().getParameter("barcode");
                boolean flag = false;
                // Walks from the current row until the first match. A box code counts as the
                // line's BoxNum_, while an ID code, barcode or old barcode counts as 1. They are
                // tried in that order, so a box code wins over the other codes on the same line.
                while (!dataSet.eof() && !flag) {
                    //本次检验数量，默认为1，扫描箱码时取箱数量
                    double checkNum = 1;
                    if (barcode.equals(dataSet.getString("BoxCode_"))) {
                        checkNum = dataSet.getDouble("BoxNum_");
                        flag = true;
                    } else if (barcode.equals(dataSet.getString("IDCode_"))) {
                        flag = true;
                    } else if (barcode.equals(dataSet.getString("Barcode_"))) {
                        flag = true;
                    } else if (barcode.equals(dataSet.getString("OldBarcode_"))) {
                        flag = true;
                    }

                    // The update sends the line's number and It_ in the head and a single row with
                    // the part and the checked quantity; a failed update sets the message and the
                    // warning sound.
                    if (flag) {
                        //更新检验数量
                        String tbNo = dataSet.getString("TBNo_");
                        String it = dataSet.getString("It_");
                        String partCode = dataSet.getString("PartCode_");
                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
                        dataIn.append().setValue("PartCode_", partCode).setValue("CheckNum_", checkNum);

                        ServiceSign svr = TradeServices.TAppInspection.update.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            jspPage.setMessage(svr.message());
                            warn = true;
                        }
                    }
                    dataSet.next();
                }
                // 若扫描的条码不存在，则提示消息
                if (!flag && Utils.isEmpty(jspPage.getMessage())) {
                    // With no match and no other message, the warning names the part found by
                    // getPartInfo, HTML-escaped because it can be the typed barcode itself.
                    jspPage.setMessage(String.format(Lang.as("当前销售单不存在商品 %s"), escapeHtml(getPartInfo(barcode))));
                    warn = true;
                }
            }
            // Fetched again so the split below uses the updated counts.
            sign = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = sign.dataOut();

            // 已扫数量小于单据数量的为待扫描，其余为已扫描，拆分为两个数据源
            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();

            dataSet.first();
            while (dataSet.fetch()) {
                // Math.abs lets negative quantities compare as counts: Num_ -5 with 3 checked
                // stays pending, and with 5 checked it is done.
                if (dataSet.getDouble("CheckNum_") < Math.abs(dataSet.getDouble("Num_"))) {
                    dataSet1.append().copyRecord(dataSet.current());
                } else {
                    dataSet2.append().copyRecord(dataSet.current());
                }
            }

            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText("<b>待扫描商品：</b>");
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            DoubleField col3 = new DoubleField(grid1, Lang.as("总数量"), "Num_");
            DoubleField col4 = new DoubleField(grid1, Lang.as("已扫数量"), "CheckNum_");
            // A tick image follows any checked quantity above zero.
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });

            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col3, col4).setTable(true);

            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText("<b>已扫描商品：</b>");
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            ItField it2 = new ItField(grid2);
            DescSpecField col5 = new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            DoubleField col7 = new DoubleField(grid2, Lang.as("总数量"), "Num_");
            DoubleField col8 = new DoubleField(grid2, Lang.as("已扫数量"), "CheckNum_");
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });

            grid2.addLine().addItem(it2, col5);
            grid2.addLine().addItem(col7, col8).setTable(true);

            // Shows, then clears, a message left in the modify buffer.
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            // 播放提示声音
            if (warn) {
                // The warning sound plays after a failed update or an unknown barcode.
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Returns the Desc_ of the part found for the barcode, or the barcode itself when none is
     * found; a failed call throws WorkingException.
     */
    private String getPartInfo(String barcode) throws WorkingException {
        ServiceSign sign = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Barcode_", barcode));
        if (sign.isFail())
            throw new WorkingException(sign.message());
        DataSet dataOut = sign.dataOut();
        if (!dataOut.eof()) {
            String desc = dataOut.getString("Desc_");
            return desc;
        }
        return barcode;
    }

    //更新库存
    public IPage updateStock() throws WorkingException {
        // Refreshes CurStock_ on every line from that line's own warehouse and part, with one
        // stock call per line, then saves. A failing stock call throws out of the method before
        // any save; every other outcome returns to modify with a message.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBO.modify");
            }

            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                dataOut.setValue("CurStock_", getStockNum(dataOut.getString("CWCode_"), dataOut.getString("PartCode_")));
            }

            ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranBO.modify");
            }

            buff.setValue("msg", Lang.as("已更新单身仓别库存数量"));
            return new RedirectPage(this, "FrmTranBO.modify");
        }
    }

    /**
     * Reads Stock_ from the reply head.
     */
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this, DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut().head().getDouble("Stock_");
    }

    //查看流程记录
    public IPage showFlowRecord() {
        // Sign history page, with the header hidden by script; the number comes from the "TBNo"
        // parameter.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入其他出库单！"));
            return jspPage;
        }

        ServiceSign sign = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            jspPage.setMessage(sign.message());
            return jspPage;
        }

        DataRow cdsTranH = sign.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head means the document has no sign record yet.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        // The number is HTML-escaped before display.
        new UIText(line1).setText(String.format(Lang.as("其它出库单单号：%s"), escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);

        // The Remark field holds the sign history, shown between two rules.
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;

    }

    //签核操作
    public IPage check() {
        // Handles a sign decision posted from modify. A rejection ("0") needs a remark, and every
        // error goes back to modify with the same flowIt so the sign controls appear again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            // IsAgree_ is true for any isAgree other than "0", including a missing one.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the number; a number shorter than two characters
            // throws.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            //验证签名逻辑
            if (EnableWorkFlowSign.isOn(this)) {
                // With signatures on, reuse needs a day count and agreement ("1") needs a
                // signature; the values are then passed to the service in the head.
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign sign1 = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (sign1.isFail()) {
                buff.setValue("msg", sign1.message());
                return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // work_flow_ is left in the modify buffer, which modify hands to
            // DitengCommon.workFlowAltert.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranBO.modify?tbNo=" + tbNo);
        }
    }

    // 明细导出
    public IPage exportList() throws WorkingException {
        // Queues the Excel export under the FrmTranBO name.
        return new ExportExcelQueue(this).export(FrmTranBO.class.getSimpleName(), "FrmTranBO.exportList");
    }

    /**
     * Attachment page for the document, with menu paths back to the list and to modify, and with
     * the camera option turned off.
     */
    public IPage uploadFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmTranBO", Lang.as("其它出库单"));
        build.addMenuPath("FrmTranBO.modify", Lang.as("修改其它出库单"));
        build.setFormId("FrmTranBO");
        //隐藏拍照功能
        build.setPhotograph(false);
        return build.execute();
    }

    /**
     * Upload and delete reuse FrmUploadAnnex under the same form id as uploadFile.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranBO");
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranBO");
        return build.deleteFile();
    }

    /**
     * Lists cloud-warehouse outbound lines; the dates default from the first day of the current
     * month to today. Checked "tb_no_`it_" values go to the page script together with the BQ and
     * BO type names.
     */
    public IPage importBQ() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranBO.modify", Lang.as("修改其它出库单"));
        header.setPageTitle(Lang.as("导入云仓出库单"));

        // 底部菜单加入单据明细
        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BQ.name(), TBType.BO.name()));

        // 顶部菜单
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询云仓出库明细，生成其它出库单"));

        // 查询产品
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.importBQ")) {
            // 显示查询条件
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmTranBO.importBQ");
            page.addScriptCode(html -> html.print("trCheck();"));
            DateField dateFrom = new DateField(search, Lang.as("起始时间"), "Date_From");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField dateTo = new DateField(search, Lang.as("截止时间"), "Date_To");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateTo.getField(), new FastDate());

            CodeNameField fdEntrust = new CodeNameField(search, Lang.as("云仓企业"), "entrust_code_");
            fdEntrust.setPlaceholder(Lang.as("请点击获取企业"));
            fdEntrust.setDialog("showEntrustCusDialog");

            new StringField(search, Lang.as("云仓出库单号"), "tb_no_");
            StringField string = new StringField(search, Lang.as("商品搜索"), "search_text_");
            string.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = CsmServices.SvrTranBQ.searchBQ.callLocal(this, search.current());
            // isFail passes the failure message to page.setMessage.
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            // 显示产品列表
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"chkPartCode\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                        record.getString("tb_no_"), record.getString("it_"));
            });
            TBLinkField col1 = new TBLinkField(grid, Lang.as("出库单号"), "tb_no_","it_");
            DateField col = new DateField(grid, Lang.as("单据日期"), "tb_date_");
            AbstractField col3 = new StringField(grid, Lang.as("云仓企业"), "entrust_name_", 5);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col4.setDescField("desc_");
            col4.setSpecField("spec_");
            col4.setShortName("");
            AbstractField col5 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "num_");
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col4);
                grid.addLine().addItem(col1, col).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return page;
    }

    /**
     * Ajax call that sends the checked cloud-warehouse lines to appendBOFromBQ, which adds them to
     * the document in the modify buffer. The service reports the new line count as Size_, which is
     * used for the shopping memo and the reply.
     */
    public void bqAppendToBO() throws IOException {
        Map<String,Object> map = new HashMap<>();
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String tbNo = buff2.getString("tbNo");
            String[] products = this.getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg",Lang.as("请选择云仓出库单记录，再执行导入操作"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 转移到服务中去处理
            // {TBNo, It} -> BQ
            // {TBNo, It} -> BO
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", tbNo);
            // Each value splits on the backtick into source number and line, which become BQNo_
            // and BQIt_ rows under the target number in the head.
            for (String item : products) {
                String osTbNo = item.split("`")[0];
                String it = item.split("`")[1];
                dataSet.append();
                dataSet.setValue("BQNo_", osTbNo);
                dataSet.setValue("BQIt_", it);
            }
            ServiceSign svr = CsmServices.SvrTranBQ.appendBOFromBQ.callLocal(this, dataSet);
            if (svr.isFail()) {
                map.put("msg",svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            int size = svr.dataOut().head().getInt("Size_");
            Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo, size);
            map.put("msg",Lang.as("添加成功!"));
            map.put("ok",true);
            map.put("num",size);
            map.put("menu",Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
            return;
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Routes function codes through the base class's default dispatcher.
        return super.callDefault(funcCode);
    }

    // 导入excel连接
    @Override
    public IPage importExcel() throws Exception {
        // Describes the Excel template. Each row names its target document in TBNo_, so the
        // document must exist before the import.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        page.addLine(Lang.as("注：请先创建单据后再导入文件"));
        page.addColumn("TBNo_", Lang.as("单据编号"));
        page.addColumn("Code_", Lang.as("商品编号"));
        page.addColumn("Desc_", Lang.as("品名"));
        page.addColumn("Spec_", Lang.as("规格"));
        page.addColumn("Unit_", Lang.as("单位"));
        page.addColumn("Num_", Lang.as("数量"));
        page.addColumn("Remark_", Lang.as("备注"));
        return page.show();
    }

    /**
     * No setup runs before an import.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Imports one Excel row. It checks append rights, downloads the row's document, merges the
     * part the same way appendBody does and saves at once, so every row costs one download and one
     * modify. Any exception, including the permission stop and failed service calls, becomes a
     * failed ImportResult.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "FrmTranBO.importExcel");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "FrmTranBO.modify")) {
            PassportRecord ps = new PassportRecord(handle, "stock.tran.bo");
            DataValidateException.stopRun(Lang.as("您没有其他出库单新增的权限，不允许导入"), !ps.isAppend());
            String tbNo = current.getString("TBNo_");
            //查询单据信息
            DataSet dsBO = StockServices.SvrTranBO.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
            DataRow headBO = dsBO.head();
            // 以下商品仓库默认值为输入单号(TBNo_)下的出库仓别(WHCode_)
            String WHCode = headBO.getString("WHCode_");
            String[] sourceFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_"};
            String[] targetFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_"};

            // 提取商品编号
            String partCode = current.getString("Code_");
            DataRow headIn2 = new DataRow();
            headIn2.setValue("TB_", TBType.BO.name());
            headIn2.setValue("CWCode_", WHCode);
            headIn2.setValue("PartCode_", partCode);
            // 选取商品详情
            DataSet data = StockServices.TAppPartStock.SelectProduct.callLocal(handle, headIn2).elseThrow();
            //数量设置
            boolean cwctrl = EnableTranDetailCW.isOn(handle);
            double num = current.getDouble("Num_");
            // An existing part has its quantity replaced by the row's Num_; a new part also takes
            // the row's Remark_.
            if (dsBO.locate("PartCode_", partCode)) {
                dsBO.setValue("Num_", num);
            } else {
                dsBO.append();
                dsBO.copyRecord(data.current(), sourceFields, targetFields);
                dsBO.setValue("Num_", num);
                dsBO.setValue("SpareNum_", 0);
                dsBO.setValue("CorpNo_", handle.getCorpNo());
                dsBO.setValue("It_", dsBO.recNo());
                dsBO.setValue("TBNo_", tbNo);
                dsBO.setValue("PartCode_", partCode);
                if (cwctrl) {
                    dsBO.setValue("CWCode_", data.getString("CWCode_"));
                } else {
                    dsBO.setValue("CWCode_", WHCode);
                }
                dsBO.setValue("CostUP_", 0);
                dsBO.setValue("Final_", false);
                dsBO.setValue("Remark_", current.getString("Remark_"));
            }
            // Amount uses the looked-up price; for example, 3 pieces at 4 give 12.
            dsBO.setValue("OriAmount_", data.getDouble("OriUP_") * dsBO.getDouble("Num_"));
            // 以下二行，调用服务存储数据
            DataSet dataOutModify = StockServices.SvrTranBO.modify.callLocal(handle, dsBO).elseThrow();
            // 查找明细
            dataOutModify.locate("PartCode_", current.getString("Code_"));
            // The result carries the UID_ of the saved line with the row's part code, and a link
            // to modify with the number URL-encoded in UTF-8.
            return ImportResult.succeed(dataOutModify.getInt("UID_"),
                    String.format("导入成功，<a href='FrmTranBO.modify?tbNo=%s'>查看</a>",
                            URLEncoder.encode(tbNo, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * Nothing runs after an import.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity file, ResultMessage rm) throws Exception {

    }

    /**
     * Replaces "&" first so the entities added after it are not escaped again: "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". null becomes "".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Extension point for plugins: modify calls modify_attachUrl on each one found, only for
     * drafts, so it can add links to the menu section.
     */
    public interface Plugin_FrmTranBO_modify extends Plugin {
        void modify_attachUrl(UISheetUrl section);
    }

}
