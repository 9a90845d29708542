/*
 * Serves the web pages for completion stock-in documents of bill type AD. The pages let a user
 * list, create, edit, confirm, print and export these documents, and add lines from a product
 * cart, production orders or production reports. Per-user MemoryBuffer entries keyed by page names
 * carry state between requests. The "TFrmTranAD.modify" buffer holds the open document's tbNo,
 * department, warehouse and a one-shot "msg" that the next page shows. A new document is made in
 * steps: appendStep1 fills the department-selection buffers, appendHead creates the header, and
 * modify then edits it. Saves, deletes, status changes and searches all go through StockServices
 * or ManufactureServices calls or named LocalService entries.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.TranADReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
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
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Page controller registered under the stock module with permission "stock.tran.ad". Prototype
 * scope gives each request its own instance. As a ShoppingForm, it receives cart selections
 * through appendBody.
 */
@Webform(module = "TStock", name = "完工入库单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ad")
@Component
@Scope("prototype")
public class TFrmTranAD extends CustomForm implements ShoppingForm {

    /**
     * Module key used as the first breadcrumb entry on the custom-grid pages.
     */
    private static final String menu_module = "TStock";
    /**
     * Form id of the list page; also the key for saved list-grid columns, with ".modify" added for
     * the detail grid.
     */
    private static final String menu_path_main = "TFrmTranAD";
    private static final String menu_path_main_name = "完工入库单";
    /**
     * Also equals the literal "TFrmTranAD.modify" used as a buffer key elsewhere, so both
     * spellings address the same per-user buffer.
     */
    private static final String menu_path_detail = "TFrmTranAD.modify";
    /**
     * Prefix for the download, modify and update_status service names handed to the document
     * builders.
     */
    private static final String service_document = "TAppTranAD";
    /**
     * Bill type name for this form. It is passed to services as TB_, to the print buffer as tb,
     * and is appended to "billSource" to look up the bean in modify.
     */
    private static final String tb_type = TBType.AD.name();

