/*
 * Serves the pages and actions for production material requisition documents (type BA): a
 * searchable list, a header-and-lines editor, and sub-pages that add lines from Excel, lot
 * numbers, sales orders, work plans, overdraw documents, bills of materials and substitute parts.
 * Page methods build a UICustomPage or JspPageDialog and fill it from services called through
 * callLocal. Action methods call a service, store the outcome under "msg" in a MemoryBuffer and
 * redirect to the page that shows and clears it. Buffers are keyed by user code and page URL, and
 * the modify page's buffer holds the current document number, warehouse, department and status
 * that most sub-pages read.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.sign.StockServices;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.other.StrongItem;
import java.util.HashMap;
import java.util.Map;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.stock.entity.TWHControl;
import cn.cerc.mis.core.LocalService;
import cn.cerc.ui.page.ResultMessage;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.my.forms.ui.parts.UIDialogForm;
import java.util.Optional;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.pdm.forms.CustomGridPage;
import cn.cerc.mis.print.ExportPdf;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.sign.TradeServices;
import cn.cerc.ui.vcl.UILabel;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import site.diteng.common.ord.forms.BarcodeScan;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.stock.forms.lotNo.LotNo_BA;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.sign.PdmServices;

/**
 * Production material requisition form. Prototype scope gives each request its own instance, so
 * per-request state on the form is never shared between users.
 */
