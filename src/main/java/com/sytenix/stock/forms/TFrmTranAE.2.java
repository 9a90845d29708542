package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.CorpConfig;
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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.entity.CollectorProjectEntity;
import site.diteng.common.pur.utils.CollectorUtils;
import site.diteng.common.stock.entity.TWHControl;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    @Override
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 表头
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        ReportOptions report = new ReportOptions(this);
        // Price visibility and body-warehouse control are read once here and captured by the
        // anonymous builder below. Both the head and the body use the same values.
        UserPriceControlEnum showInUP = report.getShowInUP();
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        var build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
                // The document status is handed to the page script so client-side editing follows
                // the same draft/non-draft rule as the server.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // The user's auto-save interval is passed to the script that handles periodic
                    // saving.
                    html.println("initTran('%s');",TranAutoSave.getSecond(this));
                });
                // This hidden block is the dialog for entering a sign-off remark. Its button
                // submits to TFrmTranAE.check, the same action the workflow buttons in the footer
                // use.
                jspPage.appendContent(html -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAE.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("盘点单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new CodeNameField(search, Lang.as("部门名称"), "DeptCode_").setNameField("DeptName").setReadonly(true);
                new StringField(search, Lang.as("存储仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog())
                        .setReadonly(true);
                // The document total is only added to the header when the user may see prices.
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
                }
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // Phones get a card layout built from VuiChunk blocks instead of grid columns. The
                // desktop branch below builds the grid columns and the remark line.
                if (TFrmTranAE.this.getClient().isPhone()) {
                    DataSet dataOut = grid.dataSet();
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    // SSR 规则 310101
                    var block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The first argument is an empty label, so the part description and spec fill
                    // the slot without a caption.
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                    // The content and delete links are only rendered while the document is a draft
                    // (status 0). Other states show the card read-only.
                    if (status == 0) {
                        block.slot2(chunkStyle2.getCustomString("", "opera_", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAE.modifyBody");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));

                            UrlRecord delUrl = new UrlRecord();
                            delUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAE.deleteBody',%s)",
                                    dataOut.getInt("It_")));

                            return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">内容</a>"
                                    + " <a href=\"%s\">删除</a>", url.getUrl(), delUrl.getUrl());
                        }));
                    }

                    // SSR 规则 3201
                    var block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    block1.slot1(chunkStyle2.getCustomString(Lang.as("账面库存"), "CurStock_",
                            () -> "" + dataOut.getDouble("CurStock_", -2)));
                    block1.slot2(chunkStyle2.getCustomString(Lang.as("实际库存"), "NewStock_",
                            () -> "" + dataOut.getDouble("NewStock_", -2)));

                    // SSR 规则 3201
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getString(Lang.as("批号"), "LotNo_"));
                    block2.slot1(chunkStyle2.getCustomString(Lang.as("盈亏数量"), "Num_",
                            () -> "" + dataOut.getDouble("Num_", -2)));
                    block2.slot2(chunkStyle2.getCustomString(Lang.as("成本单价"), "OriUP_",
                            () -> "" + dataOut.getDouble("OriUP_", -2)));

                    // SSR 规则 2201
                    var block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getCustomString(Lang.as("成本金额"), "OriAmount_",
                            () -> "" + dataOut.getDouble("OriAmount_", -2)));
                    // When the default storage location is shown, it takes the second slot.
                    // ratio(1, 2) then gives it twice the width of the cost amount.
                    if (CorpConfig.showPartDefaultCW(this)) {
                        block3.slot1(chunkStyle.getString(Lang.as("储位"), "DefaultCW_"));
                        block3.ratio(1, 2);
                    }

                    // The rows are already rendered by the chunk above. The grid is given an empty
                    // DataSet so it outputs no rows of its own on top of the cards.
                    grid.setDataSet(new DataSet());
                } else {
                    StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                    it.setAlign("center");
                    StringField col11 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    StringField col9 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
                    col9.setReadonly(status != 0);
                    new StringField(grid, "UseLotNo", "UseLotNo");
                    StringField col10 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
                    col10.setReadonly(status != 0);
                    StringField col3 = null;
                    if (cwctrl) {
                        // 仓别
                        if (!jspPage.getForm().getClient().isPhone()) {
                            col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                            col3.setOnclick("selectCWCode(this)");
                            // PartCode_ is added to the editor's data fields so the warehouse
                            // picker and onGridEdit can see which part the row holds.
                            col3.getEditor().getDataField().add("PartCode_");
                            col3.getEditor().setOnUpdate("onGridEdit()");
                            boolean readonly = false;
                            // 仅明细仓模式且单据为草稿时仓别可编辑
                            if (TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0) {
                                readonly = true;
                            }
                            col3.setReadonly(!readonly);
                        }
                    }

                    DoubleField col4 = new DoubleField(grid, Lang.as("账面库存"), "CurStock_", 4);
                    col4.setReadonly(true);
                    DoubleField col5 = new DoubleField(grid, Lang.as("实际库存"), "NewStock_", 4);
                    col5.getEditor().setOnUpdate("onGridEdit()");
                    col5.setReadonly(status != 0);
                    new DoubleField(grid, Lang.as("盈亏数量"), "Num_", 4);
                    DoubleField col7 = new DoubleField(grid, Lang.as("成本单价"), "OriUP_", 4);
                    col7.getEditor().setOnUpdate("onGridEdit()");
                    // Cost price is editable only on a draft and only for users with read-write
                    // price rights. All other users see it read-only.
                    col7.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
                    DoubleField col8 = new DoubleField(grid, Lang.as("成本金额"), "OriAmount_", 4);
                    // With prices hidden, the price and amount columns stay in the grid so the row
                    // data and totals are kept, but their width is set to zero so nothing shows.
                    if (showInUP == UserPriceControlEnum.upHide) {
                        col7.setWidth(0);
                        col8.setWidth(0);
                    }
                    OperaField opera = new OperaField(grid);
                    opera.setField("oprea1").setName(Lang.as("查看"));
                    opera.setWidth(3);
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAE.modifyBody");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                    });
                    // The delete column is attached to the grid only for drafts. The method
                    // returns null rather than handing fdDelete back.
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
                        // Uses the record's recNo to target the id "tr<recNo>_1", which is the
                        // remark line of that same row. The note line can then be toggled on the
                        // client even when it starts hidden.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    var line1 = grid.getLine(1);
                    // An empty, unlabeled first cell on the second line pushes the remark under
                    // the data columns instead of under the row number.
                    new StringField(line1, "", "").createText((record, html) -> {
                    });
                    var col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                    col12.setReadonly(status != 0);
                    // The remark cell spans every master-line column except the one taken by the
                    // empty placeholder. For example, 14 master fields give a colspan of 13.
                    // Adding or removing master columns changes this automatically.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    OperaField opera3 = new OperaField(grid);
                    opera3.setField("opera3").setValue(Lang.as("复制"));
                    opera3.setName(Lang.as("操作")).setShortName("");
                    opera3.createText((record, html) -> {
                        // Only lot-tracked items (UseLotNo true) get a working copy link, since
                        // copying a line is how another lot of the same part is added. Other rows
                        // show plain text.
                        if (record.getBoolean("UseLotNo")) {
                            html.print("<a href=\"TFrmTranAE.copyBody?tbNo=%s&it=%s\">复制</a>",
                                    record.getString("TBNo_"), record.getString("It_"));
                        } else {
                            html.print(Lang.as("复制"));
                        }
                    });
                    // A remark line starts visible only when Remark_ is non-empty. Empty remarks
                    // stay hidden until the row's note link toggles them.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals((line.dataSet().getString("Remark_"))));
                    });

                    // 表格自定义设置会覆盖下列默认字段顺序
                    List<AbstractField> item = new ArrayList<>();
                    item.add(opera3);
                    item.add(col9);
                    item.add(col11);
                    // 是否显示默认仓库
                    if (!CorpConfig.showPartDefaultCW(this)) {
                        item.add(col10);
                    }
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The third argument tells the column manager whether the body has rows.
                    gcm.loadFromMongo("TFrmTranAE.modify", item, grid.dataSet().size() > 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // Add and scan buttons appear only on drafts, and only for users with append
                // rights on this permission.
                if (status == 0) {
                    var ps = new PassportRecord(this, "stock.tran.ha");
                    if (ps.isAppend()) {
                        footer.addButton(Lang.as("增加"), "TFrmTranAE.selectProduct");
                        footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
                    }
                }
                var tbNo = dataOut().head().getString("TBNo_");
                // 带入工作流相关配置
                var flowIt = getRequest().getParameter("flowIt");
                // Workflow buttons are added only in status 2. The flowIt request parameter
                // identifies which workflow step is being shown.
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAE.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("盈亏数量 = 实际库存 - 账面库存"));
                section1.addLine("");
                section1.addLine("");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0.0, totalAmount = 0.0;
                // The cursor is reset to the first record before summing, because the body may
                // already have been iterated. An empty body gives totals of 0.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                    totalAmount += dataOut.getDouble("OriAmount_");
                }

                new StrongItem(section).setName(Lang.as("盈亏数量")).setValue(totalNum).setId("totalNum");
                new StrongItem(section).setName(Lang.as("成本金额")).setValue(totalAmount).setId("totalAmount");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut.head().getString("TBNo_");
                var section3 = new UISheetUrl(toolbar);
                if (status == 0) {
                    var url1 = section3.addUrl();                   // 从历史盘点单添加
                    url1.setName(Lang.as("从历史盘点单添加"));
                    url1.setSite("TFrmTranAE.searchHistory");

                    // The links that refetch book stock and unit cost only make sense when there
                    // are body rows, so they are skipped when dataOut is at eof.
                    if (!dataOut.eof()) {
                        UrlRecord url3 = section3.addUrl();         // 重取账面库存
                        url3.setName(Lang.as("重取账面库存"));
                        url3.setSite("TFrmTranAE.reGetCurStock");

                        UrlRecord url4 = section3.addUrl();         // 重取成本价
                        url4.setName(Lang.as("更新商品单价"));
                        url4.setSite("TFrmTranAE.reGetOriUP");
                    }

                    UrlRecord url4 = section3.addUrl();             // 导入Excel
                    url4.setSite("TFrmTranAE.importFromExcel");
                    url4.setName(Lang.as("从Excel导入"));
                    url4.putParam("tbNo", tbNo);

                    if (!TFrmTranAE.this.getClient().isPhone()) {
                        UrlRecord url5 = section3.addUrl();     // 表格自定义
                        url5.setName(Lang.as("表格自定义"));
                        url5.setSite("TFrmTranAE.setExecuteCustomGridModify");
                    }

                    UrlRecord url3 = section3.addUrl();                 // 批次导入商品
                    url3.setName(Lang.as("批次导入商品"));
                    url3.setSite("TFrmTranAE.importExcel");

                    UrlRecord url5 = section3.addUrl();         // 增加批号商品
                    url5.setName(Lang.as("增加批号商品")).setSite("TFrmTranAE.importLotNo").putParam("tbNo", tbNo);

                    UrlRecord url6 = section3.addUrl();         // 批号商品Excel导入
                    url6.setName(Lang.as("导入批号商品")).setSite("TFrmTranAE.importLotNoExcel").putParam("tbNo", tbNo);

                    // Builds the collector QR code used for review collection of this stocktake
                    // document. It returns to TFrmTranAE.modify.
                    CollectorUtils.buildCollectorQRCode(this, section3, dataOut,
                            CollectorProjectEntity.CollectorTypeEnum.复核,
                            CollectorProjectEntity.CollectorObjTypeEnum.盘点单,
                            "TFrmTranAE.modify");

                    var urlCollector = section3.addUrl();
                    urlCollector.setName(Lang.as("从采集器导入")).setSite("FrmCollector.collectorProject")
                            .putParam("tbNo", tbNo).putParam("tb", TBType.AE.name())
                            .putParam("leftUrl", "TFrmTranAE.modify");

                }
                // 查看财务凭证
                var ps = new PassportRecord(this, "acc.data.input");
                // Voucher links appear only for status-1 documents and users with execute rights
                // on accounting input. With no voucher number yet, the source-records page for
                // this document and date is linked instead.
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        var tbDate = dataOut.head().getFastDate("TBDate_");
                        var url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.AE.name(), tbNo, tbDate, tbDate);
                        section3.addUrl(url3);
                    } else {
                        var url3 = section3.addUrl();
                        url3.setName(Lang.as("查看会计凭证"));
                        url3.setSite("TFrmAccBook.modify");
                        // The voucher page is opened with the voucher number plus the suffix "-1".
                        // For example, voucher AC001 opens "AC001-1".
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
                var section1 = new UISheetUrl(toolbar);
                // The sign-off record link exists only while the document is in status 2.
                if (status == 2) {
                    var section2 = section1.addUrl();
                    section2.setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url2 = section.addUrl();
                url2.setName(Lang.as("批次导出商品"));
                url2.setSite("TFrmTranAE.exportExcel");
                // The batch export reuses the document's download service and export key, so it
                // exports the same data the form loaded.
                url2.putParam("service", getServiceDownload());
                url2.putParam("exportKey", getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                var url1 = section.addUrl();
                url1.setName(Lang.as("打印盘点单"));
                url1.setSite("TFrmTranAE.sendPrint");
                url1.putParam("service", export.getService());
                url1.putParam("key", export.getKey());
                url1.putParam("tbNo", tbNo);
                // The current status is passed along with the print request. The export class and
                // the print class are named separately.
                url1.putParam("status", head.getString("Status_"));
                url1.putParam("class", "TExportTranAE");
                url1.putParam("printClassName", "TRptTranAE");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                // The document's warehouse is kept in the buffer as cwCode for later pages of the
                // same session.
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                var shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                // Only drafts are kept in the shopping list, recorded with their current row
                // count. Any other status removes the document, so non-drafts cannot be added to.
                if (status == 0) {
                    shop.write(TBType.AE, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AE, tbNo);
                }
            }
        };
        // These service names tie the form to the TAppTranAE services that load, save, change
        // status and drive workflow. They must be set before execute() builds the page.
        build.setFormId("TFrmTranAE");
        build.setFormName(Lang.as("盘点单"));
        build.setServiceDownload("TAppTranAE.download");
        build.setServiceModify("TAppTranAE.modify");
        build.setServiceUpdateStatus("TAppTranAE.update_status");
        build.setServiceWorkFlowStatus("TAppTranAE.updateFlowH_B");
        build.execute();
        return jspPage;
    }

}