    /**
     * Used only by modify to find queued work still running for the document's project.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Renders the progress page that modify returns while the document's queue group is still
     * running.
     */
    @Autowired
    private QueueGroupPage groupPage;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as(menu_path_main_name));

        UIFooter footer = jspPage.getFooter();
        // 增加单据按钮
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        // The add button appears only for users with append rights on this permission; the search
        // itself is not gated here.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmTranAD.appendStep1");
        }

        ReportOptions report = new ReportOptions(this);
        // True for every price-control level except upHide. It decides whether amount columns, the
        // phone amount slot and the toolbar total are built.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        /*
         *  获取所有实现 Plugin_TFrmTranAD_execute 的插件实例
         */
        List<Plugin_TFrmTranAD_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranAD_execute.class);

        // The buffer for this page persists the search form. It is also where appendHead leaves a
        // failure "msg", which the end of this method shows once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 表单设置
            DataRow dataRow = new DataRow();
            // Default filter values go into the row before the form reads the request. The same
            // row is later sent to the search service, so it carries whatever the form ends with.
            // The defaults are today for both dates and a 500-row cap.
            dataRow.setValue("TBNo_", "AD*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranAD.class.getSimpleName());

            // Phones start with the optional filters hidden and PCs show them selectable. Each
            // layout uses its own template id, so saved form settings stay apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // 过滤单号、单号日期、生产部门、制单人员、管理编号
            search.addBlock(style.getString(Lang.as("入库单号"), "TBNo_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getCodeName(Lang.as("生产部门"), "DeptCode_", "showDepartmentDialog")).display(display);
            // The creator filter is offered only when the ShowAllCus option is on for the user.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_")).display(display);

            search.loadConfig(this);
            // Non-strict mode lets the form work with fields not declared as blocks; readAll then
            // fills dataRow from the request keyed by "submit".
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // A failed search returns the page with only the message. No grid, toolbar or
            // pending-buffer message is rendered, so the buffered "msg" survives for a later
            // request.
            ServiceSign svr = StockServices.TAppTranAD.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone output uses a card chunk bound to dataOut; the else branch builds a multi-line
            // grid instead.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The link supplier reads dataOut's current record when it is called. It therefore
                // yields the number of whichever row the chunk is rendering at that moment.
                block2.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAD.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("入库日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("部门名称"), "DeptName"));
                block11.slot2(chunkStyle.getNumber(Lang.as("数量"), "TNum_"));

                // With amounts visible, print count and amount share one block at a 1:2 ratio.
                // Otherwise print count gets a full row by itself.
                if (showInUP) {
                    VuiBlock2201 block21 = new VuiBlock2201(chunk);
                    block21.slot0(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));
                    block21.slot1(chunkStyle.getNumber(Lang.as("金额"), "TOriAmount_"));
                    block21.ratio(1, 2);
                } else {
                    VuiBlock1101 block21 = new VuiBlock1101(chunk);
                    block21.slot0(chunkStyle.getRowNumber(Lang.as("印数"), "PrintTimes_"));
                }

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The number cell links to the detail page and may add a transfer-state link. Rows
                // in the 抛转中 state repeat the detail link with the toBill ordinal. Rows in 异常单据
                // link to the failed-task list in a window named after it.
                TBNoField col1 = new TBNoField(grid, Lang.as("入库单号"), "TBNo_", "Status_");
                col1.createText((data, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(menu_path_detail);
                    url.putParam("tbNo", data.getString("TBNo_"));
                    html.print("<a href=\"%s\">%s</a>", url.getUrl(), data.getString("TBNo_"));
                    //拋转状态
                    if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        // The toBill value is the enum ordinal; modify turns it back into a
                        // constant by indexing ToBillTypeEnum.values() with it.
                        url.putParam("toBill", data.getInt("ToBill_") + "");
                        html.print("<a href=\"%s\">(抛转中)</a>", url.getUrl());
                    } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", data.getString("TBNo_"));
                        html.print("<a href=\"%s\" target=\"%s\">(抛转失败)</a>", url.getUrl(), "FrmTaskFailedList");
                    }
                });
                new DateField(grid, Lang.as("入库日期"), "TBDate_");
                new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                if (showInUP) {
                    new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                }
                new DoubleField(grid, Lang.as("数量"), "TNum_", 4);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 4);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                DateTimeField col6 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // The grid's second line holds a blank cell and the remark, giving each document a
                // remark row under its main row.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                // Only the update-time column is handed to GridColumnsManager. The saved layout
                // for the list page is then loaded, and the flag tells the manager whether the
                // result has any rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(col6);

                // 使用新的显示列
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(menu_path_main, items, grid.dataSet().size() > 0);

                // Only lines whose field list mentions Remark_ are affected, which here means the
                // remark line. That line is hidden when the row's remark is empty, so the main
                // line always shows.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });

                // The remark cell spans all master columns except the first. With 9 master fields
                // it spans 8, sitting right of the blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 设置底部菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The toolbar explains where completion stock-in records come from and links to the
            // production order, material issue and production report forms.
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("生产完成后的入库登记，可手动登记以及报工单最终制程生成"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("生产订单"));
            url1.setSite("TFrmTranMK");
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("生产领料单"));
            url2.setSite("TFrmTranBA");
            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("生产报工单"));
            url3.setSite("TFrmBOMDayProduce");
            // 增加附加的插件
            pluginsList.forEach(item -> item.execute_attachUrl(section2));
            // 添加自定义表格链接
            if (!this.getClient().isPhone()) {
                UrlRecord url4 = section2.addUrl();
                url4.setName(Lang.as("表格自定义"));
                url4.setSite("TFrmTranAD.setExecuteCustomGrid");
            }

            if (showInUP) {
                // Sums TOriAmount_ over every returned row. For example, rows of 100 and 50.5 show
                // 150.5. The sum is built only when amounts are visible.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("TOriAmount_");
                sum.run();
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("TOriAmount_"));
            }

            // Shows a message queued by another step, then blanks it in the buffer, so it appears
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Opens one document for editing. If the document is still being transferred by a queue job, a
     * progress page is returned instead. Otherwise an anonymous CustomModifyDocument supplies the
     * header fields, line grid, buttons, links and totals, and build.execute() drives it through
     * the download, modify and update_status services.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(menu_path_main, Lang.as(menu_path_main_name));
        header.setPageTitle(Lang.as("单据内容"));

        // These three corporation options shape the grid: package count input, per-line warehouse
        // editing, and the new QR scan button.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);

        // 是否显示金额
        ReportOptions report = new ReportOptions(this);
        // Kept as the enum rather than a boolean, because the unit price column needs upReadWrite
        // while other parts only check for upHide.
        UserPriceControlEnum showInUP = report.getShowInUP();

        /*
         * 判断 tbNo 是否在进行排程处理
         */
        String toBill = this.getRequest().getParameter("toBill");
        String tbNo = this.getRequest().getParameter("tbNo");
        // The queue check runs only when both parameters are present and the toBill ordinal maps
        // to 抛转中. A non-numeric toBill makes parseInt throw. An ordinal outside the enum makes the
        // array index throw.
        if (!Utils.isEmpty(tbNo) && !Utils.isEmpty(toBill)
                && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
            // 查找项目代码，并结合 tbNo 判断是否有待处理的队列资料存在
            BillSource bean = SpringBean.get("billSource" + tb_type, BillSource.class);
            String project = bean.getProject(this, tbNo, TBType.AD);
            Optional<SqlmqGroupData> group = sqlmqContainer.inProgress(project);
            if (group.isPresent()) {
                UICustomPage page = new UICustomPage(this);
                UIHeader head = page.getHeader();
                head.setPageTitle(Lang.as("修改完工入库单"));
                head.addLeftMenu("TFrmTranAD", Lang.as(menu_path_main_name));
                return groupPage.execute(page, group.get());
            }
        }

        /*
         * 表头插件实例列表
         */
        List<Plugin_TFrmTranAD_modify> pluginList = PluginFactory.getPlugins(this, Plugin_TFrmTranAD_modify.class);
        // The overridden hooks below are called by build.execute(). They see status and showInUP
        // to decide what is editable, and plugins add header fields through pluginList.
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                // The page script receives the document status and the auto-save interval. The
                // "this" passed to TranAutoSave is the builder object.
                jspPage.addScriptFile("js/stock/ad/TFrmTranAD_modify.js");
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // Number, department, line, warehouse, total and audit fields are read-only. The
                // date, management number, remark and order number stay editable.
                new StringField(search, Lang.as("入库单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, Lang.as("部门简称"), "DeptName").setReadonly(true);
                new CodeNameField(search, Lang.as("线别名称"), "LineCode_").setNameField("LineName_")
                        .setDialog(DialogConfig.showDepartmentDialog()).setReadonly(true);
                new StringField(search, Lang.as("存储仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
                }
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                // Plugin header fields are inserted after the management number and before the
                // remark, so plugins cannot change that position.
                pluginList.forEach(plugin -> plugin.modify_addHeadField(search));
                // 备注
                new StringField(search, Lang.as("备注"), "Remark_");

                new StringField(search, Lang.as("订单单号"), "OrdNo_");
                new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");
                StringField col1_1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");

                StringField col2 = null;
                // The warehouse column exists only on PCs with per-line warehouses enabled. It is
                // editable only when warehouse control is at body level and the document is at
                // status 0. PartCode_ is added to the editor's data fields.
                if (cwctrl && !this.jspPage.getForm().getClient().isPhone()) {
                    col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                    col2.setOnclick("selectCWCode(this)");
                    col2.getEditor().getDataField().add("PartCode_");
                    col2.setReadonly(!readonly);
                }

                //包装量
                DoubleField col3 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
                //修改件数
                DoubleField col4 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                col4.getEditor().setOnUpdate("onGridEdit()");
                // Package count is editable only at status 0 with package input enabled. Edits
                // trigger onGridEdit in the page script.
                col4.setReadonly(!(status == 0) || !showNum1);

                //数量
                DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(!(status == 0));

                //单价
                DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                // Unit price is editable only at status 0 and when the user's price control is
                // upReadWrite. upRead or any other level leaves it read-only.
                col6.setReadonly(!(status == 0) || !(showInUP == UserPriceControlEnum.upReadWrite));

                //金额
                DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

                //制令数量
                DoubleField col9 = new DoubleField(grid, Lang.as("制令数量"), "MakeNum", 4);
                //入库数量
                DoubleField col10 = new DoubleField(grid, Lang.as("入库数量"), "InNum", 4);
                //欠交数量
                DoubleField col11 = new DoubleField(grid, Lang.as("欠交数量"), "NotFNum", 4);

                //商品储位
                StringField col8 = new StringField(grid, Lang.as("商品储位"), "DefaultCW_", 4);
                col8.setReadonly(!(status == 0));

                // With upHide the price and amount columns get zero width. The fields still exist
                // in the grid rather than being removed.
                if (showInUP == UserPriceControlEnum.upHide) {
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                new StringField(grid, Lang.as("备注"), "Remark_", 20).setReadonly(!(status == 0));

                OperaField opera1 = new OperaField(grid);
                opera1.setField("opera1").setValue(Lang.as("内容")).setShortName("");
                // Each line links to modifyBody with the document number and its line number It_.
                opera1.createUrl((ds, url) -> {
                    url.setSite("TFrmTranAD.modifyBody").putParam("tbNo", ds.getString("TBNo_"))
                            .putParam("it", ds.getString("It_"));
                });
                opera1.setStickyRow(AbstractField.StickyRow.right);

                // 适应手机
                if (TFrmTranAD.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera1, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    // On PCs the before-output hook sets each line's visibility from whether its
                    // row has a non-empty Remark_.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    // 使用新的显示列
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col1_1);
                    items.add(col9);
                    items.add(col10);
                    items.add(col11);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The detail grid keeps its own saved column layout under menu_path_main plus
                    // ".modify", separate from the list page layout.
                    gcm.loadFromMongo(menu_path_main + ".modify", items, grid.dataSet().size() > 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // Add and scan buttons appear only at status 0 and with append rights. The add
                // button opens product selection for this number, the new scan needs its
                // corporation option, and the old scan is phone-only.
                String tbNo = this.dataOut().head().getString("TBNo_");
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
                    if (ps.isAppend()) {
                        footer.addButton(Lang.as("增加"), "TFrmTranAD.selectProduct?tbNo=" + tbNo);
                        if (scanQrcode) {
                            footer.addButton(Lang.as("扫描（新）"), "javascript:mainFooterScan('FrmQRDedecode')");
                        }
                        if (TFrmTranAD.this.getClient().isPhone()) {
                            footer.addButton(Lang.as("扫描（旧）"), "TWebScanBarcode");
                        }
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护完工入库单"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Recomputes totals from the lines, not from the header. For example, lines with
                // Num_ 10 and 5 and amounts 30 and 20 show 15 and 50. The amount total is hidden
                // under upHide.
                double oriAmountTotal = 0;
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    oriAmountTotal += dataOut.getDouble("OriAmount_");
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");
                if (showInUP != UserPriceControlEnum.upHide) {
                    new StrongItem(section).setName(Lang.as("金额")).setValue(oriAmountTotal).setId("totalAmount");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Import links show only at status 0. The custom-grid link always shows. The
                // accounting link needs status 1 and execute rights on "acc.data.input".
                int status = dataOut.head().getInt("Status_");
                // 设置底部菜单
                UISheetUrl section3 = new UISheetUrl(toolbar);
                // 没有生效
                if (status == 0) {
                    section3.addUrl().setName(Lang.as("从生产订单导入")).setSite("TFrmTranAD.searchODToAD");
                    section3.addUrl().setName(Lang.as("从生产报工单导入")).setSite("TFrmTranAD.searchOPToAD");
                }
                String tbNo = dataOut.head().getString("TBNo_");
                //表格自定义
                section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAD.setCustomGrid");

                // 连接会计的会计凭证
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    FastDate date = dataOut.head().getFastDate("TBDate_");
                    // With no voucher number the link lists voucher source records for this
                    // document on its own date (both bounds equal). Otherwise it opens the voucher
                    // itself, with "-1" added to the number, so "A01" becomes "A01-1".
                    if (Utils.isEmpty(accNo)) {
                        // 尚未生成凭证，显示凭证来源明细
                        UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(tb_type, tbNo, date, date);
                        section3.addUrl(url3);
                    } else {
                        // 已生成凭证，显示会计凭证单号
                        UrlRecord url3 = section3.addUrl();
                        url3.setName(Lang.as("查看会计凭证"));
                        url3.setSite("TFrmAccBook.modify");
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {

            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // The print link carries the export service and key plus report class names.
                // sendPrint reads these parameters to decide whether printing may go ahead and to
                // build its request.
                String status = head.getString("Status_");
                UrlRecord url2 = section.addUrl();
                url2.setName(Lang.as("打印完工单"));
                url2.setSite("TFrmTranAD.sendPrint");
                url2.putParam("service", export.getService());
                url2.putParam("status", status);
                url2.putParam("key", export.getKey());
                url2.putParam("tbNo", tbNo);
                url2.putParam("class", "TExportTranAD");
                url2.putParam("printClassName", "TRptTranAD");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.AD, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AD, tbNo);
                }
                buff.setValue("cusCode", head.getString("CusCode_"));
                buff.setValue("cwCode", head.getString("WHCode_"));
            }
        };
        // The builder is given the form id, display name and the three TAppTranAD service names it
        // calls to load, save and change status.
        build.setFormId(menu_path_main);
        build.setFormName(Lang.as(menu_path_main_name));
        build.setServiceDownload(service_document + ".download");
        build.setServiceModify(service_document + ".modify");
        build.setServiceUpdateStatus(service_document + ".update_status");
        build.execute();
        return jspPage;
    }

    //设置表格自定义
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath(menu_module, Lang.as("库存管理"));
        page.addMenuPath(menu_path_main, Lang.as(menu_path_main_name));
        page.addMenuPath(menu_path_detail, Lang.as("单据内容"));
        page.setOwnerPage(menu_path_detail);
        page.setAction(menu_path_main + ".setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Saves grid edits sent as JSON in the "data" parameter. The current document is downloaded,
     * the posted header is copied over it, and posted lines are matched by It_ with only
     * whitelisted fields copied. Line amounts are recomputed before calling modify. The
     * ResultMessage is written straight to the response, so the method returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty document number stops before any service call, and the message is returned
            // as the response body.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 1、提取后台数据表结构
            LocalService svr1 = new LocalService(this, service_document + ".download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // 2、数据更新
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            FieldDefs defs = new FieldDefs();
            // Only these line fields are taken from the browser; any other posted column,
            // including amount, is ignored for lines.
            for (String code : Arrays.asList("It_", "Num_", "OriUP_", "Remark_", "Rate1_", "Num1_", "DefaultCW_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted line number missing from the stored document aborts the whole save.
                // modify has not been called yet, so nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // Amount is derived on the server from the copied price and quantity. For example,
                // OriUP_ 2.5 and Num_ 4 give 10, whatever amount the browser had.
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"));// 金额
                // The line warehouse is copied only with per-line warehouses enabled and only when
                // the posted data has a CWCode_ column.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }

            // 3、数据保存
            ServiceSign svr = StockServices.TAppTranAD.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The header warehouse is written to the buffer after the response is printed, on
            // success and failure alike.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    /**
     * Deletes one line through the service. The document number comes from the detail buffer and
     * the line number from the "it" parameter. A JSON message is returned instead of a page.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = StockServices.TAppTranAD.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        // The result flag is set true on both paths, so only the message text tells the caller
        // whether the delete succeeded.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Edits a single line in a vertical form. BuildModifyRecord loads and saves through the same
     * download and modify services as the document page, and beforePost recomputes amounts before
     * saving.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(menu_path_main, Lang.as(menu_path_main_name));
        header.addLeftMenu(menu_path_detail, Lang.as("单据内容"));
        header.setPageTitle(Lang.as("单身内容"));

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        // 是否显示金额
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ad/TFrmTranAD_modifyBody.js");
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Shows description and spec joined by a full-width comma, for example "Bolt，M8";
                // an empty spec leaves just the description.
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);

                new DoubleField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                // Package count is editable only when package input is on. Its oninput handler and
                // the quantity and price handlers live in the modifyBody script.
                new DoubleField(form, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()").setReadonly(!showNum1);

                new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");

                // Price and amount appear unless prices are hidden. Price is editable only at
                // upReadWrite, and amount is always read-only because beforePost derives it.
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(form, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()").setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }

                new StringField(form, Lang.as("商品诸位"), "DefaultCW_");

                // The line warehouse is shown read-only with a picker dialog, and only when
                // per-line warehouses are enabled.
                if (cwctrl) {
                    new StringField(form, Lang.as("仓别"), "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }

                new StringField(form, Lang.as("备注"), "Remark_");
                new StringField(form, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
                new StringField(form, Lang.as("订序"), "OrdIt_").setReadonly(true);
                new StringField(form, Lang.as("来源单号"), "SrcNo_").setReadonly(true);
                new DoubleField(form, Lang.as("来源单序"), "SrcIt_").setReadonly(true);

            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    dataIn.setValue("OriAmount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));// 金额
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));
            }
        }.build(jspPage, this, menu_path_main, service_document + ".download", service_document + ".modify");
    }

    /**
     * Same delete service as deleteBody, but the outcome is written as "msg" to the detail buffer
     * and the browser is redirected back to the document page.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = StockServices.TAppTranAD.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAD.modify");
    }

    /**
     * Starts a new document. It sets the title, return page and target page for the department
     * selector, and stores the user's default stock-in warehouse for appendHead. It then redirects
     * to SelectDeptInfo.
     */
    public IPage appendStep1() {

        // The selector reads its own buffer; "selectTarget" names appendHead as the page to go to
        // after choosing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记完工入库"));
            buff.setValue("proirPage", "TFrmTranAD");
            buff.setValue("selectTarget", "TFrmTranAD.appendHead");
        }
        // 记住当前用户默认的入库仓别
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }

        return new RedirectPage(this, "SelectDeptInfo");
    }

    // TAppTranAD.append
    public IPage appendHead() {
        // Creates the document header from the chosen department and warehouse, then opens it for
        // editing. On failure the message is left in the list page buffer and the list page shows
        // it.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.appendHead");
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD")) {

            String deptCode = jspPage.getValue(buff, "deptCode");
            // 仓别
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only user warehouse falls back to the corporation default, so
            // "  " becomes DefaultCWCode's value.
            String whCode = (localWH.trim().isEmpty()) ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            // New headers start as drafts: status 0, today's date, CNY at rate 1, zero amounts and
            // tax, a fresh GUID, and the current user as sales code.
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("DeptCode_", deptCode);// 写到单头中去
            headIn.setValue("TB_", tb_type);
            headIn.setValue("TBDate_", new FastDate());// 单据日期取系统当前日期
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PayType_", 1);
            headIn.setValue("CashAmount_", 0);
            // 仓别
            headIn.setValue("WHCode_", whCode);

            ServiceSign svr = StockServices.TAppTranAD.append.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAD");
            }
            // The service assigns the document number; it is read from the reply and passed to
            // modify in the query string.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAD.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product picker for this form. It is filtered by the warehouse stored as "cwCode"
     * in the owner page's buffer and by bill type AD.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAD.selectProduct");

        // The buffer is read through its Redis key instead of a MemoryBuffer, using the key
        // MemoryBuffer builds for the picker's owner page.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));

        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", tb_type);
    }

    /**
     * Receives cart items and merges them into the document named in the detail buffer. It checks
     * that the header warehouse is valid, adds or increments one line per part code, saves once,
     * and updates the cart count. All outcomes are reported through sh, and any exception becomes
     * its message.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), menu_path_detail);
                 TranADRecord obj = new TranADRecord(this)) {

                String tbNo = jspPage.getValue(buff, "tbNo");
                // dsAD is edited in place and saved with obj.modify. Closing obj at the end of the
                // try releases the record.
                DataSet dsAD = obj.open(tbNo);
                ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                // The header warehouse must be one of the codes returned by GetDfPartCWList.
                // Otherwise nothing is changed and the only message is that the warehouse does not
                // exist.
                if (!svr2.dataOut().locate("CWCode_", dsAD.head().getString("WHCode_"))) {
                    sh.addMessage(Lang.as("仓别不存在"));
                    return;
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // A failed product lookup returns at once, before obj.modify, so items merged
                // earlier in this call are not saved either.
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();
                    // 读取数据
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            DataRow.of("TB_", tb_type, "PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet data = svr.dataOut();
                    // 导入资料
                    if (dsAD.locate("PartCode_", partCode)) {
                        dsAD.setValue("Num_", dsAD.getDouble("Num_") + num);// 数量
                    } else {
                        // A new line copies product data, then sets identity fields. It_ takes the
                        // new row's position, so appending to three lines gives 4.
                        dsAD.append();
                        dsAD.copyRecord(data.current(),
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Rate1_", "DefaultCW_"},// 来源字段
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Rate1_", "DefaultCW_"});// 目标字段
                        dsAD.setValue("Num_", num);// 入库数量
                        dsAD.setValue("SpareNum_", 0);// 备品/赠品数量
                        dsAD.setValue("CorpNo_", dsAD.head().getString("CorpNo_"));
                        dsAD.setValue("It_", dsAD.recNo());
                        dsAD.setValue("TBNo_", tbNo);
                        dsAD.setValue("PartCode_", partCode);
                        // With per-line warehouses the product's warehouse is used; otherwise the
                        // line inherits the header warehouse.
                        if (cwctrl) {
                            dsAD.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsAD.setValue("CWCode_", dsAD.head().getString("WHCode_"));
                        }
                        dsAD.setValue("CostUP_", 0);
                        dsAD.setValue("Final_", false);
                        // A zero pack rate is replaced with 1 so the package count below never
                        // divides by zero.
                        if (dsAD.getDouble("Rate1_") == 0) {
                            dsAD.setValue("Rate1_", 1);
                        }
                    }
                    // Package count is recomputed for new and merged lines alike. For example,
                    // Num_ 24 with Rate1_ 12 gives 2.
                    dsAD.setValue("Num1_", dsAD.getDouble("Num_") / dsAD.getDouble("Rate1_"));// 件数
                    // The amount uses the line's stored OriUP_, so a merged line keeps its own
                    // price; for example price 3 times Num_ 40 gives 120.
                    dsAD.setValue("OriAmount_", dsAD.getDouble("OriUP_") * dsAD.getDouble("Num_"));// 金额
                }

                // 保存资料
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }

                // On success the message, result flag and line count go to the cart handle, and
                // the cart count is stored against this document.
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAD.size());
                // 更新购物车数量
                Application.getBean(this, ShoppingImpl.class).write(TBType.AD, tbNo, dsAD.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Lists production order lines that can be imported into the open document. The department
     * stored in the detail buffer is added to the search, and each row gets a checkbox whose value
     * is "number|line".
     */
    public IPage searchODToAD() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(menu_path_main, Lang.as(menu_path_main_name));
        header.addLeftMenu(menu_path_detail, Lang.as("单据内容"));
        header.setPageTitle(Lang.as("查找订单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择订单后再点击【加入订单明细按钮】哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.searchODToAD");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), menu_path_detail)) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAD.searchODToAD").buffer(buff).dataRow(new DataRow()).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToAD_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToAD_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The order number field carries the search button and takes focus first.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("订单单号"), "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The date range defaults to the first of this month through today, and the finish
            // filter to "0". These are set before readAll, so request values can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(formStyle.getString(Lang.as("商品搜索"), "PartCode_"));
            search.addBlock(formStyle.getString(Lang.as("结案状态"), "MKFinish_").toMap("0", Lang.as("未完成")).toMap("1", Lang.as("已完成")).toMap("2", Lang.as("已结案")));
            search.dataRow().setValue("MKFinish_", "0");

            search.addBlock(formStyle.getString(Lang.as("备注查询"), "Remark_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();
            // DeptCode_ comes from the open document's buffer rather than the form, so users
            // cannot change it on this page.
            headIn.setValue("DeptCode_", modifyBuff.getString("deptCode"));
            ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToAD.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            // The footer button passes the checked chkPartCode values to the page script with OD
            // as the source type and AD as the target type.
            footer.addButton(Lang.as("加入单据明细"),
                    String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OD.name(), tb_type));
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                // On phones the checkbox value is built from the row being rendered, in the same
                // "number|line" form as the PC grid.
                block6.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                    return String.format("%s|%s", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                }));
                block6.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));

                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString(Lang.as("订单单号"), "TBNo_"));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                block21.slot1(chunkStyle.getString(Lang.as("客户名称"), "CusName_"));
                block21.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock3201 block41 = new VuiBlock3201(chunk);
                block41.slot0(chunkStyle.getString(Lang.as("计划交期"), "OutDate_"));
                block41.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block41.slot2(chunkStyle.getNumber(Lang.as("订单数量"), "Num_"));

                VuiBlock1201 block51 = new VuiBlock1201(chunk);
                block51.slot0(chunkStyle.getNumber(Lang.as("完成数量"), "InNum_"));

                VuiBlock1101 block61 = new VuiBlock1101(chunk);
                block61.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                CustomField select = new CustomField(grid, Lang.as("选择"), 2);
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                            record.getString("TBNo_"), record.getString("It_")));
                });
                select.setAlign("center");
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                col2.setAlign("center");
                new StringField(grid, Lang.as("客户名称"), "CusName_", 5);
                new DateField(grid, Lang.as("计划交期"), "OutDate_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                StringField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col8.setAlign("center");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                new DoubleField(grid, Lang.as("制令数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("入库数量"), "InNum_", 4);
                new DoubleField(grid, Lang.as("欠交数量"), "NotFNum_", 4);
                StringField opera = new StringField(grid, Lang.as("操作"), "opera", 2);
                opera.setAlign("center");
                // Each row's detail link toggles the hidden second line whose id is built from the
                // row's position, such as tr3_1 for row 3.
                opera.createText((record, html) -> html.print(
                        String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">详情</a>", record.dataSet().recNo())));

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                StringField col9 = new StringField(line1, Lang.as("备注"), "Remark_", 6);
                col9.setReadonly(true);

                // The remark cell spans the master field count plus one, so it reaches across the
                // row under the blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

                // The before-output hook sets each line's visibility from whether its row has a
                // non-empty remark.
                grid.setBeforeOutput(line -> {
                    line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                });
            }
            return jspPage;
        }
    }

    /**
     * Imports checked production order lines into the open document. The JSON reply holds "msg",
     * and after a save also "num" and "menu". Any failed lookup or empty result stops the request
     * before saving.
     */
    public IPage odAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), menu_path_detail);
             TranADRecord obj = new TranADRecord(this);) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            String msg = "";
            DataSet dsAD = obj.open(tbNo);
            String[] products = getRequest().getParameterValues("products");

            // No checked items returns only a prompt message; the document is not changed.
            if (products == null) {
                map.put("msg", Lang.as("请选择想要加入单据明细的订单"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            String manageNo;

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Starts from the header's management number; it is replaced only if that is empty and
            // an imported order supplies one.
            manageNo = dsAD.head().getString("ManageNo_");
            // 导入资料
            for (String item : products) {
                String ordNo = "", ordIt = "";
                String[] items = item.split("\\|");
                if (items.length > 1) {
                    ordIt = items[1];
                }
                if (items.length > 0) {
                    ordNo = items[0];
                }
                // An order line already on the document is skipped with a note in msg. The rest of
                // the selection is still processed.
                if (dsAD.locate("OrdNo_;OrdIt_", ordNo, ordIt)) {
                    msg += String.format("%s 单序 %s 已经存在不允许添加！<br/>", ordNo, ordIt);
                    continue;
                }

                // Each pick is looked up again by number, line and the document's department, so
                // the imported values come from the service.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToAD.callLocal(this,
                        DataRow.of("TBNo_", ordNo, "It_", ordIt, "DeptCode_", buff.getString("deptCode")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                DataSet data = svr.dataOut();
                if (data.eof()) {
                    map.put("msg", Lang.as("未查询到订单记录，请重新查询"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                // The first imported order with a management number fills an empty header value;
                // later orders do not overwrite it.
                if (data.current().hasValue("ManageNo_") && Utils.isEmpty(manageNo)) {
                    manageNo = data.getString("ManageNo_");
                }
                double num = data.getDouble("Num_");
                String partCode = data.getString("PartCode_");
                if (dsAD.locate("OrdNo_;OrdIt_;PartCode_", ordNo, ordIt, partCode)) {
                    dsAD.setValue("Num_", dsAD.getDouble("Num_") + num);// 数量
                } else {
                    dsAD.append();
                    // Copies order data onto the new line. The make price becomes OriUP_, and the
                    // order's TBNo_ and It_ become OrdNo_ and OrdIt_ so later imports can detect
                    // duplicates.
                    dsAD.copyRecord(data.current(),
                            new String[]{"Desc_", "Spec_", "Unit_", "MakeUP_", "TBNo_", "It_", "Rate1_", "DefaultCW_"},// 来源字段
                            new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "OrdNo_", "OrdIt_", "Rate1_", "DefaultCW_"});// 目标字段
                    dsAD.setValue("Num_", num);// 入库数量
                    dsAD.setValue("SpareNum_", 0);// 备品/赠品数量
                    dsAD.setValue("CorpNo_", dsAD.head().getString("CorpNo_"));
                    dsAD.setValue("It_", dsAD.recNo());
                    dsAD.setValue("TBNo_", tbNo);
                    dsAD.setValue("PartCode_", partCode);
                    if (cwctrl) {
                        dsAD.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAD.setValue("CWCode_", dsAD.head().getString("WHCode_"));
                    }
                    dsAD.setValue("CostUP_", 0);
                    dsAD.setValue("Final_", false);
                    dsAD.setValue("Remark_", data.getString("Remark_"));
                }
                // Unlike appendBody, the zero pack-rate guard here runs for merged lines as well
                // as new ones, just before the package count is derived.
                if (dsAD.getDouble("Rate1_") == 0) {
                    dsAD.setValue("Rate1_", 1);
                }
                dsAD.setValue("Num1_", dsAD.getDouble("Num_") / dsAD.getDouble("Rate1_"));// 件数
                dsAD.setValue("OriAmount_", dsAD.getDouble("OriUP_") * dsAD.getDouble("Num_"));// 金额
            }
            // 更新管理编号
            dsAD.head().setValue("ManageNo_", manageNo);

            // 保存资料
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            // If any picks were skipped, their notes replace the success text. The other lines are
            // still saved.
            if (!"".equals(msg)) {
                map.put("msg", msg);
            } else {
                map.put("msg", Lang.as("添加成功!"));
            }
            // 更新购物车数量
            Application.getBean(this, ShoppingImpl.class).write(TBType.AD, tbNo, dsAD.size());
            map.put("num", dsAD.size());
            // The rebuilt menu bar is returned with the reply alongside the new line count.
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
            return null;
        }
    }

    // TAppTranAD.searchOP
    public IPage searchOPToAD() {
        // Lists production report lines that can be imported. A process must be chosen before any
        // search runs, and only records with IsReceive_ false are requested.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(menu_path_main, Lang.as(menu_path_main_name));
        header.addLeftMenu(menu_path_detail, Lang.as("单据内容"));
        header.setPageTitle(Lang.as("查找生产报工单"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查找生产报工单后再点击【加入单据明细按钮】哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.searchOPToAD");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAD.searchOPToAD").buffer(buff).dataRow(new DataRow()).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchOPToAD_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchOPToAD_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("报工单号"), "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            // Department and part filters follow the phone/PC display rule. The process picker
            // always shows, since the search needs it.
            search.addBlock(formStyle.getCodeName(Lang.as("报工部门"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击获取部门名称"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("商品编号"), "PartCode_")).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", DialogConfig.showBOMProcessDialogDialog()).placeholder(Lang.as("请点击获取制程名称")));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Without a process code the page shows only a prompt; the search service is not
            // called.
            if ("".equals(search.dataRow().getString("ProcCode_"))) {
                jspPage.setMessage(Lang.as("请选择您要查询的制程"));
                return jspPage;
            }

            search.dataRow().setValue("IsReceive_", false);
            ServiceSign svr = StockServices.TAppTranAD.searchOP.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("加入单据明细"),
                    String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OP.name(), tb_type));
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                    return String.format("%s|%s", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                }));
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));

                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                // On phones the report number links to that report line's own page in the
                // production report form.
                block31.slot0(chunkStyle.getRowString(Lang.as("报工单号"), "TBNo_").url(() -> {
                    return new UrlRecord().setSite("TFrmBOMDayProduce.modifyBody")
                            .putParam("tbNo", dataOut.getString("TBNo_")).putParam("it", dataOut.getString("It_")).getUrl();
                }));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("报工单序"), "It_"));
                block21.slot1(chunkStyle.getString(Lang.as("制程名称"), "ProcName_"));
                block21.slot2(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getNumber(Lang.as("加工单价"), "OriUP_"));
                block4.slot1(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));
                block4.slot2(chunkStyle.getNumber(Lang.as("合格数量"), "OutNum_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 显示选择按钮
                CustomField select = new CustomField(grid, Lang.as("选择"), 2);
                select.setShortName("").setAlign("center");
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                            record.getString("TBNo_"), record.getString("It_")));
                });
                // 列明细
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("报工单号"), "TBNo_");
                col1.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modifyBody").putParam("tbNo", ds.getString("TBNo_"))
                            .putParam("it", ds.getString("It_"));
                });
                col1.setWidth(3);
                col1.setAlign("center");
                StringField col2 = new StringField(grid, Lang.as("报工单序"), "It_", 2);
                col2.setAlign("center");
                StringField col3 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 2);
                col3.setAlign("center");
                StringField col4 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 3);
                col4.setAlign("center");
                DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col5.setWidth(8);
                col5.setShortName("");
                StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col6.setAlign("center");
                new DoubleField(grid, Lang.as("加工单价"), "OriUP_", 2);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 2);
                // Qualified quantity and remark go into the grid's expander rather than the main
                // row.
                DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("合格数量"), "OutNum_");
                col9.setAlign("center");
                new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");
                // 显示更多选择
                StringField opera = new StringField(grid, Lang.as("操作"), "opera", 2);
                opera.setAlign("center");
                opera.createText((record, html) -> html.print(
                        String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">详情</a>", record.dataSet().recNo())));
            }
            return jspPage;
        }
    }

    /**
     * Imports checked production report lines into the open document, with the same JSON reply as
     * odAppendBody. Duplicates are found by source number and line, and each new line records its
     * report as its source.
     */
    public IPage opAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), menu_path_detail);
             MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TAppODToTB.SearchOPToAD")) {
            try (TranADRecord obj = new TranADRecord(this);) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                String msg = "";
                DataSet dsAD = obj.open(tbNo);
                String[] products = getRequest().getParameterValues("products");

                if (products == null) {
                    map.put("msg", Lang.as("请选择想要加入单据明细的报工单"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 导入资料
                for (String item : products) {
                    String opNo = "", opIt = "";
                    String[] items = item.split("\\|");
                    if (items.length > 1) {
                        opIt = items[1];
                    }
                    if (items.length > 0) {
                        opNo = items[0];
                    }
                    // 以来源单号+来源单序判断是否已导入
                    if (dsAD.locate("SrcNo_;SrcIt_", opNo, opIt)) {
                        msg += String.format("%s 单序 %s 已经存在不允许添加！<br/>", opNo, opIt);
                        continue;
                    }
                    // Each pick is fetched again with IsReceive_ false, the same filter the search
                    // page used.
                    ServiceSign svr = StockServices.TAppTranAD.searchOP.callLocal(this,
                            DataRow.of("TBNo_", opNo, "It_", opIt, "IsReceive_", false));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return null;
                    }
                    DataSet data = svr.dataOut();
                    double num = data.getDouble("Num_");
                    String partCode = data.getString("PartCode_");
                    if (dsAD.locate("PartCode_;SrcNo_;SrcIt_", partCode, opNo, opIt)) {
                        dsAD.setValue("Num_", dsAD.getDouble("Num_") + num);// 数量
                    } else {
                        dsAD.append();
                        // Report lines carry their own order number and line, which are copied
                        // unchanged, unlike the order import that renames TBNo_ and It_.
                        dsAD.copyRecord(data.current(),
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "OrdNo_", "OrdIt_", "Rate1_", "DefaultCW_"},// 来源字段
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "OrdNo_", "OrdIt_", "Rate1_", "DefaultCW_"});// 目标字段
                        dsAD.setValue("Num_", num);// 入库数量
                        dsAD.setValue("SpareNum_", 0);// 备品/赠品数量
                        dsAD.setValue("CorpNo_", dsAD.head().getString("CorpNo_"));
                        dsAD.setValue("It_", dsAD.recNo());
                        dsAD.setValue("TBNo_", tbNo);
                        dsAD.setValue("PartCode_", partCode);
                        if (cwctrl) {
                            dsAD.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsAD.setValue("CWCode_", dsAD.head().getString("WHCode_"));
                        }
                        dsAD.setValue("CostUP_", 0);
                        dsAD.setValue("Final_", false);
                        // 来源单号设为报工单号
                        dsAD.setValue("SrcNo_", data.getString("TBNo_"));
                        dsAD.setValue("SrcIt_", data.getInt("It_"));
                        dsAD.setValue("WKNo_", data.getString("WPNo_"));
                    }
                    if (dsAD.getDouble("Rate1_") == 0) {
                        dsAD.setValue("Rate1_", 1);
                    }
                    dsAD.setValue("Num1_", dsAD.getDouble("Num_") / dsAD.getDouble("Rate1_"));// 件数
                    dsAD.setValue("OriAmount_", dsAD.getDouble("OriUP_") * dsAD.getDouble("Num_"));// 金额
                }

                // 保存资料
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                if (!"".equals(msg)) {
                    map.put("msg", msg);
                } else {
                    map.put("msg", Lang.as("添加成功!"));
                }
                // 更新购物车数量
                Application.getBean(this, ShoppingImpl.class).write(TBType.AD, tbNo, dsAD.size());
                map.put("num", dsAD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
        }
    }

    //设置执行界面时表格自定义
    public IPage setExecuteCustomGrid() {
        // Opens the column-customising page for the list grid, with the list page as owner and
        // return target.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath(menu_module, Lang.as("库存管理"));
        page.addMenuPath(menu_path_main, Lang.as(menu_path_main_name));
        page.setOwnerPage(menu_path_main);
        page.setAction(menu_path_main + ".setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Streams a PDF straight to the response. On success it renders the report data, and on
     * service failure a PDF carrying the error message. It returns null because the response is
     * already written.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranAD.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranADReport export = new TranADReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }


    /**
     * Queues a print request for FrmSendPrint. A status-0 document may print only when report
     * security is off and the draft-print option lookup succeeds and allows it. Otherwise a
     * message goes to the detail buffer and the user is sent back to the document.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAD.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    // The draft-print option is read per bill type; a failed lookup blocks
                    // printing the same way a false flag does.
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", tb_type);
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
            // Everything FrmSendPrint needs goes into its buffer: command, number, report class,
            // bill type, table name and a return link labelled for this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", tb_type);
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("完工入库单内容"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The report class name from the request is used as a JSON key with an empty value.
            // For example, the link from initPrintReport adds "TRptTranAD": "".
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // TAppTranAD.update_status
    public IPage check() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('系统正在处理您的请求...');");
            html.print("});");
        });

        // 从缓存中取出相应的表单资料
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify");
        try {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String submit = this.getRequest().getParameter("submit");
            // A missing document number in the buffer sends the user back with a message instead
            // of calling any service.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，报工单号不存在！"));
                return new RedirectPage(this, "TFrmTranAD.modify");
            }
            ServiceSign svr = StockServices.TAppTranAD.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Check", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAD.modify");
            }
            DataSet dataOut = svr.dataOut();
            // Confirming happens when the check finds nothing or when the request has a non-empty
            // "submit"; the confirm button below adds submit=true.
            if (dataOut.eof() || !(submit == null || "".equals(submit))) {
                ServiceSign svr2 = StockServices.TAppTranAD.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr2.isFail()) {
                    buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), svr2.message()));
                } else {
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    // The service may return sales document numbers separated by commas. For
                    // example, "B1,B2" becomes two links joined by a comma, with the trailing
                    // comma cut off by the substring.
                    String bcNo = svr2.dataOut().head().getString("BCNo_");
                    if (Utils.isNotEmpty(bcNo)) {
                        String[] bcNos = bcNo.split(",");
                        StringBuilder strs = new StringBuilder();
                        for (String str : bcNos) {
                            strs.append(String.format("<a href=\"TFrmTranBC.modify?tbNo=%s\" target=\"_blank\">%s</a>", str, str))
                                    .append(",");
                        }
                        buff.setValue("msg", Lang.as("单据生效成功！并生成销售单：") + strs.substring(0, strs.length() - 1));
                    }
                }
                return new RedirectPage(this, "TFrmTranAD.modify");
            }

            // This page is reached only when the check returned lines and no submit was given. It
            // offers the confirm button and lists those lines.
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranAD", Lang.as("完工入库单"));
            header.addLeftMenu("TFrmTranAD.modify", Lang.as("单据内容"));
            header.setPageTitle(Lang.as("生效检测"));
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("生效"), "TFrmTranAD.check?submit=true");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format(Lang.as("系统检测到您这张完工入库单 %s 有如下几项的 入库数量 大于 生产数量，请确认！"), tbNo));
            section.addLine(Lang.as("确认无误后，您可以点击左下方生效按钮，继续生效此完工入库单，也可以点击左上方修改完工入库单的链接返回修改！"));

            // 是否显示金额
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showInUP = report.getShowInUP();

            // 显示表格内容
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            // 列明细
            TBLinkField col3 = new TBLinkField(grid, Lang.as("生产订单"), "OrdNo_", "OrdIt_");
            col3.setShortName("");
            AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = null;
            if (cwctrl && !this.getClient().isPhone()) {
                col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                col2.setOnclick("selectCWCode(this)");
                col2.getEditor().getDataField().add("PartCode_");
                col2.setReadonly(true);
            }
            DoubleField col5 = new DoubleField(grid, Lang.as("本次入库"), "Num_", 4);
            col5.setReadonly(true);
            DoubleField col6 = new DoubleField(grid, Lang.as("已入库"), "InNum", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col8.setReadonly(true);
            DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

            // Price and amount columns are narrowed to zero width under upHide, as in the detail
            // grid.
            if (showInUP == UserPriceControlEnum.upHide) {
                col8.setWidth(0);
                col9.setWidth(0);
            }

            // 适应手机
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Shows the production loss analysis for a month, optionally filtered by product and material
     * codes or category paths. It lists per-item figures and adds toolbar totals per second-level
     * category plus a grand total. It also offers an Excel export of the same result.
     */
    public IPage calculateMonth() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar();
        header.setPageTitle(Lang.as("生产损耗分析"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.calculateMonth")) {
            // The back link goes to whatever page another step stored as "redirectPage" in this
            // buffer.
            String redirectPage = jspPage.getValue(buff, "redirectPage");
            header.addLeftMenu(redirectPage, Lang.as("返回上一级"));
            DataRow dataRow = new DataRow();
            dataRow.setValue("ym", new FastDate().getYearMonth());
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.templateId(TFrmTranAD.class.getSimpleName() + "calculateMonth_search");
            form.dataRow(dataRow);
            form.strict(false);

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString(Lang.as("年月"), "ym").dialog("showYMDialog").required(true));
            form.addBlock(style.getCodeName(Lang.as("成品名称"), "partCode", DialogConfig.showProductDialog()));
            form.addBlock(style.getString(Lang.as("成品类别"), "partClass").dialog("showProductClassDialog", "", "true").readonly(true));
            form.addBlock(style.getCodeName(Lang.as("材料名称"), "subCode", DialogConfig.showProductDialog()));
            form.addBlock(style.getString(Lang.as("材料类别"), "subClass").dialog("showProductClassDialog", "", "true").readonly(true));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // Nothing is queried until the form is submitted. Before that only the form is shown,
            // with the year-month defaulting to the current one.
            String submit = this.getRequest().getParameter("submit");

            // 取得分组资料
            String[] partClass = dataRow.getString("partClass").split("->");
            String[] subClass = dataRow.getString("subClass").split("->");
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }
            if (partClass.length > 0)
                dataRow.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataRow.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataRow.setValue("Class3_", partClass[2]);
            if (subClass.length > 0)
                dataRow.setValue("SubClass1_", subClass[0]);
            if (subClass.length > 1)
                dataRow.setValue("SubClass2_", subClass[1]);
            if (subClass.length > 2)
                dataRow.setValue("SubClass3_", subClass[2]);

            ServiceSign svr = StockServices.TAppTranAD.calculateMonth.callLocal(this, dataRow);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itField = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "PartCode_");
                StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 6);
                AbstractField col2 = new DoubleField(grid, Lang.as("标准用量"), "standard_num_");
                AbstractField col3 = new DoubleField(grid, Lang.as("领用数量"), "use_num_");
                AbstractField col4 = new DoubleField(grid, Lang.as("盈亏数量"), "profit_num_");
                DoubleField col5 = new DoubleField(grid, Lang.as("盈亏比例(%)"), "profit_precent_");
                col6.setAlign("center");
                // 取得合计值
                dataOut.first();
                double totalStandardNum = 0;
                double totalUseNum = 0;
                double totalProfitNum = 0;
                DataSet dataSet = new DataSet();
                // Rows are grouped by Class2_, summing standard, used and profit quantities, and
                // the grand totals are kept alongside. For example, two rows of class X with
                // standard 5 and 3 give X a total of 8.
                while (dataOut.fetch()) {
                    double standardNum = dataOut.getDouble("standard_num_");
                    double useNum = dataOut.getDouble("use_num_");
                    double profitNum = dataOut.getDouble("profit_num_");
                    String class2 = dataOut.getString("Class2_");
                    if (dataSet.locate("Class2_", class2)) {
                        dataSet.setValue("standard_num_", dataSet.getDouble("standard_num_") + standardNum);
                        dataSet.setValue("use_num_", dataSet.getDouble("use_num_") + useNum);
                        dataSet.setValue("profit_num_", dataSet.getDouble("profit_num_") + profitNum);
                    } else {
                        dataSet.append();
                        dataSet.setValue("Class2_", class2);
                        dataSet.setValue("standard_num_", standardNum);
                        dataSet.setValue("use_num_", useNum);
                        dataSet.setValue("profit_num_", profitNum);
                    }
                    totalStandardNum += standardNum;
                    totalUseNum += useNum;
                    totalProfitNum += profitNum;
                }
                // A final "total" row is added after the groups. Each row fetched from dataSet
                // then becomes one toolbar section captioned by its Class2_ value.
                dataSet.append();
                dataSet.setValue("Class2_", Lang.as("总计"));
                dataSet.setValue("standard_num_", totalStandardNum);
                dataSet.setValue("use_num_", totalUseNum);
                dataSet.setValue("profit_num_", totalProfitNum);
                while (dataSet.fetch()) {
                    UISheetLine section = new UISheetLine(toolBar);
                    section.setCaption(dataSet.getString("Class2_"));
                    new StrongItem(section).setName(Lang.as("标准用量")).setValue(dataSet.getDouble("standard_num_"));
                    new StrongItem(section).setName(Lang.as("领用数量")).setValue(dataSet.getDouble("use_num_"));
                    new StrongItem(section).setName(Lang.as("盈亏数量")).setValue(dataSet.getDouble("profit_num_"));
                }


                // 导出Excel
                UISheetExportUrl section = new UISheetExportUrl(toolBar);
                // The export link carries this call's service id and export key, so
                // exportCalculateMonth can queue an Excel file of the same result.
                section.addUrl().setSite("TFrmTranAD.exportCalculateMonth").setName(Lang.as("导出Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // 适应手机
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(itField, col1).setTable(true);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6);
                }
                return jspPage;
            }
        }
    }

    public IPage exportCalculateMonth() throws WorkingException {
        // Queues the Excel export through ExportExcelQueue, naming the analysis page as the source
        // and this method as the export action.
        return new ExportExcelQueue(this).export("TFrmTranAD.calculateMonth", "TFrmTranAD.exportCalculateMonth");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    // 用于增加表头栏位扩展
    public interface Plugin_TFrmTranAD_modify extends Plugin {
        void modify_addHeadField(UIFormHorizontal search);
    }

    /**
     * Plugin hook for extra list-page links; execute calls it after the three fixed production
     * links.
     */
    public interface Plugin_TFrmTranAD_execute extends Plugin {
        void execute_attachUrl(UISheetUrl section);
    }
}
