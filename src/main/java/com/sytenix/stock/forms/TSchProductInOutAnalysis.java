/*
 * Builds the pages of a stock in/out summary report. execute renders only a search form: its
 * default values go to the browser as _defaultRow and a React component is mounted, and no grid is
 * built on the server. searchEndStock turns its own search form into a head row, calls the stock
 * service for period-end stock, and lays out a grid, totals and an export link. export and
 * exportEndStock queue Excel exports tied to each search. detail opens the same per-user buffer
 * key as execute and sends the values it reads to the TAppStockInOut.detail service.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
 * A prototype-scoped Spring component, so each request gets its own instance. Access to the form
 * is tied to the permission code stock.report.inout.
 */
@Webform(module = "TStock", name = "进出库汇总", group = MenuGroupEnum.管理报表)
@Permission("stock.report.inout")
@Component
@Scope("prototype")
public class TSchProductInOutAnalysis extends CustomForm {
    /**
     * Supplies the React component reference that execute mounts, together with the corporation
     * number.
     */
    @Autowired
    private AuiConfig auiConfig;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 抬头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进出库汇总"));

        // 添加工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进出库汇总可用于查询商品的库存变动信息"));

        // 操作
        UISheetUrl section = new UISheetUrl(toolbar);
        section.setCssClass("operatSection");
        section.setCaption(Lang.as("相关操作"));
        UrlRecord url0 = section.addUrl();
        url0.setName(Lang.as("期末库存查询"));
        url0.setSite("TSchProductInOutAnalysis.searchEndStock");

        section.addUrl().setName(Lang.as("导出到XLS")).setSite("javascript: void(0);")
                .setId("download");

        // Keyed by user code and form name, which is the same key detail opens. That shared key is
        // how detail finds partCode, dateFrom, dateTo, CWCode and tb. Try-with-resources closes
        // the buffer once the page is assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchProductInOutAnalysis")) {
            // 加载js
            jspPage.addScriptFile("js/stock/report/TSchProductInOutAnalysis.js");

            jspPage.addScriptCode(html -> {
                // 更新view视图域
                html.print("page_main();");
                html.print("clearNearHidden();");
                html.print("trCheck();");
                // 刷新参数
                html.print("Application.overallRefresh=true;");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The form posts back to execute itself and keeps its field values in buff under this
            // form's key.
            search.action("TSchProductInOutAnalysis") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false); //
            // Phones get blocks hidden by default and the mobile template. Other clients switch
            // both the display mode and the template id to the _pc variant, so the two always
            // change together.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            /// 商品品牌
            search.addBlock(formStyle //
                    .getString(Lang.as("商品品牌"), "brand") //
                    .dialog(DialogConfig.showBrandDialog()) //
                    .placeholder(Lang.as("请点击选择获取品牌"))) //
                    .display(display);

            /// 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo") //
                    .placeholder("yyyy-MM-dd") //
                    .pattern("\\d{4}-\\d{2}-\\d{2}")) //
                    .display(0);
            // Defaults the range to the first day of the current month through today. On the 17th,
            // for example, the range covers the 1st to the 17th.
            dataIn.setValue("dateFrom", new FastDate().toMonthBof()) //
                    .setValue("dateTo", new FastDate());

