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

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAH.class);

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库别调拨单"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmTranAH.appendStep1");

        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        // The buffer is keyed by user and form name; the search form stores its last values here,
        // and it is closed when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH");) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            /**
             * search
             */
            {
                // Defaults when nothing was submitted: numbers starting with AH, dates limited to
                // the current month, status -2 and at most 500 rows.
                DataRow head = new DataRow();
                head.setValue("TBNo_", "AH*");
                head.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                head.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                head.setValue("Status_", "-2");
                // The search block uses MaxRecord_ as its row limit field.
                head.setValue("MaxRecord_", 500);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.dataRow(head);
                search.strict(false);
                search.action(this.getClass().getSimpleName());
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

                // 判断是否为手机端,手机端检索框默认隐藏
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                search.addBlock(style.getString(Lang.as("调拨单号"), "TBNo_")).display(display);
                search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")//
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);

                // 判断有无配置职员范围权限，选填字段
                boolean showAllCus = ShowAllCus.isOn(this);
                // The creator filter is offered only when the show-all-customers option is on.
                if (showAllCus) {
                    search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                            .display(display);
                }

                // 判断是否启用工作流程并显示状态字段
                SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
                // This fails the whole page through getHeadOutElseThrow if the option lookup
                // fails, so the sign-off status choice is added only when the workflow flag comes
                // back true.
                boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                        .callLocal(this, DataRow.of("tb", TBType.AH.name())).getHeadOutElseThrow()
                        .getBoolean("WorkFlowEnabled_");
                if (workFlowEnabled) {
                    statusMap.toMap("2", Lang.as("签核状态"));
                }

                search.addBlock(
                        style.getString(Lang.as("调出仓别"), "SrcWHCode_").dialog(DialogConfig.showPartStockDialog()))
                        .display(display);
                search.addBlock(
                        style.getString(Lang.as("调入仓别"), "TarWHCode_").dialog(DialogConfig.showPartStockDialog()))
                        .display(display);

                // An empty value means no filter on transfer status; 0, 1 and 2 are the values
                // sent to the search service.
                FormStringField statusString = style.getString(Lang.as("调拨状态"), "WayStatus_");
                statusString.toMap("", Lang.as("所有"));
                statusString.toMap("0", Lang.as("普通"));
                statusString.toMap("1", Lang.as("在途"));
                statusString.toMap("2", Lang.as("到货"));
                search.addBlock(statusString).display(display);

                search.loadConfig(this);
                // Request values are read into head before the search service is called, so the
                // service sees the user's filters over the defaults set above; strict(false) lets
                // fields not declared on the form pass through.
                search.readAll(getRequest(), "submit");

                // 查询调拨单
                ServiceSign svr = StockServices.TAppTranAH.Search.callLocal(this, head);
                // On a failed search the page shows the service message and returns early, so no
                // grid, toolbar or pending buffer message is rendered.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // Phone clients get a card list; all others get the grid. The date and warehouse
                // search blocks are hidden by default on phones (see display above).
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // The link is built from the current row of dataOut when the chunk renders
                        // each record, so it must read dataOut rather than a row captured earlier.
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
                    new ItField(grid);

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
                    DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                    StringField col8 = new StringField(grid, Lang.as("物流单号"), "Logistics_", 5);
                    StringField col9 = new StringField(grid, Lang.as("追踪单号"), "TrackNo_", 5);
                    StringField col10 = new StringField(grid, Lang.as("目的地仓"), "DestinationCWCode_", 4);
                    CusField col11 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
                    DoubleField col12 = new DoubleField(grid, Lang.as("总重量"), "TWeight_", 3);
                    DoubleField col13 = new DoubleField(grid, Lang.as("总箱数"), "TBoxNumber_", 3);

                    // 第二标题
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("备注"), "Remark_");

                    AbstractGridLine line2 = grid.getLine(2);
                    new StringField(line2, "", "blank");
                    new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col7);
                    items.add(col8);
                    items.add(col9);
                    items.add(col10);
                    items.add(col11);
                    items.add(col12);
                    items.add(col13);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The columns listed in items are the ones whose visibility and order come
                    // from the saved grid layout; the last argument is true only when the search
                    // returned rows.
                    gcm.loadFromMongo("TFrmTranAH", items, grid.dataSet().size() > 0);

                    // 备注、进度为空白时不显示
                    grid.setBeforeOutput(line -> {
                        // Each detail line holds either the Remark_ field or the CheckRecord
                        // field, so a line without Remark_ is taken to be the sign-off progress
                        // line; a third detail line would fall into the else branch and be hidden
                        // or shown by CheckRecord.
                        if (line.getFields().toString().contains("Remark_")) {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        }else {
                            line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                        }
                    });

                    // Line 1 starts with a "blank" cell, so the remark cell spans one column fewer
                    // than the master line to keep the row the same width as the header; with 13
                    // master fields it spans 12.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    // This spans the full master width even though line 2 also starts with a blank
                    // cell, so its row is one column wider than the line 1 row.
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                }


                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("库存调拨单"));
                }

                // 功能列表
                UISheetUrl section = new UISheetUrl(toolbar);
                {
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
                // Plugins may add further menu entries for the "execute" page after the fixed
                // links.
                Plugins.attachMenu(this, section, "execute");

                // Export links are offered only when there are rows and the passport allows
                // output; both links reuse the search service id and export key so the export
                // repeats this query.
                if (dataOut.size() > 0 && ps.isOutput()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("导出所有的调拨单明细")).setSite("TFrmTranAH.exportDetail");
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

                // A message left in the user's form buffer by another step is shown once and then
                // cleared, so it does not appear again on the next load.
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
     * Queues an Excel export keyed by the modify page and this export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH.modify", "TFrmTranAH.export");
    }

    // 导出所有的调拨单
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                // 设置导出服务
                .setDownloadService(StockServices.TAppTranAH.getDetailData)
                .export("TFrmTranAH", "TFrmTranAH.exportDetail");
    }

}
