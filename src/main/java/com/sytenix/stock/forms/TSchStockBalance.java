/*
 * Builds an inventory supply-and-demand report page, plus a second material analysis page, and the
 * actions launched from them. execute reads a search form, sends the filters to the stock balance
 * search service, and shows the rows as a grid on PC or as card blocks on phones; it also adds
 * links for export, column setup and background recalculation. createDA, calAvaiStock and
 * syncCsmMRP do their work, store a notice under "msg" in a per-user memory buffer keyed by the
 * form name, and redirect back. execute then shows that notice once and clears it. Plugins can add
 * search fields, query keys, toolbar links, and can replace how orders are created.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallMRPStock;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.utils.MRPAutoLocker;

/**
 * Access needs the stock.report.balance permission. Prototype scope makes Spring create a new form
 * instance each time the bean is requested, so request data held on the form is not shared between
 * requests.
 */
@Webform(module = "TStock", name = "库存供需分析", group = MenuGroupEnum.管理报表)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class TSchStockBalance extends CustomForm {

    /**
     * Hooks run by execute in a fixed order. execute_addSearch runs before the standard search
     * fields are added. execute_addSearchDataRow runs after the date, limit, purchase-threshold
     * and supplier keys are set, but before the brand, class, WarnNum_Zero and SearchText_ keys.
     * execute_addSheetUrl runs after the standard toolbar links, and only when a query has run.
     */
    public interface Plugin_TSchStockBalance_execute extends Plugin {

        void execute_addSearch(VuiForm search, SsrFormStyleDefault style);

        /**
         * headIn is the service request header and dataRow holds the submitted search values. Any
         * key a plugin sets that the code later assigns again (Brand_, Class1_ to Class3_,
         * WarnNum_Zero, SearchText_) is overwritten.
         */
        void execute_addSearchDataRow(DataRow headIn, DataRow dataRow);

        void execute_addSheetUrl(UISheetUrl section);
    }

    /**
     * Renders the report. The search runs only when the request carries submit or pageno, and any
     * pending notice from a redirecting action is shown at the end.
     */
    @Override
    public IPage execute() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库存供需分析"));
        UIFooter footer = jspPage.getFooter();
        // 用户自定义按钮
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("生成订单"), "javascript:createDA();");
        // 目录
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "PartInfoMRP");
        // 打开缓存服务，使用用户窗体的名称
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchStockBalance")) {
            jspPage.addScriptFile("js/stock/report/TSchStockBalance-1.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("clearNearHidden();");
            });

            // These defaults only prefill the form; readAll below replaces them with submitted or
            // buffered values. A brand of "*" is later treated as "no brand filter". The 500-row
            // limit reaches the service as MaxRecord_.
            DataRow dataRow = new DataRow();
            dataRow.setValue("brand", "*");
            dataRow.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TSchStockBalance.class.getSimpleName());

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton() //
                    .field("searchText")//
                    .maxRecord("maxRecord") // 载入笔数
                    .autofocus(true));

            // 判断是否是手机端，手机默认隐藏，PC端可选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get the plain template with the extra fields hidden by default. PC gets the
            // _pc template, and the user can choose to show those fields.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 添加拓展字段
            List<Plugin_TSchStockBalance_execute> plugins = PluginFactory.getPlugins(this,
                    Plugin_TSchStockBalance_execute.class);
            plugins.forEach(item -> item.execute_addSearch(search, style));

            // 初始化search字段
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand")//
                    .dialog(DialogConfig.showBrandDialog())).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")//
                    .dialog("showProductClassDialog")//
                    .readonly(true)).display(display);
            search.addBlock(style.getDateRange(Lang.as("日期"), "dateFrom", "dateTo")//
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString(Lang.as("采购大于"), "daNum")//
                    .placeholder(Lang.as("请输入数字"))//
                    .pattern("[0-9,.]*")).display(display);
            search.addBlock(style.getCodeName(Lang.as("主供应商"), "SupCode_", DialogConfig.showSupDialog())//
                    .readonly(true)).display(display);
            search.addBlock(style.getBoolean(Lang.as("安全库存不等于0"), "warnNum_Zero")).display(display);

            // Saved configuration is loaded before strict(false) and readAll, so values from the
            // request take priority over the defaults for this render.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // 有传进来信息才查询
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                String dateFrom = dataRow.getString("dateFrom");
                String dateTo = dataRow.getString("dateTo");
                String searchText = dataRow.getString("searchText");
                String brand = dataRow.getString("brand");
                // The class picker joins levels with "->", so "A->B->C" fills Class1_ to Class3_.
                // An empty value splits to a single empty string, so Class1_ is still sent, as "".
                String[] partClass = dataRow.getString("partClass").split("->");
                int maxRecord = dataRow.getInt("maxRecord");
                String warnNum_Zero = dataRow.getString("warnNum_Zero");
                String daNum = dataRow.getString("daNum");
                // An empty purchase threshold is allowed. Any other non-numeric text stops before
                // the service call, and the page returns with a message.
                if (!Utils.isEmpty(daNum) && !Utils.isNumeric(daNum)) {
                    jspPage.setMessage(Lang.as("查询条件【采购大于】不是数字，请输入数字！"));
                    return jspPage;
                }
                String Sale_BeginDate = "";
                String Sale_EndDate = "";
                // Each date is converted only when given. An empty From or To stays "", so that
                // side of the range is sent as an empty string.
                if (!"".equals(dateFrom)) {
                    Sale_BeginDate = new Datetime(dateFrom).toString();
                }
                if (!"".equals(dateTo)) {
                    // 截止日期加1天，以包含截止当天
                    Sale_EndDate = new Datetime(dateTo).inc(Datetime.DateType.Day, 1).toString();
                }

                DataRow headIn = new DataRow();
                headIn.setValue("Sale_BeginDate", Sale_BeginDate);
                headIn.setValue("Sale_EndDate", Sale_EndDate);
                headIn.setValue("MaxRecord_", maxRecord);
                headIn.setValue("daNum", daNum);
                headIn.setValue("MainSupCode_", dataRow.getString("SupCode_"));

                // 添加拓展查询条件
                plugins.forEach(item -> item.execute_addSearchDataRow(headIn, dataRow));

                // An empty brand or "*" leaves Brand_ unset, so no brand filter reaches the
                // service.
                if (!"".equals(brand) && !"*".equals(brand)) {
                    headIn.setValue("Brand_", brand);
                }
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // Any non-empty checkbox value sends WarnNum_Zero as false. When the box is
                // unchecked, the key is not sent at all.
                if (!"".equals(warnNum_Zero)) {
                    headIn.setValue("WarnNum_Zero", false);
                }
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }

                // On failure the page returns with the service message, and no result area or
                // toolbar links are added.
                var svr = StockServices.TAppStockBalance.Search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();
                // An empty result still builds the result area and the export and setup links,
                // alongside the "no data found" message.
                if (dataOut.eof())
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查找！"));

                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                form.addHidden("costCorpNo", "");

                // Phone layout: each row becomes a card of blocks bound to dataOut. The lambdas
                // read the current record while the chunk walks the dataset.
                if (this.getClient().isPhone()) {
                    var chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    var block1 = new VuiBlock310101(chunk);
                    // The checkbox value is Code_ and DANum_ joined by a backtick, the format
                    // createDA splits. Code P001 with DANum_ 12 gives "P001`12.0", which becomes
                    // PartCode_ P001 and ReqNum_ "12.0".
                    block1.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                        return String.format("%s`%s", dataOut.getString("Code_"), dataOut.getDouble("DANum_"));
                    }));
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "Code_"));
                    var block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getNumber(Lang.as("安全上限"), "MaxStock_"));
                    block11.slot1(chunkStyle.getNumber(Lang.as("安全下限"), "WarnNum_"));
                    block11.slot2(chunkStyle.getNumber(Lang.as("当前库存"), "Stock_"));
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("待领料量"), "PlanNum_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("待进货量"), "PurNum_"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("待生产量"), "MakeNum_"));
                    var block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getNumber(Lang.as("待出货量"), "OrdNum_"));
                    block3.slot2(chunkStyle.getNumber(Lang.as("期间销售"), "BENum_"));
                    var block4 = new VuiBlock3201(chunk);
                    // The balance and suggested-purchase values are rendered as links that open
                    // PartInfoMRP for this row's code in a new tab.
                    block4.slot0(chunkStyle2.getCustomString(Lang.as("平衡量"), "BalanceNum_", () -> {
                        var url = new UrlRecord();
                        url.setSite("PartInfoMRP");
                        url.putParam("code", dataOut.getString("Code_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getDouble("BalanceNum_", -2));
                    }));
                    block4.slot1(chunkStyle.getNumber(Lang.as("建议退货"), "BGNum_"));
                    block4.slot2(chunkStyle2.getCustomString(Lang.as("建议采购"), "DANum_", () -> {
                        var url = new UrlRecord();
                        url.setSite("PartInfoMRP");
                        url.putParam("code", dataOut.getString("Code_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getDouble("DANum_", -2));
                    }));
                    var block5 = new VuiBlock2201(chunk);
                    block5.slot0(chunkStyle.getString(Lang.as("品牌"), "Brand_"));
                    block5.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    block5.ratio(1, 2);
                    var block6 = new VuiBlock1101(chunk);
                    // Builds the category text from up to three levels, skipping empty ones.
                    // Class1_ "A", Class2_ "" and Class3_ "C" give "A-C".
                    block6.slot0(chunkStyle2.getCustomRowString(Lang.as("商品类别"), "Class1_", () -> {
                        String v1 = dataOut.getString("Class1_");
                        String v2 = dataOut.getString("Class2_");
                        String v3 = dataOut.getString("Class3_");
                        if (!"".equals(v2))
                            v1 = v1 + "-" + v2;
                        if (!"".equals(v3))
                            v1 = v1 + "-" + v3;
                        return v1;
                    }));
                } else {
                    // PC layout: a data grid with the same checkbox value format as the phone
                    // cards, so createDA handles both layouts the same way.
                    DataGrid grid = jspPage.createGrid(form, dataOut);
                    AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                            .setShortName("");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                                record.getString("Code_"), record.getDouble("DANum_"));
                    });
                    new ItField(grid);
                    new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                    new DoubleField(grid, Lang.as("当前库存"), "Stock_");
                    new DoubleField(grid, Lang.as("安全下限"), "WarnNum_");
                    new DoubleField(grid, Lang.as("安全上限"), "MaxStock_");
                    new DoubleField(grid, Lang.as("待出货量"), "OrdNum_");
                    new DoubleField(grid, Lang.as("待领料量"), "PlanNum_");
                    new DoubleField(grid, Lang.as("待进货量"), "PurNum_");
                    new DoubleField(grid, Lang.as("待生产量"), "MakeNum_");
                    new DoubleField(grid, Lang.as("期间销售"), "BENum_");
                    DoubleField col9 = new DoubleField(grid, Lang.as("平衡量"), "BalanceNum_");
                    // The balance and suggested-purchase columns link to PartInfoMRP with the row
                    // code, opening in a new tab, like the phone links.
                    col9.createUrl((record, url) -> {
                        url.setSite("PartInfoMRP");
                        url.putParam("code", record.getString("Code_"));
                        url.setTarget("_blank");
                    });
                    new DoubleField(grid, Lang.as("建议退货"), "BGNum_");
                    DoubleField col11 = new DoubleField(grid, Lang.as("建议采购"), "DANum_");
                    col11.createUrl((record, url) -> {
                        url.setSite("PartInfoMRP");
                        url.putParam("code", record.getString("Code_"));
                        url.setTarget("_blank");
                    });

                    // 更多
                    StringField col18 = new StringField(grid, Lang.as("主供应商"), "SupName_", 5);
                    StringField col14 = new StringField(grid, Lang.as("商品料号"), "Code_", 6);
                    DoubleField col19 = new DoubleField(grid, Lang.as("库存结余"), "RemainStock");

                    // Brand, category and unit go into the grid's expandable "more" area rather
                    // than the main columns.
                    ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                    expender.setShortName("");
                    new StringField(grid.getExpender(), Lang.as("品牌"), "Brand_");
                    new PartClassField(grid.getExpender(), Lang.as("商品类别"), "Class1_");
                    new StringField(grid.getExpender(), Lang.as("单位"), "Unit_", 2);

                    // 生成自定义表格
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col18);
                    items.add(col14);
                    items.add(col19);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The layout key "TSchStockBalance" equals the owner page that setCustomGrid
                    // sets. The last argument tells the manager whether the grid has any rows.
                    gcm.loadFromMongo(TSchStockBalance.class.getSimpleName(), items, grid.dataSet().size() > 0);
                }

                // These toolbar links appear only after a query branch has run.
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TSchStockBalance.setCustomGrid")
                        .setName(Lang.as("表格自定义"));
                // This is the same permission check that calAvaiStock repeats itself, so the link
                // is hidden from users the action would refuse.
                if (SecurityPolice.check(this, "make.plan.manage", "finish")) {
                    section.addUrl()
                            .setName(Lang.as("MRP量及可用库存回算"))
                            .setSite("TSchStockBalance.calAvaiStock");
                }

                // 添加自定义菜单
                plugins.forEach(item -> item.execute_addSheetUrl(section));

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("TSchStockBalance.export");
                // The export link carries this search's service id and export key. export itself
                // calls the report URL with pageno=1.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

            }

            // Reads the one-time notice left by a redirecting action and clears it, so it appears
            // on this render only.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 库存供需分析表导出excel
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export( //
                "TSchStockBalance?pageno=1", //
                TSchStockBalance.class.getSimpleName(), //
                "TSchStockBalance.export");
    }

    /**
     * Permission is checked again here because the URL can be opened without the toolbar link. On
     * refusal, or after queuing, a notice is stored and the user is redirected to the report.
     */
    public IPage calAvaiStock() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchStockBalance.class.getSimpleName())) {
            if (!SecurityPolice.check(this, "make.plan.manage", "finish")) {
                buff.setValue("msg", Lang.as("您没有执行MRP量及可用库存回算的权限！"));
                return new RedirectPage(this, "TSchStockBalance");
            }
            QueueCallMRPStock queue = SpringBean.get(QueueCallMRPStock.class);
            MessageGroup group = new MessageGroup(this, Lang.as("MRP量及可用库存回算"));
            // The recalculation task is queued with an empty parameter row inside a named message
            // group. start() dispatches it, and the notice says the result will come as a system
            // message.
            group.addItem(queue.getToLocal(this, DataRow.of()));
            group.start();
            buff.setValue("msg", Lang.as("MRP量及可用库存回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
            return new RedirectPage(this, "TSchStockBalance");
        }
    }

    // 库存供需分析表自定义表格
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TSchStockBalance", Lang.as("库存供需分析"));
        page.setOwnerPage("TSchStockBalance");
        page.setAction("TSchStockBalance.setCustomGrid");
        page.call();
        return page;
    }

    // 生成采购单
    public IPage createDA() throws WorkingException {
        String[] items = getRequest().getParameterValues("chkPartCode");
        // 打开缓存服务，使用用户窗体的名称
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchStockBalance")) {

            // 表格数据为空或未选择任何商品
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成采购单的商品！"));
                return new RedirectPage(this, "TSchStockBalance");
            }
            // The lock name is MRPAutoLocker's class name with the key corp number plus "DA", so
            // order creation for one corp runs one request at a time. If the lock is not obtained
            // within the 3000 wait, the locker's message is shown. Try-with-resources releases the
            // lock.
            try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
                if (!locker.requestLock("创建采购单", 3000)) {
                    buff.setValue("msg", locker.message());
                    return new RedirectPage(this, "TSchStockBalance");
                }

                DataSet dataIn = new DataSet();
                for (String item : items) {
                    // Each value must contain a backtick, as produced by the report checkboxes.
                    // The part before it becomes PartCode_ and the part after becomes ReqNum_.
                    String[] args = item.split("`");
                    dataIn.append();
                    dataIn.setValue("PartCode_", args[0]);
                    dataIn.setValue("ReqNum_", args[1]);
                }
                ServiceSign svr = null;
                List<Plugin_TSchStockBalance_createIW> plugins = PluginFactory.getPlugins(this,
                        Plugin_TSchStockBalance_createIW.class);
                // With no plugins the default purchase-creation service runs. Otherwise every
                // plugin is called in turn with the same dataIn, and only the last plugin's result
                // is checked and reported.
                if (plugins.isEmpty()) {
                    svr = StockServices.TAppStockCWT.createPur.callLocal(this, dataIn);
                } else {
                    for (Plugin_TSchStockBalance_createIW plugin : plugins) {
                        svr = plugin.createIW_addServices(this, dataIn);
                    }
                }

                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    // 拼接生成的单号链接
                    StringBuffer msg = new StringBuffer(Lang.as("生成订单成功，订单单号为："));
                    DataSet dataOut = svr.dataOut();
                    // Every output row's TBNo_ prefix chooses the edit page for its link. A number
                    // starting with DA opens TFrmTranDA.modify, one starting with IW opens
                    // FrmTranIW.modify, and any other opens TFrmTranMK.modify.
                    for (DataRow rs : dataOut) {
                        String tbNo = rs.getString("TBNo_");
                        if (tbNo.startsWith(TBType.DA.name())) {
                            msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a> ", tbNo, tbNo));
                        } else if (tbNo.startsWith(TBType.IW.name())) {
                            msg.append(String.format("<a href=\"FrmTranIW.modify?tbNo=%s\">%s</a> ", tbNo, tbNo));
                        } else {
                            msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a> ", tbNo, tbNo));
                        }
                    }
                    buff.setValue("msg", msg.toString());
                }
            }
        }

        // 刷新查找
        return new RedirectPage(this, "TSchStockBalance");
    }

    // 素材库存分析
    public IPage materialAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchStockBalance", Lang.as("库存供需分析"));
        header.setPageTitle(Lang.as("素材库存分析"));
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按类别查找素材与对应产品进行库存分析"));

        // 打开缓存服务，使用用户窗体的名称
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), //
                TSchStockBalance.class.getSimpleName() + ".materialAnalysis")) {
            UIFormHorizontal machSearch = jspPage.createSearch(buff);
            machSearch.setAction("TSchStockBalance.materialAnalysis");

            StringField fdPartClass = new StringField(machSearch, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdSearchText = new StringField(machSearch, Lang.as("素材搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(machSearch, Lang.as("产品搜索"), "SearchText2_");
            StringField fdDaNum = new StringField(machSearch, Lang.as("采购大于"), "DANum_");
            fdDaNum.setPlaceholder(Lang.as("请输入数字"));
            fdDaNum.setPattern("[0-9,.]*");
            StringField fdMaxRecord = new StringField(machSearch, Lang.as("载入笔数"), "MaxRecord_");
            // Sets the load limit to 500 rows before readAll, so a submitted or buffered value
            // replaces it.
            machSearch.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(machSearch.getButtons(), Lang.as("查询"), "submit", "search");
            machSearch.readAll();

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // A category is required. An empty selection splits to [""], so partClass[0] is
                // empty and the page returns with a prompt before calling the service.
                String[] partClass = fdPartClass.getString().split("->");
                if (Utils.isEmpty(partClass[0])) {
                    jspPage.setMessage(Lang.as("请选择类别进行查询！"));
                    return jspPage;
                }

                DataRow headIn = new DataRow();
                // Every search field is copied as-is (SearchText_, SearchText2_, DANum_,
                // MaxRecord_, partClass), then the class levels are added as separate keys.
                headIn.copyValues(machSearch.current());
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                var svr = StockServices.TAppStockBalance.searchMaterial.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();

                // Phone layout uses cards; PC uses a grid. Both show the same quantity fields,
                // plus a link built from PartCode_ whose text is SDesc followed by SSpec.
                if (this.getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "Code_"));
                    var block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getNumber(Lang.as("素材库存"), "Stock_"));
                    block1.slot1(chunkStyle.getNumber(Lang.as("安全下限"), "WarnNum_"));
                    block1.slot2(chunkStyle.getNumber(Lang.as("安全上限"), "MaxStock_"));
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("待出货量"), "OrdNum_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("待领料量"), "PlanNum_"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("待进货量"), "PurNum_"));
                    var block5 = new VuiBlock3201(chunk);
                    block5.slot0(chunkStyle.getNumber(Lang.as("待生产量"), "MakeNum_"));
                    block5.slot1(chunkStyle.getNumber(Lang.as("吹拉库存"), "SStock"));
                    block5.slot2(chunkStyle.getNumber(Lang.as("吹拉待领"), "SPlanNum"));
                    var block6 = new VuiBlock3201(chunk);
                    block6.slot0(chunkStyle.getNumber(Lang.as("吹拉待产"), "SMakeNum"));
                    block6.slot1(chunkStyle.getNumber(Lang.as("库存结余"), "RemainStock"));
                    block6.slot2(chunkStyle.getNumber(Lang.as("建议采购"), "ReqNum"));
                    var block7 = new VuiBlock2201(chunk);
                    block7.slot0(chunkStyle.getNumber(Lang.as("吹拉待出"), "SOrdNum"));
                    block7.slot1(chunkStyle.getNumber(Lang.as("吹拉待进"), "SPurNum"));
                    block7.ratio(1, 2);
                    var block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle2.getCustomRowString(Lang.as("吹拉名称"), "DescSpec", () -> {
                        String desc = dataOut.getString("SDesc");
                        String spec = dataOut.getString("SSpec");
                        return String.format("<a href=\"PartInfo?code=%s\" target=\"_blank\">%s</a> %s",
                                dataOut.getString("PartCode_"), desc, spec);
                    }));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new DescSpecField(grid, Lang.as("素材名称"), "Code_");
                    new DoubleField(grid, Lang.as("素材库存"), "Stock_");
                    new DoubleField(grid, Lang.as("安全下限"), "WarnNum_");
                    new DoubleField(grid, Lang.as("安全上限"), "MaxStock_");
                    new DoubleField(grid, Lang.as("待出货量"), "OrdNum_");
                    new DoubleField(grid, Lang.as("待领料量"), "PlanNum_");
                    new DoubleField(grid, Lang.as("待进货量"), "PurNum_");
                    new DoubleField(grid, Lang.as("待生产量"), "MakeNum_");
                    StringField col9 = new StringField(grid, Lang.as("吹拉名称"), "DescSpec", 12);
                    col9.createText((record, html) -> {
                        String desc = record.getString("SDesc");
                        String spec = record.getString("SSpec");
                        html.print("<a href=\"PartInfo?code=%s\" target=\"_blank\">%s</a> %s",
                                record.getString("PartCode_"), desc, spec);
                    });
                    new DoubleField(grid, Lang.as("吹拉库存"), "SStock");
                    new DoubleField(grid, Lang.as("吹拉待出"), "SOrdNum");
                    new DoubleField(grid, Lang.as("吹拉待领"), "SPlanNum");
                    new DoubleField(grid, Lang.as("吹拉待进"), "SPurNum");
                    new DoubleField(grid, Lang.as("吹拉待产"), "SMakeNum");
                    new DoubleField(grid, Lang.as("库存结余"), "RemainStock");
                    new DoubleField(grid, Lang.as("建议采购"), "ReqNum");
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // No column list is passed. The key with the ".materialAnalysis" suffix
                    // matches the owner page set in setMaterialCustomGrid.
                    gcm.loadFromMongo(TSchStockBalance.class.getSimpleName() + ".materialAnalysis", null,
                            grid.dataSet().size() > 0);
                }
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setSite("TSchStockBalance.setMaterialCustomGrid").setName(Lang.as("表格自定义"));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("TSchStockBalance.exportMaterial");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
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
     * Queues the material export. pageno=1 makes materialAnalysis run its query branch.
     */
    public IPage exportMaterial() throws WorkingException {
        return new ExportExcelQueue(this).export( //
                "TSchStockBalance.materialAnalysis?pageno=1", //
                TSchStockBalance.class.getSimpleName() + ".materialAnalysis", //
                "TSchStockBalance.exportMaterial");
    }

    /**
     * Column setup for the material grid. Its menu path leads back through the main report to the
     * material page.
     */
    public IPage setMaterialCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TSchStockBalance", Lang.as("库存供需分析"));
        page.addMenuPath("TSchStockBalance.materialAnalysis", Lang.as("素材库存分析"));
        page.setOwnerPage("TSchStockBalance.materialAnalysis");
        page.setAction("TSchStockBalance.setMaterialCustomGrid");
        page.call();
        return page;
    }

    /**
     * Starts the sync service, stores a processing notice in the main report's buffer, and
     * redirects there, where execute shows the notice once.
     */
    public IPage syncCsmMRP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchStockBalance.class.getSimpleName())) {
            CsmServices.SvrPartStock.syncCsmMRP.callLocal(this);
            buff.setValue("msg", Lang.as("系统正在处理您的请求，处理完成会发系统消息给您"));
        }
        return new RedirectPage(this, "TSchStockBalance");
    }

    /**
     * Every function code is routed through the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Replaces default order creation in createDA. The returned service's dataOut rows must hold
     * TBNo_, which createDA reads to build the order links.
     */
    public interface Plugin_TSchStockBalance_createIW extends Plugin {

        public ServiceSign createIW_addServices(IHandle handle, DataSet dataIn) throws WorkingException;
    }
}
