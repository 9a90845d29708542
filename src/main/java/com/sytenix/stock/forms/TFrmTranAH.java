/*
 * Web form for stock transfers between warehouses, covering a searchable list, a document editor
 * with line editing, importers that copy lines from orders, sales, retail documents, lot stock,
 * Excel files or the whole source warehouse, plus security-code scanning, arrival tracking,
 * printing and workflow sign-off. Data is loaded and saved through StockServices.TAppTranAH calls
 * or a TranAHRecord opened by number; this class builds pages and reshapes DataSets between those
 * calls. Per-user MemoryBuffer entries keyed by page name carry state between requests, chiefly
 * the TFrmTranAH.modify entry that holds the open document's tbNo and srcWHCode, which the
 * pickers, importers and deleters read. Outcomes return through a buffered "msg" value that the
 * next page shows once and clears, or as JSON or ResultMessage text for AJAX actions. New
 * documents come from the chain appendStep1, selectStockCW, appendStep2, selectStockCW,
 * appendHead.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import java.util.HashMap;
import java.util.Map;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.core.LocalService;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.page.ResultMessage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.PdmServices;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.mvc.IMenuBar;
import java.util.Optional;
import org.springframework.web.util.HtmlUtils;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.StockCWListEntity;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.make.form.CorpConfig;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.lang.reflect.InvocationTargetException;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.csp.api.ApiUserLogs;
import site.diteng.csp.api.CspServer;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;
import java.util.function.Consumer;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;

/**
 * 库别调拨单形式文件。
 *
 * 可依据销售单、零售单导入单身明细，并可重取账面库存。
 */
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {
    /**
     * Used only by initLinkOpera inside the editor, to record failures of the warehouse checks
     * without breaking the page being built.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAH.class);

    /**
     * Builds the document list. The search row gets defaults (the AH* number pattern, the current
     * month, status -2, 500 rows) and is then filled from the request and buffer. The same row is
     * sent to TAppTranAH.Search, and the result is drawn as phone cards or a PC grid, followed by
     * toolbar links and, when allowed, export links. A failed search returns a page carrying only
     * the message, so no toolbar is built in that case.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库别调拨单"));

        UIFooter footer = jspPage.getFooter();
        // The add button starts the creation chain; appendStep1 clears the head buffer before the
        // two warehouse pickers run.
        footer.addButton(Lang.as("增加单据"), "TFrmTranAH.appendStep1");

        // Checked near the end for isOutput, which decides whether the two export links are
        // offered.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        // Buffer scoped to this user and the list page; the search form keeps its inputs here and
        // the flash message is read from it at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH");) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // Three page-script helpers run after load; trCheck and trPosition are the same
            // helpers the other grids of this form call.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            /**
             * search
             */
            {
                // This row is both the form's data row and, after readAll, the service input, so
                // these values are only defaults that submitted or remembered values replace
                // before the search runs.
                DataRow head = new DataRow();
                head.setValue("TBNo_", "AH*");
                head.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                head.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                head.setValue("Status_", "-2");
                head.setValue("MaxRecord_", 500);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.dataRow(head);
                search.strict(false);
                search.action(this.getClass().getSimpleName());
                SsrFormStyleDefault style = search.defaultStyle();
                // Free-text search plus the row-limit field; MaxRecord_ starts at 500 from the
                // defaults above.
                search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

                // 判断是否为手机端,手机端检索框默认隐藏
                int display = ViewDisplay.默认隐藏.ordinal();
                // Phone and PC get different template ids; on PC the optional blocks switch from
                // hidden by default to selectable display.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                // Number and date-range blocks share the display mode chosen above; the date range
                // expects yyyy-MM-dd.
                search.addBlock(style.getString(Lang.as("调拨单号"), "TBNo_")).display(display);
                search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")//
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);

                // 判断有无配置职员范围权限，选填字段
                boolean showAllCus = ShowAllCus.isOn(this);
                // The creator filter is added only when ShowAllCus is on; otherwise the form has
                // no creator block.
                if (showAllCus) {
                    search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                            .display(display);
                }

                // 判断是否启用工作流程并显示状态字段
                SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
                // Asks TAppTBOptions whether workflow is on for this document type.
                // getHeadOutElseThrow throws when the call fails, so a failing option lookup ends
                // the page instead of falling back to false.
                boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                        .callLocal(this, DataRow.of("tb", TBType.AH.name())).getHeadOutElseThrow()
                        .getBoolean("WorkFlowEnabled_");
                if (workFlowEnabled) {
                    // Adds the sign-off state 2 to the status choices only when workflow is on.
                    statusMap.toMap("2", Lang.as("签核状态"));
                }

                // Source and target warehouse filters are picked through the stock dialog.
                search.addBlock(
                        style.getString(Lang.as("调出仓别"), "SrcWHCode_").dialog(DialogConfig.showPartStockDialog()))
                        .display(display);
                search.addBlock(
                        style.getString(Lang.as("调入仓别"), "TarWHCode_").dialog(DialogConfig.showPartStockDialog()))
                        .display(display);

                // Same codes as the WayStatus_ option in the editor head; the empty key means no
                // filter on that state.
                FormStringField statusString = style.getString(Lang.as("调拨状态"), "WayStatus_");
                statusString.toMap("", Lang.as("所有"));
                statusString.toMap("0", Lang.as("普通"));
                statusString.toMap("1", Lang.as("在途"));
                statusString.toMap("2", Lang.as("到货"));
                search.addBlock(statusString).display(display);

                // Stored configuration is loaded before the request is read, and both happen
                // before the search call, which depends on head already holding the merged values.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // 查询调拨单
                ServiceSign svr = StockServices.TAppTranAH.Search.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // Phone gets compact three-block cards per document; PC gets a full grid with
                // sub-lines.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // The link supplier reads TBNo_ from dataOut's current record each time it
                        // runs, so the link follows the document being drawn.
                        block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAH.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowString(Lang.as("调拨日期"), "TBDate_"));
                        block.slot1(chunkStyle.getRowNumber(Lang.as("印数"), "PrintTimes_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowString(Lang.as("调出仓"), "SrcWHCode_"));
                        block.slot1(chunkStyle.getRowString(Lang.as("调入仓"), "TarWHCode_"));
                    }
                } else {
                    // 表头
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    // Row-number column; it counts among the master-line fields used in the
                    // colspan sums below.
                    new ItField(grid);

                    // The number field also takes Status_ so the state can be shown with the
                    // number; its link opens the editor for that row.
                    TBNoField col1 = new TBNoField(grid, Lang.as("调拨单号"), "TBNo_", "Status_");
                    col1.createUrl((row, link) -> {
                        link.setSite("TFrmTranAH.modify");
                        link.putParam("tbNo", row.getString("TBNo_"));
                    });
                    new DateField(grid, Lang.as("调拨日期"), "TBDate_");
                    new StringField(grid, Lang.as("调出仓"), "SrcWHCode_", 4);
                    new StringField(grid, Lang.as("调入仓"), "TarWHCode_", 4);
                    new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    // col7 to col13 are held in variables because they are the optional columns
                    // handed to GridColumnsManager below; the earlier columns are not in that
                    // list.
                    DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                    StringField col8 = new StringField(grid, Lang.as("物流单号"), "Logistics_", 5);
                    StringField col9 = new StringField(grid, Lang.as("追踪单号"), "TrackNo_", 5);
                    StringField col10 = new StringField(grid, Lang.as("目的地仓"), "DestinationCWCode_", 4);
                    CusField col11 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
                    DoubleField col12 = new DoubleField(grid, Lang.as("总重量"), "TWeight_", 3);
                    DoubleField col13 = new DoubleField(grid, Lang.as("总箱数"), "TBoxNumber_", 3);

                    // 第二标题
                    AbstractGridLine line1 = grid.getLine(1);
                    // Each sub-line opens with a blank cell so its content sits under the columns
                    // after the row number.
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("备注"), "Remark_");

                    AbstractGridLine line2 = grid.getLine(2);
                    new StringField(line2, "", "blank");
                    // Sign-off progress, shown read-only.
                    new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                    // These columns can be shown or hidden through setExecuteCustomGrid;
                    // loadFromMongo applies the saved choice stored under the key TFrmTranAH.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col7);
                    items.add(col8);
                    items.add(col9);
                    items.add(col10);
                    items.add(col11);
                    items.add(col12);
                    items.add(col13);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The third argument is true only when the search returned rows.
                    gcm.loadFromMongo("TFrmTranAH", items, grid.dataSet().size() > 0);

                    // 备注、进度为空白时不显示
                    grid.setBeforeOutput(line -> {
                        // The callback runs for both sub-lines: the one whose field list mentions
                        // Remark_ is the remark line, the other is the sign-off line, and each
                        // hides when its own value is an empty string.
                        if (line.getFields().toString().contains("Remark_")) {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        }else {
                            line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                        }
                    });

                    // For example, with 14 master fields the remark cell spans 13, which together
                    // with the blank first cell fills the row.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                }


                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    // Help text for the list page.
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("库存调拨单"));
                }

                // 功能列表
                UISheetUrl section = new UISheetUrl(toolbar);
                {
                    // Links to neighbouring document pages and to the arrival query; none carries
                    // parameters.
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("销售单"));
                    url.setSite("TFrmTranBC");
                }
                {
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("零售单"));
                    url.setSite("TFrmTranBE");
                }
                {
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("盘点单"));
                    url.setSite("TFrmTranAE");
                }
                {
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("调拨到货查询"));
                    url.setSite("TFrmTranAH.arrival");
                }

                // PC端多一个功能列表修改表格样式
                if (!getClient().isPhone()) {
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("表格自定义"));
                    url.setSite("TFrmTranAH.setExecuteCustomGrid");
                }
                // Plugins may add further links to the same section under the "execute" key.
                Plugins.attachMenu(this, section, "execute");

                // Export is offered only when the search returned rows and the passport allows
                // output.
                if (dataOut.size() > 0 && ps.isOutput()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("导出所有的调拨单明细")).setSite("TFrmTranAH.exportDetail");
                        // The service id and export key let the export actions rerun the exact
                        // query behind this list instead of rebuilding the filters.
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("导出所有的调拨单清单")).setSite("TFrmTranAH.exportList");
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                }

                // Flash message: shown once, then blanked in the buffer so a reload does not show
                // it again.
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
     * Excel export of one document, handed to ExportExcelQueue; the second argument matches this
     * action's own name, the pattern the other export actions follow.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH.modify", "TFrmTranAH.export");
    }

    // 导出所有的调拨单
    public IPage exportDetail() throws WorkingException {
        // Unlike export, this one names the download service, so rows come from getDetailData
        // using the service and exportKey parameters execute put on the link.
        return new ExportExcelQueue(this)
                // 设置导出服务
                .setDownloadService(StockServices.TAppTranAH.getDetailData)
                .export("TFrmTranAH", "TFrmTranAH.exportDetail");
    }

    /**
     * Extension point for the editor's print section: initPrintReport calls modify_attachUrl on
     * every registered plugin after adding the standard print link, passing the number and the
     * status as strings.
     */
    public interface Plugin_TFrmTranAH_modify extends Plugin {
        void modify_attachUrl(UISheetUrl sheet,
                              ExportFile export, String tbNo, String status);
    }

    /**
     * Opens one document in the editor by subclassing CustomModifyDocument. The callbacks shape
     * the head form, line grid, totals, footer, toolbar links, export and print links and the
     * buffer, while the service names set after the class body tell the base class where to load,
     * save and change status. The two feature flags are read once here and captured by the
     * callbacks.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // Breadcrumb back to the list page.
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("修改库别调拨单"));

        // When on, the package-count column Num1_ can be edited in draft; otherwise only Num_ is
        // editable.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // Decides whether each line gets a link to the security-code scan page.
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");

        List<Plugin_TFrmTranAH_modify> pluginsList = PluginFactory
                .getPlugins(this, Plugin_TFrmTranAH_modify.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            // Script setup: the status number goes to page_main and initStatusImg so the page
            // script knows the document state, and initTran receives the auto-save interval from
            // TranAutoSave.
            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                this.jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    html.println("initStatusImg(%s);", status);
                });

                // Hidden block for the sign-off remark; its confirm button submits to
                // TFrmTranAH.check, the last action in this class.
                this.jspPage.appendContent(html -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>"); // 隐藏
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAH.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // Head fields. Number and warehouses are read-only because appendHead fixes the
            // warehouses when the document is created; the status field is hidden but still
            // rendered so its value reaches the page.
            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("调拨单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                // Receive and dispatch category fields are added only when the customer-specific
                // plugin is enabled.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    CodeNameField rdCodeField = new CodeNameField(search, Lang.as("收发类别"), "RDCode_");
                    rdCodeField.setNameField("RDName_");
                    rdCodeField.setDialog("showReceiveDispatchDialog");
                }

                new StringField(search, Lang.as("调出仓别"), "SrcWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, Lang.as("调入仓别"), "TarWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, Lang.as("终点仓"), "EndWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                // Same in-transit codes as the list filter, shown read-only here.
                new OptionField(search, Lang.as("调拨状态"), "WayStatus_")
                        .put("0", Lang.as("普通")).put("1", Lang.as("在途"))
                        .put("2", Lang.as("到货")).setReadonly(true);

                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            }

            // Line grid. Status 0 is the only state in which quantities and remarks are editable
            // and the delete column is added; the view column is returned to the caller.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col2 = new StringField(grid, Lang.as("调出仓别"), "SrcCWCode_", 4);
                StringField col9 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
                DoubleField col3 = new DoubleField(grid, Lang.as("调出仓库存"), "Stock_", 5);
                StringField col4 = new StringField(grid, Lang.as("调入仓别"), "TarCWCode_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("调入件数"), "Num1_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                // Num1_ is editable only in draft and only with package-count input on; a
                // confirmed document with the option on still shows it read-only.
                col5.setReadonly(status != 0 || !showNum1);
                DoubleField col11 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 0);
                DoubleField col6 = new DoubleField(grid, Lang.as("调入数量"), "Num_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);

                // The view column is created for every status and is the value this callback
                // returns.
                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));

                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                // The remark link toggles the row's hidden sub-line, whose element id is tr plus
                // the record number plus _1, for example tr3_1 for the third row.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                {
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                    col12.setReadonly(status != 0);
                    // The remark cell spans every master column but the first, so with the blank
                    // cell it fills the line.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // fdScan stays null unless the security-code menu is enabled; the phone layout
                // passes it to addItem either way.
                OperaField fdScan = null;
                if (isPartSecurityMenu) {
                    fdScan = new OperaField(grid);
                    fdScan.setField("opera3");
                    fdScan.setValue(Lang.as("扫描"));
                    fdScan.setShortName("");
                    fdScan.createUrl((record, url) -> {
                        // Arguments in order: the scan action, document number, line number,
                        // status, an empty slot, part code and source warehouse.
                        url.setSite("javascript:scanSecurityCode('TFrmTranAH.securityCode','%s','%s','%s','','%s','%s')",
                                record.getString("TBNo_"),
                                record.getString("It_"), status,
                                record.getString("PartCode_"),
                                record.getString("SrcCWCode_"));
                    });
                }

                // Phone layout: draft shows the action links in the title line, other states only
                // number and name; quantity cells are replaced by raw inputs wired to
                // onGridEdit_phone.
                if (TFrmTranAH.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }

                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col11).setTable(true);
                    // Values go through escapeAttr because they sit inside single-quoted
                    // attributes, where an unescaped quote in the value would end the attribute
                    // early.
                    col5.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col5.getField(), escapeAttr(record.getString(col5.getField())));
                    });
                    col6.createText((record, html) -> {
                        // data-num_ carries It_, Rate1_ and Remark_ as JSON for the phone edit
                        // handler; the whole JSON is escaped, so a remark a'b is written with
                        // &quot; and &#39; and the browser restores it when the attribute is read.
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("Remark_", record.getString("Remark_"));
                        html.println(input, col6.getField(), escapeAttr(record.getString(col6.getField())),
                                escapeAttr(JsonTool.toJson(map)));
                    });
                    grid.addLine().addItem(col9).setTable(true);
                } else {
                    // PC: part code and lot number are the optional columns, saved under
                    // TFrmTranAH.modify, a key separate from the list page's.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col0);
                    items.add(col9);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo(TFrmTranAH.class.getSimpleName() + "." + "modify", items, grid.dataSet().size() > 0);

                    // A line's remark sub-row is hidden when the remark is empty; the remark link
                    // can still show it.
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                return opera;
            }

            // Footer: the add and scan buttons need draft status and append permission; the
            // sign-off button appears only in state 2 and passes the flowIt request parameter
            // through.
            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
                    if (ps.isAppend()) {
                        footer.addButton(Lang.as("增加"), "TFrmTranAH.selectProduct");
                        if (TFrmTranAH.this.getClient().isPhone()) {
                            footer.addButton(Lang.as("扫描"), "TWebScanBarcode?show=true");
                        }
                    }
                }
                String tbNo = dataOut().head().getString("TBNo_");
                String flowIt = getRequest().getParameter("flowIt");
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAH.check");
                }
            }

            // Help text only; import and utility links are added in initLinkOpera.
            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护库别调拨单"));
            }

            // Sums Num_ over the lines and shows it under element id totalNum, giving page scripts
            // a fixed element to address; lines of 2, 5 and 1.5 give 8.5.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }

                new StrongItem(section)
                        .setName(Lang.as("调入数量")).setValue(totalNum).setId("totalNum");
            }

            // Links by status: draft gets the import, restock, customisation and lot links; states
            // 1 and 3 may get the outbound request link and 1 and 4 the inbound one, each only
            // when the warehouse check passes; state 2 gets the sign-off history link.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut().head().getString("TBNo_");
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("订货单导入"));
                        url.setSite("TFrmTranAH.selectODToAH");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("零售单导入"));
                        url.setSite("TFrmTranAH.selectBEToAH");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("销售单导入"));
                        url.setSite("TFrmTranAH.selectBCToAH");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("重取账面库存"));
                        url.setSite("TFrmTranAH.updateStock");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("导入调出仓别数据"));
                        url.setSite("TFrmTranAH.appendSrc");
                    }
                    {
                        // The safe-stock page opens in a new tab and is told, through resultUrl
                        // and resultName, to come back to this editor.
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("安全库存预警导入"));
                        url.setSite("TSchSafeStock");
                        url.putParam("tb", TBType.AH.name());
                        url.putParam("resultUrl", "TFrmTranAH.modify");
                        url.putParam("resultName", Lang.as("修改库别调拨单"));
                        url.setTarget("_blank");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("从Excel导入"));
                        url.setSite("TFrmTranAH.importExcel");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("表格自定义"));
                        url.setSite("TFrmTranAH.setCustomerGrid");
                    }
                    {
                        // Only this link carries tbNo, because importLotNo reads the number from
                        // the request rather than the buffer.
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("增加批号商品"));
                        url.setSite("TFrmTranAH.importLotNo");
                        url.putParam("tbNo", tbNo);
                    }
                }
                UISheetUrl section3 = new UISheetUrl(toolbar);
                // The warehouse codes are also put on the request links as parameters.
                var srcWHCode = dataOut.head().getString("SrcWHCode_");
                var tarWHCode = dataOut.head().getString("TarWHCode_");
                try {
                    // Either check may throw; the catch logs it and skips the links not yet added,
                    // so the page still renders.
                    if ((status == 1 || status == 3) && DitengCommon.checkCwCodeRepair(this, srcWHCode)) {
                        UrlRecord url = section3.addUrl();
                        url.setName(Lang.as("查看出库申请单"));
                        url.setSite("TFrmTranAH.searchOW");
                        url.putParam("SrcWHCode_", srcWHCode);
                    }
                    if ((status == 1 || status == 4) && DitengCommon.checkCwCodeRepair(this, tarWHCode)) {
                        UrlRecord url = section3.addUrl();
                        url.setName(Lang.as("查看入库申请单"));
                        url.setSite("TFrmTranAH.searchIW");
                        url.putParam("TarWHCode_", tarWHCode);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                if (status == 2) {
                    UrlRecord url = section3.addUrl();
                    url.setName(Lang.as("查看签核记录"));
                    url.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

            // The export link passes the download service and export key held by the base class,
            // so TFrmTranAH.export works on the data the editor loaded.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow headOut, String tbNo, ExportFile export) {
                {
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("导出到Excel"));
                    url.setSite("TFrmTranAH.export");
                    url.putParam("service", getServiceDownload());
                    url.putParam("exportKey", getServiceDownloadExportKey());
                }
            }

            // Print link to sendPrint; class and printClassName name the export and report classes
            // that sendPrint packs into its params.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow headOut, String tbNo, ExportFile export) {
                String status = headOut.getString("Status_");
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("打印调拨单"));
                url.setSite("TFrmTranAH.sendPrint");
                url.putParam("tbNo", tbNo);

                // service and key identify the data the print export reloads.
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());

                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranAH");
                url.putParam("printClassName", "TRptTranAH");

                pluginsList.forEach(plugin -> plugin.modify_attachUrl(section, export, tbNo, status));
            }

            // Runs after the document loads. srcWHCode is stored for the pickers that list
            // source-warehouse goods, and the cart count is written for drafts (5 lines writes 5)
            // and removed once the document leaves draft.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow dataRow = dataOut.head();
                buff.setValue("srcWHCode", dataRow.getString("SrcWHCode_"));

                var tbNo = dataRow.getString("TBNo_");
                var status = dataRow.getInt("Status_");
                var shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.AH, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AH, tbNo);
                }
            }
        };
        // Service names the base class uses to load, save, change status and change workflow
        // state; execute runs after these setters so they take effect.
        build.setFormId("TFrmTranAH");
        build.setFormName(Lang.as("库别调拨单"));
        build.setServiceDownload("TAppTranAH.download");
        build.setServiceModify("TAppTranAH.modify");
        build.setServiceUpdateStatus("TAppTranAH.update_status");
        build.setServiceWorkFlowStatus("TAppTranAH.updateFlowH_B");

        build.execute();
        return jspPage;
    }

    /**
     * Escapes the five characters that matter inside HTML text and quoted attributes. The
     * ampersand is replaced first, because otherwise the entities added for the other characters
     * would be escaped a second time. For example, a'b becomes a&#39;b. A null text returns null.
     */
    private static String escapeAttr(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Extension point for the lot picker: each plugin may add grid columns after the standard
     * ones.
     */
    public interface Plugin_TFrmTranAH_importLotNo extends Plugin {
        void importLotNo_attachColumn(DataGrid dataGrid);
    }

    /**
     * Lists lot-numbered stock in the source warehouse so rows can be ticked and added to the
     * document. The warehouse is srcWHCode from the editor's buffer and the number is the tbNo
     * request parameter; ticked rows are posted to importLotNo_AH.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改调拨单"));
        header.setPageTitle(Lang.as("增加批号商品"));

        List<Plugin_TFrmTranAH_importLotNo> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranAH_importLotNo.class);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                // The editor's buffer must already hold srcWHCode, which updateBuffer and saveData
                // write.
                final String cwCode = buffM.getString("srcWHCode");
                final String tbNo = getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','TFrmTranAH.importLotNo_AH');",
                                toJsString(tbNo)));
                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranAH.importLotNo");

                StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
                fdSearchText.setAutofocus(true);

                new StringField(search, Lang.as("品名搜索"), "Desc_");
                new StringField(search, Lang.as("规格搜索"), "Spec_");
                new StringField(search, Lang.as("批号搜索"), "LotNo_");
                new StringField(search, Lang.as("品牌搜索"), "Brand_");

                // Grade filter for the customer-specific plugin; its codes match the grade column
                // further down.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    OptionField fdReject = new OptionField(search, Lang.as("等级"), "Reject_");
                    fdReject.put("", Lang.as("所有等级"));
                    fdReject.put("1", Lang.as("合格"));
                    fdReject.put("2", Lang.as("让步接收"));
                    fdReject.put("3", Lang.as("不合格"));
                    fdReject.put("4", Lang.as("废品"));
                }

                // The class filter is read-only, so it is filled only through the class dialog.
                StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");

                fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
                fdPartClass.setReadonly(true);
                fdPartClass.setDialog("showProductClassDialog");

                // Hidden fields keep warehouse and number on the form so a re-query posts them
                // back.
                new StringField(search, "cwCode", "cwCode").setHidden(true);
                search.current().setValue("cwCode", cwCode);
                new StringField(search, "tbNo", "tbNo").setHidden(true);
                search.current().setValue("tbNo", tbNo);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

                search.readAll();
                // Set after readAll so submitted values cannot replace the warehouse or the stock
                // flag sent to the service.
                search.current().setValue("CWCode_", cwCode);
                search.current().setValue("Stock", true);

                // 查询出结果，并放入 dataGrid 进行显示
                var svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.current());
                // On failure only the message is shown and no grid is built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");

                // The warehouse is also posted with form2.
                form2.addHidden("CWCode_", cwCode);

                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // Checkbox value is PartCode`LotNo`cwCode; importLotNo_AH splits it on the
                // backtick, so the order must match there.
                selectField.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"),
                        record.getString("LotNo_"),
                        cwCode));

                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                // 扩展字段注入
                pluginsList.forEach(item -> item.importLotNo_attachColumn(grid));

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 江山专用，显示等级字段
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    // Grade codes 1 to 4 map to the same labels as the search option; any other
                    // value prints a single space.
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

                    // The expand link toggles the cause sub-row, id tr<recNo>_1, the same pattern
                    // as the editor's remark rows.
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    // 第二行显示异常原因
                    line1 = grid.getLine(1);

                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");
                    if (!getClient().isPhone()) {
                        // Only PC hides empty cause rows; no hiding callback is set on phone.
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                    }
                    // Same span rule as the editor: all master columns but the first.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // Phone regroups the columns into four lines.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{selectField, it, col1});
                    grid.addLine().addItem(new AbstractField[]{col, col0}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col2, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
                }

                // 帮助信息
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

            }

            return jspPage;
        }
    }

    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Adds ticked lot rows to the document, one unit per tick. Each row is looked up again through
     * importLotNo, then either appended as a new line with Num_ 1 or, if the same part and lot is
     * already present, raised by one. All changes are saved by one modify call after the loop and
     * the cart count is updated; every outcome redirects to importLotNo with a buffered message.
     */
    public IPage importLotNo_AH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.importLotNo");
                TranAHRecord obj = new TranAHRecord(this);) {
            StringBuffer msg = new StringBuffer();

            // 接收要转移的商品列表
            String[] items = getRequest().getParameterValues("tbNos");

            // 取得要修改的调拨单号
            String tbNo = getRequest().getParameter("opera");
            DataSet dataAH = obj.open(tbNo);
            DataRow headAH = dataAH.head();
            // One row reused for every lookup; each pass overwrites the same four fields.
            DataRow dataIn = new DataRow();

            // 判断商品品种条数
            if (items == null || items.length == 0) {
                // Nothing ticked: back to the picker with a prompt and no save.
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", headAH.getString("SrcWHCode_"));
            }

            // Items are handled in posted order; a later item with the same part and lot finds the
            // line the earlier one appended and adds one.
            for (String item : items) {
                // 取得商品代码
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];

                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo_", lotNo);
                dataIn.setValue("CWCode_", cwCode);
                dataIn.setValue("Stock", "Stock");
                var svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }

                DataSet dataSet = svr.dataOut();

                //更新调拨单
                if (!dataAH.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    // Matching on part and lot keeps different lots of one part on separate lines.
                    dataAH.append();
                    // Fields are mapped by position: Code_ becomes PartCode_, Stock becomes Stock_
                    // and TBNo_ becomes PostCode_.
                    dataAH.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock", "TBNo_", "LotNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock_", "PostCode_", "LotNo_"});

                    dataAH.setValue("CorpNo_", this.getCorpNo());
                    dataAH.setValue("TBNo_", tbNo);
                    // Line number equals the row's position after append, so the fifth row gets
                    // It_ 5.
                    dataAH.setValue("It_", dataAH.recNo());
                    dataAH.setValue("Num_", 1);
                    dataAH.setValue("SrcCWCode_", headAH.getString("SrcWHCode_"));
                    dataAH.setValue("TarCWCode_", headAH.getString("TarWHCode_"));
                    dataAH.setValue("Remark_", "");
                    dataAH.setValue("Final_", false);
                    // A zero rate would make the Num1_ division infinite, so it is forced to 1;
                    // Num_ 3 with Rate1_ 12 gives Num1_ 0.25.
                    if (dataAH.getDouble("Rate1_") == 0) {
                        dataAH.setValue("Rate1_", 1);
                    }
                } else {
                    //已存在的明细行增加1
                    dataAH.setValue("Num_", dataAH.getDouble("Num_") + 1);
                }
                //计算箱数
                dataAH.setValue("Num1_", dataAH.getDouble("Num_") / dataAH.getDouble("Rate1_"));

            }

            // 保存单据
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", headAH.getString("WHCode_"));
            }

            // 返回页面
            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            }

            // 计入购物车数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart count is the line count after the import.
            shop.write(TBType.AH, tbNo, dataAH.size());

            return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", headAH.getString("SrcWHCode_"));
        }
    }

    /**
     * Duplicates one line through TAppTranAH.copyItem; tbNo and it come from the request and the
     * result is flashed on the editor.
     */
    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");

            var svr = StockServices.TAppTranAH.copyItem.callLocal(this, DataRow.of("It_", it, "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }

            return new RedirectPage(this, "TFrmTranAH.modify");
        }
    }

    /**
     * Logistics editor for the document in the editor's buffer: head fields for carrier, tracking,
     * destination and customer, plus a line grid with editable weight, price, volume, box and
     * arrival fields. Its save button posts to saveLogistics.
     */
    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改调拨单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("填写物流相关信息"));
        // 取得要修改的调拨单号
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify");

        // The buffer is opened outside try-with-resources, so this try closes it in finally on
        // every return path, the early ones included.
        try {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的调拨单单号！"));
                return jspPage;
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
            // initTran receives the same auto-save interval as in the editor.
            jspPage.addScriptCode(html -> html.println("initTran('%s');", TranAutoSave.getSecond(this)));

            // Loads the document; the head fills the form and the lines fill the grid.
            var svr = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataRow record = dataOut.head();

            // 物流信息
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(record);

            // A plain button that runs saveTran with the logistics action instead of submitting
            // the form.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranAH.saveLogistics',this)");

            DoubleField doubleField = null;
            new StringField(search, Lang.as("物流公司"), "Logistics_", 4).setReadonly(false);
            new StringField(search, Lang.as("物流单号"), "FastMail_", 4).setReadonly(false);
            // Weight and amount totals are read-only; the total box count stays editable.
            doubleField = new DoubleField(search, Lang.as("物流总重"), "LogisticsWeight_");
            doubleField.setReadonly(true);
            doubleField = new DoubleField(search, Lang.as("物流金额"), "TOriAmount_");
            doubleField.setReadonly(true);
            new StringField(search, Lang.as("追踪单号"), "TrackNo_", 4).setReadonly(false);
            new StringField(search, Lang.as("目的地仓"), "DestinationCWCode_", 4).setReadonly(false);
            doubleField = new DoubleField(search, Lang.as("总重量"), "TWeight_");
            doubleField.setReadonly(true);
            doubleField = new DoubleField(search, Lang.as("总箱数"), "TBoxNumber_");
            doubleField.setReadonly(false);

            // 客户
            CodeNameField fdRecCode = new CodeNameField(search, Lang.as("客户"), "CusCode_");
            // Customer picked through the dialog, with its name shown from CusName_.
            fdRecCode.setNameField("CusName_");
            fdRecCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdRecCode.setDialog(DialogConfig.showCusDialog());

            search.readAll();

            // 商品明细
            DataGrid grid = new DataGrid(jspPage.getDocument().getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines on one page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            DoubleField col4 = new DoubleField(grid, Lang.as("调入数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            DoubleField col8 = new DoubleField(grid, Lang.as("体积"), "Volume_");
            col8.setReadonly(false);
            StringField col9 = new StringField(grid, Lang.as("箱规"), "BoxGauge_", 4);
            col9.setReadonly(false);
            DoubleField col10 = new DoubleField(grid, Lang.as("箱数"), "BoxNumber_");
            col10.setReadonly(false);
            StringField col13 = new StringField(grid, Lang.as("邮编"), "PostCode_", 4);
            col13.setReadonly(false);
            StringField col14 = new StringField(grid, Lang.as("到货仓库"), "ArrivalCWCode_", 4);
            col14.setReadonly(false);

            // Phone uses a two-column layout; PC keeps the column order above.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col13}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col14}).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        } finally {
            buff.close();
        }

        return jspPage;
    }

    /**
     * AJAX save for the logistics page. The posted JSON is loaded into a DataSet, its head is
     * copied over the freshly downloaded head, and each posted line is matched by It_ to copy only
     * the logistics fields. The result goes to TAppTranAH.modifyLogistics and a ResultMessage is
     * written to the response.
     */
    public void saveLogistics() throws IOException {
        var rm = new ResultMessage();
        // data holds the client's JSON: a head plus one row per line.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            // The number comes from the buffer, not from the posted data.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return;
            }
            // 获取原单据
            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            // A failed download aborts with its message.
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return;
            }
            // 将提交的物流信息反写到单据
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // Only these eight fields are copied from a posted line, so quantities and warehouses
            // cannot change through this path.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Weight_", "OriUP_", "Volume_", "BoxGauge_", "BoxNumber_",
                    "PostCode_", "ArrivalCWCode_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // One unknown line number aborts the whole save before anything is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // 提交数据
            var svr = StockServices.TAppTranAH.modifyLogistics.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
        }
    }

    /**
     * Column-customisation page for the editor grid; the owner page and action tie the saved
     * layout to TFrmTranAH.modify.
     */
    public IPage setCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAH", Lang.as("库别调拨单"));
        page.addMenuPath("TFrmTranAH.modify", Lang.as("修改调拨单"));
        page.setOwnerPage("TFrmTranAH.modify");
        page.setAction("TFrmTranAH.setCustomerGrid");
        page.call();
        return page;
    }

    /**
     * AJAX save from the editor. The number is taken from the posted head, the document is
     * downloaded and the posted head copied over it, and each posted line overwrites its match's
     * quantity, rate, package count and remark plus any optional field the client sent. The
     * response is written directly, so the method returns null; on success the client is told to
     * reload.
     */
    public String saveData() throws IOException {
        var rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 获取原单据
            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 将最新提交的修改内容反写到单据
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted line number absent from the document aborts the save with that number.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("It_", dataSet.getString("It_"));
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                // A numeric Rate1_ such as "12" replaces the stored rate; anything else, an empty
                // cell for instance, keeps the stored value.
                if (Utils.isNumeric(dataSet.getString("Rate1_"))) {
                    dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                } else {
                    dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                }

                // Num1_ is taken as posted, not recomputed from Num_ and Rate1_ here.
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // Copied only when the client sent the column, so a grid without it leaves stored
                // values alone.
                if (dataSet.fields().exists("SrcCWCode_"))
                    dataOut.setValue("SrcCWCode_", dataSet.getString("SrcCWCode_"));
                if (dataSet.fields().exists("TarCWCode_"))
                    dataOut.setValue("TarCWCode_", dataSet.getString("TarCWCode_"));
                if (dataSet.fields().exists("Stock_"))
                    dataOut.setValue("Stock_", dataSet.getString("Stock_"));
                if (dataSet.fields().exists("ManageNo_"))
                    dataOut.setValue("ManageNo_", dataSet.getString("ManageNo_"));
                if (dataSet.fields().exists("WayDays_"))
                    dataOut.setValue("WayDays_", dataSet.getString("WayDays_"));
                if (dataSet.fields().exists("LotNo_"))
                    dataOut.setValue("LotNo_", dataSet.getString("LotNo_"));
            }
            // 提交数据
            var svr = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                // reload tells the client to refresh after a successful save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Runs after the response is written, whatever the outcome, so the pickers use the
            // source warehouse of the latest submission.
            buff.setValue("srcWHCode", dataOut.head().getString("SrcWHCode_"));
            return null;
        }
    }

    /**
     * AJAX delete of one line. The document is downloaded, the line named by the it parameter is
     * removed (after its security codes are released when that menu is on), and the rest is saved.
     * isOkElseThrow throws when the release fails, so the line is then kept; when no line matches,
     * the document is saved unchanged.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            // The number comes from the editor's buffer, the line from the request.
            String tbNo = jspPage.getValue(buff, "tbNo");
            {
                // 获取原单据
                var svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    rm.setMessage(svr1.message());
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }
                DataSet dataOut = svr1.dataOut();
                String it = getRequest().getParameter("it");
                // locate compares It_ with the request's string value.
                if (dataOut.locate("It_", it)) {
                    if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                        PdmServices.SvrPartSecurity.changeSecurityIt
                                .callLocal(this,
                                        DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name()))
                                .isOkElseThrow();
                    }
                    dataOut.delete();
                }
                // 提交数据
                var svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    rm.setMessage(svr2.message());
                } else {
                    rm.setMessage(Lang.as("删除成功！"));
                }
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Single-line editor built with BuildModifyRecord, which loads through TAppTranAH.download and
     * saves through TAppTranAH.modify; the callbacks add the script, the fields and the help text.
     */
    @SuppressWarnings("deprecation")
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);

        // 前台工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单 "));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("修改库别调拨单单身"));

        // When package-number input is enabled, the Num1_ field can be edited; otherwise it is read-only.
        final boolean showNum1 = EnablePackageNumInput.isOn(this);
        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent form, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modifyBody.js");
                jspPage.addScriptCode((html) -> {
                    // Rate1_ is given to the page script so Num_oninput can use the package rate;
                    // the status goes to page_main.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) {
                // Name and spec joined by a full-width comma, so Bolt and M6 give Bolt，M6; an
                // empty spec shows the name alone.
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec = descSpec + "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new StringField(form, Lang.as("调出仓别"), "SrcCWCode_", 4).setReadonly(true);
                new DoubleField(form, Lang.as("调出仓库存"), "Stock_", 4).setReadonly(true);
                new StringField(form, Lang.as("调入仓别"), "TarCWCode_", 4).setReadonly(true);
                // Follows the same package-count option as the editor grid.
                new StringField(form, Lang.as("调入件数"), "Num1_", 4).setReadonly(!showNum1);
                new StringField(form, Lang.as("包装量"), "Rate1_", 4).setReadonly(true);
                // Num_ gets focus, selects its text on click and runs Num_oninput on every change.
                new DoubleField(form, Lang.as("调入数量"), "Num_", 4).setOninput("Num_oninput()").setOnclick("this.select()")
                        .setAutofocus(true);
                new StringField(form, Lang.as("备注"), "Remark_");
            }

            // Nothing is changed before posting; submitted values go to the save service as
            // entered.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("请依照实际情况填写"));
            }
        }.build(jspPage, this, "TFrmTranAH", "TAppTranAH.download", "TAppTranAH.modify");
    }

    /**
     * Page-flow twin of deleteBody: same steps, but the outcome goes to the editor's flash message
     * and the request is redirected instead of answered with JSON.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 获取原单据
            {
                var svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                DataSet dataOut = svr1.dataOut();
                String it = getRequest().getParameter("it");
                if (dataOut.locate("It_", it)) {
                    if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                        PdmServices.SvrPartSecurity.changeSecurityIt
                                .callLocal(this,
                                        DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name()))
                                .isOkElseThrow();
                    }
                    dataOut.delete();
                }
                var svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                } else {
                    buff.setValue("msg", Lang.as("删除成功！"));
                }
            }
        }
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * 新增第一步：清空单头缓存，转到选择调出仓别
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.appendHead")) {
            buff.clear();
        }
        // Configures the shared warehouse picker: its title, the previous page name and the action
        // each choice links to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectStockCW")) {
            buff.setValue("selectTitle", Lang.as("第一步：选择调出仓别"));
            buff.setValue("proirPage", "TFrmTranAH");
            buff.setValue("selectTarget", "TFrmTranAH.appendStep2");
        }
        return new RedirectPage(this, "TFrmTranAH.selectStockCW");
    }

    /**
     * Second creation step: saves the warehouse picked in step one as the source and sets the
     * picker up to choose the target, whose choice goes to appendHead.
     */
    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectStockCW");
                MemoryBuffer tranAHbuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAH.appendHead")) {
            // The request's CWCode is the warehouse chosen in step one.
            tranAHbuff.setValue("srcCWCode", getRequest().getParameter("CWCode"));
            buff.setValue("selectTitle", Lang.as("第二步：选择调入仓别"));
            buff.setValue("proirPage", "TFrmTranAH.appendStep1");
            buff.setValue("selectTarget", "TFrmTranAH.appendHead");
        }
        return new RedirectPage(this, "TFrmTranAH.selectStockCW");
    }

    /**
     * Creates the draft head from the two picked warehouses and today's date, then opens it in the
     * editor. On failure the message goes to the picker's buffer and the user is sent back there.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.appendHead");
                MemoryBuffer buffCW = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAH.selectStockCW")) {

            DataRow headIn = new DataRow();
            // New documents start in draft (Status_ 0) and not final.
            headIn.setValue("Status_", "0");
            headIn.setValue("SrcWHCode_", jspPage.getValue(buff, "srcCWCode"));
            // The target is the CWCode chosen in the second pick; step one's choice was stored as
            // srcCWCode.
            headIn.setValue("TarWHCode_", jspPage.getValue(buff, "CWCode"));
            headIn.setValue("Final_", false);
            headIn.setValue("TBDate_", new FastDate());

            var svr = StockServices.TAppTranAH.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buffCW.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAH.selectStockCW");
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Shared warehouse picker for both creation steps; its title and link target come from the
     * buffer appendStep1 or appendStep2 filled.
     */
    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        // 前台工具栏
        UIHeader header = jspPage.getHeader();
        // 侧滑工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url = section.addUrl();
        url.setName(Lang.as("商品库别维护"));
        url.setSite("TFrmStockCW");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectStockCW")) {
            // Title set by whichever step opened the picker.
            header.setPageTitle(buff.getString("selectTitle"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectStockCW");
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = search.current();

            // Only enabled warehouses are offered.
            headIn.setValue("OnlyEnabled", true);

            var svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, Lang.as("排序"), "It_", 2).setShortName("").setAlign("center");
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> {
                String CWCode = record.getString("CWCode_");
                // Each row links to the configured target with the URL-encoded warehouse code, for
                // example TFrmTranAH.appendStep2?CWCode=... during the first step.
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget,
                        Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });
            AbstractField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 10);
            AbstractField col3 = new BooleanField(grid, Lang.as("默认仓别"), "Default_", 4);
            RadioField col4 = new RadioField(grid, Lang.as("负数管控"), "StockState_", 6);
            col4.add(new String[] { Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数") });
            AbstractField col5 = new BooleanField(grid, Lang.as("停用否"), "Disable_", 4);
            AbstractField col6 = new BooleanField(grid, Lang.as("免扫描"), "NotScan_", 4);
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // Flash message; appendHead's failure message arrives here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Goods picker limited to the source warehouse. The key is built the way MemoryBuffer builds
     * it for the picker's owner page, so RedisRecord reads the srcWHCode the editor stored without
     * opening a MemoryBuffer.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAH.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("srcWHCode"), "TB_", "AH");
    }

    //购物车补货
    @Override
    public void appendBody(JspPageDialog page, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Adds shopping-cart items to the document in the editor's buffer. Each part is looked up
        // in the source warehouse; existing lines grow and new ones are appended with the target
        // warehouse's in-transit days. All lines are saved by one modify call; messages and the
        // new line count go to the ShoppingHandle, and any exception's message is reported there
        // instead of propagating.
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify");
                    TranAHRecord obj = new TranAHRecord(this)) {
                // Number taken from the editor's buffer.
                String tbNo = buff.getString("tbNo");

                // 取得现有的数据
                DataSet dsAH = obj.open(tbNo);

                // 数据源与目标对应关系
                String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                // Source and target arrays pair by position; only Code_ is renamed, to PartCode_.
                String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                // 查找调拨单目标仓库在途天数
                Optional<StockCWListEntity> tarWH = EntityQuery.findOne(this, StockCWListEntity.class, tarWHCode);
                // With no record for the target warehouse the days default to 0.
                int wayDays = tarWH.map(entity -> entity.getWayDays_()).orElse(0);
                // 逐项加入调拨单明细，已存在的商品累加数量
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();

                    // A part code may carry a quantity after a comma, so P001,5 becomes part P001
                    // with quantity 5; a non-numeric quantity becomes 0.
                    String[] safeStock = partCode.split(",");
                    if (safeStock.length > 1) {
                        num = Utils.strToDoubleDef(safeStock[1], 0);
                    }
                    if (safeStock.length > 0) {
                        partCode = safeStock[0];
                    }

                    // 取得商品资料
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this
                            , DataRow.of("PartCode_", partCode, "CWCode_", srcWHCode, "TB_", TBType.AH.name()));
                    // A failed lookup returns at once without saving, so no item of this batch is
                    // stored.
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // Existing line for the part: only Num_ grows; remark, warehouses and days
                    // stay as they were.
                    if (dsAH.locate("PartCode_", partCode)) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + num);
                    } else {
                        dsAH.append();
                        // 复制原始资料
                        dsAH.copyRecord(dataSource.current(), sourceFields, targetFields);
                        dsAH.setValue("CorpNo_", getCorpNo());
                        dsAH.setValue("TBNo_", tbNo);
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Num_", num);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                        dsAH.setValue("Remark_", "");
                        dsAH.setValue("Final_", false);

                        // A zero rate is forced to 1 before the package count is divided out.
                        if (dsAH.getDouble("Rate1_") == 0) {
                            dsAH.setValue("Rate1_", 1);
                        }
                        dsAH.setValue("WayDays_", wayDays);
                    }
                    // Recomputed for new and merged lines alike; Num_ 10 with Rate1_ 4 gives 2.5.
                    dsAH.setValue("Num1_", dsAH.getDouble("Num_") / dsAH.getDouble("Rate1_"));
                }
                // 保存调拨单
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                // The new line count is reported for the cart badge.
                sh.setNum(dsAH.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo, dsAH.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 从调出仓别中导入全部商品
    public IPage appendSrc() {
        JspPageDialog page = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            // Number taken from the editor's buffer.
            String tbNo = page.getValue(buff, "tbNo");

            // 判断单身是否存在其它数据
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataOut1 = svr1.dataOut();
            // eof is true only when the body has no rows; any existing line blocks the import so
            // the copied list is not mixed with lines already present.
            if (!dataOut1.eof()) {
                buff.setValue("msg", Lang.as("单身存在调拨记录，不允许直接导入调出仓别数据！"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // 找出源仓别的所有料品
            ServiceSign svr2 = StockServices.TAppStockCWT.Search2.callLocal(this,
                    DataRow.of("CWCode_", dataOut1.head().getString("SrcWHCode_"),
                            "MaxRecord_", 1000));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            // At most 1000 stock rows are requested; each becomes one line with stock and quantity
            // from the source, numbered by position.
            DataSet dataSrc = svr2.dataOut();
            DataSet dataIn3 = new DataSet();
            DataRow headIn3 = dataIn3.head();
            // The head is copied so the save receives the header together with the new lines.
            headIn3.copyValues(dataOut1.head());

            dataSrc.first();
            while (dataSrc.fetch()) {
                dataIn3.append();
                dataIn3.setValue("CorpNo_", this.getCorpNo());
                dataIn3.setValue("TBNo_", headIn3.getString("TBNo_"));
                dataIn3.setValue("It_", dataIn3.recNo());
                dataIn3.setValue("SrcCWCode_", headIn3.getString("SrcWHCode_"));
                dataIn3.setValue("Stock_", dataSrc.getDouble("Stock_"));
                dataIn3.setValue("TarCWCode_", headIn3.getString("TarWHCode_"));
                dataIn3.setValue("Num_", dataSrc.getDouble("Num_"));
                dataIn3.setValue("PartCode_", dataSrc.getString("PartCode_"));
                dataIn3.setValue("Desc_", dataSrc.getString("Desc_"));
                dataIn3.setValue("Spec_", dataSrc.getString("Spec_"));
                dataIn3.setValue("Unit_", dataSrc.getString("Unit_"));
                dataIn3.setValue("Remark_", "");
                dataIn3.setValue("Final_", false);
                dataIn3.post();
            }
            // Saves the copied list as the document body.
            ServiceSign svr3 = StockServices.TAppTranAH.modify.callLocal(this, dataIn3);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", Lang.as("成功导入调出仓别数据！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    // 选择订单，导入库别调拨单
    public IPage selectODToAH() {
        // Picker for order lines filtered by date, number, customer and the source warehouse from
        // the buffer; the add button passes the OD and AH types and the ticked TBNo|It values to
        // shop_addTBNo.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("订货单导入"));

        UIFooter footer = page.getFooter();
        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp shelp = new UISheetHelp(toolbar);
        shelp.addLine(Lang.as("请选择订单后再点击【加入单据明细】按钮哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            page.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            // 构建查询表单
            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("TFrmTranAH.selectODToAH");
            //1、定义开始日期及获取日期
            DateField fdDateFrom = new DateField(form, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // Defaults run from the first of the month to today; readAll below may replace them.
            form.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            //2、定义结束日期及获取日期
            DateField fdDateTo = new DateField(form, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            form.current().setValue(fdDateTo.getField(), new FastDate());
            //3、订单编号
            new StringField(form, Lang.as("单据编号"), "TBNo_");
            //4、客户名称
            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder(Lang.as("请点击获取客户名称"));
            //5、查询按钮
            new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");
            form.readAll();

            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, form.current().setValue("WHCode_", buff.getString("srcWHCode")));
            // A failure shows the message but still builds the grid from whatever dataOut holds.
            if (svr.isFail()) {
                page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            CustomField select = new CustomField(grid, Lang.as("选择"), 1);
            select.setShortName("");
            select.createText((records, html) -> {
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />", records.getString("TBNo_"), records.getString("It_")));
            });

            var col1 = new TBLinkField(grid, Lang.as("订货单号 "), "TBNo_");
            col1.setAlign("center");
            col1.setShortName(Lang.as("订购单号 "));
            StringField col2 = new StringField(grid, Lang.as("单序 "), "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            col4.setShortName(Lang.as("可出货量 "));
            new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 2);
            StringField col6 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 3);
            col6.setAlign("center");

            StringField col7 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);

            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OD.name(), TBType.AH.name()));

            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                // 第二行以下要移入展开类别中
                var it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, Lang.as("金额 "), "OriAmount_");
                DoubleField col10 = new DoubleField(expender, Lang.as("已出货量 "), "OutNum_");
                DoubleField col11 = new DoubleField(expender, Lang.as("订购数量 "), "OrdNum_");
                DateField col12 = new DateField(expender, Lang.as("计划交期 "), "OutDate_");
                DateField col13 = new DateField(expender, Lang.as("订购日期 "), "TBDate_");
                DoubleField col14 = new DoubleField(expender, Lang.as("可用库存 "), "Stock");
                BooleanField col15 = new BooleanField(expender, Lang.as("赠品 "), "IsFree_");
                DoubleField col16 = new DoubleField(expender, Lang.as("标准价 "), "GoodUP_");

                DoubleField col17 = new DoubleField(expender, Lang.as("折数 "), "Discount_");
                DoubleField col18 = new DoubleField(expender, Lang.as("销售价 "), "OriUP_");
                DoubleField col19 = new DoubleField(expender, Lang.as("赠品数量 "), "OrdSpareNum_");

                grid.addLine().addItem(it, select, col3, expender);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
                grid.addLine().addItem(col17, col18).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6, col11).setTable(true).setExpender(expender);
                grid.addLine().addItem(col12, col19).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return page;
    }

    // 将所选订单明细加入库别调拨单，结果以 JSON 返回
    public void appendODToAH() throws IOException, WorkingException {
        // Adds ticked order lines (each TBNo|It) to the document in the editor's buffer and
        // answers with JSON holding msg, num and, after a save, a rebuilt menu bar. The order
        // search is rerun with the filters remembered in the buffer plus the source warehouse, so
        // a ticked line outside that result is reported as missing rather than added. Lines merge
        // by part code.
        JspPageDialog page = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                // Remembered number filter from the picker's search; it narrows the rerun search.
                String tbNo_OD = page.getValue(buff, "tbNo_OD");

                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                // No selection: JSON with only a prompt.
                if (products == null) {
                    map.put("msg", Lang.as("请选择要加入单据明细的订单"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 取得现有的数据
                DataSet dsAH = obj.open(buff.getString("tbNo"));

                // Warehouses from the open document's head serve the stock lookup and the new
                // lines.
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");

                // 打开所选订单表
                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", srcWHCode);
                // Dates are sent only when the picker remembered them.
                if (!"".equals(page.getValue(buff, "TBDate_From"))) {
                    headIn.setValue("TBDate_From", page.getValue(buff, "TBDate_From"));
                    headIn.setValue("TBDate_To", page.getValue(buff, "TBDate_To"));
                }
                if (!"".equals(tbNo_OD)) {
                    headIn.setValue("TBNo_", tbNo_OD);
                }
                ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsOD = svr.dataOut();

                for (String item : products) {
                    // Each value is TBNo|It; the pipe is escaped because split takes a regular
                    // expression.
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];

                    // Missing source lines are reported as HTML; the values are escaped because
                    // they come from the request.
                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("销售订单%s单序%s不存在。<br/>", HtmlUtils.htmlEscape(tbNo),
                                HtmlUtils.htmlEscape(it)));
                        continue;
                    }

                    // Same part already present: quantities add, so 4 on the document plus 6
                    // ordered gives 10.
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        // Only these six fields come from the order line; It_, Stock_, Final_ and
                        // the warehouses are set right after.
                        dsAH.copyRecord(dsOD.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_"});
                        dsAH.setValue("It_", dsAH.recNo());
                        // getWHStock throws WorkingException when the stock call fails, which ends
                        // the method before saving.
                        dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode));
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
                // Save failure: the JSON carries the message and the current line count.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Missing-line notes replace the success text, though the found lines were still
                // saved.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                } else {
                    map.put("msg", Lang.as("添加成功!"));
                }

                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo_OD, dsAH.size());
                map.put("num", dsAH.size());
                // The rebuilt menu bar lets the client refresh the cart badge without reloading.
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * 选择销售单明细，允许多选后加入库别调拨单明细。
     */
    public IPage selectBCToAH() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TStock", Lang.as("库存管理"));
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("销售单导入"));

        UIFooter footer = page.getFooter();
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("请选择销售单后再点击【加入单据明细】按钮哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
            page.addScriptCode(t -> {
                t.print("clearNearHidden();" + "trCheck();");
            });

            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("TFrmTranAH.selectBCToAH");
            DateField beginDate = new DateField(form, Lang.as("起始日期"), "TBDate_From");
            beginDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            beginDate.setRequired(true);
            beginDate.setPlaceholder("yyyy-MM-dd");
            // 默认本月1日
            form.current().setValue(beginDate.getField(), new FastDate().toMonthBof());

            DateField endDate = new DateField(form, Lang.as("截止日期"), "TBDate_To");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            endDate.setRequired(true);
            endDate.setPlaceholder("yyyy-MM-dd");
            // 默认本日
            form.current().setValue(endDate.getField(), new FastDate());

            StringField fdNo = new StringField(form, Lang.as("单据编号"), "TBNo_");

            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder(Lang.as("请点击获取客户名称"));

            ButtonField btn = new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");

            form.readAll();

            // 组织查询条件调用查询栏位信息
            ServiceSign sign = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, form.current());
            // Unlike the order and retail pickers, no warehouse filter is sent; a failure shows
            // the message and the grid is still built.
            if (sign.isFail()) {
                page.setMessage(sign.message());
            }

            // 填充查询结果
            DataSet dataOut = sign.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            CustomField fieldId = new CustomField(grid, Lang.as("选择"), 1);
            fieldId.setShortName("");
            fieldId.createText((row, html) -> {
                // 复选框的名字相同为一组，便于jquery产生全选效果
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                        row.getString("TBNo_"), row.getString("It_")));
            });

            TBLinkField col_1 = new TBLinkField(grid, Lang.as("销售单号 "), "TBNo_");
            col_1.setAlign("center");
            col_1.setShortName(Lang.as("销售单号 "));

            StringField col_2 = new StringField(grid, Lang.as("单序 "), "It_", 1);
            col_2.setAlign("center");

            DescSpecField col_3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col_3.setWidth(8);
            col_3.setShortName("");

            DoubleField col_4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            col_4.setShortName(Lang.as("可出货量 "));

            DoubleField col_4_1 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 2);

            StringField col_10 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 3);
            col_10.setAlign("center");

            StringField col_11 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col_11.setAlign("center");

            StringField col_12 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);

            // 添加“加入单据明细”按钮
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BC.name(), TBType.AH.name()));

            // 手机端添加可展开的栏位并重新排列
            if (this.getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col_5 = new DoubleField(expender, Lang.as("金额 "), "OriAmount_");
                DateField col_7 = new DateField(expender, Lang.as("单据日期 "), "TBDate_");
                DoubleField col_8 = new DoubleField(expender, Lang.as("标准价 "), "GoodUP_");
                DoubleField col_9 = new DoubleField(expender, Lang.as("折数 "), "Discount_");
                DoubleField col_10_2 = new DoubleField(expender, Lang.as("销售价 "), "OriUP_");
                DoubleField col_14 = new DoubleField(expender, Lang.as("赠品数量 "), "SpareNum_");

                // 整合成同一行
                grid.addLine().addItem(it, fieldId, col_3, expender);
                grid.addLine().addItem(col_1, col_2).setTable(true);
                grid.addLine().addItem(col_8, col_9).setTable(true);
                grid.addLine().addItem(col_10_2, col_5).setTable(true);
                grid.addLine().addItem(col_11, col_4).setTable(true);
                grid.addLine().addItem(col_10, col_12).setTable(true).setExpender(expender);
                grid.addLine().addItem(col_7, col_14).setTable(true).setExpender(expender);
            }
        }

        return page;
    }

    /**
     * 将选中的销售单明细加入库别调拨单。
     * 
     * 通过：{@link TFrmTranAH#selectBCToAH()}选择销售单多张进入；
     * 
     * 程序逻辑：
     * 1，若单身可以查到销售单对应商品，数量累加；
     * 2，若单身查不到销售单内商品则附加到新的行；
     * 
     * 从缓存读取：单据编号 tbNo_BC、起始日期 TBDate_From、截止日期 TBDate_To
     * 
     * 返回json信息，num则更新右上角shop num信息：
     * { "num": len, "msg": info }
     * 
     */
    public void appendBCToAH() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 回写给前端的结果
        Map<String, Object> json = new HashMap<>();
        // 打开库别调拨单
        try (TranAHRecord obj = new TranAHRecord(this)) {
            // 读取额外信息
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
                // 借用此缓存，继承searchBCInfo的查询条件
                String tbNo_BC = jspPage.getValue(buff, "tbNo_BC");
                // 从request获取选中的明细，所有情况都需要回写错误或者成功信息
                String[] products = this.getRequest().getParameterValues("products");

                StringBuilder sb = new StringBuilder();
                if (products == null) {
                    json.put("msg", Lang.as("请选择要加入单据明细的订单"));
                    this.getResponse().getWriter().print(JsonTool.toJson(json));
                    return;
                }
                // 先载入库别调拨单
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");

                // Filters come from the buffer; as in the picker, no warehouse filter is sent.
                DataRow headIn = new DataRow();
                if (!"".equals(jspPage.getValue(buff, "TBDate_From"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "TBDate_From"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "TBDate_To"));
                } else {
                    // Without remembered dates the search falls back to the first of the month
                    // through today, matching the picker's defaults.
                    headIn.setValue("TBDate_From", new FastDate().toMonthBof());
                    headIn.setValue("TBDate_To", new FastDate());
                }
                if (!"".equals(tbNo_BC)) {
                    headIn.setValue("TBNo_", tbNo_BC);
                }

                // 查询栏位 ：每次加入都会触发查询。
                ServiceSign sign = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, headIn);
                if (sign.isFail()) {
                    json.put("msg", sign.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(json));
                    return;
                }
                DataSet dsBC = sign.dataOut();

                // 将选中的商品加入到调拨明细

                for (String product : products) {
                    String tbNo = product.split("\\|")[0];// 单号
                    String it = product.split("\\|")[1];// 项次
                    // 开始查询
                    if (dsBC.locate("TBNo_;It_", tbNo, it)) {// 确定有
                        // 注意：先定位dsAH，目的是为了保证单身商品的唯一
                        if (dsAH.locate("PartCode_", dsBC.getString("PartCode_"))) {
                            // 已找到则累加数量
                            dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsBC.getDouble("Num_"));
                        } else {
                            // 未找到则添加一行记录
                            dsAH.append();
                            // 复制字段
                            dsAH.copyRecord(dsBC.current(), new String[]{
                                    "PartCode_",
                                    "Desc_",
                                    "Spec_",
                                    "Unit_",
                                    "Num_",
                                    "Remark_",
                            });
                            // 补充字段
                            dsAH.setValue("It_", dsAH.recNo());
                            // Source-warehouse stock is fetched per new line; a failure throws out
                            // before the save.
                            dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode));
                            dsAH.setValue("Final_", false);
                            dsAH.setValue("SrcCWCode_", srcWHCode);
                            dsAH.setValue("TarCWCode_", tarWHCode);
                        }// end if 判断是否能查到相同商品
                    } else {
                        // 来源单号在查询结果之外
                        sb.append(String.format("销售单%s单序%s不存在。<br/>", HtmlUtils.htmlEscape(tbNo),
                                HtmlUtils.htmlEscape(it)));
                    }//end if 判断是否能定位到确定的行
                }//end for 遍历所有选中的行

                // 保存本次更变
                if (obj.modify() == false) {
                    json.put("msg", obj.getMessage());
                    json.put("num", dsAH.size());
                    this.getResponse().getWriter().print(JsonTool.toJson(json));
                    return;
                }
                // 处理结果成功
                if (!"".equals(sb.toString())) {
                    // Missing-line notes replace the success text; found lines were still saved.
                    json.put("msg", sb.toString());
                } else {
                    json.put("msg", Lang.as("添加成功!"));
                }
                // 添加购物袋编号
                ShoppingImpl sdi = Application.getBean(this, ShoppingImpl.class);
                sdi.write(TBType.AH, tbNo_BC, dsAH.size());
                // 返回购物袋内数量
                json.put("num", dsAH.size());
                // 直接返回后台菜单栏，达到自动刷新目的
                IMenuBar menu = Application.getBean(this, IMenuBar.class);
                json.put("menu", menu.buildMenusBar(this));
                // 写出
                this.getResponse().getWriter().print(JsonTool.toJson(json));
            }// 销毁buff
        }// 销毁obj
    }

    /**
     * 选择零售单明细，按调出仓别查询，允许多选后加入库别调拨单明细。
     */
    public IPage selectBEToAH() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("零售单导入"));

        UIFooter footer = page.getFooter();
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("请选择订单后再点击【加入单据明细】按钮哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
            page.addScriptCode(t -> {
                t.print("clearNearHidden();" + "trCheck();");
            });

            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("TFrmTranAH.selectBEToAH");

            DateField beginDate = new DateField(form, Lang.as("起始日期"), "TBDate_From");
            beginDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            beginDate.setRequired(true);
            beginDate.setPlaceholder("yyyy-MM-dd");
            // 默认本月1日
            form.current().setValue(beginDate.getField(), new FastDate().toMonthBof());

            DateField endDate = new DateField(form, Lang.as("截止日期"), "TBDate_To");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            endDate.setRequired(true);
            endDate.setPlaceholder("yyyy-MM-dd");
            // 默认本日
            form.current().setValue(endDate.getField(), new FastDate());

            StringField fdNo = new StringField(form, Lang.as("单据编号"), "TBNo_");

            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder(Lang.as("请点击获取客户名称"));

            ButtonField btn = new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");

            form.readAll();

            ServiceSign sign = TradeServices.TAppTranBE.SearchBEInfo
                    .callLocal(this, form.current().setValue("WHCode_", buff.getString("srcWHCode")));
            // Unlike selectBCToAH, a failure returns straight away, so no grid or add button
            // appears.
            if (sign.isFail()) {
                page.setMessage(sign.message());
                return page;
            }

            // 填充查询结果
            DataSet dataOut = sign.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            CustomField fieldId = new CustomField(grid, Lang.as("选择"), 1);
            fieldId.setShortName("");
            fieldId.createText((row, html) -> {
                // 复选框的名字相同为一组，便于jquery产生全选效果
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                        row.getString("TBNo_"), row.getString("It_")));
            });

            StringField col_1 = new StringField(grid, Lang.as("订货单号 "), "TBNo_", 3);
            col_1.setAlign("center");
            col_1.setShortName(Lang.as("订购单号 "));

            StringField col_2 = new StringField(grid, Lang.as("单序 "), "It_", 1);
            col_2.setAlign("center");

            DescSpecField col_3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col_3.setWidth(8);
            col_3.setShortName("");

            DoubleField col_4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            col_4.setShortName(Lang.as("可出货量 "));
            DoubleField col_4_1 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 2);
            StringField col_10 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 3);
            col_10.setAlign("center");

            StringField col_11 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col_11.setAlign("center");

            StringField col_12 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);

            // 添加“加入单据明细”按钮
            footer.setCheckAllTargetId("chkPartCode");
            // The button passes the BE and AH types to shop_addTBNo.
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BE.name(), TBType.AH.name()));

            // 手机端添加可展开的栏位并重新排列
            if (this.getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);

                // 隐藏字段的显示
                DoubleField col_5 = new DoubleField(expender, Lang.as("金额 "), "OriAmount_");
                DoubleField col_6 = new DoubleField(expender, Lang.as("已出货量 "), "OutNum_");
                DateField col_7 = new DateField(expender, Lang.as("订购日期 "), "TBDate_");
                DoubleField col_8 = new DoubleField(expender, Lang.as("可用库存 "), "Stock");
                BooleanField col_9 = new BooleanField(expender, Lang.as("赠品 "), "IsFree_");
                DoubleField col_10_1 = new DoubleField(expender, Lang.as("标准价 "), "GoodUP_");
                DoubleField col_11_1 = new DoubleField(expender, Lang.as("折数 "), "Discount_");
                DoubleField col_12_1 = new DoubleField(expender, Lang.as("销售价 "), "OriUP_");

                // 整合成同一行
                grid.addLine().addItem(it, fieldId, col_3, expender);
                grid.addLine().addItem(col_1, col_2).setTable(true);
                grid.addLine().addItem(col_7, col_8).setTable(true);
                grid.addLine().addItem(col_9, col_10_1).setTable(true);
                grid.addLine().addItem(col_11_1, col_12_1).setTable(true);
                grid.addLine().addItem(col_5, col_11).setTable(true);
                grid.addLine().addItem(col_6, col_4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col_10).setTable(true).setExpender(expender);
                grid.addLine().addItem(col_12).setTable(true).setExpender(expender);
            }
        }
        return page;
    }

    /**
     * 库别调拨：
     * 重取单身账面库存数，以调出仓别的库存为准。
     */
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 打开库别调拨单
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // 防止错误情况，缓存没有正常写入
                if ("".equals(tbNo)) {
                    buff.setValue("msg", Lang.as("缓存出错，找不到要修改的库别调拨单！"));
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                // 先载入单据内容：
                DataSet dsAH = obj.open(tbNo);

                // 组织查询最新库存的条件
                DataSet dataIn = new DataSet();
                // One request row per line, carrying its part and source warehouse.
                while (dsAH.fetch()) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dsAH.getString("PartCode_"));
                    dataIn.setValue("CWCode_", dsAH.getString("SrcCWCode_"));
                }
                // 获取到最新库存
                ServiceSign sign = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
                if (sign.isFail()) {
                    buff.setValue("msg", sign.message());
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                // Results of TAppTranAE.ReGetCurStock; their CurStock_ values are renamed to
                // Stock_ below.
                DataSet dataOut = sign.dataOut();

                // 表头单号 dataIn2 严格根据定义
                DataSet dataIn2 = new DataSet();
                dataIn2.head().setValue("TBNo_", tbNo);
                // Each result row becomes PartCode_ plus Stock_, so CurStock_ 37 is sent as Stock_
                // 37; updateAHBStock applies them to the document named in the head.
                while (dataOut.fetch()) {
                    dataIn2.append();
                    dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                    dataIn2.setValue("Stock_", dataOut.getDouble("CurStock_"));
                }
                sign = StockServices.TAppTranAH.updateAHBStock.callLocal(this, dataIn2);
                if (sign.isFail()) {
                    buff.setValue("msg", sign.message());
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                // Flash on success; each failure above returns with the service message.
                buff.setValue("msg", Lang.as("重取账面库存已完成！"));

            } // 销毁buff
        } // 销毁obj
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * Adds ticked retail lines (TBNo|It) to the document in the editor's buffer, merging by part
     * code, and answers with JSON as appendODToAH does. Here the remembered dates are read from
     * dateFrom and dateTo, and new lines get Stock_ 0 rather than a stock lookup.
     */
    public void appendBEToAH() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "TFrmTranAH.modify"})) {
                String tbNo_BE = jspPage.getValue(buff, "tbNo_BE");
                String[] products = getRequest().getParameterValues("products");
                // 存放错误信息
                StringBuilder msg = new StringBuilder();
                if (products == null) {
                    map.put("msg", Lang.as("请选择要加入单据明细的订单"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 主檔信息
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                // 明细数据
                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", srcWHCode);
                if (!"".equals(jspPage.getValue(buff, "dateFrom"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "dateFrom"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "dateTo"));
                }
                if (!"".equals(tbNo_BE)) {
                    headIn.setValue("TBNo_", tbNo_BE);
                }
                ServiceSign svr = TradeServices.TAppTranBE.SearchBEInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 订单明细源数据
                DataSet dsOD = svr.dataOut();
                for (String item : products) {
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];
                    // 是否有订单信息
                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("零售单%s单序%s不存在。<br/>", HtmlUtils.htmlEscape(tbNo),
                                HtmlUtils.htmlEscape(it)));
                        continue;
                    }
                    // 是否有同种料件
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        dsAH.copyRecord(dsOD.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_"});
                        dsAH.setValue("It_", dsAH.recNo());
                        // New lines start with zero stock; no lookup is made on this path.
                        dsAH.setValue("Stock_", 0);
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                } else {
                    map.put("msg", Lang.as("添加成功!"));
                }
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo_BE, dsAH.size());
                map.put("num", dsAH.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Column-customisation page for the list grid, tied to the TFrmTranAH owner page.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAH", Lang.as("库别调拨单"));
        page.setOwnerPage("TFrmTranAH");
        page.setAction("TFrmTranAH.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 打开报表
     */
    public IPage exportPdf() throws DocumentException, IOException {
        // Number and output type come from the request.
        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");
        LocalService svr = new LocalService(this, "TAppTranAH.GetReportData1");
        // On success TranAHReport writes the PDF straight to the response, honouring the
        // default-warehouse option; on failure ExportPdf writes the message. Either way the
        // response is already written, so null is returned.
        if (svr.exec("TBNo_", tbNo)) {
            TranAHReport export = new TranAHReport(getResponse(), type);
            export.setShowDefaultCW(CorpConfig.showPartDefaultCW(this));
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Prepares FrmSendPrint through its buffer. A draft (status 0) is refused when report security
     * is on, and otherwise when the draft-print option is off; each refusal returns to the editor
     * with a message. The params JSON holds service, export key, number, status and export class.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"})) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAH.modify?tbNo=%s", tbNo);

            // 根据上方退回值，判断是否接续打印
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{this.getUserCode(), "TFrmTranAH.modify"})) {

                    // Report security blocks draft printing outright, before the per-type option
                    // is read.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    // The draft-print option is read for document type AH.
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AH.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    // 不允许打印草稿时退回
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AH.name());
            buff.setValue("tableName", "TranB3H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("库别调拨单内容"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The report class name is itself used as a key, with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            // params travel to FrmSendPrint as a JSON string in the buffer.
            buff.setValue("params", params.toString());
        }
        // 跳转打印页面
        return new RedirectPage(this, "FrmSendPrint");
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_' || ch == ' ') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Stock of one part in one warehouse from TAppPartStock.GetStockNum; a failed call throws
     * WorkingException with the service message.
     */
    private double getWHStock(String partCode, String cwCode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        return dataOut.head().getDouble("Stock_");
    }

    /**
     * Security-code scanning page for one document line. Number, line, part, warehouse and status
     * come from the buffer; scans post to securityGoods and the codes already attached come from
     * SvrPartSecurity.download. Status 1 makes the page read-only, status 0 adds the Excel import
     * and select buttons, and one-shot warn and success flags decide whether playWarnVoice or
     * playSuccessVoice runs.
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();

        // Help text only on PC.
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAH.securityCode"})) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            // status drives read-only mode and which buttons appear.
            String status = jspPage.getValue(buff,"status");
            String num = escapeJsString(jspPage.getValue(buff,"num"));
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            // 编写搜索界面
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAH.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            // Hidden inputs post number, line, part and warehouse back with each scan.
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            // 外箱箱码
            if ("212025".equals(this.getCorpNo())) {
                // The outer-box field appears for one corporation number only; when filled,
                // securityGoods attaches the whole box.
                new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            // The last scanned code is shown again from the buffer.
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));
            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            // Scan carries 1 and return carries -1; securityGoods treats a positive num as attach
            // and anything else as detach.
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            // Integer.parseInt throws on a non-numeric status, so the buffer must hold a number
            // before this page is shown.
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
            // Sort_ asks the service for a sorted list.
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                // Setting warn makes the next render play the warning, since this return skips the
                // flag check at the end.
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);

            if (!dataOut.eof()) {
                // Count of codes already attached to the line.
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                // 编写数据明细
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(1000);

                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                StringField col7 = new StringField(grid, Lang.as("调拨单号"), "TBNo_", 6);
                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);

                // 删除操作
                OperaField opera = null;
                // Delete links only when the line is not in status 1.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAH.deleteSecurityAH");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
                if (!getClient().isPhone()) {
                    // 导出EXCEL
                    UrlRecord url = new UrlRecord();
                    // The export link carries the download service and key so the export reruns
                    // the same listing.
                    url.setSite("TFrmTranAH.exportSecurityCode").putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey()).putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"),
                            String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }
            if ("0".equals(status)) {
                // Excel导入功能只在PC界面显示
                if (!getClient().isPhone()) {
                    // 导入EXCEL
                    UrlRecord url = new UrlRecord();
                    // Excel import is PC-only and keeps number and line on its link.
                    url.setSite("TFrmTranAH.importSecurityCode").putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton(Lang.as("从Excel导入"), url.getUrl());
                }
                // 增加选择功能
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAH.selectSecurityCode").putParam("tbNo", tbNo).putParam("it", it)
                        .putParam("partCode", partCode).putParam("cwCode", cwCode);
                // Opens the in-stock picker for the same part and warehouse.
                footer.addButton(Lang.as("选择"), url.getUrl());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // warn and success are one-shot: read, acted on, then reset.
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
     * Lists in-stock security codes (Status_ 1) for the scanned part in the given warehouse so
     * some can be ticked and attached to the line; ticked values post to addSecurityCode.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));
        // 下方描述说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));
        // 下方功能按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAH.selectSecurityCode"})) {

            // 编写搜索界面
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectSecurityCode");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            new StringField(search, Lang.as("防伪码"), "SecurityCode_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.current());
            // Fixed after copying the search values so the form cannot change status, part or
            // warehouse.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAH.addSecurityCode");
            // The add button submits form2 to addSecurityCode.
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranAH.securityCode");
            }
            // 创建GRID
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.createText((record, html) -> {
                // Value is code`tbNo`it; addSecurityCode splits on the backtick in that order.
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("SecurityCode_"), escapeAttr(tbNo), escapeAttr(it));
            }).setAlign("center");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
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
     * Attaches each ticked code to the line through appendSecurityAH. The first failure returns to
     * the picker with its message, while codes earlier in the list have already been sent; on
     * success the scan page shows the confirmation.
     */
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmTranAH.securityCode")) {

            String[] codes = getRequest().getParameterValues("checkBoxName");
            // 先判断codes里为空
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
            }

            // 每项以 ` 分隔：防伪码`单号`单序
            for (String code : codes) {
                // Each value splits into code, number and line.
                String[] arr = code.split("`");
                DataRow headIn = new DataRow();
                headIn.setValue("SecurityCode_", arr[0]);
                headIn.setValue("AHNo_", arr[1]);
                headIn.setValue("AHIt_", arr[2]);
                ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
                }
            }
            // The message goes to the scan page's buffer, the page the redirect opens.
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, "TFrmTranAH.securityCode");
    }

    /**
     * Excel export of the scan list; the export names use the TFrmTranTB prefix.
     */
    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * Excel import of security codes for one line. tbNo and it travel as hidden fields and return
     * in the import head; without the importFile flag the page just shows the form. The file's
     * rows go through excelAppend and errors appear under the form.
     */
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从Excel导入"));
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The button is built without an owner and attached afterwards; its id importFile and data
        // true match the importFile check below.
        var btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            var imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);

            // 当选择了文件，单击导入按钮时，导入数据库
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            DataSet dataSet = imp.dataSet();
            // Number and line come back from the hidden fields in the import head.
            var tbNo = imp.dataSet().head().getString("tbNo");
            var it = imp.dataSet().head().getString("it");

            // No file rows: prompt to choose a file.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            } else {
                // Only the current file row is read.
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it);
            }

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAH.securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }
        } catch (ColumnValidateException err) {
            var text = new UIText(form);
            // Row and column are both shown one-based here.
            String info = String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1,
                    err.getCol() + 1, err.getMessage()));
            text.setText(info);
        } catch (Exception e) {
            var info = String.format("<p>%s</p>", e.getMessage());
            var text = new UIText(form);
            text.setText(info);
        }
        return jspPage;
    }

    /**
     * Attaches each row's SecurityCode_ to the given line; the first failure throws, leaving the
     * rows before it attached.
     */
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        data.first();
        while (data.fetch()) {
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", data.getString("SecurityCode_"));
            headIn.setValue("AHNo_", tbNo);
            headIn.setValue("AHIt_", it);
            ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    // 防伪码扫描
    public IPage securityGoods() {
        // Handles one scan. A positive num (scan) attaches the code, or the whole outer box when a
        // box code was entered; zero or less (return) detaches it. After an attach the service
        // reports the line as AHIt_, and the redirect reopens the scan page for that line.
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.securityCode")) {

            // A missing or non-numeric num counts as 1.00, a scan.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1.00);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String ahNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            ServiceSign svr = null;
            if (num > 0) {
                headIn.setValue("AHNo_", ahNo);
                headIn.setValue("AHIt_", it);
                if (Utils.isEmpty(outBoxCode)) { // 单个商品
                    svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                } else { // 整盒商品
                    headIn.setValue("OutBoxCode_", outBoxCode); // 箱码
                    svr = StockServices.TAppTranAH.appendSecurityAHAll.callLocal(this, headIn);
                }
            } else {
                svr = StockServices.TAppTranAH.deleteSecurityAH.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }
            if (num > 0) {
                // After an attach the service says which line the code landed on.
                it = svr.dataOut().head().getString("AHIt_");
            }
            buff.setValue("msg", Lang.as("扫描成功！"));
            buff.setValue("success", true);
            return new RedirectPage(this, "TFrmTranAH.securityCode").put("tbNo", ahNo).put("it", it);
        }
    }

    /**
     * Detaches one code from the scan list's delete link and flashes the result.
     */
    public IPage deleteSecurityAH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.securityCode");) {
            String securityCode = getRequest().getParameter("securityCode");
            var svr = new LocalService(this, "TAppTranAH.deleteSecurityAH");
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else
                buff.setValue("msg", Lang.as("删除成功！"));

            return new RedirectPage(this, "TFrmTranAH.securityCode");
        }
    }

    // 批量导入商品修改
    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Bulk update of the document from Excel. The template button writes the template and
        // returns null because the response is written; the import button feeds each uploaded file
        // to excelModify, which downloads, merges and saves the document for that file. Errors
        // appear under the form.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击选择文件并上传excel文件"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        var btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        var box2 = new UIGroupBox(form);
        var text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        try {
            var imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAH.importExcel");
            imp.init(this);

            // 点击下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template download writes the response, hence null.
                imp.exportTemplate();
                return null;
            }

            // 当选择了文件，单击导入按钮时，导入数据库
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAH.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // One excelModify per file, each saved before the next is read, so an error stops
                // only the files after it.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    excelModify(dataSet, tbNo);
                }

                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
        } catch (ColumnValidateException err) {
            var text1 = new UIText(form);
            // Row shown as reported, column one-based.
            String info = String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage()));
            text1.setText(info);
        } catch (Exception e) {
            var info = String.format("<p>%s</p>", e.getMessage());
            var text1 = new UIText(form);
            text1.setText(info);
        }
        return jspPage;
    }

    // 导出已存在的调拨单品清单
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH", "TFrmTranAH.exportList");
    }

    /**
     * Merges one file's rows into the document: each part must be selectable in the source
     * warehouse, existing lines add the quantity and take the row's remark, new lines are built
     * from the product data. The whole body goes to modify in one call, so an unknown part throws
     * before anything from this file is saved.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException, DataQueryException {
        // 读取主单信息
        ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        String srcWHCode = head1.getString("SrcWHCode_");
        String tarWHCode = head1.getString("TarWHCode_");
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head1);
        // Existing lines are copied in so the save receives the full body, not only the imported
        // rows.
        dataIn.appendDataSet(dataOut1);
        String[] sourceFields = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};
        dataSet.first();
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");

            DataRow headIn2 = new DataRow();
            // Product lookup in the source warehouse for document type AH.
            headIn2.setValue("TB_", TBType.AH.name());
            headIn2.setValue("CWCode_", srcWHCode);
            headIn2.setValue("PartCode_", partCode);
            ServiceSign svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            // An empty result means the part cannot be selected there, for example because it is
            // disabled.
            if (data.eof()) {
                throw new DataQueryException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
            }
            double num = dataSet.getDouble("Num_");

            // A line of 10 plus a row of 5 gives 15; with Rate1_ 6 the package count below becomes
            // 2.5.
            if (dataIn.locate("PartCode_", partCode)) {
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
            } else {
                dataIn.append();
                dataIn.copyRecord(data.current(), sourceFields, targetFields);
                dataIn.setValue("CorpNo_", getCorpNo());
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", num);
                dataIn.setValue("SrcCWCode_", srcWHCode);
                dataIn.setValue("TarCWCode_", tarWHCode);
                dataIn.setValue("Final_", false);
                if (dataIn.getDouble("Rate1_") == 0)
                    dataIn.setValue("Rate1_", 1);
            }
            // The remark is overwritten by each matching row, so the last row for a part wins.
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
        }

        ServiceSign svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataIn);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }

    /**
     * Arrival query over transferred lines with save, close and reopen buttons; ticked rows post
     * TBNo`It to finishArrival, or to lost for in-transit rows. Filters default to the current
     * month, all states and 500 rows.
     */
    public IPage arrival() {
        // 调拨到货查询
        UICustomPage page = new UICustomPage(this);
        // 头部
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("调拨到货查询"));
        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("调拨到货查询"));
        // footer部
        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // Save posts edited dates and remarks through updateData to saveArrivalDate.
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAH.saveArrivalDate')");
        // Close posts form2 with opera 2 and reopen with 0; finishArrival reads that value.
        footer.addButton(Lang.as("结案"), "javascript:submitForm('form2', '2');");
        footer.addButton(Lang.as("反结案"), "javascript:submitForm('form2', '0');");
        // 加载js
        page.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.arrival")) {
            // buff:自定义数据存贮
            page.addScriptCode(html -> {
                html.print("trCheck();");
            });
            
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmTranAH.arrival");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults run from the first to the last day of the month; readAll may replace them.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            
            // 商品编码
            new StringField(search, Lang.as("商品查询"), "SearchPart_");
            // 查询条件
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new StringField(search, Lang.as("管理编号"), "SearchManage_");
            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("搜索客户"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setReadonly(true);
            // 运输方式
            StringField fdCWCode1 = new StringField(search, Lang.as("运输方式"), "TarCWCode_");
            fdCWCode1.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode1.setPlaceholder(Lang.as("请点击选择获取运输方式"));
            // 终点仓
            StringField fdCWCode0 = new StringField(search, Lang.as("终点仓"), "EndWHCode_");
            fdCWCode0.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode0.setPlaceholder(Lang.as("请点击选择获取终点仓"));
            // 完成标识
            OptionField fdStatus = new OptionField(search, Lang.as("在途状态"), "arrivalStatus");
            fdStatus.put("0", Lang.as("全部")).put("1", Lang.as("在途"))
                    .put("2", Lang.as("完成")).put("3", Lang.as("结案"));
            search.current().setValue(fdStatus.getField(), 0);
            new StringField(search, Lang.as("商品类型"), "PartType_");
            StringField fdMaxRcord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRcord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 查询数据
            search.readAll();
            // 调用本地业务服务
            ServiceSign svr = StockServices.TAppTranAH.searchArrival.callLocal(this, search.current());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            // 取出 service 的返回值
            DataSet dataOut = svr.dataOut();
            // 设置批量操作
            if (svr.dataIn().head().getInt("arrivalStatus") == 1) {
                // The lost button is added only when the filter sent to the service was 1, the
                // in-transit choice.
                footer.addButton(Lang.as("遗失"), "javascript:submitForm('form2','1','TFrmTranAH.lost')");
            }
            // 表单
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            // form2 posts to finishArrival unless a button names another action, as the lost
            // button does.
            form2.setAction("TFrmTranAH.finishArrival");
            // 设置表格
            DataGrid grid = page.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            dataRow.getString("TBNo_"), dataRow.getString("It_")));
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("调拨日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("调拨单号"), "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col6 = new StringField(grid, Lang.as("调出仓"), "SrcCWCode_", 4);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("运输方式"), "TarCWCode_", 4);
            col7.setAlign("center");
            StringField col12 = new StringField(grid, Lang.as("终点仓"), "EndWHCode_", 4);
            col12.setAlign("center");
            DoubleField col8 = new DoubleField(grid, Lang.as("调入"), "Num_", 3);
            DoubleField col9 = new DoubleField(grid, Lang.as("到货"), "ArrivalNum_", 3);
            StringField col17 = new StringField(grid, Lang.as("到货时间"), "ArrivalDate", 5);
            // The arrival date is printed as a date only.
            col17.createText((dataRow,
                              html) -> html.print(dataRow.getFastDate("ArrivalDate").getDate())).setReadonly(false);
            StringField col10 = new StringField(grid, Lang.as("状态"), "arrivalStatus", 3);
            col10.setAlign("center");
            col10.createText((dataRow,
                              html) -> {
                // Row states: 0 in transit, 1 complete in red, any other value closed.
                int val = dataRow.getInt("arrivalStatus");
                if (val == 0)
                    html.print(Lang.as("在途"));
                else if (val == 1)
                    html.print("<font color=\"red\">%s</font>", Lang.as("完成"));
                else
                    html.print(Lang.as("已结案"));
            });
            StringField col13 = new StringField(grid, Lang.as("物流单号"), "Logistics_", 5);
            StringField col14 = new StringField(grid, Lang.as("追踪单号"), "TrackNo_", 5);
            StringField col15 = new StringField(grid, Lang.as("目的地仓"), "DestinationCWCode_", 4);
            CusField col16 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
            col16.setWidth(3);
            StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 5);
            // Remark is editable in the grid and saved with the arrival date.
            col11.setReadonly(false);
            // 批量上传
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Import links for arrival data, removed stock and stock counts.
            sheetUrl.addUrl().setSite("TFrmTranAH.importArrivalData").setName(Lang.as("从Excel导入到货数据"));
            sheetUrl.addUrl().setSite("TFrmTranAH.importOutStockData").setName(Lang.as("从Excel导入移出库存数据"));
            sheetUrl.addUrl().setSite("TFrmTranAH.importInventoryData").setName(Lang.as("导入盘点单"));
            sheetUrl.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAH.setArrivalCustomerGrid");
            // 导出数据
            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            // The export link reuses this search's service id and key.
            sheetExport.addUrl().setSite("TFrmTranAH.exportArrival")
                    .setName(Lang.as("导出调拨到货明细"))
                    .putParam("exportKey", svr.getExportKey())
                    .putParam("service", svr.id());
            if (getClient().isPhone()) { // 手机版
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Optional columns saved under TFrmTranAH.arrival.
                gcm.loadFromMongo("TFrmTranAH.arrival",
                        items, grid.dataSet().size() > 0);
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Marks ticked lines as lost and reports the transfer documents the service creates. TBNos is
     * a comma list; each number becomes an editor link and the trailing full-width comma is cut
     * off, so AH1,AH2 becomes two links joined by one comma.
     */
    public IPage lost() {
        // 生成调拨新单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.arrival")) {
            // buff:自定义数据存贮
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg",
                        Lang.as("请先勾选需要操作的记录！"));
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }
            // 组织数据
            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Values are TBNo`It.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            // 调用本地业务服务
            ServiceSign svr = StockServices.TAppTranAH.lost.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder str = new StringBuilder();
                String strTbNos = svr.dataOut().head().getString("TBNos");
                String[] tbNos = strTbNos.split(",");
                for (String tbNo : tbNos) {
                    str.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
                }
                String tmp = str.toString().substring(0, str.toString().length() - 1);
                
                buff.setValue("msg", Lang.as("标识遗失完成！并生成调拨单：") + tmp);
            }
            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    /**
     * Closes or reopens ticked lines: opera is 2 for the close button and 0 for reopen, so
     * IsFinish_ is true only for 2.
     */
    public IPage finishArrival() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.arrival")) {
            // buff:自定义数据存贮
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg",
                        Lang.as("请先勾选需要操作的记录！"));
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }
            // 获取模式
            String mode = getRequest().getParameter("opera");
            // 组织数据
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("IsFinish_", "2".equals(mode));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            // 调用本地业务服务
            ServiceSign svr = StockServices.TAppTranAH.finishArrival.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("执行完成！"));
            }
            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    /**
     * Column customisation for the arrival grid.
     */
    public IPage setArrivalCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAH", Lang.as("库别调拨单"));
        page.addMenuPath("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        //设置返回页
        page.setOwnerPage("TFrmTranAH.arrival");
        page.setAction("TFrmTranAH.setArrivalCustomerGrid");
        page.call();
        return page;
    }

    /**
     * 从Excel导入移出库存，按已处置与已发货数量之和生成单据
     */
    public IPage importOutStockData() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        header.setPageTitle(Lang.as("导入移出库存"));

        // 构建页面内容
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // 取回上次导入的时间
        DataRow headIn = new DataRow();
        // Looks up the newest matching user-log entry of the past month to show as the last
        // import; a failed lookup ends the page with its message.
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 1);
        // The log search text is a fixed label; the entry shown is the first result.
        headIn.setValue("SearchText_", Lang.as("亚马逊移出库存"));
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (dataOut.isFail()) {
            return jspPage.setMessage(dataOut.message());
        }
        if (!dataOut.eof())
            new UIText(form).setText(String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"),
                    escapeHtml(dataOut.getString("Log_"))));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写移出库存数据后导入"));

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

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            cn.cerc.mis.excel.input.ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importOutStockData");
            imp.init(this);

            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            if ("true".equals(exportTemplate)) {
                imp.exportTemplate();
                return null;
            }

            String importFile = imp.dataSet().head().getString("importFile");
            if ("true".equals(importFile)) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    DataSet data = imp.readFileData(dataSet.current());
                    DataSet dataIn = new DataSet();
                    // The uploaded file name is sent with the rows.
                    dataIn.head().setValue("FileName_", dataSet.getString("_FileName"));
                    while (data.fetch()) {
                        // Each row counts disposed plus shipped, so 2 and 3 give 5; rows totalling
                        // zero or less are skipped.
                        double num = data.getDouble("disposed-quantity") + data.getDouble("shipped-quantity");
                        if (num > 0) {
                            dataIn.append();
                            dataIn.setValue("OrderId", data.getString("order-id"));
                            dataIn.setValue("Sku", data.getString("sku"));
                            dataIn.setValue("Num", num);
                        }
                    }
                    // getHeadOutElseThrow throws on failure, which the catch below turns into a
                    // paragraph on the form.
                    DataRow headOut = StockServices.TAppTranAH.importOutStock.callLocal(this, dataIn).getHeadOutElseThrow();
                    StringBuilder str = new StringBuilder();
                    String strTbNos = headOut.getString("TBNos");
                    String[] tbNos = strTbNos.split(",");
                    for (String tbNo : tbNos) {
                        str.append(
                                String.format("<a href='TFrmTran%s.modify?tbNo=%s'>%s</a>", tbNo.substring(0, 2), tbNo, tbNo))
                                .append("，");
                    }
                    // The trailing full-width comma is removed.
                    String tmp = str.toString().substring(0, str.toString().length() - 1);
                    new UIText(form).setText(String.format("<p>导入成功！生成单据：%s</p>", tmp));
                }
            }

        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    (err.getCol() + 1), escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Imports arrival data from one or more files; each goes through appendAH, which refuses files
     * already imported and writes a result paragraph per file. Recent matching log entries are
     * looked up first to show the last import.
     */
    public IPage importArrivalData() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        header.setPageTitle(Lang.as("从Excel导入"));

        // 构建页面内容
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 取回上次导入的时间
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 5);
        headIn.setValue("SearchText_", Lang.as("亚马逊到货数据"));
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (dataOut.isFail()) {
            return jspPage.setMessage(dataOut.message());
        }
        if (!dataOut.eof())
            new UIText(form).setText(String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"),
                    escapeHtml(dataOut.getString("Log_"))));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写到货数据后导入"));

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

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            cn.cerc.mis.excel.input.ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importArrivalData");
            imp.init(this);

            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            if ("true".equals(exportTemplate)) {
                imp.exportTemplate();
                return null;
            }

            String importFile = imp.dataSet().head().getString("importFile");
            if ("true".equals(importFile)) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Files are handled in turn; an exception from one stops the rest and is shown
                    // under the form.
                    while (dataSet.fetch()) {
                        String fileName = dataSet.getString("_FileName");
                        DataSet data = imp.readFileData(dataSet.current());
                        this.appendAH(data, form, fileName);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    (err.getCol() + 1), escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Imports stock-count sheets, one per file, through appendAE. It uses the arrival import
     * template id and only renames the downloaded template file.
     */
    public IPage importInventoryData() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        header.setPageTitle(Lang.as("导入盘点单"));

        // 构建页面内容
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写到货数据后导入"));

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

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importArrivalData");
            imp.init(this);

            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            if ("true".equals(exportTemplate)) {
                imp.getTemplate().setFileName(Lang.as("盘点单导入"));
                imp.exportTemplate();
                return null;
            }

            String importFile = imp.dataSet().head().getString("importFile");
            if ("true".equals(importFile)) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.appendAE(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    (err.getCol() + 1), escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Excel export of the arrival listing.
     */
    public IPage exportArrival() throws Exception {
        return new ExportExcelQueue(this).export("TFrmTranAH.arrival", "TFrmTranAH.exportArrival");
    }

    /**
     * Turns one arrival file into transfer documents. The file name is searched in the past
     * month's user logs and a hit throws, so the same file is not imported twice; then
     * getArrivalAHData converts the rows and appendWHList creates the documents, whose numbers
     * become links. An empty TBNos gives a plain success line.
     */
    private void appendAH(DataSet dataSet, UIForm form, String fileName)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            WorkingException, ServiceExecuteException, DataQueryException {
        // 文件名不能重复使用
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 1);
        headIn.setValue("SearchText_", fileName);
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));

        DataSet data = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (data.isFail()) {
            throw new DataQueryException(data.message());
        }
        if (!data.eof()) {
            throw new DataQueryException(String.format("此文件 %s 已导入过，不允许导入，上次导入：%s；%s", fileName,
                    data.getDatetime("AppDate_"), data.getString("Log_")));
        }

        ServiceSign svr = PdmServices.SvrPartDayTarget.getArrivalAHData.callLocal(this, dataSet);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        DataSet dataOut = svr.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("FileName_", fileName);
        // The converted rows become the body of the append request.
        dataIn.appendDataSet(dataOut);
        ServiceSign svr2 = StockServices.TAppTranAH.appendWHList.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());

        StringBuilder str = new StringBuilder();
        String strTbNos = svr2.dataOut().head().getString("TBNos");
        if (Utils.isEmpty(strTbNos)) {
            new UIText(form).setText("<p>导入成功！</p>");
            return;
        }

        String[] tbNos = strTbNos.split(",");
        for (String tbNo : tbNos)
            str.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
        String tmp = str.toString().substring(0, str.toString().length() - 1);
        new UIText(form).setText(String.format("<p>导入成功！生成调拨单：%s</p>", tmp));
    }

    /**
     * Creates one stock-count document from the rows and links to its editor; a failure throws to
     * the caller's catch.
     */
    private void appendAE(DataSet dataSet, UIForm form)
            throws Exception {
        ServiceSign svr2 = StockServices.TAppTranAE.appendInventory.callLocal(this, dataSet);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());

        String tbNo = svr2.dataOut().head().getString("TBNo_");
        String tmp = String.format("<a href='TFrmTranAE.modify?tbNo=%s'>%s</a>", tbNo, tbNo);
        new UIText(form).setText(String.format("<p>" + Lang.as("导入成功！生成盘点单：%s"), tmp));
    }

    /**
     * AJAX save from the arrival grid. An empty submission is refused; otherwise only TBNo_,
     * ArrivalDate, TBDate_ and Remark_ are copied per row before saveArrivalDate.
     */
    public void saveArrivalDate() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Refused before any service call.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), new String[]{"TBNo_", "ArrivalDate", "TBDate_", "Remark_"});
        }
        ServiceSign svr = StockServices.TAppTranAH.saveArrivalDate.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    /**
     * Same five replacements as escapeAttr, done in one pass per character so an inserted entity
     * is never escaped again; <b> becomes &lt;b&gt;. Null stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Shows the inbound request the remote warehouse service holds for this document. The target
     * warehouse needs an access record with status 2; its csm corp number is used for the remote
     * call and as the print link's service parameter.
     */
    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("入库申请单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranAH.modify"})) {

            String tbNo = page.getValue(buff, "tbNo");
            String whCode = page.getValue(buff, "TarWHCode_");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存出错，未找到调拨单号！"));
                return page;
            }

            ServiceSign svr = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The download checks that the number exists; its export key is reused on the print
            // link.
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    where -> where.eq("wh_code_", whCode).eq("status_", 2));
            if (csmEntity.isEmpty()) {
                page.setMessage(Lang.as("请先接入云仓"));
                return page;
            }
            // Remote call with a token for the warehouse's corp, searching by source number and
            // this corp.
            ServiceSign svrIw = CsmServices.SvrTranIW.searchIwByAb.callRemote(new RemoteToken(this, csmEntity.get().getCsm_corp_no_()), //
                    DataRow.of("src_no_", tbNo, "netCorpNo", getCorpNo()));
            if (svrIw.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            UIToolbar toolbar = page.getToolBar();
            DataSet dataOut = svrIw.dataOut();
            UIFormHorizontal search = page.createSearch();
            search.setId("search");
            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new CodeNameField(search, Lang.as("托管企业"), "entrust_code_").setNameField("entrustName")
                    .setReadonly(true);
            new CodeNameField(search, Lang.as("供应商"), "sup_code_").setNameField("supName")
                    .setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("数量"), "num_", 3).setReadonly(true);
            new StringField(search, Lang.as("理货费用"), "amount_", 3).setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_").setReadonly(true);
            search.setRecord(dataOut.head());
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> html.println("trPosition();"));
            // 明细部份
            UIForm acform = new UIForm(page.getDocument().getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);
            var it = new StringField(grid, Lang.as("序"), "it_", 2).setReadonly(true);
            it.setShortName("");
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col2.createText((record, html) -> {
                // Spec follows a hyphen when present, so Bolt and M6 give Bolt-M6; otherwise the
                // name stands alone.
                var spec = Utils.isEmpty(record.getString("spec_")) ? "" : new StringBuffer("-").append(record.getString("spec_")).toString();
                html.print(record.getString("desc_") + spec);
            });
            var col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3);
            var col4 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            var col5 = new DoubleField(grid, Lang.as("理货价"), "price_", 3);
            var col6 = new DoubleField(grid, Lang.as("理货费用"), "amount_", 3);
            // 申请导出
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("打印报表"));
            var url = section.addUrl();
            url.setName(Lang.as("入库申请单"));
            url.setSite("TFrmTranAH.sendIWPrint");
            // The service parameter is the csm corp number, which sendIWPrint forwards.
            url.putParam("service", csmEntity.get().getCsm_corp_no_());
            url.putParam("key", svr.getExportKey());
            url.putParam("tbNo", dataOut.head().getString("tb_no_"));
            url.putParam("status", dataOut.head().getString("status_"));
            url.putParam("type", "TranIW");
            url.putParam("class", "TExportTranIW");
            url.putParam("printClassName", "TRptTranIW");
            url.setTarget("_blank");
            //判断是否手机端，是则做特殊处理
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            return page;
        }
    }

    /**
     * Prepares FrmSendPrint for the inbound request; the report class name is the params key and
     * the type parameter its value.
     */
    public IPage sendIWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"})) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", getRequest().getParameter("service"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Extension point letting plugins add columns to the outbound request grid.
     */
    public interface Plugin_TFrmTranAH_searchOW extends Plugin {
        void searchOW_attachColumn(IHandle handle, UIComponent item);
    }

    /**
     * Shows the outbound request held by the remote warehouse service for this document. The
     * source warehouse needs an access record with status 2, or DataQueryException is thrown.
     * Number and csm corp number are kept in a separate buffer for sendOWPrint.
     */
    public IPage searchOW() throws WorkingException, DataQueryException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("查看出库申请单"));

        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.modify"});
             MemoryBuffer buffOW = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAH.searchOW"})
        ) {
            String tbNo = page.getValue(buff, "tbNo");
            String cwCode = page.getValue(buff, "SrcWHCode_");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("销售单号不能为空！"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("wh_code_", cwCode);
                where.eq("status_", 2);
            }).isEmptyThrow(() -> new DataQueryException(Lang.as("未申请接入云仓，请先申请通过后再操作！"))).dataSet();
            String corpNo = dataCsmAccess.getString("csm_corp_no_");

            buffOW.setValue("tbNo", tbNo);
            buffOW.setValue("csm_corp_no_", corpNo);

            DataRow dataRow = new DataRow();
            dataRow.setValue("origin_no_", tbNo);
            // Remote download by origin number.
            ServiceSign svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
            DataSet dataOW = svr.dataOut();
            // No outbound rows: back to the editor with a message.
            if (dataOW.eof()) {
                buff.setValue("msg", Lang.as("出库申请单号未找到，请检查数据"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // 主表
            UIFormHorizontal form = page.createSearch(buff);
            form.setRecord(dataOW.head());
            new StringField(form, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(form, Lang.as("出库申请单号"), "tb_no_").setReadonly(true);
            new CodeNameField(form, Lang.as("托管企业"), "entrust_code_").setNameField("est_name_").setReadonly(true);
            new StringField(form, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(form, Lang.as("存储仓别"), "wh_code_").setReadonly(true);
            new CodeNameField(form, Lang.as("付款客户"), "cus_code_").setNameField("cus_name_").setReadonly(true);
            new StringField(form, Lang.as("计划交期"), "out_date_").setReadonly(true);
            new StringField(form, Lang.as("管理编号"), "manage_no_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "remark_").setReadonly(true);
            new StringField(form, Lang.as("物流公司"), "logistics_").setReadonly(true);
            new StringField(form, Lang.as("物流单号"), "fast_mail_").setReadonly(true);
            new StringField(form, Lang.as("货运方式"), "freight_way_").setReadonly(true);
            new DoubleField(form.getExpender(), Lang.as("总数量"), "total_num_").setReadonly(true);
            new DoubleField(form.getExpender(), Lang.as("总金额"), "total_amount_").setReadonly(true);


            // 明细部份
            {
                UIForm acForm = new UIForm(page.getContent());
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
                it.setAlign("center");
                it.setShortName("");

                StringField col1 = new StringField(grid, Lang.as("品名规格"), "part_code_", 4);
                col1.createText((record, html) -> {
                    html.print(record.getString("Desc_") + " " + record.getString("Spec_"));
                });
                col1.setReadonly(true);

                var col2 = new DoubleField(grid, Lang.as("库存量"), "stock_", 4).setReadonly(true);
                var col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3).setReadonly(true);
                //拓展字段
                PluginFactory.getPlugins(this, Plugin_TFrmTranAH_searchOW.class)
                .forEach(item -> item.searchOW_attachColumn(this, grid));

                var col6 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4).setReadonly(true);
                var col7 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4).setReadonly(true);
                var col8 = new StringField(grid, Lang.as("出库单号"), "os_no_", 4).setReadonly(true);

                // 判断是否手机端，如果是则作出特殊显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }

            //工具栏
            var toolbar = page.getToolBar(this);
            // The export file names the remote download service and the key from that call.
            ExportFile export = new ExportFile("SvrTranOW.download", svr.getExportKey());

            // 申请导出
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印清单"));

            var url = section3.addUrl();
            url.setSite("TFrmTranAH.sendOWPrint");
            url.setName(Lang.as("出库申请单"));
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", dataOW.head().getString("tb_no_"));
            url.putParam("status", dataOW.head().getString("status_"));
            url.putParam("class", "TExportTranOW");
            url.putParam("printClassName", "TRptTranOW");
            url.putParam("type", "TranOW");

            return page;
        }
    }

    /**
     * Prepares FrmSendPrint for the outbound request; the return URL and service value come from
     * the buffer searchOW filled.
     */
    public IPage sendOWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"});
             MemoryBuffer buffOW = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAH.searchOW"})) {

            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAH.searchOW?tbNo=%s", buffOW.getString("tbNo"));
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OW.name());
            buff.setValue("tableName", "outbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");
            buff.setValue("service", buffOW.getString("csm_corp_no_"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Sign-off history for one document, opened with the TBNo parameter; script hides the page
     * header. An empty result head means there are no records.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html ->
                html.print("$('header').hide();")
        );
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入调拨单！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // 主表部份
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("调拨单单号：%s"), escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    /**
     * Records a sign-off decision for one workflow step. isAgree 0 means reject and needs a
     * remark; any other value is agreement. TB_ is the first two characters of the number, so
     * AH0001 gives AH. With signatures on, reuse needs a day count and agreement needs a
     * signature. Every path returns to the editor.
     */
    public IPage check() {
        // 取得前端传递的数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAH.class.getSimpleName() + ".modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // 流程审核结果
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "TFrmTranAH.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Delegates the tag to the base class's callDefault.
     */
    public String _call(String tag) throws Exception {
        return super.callDefault(tag);
    }

}
