package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.stock.entity.TWHControl;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public static interface Plugin_TFrmTranBA_modify extends Plugin {

        void modify_attachPrint(UISheetUrl sheetUrl, String tbNo,
                ExportFile exportFile, String sellerCorpNo);

        void modify_attachMenu(UISheetUrl sheet, DataSet head, boolean isPhone);
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.setPageTitle(Lang.as("修改"));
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
                int status = form.current().getInt("Status_");

                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));

                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal form) {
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

                new StringField(grid, "corpNo", "CorpNo_");
                // 品号
                StringField col14 = new StringField(grid, Lang.as("商品编号"),
                        "PartCode_", 4);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"),
                        "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                StringField col = null;
                if (multiQuote)
                    col = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 4);

                StringField col15 = new StringField(grid, Lang.as("仓管员代码"),
                        "ManageCode_", 0);
                StringField col16 = new StringField(grid, Lang.as("仓管员"),
                        "ManageName_", 5);
                // 仓别
                StringField col3 = null;
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                    // The warehouse column can be edited only when warehouse control is set at
                    // body level and the document is still a draft (status 0). Otherwise it is
                    // shown read-only.
                    var isEnable = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                    col3.setOnclick("selectCWCode(this)");
                    col3.getEditor().getDataField().add("PartCode_");
                    col3.setReadonly(!isEnable);
                } else {
                    // When this branch is taken, both the warehouse column and the keeper name
                    // column get width 0.
                    col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 0);
                    col16.setWidth(0);
                }

                DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);

                DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                // The piece count can be edited only in a draft, and only when package-number
                // input is switched on.
                col6.setReadonly(status != 0 || !showNum1);

                DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);

                StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_",
                        6);
                if ("194005".equals(this.getCorpNo())) {
                    col8.createUrl((dataRow, url) -> {
                        url.setSite(getTranBAUrl("takeDetail"));
                        url.putParam("ordNo", dataRow.getString("OrdNo_"));
                        url.putParam("tbNo", dataRow.getString("TBNo_"));
                    });
                    {
                        var fdNeedNum = new DoubleField(grid, Lang.as("总需求"), "NeedNum_");
                        fdNeedNum.createText((dataRow, html) -> {
                            // The total requirement is shown in red when the quantity already
                            // taken plus this line's quantity is more than the requirement. For
                            // example, 8 taken plus 5 on this line against a need of 10 shows red.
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
                    // recNo is the current row position, so the link toggles that row's remark
                    // line, for example "tr3_1" for row 3. The id pattern must match what the grid
                    // renders for line 1.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
                });

                // 备注
                new StringField(grid.getLine(1), "", "").createText((dataRow, html) -> {
                });
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2)
                        .setReadonly(status != 0);
                // The remark line spans as many columns as the master line has at this point, so
                // any field added to the master line after this call is not covered by the span.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (TFrmTranBA.this.getClient().isPhone()) {
                    // 合并生成手机版行
                    if (status == 0)
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    else
                        grid.addLine().addItem(it, col1);
                    // 手机版仓别
                    if (col3 != null) {
                        // The lambda needs an effectively final reference, and col3 is assigned
                        // more than once above, so it is copied here. The same holds for
                        // col6_phone and col7_phone below.
                        final AbstractField col3_phone = col3;
                        col3.createText((dataRow, html) -> {
                            // The id joins the field name and the row number, for example
                            // "CWCode_" plus 3 gives "CWCode_3", so each row's input stays
                            // distinct. Data values pass through escapeAttr because they sit
                            // inside single-quoted attributes.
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
                        // The It_, Rate1_ and Remark_ of the row travel as JSON in data-num_. The
                        // JSON has double quotes, so it must be escaped before it goes into the
                        // attribute.
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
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

                    // Phone layout: each addLine groups fields into a small table under the
                    // summary line. The same columns that the desktop grid shows in a single row
                    // appear here as stacked pairs.
                    grid.addLine().addItem(col2, col3).setTable(true);
                    if (multiQuote)
                        grid.addLine().addItem(col).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    // col9 is null when BAOrderPicking is on. col10 to col13 are null unless one
                    // of the two customer plugins is enabled. The Customer_JiangShan check below
                    // is stricter than the check that creates those columns, so it only adds them
                    // where they exist.
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 江山轴类行
                        grid.addLine().addItem(col10, col11).setTable(true); // 轴数,单重
                        grid.addLine().addItem(col12, col13).setTable(true); // 长度,数量
                    }
                } else {
                    // On desktop the remark line of a row is shown only when its Remark_ is not
                    // empty. On phone this rule is not set, so the line is not hidden this way.
                    grid.setBeforeOutput((line) -> line
                            .setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    ArrayList<AbstractField> items = new ArrayList<>();
                    items.add(col14);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Desktop column layout comes from the stored grid configuration under the
                    // "modify" key. col14 is passed as an extra item, and the last argument says
                    // whether the layout can be edited (draft only).
                    gcm.loadFromMongo(getTranBAUrl("modify"), items, status == 0);
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet ds) {
                // Add, import and scan buttons appear only for drafts, and only when the passport
                // allows appending. "Update stock" below is added whatever the status.
                if (status == 0) {// 在修改状态下可用
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
                    boolean isOrderToBA = BAOrderPicking.isOn(this); // 是否从订单导入领料单
                    if (ps.isAppend()) {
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
                            // When no process matches procCode in the cache, the code itself is
                            // used as the display name.
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            String tbNo = dataOut().head().getString("TBNo_");
                            // tbNo, procCode and procName are placed into single-quoted JavaScript
                            // arguments without escaping.
                            footer.addButton(Lang.as("扫一扫"), String.format("javascript:scanQrcode('%s','%s','%s');", tbNo, procCode, procName));
                        }
                    }
                }
                footer.addButton(Lang.as("更新库存"), getTranBAUrl("updateStock"));
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");
                // Status 2 is the state in which workflow approval buttons are offered. They use
                // the flowIt and tbNo request parameters, not the document head.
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
                double totalNum = 0;
                // A loop over every row. An empty body gives a total of 0.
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
                // Status 1 with accounting input rights: if no voucher number is held in
                // "section", a link to the source-records page is offered for the document date.
                // Otherwise the voucher is opened as "<section>-1".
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

                // Plugins get null for the export file and the seller corp, so implementations
                // must accept null for both.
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
                // A draft is registered with the shopping cart under its number and its line
                // count. Any other status removes the entry, so only drafts take items from the
                // cart.
                if (status == 0) {
                    // TBType.BA is cast through Object to reach ITBConfig. The cast is checked
                    // only at run time.
                    shop.write((ITBConfig) (Object) TBType.BA, tbNo, dataOut.size());
                } else {
                    shop.delete((ITBConfig) (Object) TBType.BA, tbNo);
                }

                buff.setValue("deptCode", head.getString("DeptCode_"));
                buff.setValue("deptName", head.getString("DeptName"));
                buff.setValue("status", status);
            }
        };
        build.setFormId(this.getId());
        build.setFormName(Lang.as("领料单"));
        build.setServiceDownload("TAppTranBA.download");
        build.setServiceModify("TAppTranBA_modify");
        build.setServiceUpdateStatus("TAppTranBA.update_status");
        build.setServiceWorkFlowStatus("TAppTranBA.updateFlowH_B");
        // The service names and form id must be set before execute, which builds the page with
        // them.
        build.execute();

        // A hidden approval-remark block. The script reads checkRemark and checkMsg by these ids,
        // so they must stay unchanged.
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

}