//产品领料与退料
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * Injected image paths used in generated HTML: the search icon in the warehouse, process and
     * transfer dialogs, and the tick shown next to scanned quantities in scanCheck.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Hook for adding blocks to the list page's search form. execute calls it after its own blocks
     * and before loadConfig and readAll, so blocks added here are filled from the request and the
     * buffer like the built-in ones. The default adds nothing.
     */
    public static interface Plugin_TFrmTranBA extends Plugin {
        default void execute_search(IHandle handle, VuiForm search, boolean isPhone) {
        };
    }

    /**
     * Hooks for the modify page. modify_attachMenu receives the loaded document so a plugin can
     * choose links by its status; initPrintReport calls modify_attachPrint with null for both the
     * export file and the print URL, so implementations must not depend on them.
     */
    public static interface Plugin_TFrmTranBA_modify extends Plugin {

        void modify_attachPrint(UISheetUrl sheet, String tbNo, ExportFile exportPrint, String printUrl);

        void modify_attachMenu(UISheetUrl sheet, DataSet dataIn, boolean isPhone);
    }

    // 插件：在批号导入页面的表格中追加栏位
    public static interface Plugin_TFrmTranBA_importLotNo extends Plugin {

        /**
         * importLotNo calls this after its own columns and before the customer-specific grade
         * column, so a plugin column sits between the stock column and that grade column.
         */
        void importLotNo_attachColumn(DataGrid grid);
    }

    /**
     * Footer and menu hooks for the list page. execute also uses the mere presence of any
     * implementation as a switch: when one exists, it does not add its own phone scan button.
     */
    public static interface Plugin_TFrmTranBA_execute extends Plugin {

        /**
         * The default adds a scan button that opens workPlanDetailBA on the calling form. When the
         * handle is a CustomForm its id is used, otherwise the literal class name, so either way
         * the target is something like "TFrmTranBA.workPlanDetailBA".
         */
        default void execute_attachFooter(IHandle handle, UIFooter footer, boolean isPhone) {
            String frmName = "TFrmTranBA";
            if (handle instanceof CustomForm) {
                CustomForm form = (CustomForm) handle;
                frmName = form.getId();
            }
            footer.addButton(Lang.as("领料扫描"), frmName + ".workPlanDetailBA");
        }

        /**
         * Default adds no links; execute calls it after Plugins.attachMenu, so plugin links come
         * after the built-in menu entries.
         */
        default void execute_attachMenu(IHandle handle, UISheetUrl section, boolean isPhone) {
        };
    }

    /**
     * Hooks for changeNumber: changeNumber_attachField runs right after the built-in columns and
     * gets the document status (0 means the quantities are still editable), and
     * changeNumber_attachExport runs after the grid is built and gets the service result that
     * filled it.
     */
    public static interface Plugin_TFrmTranBA_changeNumber extends Plugin {
        /**
         * The ServiceSign passed here is the searchNumber call, so an export link can reuse its
         * result or export key.
         */
        void changeNumber_attachExport(UIToolbar toolbar, ServiceSign handle);

        /**
         * mode is the status read from the modify buffer, the same value that decides whether the
         * quantity columns are read-only.
         */
        void changeNumber_attachField(DataGrid grid, int mode);
    }

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(this.getName());

        // Two plugin lists are fetched once and reused below: the execute plugins for footer and
        // menu, and the search plugins for extra search blocks.
        List<Plugin_TFrmTranBA_execute> plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranBA_execute.class);
        List<Plugin_TFrmTranBA> pluginList = PluginFactory.getPlugins(this, Plugin_TFrmTranBA.class);

        // 底下工具栏
        final UIFooter footer = jspPage.getFooter();
        // Only users with the append right on this permission code get the "new document" button,
        // which starts appendStep1.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), this.getTranBAUrl("appendStep1"));
        }

        // The footer's check-all box toggles every checkbox named "items", which is the name used
        // by both the phone and PC row checkboxes below.
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("合并打印"), "javascript:mergePrint();");
        // Merging submits the list form "form2" to mergeBA, so the checked "items" values travel
        // with it.
        footer.addButton(Lang.as("合并单据"), String.format("javascript:submitForm('form2','','%s');", getTranBAUrl("mergeBA")));

        // The batch activate and cancel buttons appear only for these two corp numbers. Both post
        // form2 to batchActionOrCancel; batchActionOrCancel reads the status from its opera
        // parameter and treats "1" as activate and anything else as cancel.
        if ("222019".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
            String url = getTranBAUrl("batchActionOrCancel");
            footer.addButton(Lang.as("批量生效"), String.format("javascript:batchUpdateStatusAll('form2','1','%s');", url));
            footer.addButton(Lang.as("批量撤销"), String.format("javascript:batchUpdateStatusAll('form2','0','%s');", url));
        }
        // Built-in plugin footers are attached first and the execute plugins second, so their
        // buttons appear in that order.
        Plugins.attachFooter(this, footer, "execute");
        plugins.forEach(item -> item.execute_attachFooter(this, footer, isPhone()));
        //判断企业配置项“启用生产配方单扫描二维码进行领料、打印”为手机，且开启，则给底部添加“扫一扫”按钮
        if (this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            // 默认读取系统配置（领料工序）
            String procCode = BAOPDefaultProcCode.value(this);
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            // The scan button is added only when no execute plugin is registered, because each
            // such plugin by default adds its own scan button through execute_attachFooter.
            if (plugins.isEmpty()) {
                // 如果有扫描插件，则使用扫描插件的底层按钮
                footer.addButton(Lang.as("扫一扫"), String.format("javascript:scanQrcode('','%s','%s');", procCode, procName));
            }
        }

        // This buffer, keyed by user and form id, keeps the search values between requests and
        // carries one-shot messages from the actions that redirect back to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Hidden dialog for changing the warehouse of checked documents; its confirm button
            // hands the updataCWCode URL to client script, and updataCWCode reads the chosen code
            // from its opera parameter.
            jspPage.appendContent(html -> {
                html.println("<div id='chooseCWCode' style='display: none;'>");
                html.println("%s<input id='newCWCode' name='newCWCode'", Lang.as("仓库："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择仓库"));
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<button onclick='cwCodeSubmit(\"%s\")'>%s</button>", this.getTranBAUrl("updataCWCode"), Lang.as("确认"));
                html.println("</div>");
            });

            // Initial search values: both dates today, document number "BA*", an empty search
            // text, status "-2" and at most 500 records. readAll later replaces any of them with
            // request or buffer values.
            final DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "BA*");
            dataRow.setValue("SearchText_", "");
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action(this.getId());
            // Extra search blocks are hidden by default on phones and shown as a selectable group
            // on PC; the two clients also load different templates.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("领料单号"), "TBNo_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getCodeName(Lang.as("生产部门"), "DeptCode_", DialogConfig.showDepartmentDialog()));
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", DialogConfig.showUserDialog())).display(display);
            }
            // When the BA workflow option is on, the status field gets an extra choice "2" for
            // documents in signing. getHeadOutElseThrow makes a failing options call abort the
            // whole page with an exception instead of a message.
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                            DataRow.of("tb", TBType.BA.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(style.getString(Lang.as("派工单号"), "WKNo_"));
            search.addBlock(style.getString(Lang.as("仓别查询"), "WHCode_")
                    .dialog(DialogConfig.showPartStockDialog()))
                    .display(display);
            // Plugin blocks are added before loadConfig and readAll, so they are configured and
            // filled in the same pass as the built-in blocks.
            pluginList.forEach(item -> item.execute_search(this, search, isPhone()));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // TB_ is set after readAll so a request value cannot override it; the search service
            // therefore always looks at BA documents only.
            search.dataRow().setValue("TB_", TBType.BA.name());
            // A failing search returns the page with the message and without any list, toolbar or
            // export link.
            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm formList = new UIForm(jspPage.getContent());
            formList.setId("form2");
            // form2 starts with an empty tbNos field next to the checkboxes.
            formList.addHidden("tbNos", "");
            if (getClient().isPhone()) {
                // Phone layout: each result becomes a chunk of blocks instead of a grid row; the
                // suppliers in the blocks read the current record of dataOut while the chunk
                // iterates.
                VuiChunk chunk = new VuiChunk(formList);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // Each checkbox value is "TBNo`Status`DeptCode", for example "X1`0`D1".
                // updataCWCode and batchActionOrCancel use only the first part; mergeBA also
                // checks that the second part is "0".
                block5.slot0(chunkStyle.getCheckboxIt("items",
                        () -> String.format("%s`%s`%s", dataOut.getString("TBNo_"),
                                dataOut.getInt("Status_"), dataOut.getString("DeptCode_"))));
                block5.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(getTranBAUrl("modify"));
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block = new VuiBlock3201(chunk);
                block.slot0(chunkStyle.getString(Lang.as("领料日期"), "TBDate_"));
                block.slot1(chunkStyle.getString(Lang.as("部门名称"), "DeptName"));
                block.slot2(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("仓别"), "WHCode_"));
                block3.slot1(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));
                block3.slot2(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName"));

                // 派工单号、管理编号和备注各占一行
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    VuiBlock1101 b = new VuiBlock1101(chunk);
                    b.slot0(chunkStyle.getRowString(Lang.as("派工单号"), "WKNo_"));
                }
                VuiBlock1101 b1 = new VuiBlock1101(chunk);
                b1.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                VuiBlock1101 b2 = new VuiBlock1101(chunk);
                b2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                // 指定客户额外显示品名规格
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    VuiBlock1101 b3 = new VuiBlock1101(chunk);
                    b3.slot0(chunkStyle.getRowString(Lang.as("品名规格"), "Products"));

                }
                VuiBlock1101 b4 = new VuiBlock1101(chunk);
                // The sign-progress row prints a label before the record only when CheckRecord is
                // non-empty, so documents without signing show an empty row.
                b4.slot0(chunkStyle2.getCustomString("", "CheckRecord", () -> {
                    String checkRecord = dataOut.getString("CheckRecord");
                    return Utils.isEmpty(checkRecord) ? "" : String.format("<label>%s</label>", Lang.as("签核进度：")) + checkRecord;
                }));
            } else {
                // PC layout: a grid whose first column is the same "TBNo`Status`DeptCode" checkbox
                // used on phones, so the batch actions work on either client.
                DataGrid grid = jspPage.createGrid(formList, dataOut);
                final AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getInt("Status_"), record.getString("DeptCode_"));
                });
                new ItField(grid);

                final TBNoField col1 = new TBNoField(grid, Lang.as("领料单号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite(getTranBAUrl("modify"));
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("领料日期"), "TBDate_");
                final StringField col3 = new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                ((AbstractField) col3).setAlign("center");
                new DoubleField(grid, Lang.as("总数量"), "TNum_", 4);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 12);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                final DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                final StringField col8 = new StringField(grid, Lang.as("仓别"), "WHCode_", 4);
                final UserField col11 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                final UserField col12 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                // The work-order column appears for the customer-specific plugin or for this one
                // corp number.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ||
                        "224005".equals(this.getCorpNo())) {
                    new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
                }

                AbstractGridLine line1 = grid.getLine(1);
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line1, "", "blank");
                // 指定客户显示品名规格，签核进度移到第二行
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    new StringField(line1, Lang.as("品名规格"), "Products");

                    new StringField(line2, "", "blank");
                    new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                } else {
                    new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Update time, warehouse and the two user columns are handed to GridColumnsManager
                // together with whether the result has rows; the saved layout is keyed by this
                // form's id, the same owner that setExecuteCustomGrid edits.
                List<AbstractField> items = new ArrayList<AbstractField>();
                items.add(col7);
                items.add(col8);
                items.add(col11);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(this.getId(), items, grid.dataSet().size() > 0);

                // 有签核进度则显示到表格，没有则不显示
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("生产物料的领用登记，查询、打印"));

            // 菜单设项
            final UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Menu links to the related production order, finished-goods receipt and production
            // report forms.
            UrlRecord url = sheetUrl.addUrl();
            url.setName(Lang.as("生产订单"));
            url.setSite("TFrmTranMK");

            UrlRecord url2 = sheetUrl.addUrl();
            url2.setName(Lang.as("完工入库单"));
            url2.setSite("TFrmTranAD");

            UrlRecord url3 = sheetUrl.addUrl();
            url3.setName(Lang.as("生产报工单"));
            url3.setSite("TFrmBOMDayProduce");
            // The grid layout page is offered only on PC, because only the PC branch builds a grid
            // whose columns it can change.
            if (!this.getClient().isPhone()) {
                UrlRecord url4 = sheetUrl.addUrl();
                url4.setName(Lang.as("表格自定义"));
                url4.setSite(getTranBAUrl("setExecuteCustomGrid"));
            }

            // Built-in plugin menus are attached before the execute plugins' menus.
            Plugins.attachMenu(this, sheetUrl, "execute");
            plugins.forEach(item -> item.execute_attachMenu(this, sheetUrl, isPhone()));

            // 导出设项
            final UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            // The Excel export link carries the search service id and the export key returned by
            // this search, so batchExportExcel can export the same result set.
            UrlRecord url10 = sheetExport.addUrl();
            url10.setName(Lang.as("导出Excel"));
            url10.setSite(this.getTranBAUrl("batchExportExcel"));
            url10.putParam("service", ManufactureServices.TAppTranBA.searchExportData.id());
            url10.putParam("exportKey", svr.getExportKey());

            // The message is shown once and then cleared, so a refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /*
        修改仓别
     */
    public IPage updataCWCode() {
        // Changes the warehouse of every checked document. The new code arrives in the opera
        // parameter and each checkbox value contributes its first part, the document number. Both
        // errors and the result go to the list buffer before redirecting back to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            String[] items = getRequest().getParameterValues("items");
            String cwCode = getRequest().getParameter("opera");
            // The empty warehouse check comes before the empty selection check, so with neither
            // given the user is told to choose a warehouse first.
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", Lang.as("请选择仓别"));
                return new RedirectPage(this, getId());
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要修改仓别的单据"));
                return new RedirectPage(this, getId());
            }
            // The head carries the single new warehouse code; one row per checked document carries
            // its number.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("newCWCode", cwCode);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.updateCWCode.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("仓别修改成功！"));
            }
            return new RedirectPage(this, getId());
        }
    }

	/**
	 * 将选取的多张领料单进行合并
	 */
	public IPage mergeBA() {
		// Merges the checked draft documents into one through the mergeBA service; the new number
		// comes back in the head field "tbNo" and is shown in the list message.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
			String[] items = getRequest().getParameterValues("items");
			if (items == null || items.length == 0) {
				buff.setValue("msg", Lang.as("请先勾需要合并的单据"));
				return new RedirectPage(this, getId());
			}

			// 检查单据状态，如果生效了，或者作废了，则不能合并
			DataSet dataIn = new DataSet();
			// The status is the second part of each checkbox value; the first document whose
			// status is not "0" stops the whole request, so no merge is sent unless every checked
			// document is a draft.
			for (String item : items) {
				// 其中的 TB No
				String[] arr = item.split("`");
				// 只能合并新单据
				if (!"0".equals(arr[1])) {
					buff.setValue("msg", Lang.as("生效或作废的单据不能合并"));
					return new RedirectPage(this, getId());
				}
				dataIn.append();
				dataIn.setValue("TBNo_", arr[0]);
			}

			ServiceSign svr = ManufactureServices.TAppTranBA.mergeBA.callLocal(this, dataIn);
			if (svr.isFail()) {
				buff.setValue("msg", svr.dataOut().message());
			} else {
				String tbNo = svr.dataOut().head().getString("tbNo");
				buff.setValue("msg", String.format(Lang.as("合并领料单成功,单号为 %s"), tbNo));
			}
			return new RedirectPage(this, getId());
		}
	}

	/**
	 * 根据Excel单据中的货号与数量，向领料单中添加商品
	 */
	public IPage importExcel() {
		// Shows an upload form and also handles its own submissions. ImportExcel reads the
		// request, and the head flags exportTemplate and importFile, set by the two buttons,
		// decide whether to send the template, import the file or just show the form.
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu(getId(), getName());
		header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
		header.setPageTitle(Lang.as("从Excel导入"));

		// 单据主体部分
		UIForm form = new UIForm(jspPage.getDocument().getContent());
		form.setCssClass("importExeclForm");
		form.setEnctype("multipart/form-data");
		form.addHidden("target1", "import template");
		form.addHidden("target2", "import template");
		// The document number is carried as a hidden field so the upload request still knows which
		// document to add to.
		form.addHidden("tbNo", getRequest().getParameter("tbNo"));

		new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
		new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("注：导入领料单一次不能超过500笔"));
		UITextBox input = new UITextBox(form);
		input.setType("file");
		input.setId("file1");
		input.setName("file1");

		// The two buttons have no grid; setData("true") is the value that later shows up as
		// exportTemplate or importFile in the ImportExcel head.
		ButtonField btn1 = new ButtonField(null, null, null);
		btn1.setOwner(form);
		btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

		ButtonField btn2 = new ButtonField(null, null, null);
		btn2.setOwner(form);
		btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

		jspPage.addScriptCode(html -> {
			html.print("$('button[name=%s]').click(function(){", btn2.getId());
			html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
			html.print("});");
		});

		UIGroupBox box2 = new UIGroupBox(form);
		new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

		// Every exception is caught and shown on the same page, so a bad row aborts the import
		// with a message instead of an error page.
		try {
			ImportExcel imp = new ImportExcel(getRequest(), getResponse());
			// 设置读取模板文件
			imp.setTemplateId(TFrmTranBA.class.getSimpleName() + ".importExcel");
			imp.init(this);
			if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
				// The template is written straight to the response, so returning null tells the
				// framework not to render a page.
				imp.exportTemplate();
				return null;
			}

			String tbNo = getRequest().getParameter("tbNo");
			if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
				return jspPage;
			}
			DataSet dataSet = imp.dataSet();
			// An empty dataset means the import button was pressed without a file.
			if (dataSet.eof()) { // 防止导入文件之前没有勾选导入文件
				jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
				return jspPage;
			}
			// Each entry in the dataset is an uploaded file; its rows are read and added to the
			// document one file at a time, each through its own excelAppend call.
			while (dataSet.fetch()) {
				DataSet data = imp.readFileData(dataSet.current());
				this.excelAppend(data, tbNo);
			}
			// On success the user returns to the modify page of the same document.
			return new RedirectPage(this, this.getTranBAUrl("modify")).put("tbNo", tbNo);
		} catch (ColumnValidateException err) {
			// getCol is zero-based, hence the +1: an error in the first column is reported as
			// column 1.
			new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"),
					err.getRow(), err.getCol() + 1, err.getMessage())));
			return jspPage;
		} catch (Exception e) {
			new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
			return jspPage;
		}
	}

	private void excelAppend(DataSet data, String tbNo) throws WorkingException, DataValidateException, DataQueryException {
		// Adds the rows of one Excel sheet to a document. Lookups use the warehouse held in the
		// modify buffer. All changes stay in the opened record until obj.modify, so any exception
		// in the loop leaves the stored document unchanged. Rows for a part already on the
		// document add to that line's quantity instead of creating a new line.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				getTranBAUrl("modify")); TranBARecord obj = new TranBARecord(this)) {
			DataSet dsBA = obj.open(tbNo);
			// With line-level warehouses on, each new line takes the warehouse returned by the
			// product lookup; otherwise it takes the header warehouse.
			boolean cwctrl = EnableTranDetailCW.isOn(this);// true 即為啟用倉別加細資料
			while (data.fetch()) {
				String partCode = data.getString("PartCode_");
				double num = data.getDouble("Num_");
				// Zero or negative quantities reject the whole import rather than being skipped.
				if (num <= 0) {
					throw new DataValidateException(Lang.as("Excel中存在的数量小于或等于0的商品，不允许导入！"));
				}
				String remark = data.getString("Remark_");
				ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
						DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
				if (svr1.isFail()) {
					throw new WorkingException(svr1.message());
				}
				DataSet set = svr1.dataOut();
				if (set.eof()) {
					throw new DataQueryException(
							String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
				}
				// Products with Classify_ 1 are refused.
				if (set.getInt("Classify_") == 1) {
					throw new DataValidateException(
							String.format(Lang.as("商品 %s 为型号商品，不允许导入！"), partCode));
				}
				// locate moves the cursor to the existing line, so the following setValue calls
				// act on it; for a new part, append moves the cursor to the new line instead.
				if (dsBA.locate("PartCode_", partCode)) {
					dsBA.setValue("Num_", dsBA.getDouble("Num_") + num);
				} else {
					dsBA.append();
					// Stock_ from the lookup is stored as CurStock_ on the line; the other six
					// fields keep their names.
					dsBA.copyRecord(set.current(),
							new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_" },
							new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_" });

					dsBA.setValue("Num_", num);
					dsBA.setValue("Remark_", remark);
					dsBA.setValue("SpareNum_", 0);
					dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
					// It_ takes the record number reached after append, so with three existing
					// lines the new one gets 4.
					dsBA.setValue("It_", dsBA.recNo());
					dsBA.setValue("TBNo_", tbNo);
					dsBA.setValue("PartCode_", partCode);
					if (cwctrl) {
						dsBA.setValue("CWCode_", set.getString("CWCode_"));
					} else {
						dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));
					}
					dsBA.setValue("CostUP_", 0);
					dsBA.setValue("Final_", false);
					// A zero pack rate is set to 1 so that Num1_ below never divides by zero.
					if (dsBA.getDouble("Rate1_") == 0)
						dsBA.setValue("Rate1_", 1);
				}
				// Both derived values are recomputed for new and merged lines alike: Num_ 24 with
				// Rate1_ 12 gives Num1_ 2, and OriUP_ 1.5 gives OriAmount_ 36.
				dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
				dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
			}
			if (!obj.modify()) {
				throw new WorkingException(obj.getMessage());
			}
			buff.setValue("msg", Lang.as("添加成功！"));
			// After saving, the shopping badge for this document is updated with its line count.
			Application.getBean(this, ShoppingImpl.class).write(TBType.BA, tbNo, dsBA.size());
		}
	}

    public IPage modify() throws WorkingException, DataValidateException {
        // Builds the document editor by subclassing CustomModifyDocument; build.execute calls the
        // overridden hooks to lay out the header, lines, footer, menus and prints. The service
        // names set on build just before execute tell it how to load, save and change status, and
        // a hidden sign-remark dialog is appended afterwards.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.setPageTitle(Lang.as("修改"));
        // Corporate options are read once here and captured by the hooks below.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        final List<Plugin_TFrmTranBA_modify> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmTranBA_modify.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal form) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                // The document status is passed to the page script, which decides from it whether
                // the page is editable; the auto-save interval comes from a user option.
                int status = form.current().getInt("Status_");

                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));

                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal form) {
                // The status is kept as a hidden header field.
                new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);
                {
                    StringField field = new StringField(form, Lang.as("领料单号"), "TBNo_");
                    field.setReadonly(true);
                }
                {
                    DateField field = new DateField(form, Lang.as("单据日期"), "TBDate_");
                    field.setDialog(DialogConfig.showDateDialog());
                    field.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                    field.setRequired(true);
                }
                {
                    CodeNameField field = new CodeNameField(form, Lang.as("出库类别"), "RDCode_");
                    field.setNameField("RDName_");
                    field.setDialog("showReceiveDispatchDialog", "1");
                }
                // 领料部门
                {
                    // The department is fixed when the document is created through SelectDeptInfo
                    // and appendHead, so it is read-only here.
                    CodeNameField field = new CodeNameField(form, Lang.as("领料部门"),
                            "DeptCode_");
                    field.setNameField("DeptName").setDialog("showDepartmentDialog")
                            .setReadonly(true);
                }
                // 领料线别
                {
                    CodeNameField field = new CodeNameField(form, Lang.as("领料线别"), "LineCode_");
                    field.setNameField("LineName_").setDialog(DialogConfig.showDepartmentDialog())
                            .setReadonly(true);
                }
                // 仓管员
                {
                    CodeNameField field = new CodeNameField(form, Lang.as("仓管员"),
                            "ManageCode_");
                    field.setNameField("ManageName_");
                    field.setReadonly(true);
                }
                // 发货仓别
                {
                    StringField field = new StringField(form, Lang.as("发货仓别"), "WHCode_");
                    field.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                }
                // 管理编号
                new StringField(form, Lang.as("管理编号"), "ManageNo_");
                // 备注
                new StringField(form, Lang.as("备注"), "Remark_");
                new UserField(form, Lang.as("更新人员"), "UpdateUser_", "UpdateName")
                        .setReadonly(true);
                new UserField(form, Lang.as("建档人员"), "AppUser_", "AppName")
                        .setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");

                // An untitled column carries CorpNo_ in each row.
                new StringField(grid, "corpNo", "CorpNo_");
                // 品号
                StringField col14 = new StringField(grid, Lang.as("商品编号"),
                        "PartCode_", 4);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"),
                        "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                // The pack-unit column exists only with multi-unit pricing on; otherwise col stays
                // null and the phone layout skips it.
                StringField col = null;
                if (multiQuote)
                    col = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 4);

                StringField col15 = new StringField(grid, Lang.as("仓管员代码"),
                        "ManageCode_", 0);
                StringField col16 = new StringField(grid, Lang.as("仓管员"),
                        "ManageName_", 5);
                // 仓别
                StringField col3 = null;
                // The warehouse column is visible only on PC with line warehouses on. It is
                // editable only when warehouse control is set per line and the document is a
                // draft; in every other case it becomes a zero-width column and the warehouse
                // keeper's name is hidden as well.
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    var isEnable = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                    col3.setOnclick("selectCWCode(this)");
                    // The editor also carries PartCode_, which selectCWCode needs to offer
                    // warehouses for that part.
                    col3.getEditor().getDataField().add("PartCode_");
                    col3.setReadonly(!isEnable);
                } else {
                    col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 0);
                    col16.setWidth(0);
                }

                DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);

                DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                // The package count is editable only in draft and only when package input is on;
                // the plain quantity only in draft.
                col6.setReadonly(status != 0 || !showNum1);

                DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);

                StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_",
                        6);
                // For this corp number the order number links to takeDetail, and extra columns
                // show the total requirement and the amount already taken.
                if ("194005".equals(this.getCorpNo())) {
                    col8.createUrl((dataRow, url) -> {
                        url.setSite(getTranBAUrl("takeDetail"));
                        url.putParam("ordNo", dataRow.getString("OrdNo_"));
                        url.putParam("tbNo", dataRow.getString("TBNo_"));
                    });
                    {
                        var fdNeedNum = new DoubleField(grid, Lang.as("总需求"), "NeedNum_");
                        fdNeedNum.createText((dataRow, html) -> {
                            // The requirement is printed in red when already taken plus this line
                            // exceed it: taken 8 plus 5 against a need of 10 is 13, so it turns
                            // red.
                            if (dataRow.getDouble("TakeNum_") + dataRow.getDouble("Num_") > dataRow.getDouble("NeedNum_")) {
                                html.print("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                                        Utils.formatFloat("#.####", dataRow.getDouble("NeedNum_")));
                            } else {
                                html.print(Utils.formatFloat("#.####", dataRow.getDouble("NeedNum_")));
                            }
                        });
                    }
                    new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
                }
                DoubleField col10 = null;
                DoubleField col11 = null;
                DoubleField col12 = null;
                DoubleField col13 = null;
                // Axle, weight, length and need columns exist only for these two plugins; for
                // anyone else the fields stay null.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                        || PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    col10 = new DoubleField(grid, Lang.as("轴数"),
                            "AxleNum_");// 轴数
                    col11 = new DoubleField(grid, Lang.as("单重"),
                            "SingleWeight_");// 单重
                    col12 = new DoubleField(grid, Lang.as("单长"),
                            "SingleLength_");// 单长
                    col13 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_");// 需求数量
                }

                StringField col9 = null;
                // The order line number is shown only when requisition by order picking is off.
                if (!isBAop) {
                    col9 = new StringField(grid, Lang.as("序"), "OrdIt_", 3);
                }
                OperaField opera = new OperaField(grid);
                opera.setField("opera").setName(Lang.as("查看"));
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((dataRow, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
                });

                // 备注
                new StringField(grid.getLine(1), "", "").createText((dataRow, html) -> {
                });
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2)
                        .setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phone layout: the merged first line holds sequence, description, view and, in
                // draft, delete; the other fields follow in small tables.
                if (TFrmTranBA.this.getClient().isPhone()) {
                    // 合并生成手机版行
                    if (status == 0)
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    else
                        grid.addLine().addItem(it, col1);
                    // 手机版仓别
                    if (col3 != null) {
                        // col3 is assigned twice above, so it is not effectively final and cannot
                        // be used inside the lambda; this final copy can.
                        final AbstractField col3_phone = col3;
                        col3.createText((dataRow, html) -> {
                            // Each value goes through escapeAttr because it lands inside a quoted
                            // attribute; the id combines the field name and the record number, and
                            // the corp number is handed to onGridEdit_phone.
                            String input = "<input id='%s' type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input,
                                    col3_phone.getField() + dataRow.dataSet().recNo(),
                                    col3_phone.getField(),
                                    escapeAttr(dataRow.getString(col3_phone.getField())),
                                    escapeAttr(dataRow.getString("PartCode_")),
                                    getCorpNo());
                        });
                    }
                    // 手机版件数
                    var col6_phone = col6;
                    col6.createText((dataRow, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input,
                                col6_phone.getField(),
                                escapeAttr(dataRow.getString(col6_phone.getField())),
                                getCorpNo());
                    });

                    // 手机版数量
                    var col7_phone = col7;
                    col7.createText((dataRow, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        // data-num_ carries It_, Rate1_ and Remark_ as JSON; the JSON contains
                        // double quotes, which escapeAttr turns into entities so the single-quoted
                        // attribute stays intact.
                        Map<String, String> info = new HashMap<>();
                        info.put("It_", dataRow.getString("It_"));
                        info.put("Rate1_", dataRow.getString("Rate1_"));
                        info.put("Remark_", dataRow.getString("Remark_"));
                        html.println(input,
                                col7_phone.getField(),
                                escapeAttr(dataRow.getString(col7_phone.getField())),
                                escapeAttr(JsonTool.toJson(info)),
                                getCorpNo());
                    });

                    grid.addLine().addItem(col2, col3).setTable(true);
                    if (multiQuote)
                        grid.addLine().addItem(col).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                    // Only this plugin gets the axle, weight, length and need rows on phones,
                    // although the columns also exist for the second plugin.
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 江山轴类行
                        grid.addLine().addItem(col10, col11).setTable(true); // 轴数,单重
                        grid.addLine().addItem(col12, col13).setTable(true); // 长度,数量
                    }
                } else {
                    // On PC a record's remark line is shown only when the remark is non-empty.
                    grid.setBeforeOutput((line) -> line
                            .setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    ArrayList<AbstractField> items = new ArrayList<>();
                    items.add(col14);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Column layouts for the lines are keyed by the modify URL, the owner that
                    // setCustomGrid edits; the last argument says whether the document is a draft.
                    gcm.loadFromMongo(getTranBAUrl("modify"), items, status == 0);
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet ds) {
                if (status == 0) {// 在修改状态下可用
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
                    boolean isOrderToBA = BAOrderPicking.isOn(this); // 是否从订单导入领料单
                    if (ps.isAppend()) {
                        // The query string is folded into the function code, giving
                        // "formId.selectProduct?tbNo=…" for the current document.
                        footer.addButton(Lang.as("增加"),
                                getTranBAUrl("selectProduct?tbNo=" + dataOut().head().getString("TBNo_")));
                        if (!isOrderToBA) {
                            footer.addButton(Lang.as("选择派工单"), getTranBAUrl("searchProPlan"));
                        } else {
                            footer.addButton(Lang.as("选择订单"), getTranBAUrl("searchODToBA"));
                        }
                        // 手机版追加扫一扫
                        if (TFrmTranBA.this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                            String procCode = BAOPDefaultProcCode.value(this);
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            String tbNo = dataOut().head().getString("TBNo_");
                            footer.addButton(Lang.as("扫一扫"), String.format("javascript:scanQrcode('%s','%s','%s');", tbNo, procCode, procName));
                        }
                    }
                }
                footer.addButton(Lang.as("更新库存"), getTranBAUrl("updateStock"));
                // flowIt comes from the request that opened the page, so workflow buttons only
                // know the step when the link included it.
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null,
                            getTranBAUrl("check"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                var help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("维护领料单"));
            }

            @Override
            public void initDataTotal(UISheetLine sheetLine, DataSet dataOut) {
                // Sums Num_ over all lines for the total shown above the grid; first() resets the
                // fetch cursor so the loop starts from the first line whatever an earlier pass
                // left behind.
                double totalNum = 0;
                for (dataOut.first(); dataOut.fetch(); ) {
                    totalNum = totalNum + dataOut.getDouble("Num_");
                }
                new StrongItem(sheetLine).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");// 状态
                String tbNo = dataOut.head().getString("TBNo_");
                UISheetUrl sheet = new UISheetUrl(toolbar);
                if (status == 0) {
                    UrlRecord url = sheet.addUrl();
                    url.setName(Lang.as("按类别及品名规格排序"));
                    url.setSite(getTranBAUrl("setSortByClassDesc"));
                    // 增加批号商品
                    sheet.addUrl().setName(Lang.as("增加批号商品")).setSite(getTranBAUrl("importLotNo")).putParam("tbNo", tbNo);
                    // Excel 导入
                    sheet.addUrl().setName(Lang.as("从Excel导入")).setSite(getTranBAUrl("importExcel")).putParam("tbNo", tbNo);
                    // 拆单
                    sheet.addUrl().setName(Lang.as("拆单")).setSite(getTranBAUrl("splitTranBA")).putParam("tbNo", tbNo);
                    // 导入超领单
                    sheet.addUrl().setName(Lang.as("导入超领单")).setSite(getTranBAUrl("searchEONo"));
                    // 插入扩展应用菜单
                    Plugins.attachMenu(form, sheet, "modify", TFrmTranBA.this.getClient().isPhone());
                    // 从产品材料清单添加
                    sheet.addUrl().setName(Lang.as("从产品材料清单添加")).setSite(getTranBAUrl("importMaterialsBill")).putParam("tbNo", tbNo);
                }
                if (!TFrmTranBA.this.isPhone()) {
                    sheet.addUrl().setName(Lang.as("生成调拨单")).setSite(getTranBAUrl("transferOrder"));
                }
                // 选择批号
                if (status != -1) {
                    sheet.addUrl()
                            .setName(Lang.as("选择批号"))
                            .setSite(getTranBAUrl("modifySelectLotNo"))
                            .putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status));
                }

                if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                    sheet.addUrl()
                            .setSite(getTranBAUrl("scanLotNo"))
                            .setName(Lang.as("批号扫描"));
                }
                // Plugins see the whole loaded document and the client type.
                pluginsList.forEach(item -> item.modify_attachMenu(sheet, dataOut, TFrmTranBA.this.isPhone()));

                //输入领料数量
                if (status > -1 && (PluginFactory.enabled(this, CustomerList.OEM_214021.class)
                        || PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))) {
                    sheet.addUrl()
                            .setSite(getTranBAUrl("changeNumber"))
                            .setName(Lang.as("调整领料数量"));
                }

                if (status == 2) {
                    UrlRecord site = sheet.addUrl();
                    site.setName(Lang.as("查看签核记录"));
                    site.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }

                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // For status 1 and users allowed to enter accounting data, a document with no
                // voucher in head field "section" gets a link to its source records; otherwise a
                // link to the voucher, whose number is the section with "-1" appended, so "V9"
                // becomes "V9-1".
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("section");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        var url = FinanceTools2.FrmSourceRecordsUrl(TBType.BA.name(), tbNo, tbDate, tbDate);
                        sheet.addUrl(url);
                    } else {
                        UrlRecord url = sheet.addUrl();
                        url.setName(Lang.as("查看会计凭证"));
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", String.format("%s-1", accNo));
                        url.setTarget("TFrmAccBook.modify");
                    }
                }
                sheet.addUrl().setName(Lang.as("表格自定义")).setSite(getTranBAUrl("setCustomGrid"));
                sheet.addUrl().setName(Lang.as("从订单导入")).setSite(getTranBAUrl("searchODToBA"));
            }

            @Override
            public void initExportFile(UISheetExportUrl toolbar, DataRow head, String tbNo,
                    ExportFile exportFile) {
                // Only this plugin gets the Excel export of the document, which uses the download
                // service and key set up by CustomModifyDocument.
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    toolbar.addUrl()
                            .setSite(getTranBAUrl("exportExcel"))
                            .setName(Lang.as("导出领料单"))
                            .putParam("service", getServiceDownload())
                            .putParam("exportKey", getServiceDownloadExportKey());
                }
            }

            @Override
            public void initPrintReport(UISheetUrl sheet, DataRow head, String tbNo,
                    ExportFile exportFile) {
                String status = head.getString("Status_");
                {
                    UrlRecord url = sheet.addUrl();
                    url.setName(Lang.as("生产领料单"));
                    url.setSite(getTranBAUrl("sendPrint"));
                    url.putParam("service", exportFile.getService());
                    url.putParam("key", exportFile.getKey());
                    url.putParam("status", status);
                    url.putParam("tbNo", tbNo);
                    // 打印
                    url.putParam("class", "TExportTranBA");
                    url.putParam("printClassName", "TRptTranBA");
                    url.putParam("type", "TranBA");
                }
                {
                    // 领料单汇总
                    UrlRecord url = sheet.addUrl();
                    url.setName(Lang.as("领料单汇总"));
                    url.setSite(getTranBAUrl("sendPrint"));
                    url.putParam("service", exportFile.getService());
                    url.putParam("key", exportFile.getKey());
                    url.putParam("tbNo", tbNo);
                    url.putParam("status", status);
                    // 打印
                    url.putParam("class", "TExportTranBA");
                    url.putParam("printClassName", "TRptTranBASum");
                    url.putParam("type", "sum");
                }

                // Plugins are given null in place of the export file and print URL.
                pluginsList.forEach(item -> item.modify_attachPrint(sheet, tbNo, null, null));

                Plugins.attachPrint(getForm(), sheet, tbNo, null, null, "modify");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write((ITBConfig) (Object) TBType.BA, tbNo, dataOut.size());
                } else {
                    shop.delete((ITBConfig) (Object) TBType.BA, tbNo);
                }

                buff.setValue("deptCode", head.getString("DeptCode_"));
                buff.setValue("deptName", head.getString("DeptName"));
                buff.setValue("status", status);
            }
        };
        // These service ids must be set before execute, which uses them to load, save and change
        // the status of the document.
        build.setFormId(this.getId());
        build.setFormName(Lang.as("领料单"));
        build.setServiceDownload("TAppTranBA.download");
        build.setServiceModify("TAppTranBA_modify");
        build.setServiceUpdateStatus("TAppTranBA.update_status");
        build.setServiceWorkFlowStatus("TAppTranBA.updateFlowH_B");
        build.execute();

        // Hidden dialog for the sign remark; its confirm button hands the check URL to
        // submitCheck, which is defined in the page scripts.
        jspPage.appendContent(html -> {
            // 签核区域
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            // 生成 备注区域：
            html.println("<div style='margin-top: 2em;'>");
            html.println("%s<input id='checkRemark' name='checkRemark'",
                    Lang.as("签核备注："));
            html.println("placeholder='%s' />",
                    Lang.as("在此输入签核备注"));
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            // 子元素 p
            html.println("<p style='color:red;' id='checkMsg'></p>");
            // 子元素 button
            html.println("<button onclick='submitCheck(\"%s\")'>%s</button>",
                    getTranBAUrl("check"), Lang.as("确认"));
            html.println("</div>");
            html.println("</div>");
        });

        return jspPage;
    }

    /**
     * Escapes a value for a single- or double-quoted HTML attribute; null becomes "". The "&"
     * replacement must run first, or the entities added by the later replacements would be escaped
     * again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String escapeAttr(String value) {
        if (value == null)
            return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Queues an export of the document's lines, with the head flag "export" set; the plugin link
     * built in initExportFile points here.
     */
    public IPage exportExcel() throws WorkingException {
        // 将查询的所有明细转成excel
        return new ExportExcelQueue(this)
                .headIn("export", "export")
                .export("TFrmTranBA", getTranBAUrl("exportExcel"));
    }

    public IPage importLotNo() {
        // Lists stock lots that can be added to the document. Search values persist in this page's
        // buffer, while the warehouse comes from the modify buffer and overrides whatever the
        // search form holds. The import button hands the checked lots to importLotNo_BA.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("增加批号商品"));

        List<Plugin_TFrmTranBA_importLotNo> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranBA_importLotNo.class);

        // Two buffers stay open together: this page's own for search values and messages, and the
        // modify page's for the warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("importLotNo"))) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','%s');", escapeJsString(tbNo), getTranBAUrl("importLotNo_BA")));
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(getTranBAUrl("importLotNo")).buffer(buff).dataRow(dataIn).strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("批号搜索"), "LotNo_")));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    search.addBlock(formStyle.getString(Lang.as("等级"), "Reject_")
                            .toMap("", Lang.as("所有等级")).toMap("1", Lang.as("合格")).toMap("2", Lang.as("让步接收")).toMap("3", Lang.as("不合格")).toMap("4", Lang.as("废品")));
                }
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(new String[]{DialogConfig.showProductClassDialog()}).placeholder(Lang.as("请点击选择大类")).readonly(true));
                search.addBlock(formStyle.getBoolean(Lang.as("批号库存不等于零"), "Stock")).display(display);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                // The hidden warehouse and document fields are preset on the data row before
                // loadConfig and readAll.
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                search.loadConfig(this);

                search.readAll(getRequest(), "submit");
                // CWCode_ is set after readAll so the search always uses the document's warehouse.
                search.dataRow().setValue("CWCode_", cwCode);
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
                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // Checkbox value "PartCode`LotNo`Warehouse", which importLotNo_BA splits back
                    // into those three parts in that order.
                    html.print("<input type=\"checkbox\" id=\"tbNos\"" + " name=\"tbNos\" value=\"%s`%s`%s\"/>", record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });
                ItField it = new ItField(grid);
                StringField brandField = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField partCodeField = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField descSpecField = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descSpecField.setShortName("");
                StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField lotNoField = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField stockField = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                pluginsList.forEach(item -> {
                    item.importLotNo_attachColumn(grid);
                });

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField rejectField = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;
                    rejectField = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    rejectField.setAlign("center");
                    // Grade codes 1 to 4 are shown by name; any other value prints a blank.
                    rejectField.createText((record, html) -> {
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
                    // On PC the cause line is shown only for records with a cause, and its second
                    // cell spans the rest of the master columns.
                    if (!this.getClient().isPhone()) {
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // Phone layout: checkbox, sequence and description first, then small tables.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, descSpecField);
                    grid.addLine().addItem(brandField, partCodeField).setTable(true);
                    grid.addLine().addItem(unitField, lotNoField).setTable(true);
                    grid.addLine().addItem(stockField).setTable(true);
                }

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

    public IPage importLotNo_BA() {
        // Adds the checked lots to the document in one save. Each lot is looked up again by part,
        // lot and warehouse; a lot already on the document adds 1 to its line, and a new lot
        // becomes a line with quantity 1. A failing lookup returns before obj.modify, so nothing
        // from that request is saved. Messages go to the importLotNo buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("importLotNo"))) {
            try (TranBARecord obj = new TranBARecord(this)) {
                StringBuffer msg = new StringBuffer();
                String[] items = getRequest().getParameterValues("tbNos");
                // The document number arrives in the opera parameter, which importLotNo's import
                // button supplies.
                String tbNo = getRequest().getParameter("opera");
                DataSet dataBA = obj.open(tbNo);
                DataRow headBA = dataBA.head();
                // One DataRow is reused for every lookup; all three keys are overwritten on each
                // pass.
                DataRow dataIn = new DataRow();
                if (items != null && items.length != 0) {
                    for (String item : items) {
                        String[] arr = item.split("`");
                        String partCode = arr[0];
                        String lotNo = arr[1];
                        String cwCode = arr[2];
                        dataIn.setValue("PartCode_", partCode);
                        dataIn.setValue("LotNo_", lotNo);
                        dataIn.setValue("CWCode_", cwCode);
                        ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.dataOut().message());
                            return new RedirectPage(this, getTranBAUrl("importLotNo")).put("tbNo", tbNo).put("cwCode", cwCode);
                        }

                        DataSet dataSet = svr.dataOut();
                        // The composite key "PartCode_;LotNo_" matches the same part only when the
                        // lot also matches, so two lots of one part become two lines.
                        if (!dataBA.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            // 未找到时，新增一条记录
                            dataBA.append();
                            // Fields are renamed while copying: Code_ to PartCode_, Stock to
                            // CurStock_, the lot's document number to SrcNo_, InUP_ to OriUP_ and
                            // BoxNum_ to Rate1_.
                            dataBA.copyRecord(dataSet.current(), new String[]{"Code_", "Desc_", "Spec_",
                                    "Unit_", "UPControl_", "Stock", "Remark_", "CostUP_", "LotNo_", "TBNo_", "InUP_", "BoxNum_"},
                                    new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_",
                                            "CurStock_", "Remark_", "CostUP_", "LotNo_", "SrcNo_", "OriUP_", "Rate1_"});
                            dataBA.setValue("It_", dataBA.recNo());
                            dataBA.setValue("SpareNum_", 0);
                            dataBA.setValue("CWCode_", cwCode);
                            dataBA.setValue("Remark_", "");
                            dataBA.setValue("Final_", false);
                            // A new lot line starts at 1, and each later selection of the same lot
                            // adds 1: choosing it in two submissions gives 2.
                            dataBA.setValue("Num_", 1);
                            // A zero pack size is replaced by 1 so the division below is always
                            // defined.
                            if (dataBA.getDouble("Rate1_") == 0)
                                dataBA.setValue("Rate1_", 1);
                        } else
                            // 找到时，数量加1
                            dataBA.setValue("Num_", dataBA.getDouble("Num_") + 1);
                        // 增加后，重算金额
                        dataBA.setValue("Num1_", dataBA.getDouble("Num_") / dataBA.getDouble("Rate1_"));
                        dataBA.setValue("OriAmount_", dataBA.getDouble("Num_") * dataBA.getDouble("OriUP_"));
                    }

                    // 确认修改
                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, getTranBAUrl("importLotNo")).put("tbNo", tbNo).put("cwCode", headBA.getString("WHCode_"));
                    }

                    if (msg.length() > 0) {
                        buff.setValue("msg", msg.toString());
                    } else {
                        buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                    }

                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    // The shopping badge gets the new line count after a successful save.
                    shop.write(TBType.BA, tbNo, dataBA.size());

                } else {
                    buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                }
                return new RedirectPage(this, getTranBAUrl("importLotNo")).put("tbNo", tbNo).put("cwCode", headBA.getString("WHCode_"));
            }
        }
    }

    public IPage takeDetail() {
        // Shows, for one order, how much of each material was needed, taken and still open,
        // together with this document's quantity; the order and document numbers come from the
        // link built in modify, read through this page's buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("订单领料明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("takeDetail"))) {
            String ordNo = jspPage.getValue(buff, "ordNo");
            String tbNo = jspPage.getValue(buff, "tbNo");
            section.addLine(Lang.as("查看订单所有材料的领料明细"));
            section.addLine(Lang.as("领料单号：%s"), tbNo);
            section.addLine(Lang.as("订单单号：%s"), ordNo);
            ServiceSign svr = ManufactureServices.TAppTranBA.searchTakeDetail.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "OrdNo_", ordNo
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField descSpecField = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            descSpecField.setShortName("");
            StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField needNumField = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4);
            DoubleField takeNumField = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);
            DoubleField diffNumField = new DoubleField(grid, Lang.as("未领数量"), "DiffNum", 4);
            DoubleField numField = new DoubleField(grid, Lang.as("本单数量"), "Num_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, descSpecField);
                grid.addLine().addItem(unitField).setTable(true);
                grid.addLine().addItem(needNumField, takeNumField).setTable(true);
                grid.addLine().addItem(diffNumField, numField).setTable(true);
            }
        }

        return jspPage;
    }

    public IPage printBAPDF() throws IOException, DocumentException {
        // Writes the document as a PDF straight into the response. A missing number or a failing
        // data call puts a message into the modify buffer and redirects there instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = getRequest().getParameter("tbNo");
            if (tbNo == null || "".equals(tbNo)) {
                buff.setValue("msg", Lang.as("领料单号不允许为空，请重新进入该单进行打印！"));
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.getBAData.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
            DataSet dataOut = svr.dataOut();

            TranBACustomReport export = new TranBACustomReport(getResponse());
            export.export(dataOut);
        }

        // Returning null means the response was already written by the report.
        return null;
    }

    public String saveData() throws IOException {
        // Saves edited lines sent as JSON by the editor script and answers with a ResultMessage in
        // the response. The stored document is downloaded, its head overwritten with the posted
        // head, and each posted line matched by It_ before the modify service saves it. The first
        // bad value or missing line answers with an error and saves nothing.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            LocalService downloadSvr = new LocalService(this, "TAppTranBA.download");
            downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
            if (!downloadSvr.exec()) {
                rm.setMessage(downloadSvr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = downloadSvr.dataOut();
            // Every head value in the posted JSON replaces the downloaded one, so the client
            // decides the header fields it sends.
            dataOut.head().copyValues(dataSet.head());
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            dataSet.first();
            while (dataSet.fetch()) {
                String[] fieldNames = {"Num_", "Num1_"};
                for (String field : fieldNames) {
                    // Num_ and Num1_ must be numeric; a line posting "abc" is refused with "abc"
                    // named in the message.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        this.getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // Lines are matched by sequence number, so a posted It_ not on the stored document
                // stops the save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // The warehouse is taken from the post only when line warehouses are on and the
                // posted data has that field; otherwise the stored one stays.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            ServiceSign svr = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // The modify buffer's warehouse is refreshed from the header whether or not the save
            // succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public IPage deleteBody() throws IOException {
        // Deletes one line for the editor's script and answers with a ResultMessage. The document
        // number is read from the modify buffer and the line number from the "it" parameter.
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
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
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage modifyBody() {
        // Edits a single line with BuildModifyRecord, loading through the download service and
        // saving through the modify service. status starts at 0, initScript overwrites it with the
        // document's status, and initRight uses it to decide whether material replacement is
        // offered.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("修改单身"));

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        return new BuildModifyRecord() {
            int status = 0;

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                status = headIn.getInt("Status_");

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode((html) -> html.println("page_main(%s);", status));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Description and specification are joined with a full-width comma only when the
                // specification is non-empty.
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec = descSpec + "，" + spec;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new DoubleField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                // The package count is read-only unless package input is on; its input handler
                // receives the corp number.
                new DoubleField(form, Lang.as("件数"), "Num1_")
                        .setOninput(String.format("Num1_oninput('%s')", TFrmTranBA.this.getCorpNo()))
                        .setReadonly(!showNum1);
                new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true).setOnclick("this.select()")
                        .setOninput("Num_oninput()");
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
                // Material replacement is offered only for draft documents.
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("材料替换"))
                            .setSite(TFrmTranBA.this.getTranBAUrl("replacePartCode"));
                }
            }

        }.build(jspPage, this, getId(), "TAppTranBA.download", "TAppTranBA_modify");
    }

    public IPage replacePartCode() throws ServiceExecuteException {
        // Lists substitutes for one document line and posts the checked ones to replace. The line
        // is found by the document and line numbers read through the modify buffer, and its part
        // code is stored in this page's buffer for selectReplaceProduct. Lines without an order
        // number are sent back to the editor with a message.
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
                    // Changing the warehouse resubmits the search form, so the substitute list and
                    // its stock follow the chosen warehouse.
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
                // it is the line number as text; if no line matches, the page shows a message and
                // no grid.
                if (data.locate("It_", it)) {
                    record = data.current();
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
                // With line warehouses on, the warehouse choices come from the default part
                // warehouse list and start at the line's own warehouse; elseThrow makes a failing
                // list call throw.
                if (cwctrl) {
                    new OptionField(search, Lang.as("仓别"), "CWCode_").copyValues(
                            StockServices.TAppPartStock.GetDfPartCWList.callLocal(this).elseThrow().toMap("CWCode_",
                                    "CWCode_"));
                    search.current().setValue("CWCode_", record.getString("CWCode_"));
                }
                search.current().setValue("TBNo_", tbNo);
                search.current().setValue("It_", it);
                search.current().setValue("Code_", record.getString("PartCode_"));
                search.current().setValue("Desc_", record.getString("Desc_") + " " + record.getString("Spec_"));
                // Needed and replaceable quantities both start from the line's quantity.
                search.current().setValue("NeedNum_", record.getDouble("Num_"));
                search.current().setValue("ReNum_", record.getDouble("Num_"));

                search.getButtons();
                search.readAll();
                // Substitutes are searched for the line's part and the chosen warehouse, with
                // Disable_ passed as true.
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
                // choose and wpNo are passed through from the request so replace can send the user
                // back to workPlanDetailBA when the page was opened from there.
                form2.addHidden("choose", getRequest().getParameter("choose"));
                form2.addHidden("wpNo", getRequest().getParameter("wpNo"));

                DataGrid grid = jspPage.createGrid(form2, dataOut);

                ItField it9 = new ItField(grid);
                StringField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2);
                fdSelect.setAlign("center").setShortName("");
                // Checkbox value "RePartCode`0"; replace reads the part before the backtick and
                // the replace quantity after it.
                fdSelect.createText((record9, html) -> html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`0\"/>", record9.getString("RePartCode_")));

                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col2 = new StringField(grid, Lang.as("类别"), "Class", 6);
                // Classes are joined with '-', dropping empty trailing levels: "A", "B" and ""
                // print "A-B".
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
                    // On phones the replace quantity is a plain input whose data-num_ holds the
                    // substitute's part code.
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
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    public IPage selectReplaceProduct() {
        // Searches products to register as new substitutes for the part held in the
        // replacePartCode buffer; checked products post to appendReplacePartCode with that part as
        // a hidden field.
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

                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search_pc");
                }

                // 搜索区
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The result limit starts at 500 and is tied to the search button.
                dataIn.setValue("maxRecord", 500);
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "maxRecord"));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                        .dialog(new String[]{DialogConfig.showProductClassDialog()})
                        .placeholder(Lang.as("请点击选择大类")).readonly(true));
                // The stock filter is a checkbox kept in this page's buffer.
                search.addBlock(formStyle.getBoolean(Lang.as("库存大于零"), "stock")).display(display);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                var svr = StockServices.SvrPartReplace.searchPartinfo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction(getTranBAUrl("appendReplacePartCode"));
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

    public IPage appendReplacePartCode() {
        // Registers each checked product as a substitute for the posted part code. Failure
        // messages stay on selectReplaceProduct; success is reported on replacePartCode, where the
        // new substitutes now appear.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("selectReplaceProduct"));
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("replacePartCode"))) {

            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要新增的替换材料"));
                return new RedirectPage(this, getTranBAUrl("selectReplaceProduct"));
            }

            String partCode = getRequest().getParameter("partCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            for (String item : items) {
                // One row per checked product; the head holds the part they substitute for.
                dataIn.append();
                dataIn.setValue("RePartCode_", item);
            }
            ServiceSign svr = StockServices.SvrPartReplace.appendReplacePartCode.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("selectReplaceProduct"));
            }

            buffR.setValue("msg", Lang.as("替换商品添加成功！"));
            return new RedirectPage(this, getTranBAUrl("replacePartCode"));
        }
    }

    public IPage replace() {
        // Replaces a document line's material with the checked substitutes. Each checkbox value is
        // "RePartCode`Quantity", and the head also gets the total quantity. Errors return to
        // replacePartCode; success returns to workPlanDetailBA when choose is "true", otherwise to
        // the editor.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("replacePartCode"));
             MemoryBuffer buffW = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("workPlanDetailBA"))) {

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buffR.setValue("msg", Lang.as("请先勾选替换的材料"));
                return new RedirectPage(this, getTranBAUrl("replacePartCode"));
            }

            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            String choose = getRequest().getParameter("choose");
            String wpNo = getRequest().getParameter("wpNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
            double total = 0;
            // The head total is the sum of all quantities: "P1`2" and "P2`3.5" give 5.5.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("RePartCode_", item.split("`")[0]);
                dataIn.setValue("ReplaceNum_", item.split("`")[1]);
                total += dataIn.getDouble("ReplaceNum_");
            }
            dataIn.head().setValue("ReplaceNum_", total);
            ServiceSign svr = StockServices.SvrPartReplace.replacePartBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffR.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("replacePartCode"));
            }
            // The message goes into the buffer of the page being returned to, so it is shown
            // there.
            if ("true".equals(choose)) {
                buffW.setValue("msg", Lang.as("商品替换完成！"));
                return new RedirectPage(this, getTranBAUrl("workPlanDetailBA")).put("wpNo", wpNo);
            }
            buff.setValue("msg", Lang.as("商品替换完成！"));
            return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
        }
    }

    public IPage replaceLog() throws ServiceExecuteException {
        // Searches the log of material replacements. The date range defaults to one month back
        // through today and the limit to 500; the result is shown as blocks on phones and as a
        // grid on PC.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        header.setPageTitle(Lang.as("材料替换明细查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("材料替换明细查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("replaceLog"))) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            DataRow dataRow = new DataRow();
            // inc with Month and -1 moves today back one calendar month.
            dataRow.setValue("start_date_time_", new FastDate().inc(Datetime.DateType.Month, -1));
            dataRow.setValue("end_date_time_", new FastDate());
            dataRow.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action(getTranBAUrl("replaceLog"));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().
                    getCustomSearchButton(
                            style.getString(Lang.as("主商品"), "FinalPartCodeText_"),
                            "maxRecord"));

            search.addBlock(style.getString(Lang.as("原始材料"), "PartCodeText_"));
            search.addBlock(style.getString(Lang.as("替换材料"), "RePartCodeText_"));
            search.addBlock(style.getDateRange(Lang.as("替换日期"), "start_date_time_", "end_date_time_"));
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            ServiceSign svr = StockServices.SvrPartReplace.logSearch.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                // The first block pairs the sequence with the finished product's description and
                // specification.
                block4.slot1(chunkStyle2.getDescSpecField(dataOut, "FinalPartCode")
                        .title(Lang.as("产品")).descField("FinalPartDesc").specField("FinalPartSpec").row()
                );

                VuiBlock2201 block01 = new VuiBlock2201(chunk);
                block01.slot0(chunkStyle.getString(Lang.as("产品编号"), "FinalPartCode"));
                block01.slot1(chunkStyle.getString(Lang.as("原始类别"), "partClass"));

                VuiBlock1101 block02 = new VuiBlock1101(chunk);
                block02.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_")
                        .title(Lang.as("原始品名规格")).partCode("PartCode_").descField("Desc_").specField("Spec_").row());

                VuiBlock2201 block03 = new VuiBlock2201(chunk);
                block03.slot0(chunkStyle.getString(Lang.as("替品编号"), "RePartCode_"));
                block03.slot1(chunkStyle.getString(Lang.as("替品类别"), "rePartClass"));

                //替品品名规格
                VuiBlock1101 block04 = new VuiBlock1101(chunk);
                block04.slot0(chunkStyle2.getDescSpecField(dataOut, "RePartCode_")
                        .title(Lang.as("替品品名规格")).descField("ReDesc_").specField("ReSpec_").row());
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 产品编号
                new StringField(grid, Lang.as("产品编号"), "FinalPartCode", 6);
                // 产品规格
                DescSpecField col1 = new DescSpecField(grid, Lang.as("产品"), "FinalPartCode");
                col1.setDescField("FinalPartDesc");
                col1.setSpecField("FinalPartSpec");
                // 原始类别
                new StringField(grid, Lang.as("原始类别"), "partClass", 6);
                // 原始编号
                new StringField(grid, Lang.as("原始编号"), "PartCode_", 6);
                // 原始品名规格
                StringField col2 = new StringField(grid, Lang.as("原始品名规格"), "PartCode_", 12);
                // The original material's description links to its product page in a new tab; the
                // substitute column below does the same.
                col2.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("PartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), record.getString("Desc_"), record.getString("Spec_"));
                });
                // 替品类别
                new StringField(grid, Lang.as("替品类别"), "rePartClass", 6);
                // 替代编号
                new StringField(grid, Lang.as("替品编号"), "RePartCode_", 6);
                // 替代品名
                StringField col3 = new StringField(grid, Lang.as("替品品名规格"), "RePartCode_", 12);
                col3.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("RePartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), record.getString("ReDesc_"), record.getString("ReSpec_"));
                });
                // 替换时间
                new DateTimeField(grid, Lang.as("替换时间"), "ReplaceDate_");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage contentDeleteBody() {

        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // The line number is passed as the request text; no conversion is done here.
            DataRow dataRow = DataRow.of("TBNo_", tbNo, "It_", it);
            ServiceSign callLocal = ManufactureServices.TAppTranBA.deleteBody.callLocal(this, dataRow);

            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }

        return new RedirectPage(this, getTranBAUrl("modify"));
    }

    public IPage appendStep1() {
        // Starts a new document. The user's local default out-warehouse is stored for appendHead,
        // and the department picker's buffer gets its title, back page and next target before
        // redirecting to it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("appendHead"))) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记生产领料"));
            buff.setValue("proirPage", getId());
            // After a department is chosen, SelectDeptInfo goes on to appendHead.
            buff.setValue("selectTarget", getTranBAUrl("appendHead"));
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    public IPage appendHead() {
        // Creates the document header and opens it in the editor. The department and local
        // warehouse are read from this step's buffer; a failure puts the message into the list
        // buffer and returns to the list.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("appendHead"));
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId())) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank local warehouse, including one made only of spaces, falls back to the
            // corporate default warehouse.
            String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            // Each header gets a new GUID, today's date, draft status 0 and zeroed amounts.
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TB_", TBType.BA.name());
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

            ServiceSign svr = ManufactureServices.TAppTranBA_append.execute.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, this.getId());
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number comes back in the head of the append result and is put into the
            // editor URL.
            return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"), tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // Hands line selection to the shared product picker. The warehouse is read through
        // RedisRecord with the same key MemoryBuffer builds for the picker's owner page; the
        // picked items come back through appendBody.
        SelectPage gather = SelectPageFactory.get(this, getTranBAUrl("selectProduct"));
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BA.name());
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             TranBARecord obj = new TranBARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBA = obj.open(tbNo);

            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The header warehouse must be in the default warehouse list, or nothing is added.
            if (!svr2.dataOut().locate("CWCode_", dsBA.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            final boolean cwctrl = EnableTranDetailCW.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // A part code of "code`factor" multiplies the quantity by the factor, rounded to
                // two decimals: "P1`1.25" with quantity 3 gives 3.75. importMaterialsBill's PC
                // checkboxes produce this form from the BOM usage.
                if (partCode.contains("`")) {
                    String[] str = partCode.split("`");
                    partCode = str[0];
                    double assNum = Double.parseDouble(str[1]);
                    num = Utils.roundTo(num * assNum, -2);
                }
                // Product lookups use the warehouse in the modify buffer, not the header warehouse
                // checked above.
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet data = svr1.dataOut();
                if (dsBA.locate("PartCode_", partCode)) {
                    dsBA.setValue("Num_", dsBA.getDouble("Num_") + num);
                } else {
                    // A part with no lookup result and no existing line gets no new line.
                    if (!data.eof()) {
                        dsBA.append();
                        dsBA.copyRecord(data.current(), new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_"},
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_"});
                        dsBA.setValue("Num_", num);
                        dsBA.setValue("SpareNum_", 0);
                        dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
                        dsBA.setValue("It_", dsBA.recNo());
                        dsBA.setValue("TBNo_", tbNo);
                        dsBA.setValue("PartCode_", partCode);
                        if (cwctrl) {
                            dsBA.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));
                        }
                        dsBA.setValue("CostUP_", 0);
                        dsBA.setValue("Final_", false);
                        // A zero pack size becomes 1 so that Num1_ is always computable.
                        if (dsBA.getDouble("Rate1_") == 0) {
                            dsBA.setValue("Rate1_", 1);
                        }
                    }
                }
                dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
                dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
            } else {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                // On success the handle gets the result flag and the new line count, and the
                // shopping badge is updated to match.
                sh.setResult(true);
                sh.setNum(dsBA.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.BA, tbNo, dsBA.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 从订单导入
    public IPage searchODToBA() {
        // Searches sales orders to pull materials from. "Join" opens the process dialog, and the
        // choice is posted with form2's hidden procCode and tbNo fields to odAppendBody; "detail"
        // opens odDetail for picking single materials.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置左上角菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("从订单导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击明细可选择具体材料添加领料单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("searchODToBA"))) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trPosition();"));
            jspPage.appendContent(html -> {
                html.println("<div id='appendBA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("%s<input id='newProcName' name='newProcName'", Lang.as("制程："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择制程(不选导入全部材料)"));
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick=\"submitBA('%s')\">%s</button>", getFormId(), Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            var search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            search.action(getTranBAUrl("searchODToBA")).buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToBA_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToBA_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Defaults are from the first of this month to today, at most 500 rows, and only
            // unfinished orders.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("maxRecord", 500)
                    .setValue("MKFinish_", true);
            // 订单单号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("订单单号"), "TBNo_"),
                    "maxRecord"
            ));
            // 单号日期
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // 商品类别
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true)).display(display);
            // 适用客户
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请选择适用客户"))).display(display);
            // 管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            // 未完成单据
            search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The class path "A->B->C" is split into Class1_ to Class3_; an empty value splits
            // into one empty string, so Class1_ is set to "" and the other two are left unset.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // MaxRecord_ falls back to 500 when maxRecord is empty.
            headIn.setValue("MaxRecord_", Utils.isEmpty(headIn.getString("maxRecord")) ? 500 : headIn.getInt("maxRecord"));
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.searchOD.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");
            aform.addHidden("tbNo", "");

            DataGrid grid = jspPage.createGrid(aform, dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户名称 "), "CusCode_", "CusName_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据时间"), "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_");
            DateField col4 = new DateField(grid, Lang.as("交期 "), "OutDate_");
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            OperaField opera1 = new OperaField(grid);
            opera1.setWidth(6).setShortName("")
                    .setValue(Lang.as("加入领料单"))
                    .createUrl((record, url) -> {
                        // The order number is handed to client script, which opens the hidden
                        // process dialog for it.
                        url.setSite("javascript:appendBA('%s')", record.getString("TBNo_"));
                    });
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("").setValue(Lang.as("明细")).createUrl((record, url) -> {
                url.setSite(this.getTranBAUrl("odDetail"));
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, Lang.as("成品"), "Products");
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // 手机版的表格总体设定
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 订单加入领料单身为制程dialog的回传action
    public IPage odAppendBody() {
        // Adds an order's materials, optionally limited to one process, to the document whose
        // number is in the modify buffer. Failures are shown back on the order search; success on
        // the editor.
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("modify"))) {
            try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("searchODToBA"))) {
                // 传递action的参数
                String ordNo = this.getRequest().getParameter("tbNo");
                String procCode = this.getRequest().getParameter("procCode");
                // 提取启动时指定的领料单号
                String baNo = modifyBuff.getString("tbNo");
                // 向服务请求
                ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this,
                        DataRow.of("TBNo_", baNo, "OrdNo_", ordNo, "ProcCode_", procCode));
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, getTranBAUrl("searchODToBA"));
                }
                modifyBuff.setValue("msg", Lang.as("添加成功！"));
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
        }
    }

    // 选定订单后显示的订单材料明细
    public IPage odDetail() {
        // Lists the material requirements of one order, filtered by product search, process and
        // class. The checked materials go to odDetailAppendBody; each checkbox is
        // "PartCode`OrderNo".
        UICustomPage jspPage = new UICustomPage(this);
        // 设置左上角菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改"));
        header.addLeftMenu(this.getTranBAUrl("searchODToBA"), Lang.as("从订单导入"));
        header.setPageTitle(Lang.as("订单材料明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("勾选需要加入领料单的材料进行添加"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入领料单"), String.format("javascript:appendBAByDetail('%s');", this.getFormId()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("odDetail"))) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            search.action(getTranBAUrl("odDetail")).buffer(buff).dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_odDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "SearchText_")
            ));
            // 制程名称
            search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", DialogConfig.showBOMProcessDialogDialog()).field("ProcCode_,ProcName_"));
            // 商品类别
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The class path is split exactly as in searchODToBA, so "A->B" gives Class1_ "A" and
            // Class2_ "B".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("TBNo_", tbNo);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.searchODBoml1.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("PartCode_"), tbNo);
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("库存"), "Stock_");
            DoubleField col5 = new DoubleField(grid, Lang.as("需求数量 "), "NeedNum_");
            DoubleField col6 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
            // 未领数量
            DoubleField col7 = new DoubleField(grid, Lang.as("未领数量"), "NotTNum");
            // 手机版的表格总体设定
            if (this.getClient().isPhone()) {
                // On phones an empty result shows the no-data notice above the grid.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 订单明细加入领料单传递过来的action
    public IPage odDetailAppendBody() {
        // Sends the checked materials of one order to appendByOD for the document in the modify
        // buffer. Each checkbox on odDetail carries the same order number, so the head OrdNo_
        // written on every pass holds the same value.
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("modify"))) {
            try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("odDetail"))) {
                String[] items = this.getRequest().getParameterValues("checkBoxName");
                if (items == null || items.length == 0) {
                    searchBuff.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                    return new RedirectPage(this, getTranBAUrl("odDetail"));
                }
                // 提取启动时指定的领料单号
                String baNo = modifyBuff.getString("tbNo");
                // 传递action的参数
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("TBNo_", baNo);
                for(String item : items){
                    String[] arr = item.split("`");
                    dataIn.append();
                    // 传递领料物料明细的PartCode_
                    dataIn.setValue("PartCode_", arr[0]);
                    // 传递需求订单单号
                    dataIn.head().setValue("OrdNo_", arr[1]);
                }
                // 向服务请求
                ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this, dataIn);
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, getTranBAUrl("odDetail"));
                }
                modifyBuff.setValue("msg", Lang.as("添加成功！"));
            }
        }
        return new RedirectPage(this, getTranBAUrl("modify"));
    }

    public IPage searchEONo() {
        // Searches overdraw documents (type EO) to pull into this document; checked rows post to
        // appendBodyEO.
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("查找超领单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料单"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchEONo"))) {
            // 加载修改状态模块
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
                jspPage.addScriptCode(html -> html.print("trCheck();"));
                // 建立查找栏位
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(this.getTranBAUrl("searchEONo"))
                        .buffer(buff)
                        .dataRow(dataIn)
                        .strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchEONo_search");
                // 当为PC版时选择显示
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchEONo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The search starts with number pattern "EO*" and today as both dates.
                dataIn.setValue("TBNo_", "EO*")
                        .setValue("TBDate_From", new FastDate())
                        .setValue("TBDate_To", new FastDate());
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("超领单号"), "TBNo_")));
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"));
                //部门
                search.addBlock(formStyle.getCodeName(Lang.as("生产部门"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                .display(display);
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                search.loadConfig(this);
                // 接收查找条件内容
                search.readAll(getRequest(), "submit");
                // TB_ is fixed after readAll so the request cannot change the document type
                // searched.
                search.dataRow().setValue("TB_", TBType.EO.name());
                // 服务查找
                var svr = ManufactureServices.SvrTranEO.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm aForm = new UIForm(jspPage.getContent());
                aForm.setId("form2");
                aForm.setAction(this.getTranBAUrl("appendBodyEO"));
                DataGrid grid = jspPage.createGrid(aForm, dataOut);
                // A page size of 500 puts a full default result on one page, so check-all covers
                // every row.
                grid.getPages().setPageSize(500);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                // The value is the overdraw number followed by a backtick; appendBodyEO keeps only
                // the part before it.
                fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`\"/>",
                        record.getString("tb_no_")));
                ItField it = new ItField(grid);
                // 第一列
                StringField col1 = new StringField(grid, Lang.as("超领单号"), "tb_no_", 5);
                //单据日期
                DateField col2 = new DateField(grid, Lang.as("单据日期"), "tb_date_");
                // 第二列
                StringField col3 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);
                //备注
                StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 6);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                opera.createUrl((dr, url) -> {
                    url.setSite("FrmTranEO.modify");
                    url.putParam("tbNo", dr.getString("tb_no_"));
                    url.setTarget("_blank");
                });
                // 当为手机版时调整显示
                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(fdSelect, it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }
                // 返回消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage searchProPlan() {
        // Searches work plans to pull materials from. Checked plans post to workAppendBody with
        // the hidden isAll flag set, so each checkbox's second part, the process code, is treated
        // as a process rather than a part.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改生产领料单 "));
        header.setPageTitle(Lang.as("查找生产排程"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料单"),
                String.format("javascript:appendBA('%s');", getFormId()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchProPlan"))) {
            // 加载修改状态模块
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                });
                UIDialogForm appendBAForm = new UIDialogForm(jspPage.getContent());
                appendBAForm.setId("appendBAForm");
                //制程
                new StringField(appendBAForm, Lang.as("制程"), "newProcName")
                        .setReadonly(true).setDialog("showCusBOMProcessDialogDialog");
                // The document's department from the modify buffer is the default department
                // filter.
                String deptCode = jspPage.getValue(modifyBuff,"deptCode");
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                // 建立查找栏位
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(this.getTranBAUrl("searchProPlan"))
                        .buffer(buff)
                        .dataRow(dataIn)
                        .strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchProPlan_search");
                // 当为PC版时选择显示
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchProPlan_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "PartCode_")));
                //部门名称
                search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})
                        .placeholder(Lang.as("请点击获取部门"))).display(0);
                // Without QR scanning, the department is preset from the document; on requests
                // without a pageno parameter it is also written into the search buffer, so a fresh
                // open resets it while paging keeps the buffer's value.
                if(!EnableScanWPQRCode.isOn(this)){
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    dataIn.setValue("DeptCode_", deptCode);
                    dataIn.setValue("DeptCode__name", deptName);
                    if(Utils.isEmpty(getRequest().getParameter("pageno"))){
                        search.buffer().setValue("DeptCode_", deptCode);
                        search.buffer().setValue("DeptCode__name", deptName);
                    }
                }
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"));
                dataIn.setValue("TBDate_From", new FastDate())
                        .setValue("TBDate_To", new FastDate());
                //订单单号
                search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
                //领料状态
                search.addBlock(formStyle.getString(Lang.as("领料状态"), "ToBA_")
                        .toMap("", Lang.as("所有"))
                        .toMap("0", Lang.as("未领料"))
                        .toMap("1", Lang.as("已领料")));
                // Defaults: today's plans, only those not yet requisitioned, and only materials
                // not fully taken.
                dataIn.setValue("ToBA_", 0);
                //管理编号
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // The material-type filter and column exist only for these two corp numbers.
                boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
                //材质 (自定义)
                if(isCustom){
                    search.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
                }
                //材料名称
                search.addBlock(formStyle.getCodeName(Lang.as("材料名称"), "materialCode",
                                new String[]{DialogConfig.showProductDialog()}))
                        .display(display);
                //仅导入未领完材料
                search.addBlock(formStyle.getBoolean(Lang.as("仅导入未领完材料"), "IsImportAll"))
                        .display(display);
                dataIn.setValue("IsImportAll", true);
                //制程编号
                search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_",
                                new String[]{ "showBOMProcessDialogDialog" }).field("ProcCode_,ProcName_"))
                        .display(display);
                search.loadConfig(this);
                // 接收查找条件内容
                search.readAll(getRequest(), "submit");
                DataRow headIn = search.dataRow();
                // For this corp number MKFinish_ is forced to 0 after readAll, whatever the
                // request sent.
                if ("194005".equals(getCorpNo())){
                    headIn.setValue("MKFinish_", 0);
                }
                // 服务查找
                var svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm aForm = new UIForm(jspPage.getContent());
                aForm.setId("form2");
                aForm.setAction(this.getTranBAUrl("workAppendBody"));
                // 制程编号
                aForm.addHidden("procCode","");
                // 制程名称
                aForm.addHidden("procName","");
                // 一键导入标识
                aForm.addHidden("isAll","true");
                DataGrid grid = jspPage.createGrid(aForm, dataOut);
                grid.getPages().setPageSize(500);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                // Checkbox value "WorkPlanNo`ProcessCode".
                fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("ProcCode_")));
                ItField it = new ItField(grid);
                // 第一列
                //单号
                StringField col1 = new StringField(grid, Lang.as("派工单号"), "TBNo_",  5);
                //订单单号
                StringField col2 = new StringField(grid, Lang.as("订单单号"), "OrdNo_",  5);
                //生产日期
                DateField col3 = new DateField(grid, Lang.as("生产日期"), "TBDate_");
                // 第二列
                //订单数量
                DoubleField col4 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_",  3);
                //派工数量
                DoubleField col5 = new DoubleField(grid, Lang.as("派工数量"), "Num_",  3);
                //品名规格
                AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_")
                        .setShortName("");
                AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 2)
                        .setShortName("");
                //领料状态
                StringField col8 = new StringField(grid, Lang.as("领料状态"), "ToBA_", 4);
                col8.createText((record, html) ->
                        html.print(record.getInt("ToBA_") == 1 ? Lang.as("已领料") : Lang.as("未领料")));
                StringField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                //材质
                StringField col10 = null;
                if(isCustom){
                    col10 = new StringField(grid, Lang.as("材质"), "PartType_",  5);
                }
                StringField col11 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                // The detail link opens showPartDetail for one plan and process.
                opera.createUrl((dr, url) -> {
                    url.setSite(this.getTranBAUrl("showPartDetail"));
                    url.putParam("wkNo", dr.getString("TBNo_"));
                    url.putParam("procCode", dr.getString("ProcCode_"));
                });
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "_blank");
                new StringField(line, Lang.as("备注"), "Remark_", 10);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // 当为手机版时调整显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col6, col7, opera);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col1, col5).setTable(true);
                    grid.addLine().addItem(col3, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    // On PC a plan's remark line is shown only when it has a remark.
                    grid.setBeforeOutput(line1 -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }
                //页首增加帮助信息
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("查找生产排程"));
                // 返回消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 将超领单加入领料单
    public IPage appendBodyEO() {
        // Adds the checked overdraw documents to the document in the modify buffer; any extra
        // information the service returns in MsgInfo is added to the success message on a new
        // line.
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchEONo"));
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
            // 取出选中的超领单号
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                return new RedirectPage(this, getTranBAUrl("searchEONo"));
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo"));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("EONo_", arr[0]);
            }
            var svr = ManufactureServices.SvrTranEO.appendBABody.callLocal(this, dataIn);
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("searchEONo"));
            }
            modifyBuff.setValue("msg", Lang.as("添加成功！"));
            String msg = svr.dataOut().head().getString("MsgInfo");
            if (!"".equals(msg))
                modifyBuff.setValue("msg", Lang.as("添加成功！") + "\r\n" + msg);
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    // 将派工单加入领料单
    public IPage workAppendBody() {
        // Adds work plans to the document in the modify buffer. Each checkbox is
        // "WorkPlanNo`Second"; when isAll is present, as posted from searchProPlan, the second
        // part is a process code, and when it is empty, as from showPartDetail, it is a part code.
        // The import-all choice is read from the search buffer.
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchProPlan"));
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
            // 取出选中的派工单
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                return new RedirectPage(this, getTranBAUrl("searchProPlan"));
            }
            // 取出总制程编号
            String procCode = getRequest().getParameter("procCode");
            // 取出总制程名称
            String procName = getRequest().getParameter("procName");
            //一键导入标识
            String isAll = getRequest().getParameter("isAll");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo"))
                    .setValue("ProcCode_", procCode)
                    .setValue("ProcName_", procName)
                    .setValue("IsImportAll", searchBuff.getBoolean("IsImportAll"));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("WKNo_", arr[0]);
                // A value with nothing after the backtick splits into one part, so only the plan
                // number is sent for that row.
                if(arr.length > 1){
                    if(Utils.isEmpty(isAll)){
                        dataIn.setValue("PartCode_", arr[1]);
                    }else{
                        dataIn.setValue("ProcCode_", arr[1]);
                    }
                }
                // Each row is posted before the next append.
                dataIn.post();
            }
            var svr = ManufactureServices.TAppTranBA_WKToBA.execute.callLocal(this, dataIn);
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("searchProPlan"));
            }
            modifyBuff.setValue("msg", Lang.as("添加成功！"));
            // MsgInfo, when present, is added on a new line after the success text.
            String msg = svr.dataOut().head().getString("MsgInfo");
            if (!"".equals(msg))
                modifyBuff.setValue("msg", Lang.as("添加成功！") + "\r\n" + msg);
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    /**
     * 总需求页面
     */
    public IPage showPartDetail() {
        // Shows the BOM materials of one work plan, optionally for one process, so single
        // materials can be added. The plan number is kept in the buffer and in the read-only
        // field; the process name is looked up from its code and cleared when there is none.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改生产领料单 "));
        header.addLeftMenu(getTranBAUrl("searchProPlan"), Lang.as("查找生产排程"));
        header.setPageTitle(Lang.as("领料明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料单"),
                String.format("javascript:appendBAByDetail('%s');", this.getFormId()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                getTranBAUrl("showPartDetail"))) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 取出传递过来的参数
            String wkNo = jspPage.getValue(buff, "wkNo");
            String procCode = jspPage.getValue(buff, "procCode");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("选择BOM材料明细加入领料单"));
            section1.addLine(Lang.as("总需求栏位为该订单号生成采购计划导入BOM表材料后的总需求量"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(this.getTranBAUrl("showPartDetail")).buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showPartDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            {
                SsrFormStyleExtends partjsStyle = new SsrFormStyleExtends();
                search.addBlock(partjsStyle
                        .getCustomSearchButton(
                                formStyle.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog())
                                        .placeholder(Lang.as("请点击选择大类"))
                                        .readonly(true)
                        ));
            }

            // 派工单號
            search.addBlock(formStyle.getString(Lang.as("派工单号"), "wkNo").readonly(true));
            dataIn.setValue("wkNo", wkNo);
            buff.setValue("wkNo", wkNo);
            // 制程查询
            search.addBlock(formStyle.getString(Lang.as("制程查询"), "procName").readonly(true));

            if (Utils.isNotEmpty(procCode)) {
                // An unknown process code leaves both the field and the buffer without a name.
                Optional<BomProcessEntity> procOptional = EntityQuery.findOne(this, BomProcessEntity.class, procCode);
                if (procOptional.isPresent()) {
                    String procName = procOptional.get().getName_();
                    dataIn.setValue("procName", procName);
                    buff.setValue("procName", procName);
                }
            } else {
                buff.setValue("procName", "");
            }

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The class path is split on "->" into up to three class levels.
            String[] tmp = search.dataRow().getString("partClass").split("->");

            // 查询 Bom 材料明细
            DataRow headIn = new DataRow();
            headIn.setValue("WKNo_", wkNo);
            headIn.setValue("ProcCode_", procCode);

            if (tmp.length > 0) {
                headIn.setValue("Class1_", tmp[0]);
            }
            if (tmp.length > 1) {
                headIn.setValue("Class2_", tmp[1]);
            }
            if (tmp.length > 2) {
                headIn.setValue("Class3_", tmp[2]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.searchPartBOMDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            aform.setAction(getTranBAUrl("workAppendBody"));
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");

            if (this.isPhone()) {
                // 手机版本
                VuiChunk chunk = new VuiChunk(aform);
                chunk.dataSet(dataOut);
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                {
                    var line1 = new VuiBlock2101(chunk);
                    // On phones the checkbox value is "WorkPlanNo`PartCode", the same as on PC.
                    line1.slot0(style.getCheckboxIt(
                            "items",
                            () -> String.join("`", wkNo, dataOut.getString("PartCode_")))
                    );
                    line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                {
                    var line = new VuiBlock1101(chunk);
                    line.slot0(style.getRowString(Lang.as("商品料号"), "PartCode_"));
                }
                {
                    var line2 = new VuiBlock2101(chunk);
                    line2.slot0(style.getRowString(Lang.as("制程"), "ProcName"));
                    line2.slot1(styleCommon.getTBLinkField(Lang.as("订单号："), "TBNo_"));
                }
                {
                    var line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowString(Lang.as("客户简称"), "CusName").url(
                            () -> String.format("CusInfo?code=%s", dataOut.getString("CusCode_"))
                    ));
                    line3.slot1(style.getRowString(Lang.as("单位"), "Unit_"));
                }
                {
                    var line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowString(Lang.as("数量"), "Num_"));
                    line4.slot1(style.getRowString(Lang.as("总需求"), "NeedNum_"));
                }
                {
                    var line5 = new VuiBlock2101(chunk);
                    line5.slot0(style.getRowString(Lang.as("已领"), "TakeNum_"));
                    line5.slot1(style.getRowString(Lang.as("未领"), "DiffNum"));
                }
            } else {
                // PC版本
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                        .setShortName("");
                fdSelect.createText((record, html) -> {
                    // On PC both parts go through escapeHtml before being put into the attribute.
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", escapeHtml(wkNo),
                            escapeHtml(record.getString("PartCode_")));
                });
                new ItField(grid);
                new StringField(grid, Lang.as("制程"), "ProcName", 4);
                new TBLinkField(grid, Lang.as("订单号"), "TBNo_");
                StringField col3 = new StringField(grid, Lang.as("客户简称"), "CusName", 6);
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.setTarget("_blank");
                });
                StringField col10 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Class levels are joined with '-', skipping empty levels: "A", "", "C" print
                // "A-C".
                col10.createText((ds, html) -> {
                    String partClass = ds.getString("Class1_");
                    if (!"".equals(ds.getString("Class2_"))) {
                        partClass += "-" + ds.getString("Class2_");
                    }
                    if (!"".equals(ds.getString("Class3_"))) {
                        partClass += "-" + ds.getString("Class3_");
                    }
                    html.print(partClass);
                });
                new StringField(grid, Lang.as("商品料号"), "PartCode_", 6);

                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                new DoubleField(grid, Lang.as("总需求"), "NeedNum_");
                new DoubleField(grid, Lang.as("已领"), "TakeNum_");
                new DoubleField(grid, Lang.as("未领"), "DiffNum");
                // 备注详细列
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }

        return jspPage;
    }

    /**
     * 商品替用
     */
    public IPage selectProductReplace() {
        // Lists substitutes for the part and warehouse read through the modify buffer. The list is
        // stored as JSON in that buffer under "productList" so productReplace can pick the chosen
        // product without another lookup.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改生产领料单 "));
        header.setPageTitle(Lang.as("商品替用"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("modify"))) {
            //取出参数
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            ServiceSign svr = ManufactureServices.TAppTranBA.getPartCodeReplace
                    .callLocal(this, DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // An empty result shows only a message; the grid is left without columns.
            if (dataOut.size() > 0) {
                AbstractField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "Code_").setShortName("");
                AbstractField col3 = new StringField(grid, Lang.as("商品类别"), "", 12);
                col3.createText((record, html) -> {
                    String partClass = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass += "-" + record.getString("Class3_");
                    }
                    html.print(partClass);
                });
                AbstractField col4 = new DoubleField(grid, Lang.as("总库存"), "Stock_", 4);
                AbstractField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3).setReadonly(true);
                AbstractField col6 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                AbstractField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                AbstractField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择")).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite(getTranBAUrl("productReplace"));
                    url.putParam("newCode", record.getString("Code_"));
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }

            } else {
                jspPage.setMessage(Lang.as("此商品没有替用商品！"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, getTranBAUrl("selectProductReplace"));

            // The list is stored even when empty, replacing any earlier list.
            buff.setValue("productList", dataOut.json());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 替换单身商品
     */
    public IPage productReplace() {
        // Replaces the document line of the remembered part with the chosen substitute. The
        // substitute comes from the stored "productList" and must be found there, and the line
        // must be found by part code; otherwise the user is sent back to the substitute list. The
        // line also takes the buffer's warehouse.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("modify"))) {

            try (TranBARecord obj = new TranBARecord(this)) {
                DataSet dataOut = new DataSet();
                dataOut.setJson(buff.getString("productList"));
                String partCode = jspPage.getValue(buff, "partCode");

                DataSet dsBA = obj.open(jspPage.getValue(buff, "tbNo"));

                String newCode = this.getRequest().getParameter("newCode");
                if (newCode == null || "".equals(newCode)) {
                    buff.setValue("msg", Lang.as("请先选择一个替用的商品！"));
                    return new RedirectPage(this, getTranBAUrl("selectProductReplace"));
                }

                // locate on dsBA stops at the first line with the old part, so only that line is
                // replaced.
                if (!dataOut.locateOnlyOne("Code_", newCode) ||
                        !dsBA.locate("PartCode_", partCode)) {
                    buff.setValue("msg", Lang.as("没有找到要替换的商品"));
                    return new RedirectPage(this, getTranBAUrl("selectProductReplace"));
                }

                // The substitute's Stock_ becomes the line's CurStock_; quantities are kept.
                dsBA.copyRecord(dataOut.current(),
                        new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_"},
                        new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_"});
                dsBA.setValue("CWCode_", buff.getString("cwCode"));
                dsBA.setValue("PartCode_", newCode);

                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, getTranBAUrl("selectProductReplace"));
                }

                return new RedirectPage(this, getTranBAUrl("modify"));
            }
        }
    }

    public IPage updateStock() throws WorkingException {
        // Refreshes CurStock_ of every line from the stock service by line warehouse and part,
        // then saves the document. A failing stock lookup throws from getStockNum and aborts
        // before the save.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                getTranBAUrl("modify"))) {
            //产生的单号
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 将单据资料下载下来
            ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }

            DataSet dataOut = svr.dataOut();

            // 取得最新的库存量
            while (dataOut.fetch()) {
                dataOut.setValue("CurStock_",
                        getStockNum(dataOut.getString("CWCode_"), dataOut.getString("PartCode_")));
            }

            // 存盘
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }

            buff.setValue("msg", Lang.as("已更新单身仓别库存数量"));
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    /**
     * 以商品大类+品名规格简单排序
     */
    public IPage setSortByClassDesc() {
        // Sorts the lines by class levels, description and specification, renumbers them and
        // saves. Lines It_ 1 in class B and It_ 2 in class A come out as class A with It_ 1 and
        // class B with It_ 2.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                getTranBAUrl("modify"))) {
            //产生的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty document number means the modify buffer has no document, so nothing is
            // loaded.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            // 将单据资料下载下来
            LocalService svr1 = new LocalService(this, "TAppTranBA.getSortData");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }

            DataSet dataOut = svr1.dataOut();
            DataSet dataSort = new DataSet();
            dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");

            dataOut.first();
            while (dataOut.fetch()) {
                // Lines are copied into a fresh dataset in sorted order, and It_ becomes the new
                // position.
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            // The head is copied so the save still identifies the document.
            dataSort.head().copyValues(dataOut.head());

            // 存盘
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    /**
     * 列表行自定义设置
     */
    public IPage setExecuteCustomGrid() {
        // Opens the grid layout editor for the list page; its owner is the form id, the same key
        // execute passes to GridColumnsManager.
        var page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath(this.getId(), this.getName());
        page.setOwnerPage(this.getId());
        page.setAction(getTranBAUrl("setExecuteCustomGrid"));
        page.call();
        return page;
    }

    /**
     * Escapes the five HTML-special characters, for example a<"b" becomes a&lt;&quot;b&quot;. Null
     * input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    // 提供一方法取出商品的当前库存data
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        // Calls the stock service for one part and warehouse and reads Stock_ from its head; a
        // failing call becomes a WorkingException.
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        return svr.dataOut().head().getDouble("Stock_");
    }

    public IPage exportPdf() throws DocumentException, IOException {
        // Writes the document as a PDF report; a non-empty reportRptHead replaces the company name
        // in the head. On failure the service message is written as a PDF through ExportPdf
        // instead.
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport export = new TranBAReport(this.getResponse());
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public void exportCollectPdf() throws DocumentException, IOException {
        // Same pattern as exportPdf for the summary report, without the heading override.
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport export = new TranBACollectReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportCollectPdf_194005() throws DocumentException, IOException {
        // Summary report variant for this corp number, with the optional heading override.
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_194005 export = new TranBACollectReport_194005(this.getResponse());
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportCollectPdf_230027() throws IOException, DocumentException {
        // Summary report variant for a second corp number, with the optional heading override.
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_230027 export = new TranBACollectReport_230027(this.getResponse());
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public IPage sendPrint() {
        // Prepares the print page. A draft (status "0") is refused when report security is on, or
        // when the BA options do not allow draft printing; refusals are written into the modify
        // buffer and lead back to the editor. Otherwise the print job is described in
        // FrmSendPrint's buffer, which is then opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("%s?tbNo=%s", getTranBAUrl("modify"), tbNo);

            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
                    if (EnableReportSecurity.isOn(this) ) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        // A failing options call also blocks printing, with the service message.
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.BA.name());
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
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName",Lang.as("生产领料单内容"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name becomes a JSON key whose value is the type: from the first
            // print entry in initPrintReport, "TRptTranBA" maps to "TranBA".
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage sendBatchPrint() {
        // Prints the checked documents together; the tbNos parameter is stored under both tbNos
        // and tbNo, and the print page returns to the list afterwards.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptMergeBA");
            buff.setValue("tbNos", this.getRequest().getParameter("tbNos"));
            buff.setValue("tbNo", this.getRequest().getParameter("tbNos"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("lastUrl", this.getId());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("className", "TPrintMergeBA");
            params.put("tbNos", this.getRequest().getParameter("tbNos"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 显示生产领料单的工作流记录
    public IPage showFlowRecord() {
        // Shows the signing record of one document in a header-less page. TBNo is required, and an
        // empty head from the workflow service means there are no records yet.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入领料单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec())
            jspPage.setMessage(svr.message());
        else {
            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
            } else {
                UISheetLine section = new UISheetLine(jspPage.getContent());
                section.setCaption(Lang.as("签核信息"));
                UIComponent line1 = new UIComponent(section);
                new UIText(line1).setText(String.format(Lang.as("领料单号：%s"), tbNo));
                UIComponent line2 = new UIComponent(section);
                new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
                UIComponent line3 = new UIComponent(section);
                new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
                UIComponent line4 = new UIComponent(section);
                new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
                new UIText(line4).setText(cdsTranH.getString("Remark"));
                new UIText(line4).setText("<hr>");
            }
        }
        return jspPage;
    }

    // 领料单签核
    public IPage check() {
        // Records a sign decision. Refusal needs a remark, and a missing or literal "null" number
        // goes back to the list. With signature workflow on, reuse needs an expiry and agreement
        // needs a signature. Errors return to the editor with number and step; success marks
        // work_flow_ in the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // 处理拒绝时，备注是必填信息
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
            }
            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                buffS.setValue("msg", Lang.as("领料单号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, getId());
            }
            DataSet dataIn = new DataSet();
            // Only "0" means refusal; any other value, including none, counts as agreement.
            dataIn.head().setValue("IsAgree_", "0".equals(isAgree) ? false : true);
            dataIn.head().setValue("CheckRemark_", remark);
            // The type is the first two characters of the number, so "BA123" gives "BA".
            dataIn.head().setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            if (EnableWorkFlowSign.isOn(this)) {
                // 处理签名
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
                }
                dataIn.head().setValue("expiration_time_", expirationTime);
                dataIn.head().setValue("isReuse", isReuse);
                dataIn.head().setValue("sign_", sign);
                dataIn.head().setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
            }

            buff.setValue("work_flow_", true);
            return new RedirectPage(this, getTranBAUrl("modify") + "?tbNo=" + tbNo);
        }
    }

    /**
     * 扫码增加行
     */
    public IPage scanQrcode() {
        // Handles a scanned work plan. Without a document number a new document is created for the
        // user's line department; with one, the plan is appended to that document. elseThrow makes
        // a failing service call throw. Either way the user lands in the editor.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId());
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String wpNo = getRequest().getParameter("wpNo");
            String tbNo = getRequest().getParameter("tbNo");
            String procCode = getRequest().getParameter("procCode");
            String deptCode = LineDepartment.value(this);
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

            DataSet dataSet = new DataSet();
            ServiceSign service;
            if (Utils.isEmpty(tbNo)) {
                service = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute;
                dataSet.head().setValue("DeptCode_", deptCode);
            } else {
                service = ManufactureServices.TAppTranBA_WKToBA.execute;
                dataSet.head().setValue("BANo_", tbNo);
            }
            dataSet.head().setValue("ProcCode_", procCode);
            // The process name is looked up in the cached BomProcessEntity batch by process code.
            dataSet.head().setValue("ProcName_", procBatch.getOrDefault(
                    BomProcessEntity::getName_, procCode));
            dataSet.append();
            dataSet.setValue("WKNo_", wpNo);

            DataSet dataOut = service.callLocal(this, dataSet)
                    .elseThrow();
            if (!Utils.isEmpty(tbNo)) {
                buffM.setValue("msg", Lang.as("扫描添加完成！"));
            } else {
                // For a new document its number is read from the current row of the result, not
                // the head.
                tbNo = dataOut.getString("TBNo_");
            }
            return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
        }
    }

    /**
     * 生成调拨单
     */
    public IPage transferOrder() {
        // Lists the document's lines with suggested transfer quantities for building a transfer
        // document (type AH). Warehouses are chosen in a hidden dialog, and checked lines post to
        // create as "PartCode`SuggestedQty".
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改生产领料单"));
        header.setPageTitle(Lang.as("生成调拨单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), getTranBAUrl("modify"))) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("page_main();");
            });

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.appendContent((html) -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='SrcWHCode' name='SrcWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("调出仓别："), Lang.as("请选择调出仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("调入仓别："), Lang.as("请选择调入仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：勾选所需要生成调拨单的商品明细"));

            // The document number comes from the modify buffer.
            ServiceSign svr = ManufactureServices.TAppTranBA.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction(getTranBAUrl("create"));
            form2.setId("form2");
            form2.addHidden("srcWHCode", "");
            form2.addHidden("tarWHCode", "");
            // Hidden fields send the new document type and the requisition number to create.
            form2.addHidden("tb", TBType.AH.name());
            form2.addHidden("tbNo", buff.getString("tbNo"));

            // 补充 DataGrid
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择框头的选项
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("PartCode_"), record.getString("suggestNum_"));
            });
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField str1 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField stock = new DoubleField(grid, Lang.as("仓存量"), "Stock_", 4);
            DoubleField dou1 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField suggestNum = new DoubleField(grid, Lang.as("建议调拨数量"), "suggestNum_", 4);
            suggestNum.setReadonly(false);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(str1, dou1).setTable(true);
                grid.addLine().addItem(stock, suggestNum).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("生成调拨单"), "javascript:appendToAH(true);");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage create() {
        // Builds a transfer document from the checked lines and opens it in its own editor. Each
        // check sends the user back to transferOrder with a message in the modify buffer, which
        // transferOrder reads. The requisition number is stored as the new document's remark.
        String tb = getRequest().getParameter("tb");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), this.getTranBAUrl("modify")})) {
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite(this.getTranBAUrl("transferOrder")).putParam("tbNo",
                    this.getRequest().getParameter("tbNo"));
            // 得到选中商品行
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要生成的商品明细"));
                return new RedirectPage(this, urlRecord.getUrl());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TB_", tb);
            String srcWHCode = this.getRequest().getParameter("srcWHCode");
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", Lang.as("请选择调出仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = this.getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", Lang.as("请选择调入仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            dataIn.head().setValue("Remark_", this.getRequest().getParameter("tbNo"));
            for (String item : items) {
                // "P1`5" sends part P1 with quantity 5.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("Num_", arr[1]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            UrlRecord urlRecord1 = new UrlRecord();
            urlRecord1.setSite("TFrmTranAH.modify").putParam("tbNo", tbNo);
            return new RedirectPage(this, urlRecord1.getUrl());
        }
    }

    public IPage changeNumber() {
        // 创建Page页面
        UICustomPage jspPage = new UICustomPage(this);
        // 添加Header部分
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("调整领料数量"));

        List<Plugin_TFrmTranBA_changeNumber> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmTranBA_changeNumber.class);

        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTranBAUrl("modify")})) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), getTranBAUrl("changeNumber")})) {

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");

                // 添加Toolbar部分
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("注：对商品的领料数量进行调整"));

                String tbNo = buffM.getString("tbNo");
                int status = buffM.getInt("status");
                ServiceSign svr = ManufactureServices.TAppTranBA.searchNumber
                        .callLocal(this, DataRow.of("TBNo_", tbNo));
                DataSet dataOut = svr.dataOut();
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 建立表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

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

                // Plugin columns are added after the built-in ones, with the status.
                pluginsList.forEach(item -> {
                    item.changeNumber_attachField(grid, status);
                });

                if (getClient().isPhone()) {
                    // 数量、件数部分列说明
                    if (status == 0) { // 非审核下才允许输入
                        // Phone input fields are used only for editable drafts; the quantity
                        // field's data-num_ JSON carries Rate1_ and PartCode_.
                        col7.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'"
                                    + " oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                        });
                        col4.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'"
                                    + " data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            Map<String, String> map = new HashMap<>();
                            map.put("Rate1_", record.getString("Rate1_"));
                            map.put("PartCode_", record.getString("PartCode_"));
                            html.println(input, col4.getField(), record.getString(col4.getField()),
                                    JsonTool.toJson(map), getCorpNo());
                        });
                    }
                    // 手机端UI设定
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                }

                // 插件
                pluginsList.forEach(item -> {
                    item.changeNumber_attachExport(toolbar, svr);
                });

                UIFooter footer = jspPage.getFooter();
                // Only a draft gets a save button; phones use the phone save script.
                if (status == 0) { // 只有输入状态才允许保存
                    String url = getTranBAUrl("updateNumber");
                    if (!getClient().isPhone())
                        footer.addButton(Lang.as("保存"), String.format("javascript:updateData('%s')", url));
                    else
                        footer.addButton(Lang.as("保存"), String.format("javascript:saveTran_phone('%s',this)", url));
                }
                return jspPage;
            }
        }
    }

    /**
     * Queues an export keyed to changeNumber, which a plugin can attach through
     * changeNumber_attachExport.
     */
    public IPage exportChangeNumber() throws WorkingException {
        // 导出excel
        return new ExportExcelQueue(this).export(getTranBAUrl("changeNumber"), getTranBAUrl("exportChangeNumber"));
    }

    /**
     * Saves adjusted quantities posted as JSON and answers with a ResultMessage. An empty post is
     * refused; otherwise every posted row is copied under the document number from the modify
     * buffer.
     */
    public void updateNumber() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTranBAUrl("modify")});) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.updateNumber.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    public IPage saveInspection() {
        // Creates an inspection record for the document and opens scanCheck with the document and
        // warehouse as parameters; a failure returns to the editor.
        try (MemoryBuffer buffBA = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), this.getTranBAUrl("modify")})) {
            String tbNo = buffBA.getString("tbNo");
            String cwCode = buffBA.getString("cwCode");
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBA.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
            return new RedirectPage(this, getTranBAUrl("scanCheck")).put("TBNo_", tbNo)
                    .put("CWCode_", cwCode);
        }
    }

    /**
     * Checks scanned lots against the document lines. A submitted barcode is turned into a lot
     * number, checked, and recorded as inspection quantity for the matching line. The lines are
     * then searched again and split into those still waiting and those fully scanned. Any scan
     * error is shown and a warning sound plays.
     */
    public IPage scanCheck() {
        // 创建Page页面
        UICustomPage jspPage = new UICustomPage(this);
        // 获取Header页面部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改领料单"));
        header.setPageTitle(Lang.as("扫描领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), this.getTranBAUrl("modify")});) {
            // The keys are TBNo_ and CWCode_, the parameter names saveInspection passes.
            String key = jspPage.getValue(buff, "TBNo_"); // 领料单号码
            String cwCode = jspPage.getValue(buff, "CWCode_"); // 仓库
            if ("".equals(key)) {
                jspPage.setMessage(Lang.as("领料单号不允许为空"));
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('form');");
            });

            // 建立查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");// 禁用等待
            search.setAction(getTranBAUrl("scanCheck"));
            new StringField(search, Lang.as("商品条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描商品条码"))
                    .setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            boolean warn = false;
            //扫描商品
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = this.getRequest().getParameter("barcode");
                try {
                    String lotNo = "";
                    // A scanned address must contain "lotNoInfo"; the lot number is everything
                    // after its first '=', so a code ending in "=L7" gives "L7". Other text is
                    // used as the lot number as it is.
                    if (barcode.contains("http")) {
                        if (barcode.indexOf("lotNoInfo") == -1) {
                            throw new DataValidateException(Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                        }
                        lotNo = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                    } else {
                        lotNo = barcode;
                    }
                    if (Utils.isEmpty(lotNo)) {
                        throw new DataValidateException(Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                    }
                    DataSet dataLN = TradeServices.TAppInspection.download.callLocal(this, DataRow.of("LotNo_", lotNo))
                            .elseThrow();
                    if (dataLN.eof()) {
                        throw new DataQueryException(Lang.as("商品批号不存在！"));
                    }
                    String partCode = dataLN.getString("PartCode_");

                    // A matching inspection entry with Type_ 1 that is not final means this lot
                    // was already added to this document.
                    if (dataLN.locate("TBNo_;LotNo_;Type_;PartCode_;Final_", dataSet.getString("TBNo_"), lotNo, 1,
                            partCode, false)) {
                        throw new DataValidateException(Lang.as("该商品批号已添加！"));
                    }
                    // The lot's part must be on the document, and locate leaves the cursor on that
                    // line for the values below.
                    if (!dataSet.locate("PartCode_", partCode)) {
                        throw new DataValidateException(String
                                .format(Lang.as("当前领料单不存在启动批号管理的料号%s, 请重新扫描！"), partCode));
                    }

                    DataSet data = new DataSet();
                    data.head().setValue("PartCode_", partCode);
                    data.head().setValue("LotNo_", lotNo);
                    data.head().setValue("CWCode_", cwCode);
                    data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                    data.head().setValue("It_", dataSet.getInt("It_"));
                    while (dataLN.fetch()) {
                        // The checked amount is the smaller of the lot's out quantity and the line
                        // quantity: 8 against 5 gives 5.
                        double checkNum = dataLN.getDouble("OutNum_") < dataSet.getDouble("Num_")
                                ? dataLN.getDouble("OutNum_")
                                : dataSet.getDouble("Num_");
                        // Only final lot rows of Type_ 0, in the same warehouse, for the same part
                        // and with a positive amount are recorded.
                        if (dataLN.getString("CWCode_").equals(cwCode) && checkNum > 0
                                && dataLN.getString("PartCode_").equals(partCode) && dataLN.getBoolean("Final_")
                                && dataLN.getInt("Type_") == 0) {
                            data.append();
                            data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                            data.setValue("CheckNum_", checkNum);
                        }
                    }
                    TradeServices.TAppInspection.update.callLocal(this, data).elseThrow();
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    warn = true;
                }
            }
            ServiceSign svr3 = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = svr3.dataOut();
            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                // A line is pending while CheckNum_ is below the absolute quantity, so a line of
                // -5 with 5 checked counts as done.
                if (dataSet.getDouble("CheckNum_") < Math.abs(dataSet.getDouble("Num_"))) {
                    dataSet1.append().copyRecord(dataSet.current());
                } else {
                    dataSet2.append().copyRecord(dataSet.current());
                }
            }
            // 组成表格
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText(String.format("<b>%s</b>", Lang.as("待扫描商品：")));
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            DoubleField col3 = new DoubleField(grid1, Lang.as("总数量"), "Num_"); // 领料的总数
            DoubleField col4 = new DoubleField(grid1, Lang.as("已扫数量"), "CheckNum_");// 扫描数量
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print("" + checkNum);
                }
            });
            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col3, col4).setTable(true);
            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText(String.format("<b>%s</b>", Lang.as("已扫描商品：")));
            DataGrid grid21 = new DataGrid(jspPage.getContent());
            grid21.setDataSet(dataSet2);
            ItField it2 = new ItField(grid21);
            DescSpecField col5 = new DescSpecField(grid21, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            DoubleField col7 = new DoubleField(grid21, Lang.as("总数量"), "Num_"); // 领料的总数
            DoubleField col8 = new DoubleField(grid21, Lang.as("已扫数量"), "CheckNum_");// 扫描数量
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print("" + checkNum);
                }
            });

            grid21.addLine().addItem(it2, col5);
            grid21.addLine().addItem(col7, col8).setTable(true);

            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            if (warn) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
            }
            return jspPage;
        }
    }

    public IPage scanLotNo() {
        // Scans lots for the document in the modify buffer. On phones a scan form posts to
        // appendLotNoDetail; on PC a barcode component sits in the footer. Saved quantities go to
        // saveLotNoDetail, and with submit=true the page itself activates the document.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改领料单"));
        header.setPageTitle(Lang.as("扫描批号"));
        UIFooter footer = jspPage.getFooter();
        if (getClient().isPhone()) {
            footer.addButton(Lang.as("保存"), String.format("javascript:saveTran_phone('%s',this)", getTranBAUrl("saveLotNoDetail")));
        } else {
            footer.addButton(Lang.as("保存"), String.format("javascript:updateData('%s')", getTranBAUrl("saveLotNoDetail")));
        }
        footer.addButton(Lang.as("生效"), getTranBAUrl("modify") + "?submit=true");
        if (getClient().isPhone()) {
            footer.addButton(Lang.as("扫一扫"), String.format("javascript:scanAppendLotNo('%s');", getTranBAUrl("appendLotNoDetail")));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("scanLotNo"))) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.getValue(buff, "cwCode");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("领料单号不允许为空"));
                return jspPage;
            }
            if (getClient().isPhone()) {
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction(getTranBAUrl("appendLotNoDetail"));
                new StringField(search, Lang.as("批号条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描批号条码")).setAutofocus(true);
                new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
                search.readAll();
            } else {
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
            }
            String submit = getRequest().getParameter("submit");
            // Activation sets status 1 through update_status; success reports in the editor,
            // failure stays here.
            if (submit != null && "true".equals(submit)) {
                ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, getTranBAUrl("scanLotNo"));
                }
                buff.setValue("msg", Lang.as("单据生效成功！"));
                return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataSet);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            // Untitled columns put the warehouse and part code into each row.
            new StringField(grid, "", "CWCode_");
            new StringField(grid, "", "PartCode_");

            StringField col2 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock");
            DoubleField col4 = new DoubleField(grid, Lang.as("长度"), "length");
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col5.setReadonly(false);
            OperaField opera = new OperaField(grid);
            opera.setField("opera").setValue(Lang.as("删除"));
            opera.setName(Lang.as("操作")).setShortName("");
            // The delete link passes warehouse, part and lot to deleteLotNoDetail.
            opera.createUrl((record, url) -> {
                url.setSite(getTranBAUrl("deleteLotNoDetail"));
                url.putParam("CWCode_", record.getString("CWCode_"));
                url.putParam("PartCode_", record.getString("PartCode_"));
                url.putParam("LotNo_", record.getString("LotNo_"));
            });
            if (getClient().isPhone()) {
                // On phones the quantity input's data-num_ JSON carries stock, part, lot and
                // warehouse.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            if (!"".equals(buffS.getString("msg"))) {
                jspPage.setMessage(buffS.getString("msg"));
                buffS.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加一笔批号明细
    public IPage appendLotNoDetail() {
        // Adds one scanned lot to the document in the modify buffer. Lot rows whose part is on the
        // document and whose warehouse equals that line's warehouse become detail rows using their
        // out quantity; with none, the scan is refused. Messages are shown on scanLotNo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("scanLotNo"));
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = buffM.getString("tbNo");
            String barcode = getRequest().getParameter("barcode");
            if (barcode != null && barcode.contains("http")) {
                // 扫码带独立域名
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    return new RedirectPage(this, getTranBAUrl("updateLotNo"));
                }
                // The lot number is everything after the first '=' in the scanned text.
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("领料单号不允许为空"));
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.notScanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            DataSet dataSet = svr.dataOut();
            ServiceSign svr1 = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            DataSet dataLN = svr1.dataOut();
            DataSet data = new DataSet();
            while (dataLN.fetch()) {
                String partCode = dataLN.getString("PartCode_");
                // locate stops at the first document line with the part, so that line's warehouse
                // is the one compared.
                if (dataSet.locate("PartCode_", partCode)) {
                    data.head().setValue("TBNo_", tbNo);
                    data.head().setValue("LotNo_", barcode);
                    data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                    if (dataLN.getString("CWCode_").equals(dataSet.getString("CWCode_"))) {
                        data.append();
                        data.setValue("PartCode_", partCode);
                        data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                        data.setValue("Num_", dataLN.getDouble("OutNum_"));
                    }
                }
            }
            if (data.eof()) {
                buff.setValue("msg", Lang.as("该商品批号不存在可以添加的明细！"));
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            ServiceSign svr2 = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加批号明细成功"));
            }
            return new RedirectPage(this, getTranBAUrl("scanLotNo"));
        }
    }

    // 批号明细保存
    public void saveLotNoDetail() throws IOException {
        // Saves lot quantities posted as JSON. An empty post or a missing document number is
        // refused; rows are copied under the number from the modify buffer.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                result.setMessage(Lang.as("领料单号不能为空！"));
                getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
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

    public IPage workPlanDetailBA() {
        // Shows the draft requisition lines created for one work plan so quantities can be changed
        // before activation. With submit=true, all lines are activated through updateStatusAll and
        // the user returns to the list with a message; a failure stays here.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        header.setPageTitle(Lang.as("派工领料明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("workPlanDetailBA"))) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
                String wpNo = getRequest().getParameter("wpNo");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:saveTran_phone('%s',this)", getTranBAUrl("saveWorkDetailBA")));
                // The plan number is URL-encoded because it goes into a query string.
                footer.addButton(Lang.as("生效"), String.format("%s?wpNo=%s&submit=true", getTranBAUrl("workPlanDetailBA"), encodeParam(wpNo)));
                footer.addButton(Lang.as("扫一扫"), "javascript:scanWorkPlan();");
                DataSet dataOut = new DataSet();
                // Without a plan number the grid is empty.
                if (!Utils.isEmpty(wpNo)) {
                    ServiceSign svr = ManufactureServices.TAppTranBA.workPlanDetailBA.callLocal(this, DataRow.of("wpNo", wpNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }
                String submit = getRequest().getParameter("submit");
                if (submit != null && "true".equals(submit)) {
                    ServiceSign svr = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataOut);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, getTranBAUrl("workPlanDetailBA")).put("wpNo", wpNo);
                    }
                    buffM.setValue("msg", Lang.as("所有单据生效成功！"));
                    return new RedirectPage(this, getId());
                }
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                TBLinkField col5 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_", "It_");
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                StringField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(false);
                StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_", 6);
                StringField col9 = new StringField(grid, Lang.as("订单单序"), "OrdIt_", 6);
                DoubleField col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_");
                DoubleField col11 = new DoubleField(grid, Lang.as("单重"), "SingleWeight_");
                DoubleField col12 = new DoubleField(grid, Lang.as("单长"), "SingleLength_");
                StringField col14 = new StringField(grid, Lang.as("备注"), "Remark_", 9);

                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("替换"));
                opera.setValue(Lang.as("替换"));
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                // The replace link passes choose=true and the plan number, so replace returns here
                // afterwards.
                opera.createUrl((record, url) -> {
                    url.setSite(getTranBAUrl("replacePartCode"));
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                    url.putParam("choose", "true");
                    url.putParam("wpNo", wpNo);
                });
                OperaField opera1 = new OperaField(grid);
                opera1.setName(Lang.as("批号选择"));
                opera1.setShortName("");
                opera1.createText((record, html) -> {
                    String partCode = record.getString("PartCode_");
                    // Only lot-managed parts get a lot link, with every parameter URL-encoded for
                    // updateLotNo.
                    if (record.getBoolean("UseLotNumber_")) {
                        html.print("<a href=\"%s?partCode=%s&whCode=%s&tbNo=%s&wpNo=%s\">选择</a>",
                                getTranBAUrl("updateLotNo"),
                                encodeParam(partCode),
                                encodeParam(record.getString("CWCode_")),
                                encodeParam(record.getString("TBNo_")),
                                encodeParam(wpNo)
                        );
                    } else {
                        html.print(" ");
                    }
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera, opera1);
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<String, String>();
                        // On phones data-num_ holds the line key as "number-line", for example
                        // "X-3", and the pack rate.
                        map.put("TBNo_", record.getString("TBNo_") + "-" + record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        html.println(input, col7.getField(), record.getString(col7.getField()), JsonTool.toJson(map));
                    });
                    col14.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)'";
                        html.println(input, col14.getField(), record.getString(col14.getField()));
                    });
                    grid.addLine().addItem(col5, col2).setTable(true);
                    grid.addLine().addItem(col3, col13).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("派工单的草稿领料明细，修改实际领料数量后生效"));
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
     * URL-encodes in UTF-8 after String.valueOf, so null becomes "null" and "a b&c" becomes
     * "a+b%26c".
     */
    private static String encodeParam(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    public IPage updateLotNo() {
        // Edits the lots of one document line opened from workPlanDetailBA. Part, warehouse,
        // document and plan are kept in this page's buffer, from which workScanAppendLotNo,
        // workDeleteLotNoDetail, workSaveLotNoDetail, selectLotNo and appendLotNoBA read them.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String partCode = jspPage.getValue(buff, "partCode");
            jspPage.getValue(buff, "whCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String wpNo = jspPage.getValue(buff, "wpNo");

            // 增加页面菜单
            String url = String.format("%s?wpNo=%s", getTranBAUrl("workPlanDetailBA"), wpNo);
            header.addLeftMenu(url, Lang.as("派工领料明细"));

            header.setPageTitle(Lang.as("批号修改"));

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            // 底部功能按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("选择批号"), getTranBAUrl("selectLotNo"));
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:saveTran_phone('%s',this)", getTranBAUrl("workSaveLotNoDetail")));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(getTranBAUrl("workScanAppendLotNo"));
            StringField string1 = new StringField(search, Lang.as("批号条码"), "barcode");
            string1.setPlaceholder(Lang.as("请使用采集器扫描批号条码"));
            string1.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            // 数据内容
            ServiceSign sign = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "PartCode_", partCode));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = sign.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);
            StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col5.setReadonly(false);

            OperaField opera = new OperaField(grid);
            opera.setField("opera").setValue(Lang.as("删除"));
            opera.setName(Lang.as("操作")).setShortName("");
            // The delete link passes only warehouse and lot; workDeleteLotNoDetail takes the
            // document and part from this page's buffer.
            opera.createUrl((record, item) -> {
                item.setSite(this.getTranBAUrl("workDeleteLotNoDetail"));
                item.putParam("CWCode_", record.getString("CWCode_"));
                item.putParam("LotNo_", record.getString("LotNo_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("扫描批号，修改批号数量"));

            // 显示提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    //修改时扫描批号页面--删除
    public IPage workDeleteLotNoDetail() throws IOException {
        // Removes a lot from the line edited in updateLotNo; lot and warehouse come from the link,
        // document and part from that page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String lotNo = this.getRequest().getParameter("LotNo_");
            String cwCode = this.getRequest().getParameter("CWCode_");
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");

            ServiceSign callLocal = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this,
                    DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, getTranBAUrl("updateLotNo"));
    }

    //删除不需要的lotno
    public IPage deleteLotNoDetail() throws IOException {
        // Removes a lot on scanLotNo, with the document from the modify buffer and the part, lot
        // and warehouse from the link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("scanLotNo"));
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));) {
            String lotNo = this.getRequest().getParameter("LotNo_");
            String cwCode = this.getRequest().getParameter("CWCode_");
            String tbNo = buffM.getString("tbNo");
            String partCode = this.getRequest().getParameter("PartCode_");
            ServiceSign callLocal = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this,
                    DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, getTranBAUrl("scanLotNo"));
    }

    //明细页面直接添加批号
    public IPage workScanAppendLotNo() {
        // Adds a scanned lot on updateLotNo, keeping only lot rows of that page's warehouse and
        // part; each becomes a detail row with its out quantity.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");
            String barcode = this.getRequest().getParameter("barcode");
            String cwCode = buff.getString("whCode");
            // A scanned address must contain "lotNoInfo"; the lot number is the text after the
            // first '='.
            if (barcode.contains("http")) {
                String lotNoStr = "lotNoInfo";
                int index = barcode.indexOf(lotNoStr);
                if (index != -1) {
                    int index2 = barcode.indexOf('=');
                    barcode = barcode.substring(index2 + 1, barcode.length());
                } else {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    return new RedirectPage(this, getTranBAUrl("updateLotNo"));
                }
            }
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("领料单号不允许为空"));
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            }
            ServiceSign callLocal = ManufactureServices.TAppTranBA.downloadLotNo
                    .callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            } else {
                DataSet dataLN = callLocal.dataOut();
                DataSet data = new DataSet();
                data.head().setValue("TBNo_", tbNo);
                data.head().setValue("LotNo_", barcode);
                data.head().setValue("CWCode_", cwCode);
                while (dataLN.fetch()) {
                    if (dataLN.getString("CWCode_").equals(cwCode) && dataLN.getString("PartCode_").equals(partCode)) {
                        data.append();
                        data.setValue("PartCode_", partCode);
                        data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                        data.setValue("Num_", dataLN.getDouble("OutNum_"));
                    }
                }
                if (data.eof()) {
                    buff.setValue("msg", Lang.as("该商品批号不存在可以添加的明细！"));
                    return new RedirectPage(this, getTranBAUrl("updateLotNo"));
                }
                ServiceSign callLocal1 = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);
                if (callLocal1.isFail()) {
                    buff.setValue("msg", callLocal1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("添加批号明细成功"));
                }
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            }
        }
    }

    //修改界面保存
    public void workSaveLotNoDetail() throws IOException {
        // Saves the lot quantities edited on updateLotNo, using that page's document number; an
        // empty post or a missing number is refused.
        ResultMessage result = new ResultMessage();

        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                result.setMessage(Lang.as("领料单号不能为空！"));
                this.getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign sign = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (sign.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(sign.dataOut().message());

            }
        }
        this.getResponse().getWriter().print(result);
    }

    //选择批号在添加到该领料单
    public IPage selectLotNo() {
        // Lists stocked lots of the part and warehouse held in updateLotNo's buffer; checked lot
        // numbers post to appendLotNoBA.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu(getTranBAUrl("updateLotNo"), Lang.as("批号修改"));
        header.setPageTitle(Lang.as("批号选择"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("selectLotNo"));) {
            try (MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    getTranBAUrl("updateLotNo"));) {
                jspPage.addScriptCode((html) -> html.print("trCheck();"));
                String partCode = buffU.getString("partCode");
                String cwCode = buffU.getString("whCode");

                // 底部功能按钮
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"), "javascript:submitForm('form2');");

                ServiceSign signIn = StockServices.SvrLotNo.importLotNo
                        .callLocal(this, DataRow.of("PartCode_", partCode, "CWCode_", cwCode, "Stock", "Stock"));

                if (signIn.isFail()) {
                    jspPage.setMessage(signIn.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = signIn.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction(getTranBAUrl("appendLotNoBA"));

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField idField = new CustomField(grid, Lang.as("选择"), 1);
                idField.setShortName("");
                idField.setAlign("center");
                idField.createText((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s\"/>",
                            record.getString("LotNo_"));
                });
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(idField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("选择批号"));

                // 显示提示讯息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    //在选择界面直接导入商品明细
    public IPage appendLotNoBA() {
        // Imports the checked lots into the line edited on updateLotNo, whose part, warehouse and
        // document the head carries; an empty selection is refused with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("selectLotNo"));
             MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"));) {
            String[] items = this.getRequest().getParameterValues("tbNos");
            String partCode = buffU.getString("partCode");
            String cwCode = buffU.getString("whCode");
            String tbNo = buffU.getString("tbNo");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, getTranBAUrl("selectLotNo"));
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            dataIn.head().setValue("CWCode_", cwCode);
            dataIn.head().setValue("TBNo_", tbNo);
            // All checked lots are sent together in one call, one row per lot, and the buffer
            // keeps that call's message.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("LotNo_", item);
            }
            ServiceSign callLocal = ManufactureServices.TAppTranBA.workAppendLotNoBA.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("导入成功"));
            }
        }
        return new RedirectPage(this, getTranBAUrl("selectLotNo"));
    }

    //派工领料明细save
    public void saveWorkDetailBA() throws IOException {
        // Saves the quantities edited on workPlanDetailBA; posted rows are sent as they came, each
        // carrying its own document key.
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            DataSet dataIn = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign sign = ManufactureServices.TAppTranBA.saveWorkDetailBA.callLocal(this, dataIn);
            if (sign.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(sign.dataOut().message());

            }
        }

        this.getResponse().getWriter().print(result);
    }

    //取消生效、生效功能
    public IPage batchActionOrCancel() {
        // Activates or cancels the checked documents in one updateStatusAll call; only the first
        // part of each checkbox value is used.
        ServiceSign callLocal = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId());) {
            String[] items = this.getRequest().getParameterValues("items");
            String status = this.getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, getId());
            }

            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                String[] tbNos = items[i].split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", tbNos[0]);
            }

            dataSet.head().setValue("status", status);
            // "1" selects the activation message; any other status the cancel message, replaced by
            // the service message on failure.
            String msg = "1".equals(status) ? Lang.as("生效成功") : Lang.as("撤销成功");
            callLocal = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataSet);
            if (callLocal.isFail()) {
                msg = callLocal.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, getId());
        }
    }

    // 领料单拆单，tbno、itNum或者num
    public IPage splitBA() {
        // 判断是否有选择单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), getTranBAUrl("modify"))) {
            var items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的领料明细！"));
                return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"),
                        buff.getString("tbNo")));
            }
            var remark = getRequest().getParameter("splitRemark");
            var showNum1 = EnablePackageNumInput.isOn(this);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Remark_", remark);
            // 此处判断勾选的明细是否在同一个领料中
            String oldTbNo = "";
            for (var item : items) {
                var arr = item.split("`");
                // Once a first number has been seen, any different number stops the request with a
                // message.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {//上次的tbNo与这次不一样，并且上次的tbNo不为空，则是经过两次循环了，选了两个领料单
                    buff.setValue("msg", Lang.as("请选择同一领料明细进行拆分！"));
                    return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"),
                            buff.getString("tbNo")));
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                // An empty quantity renders "X`2`", which splits into only two parts, so that line
                // is sent without a quantity.
                if (arr.length == 3) {
                    if (Double.parseDouble(arr[2]) <= 0) {//拆分数量不大于0
                        buff.setValue("msg", Lang.as("商品的拆分数量不能小于或者等于0"));
                        return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"),
                                buff.getString("tbNo")));
                    }
                    dataIn.setValue("Num_", arr[2]);//原单位，数量
                    if (showNum1) {//若开启计件单位，须传值给计件单位
                        dataIn.setValue("Num1_", arr[2]);
                    }
                }
                oldTbNo = arr[0];
            }
            // 开始拆分领料单
            ServiceSign svr = ManufactureServices.TAppTranBA.splitBADetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String str;
                var tbNo = svr.dataOut().head().getString("TBNo_");
                // A returned number is shown as a link to the new document; no number gives the
                // plain completion message.
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"%s?tbNo=%s\">%s</a>", getTranBAUrl("modify"), tbNo, tbNo);
                    String formatMsg = "拆分领料单成功，单号为：%s ";
                    str = String.format(Lang.as(formatMsg), url);
                } else {
                    String formatMsg = "拆分领料单执行完成";
                    str = Lang.as(formatMsg);
                }
                buff.setValue("msg", str);
            }
            return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"), buff.getString("tbNo")));
        }
    }

    // 展示领料单明细，供勾选拆分
    public IPage splitTranBA() {
        // Shows a document's lines with checkboxes for splitting; the remark dialog's confirm
        // button hands the splitBA URL to submitBA, and form "form" carries the splitRemark field.
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改领料单 "));
        header.setPageTitle(Lang.as("领料单"));

        var tbNo = getRequest().getParameter("tbNo");

        jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
        {// 拆分备注对话框，点击确认后提交拆分
            jspPage.appendContent(html -> {
                html.println("<div id='splitBA' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<input id='SplitRemark' name='SplitRemark'", Lang.as("拆分备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入拆分备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitBA(\"%s\")'>%s</button>", getTranBAUrl("splitBA"), Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
        }

        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
            html.print("page_main(0)");
        });

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("领料单拆单明细"));
            section.addLine(Lang.as("订单号：") + tbNo);
        }
        UIFooter footer = jspPage.getFooter();
        {
            footer.setCheckAllTargetId("checkboxName");
            footer.addButton(Lang.as("拆单"), "javascript:splitBA();");
        }

        var svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form");
        form.addHidden("splitRemark", "");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        {
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 选择框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Checkbox value "Number`Line`Quantity", the form splitBA expects.
                html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("Num_"));
            });
            new StringField(grid, "corpNo", "CorpNo_");
            StringField col10 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            // 包装量
            DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            // 件数
            DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
            col6.setReadonly(!showNum1);
            col6.getEditor().setOnUpdate("onChangeNum()");
            // 数量
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            // The quantity is always editable here, and the package count only with package input
            // on.
            col7.setReadonly(false);
            col7.getEditor().setOnUpdate("onChangeNum()");
            StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_", 6);
            StringField col9 = null;
            if (!isBAop) {
                col9 = new StringField(grid, Lang.as("序"), "OrdIt_", 3);
            }
            StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 5);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage batchExportExcel() throws WorkingException {
        // Exports the list using the service and export key carried on execute's export link.
        return new ExportExcelQueue(this)
                .setFileName(Lang.as("生产领料明细"))
                .export("TFrmTranBA", "TFrmTranBA.batchExportExcel");
    }

    /* 个人设置当前页的部分常用字段 */
    public IPage setCustomGrid() {
        // Opens the layout editor for the line grid; its owner is the modify URL, the key the
        // editor passes to GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath(getId(), getName());
        page.addMenuPath(getTranBAUrl("modify"), Lang.as("修改"));
        page.setOwnerPage(getTranBAUrl("modify"));
        page.setAction(getTranBAUrl("setCustomGrid"));
        page.call();
        return page;
    }

    public IPage modifySelectLotNo() {
        // Hands lot selection to the LotNo_BA bean; the status parameter from initLinkOpera must
        // be an integer.
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BA lotNoBA = Application.getBean(this, LotNo_BA.class);
        return lotNoBA.selectLotNo(this, tbNo, status);
    }

    //根据商品编号导入相应物料清单
    public IPage importMaterialsBill() {
        // Lists the BOM materials of a chosen finished product and adds the checked ones with the
        // quantity typed in the footer. On PC each checkbox is "Code`Usage`", which appendBody
        // turns into quantity times usage; phone checkboxes carry only the code, so the typed
        // quantity is used as it is.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改领料单"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择成品查询BOM材料清单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("importMaterialsBill"))) {
            UIFooter footer = jspPage.getFooter();
            {
                footer.setCheckAllTargetId("chkPartCode");
                {
                    jspPage.addScriptCode(html -> {
                        html.println("clearNearHidden();");
                        html.println("trCheck();");
                        html.println("trPosition();");
                        html.println("addShortcuts();");
                        html.println("$('#num').click(function(){this.select();});");
                        html.println("$('#num').prop('type','number');");
                    });
                    new UIText(footer.getOperation()).setText("&nbsp;数量：");
                    // The footer quantity starts at 1, and the page script turns the #num field
                    // into a number input that selects itself on click.
                    new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
                    jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
                    footer.addButton(Lang.as("添加"),
                            String.format("javascript:postPartCode(false, false, '%s')", TBType.BA.name()));
                }
            }
            // 搜索表单 ----------------------------------------------------------------------
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            search.action(getTranBAUrl("importMaterialsBill"));
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            {
                var extStyle = new SsrFormStyleExtends();
                search.addBlock(extStyle.getCustomSearchButton(
                        style.getCodeName(Lang.as("商品名称"), "part_code_", DialogConfig.showProductDialog())));
            }
            search.loadConfig(this);
            // readAll accepts either "submit" or "search" as the trigger.
            search.readAll(getRequest(), "submit", "search");
            var partCode = search.dataRow().getString("part_code_");
            // DataGrid ----------------------------------------
            var svr = PdmServices.TAppBOM.getBomByPartCode.callLocal(this, DataRow.of("part_code_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                // 第一行
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> dataOut.getString("Code_")));
                block1.slot1(style2.getCustomString("", "Code_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.setText(dataOut.getString("Desc_"));
                    return url.toString();
                }));
                // 第二行
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                block11.slot1(chunkStyle.getRowString(Lang.as("商品编号"), "Code_"));
                // 第三行
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("用量"), "AssNum_"));
                // 第四行
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("可用库存"), "Stock_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("包装单位"), "BoxUnit_"));
                //第五行
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("包装量"), "BoxNum_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The dataset is set again after createGrid, which already received it.
                grid.setDataSet(dataOut);
                {
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.setField("select");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value='%s`%s`'>",
                                record.getString("Code_"), record.getDouble("AssNum_"));
                    });
                    new ItField(grid);
                    new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                    new StringField(grid, Lang.as("商品编号"), "Code_", 5);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new StringField(grid, Lang.as("用量"), "AssNum_", 3);
                    new DoubleField(grid, Lang.as("可用库存"), "Stock_", 3);
                    new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 4);
                    new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 3);
                }
            }
            return jspPage;
        }
    }

    /**
     * Dispatches a function code such as "modify" to the method of that name through
     * CustomForm.callDefault.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Falls back to the class's simple name when no id is set, so URLs never start with "null".
     */
    private String getFormId() {
        return this.getId() == null ? TFrmTranBA.class.getSimpleName() : getId();
    }

    /**
     * Builds sub-page addresses as "formId.funcCode", for example "TFrmTranBA.modify"; buffers use
     * the same strings as keys.
     */
    String getTranBAUrl(String funcCode) {
        return String.format("%s.%s", getFormId(), funcCode);
    }

    @Override
    public String getName() {
        return Lang.as(super.getName());
    }

}
