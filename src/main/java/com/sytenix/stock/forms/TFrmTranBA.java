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

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    @Autowired
    private ImageConfig imageConfig;

    public static interface Plugin_TFrmTranBA extends Plugin {
        default void execute_search(IHandle handle, VuiForm search, boolean isPhone) {
        };
    }

    public static interface Plugin_TFrmTranBA_modify extends Plugin {

        void modify_attachPrint(UISheetUrl sheet, String tbNo, ExportFile exportPrint, String printUrl);

        void modify_attachMenu(UISheetUrl sheet, DataSet dataIn, boolean isPhone);
    }

    public static interface Plugin_TFrmTranBA_importLotNo extends Plugin {

        void importLotNo_attachColumn(DataGrid grid);
    }

    public static interface Plugin_TFrmTranBA_execute extends Plugin {

        default void execute_attachFooter(IHandle handle, UIFooter footer, boolean isPhone) {
            // This falls back to the fixed form id when the handle is not a CustomForm, so the
            // scan action URL still points at this form.
            String frmName = "TFrmTranBA";
            if (handle instanceof CustomForm) {
                CustomForm form = (CustomForm) handle;
                frmName = form.getId();
            }
            footer.addButton(Lang.as("领料扫描"), frmName + ".workPlanDetailBA");
        }

        default void execute_attachMenu(IHandle handle, UISheetUrl section, boolean isPhone) {
        };
    }

    public static interface Plugin_TFrmTranBA_changeNumber extends Plugin {
        void changeNumber_attachExport(UIToolbar toolbar, ServiceSign handle);

        void changeNumber_attachField(DataGrid grid, int mode);
    }

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(this.getName());

        List<Plugin_TFrmTranBA_execute> plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranBA_execute.class);
        List<Plugin_TFrmTranBA> pluginList = PluginFactory.getPlugins(this, Plugin_TFrmTranBA.class);

        // 底下工具栏
        final UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), this.getTranBAUrl("appendStep1"));
        }

        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("合并打印"), "javascript:mergePrint();");

        // Batch activate and batch cancel are offered only to these two corp numbers; the second
        // argument of the script call is the target status, '1' for activate and '0' for cancel.
        if ("222019".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
            String url = getTranBAUrl("batchActionOrCancel");
            footer.addButton(Lang.as("批量生效"), String.format("javascript:batchUpdateStatusAll('form2','1','%s');", url));
            footer.addButton(Lang.as("批量撤销"), String.format("javascript:batchUpdateStatusAll('form2','0','%s');", url));
        }
        Plugins.attachFooter(this, footer, "execute");
        plugins.forEach(item -> item.execute_attachFooter(this, footer, isPhone()));
        //判断企业配置项“启用生产配方单扫描二维码进行领料、打印”为手机，且开启，则给底部添加“扫一扫”按钮
        if (this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            // 默认读取系统配置（领料工序）
            String procCode = BAOPDefaultProcCode.value(this);
            // The name is looked up from the configured process code, and both are passed to the
            // scan script; when the code is not found, the code itself is used as the name.
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            // The built-in scan button is added only when no execute plugin exists; a plugin's
            // footer hook adds its own scan button instead, so the two never both appear.
            if (plugins.isEmpty()) {
                // 如果有扫描插件，则使用扫描插件的底层按钮
                footer.addButton(Lang.as("扫一扫"), String.format("javascript:scanQrcode('','%s','%s');", procCode, procName));
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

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

            // These are the search defaults: today as both dates, document numbers matching "BA*",
            // status "-2", and at most 500 rows. Values kept in the buffer, or sent in the
            // request, replace them in readAll.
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
            // Non-strict mode lets the search row carry fields that have no block, such as TB_,
            // set after readAll.
            search.strict(false);
            search.action(this.getId());
            // On phone, the optional search blocks start hidden; on PC they are shown by choice.
            // The template id differs per layout so that saved configs are kept apart.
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
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            // The "signing" status option is added only when workflow is on for BA documents;
            // getHeadOutElseThrow stops the page if the option lookup fails.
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
            // Plugins may add search blocks, so they run before loadConfig and readAll; this way
            // their fields are also restored and read from the request.
            pluginList.forEach(item -> item.execute_search(this, search, isPhone()));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The document type is forced after readAll, so a request parameter cannot change
            // which type is searched.
            search.dataRow().setValue("TB_", TBType.BA.name());
            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, search.dataRow());
            // On a failed search the page is returned early with the message; the list, toolbar
            // and export links are then never built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm formList = new UIForm(jspPage.getContent());
            formList.setId("form2");
            // The hidden field is filled by the page script with the selected document numbers
            // before batch actions submit form2.
            formList.addHidden("tbNos", "");
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(formList);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // Same backtick-joined value as the PC grid checkbox, so one handler serves both
                // layouts; dataOut is read inside the lambda, so it reflects the row being
                // rendered.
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
                b4.slot0(chunkStyle2.getCustomString("", "CheckRecord", () -> {
                    String checkRecord = dataOut.getString("CheckRecord");
                    return Utils.isEmpty(checkRecord) ? "" : String.format("<label>%s</label>", Lang.as("签核进度：")) + checkRecord;
                }));
            } else {
                DataGrid grid = jspPage.createGrid(formList, dataOut);
                final AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    // Each checkbox value is "TBNo`Status`DeptCode", joined with backticks;
                    // updataCWCode splits on the backtick and reads only the first part, so the
                    // order of the three fields must stay the same here, in the phone chunk and in
                    // the page script.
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
                // The dispatch-order column is shown for the JiangShan plugin or corp 224005,
                // while the phone layout checks only the plugin.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ||
                        "224005".equals(this.getCorpNo())) {
                    new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
                }

                // The extra lines are created before the span is set, and the span depends on
                // every master field being added already, so new master columns must be added
                // above this point.
                AbstractGridLine line1 = grid.getLine(1);
                AbstractGridLine line2 = grid.getLine(2);
                // The empty first cell keeps the extra row's content out of the checkbox column.
                new StringField(line1, "", "blank");
                // 指定客户显示品名规格，签核进度移到第二行
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    new StringField(line1, Lang.as("品名规格"), "Products");

                    new StringField(line2, "", "blank");
                    new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                    // This span is computed the same way as line 1, so the progress text in row
                    // two lines up under every master column except the first.
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                } else {
                    new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                }
                // The span is the master line's field count minus one, because cell 0 holds the
                // "blank" filler; with ten master fields, the second cell spans nine columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                List<AbstractField> items = new ArrayList<AbstractField>();
                items.add(col7);
                items.add(col8);
                items.add(col11);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Only these four columns take part in the saved column layout; the last argument
                // tells the manager whether any rows came back.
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
            UrlRecord url = sheetUrl.addUrl();
            url.setName(Lang.as("生产订单"));
            url.setSite("TFrmTranMK");

            UrlRecord url2 = sheetUrl.addUrl();
            url2.setName(Lang.as("完工入库单"));
            url2.setSite("TFrmTranAD");

            UrlRecord url3 = sheetUrl.addUrl();
            url3.setName(Lang.as("生产报工单"));
            url3.setSite("TFrmBOMDayProduce");
            // Grid customising is PC-only, because the phone layout uses chunks and not a
            // DataGrid.
            if (!this.getClient().isPhone()) {
                UrlRecord url4 = sheetUrl.addUrl();
                url4.setName(Lang.as("表格自定义"));
                url4.setSite(getTranBAUrl("setExecuteCustomGrid"));
            }

            Plugins.attachMenu(this, sheetUrl, "execute");
            plugins.forEach(item -> item.execute_attachMenu(this, sheetUrl, isPhone()));

            // 导出设项
            final UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            UrlRecord url10 = sheetExport.addUrl();
            url10.setName(Lang.as("导出Excel"));
            url10.setSite(this.getTranBAUrl("batchExportExcel"));
            url10.putParam("service", ManufactureServices.TAppTranBA.searchExportData.id());
            // The export key ties the Excel export to this search's result, so the export repeats
            // the same query.
            url10.putParam("exportKey", svr.getExportKey());

            // The message is cleared once it is shown, so a result from updataCWCode or another
            // action appears on exactly one page load.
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
        // The message is written to the same per-user, per-form buffer that execute() reads "msg"
        // from after the redirect, so the key and buffer type must match on both sides.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            String[] items = getRequest().getParameterValues("items");
            String cwCode = getRequest().getParameter("opera");
            // The warehouse is checked before the selection, so when both are missing the user
            // sees only the warehouse prompt.
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", Lang.as("请选择仓别"));
                return new RedirectPage(this, getId());
            }
            // A null array means no checkbox named "items" was posted at all; both null and empty
            // redirect back with a message, and nothing is sent to the service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要修改仓别的单据"));
                return new RedirectPage(this, getId());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("newCWCode", cwCode);
            for (String item : items) {
                // Item values look like "BA...`1`D01"; only arr[0], the document number, is sent.
                // An item without a backtick still yields the whole string as arr[0], so the split
                // never throws here.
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

}