            /// 品名
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));

            /// 规格
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));

            /// 商品类别
            search.addBlock(formStyle //
                    .getString(Lang.as("商品类别"), "partClass") //
                    .dialog(DialogConfig.showProductClassDialog(), "", "true")
                    .placeholder(Lang.as("请点击选择获取大类")) //
                    .readonly(true));

            /// 仓别
            search.addBlock(formStyle.getString(Lang.as("仓库类别"), "CWCode") //
                    .dialog(DialogConfig.showPartStockDialog()) //
                    .placeholder(Lang.as("请点击选择获取仓别"))) //
                    .display(display);

            // LinkedHashMap keeps insertion order, so the dropdown lists options exactly as put
            // here. The key is the value submitted as Sort. Every entry except ClassDescSpec is
            // labelled as a descending sort.
            LinkedHashMap<String, String> sortMap = new LinkedHashMap<String, String>();
            sortMap.put("ClassDescSpec", Lang.as("按类别及品名规格"));
            sortMap.put("InitStock", Lang.as("按期初库存倒序"));
            sortMap.put("EndStock", Lang.as("按期末库存倒序"));
            sortMap.put("InNum", Lang.as("按入库数量倒序"));
            sortMap.put("OutNum", Lang.as("按出库数量倒序"));
            sortMap.put("BANum", Lang.as("按领料数量倒序"));
            sortMap.put("BGNum", Lang.as("按退回数量倒序"));
            sortMap.put("BackNum", Lang.as("按退货数量倒序"));
            sortMap.put("ALNum", Lang.as("按拆装数量倒序"));
            sortMap.put("BRNum", Lang.as("按报损数量倒序"));
            sortMap.put("AENum", Lang.as("按盈亏数量倒序"));
            sortMap.put("AHNum", Lang.as("按调拨数量倒序"));
            search.addBlock(formStyle.getString(Lang.as("排序选择"), "Sort").toMap(sortMap)) //
                    .display(display);
            // The initial sort is set by key, so it must match one of the map keys above.
            dataIn.setValue("Sort", "ClassDescSpec");

            /// 仅显示期间内有变更的数据
            search.addBlock(formStyle.getBoolean(Lang.as("仅显示期间内有变更的数据"), "OnlyTran")) //
                    .display(display);
            // OnlyTran starts checked, while isCWCode gets no default value.
            dataIn.setValue("OnlyTran", true);

            search.addBlock(formStyle.getBoolean(Lang.as("是否分仓显示"), "isCWCode")) //
                    .display(display);

            // The lambda captures dataIn itself, so the JSON shows the row's contents at the
            // moment the lambda runs, not when it is registered.
            jspPage.addScriptFunction(html -> {
                html.println("var _defaultRow = %s;", dataIn.json());
            });
            UIVersionReact script = new UIVersionReact(jspPage.getContent(), "page");
            script.addReact(auiConfig.TSchProductInOutAnalysis, DataRow.of("corpNo", getCorpNo()));
            // The submit field name submit1 must match the name passed to readAll below, or the
            // search button's post is not recognised.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "searchText"))) //
                    .option("_submitField", "submit1");

            // Form configuration is loaded before readAll, so request values are read into the
            // configured blocks.
            search.loadConfig(this);

            /** 搜索 */
            search.readAll(getRequest(), "submit1");
        }

        return jspPage;
    }

    /**
     * 期末库存查询
     */
    public IPage searchEndStock() {
        // The flow is: build the form, read the request, map its fields to service parameters,
        // call the service, then render the grid, totals and export link.
        UICustomPage jspPage = new UICustomPage(this);
        // 抬头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductInOutAnalysis", Lang.as("进出库汇总"));
        header.setPageTitle(Lang.as("期末库存查询"));
        // Uses its own buffer key, separate from execute's, so the two search forms keep their
        // saved values apart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchProductInOutAnalysis.searchEndStock")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TSchProductInOutAnalysis.searchEndStock") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false); //
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchEndStock_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchEndStock_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The year-month field requires six digits, a four-digit year followed by a two-digit
            // month. The maxRecord field is attached to the same search button.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDatetime(Lang.as("查询年月"), "YM_")
                            .setKind(DatetimeKindEnum.YearMonth) //
                            .placeholder("yyyyMM") //
                            .pattern("\\d{4}\\d{2}"), "maxRecord"));
            dataIn.setValue("YM_", new FastDate().getYearMonth()) //
                    .setValue("maxRecord", 500);

            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand")
                    .dialog(DialogConfig.showBrandDialog()).placeholder(Lang.as("请点击选择获取品牌"))) //
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("品名查询"), "desc").autofocus(true));
            search.addBlock(formStyle.getString(Lang.as("规格查询"), "spec"));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).placeholder(Lang.as("请点击选择类别")).readonly(true));
            search.addBlock(formStyle.getString(Lang.as("仓别"), "CWCode")
                    .dialog(DialogConfig.showPartStockDialog()).placeholder(Lang.as("请点击选择获取仓别")))
                    .display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("期末库存不等于零"), "Stock_")).display(display);
            // Stored as the string "true". Further down, the service receives Stock_ = 0 whenever
            // this string is non-empty.
            dataIn.setValue("Stock_", "true");
            search.loadConfig(this);

            /* 搜索 */
            search.readAll(getRequest(), "submit");
            final String stock = search.dataRow().getString("Stock_");
            final String brand = search.dataRow().getString("brand");
            final String desc = search.dataRow().getString("desc");
            final String spec = search.dataRow().getString("spec");
            final String cwCode = search.dataRow().getString("CWCode");
            // Splits a class path on "->". For example, "A->B" gives Class1_=A and Class2_=B. An
            // empty value still yields one element, so Class1_ is set to "" when no class is
            // chosen.
            final String[] partClass = search.dataRow().getString("partClass").split("->");

            DataRow headIn = new DataRow();
            headIn.setValue("YM_", search.dataRow().getString("YM_"));
            // Falls back to 500 rows when maxRecord is blank; otherwise the submitted value is
            // read as an int.
            headIn.setValue("MaxRecord_", Utils.isEmpty(search.dataRow().getString("maxRecord")) ? 500
                    : search.dataRow().getInt("maxRecord"));

            // Only non-empty filters are added to headIn, so omitted fields never reach the
            // service.
            if (!"".equals(brand))
                headIn.setValue("Brand_", brand);
            if (!"".equals(desc))
                headIn.setValue("Desc_", desc);
            if (!"".equals(spec))
                headIn.setValue("Spec_", spec);
            if (!"".equals(cwCode))
                headIn.setValue("CWCode_", cwCode);

            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            if (!"".equals(stock))
                headIn.setValue("Stock_", 0);

            // 获取数据
            ServiceSign svr = StockServices.TAppStockInOut.searchEndStock.callLocal(this, headIn);
            // On failure the page returns carrying only the message, with no grid, totals or
            // export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // This head flag from the service decides three things: the cost price column, the end
            // amount column, and the amount total.
            boolean showInUP = dataOut.head().getBoolean("ShowInUP_"); // 是否显示进销存单价

            // 生成业务列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // col3 and col6 stay null unless showInUP is true.
            DoubleField col3 = null;
            if (showInUP)
                col3 = new DoubleField(grid, Lang.as("成本单价"), "CostUP_", 4);

            DoubleField col4 = new DoubleField(grid, Lang.as("期初库存"), "InitStock_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("期末库存"), "Stock_", 4);

            DoubleField col6 = null;
            if (showInUP)
                col6 = new DoubleField(grid, Lang.as("期末金额"), "EndAmount_", 4);

            // Only phone clients get explicit line grouping of the fields.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 显示合计
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // 期初库存
            double TInitStock = dataOut.head().getDouble("TotalInitStock_");
            new StrongItem(section1).setName(Lang.as("期初库存")).setValue(TInitStock);
            // 期末库存
            double TStock = dataOut.head().getDouble("TotalStock_");
            new StrongItem(section1).setName(Lang.as("期末库存")).setValue(TStock);

            if (showInUP) {
                // 期末金额
                double TEndAmount = dataOut.head().getDouble("TotalAmount_");
                new StrongItem(section1).setName(Lang.as("期末金额")).setValue(Utils.roundTo(TEndAmount, -4));
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Passes the service id and export key from this call, so exportEndStock can reproduce
            // the same result set.
            section2.addUrl().setSite("TSchProductInOutAnalysis.exportEndStock")
                    .setName(Lang.as("导出到XLS")).putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A one-shot message: it is shown, then blanked in the buffer so it does not appear on
            // the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportEndStock() throws WorkingException {
        // The first argument names searchEndStock as the source form, and the second names this
        // export's template id.
        return new ExportExcelQueue(this).export("TSchProductInOutAnalysis.searchEndStock", "TSchProductInOutAnalysis.exportEndStock");
    }

    /**
     * 导出
     */
    public IPage export() throws WorkingException {
        // The template id is chosen by corporation number. Only the one corporation number
        // compared here uses the alternate template, and every other corporation gets the default.
        String templateId = "TSchProductInOutAnalysis.export";
        if ("194005".equals(getCorpNo())) {
            templateId = "TSchProductInOutAnalysis.export_194005";
        }
        // The export is tied to the main form, not to searchEndStock.
        return new ExportExcelQueue(this).export("TSchProductInOutAnalysis",
                templateId);
    }

    /**
     * 明细
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The back link passes pageno=1.
        header.addLeftMenu("TSchProductInOutAnalysis?pageno=1", Lang.as("进出库汇总"));
        header.setPageTitle(Lang.as("明细"));
        // 添加工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进出库汇总明细"));
        // Opens the same buffer key that execute uses. Every parameter is read from it rather than
        // from request parameters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchProductInOutAnalysis")) {
            /* 取回上一页传递过来的参数 */
            String partCode = jspPage.getValue(buff, "partCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            String cwCode = jspPage.getValue(buff, "CWCode");
            // 单别
            String tb = jspPage.getValue(buff, "tb");
            LocalService svr = new LocalService(this, "TAppStockInOut.detail");
            DataRow handIn = svr.dataIn().head();
            handIn.setValue("PartCode_", partCode);
            handIn.setValue("DateFrom_", dateFrom);
            handIn.setValue("DateTo_", dateTo);
            handIn.setValue("TB_", tb);
            handIn.setValue("CWCode_", cwCode);
            // If the service call fails, only the message is shown and no grid is built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 取得业务数据
            DataSet dataOut = svr.dataOut();
            // 生成业务列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单号"), "TBNo_", "It_");
            DateField col2 = new DateField(grid, Lang.as("日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("往来对象"), "ShortName_", 4);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            StringField col8 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            StringField col9 = null;
            // The salesperson column is omitted when tb is "AK", so col9 stays null in that case.
            if (!"AK".equals(tb)) {
                col9 = new StringField(grid, Lang.as("业务"), "SalesCode_", 4);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Delegates the function id to the base class's default dispatch; no custom routing is
        // added here.
        return super.callDefault(funcId);
    }
}
