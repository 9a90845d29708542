/*
 * Renders a report of stock by how many days it has sat unchanged. A search form collects brand,
 * class, text and day-range filters and keeps them in a per-user memory buffer. Only when the
 * request carries a submit or pageno parameter are the filters copied into a head row and sent to
 * the local SearchStockUpdate stock service. The returned data set is laid out as blocks on phones
 * or as a grid otherwise, and an export link passes on the service id and export key for
 * exportExecl. A one-time message stored under "msg" in the buffer is shown and then cleared.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives each request its own form instance, and access is gated by the
 * stock.tran.ha permission.
 */
@Webform(module = "TStock", name = "呆滞天数分析", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TSchStockUpdate extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("呆滞天数分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("呆滞天数分析"));

        // The buffer is keyed by user code and form name, so search values persist per user
        // between visits; try-with-resources closes it on every exit, including the early return
        // after a service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchStockUpdate")) {
            // These defaults, brand "*" and 500 records, exist before readAll runs, which then
            // fills the row from the request or the buffer.
            DataRow dataRow = new DataRow();
            dataRow.setValue("brand", "*");
            dataRow.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TSchStockUpdate.class.getSimpleName());

            // Phones get the compact search template, with the optional fields hidden by default;
            // other clients get the full template, with those fields shown as selectable. The
            // display value is applied only to the brand, class and day blocks.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            }

            // 定义公共样式
            SsrFormStyleDefault style = search.defaultStyle();

            // 第一行 查询条件
            search.addBlock(style.getSearchTextButton().field("searchText").autofocus(true).maxRecord("maxRecord"));
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand").dialog(DialogConfig.showBrandDialog())).display(display);
            // The class field is read-only, so it is filled through the class dialog, whose value
            // is split on "->" below.
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog").readonly(true)).display(display);
            search.addBlock(style.getNumber(Lang.as("起始天数"), "DayFrom")).display(display);
            search.addBlock(style.getNumber(Lang.as("截止天数"), "DayTo")).display(display);

            // Config is loaded and non-strict mode is set before readAll, which treats "submit" as
            // the parameter marking a posted search.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            String brand = dataRow.getString("brand");
            String searchText = dataRow.getString("searchText");
            String keepDays_FromInitial = dataRow.getString("DayFrom");
            String keepDays_ToInitial = dataRow.getString("DayTo");
            // Splitting an empty string yields one empty element, so Class1_ is still sent (as
            // empty) when no class was chosen.
            String[] partClass = dataRow.getString("partClass").split("->");
            int maxRecord = dataRow.getInt("maxRecord");

            // The service runs only on an explicit search or a paging request; a plain first visit
            // renders the form alone, with no results and no export link.
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                DataRow headIn = new DataRow();
                headIn.setValue("Brand_", brand);
                headIn.setValue("MaxRecord_", maxRecord);
                // Empty filters are left out of headIn so the service sees only conditions the
                // user supplied; the day bounds are passed as the raw strings read from the form.
                if (!"".equals(searchText))
                    headIn.setValue("SearchText_", searchText);
                if (!"".equals(keepDays_FromInitial))
                    headIn.setValue("KeepDays_From", keepDays_FromInitial);
                if (!"".equals(keepDays_ToInitial))
                    headIn.setValue("KeepDays_To", keepDays_ToInitial);
                // For example, "A->B->C" sets Class1_=A, Class2_=B and Class3_=C; any fourth level
                // is dropped.
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);

                // 透过服务作业搜索
                ServiceSign svr = StockServices.TAppPartStock.SearchStockUpdate.callLocal(this, headIn);
                // On failure the service message is shown and the page returns with the form only,
                // skipping the results and the export link.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    // 定义公共样式
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // The description-and-spec field is built from the same data set keyed by
                    // Code_.
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "Code_"));

                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("商品品牌"), "Brand_"));
                    block.slot1(chunkStyle.getString(Lang.as("商品类别"), "PartClass"));
                    block.slot2(chunkStyle.getString(Lang.as("单位 "), "Unit_"));

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle.getString(Lang.as("账面库存"), "Stock_"));
                    block4.slot1(chunkStyle.getString(Lang.as("最后变更日期"), "LastUpdate_"));
                    block4.slot2(chunkStyle.getNumber(Lang.as("呆滞天数"), "KeepDays_"));

                    // The price row is added to the phone layout only for this one corp number;
                    // for any other corp the prices are simply not laid out.
                    if ("171003".equals(getCorpNo())) {
                        VuiBlock3201 block6 = new VuiBlock3201(chunk);
                        block6.slot0(chunkStyle.getNumber(Lang.as("进货价"), "InUP_"));
                        block6.slot1(chunkStyle.getNumber(Lang.as("批发价"), "OutUP2_"));
                        block6.slot2(chunkStyle.getNumber(Lang.as("零售价"), "ListUP_"));
                    }
                } else {
                    // 定义数据表格
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setId("grid");

                    // 定义栏位
                    new ItField(grid);
                    new StringField(grid, Lang.as("商品品牌"), "Brand_", 6);
                    new StringField(grid, Lang.as("商品类别"), "PartClass", 6);
                    new DescSpecField(grid, Lang.as("品名规格"), "Code_").setShortName("");
                    new StringField(grid, Lang.as("单位 "), "Unit_", 3);
                    new StringField(grid, Lang.as("账面库存"), "Stock_", 4);
                    new DateField(grid, Lang.as("最后变更日期"), "LastUpdate_");
                    new DoubleField(grid, Lang.as("呆滞天数"), "KeepDays_", 4);
                    // The price columns are always created but get width 0 for every corp number
                    // except the one checked, which keeps them out of view in the grid.
                    AbstractField col8 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 4);
                    AbstractField col9 = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 4);
                    AbstractField col10 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 4);
                    if (!"171003".equals(getCorpNo())) {
                        col8.setWidth(0);
                        col9.setWidth(0);
                        col10.setWidth(0);
                    }

                    // 添加至页面
                    jspPage.add("grid", grid);
                }

                // The export link carries the service id and export key from this search, tying
                // the export to the same query.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setSite("TSchStockUpdate.exportExecl");
                url.setName(Lang.as("导出到文件"));
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }
            // A message left in the buffer under "msg" is shown once and then blanked so it does
            // not reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The first URL carries pageno=1, which on its own satisfies the submit-or-pageno check in
     * execute.
     */
    public IPage exportExecl() throws WorkingException {
        return new ExportExcelQueue(this).export(
                "TSchStockUpdate?pageno=1", "TSchStockUpdate", "TSchStockUpdate");
    }

    /**
     * Delegates the function code to the base class's default dispatch.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
