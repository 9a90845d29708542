package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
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
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAH.class);

    public interface Plugin_TFrmTranAH_modify extends Plugin {
        void modify_attachUrl(UISheetUrl sheet,
                              ExportFile export, String tbNo, String status);
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("修改库别调拨单"));

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");

        List<Plugin_TFrmTranAH_modify> pluginsList = PluginFactory
                .getPlugins(this, Plugin_TFrmTranAH_modify.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                this.jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
                // The status is read from the head row and passed to the page scripts, which set
                // up the page and the status image from it.
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // The autosave interval for the current user is given to the client script.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    html.println("initStatusImg(%s);", status);
                });

                this.jspPage.appendContent(html -> {
                    // This block stays hidden until the sign-off action shows it. It posts the
                    // remark to TFrmTranAH.check.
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

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("调拨单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                // The receive/dispatch category field is shown only when the customer plugin is
                // enabled.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    CodeNameField rdCodeField = new CodeNameField(search, Lang.as("收发类别"), "RDCode_");
                    rdCodeField.setNameField("RDName_");
                    rdCodeField.setDialog("showReceiveDispatchDialog");
                }

                new StringField(search, Lang.as("调出仓别"), "SrcWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, Lang.as("调入仓别"), "TarWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, Lang.as("终点仓"), "EndWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                // Transfer state is read-only here: 0 normal, 1 in transit, 2 arrived.
                new OptionField(search, Lang.as("调拨状态"), "WayStatus_")
                        .put("0", Lang.as("普通")).put("1", Lang.as("在途"))
                        .put("2", Lang.as("到货")).setReadonly(true);

                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            }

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
                // The package-count column can be edited only in draft and only when package-count
                // input is enabled for the corp. The quantity column below depends on draft status
                // alone.
                col5.setReadonly(status != 0 || !showNum1);
                DoubleField col11 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 0);
                DoubleField col6 = new DoubleField(grid, Lang.as("调入数量"), "Num_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);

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
                opera2.createUrl((record, url) -> {
                    // The link targets the element id tr<recNo>_1, so it depends on the grid
                    // naming the second line of each row that way, with the record number of the
                    // row being drawn.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                {
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                    col12.setReadonly(status != 0);
                    // The remark line spans every master-line column except the first, blank one.
                    // The count is read after all master fields are added, so adding a master
                    // column above keeps the remark row full width with no change here.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                OperaField fdScan = null;
                if (isPartSecurityMenu) {
                    fdScan = new OperaField(grid);
                    fdScan.setField("opera3");
                    fdScan.setValue(Lang.as("扫描"));
                    fdScan.setShortName("");
                    fdScan.createUrl((record, url) -> {
                        url.setSite("javascript:scanSecurityCode('TFrmTranAH.securityCode','%s','%s','%s','','%s','%s')",
                                record.getString("TBNo_"),
                                record.getString("It_"), status,
                                record.getString("PartCode_"),
                                record.getString("SrcCWCode_"));
                    });
                }

                if (TFrmTranAH.this.getClient().isPhone()) {
                    if (status == 0) {
                        // On phones the header line holds the delete and scan actions only in
                        // draft. fdScan is null when the security-code menu is off and is passed
                        // as is.
                        grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }

                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col11).setTable(true);
                    col5.createText((record, html) -> {
                        // On phones the quantity cells become plain inputs whose value is written
                        // into single-quoted attributes, so each value goes through escapeAttr
                        // first; a quote left in a value would end the attribute early and break
                        // the row.
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col5.getField(), escapeAttr(record.getString(col5.getField())));
                    });
                    col6.createText((record, html) -> {
                        // The data-num_ attribute carries the line number, package rate and remark
                        // as JSON. JSON holds double quotes and the remark may hold single quotes,
                        // so the whole string is escaped before it sits inside the single-quoted
                        // attribute.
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
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col0);
                    items.add(col9);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Column layout is loaded under the key "TFrmTranAH.modify". The last argument
                    // is true only when the dataset has rows. Only the part code and lot number
                    // columns are passed as the managed items.
                    gcm.loadFromMongo(TFrmTranAH.class.getSimpleName() + "." + "modify", items, grid.dataSet().size() > 0);

                    // On desktop the second, remark line is shown only for rows whose Remark_ is
                    // not empty. Rows with no remark show no empty extra line, and the row's
                    // remark button can still switch it on.
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // Add and scan buttons appear only for drafts, and only for users allowed to
                // append. The scan button is added on phones only.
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
                // flowIt comes straight from the request and may be null. It is passed through to
                // the workflow buttons unchanged.
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAH.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护库别调拨单"));
            }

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

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut().head().getString("TBNo_");
                // Import and maintenance links are offered only while the document is a draft.
                // Once it leaves status 0 these actions are hidden.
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
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("安全库存预警导入"));
                        url.setSite("TSchSafeStock");
                        // The safe-stock screen opens in a new tab and is given the document type
                        // and the return page, so its results can be sent back to this modify
                        // page.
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
                        UrlRecord url = section2.addUrl();
                        url.setName(Lang.as("增加批号商品"));
                        url.setSite("TFrmTranAH.importLotNo");
                        url.putParam("tbNo", tbNo);
                    }
                }
                UISheetUrl section3 = new UISheetUrl(toolbar);
                var srcWHCode = dataOut.head().getString("SrcWHCode_");
                var tarWHCode = dataOut.head().getString("TarWHCode_");
                try {
                    // The outbound request link appears for status 1 or 3, and the inbound link
                    // for status 1 or 4, and each only when its own warehouse passes the check. A
                    // failed check is logged and leaves the links added so far in place, so the
                    // rest of the toolbar still renders.
                    if ((status == 1 || status == 3) && DitengCommon.checkCwCodeRepair(this, srcWHCode)) {
                        UrlRecord url = section3.addUrl();
                        url.setName(Lang.as("查看出库申请单"));
                        url.setSite("TFrmTranAH.searchOW");
                    }
                    if ((status == 1 || status == 4) && DitengCommon.checkCwCodeRepair(this, tarWHCode)) {
                        UrlRecord url = section3.addUrl();
                        url.setName(Lang.as("查看入库申请单"));
                        url.setSite("TFrmTranAH.searchIW");
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                // Status 2 is the sign-off state. Here the sign-off history link is shown, and
                // initBottom adds the workflow buttons for the same status.
                if (status == 2) {
                    UrlRecord url = section3.addUrl();
                    url.setName(Lang.as("查看签核记录"));
                    url.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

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

            @Override
            public void initPrintReport(UISheetUrl section, DataRow headOut, String tbNo, ExportFile export) {
                String status = headOut.getString("Status_");
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("打印调拨单"));
                url.setSite("TFrmTranAH.sendPrint");
                url.putParam("tbNo", tbNo);

                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());

                // tbNo is put a second time with the same value. That value was already set above.
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranAH");
                url.putParam("printClassName", "TRptTranAH");

                // Each enabled plugin can add extra print or export links for this document after
                // the standard print link.
                pluginsList.forEach(plugin -> plugin.modify_attachUrl(section, export, tbNo, status));
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow dataRow = dataOut.head();
                // The source warehouse is kept in the buffer so that later product selection can
                // use it.
                buff.setValue("srcWHCode", dataRow.getString("SrcWHCode_"));

                var tbNo = dataRow.getString("TBNo_");
                var status = dataRow.getInt("Status_");
                var shop = Application.getBean(this, ShoppingImpl.class);
                // The shopping record is written only while the document is a draft (status 0),
                // with the current number of detail rows. Any other status removes it, so a
                // document that has left draft no longer shows as a cart.
                if (status == 0) {
                    shop.write(TBType.AH, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AH, tbNo);
                }
            }
        };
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
}
