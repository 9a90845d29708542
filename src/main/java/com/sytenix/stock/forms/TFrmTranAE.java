/*
 * Runs the web pages for stock count sheets: a searchable list, an edit page for one sheet with
 * its body lines, several Excel imports, copying from earlier sheets, batch generation, stock
 * check reports and workflow sign-off. Most actions share per-user MemoryBuffer areas keyed by
 * page name. The "TFrmTranAE.modify" area holds the current sheet number in "tbNo" and its
 * warehouse in "cwCode". Each area can also hold a "msg" that the next render of the page shows
 * once and then clears. Actions that change body lines load the whole sheet, then recompute Num_ =
 * NewStock_ - CurStock_ and OriAmount_ = Num_ * OriUP_ on each touched row. They then save the
 * whole sheet back through TranAERecord.modify or the TAppTranAE.modify service. A new sheet is
 * made in order: appendStep1, then the department chooser page, then appendHead, which redirects
 * to modify.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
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
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.entity.CollectorProjectEntity;
import site.diteng.common.pur.utils.CollectorUtils;
import site.diteng.common.stock.entity.TWHControl;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.stock.services.TranAERecord;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.mvc.IMenuBar;
import java.util.HashMap;
import java.util.Map;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingHandle;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DialogField;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIUrl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.pdm.forms.CustomGridPage;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.fields.CustomField;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.pdm.entity.PartinfoEntity;
import cn.cerc.db.other.SumRecord;
import cn.cerc.ui.fields.OptionField;
import java.util.LinkedHashMap;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.sign.TradeServices;

/**
 * 库存盘点单：从购物处理追加商品，查询历史盘点单及其明细，并从历史盘点单复制商品。
 */
/**
 * Form for stock count sheets.
 */
@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {
    /**
     * Injected image settings. batchAppend and stockCheckReport use it for the picker icons placed
     * next to their date, brand, warehouse, product and department inputs.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page. It fills default search values, lets the request and the user buffer
     * override them, and runs the TAppTranAE.search service. The rows are drawn as phone chunks or
     * as a desktop grid. Toolbar links depend on the user's append and output rights, and any
     * pending message is shown once at the end.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库存盘点单"));

        // 按钮
        UIFooter footer = jspPage.getFooter();
        // One permission record for "stock.tran.ha" serves three checks: the add-sheet footer
        // button here, the append-only toolbar links further down, and the export and import
        // links, which need output rights.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        if (ps.isAppend()) {
            // 增加新单据
            footer.addButton(Lang.as("增加单据"), "TFrmTranAE.appendStep1");
        }
        // The buffer is keyed by user and "TFrmTranAE". It holds the search values between visits
        // and the "msg" left by batchImportExcel and batchAppend, which redirect here.
        // Try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            DataRow dataRow = new DataRow();
            // These defaults are set before readAll, so a submitted or buffered value replaces
            // them. With no input, the search covers today only and returns at most 500 records.
            dataRow.setValue("TBNo_", "AE*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            // 手机版默认隐藏查询栏位
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranAE.class.getSimpleName());
            // On a phone the optional search blocks start hidden. On a desktop they use the
            // selectable display mode and a separate "_pc" template id, so the two layouts are
            // built from different templates.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // 商品代码查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品查询"), "PartCode_").autofocus(true),
                    "MaxRecord_"));

            // 盘点单号
            search.addBlock(style.getString(Lang.as("盘点单号"), "TBNo_")).display(0);

            // 日期选择
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);

            // 部门选择
            search.addBlock(style.getCodeName(Lang.as("生产部门"), "DeptCode_",
                    new String[]{DialogConfig.showDepartmentDialog()})).display(display);

            // 开启全部客户功能
            boolean showAllCus = ShowAllCus.isOn(this);
            // The maker filter is offered only when the ShowAllCus user option is on. Without it,
            // no "AppUser_" block is added and that value is never submitted from this form.
            if (showAllCus) {
                // 操作人员
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_",
                        new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            // 状态类型
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            statusMap.display(display);

            // workflowEnabled
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AE.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // Status value "2" is added to the status choices only when workflow is enabled for AE
            // sheets. The option read above uses getHeadOutElseThrow, so if that call returns no
            // head, the exception ends the page instead of treating workflow as off.
            if (workFlowEnabled) {
                statusMap.toMap("2", Lang.as("签核状态"));
            }
            // 来源
            FormStringField typeString = style.getString(Lang.as("来源"), "Type_");
            // The empty key means "all sources". Keys "0" to "4" are in the same order as the five
            // labels in the phone list and the desktop RadioField below, so a stored Type_ of n
            // shows the nth label there.
            typeString.toMap("", Lang.as("所有库存盘点"));
            typeString.toMap("0", Lang.as("停线手动盘点"));
            typeString.toMap("1", Lang.as("在线手动盘点"));
            typeString.toMap("2", Lang.as("自动异常盘点"));
            typeString.toMap("3", Lang.as("云仓管理盘点"));
            typeString.toMap("4", Lang.as("盘点报告生成"));
            search.addBlock(typeString).display(display);
            // Saved form settings are loaded first, strict checking is turned off, and then
            // readAll takes the submitted values into dataRow. The order matters because dataRow
            // is the object passed to the search service next.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // If the search fails, the page returns with just the message, so no grid or toolbar
            // links are built for a failed query.
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // A phone gets card-style chunks built on the same dataOut, and a desktop gets the
            // DataGrid. Both read the same field names from the service result.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getIt());
                // The link supplier runs once per rendered row and reads TBNo_ from the current
                // dataOut row. Each card therefore links to its own sheet in TFrmTranAE.modify.
                block5.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAE.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("盘点日期"), "TBDate_"));
                List<String> list = new ArrayList<>();
                list.add(Lang.as("停线手动盘点"));
                list.add(Lang.as("在线手动盘点"));
                list.add(Lang.as("自动异常盘点"));
                list.add(Lang.as("云仓管理盘点"));
                list.add(Lang.as("盘点报告生成"));
                block1.slot1(chunkStyle.getNumber(Lang.as("来源"), "Type_").toList(list));
                block1.slot2(chunkStyle.getString(Lang.as("部门名称"), "DeptName"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("仓别"), "WHCode_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "TOriAmount_", () -> {
                    return "" + dataOut.getDouble("TOriAmount_", -2);
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("印数"), "PrintTimes_", () -> {
                    return "" + dataOut.getDouble("PrintTimes_", -2);
                }));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // 定义栏位
                new ItField(grid);

                // 盘点单号
                TBNoField col1 = new TBNoField(grid, Lang.as("盘点单号"), "TBNo_", "Status_");
                // Each sheet number links to the edit page, passing the number as "tbNo". The
                // modify page keeps it in its buffer for later body actions.
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAE.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 日期
                new DateField(grid, Lang.as("盘点日期"), "TBDate_");

                // 来源
                RadioField col3 = new RadioField(grid, Lang.as("来源"), "Type_", 6);
                // The labels are added in code order 0 to 4, matching the search map above, so
                // Type_ 2 shows the third label.
                col3.add(Lang.as("停线手动盘点"), Lang.as("在线手动盘点"), Lang.as("自动异常盘点"), Lang.as("云仓管理盘点"), Lang.as("盘点报告生成"));

                new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);

                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);

                // 更新时间
                DateTimeField col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // 制单人员
                UserField col9 = new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName");

                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                // The first cell of each sub-line is a blank filler. The real value sits in cell
                // 1, which gets its column span after the grid is built.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                // 第三行
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                // 隐藏字段
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);

                // 设置读取表格配置
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument is true only when the search returned rows, so the layout is
                // applied with that knowledge of whether there is data.
                gcm.loadFromMongo("TFrmTranAE", items, grid.dataSet().size() > 0);

                // Runs before each line is output. A line whose fields mention Remark_ is shown
                // only when the remark is non-empty; any other line is shown only when CheckRecord
                // is non-empty. So empty remark and progress rows stay hidden.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // 设置栏位所占比例
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // The toolbar has help text, links for customising the grid and for append-only tasks,
            // and, with output rights, export and import links.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("库存盘点单"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Grid customisation is offered only on desktop, since the phone view uses chunks and
            // not the managed grid.
            if (!getClient().isPhone()) {
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAE.setExecuteCustomGrid");
            }
            // Batch generation, the stock adjustment page and the stock check report all need
            // append rights, like the add-sheet button.
            if (ps.isAppend()) {
                UrlRecord url;
                url = section2.addUrl();
                url.setName(Lang.as("批次生成盘点单"));
                url.setSite("TFrmTranAE.batchAppendStep1");
                url = section2.addUrl();
                url.setName(Lang.as("库存盘点调整"));
                url.setSite("TFrmTranHA");
                url = section2.addUrl();
                url.setName(Lang.as("盘点报告单"));
                url.setSite("TFrmTranAE.stockCheckReport");
            }
            // Both export links carry the search service id and its export key, so the export
            // actions can refer back to this query. The export link uses the "TFrmTranAE" template
            // and batch export uses the batch template.
            if (ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url;
                url = section3.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("TFrmTranAE.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                url = section3.addUrl();
                url.setName(Lang.as("批次导出XLS"));
                url.setSite("TFrmTranAE.batchExport");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                UISheetUrl section4 = new UISheetUrl(toolbar);
                section4.setCaption(Lang.as("导入数据"));
                url = section4.addUrl();
                url.setName(Lang.as("批次导入XLS"));
                url.setSite("TFrmTranAE.batchImportExcel");
            }

            // 消息堆栈
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 用以导出excel
    public IPage export() throws WorkingException {
        // Hands the export to the Excel export queue with the list template id and this action as
        // its source. The service and export key come from the request built in execute.
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.export");
    }

    // 批次导出excel
    public IPage batchExport() throws WorkingException {
        // Same queue as export but with the batch action id, so the exported file follows the
        // batch layout that batchImportExcel later reads back.
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.batchExport");
    }

    /**
     * Builds the edit page for one sheet through an anonymous CustomModifyDocument. The services
     * are set at the end, and build.execute() then calls the hooks below to fill the script, head
     * fields, body grid, footer, totals, links, export, print and buffer.
     */
    @Override
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 表头
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        // The user's price visibility decides the price fields. upHide removes or zero-widths
        // price and amount fields, upReadWrite lets the draft unit price be edited, and any other
        // value shows prices read-only.
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        // When the body-level warehouse option is on, the desktop body grid gets an editable or
        // read-only CWCode_ column. saveData also copies CWCode_ from posted rows only under this
        // option.
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        var build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');",TranAutoSave.getSecond(this));
                });
                // Adds a hidden dialog holding a sign-off remark input and a confirm button that
                // submits to TFrmTranAE.check. The workflow button shown for status 2 opens it.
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
                // The status is kept as a hidden head field so the page and its script still carry
                // it even though it is not displayed.
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("盘点单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new CodeNameField(search, Lang.as("部门名称"), "DeptCode_").setNameField("DeptName").setReadonly(true);
                new StringField(search, Lang.as("存储仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog())
                        .setReadonly(true);
                // The sheet total amount is left out completely when prices are hidden from this
                // user.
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
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                    // The content and delete links appear only while the sheet is a draft (status
                    // 0). Delete goes through the deleteAlter script to TFrmTranAE.deleteBody with
                    // the row's It_.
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
                    // The storage position slot is added only when the company shows default
                    // positions. The block's ratio changes only then, so the amount fills the row
                    // otherwise.
                    if (CorpConfig.showPartDefaultCW(this)) {
                        block3.slot1(chunkStyle.getString(Lang.as("储位"), "DefaultCW_"));
                        block3.ratio(1, 2);
                    }

                    // Replacing the grid's data with an empty DataSet after the chunk is built
                    // stops the desktop grid from printing the same rows again on a phone.
                    grid.setDataSet(new DataSet());
                } else {
                    StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                    it.setAlign("center");
                    StringField col11 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    StringField col9 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
                    // Lot number, storage position, actual stock and remark are editable only in a
                    // draft. Any other status makes them read-only.
                    col9.setReadonly(status != 0);
                    // UseLotNo is added as a column so each row's flag is available to the copy
                    // column, which shows a copy link only for lot-tracked goods.
                    new StringField(grid, "UseLotNo", "UseLotNo");
                    StringField col10 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
                    col10.setReadonly(status != 0);
                    StringField col3 = null;
                    if (cwctrl) {
                        // 仓别
                        if (!jspPage.getForm().getClient().isPhone()) {
                            col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                            col3.setOnclick("selectCWCode(this)");
                            col3.getEditor().getDataField().add("PartCode_");
                            col3.getEditor().setOnUpdate("onGridEdit()");
                            // The flag ends up true only when warehouse control is at body level
                            // and the sheet is a draft. It is negated at the next setReadonly, so
                            // in that case the column is editable; otherwise it is read-only.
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
                    // A change to actual stock calls onGridEdit in the page script. Editing is
                    // allowed only for drafts.
                    DoubleField col5 = new DoubleField(grid, Lang.as("实际库存"), "NewStock_", 4);
                    col5.getEditor().setOnUpdate("onGridEdit()");
                    col5.setReadonly(status != 0);
                    new DoubleField(grid, Lang.as("盈亏数量"), "Num_", 4);
                    DoubleField col7 = new DoubleField(grid, Lang.as("成本单价"), "OriUP_", 4);
                    col7.getEditor().setOnUpdate("onGridEdit()");
                    // Unit price is editable only in a draft and only for a user with read-write
                    // price rights. Either condition alone keeps it read-only.
                    col7.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
                    DoubleField col8 = new DoubleField(grid, Lang.as("成本金额"), "OriAmount_", 4);
                    // With prices hidden, the unit price and amount columns stay in the grid but
                    // get width 0, so the fields exist while nothing shows.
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
                    // The delete column passed in by the document builder is added only for
                    // drafts.
                    if (status == 0) {
                        grid.addComponent(fdDelete);
                    }

                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("备注"));
                    opera2.setName(Lang.as("备注"));
                    opera2.setShortName("");
                    // The remark link toggles the element "tr<recNo>_1", which is the remark
                    // sub-line of the same row. For the third row that is "tr3_1".
                    opera2.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    var line1 = grid.getLine(1);
                    // An empty text cell fills the first column of the remark sub-line, so the
                    // remark lands in cell 1 and can span the rest.
                    new StringField(line1, "", "").createText((record, html) -> {
                    });
                    var col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                    col12.setReadonly(status != 0);
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    OperaField opera3 = new OperaField(grid);
                    opera3.setField("opera3").setValue(Lang.as("复制"));
                    opera3.setName(Lang.as("操作")).setShortName("");
                    // Rows flagged UseLotNo get a link to TFrmTranAE.copyBody with the sheet
                    // number and line number. Other rows show the same word as plain text.
                    opera3.createText((record, html) -> {
                        if (record.getBoolean("UseLotNo")) {
                            html.print("<a href=\"TFrmTranAE.copyBody?tbNo=%s&it=%s\">复制</a>",
                                    record.getString("TBNo_"), record.getString("It_"));
                        } else {
                            html.print(Lang.as("复制"));
                        }
                    });
                    // The remark sub-line is shown only when Remark_ is non-empty, so rows without
                    // remarks take one line.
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
                    gcm.loadFromMongo("TFrmTranAE.modify", item, grid.dataSet().size() > 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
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
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAE.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                var section1 = new UISheetHelp(toolbar);
                // States the rule every body edit path follows: profit or loss quantity equals
                // actual stock minus book stock.
                section1.addLine(Lang.as("盈亏数量 = 实际库存 - 账面库存"));
                section1.addLine("");
                section1.addLine("");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0.0, totalAmount = 0.0;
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

                    // The re-fetch book stock and update unit price links are added only when
                    // dataOut.eof() is false at this point.
                    if (!dataOut.eof()) {
                        UrlRecord url3 = section3.addUrl();         // 重取账面库存
                        url3.setName(Lang.as("重取账面库存"));
                        url3.setSite("TFrmTranAE.reGetCurStock");

                        UrlRecord url4 = section3.addUrl();         // 重取成本价
                        url4.setName(Lang.as("更新商品单价"));
                        url4.setSite("TFrmTranAE.reGetOriUP");
                    }

                    // The Excel import link carries the sheet number. importFromExcel puts it in a
                    // hidden field and only accepts a sheet with no body rows.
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

                    // Adds a collector QR code for the review type on count sheets, with the
                    // modify page as its return target.
                    CollectorUtils.buildCollectorQRCode(this, section3, dataOut,
                            CollectorProjectEntity.CollectorTypeEnum.复核,
                            CollectorProjectEntity.CollectorObjTypeEnum.盘点单,
                            "TFrmTranAE.modify");

                    // The collector import link passes the sheet number, the AE type and the page
                    // to return to.
                    var urlCollector = section3.addUrl();
                    urlCollector.setName(Lang.as("从采集器导入")).setSite("FrmCollector.collectorProject")
                            .putParam("tbNo", tbNo).putParam("tb", TBType.AE.name())
                            .putParam("leftUrl", "TFrmTranAE.modify");

                }
                // 查看财务凭证
                var ps = new PassportRecord(this, "acc.data.input");
                // Accounting links need a confirmed sheet (status 1) and rights to
                // "acc.data.input". With no voucher number, the link goes to source records for
                // the sheet date. Otherwise it opens voucher "<accNo>-1", so accNo "V9" opens
                // "V9-1".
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
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
                var section1 = new UISheetUrl(toolbar);
                // Sign-off history is offered only for status 2. The link calls showFlowRecord in
                // the page script with the sheet number.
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
                url1.putParam("status", head.getString("Status_"));
                url1.putParam("class", "TExportTranAE");
                url1.putParam("printClassName", "TRptTranAE");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                var shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.AE, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AE, tbNo);
                }
            }
        };
        // The form id, name and the download, modify, status and workflow service names must be
        // set before execute, because execute uses them to load and save the sheet.
        build.setFormId("TFrmTranAE");
        build.setFormName(Lang.as("盘点单"));
        build.setServiceDownload("TAppTranAE.download");
        build.setServiceModify("TAppTranAE.modify");
        build.setServiceUpdateStatus("TAppTranAE.update_status");
        build.setServiceWorkFlowStatus("TAppTranAE.updateFlowH_B");
        build.execute();
        return jspPage;
    }

    /**
     * Shows a single upload form and acts on which button was pressed. Download template returns
     * the template, import adds the file's rows to an empty sheet through excelAppend and
     * redirects, and any other request just shows the form.
     */
    public IPage importFromExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("从Excel导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("注：导入盘点单一次不能超过1000笔，导入单据必须为空白单据！"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // The sheet number travels as a hidden field from the link's tbNo parameter, so after
        // upload it is read back from the import head.
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAE.importFromExcel");
            imp.init(this); // 必须进行初始化
            // The template button ends the request after writing the template, which is why null
            // is returned instead of a page.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            imp.setTemplateId("TFrmTranAE.importFromExcel");
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            // No file record means no file was chosen, so the form is shown again with a prompt.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            // Only the current file record is read. A failure in excelAppend throws, and the
            // generic handler below shows its message.
            DataSet data = imp.readFileData(dataSet.current());
            excelAppend(data, tbNo);
            return new RedirectPage(this, "TFrmTranAE.modify");
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err
                            .getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Adds imported rows to a sheet that must have no body yet. Each part is looked up with
     * SelectProduct for its warehouse. Repeated parts add to one row. Num_ and OriAmount_ are
     * recomputed on each touched row, and the sheet is saved once at the end.
     */
    private void excelAppend(DataSet dataSet, String tbNo) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            try (TranAERecord obj = new TranAERecord(this)) {
                // 获取对应单据
                DataSet dataAE = obj.open(tbNo);
                // Refuses any sheet that already has lines, so an import never mixes with existing
                // counts.
                if (!dataAE.eof()) {
                    throw new WorkingException(String.format(Lang.as("单据 %s 已存在商品，不允许导入！"), tbNo));
                }
                // 取出库别编号备用
                String WHCode = dataAE.head().getString("WHCode_");
                dataSet.first();
                while (dataSet.fetch()) {
                    // 取出数据
                    String partCode = dataSet.getString("PartCode_");
                    double newStock = dataSet.getDouble("NewStock_");
                    // 根据商品编号拉回其它资料
                    DataRow headIn = new DataRow();
                    headIn.setValue("PartCode_", partCode);
                    headIn.setValue("TB_", TBType.AE.name());
                    headIn.setValue("CWCode_", WHCode);
                    // A failed lookup, or one that finds no product, throws before modify is
                    // reached, so nothing from this file is saved.
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
                    }
                    // A repeated part code adds to the existing actual stock. Rows of 4 and 3 for
                    // the same part give NewStock_ 7.
                    if (dataAE.locate("PartCode_", partCode)) {
                        // 商品重复时累加实际库存
                        dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + newStock);
                    } else {
                        dataAE.append();
                        // Copies product fields, mapping the lookup's Code_ to PartCode_ and
                        // Stock_ to CurStock_, so the book stock comes from the warehouse lookup.
                        dataAE.copyRecord(data.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_",
                                        "Remark_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_",
                                        "Remark_"});
                        // It_ is set to the row's position after append, so new lines are numbered
                        // 1, 2, 3 in the order they are added.
                        dataAE.setValue("It_", dataAE.recNo());
                        dataAE.setValue("CostUP_", 0);
                        dataAE.setValue("SpareNum_", 0);
                        dataAE.setValue("NewStock_", newStock);
                        dataAE.setValue("CWCode_", WHCode);
                        // Remark_ was copied from the product above and is overwritten here with
                        // the Excel remark, even when that remark is empty.
                        dataAE.setValue("Remark_", dataSet.getString("Remark_"));
                        dataAE.setValue("Final_", false);
                    }
                    // Recomputed for new and repeated rows alike. With CurStock_ 10, NewStock_ 7
                    // and OriUP_ 2, Num_ is -3 and OriAmount_ is -6.
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                }
                // On success the message goes to the modify buffer for the redirect, and the
                // shopping count is updated to the new row total.
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("添加成功！"));
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
                }
            }
        }
    }

    /**
     * Handles an AJAX save from the edit page. It merges posted head and row values into the sheet
     * as the server holds it, saves through TAppTranAE.modify, and prints a ResultMessage. It
     * returns null because the response has already been written.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 取出提交的数据
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted "data" is parsed as DataSet JSON with a head holding TBNo_ and the edited
        // body rows.
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty sheet number stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 取明细
            LocalService svr1 = new LocalService(this, "TAppTranAE.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the loaded head, so edited head fields are saved
            // together with the body.
            dataOut.head().copyValues(dataSet.head());
            // 是否启用单身仓别
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Only these fields are copied from each posted row. Product description, unit and
            // other server-side columns cannot be changed through this call.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays
                    .asList("It_", "CurStock_", "NewStock_", "Num_",
                            "OriUP_", "OriAmount_", "Remark_", "LotNo_", "DefaultCW_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // One non-numeric actual stock stops the whole save and reports that row's
                // sequence number, so nothing is partly saved.
                if (Utils.isNotNumeric(dataSet.getString("NewStock_"))) {
                    rm.setMessage(String.format(Lang.as(
                            "序%s【实际库存】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Rows are matched by It_. A posted It_ that is not on the server aborts the save
                // with a message.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                    // CWCode_ is taken only when the body warehouse option is on and the posted
                    // rows have that field.
                    if (cwctrl) {
                        if (dataSet.fields().exists("CWCode_")) {
                            dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                        }
                    }
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // The merged sheet is saved in one call, and the result and message go into the
            // ResultMessage.
            ServiceSign svr = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The buffer warehouse is refreshed from the saved head, whether or not the save
            // succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    /**
     * Deletes one body line for an AJAX caller. It reloads the sheet, removes the row whose It_
     * matches the "it" parameter and saves the whole sheet back. If no row matches, the sheet is
     * saved unchanged.
     */
    public void deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // The sheet number comes through jspPage.getValue with the modify buffer, which is the
            // same area the edit page fills.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载最新的单身记录
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();
            String it = this.getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            ServiceSign svr2 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    /**
     * Queues the body export under the modify template. The initExportFile link supplies the
     * service and key.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAE.modify", "TFrmTranAE.exportExcel");
    }

    /**
     * Updates lines of the current sheet from Excel. Each uploaded file record is read and sent to
     * TAppTranAE.importModify through excelModify. When all succeed, the page redirects to the
     * edit page with a success message.
     */
    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改库存盘点单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("注：导入盘点单一次不能超过1000笔"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAE.importExcel");
            imp.init(this);
            // The import head holds the button flags, so the template download and show-form
            // branches work as in importFromExcel.
            DataRow headIn = imp.dataSet().head();
            if ("true".equals(headIn.getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if (!"true".equals(headIn.getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                // The target sheet is the one in the modify buffer, not a request field, so it is
                // the sheet last opened for editing.
                String tbNo = jspPage.getValue(buff, "tbNo");
                // 取excel
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    this.excelModify(dataSet, tbNo);
                }
                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1,
                            err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Replaces &, <, >, double quote and single quote with HTML entities so messages can be placed
     * in page markup. A null input turns into "null" through String.valueOf, and "a<b" becomes
     * "a&lt;b".
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Imports a file from batch export that can touch many sheets. Each row names its own TBNo_
     * and is sent on its own to TAppTranAE.UpdateStock. The first failure throws, and rows before
     * it have already been sent.
     */
    public IPage batchImportExcel() throws InstantiationException, IllegalAccessException,
            UnsupportedEncodingException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.setPageTitle(Lang.as("批次导入Excel"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("将批次导出的盘点单，修改后重新导入！"));

        // 填写提交文档表头
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // 文件选择框
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 导入按钮
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });

        // 提示信息框
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAE.batchImportExcel");
            imp.init(this);
            DataRow record = imp.dataSet().head();
            // This form has no template button, so only the import flag is checked.
            if (!"true".equals(record.getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            // The success message goes to the list page's buffer, because the redirect goes to the
            // list and not to one sheet.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranAE")) {
                // Only the current file record is read here, unlike importExcel, which loops over
                // every record.
                DataSet dataSet = imp.readFileData(dataSrc.current());
                dataSet.first();
                while (dataSet.fetch()) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", dataSet.getString("TBNo_"));
                    headIn.setValue("Remark_", dataSet.getString("Remark_"));
                    headIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                    headIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
                    ServiceSign svr = StockServices.TAppTranAE.UpdateStock.callLocal(this, headIn);
                    if (svr.isFail())
                        throw new WorkingException(svr.message());
                }
                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                return new RedirectPage(this, "TFrmTranAE");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(
                    String.format("<p>%s</p>", escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Builds one service request for the whole file. The head carries the target sheet number, and
     * each row carries part, lot, book stock, actual stock and remark. The service applies it in
     * one call and any failure is thrown.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("CurStock_", dataSet.getDouble("CurStock_"));
            dataIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            dataIn.setValue("LotNo_", dataSet.getString("LotNo_"));
            dataIn.post();
        }
        ServiceSign svr = StockServices.TAppTranAE.importModify.callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
    }

    /**
     * Re-reads book stock for every line of the buffered sheet. Part, warehouse and lot are sent
     * to ReGetCurStock, and each line found is updated with the new CurStock_ and Num_. The sheet
     * is then saved and the result left as a message.
     */
    public IPage reGetCurStock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.modify")) {
            String tbNo = buff.getString("tbNo");
            try (TranAERecord obj = new TranAERecord(this); ) {
                DataSet dataAE = obj.open(tbNo);
                dataAE.first();
                DataSet dataIn = new DataSet();
                // The cursor was moved to the first row so the fetch loop visits every line,
                // building the lookup keys in order.
                while (dataAE.fetch()) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataAE.getString("PartCode_"));
                    dataIn.setValue("CWCode_", dataAE.getString("CWCode_"));
                    dataIn.setValue("LotNo_", dataAE.getString("LotNo_"));
                }
                ServiceSign svr = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAE.modify");
                }
                DataSet dataRe = svr.dataOut();
                dataAE.first();
                while (dataAE.fetch()) {
                    // Matches on part and lot together. Lines with no match keep their old book
                    // stock. A matched line with NewStock_ 8 and new CurStock_ 10 gets Num_ -2.
                    if (dataRe.locate("PartCode_;LotNo_", dataAE.getString("PartCode_"),
                            dataAE.getString("LotNo_"))) {
                        dataAE.setValue("CurStock_", dataRe.getDouble("CurStock_"));
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    }
                }
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("账面库存重取成功！"));
                }
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Refreshes unit prices. It downloads the sheet, sends each line's It_ and part code to
     * RepairTranAE_OriUP, writes the returned OriUP_ back by It_, and saves the sheet through the
     * modify service.
     */
    public IPage reGetOriUP() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataOut = svr1.dataOut();
            DataSet dataIn2 = new DataSet();
            dataOut.first();
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("It_", dataOut.getInt("It_"));
                dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                dataIn2.post();
            }
            ServiceSign svr2 = StockServices.TAppTranAE.RepairTranAE_OriUP.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataSet = svr2.dataOut();
            dataSet.first();
            while (dataSet.fetch()) {
                // Returned prices are matched by It_, so a part on two lines can get a price per
                // line. Lines not returned keep their price.
                if (dataOut.locate("It_", dataSet.getString("It_"))) {
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                }
            }
            ServiceSign svr3 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", Lang.as("商品单价更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Edits one body line through BuildModifyRecord, which downloads with TAppTranAE.download and
     * saves with TAppTranAE.modify. The hooks add the script, the fields and the head total
     * update.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改库存盘点单"));
        header.setPageTitle(Lang.as("修改库存盘点单单身"));
        // 获取权限点
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // The line editor script gets the sheet status so it can behave differently
                    // for drafts.
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Shows description and specification together, joined by a full-width comma only
                // when the spec is present. "Bolt" and "M6" show as "Bolt，M6"; with no spec, just
                // "Bolt".
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new StringField(form, Lang.as("仓别"), "CWCode_", 4).setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new DoubleField(form, Lang.as("账面库存"), "CurStock_", 4).setReadonly(true);
                // Actual stock gets focus, and its input handler lets the script update loss or
                // gain as the user types. A click selects the whole value for quick replacement.
                DoubleField fdNewStock = new DoubleField(form, Lang.as("实际库存"), "NewStock_", 4);
                fdNewStock.setAutofocus(true);
                //表单输入值的实时更新
                fdNewStock.setOninput("NewStock_oninput()");
                //文本输入框的快速选中显示
                fdNewStock.setOnclick("this.select()");
                new DoubleField(form, Lang.as("盈亏数量"), "Num_", 4).setReadonly(true);
                // Unit price and amount are left out for users with hidden prices. Unit price is
                // editable only with read-write price rights.
                if (showInUP != UserPriceControlEnum.upHide) {
                    DoubleField fdOriUP = new DoubleField(form, Lang.as("成本单价"), "OriUP_", 4);
                    fdOriUP.setOninput("OriUP_oninput()");
                    fdOriUP.setOnclick("this.select()");
                    fdOriUP.setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(form, Lang.as("成本金额"), "OriAmount_", 4).setReadonly(true);
                }
                new StringField(form, Lang.as("备注"), "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // 本界面右侧操作提示
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("请依照实际情况填写"));
            }

        }.build(jspPage, this, "TFrmTranAE", "TAppTranAE.download", "TAppTranAE.modify");
    }

    /**
     * Deletes the line given by "it" from the buffered sheet and saves the rest. It differs from
     * deleteBody by leaving its result in the modify buffer and redirecting to the edit page
     * instead of writing a JSON message.
     */
    public Object contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 读取记录
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = this.getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            ServiceSign svr2 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Starts a new sheet. It keeps this machine's default output warehouse in the appendHead
     * buffer, then sets up the shared department chooser with a title, a back page and appendHead
     * as the target. The chooser's page opens next.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.appendHead")) {
            // 获取本机默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        String selectPage = "SelectDeptInfo";
        // SelectDeptInfo reads its title, back page and target from its own buffer, so these
        // values decide where the chosen department is sent.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), selectPage)) {
            buff.setValue("selectTitle", Lang.as("登记盘点单"));
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.appendHead");
        }
        return new RedirectPage(this, selectPage);
    }

    /**
     * Creates the sheet head for the chosen department and returns a redirect to its edit page.
     * The number comes back from TAppTranAE.append.
     */
    public IPage appendHead() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.appendHead")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank local warehouse, including one of only spaces, falls back to the company
            // default warehouse code.
            String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 登记盘点单表头
            DataRow headIn = new DataRow();
            // A new sheet starts as a draft (Status_ 0) with type 0, today's date, CNY, exchange
            // rate 1, no tax and zero total, created by the current user.
            headIn.setValue("TB_", TBType.AE.name());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("SalesCode_", this.getUserCode());
            headIn.setValue("WHCode_", def);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("Type_", 0);
            headIn.setValue("Final_", false);
            ServiceSign svr = StockServices.TAppTranAE.append.callLocal(this, headIn);
            // A failed append throws, so no redirect is made to a sheet that does not exist.
            if (svr.isFail())
                throw new WorkingException(svr.message());
            // 获取盘点单号码
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product picker for this form. The buffer key is built from the picker's owner
     * page, so it reads the "cwCode" kept by the edit page and limits the choice to the sheet's
     * warehouse.
     */
    public IPage selectProduct() throws TBNotSupportException {
        // 获取上一页面所选仓别
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAE.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.AE.name());
    }

    /**
     * Callback from the shopping picker with the chosen items. Each part is looked up for the
     * sheet's warehouse and merged into its line or appended. The sheet is saved once, and the
     * outcome is reported on the handle.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.modify");
             TranAERecord obj = new TranAERecord(this)) {
            StringBuffer msg = new StringBuffer();
            String tbNo = buff.getString("tbNo");
            String remark = getRequest().getParameter("remark");
            DataSet dataAE = obj.open(tbNo);
            DataRow headAE = dataAE.head();
            String WHCode = headAE.getString("WHCode_");
            for (ShopRecord item : items) {
                // 读取商品信息
                String partCode = item.getPartCode();
                double num = item.getNum();
                DataRow headIn = new DataRow();
                headIn.setValue("TB_", TBType.AE.name());
                headIn.setValue("CWCode_", WHCode);
                headIn.setValue("PartCode_", partCode);
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                // A failed lookup reports and returns before save, so no item from this batch is
                // added.
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dataSource = svr.dataOut();

                if (dataAE.locate("PartCode_", partCode)) {
                    // 是否需要修改数量，否则为追加
                    if (Boolean.valueOf(getRequest().getParameter("modifyNum"))) {
                        dataAE.setValue("NewStock_", num);
                        dataAE.setValue("Remark_", remark);
                    } else {
                        dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + num);
                    }
                } else {
                    // New lines copy product data, with the lookup's Stock_ as book stock, and
                    // start with zero cost, zero spare quantity and an empty remark.
                    dataAE.append();
                    dataAE.copyRecord(dataSource.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_", "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "Remark_"});
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0);
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("NewStock_", num);
                    dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
                // Recomputed on every touched line, so a changed actual stock updates the loss or
                // gain and the amount together.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }

            // 返回错误
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            if (msg.length() > 0) {
                sh.addMessage(msg.toString());
            } else {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            }

            // 处理完毕
            sh.setResult(true);
            sh.setNum(dataAE.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 查询历史盘点单
     *
     * @return 历史盘点单查询页面
     */
    public IPage searchHistory() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改库存盘点单"));
        header.setPageTitle(Lang.as("选择历史盘点单添加商品"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可选择历史盘点单添加商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.searchHistory")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 构建搜索块
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The history search defaults to the first day of this month through today, with at
            // most 500 sheets.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("TBNo_", "AE*")
                    .setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.searchHistory").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchHistory_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("盘点单号"), "TBNo_").autofocus(true),
                    "MaxRecord_"));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName(Lang.as("部门代码"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击选择部门名称")));
            search.loadConfig(this);
            // 读取搜索块数据
            search.readAll(getRequest(), "submit");
            // 调用服务读取数据
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 构建数据展示块
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            it.setWidth(1);
            StringField col1 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 2);
            col1.setAlign("center");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("部门名称 "), "DeptName", 2);
            col2.setAlign("center");
            DateField col3 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col3.setWidth(3);
            col3.setShortName("");
            TBLinkField col4 = new TBLinkField(grid, Lang.as("单据编号 "), "TBNo_");
            col4.setAlign("center");
            col4.setShortName(Lang.as("盘点单号 "));
            DoubleField col5 = new DoubleField(grid, Lang.as("单据金额 "), "TOriAmount_", 2);
            UserField col6 = new UserField(grid, Lang.as("更新人员 "), "UpdateUser_", "UpdateName");
            col6.setWidth(3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("更新日期 "), "UpdateDate_", 3);
            col7.setAlign("center");
            UserField col8 = new UserField(grid, Lang.as("建档人员 "), "UpdateUser_", "UpdateName");
            col8.setWidth(3);
            col8.setAlign("center");
            StringField col9 = new StringField(grid, Lang.as("建档日期 "), "UpdateDate_", 3);
            col9.setAlign("center");

            // 操作列
            OperaField opera = new OperaField(grid);
            opera.setWidth(1);
            opera.setValue(Lang.as("明细"));
            opera.setShortName("");
            // Each history row links to its detail page, which offers to copy its goods into the
            // open sheet.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAE.searchHistoryDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // 手机端数据展示
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col2, col1, opera);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col4, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 查询历史盘点单明细
     *
     * @return 历史盘点单明细页面
     */
    public IPage searchHistoryDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改库存盘点单"));
        header.addLeftMenu("TFrmTranAE.searchHistory", Lang.as("历史盘点单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.searchHistoryDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("历史盘点单号未找到，请确认是否存在！"), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("历史盘点单【%s】明细"), tbNo));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("历史盘点单【%s】明细。"), tbNo));

            // 调用服务读取数据
            ServiceSign svr = StockServices.TAppTranAE.Download_AEDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 构建数据展示块
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("单序"), "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("账面库存 "), "CurStock_", 2);
            DoubleField col3 = new DoubleField(grid, Lang.as("实际库存 "), "NewStock_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("盈亏数量 "), "Num_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("成本单价 "), "OriUP_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("成本金额 "), "OriAmount_", 2);
            StringField col7 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col7.setAlign("center");
            // Remark and a second part code column go into the expander, so on a phone they stay
            // folded until the row is expanded.
            StringField col8 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_", 6);
            StringField col9 = new StringField(grid.getExpender(), Lang.as("单据编号 "), "PartCode_");

            UIFooter footer = jspPage.getFooter();
            // The source and target types are both AE, and the earlier sheet's number is included.
            // The map becomes a script object literal for shop_addTBNo.
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AE.name());
            params.put("toTB", TBType.AE.name());
            params.put("tbNo", tbNo);
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (json.length() > 1) {
                    json.append(",");
                }
                // Keys and values go through toScriptLiteral, so each becomes a single-quoted
                // string. The first entry is written without a leading comma because the builder
                // then holds only "{".
                json.append(toScriptLiteral(entry.getKey())).append(":").append(toScriptLiteral(entry.getValue()));
            }
            json.append("}");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

            // 手机端数据展示
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    private static String toScriptLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        if (value != null) {
            for (char c : value.toCharArray()) {
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                        || c == '.') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
        }
        return sb.append("'").toString();
    }

    /**
     * 复制历史单据的商品至当前盘点单，结果以 JSON 写入响应
     * @return 总是 null
     * @throws IOException
     */
    public String copyHistory() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.searchHistory");
             TranAERecord obj = new TranAERecord(this);
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.modify")) {
            Map<String, Object> map = new HashMap<>();
            String tbNoCopy = getRequest().getParameter("tbNo");

            String tbNoAE = buffModify.getString("tbNo");
            // Without a buffered target sheet there is nothing to add to, so only a message is
            // returned.
            if (tbNoAE == null || tbNoAE.trim().isEmpty()) {
                map.put("msg", Lang.as("要添加的盘点单不存在，请您确认！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            DataSet dataAE = obj.open(tbNoAE);
            DataRow headAE = dataAE.head();
            String deptCode = headAE.getString("DeptCode_");
            String CWCode = headAE.getString("WHCode_");

            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CWCode_", CWCode);
            headIn.setValue("TBNo_", tbNoCopy);
            // The earlier sheet is read through CopyFromHistoryAE with the target's department and
            // warehouse, so the service can base the copied rows on them.
            ServiceSign svr = StockServices.TAppTranAE.CopyFromHistoryAE.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            DataSet dataHistory = svr.dataOut();
            StringBuilder strBuff = new StringBuilder();
            while (dataHistory.fetch()) {
                // Parts already on the target are skipped. Each skip adds "description，spec
                // already listed" plus a line break to the reply message.
                if (dataAE.locate("PartCode_", dataHistory.getString("Code_"))) {
                    String desc = dataAE.getString("Desc_");
                    String spec = dataAE.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc += "，" + spec;
                    }

                    strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加") + "<br>", desc));
                } else {
                    dataAE.append();
                    // Both book stock and actual stock are copied from the earlier sheet. Num_ and
                    // OriAmount_ are then recomputed, and the warehouse is set to the target's.
                    dataAE.copyRecord(dataHistory.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "NewStock_", "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "NewStock_", "Remark_"});
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0);
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
            }

            // 返回错误
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            // 响应成功
            if (strBuff.length() > 0) {
                map.put("msg", strBuff.toString());
            } else {
                map.put("msg", Lang.as("添加成功！"));
            }
            // The shopping entry and the reply count both use the new line total. The menu bar is
            // rebuilt so the page can show the updated count.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNoAE, dataAE.size());
            map.put("num", dataAE.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
        return null;
    }

    /**
     * Starts batch generation by reusing the department chooser, with batchAppendStep2 as its
     * target.
     */
    public IPage batchAppendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("批次生成盘点单"));
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Reads the chosen department from the "TFrmTranAE.append" buffer and puts it on the page. It
     * then sets up the warehouse chooser to continue to batchAppend, which gets the warehouse as
     * the CWCode query value.
     */
    public IPage batchAppendStep2() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.append")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            jspPage.put("deptCode", deptCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.selectStockCW")) {
            buff.setValue("selectTitle", Lang.as("批次生成盘点单"));
            buff.setValue("proirPage", "TFrmTranAE.batchAppendStep1");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppend");
        }
        return new RedirectPage(this, "TFrmTranAE.selectStockCW");
    }

    /**
     * Shows the mode choice for generating count sheets for a department and warehouse. When
     * "submit" is "confirm", it calls AppendWHCodeAE with settings for the chosen mode and returns
     * to the list with a message.
     */
    public IPage batchAppend() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/stock/ae/TFrmTranAE_batchAppend.js");
        jspPage.addCssFile("css/FrmTranAE_batchAppend.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("批次生成盘点单"));
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar());
        section.addLine(Lang.as("批次生成盘点单，请选择批次生成的方式."));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.append");
             MemoryBuffer buffAE = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String CWCode = jspPage.getValue(buff, "CWCode");
            String date = jspPage.getValue(buff, "date");
            String brand = jspPage.getValue(buff, "brand");
            String AEMode = jspPage.getValue(buff, "AEMode");
            String submit = getRequest().getParameter("submit");

            // With no mode yet, the current-warehouse-stock mode is pre-selected.
            if (AEMode == null || AEMode.trim().isEmpty()) {
                AEMode = "CWCodeStock";
            }

            // A blank date defaults to today, so the date box is filled on first display.
            if (date.trim().isEmpty()) {
                // 默认情况下，当前日期
                date = new Datetime().getDate();
            }

            buff.setValue("priorPage", "TFrmTranAE.batchAppendStep2");
            jspPage.put("priorPage", buff.getString("priorPage"));

            UIDiv frame = new UIDiv(jspPage.getContent());
            UIForm form = new UIForm(frame);
            form.setId("form");
            form.setMethod("post");

            new UIDiv(form).setText(Lang.as("请选择批次生成的方式:")).setCssClass("title");

            // 当前库别库存不等于零
            setFormLabel(AEMode, form, "CWCodeStock", Lang.as("当前库别库存不等于零"));
            // 总仓库存不等于零
            setFormLabel(AEMode, form, "ALLStock", Lang.as("总仓库存不等于零"));

            // 按商品料号
            UIDiv partNo = new UIDiv(form);
            partNo.setCssClass("partNo");

            // The brand mode is built inline because it carries a brand input and a brand picker
            // next to its radio.
            UIInput partBrand = new UIInput(partNo);
            partBrand.setName("AEMode").setValue("PartBrand").setId("PartBrand");
            partBrand.setInputType("radio");

            UILabel label1 = new UILabel(partNo);
            label1.setText("" + Lang.as("所有的商品料号，")).setFor("PartBrand");

            UILabel label2 = new UILabel(partNo);
            label2.setFor("brand");
            label2.setText(Lang.as("请选择品牌:") + "<br>");

            UIInput brands = new UIInput(partNo);
            brands.setId("brand");
            brands.setName("brand");
            brands.setValue(brand);

            UIUrl url1 = new UIUrl(partNo);
            url1.setHref(new DialogField(DialogConfig.showBrandDialog()).setInputId("brand").getUrl());

            new UIImage(url1).setSrc(imageConfig.SELECT_PIC());

            // 近来未盘点的商品
            UIDiv dateBox = new UIDiv(form);
            dateBox.setCssClass("dateBox");

            // The not-recently-counted mode is built inline for its date input and date picker.
            UIInput NotAEPart = new UIInput(dateBox);
            NotAEPart.setName("AEMode").setValue("NotAEPart").setId("NotAEPart");
            NotAEPart.setInputType("radio");

            UILabel label3 = new UILabel(dateBox);
            label3.setText("" + Lang.as("近来未盘点的商品，库存不等于零且日期小于：") + "<br>").setFor("NotAEPart");

            UIInput beginDate = new UIInput(dateBox);
            beginDate.setId("date");
            beginDate.setName("date");
            beginDate.setValue(date);

            UIUrl url2 = new UIUrl(dateBox);
            DialogField dialog = new DialogField(DialogConfig.showDateDialog());
            dialog.setInputId("date");
            url2.setHref(dialog.getUrl());

            new UIImage(url2).setSrc(imageConfig.SELECT_PIC());

            // 默认仓别的所有商品
            setFormLabel(AEMode, form, "DefaultCWCode", String.format(Lang.as("默认仓别为 %s 的所有商品"), CWCode));

            UIButton submitButton = new UIButton(form);
            submitButton.setName("submit");
            submitButton.setValue("confirm");
            submitButton.setText(Lang.as("确认生成"));

            if (submit != null) {
                if ("confirm".equals(submit)) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("CWCode_", CWCode);
                    headIn.setValue("DeptCode_", deptCode);
                    // The brand mode sends the brand with the mode. The not-recently-counted mode
                    // needs a date and sends it as TBDate_. Any other mode sends only its name.
                    if (!"NotAEPart".equals(AEMode)) {
                        if ("PartBrand".equals(AEMode)) {
                            headIn.setValue("PartBrand_", brand);
                            headIn.setValue("AEMode_", AEMode);
                        } else {
                            headIn.setValue("AEMode_", AEMode);
                        }
                    } else {
                        if (date.trim().isEmpty()) {
                            jspPage.setMessage(Lang.as("当前方式下，日期不允许为空！"));
                            return jspPage;
                        }

                        headIn.setValue("TBDate_", new Datetime(date));
                        headIn.setValue("AEMode_", "NotAEPart");
                    }

                    ServiceSign svr = StockServices.TAppTranAE.AppendWHCodeAE.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    // The message goes to the list's buffer because the redirect goes to the list
                    // page.
                    buffAE.setValue("msg", Lang.as("批次生成盘点单成功！"));
                    return new RedirectPage(this, "TFrmTranAE");
                }
            }
        }
        return jspPage;
    }

    /**
     * Lists enabled warehouses for selection. The title and the selection target come from this
     * page's buffer, which batchAppendStep2 fills before the redirect.
     */
    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName(Lang.as("商品库别维护"));
        url1.setSite("TFrmStockCW");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.selectStockCW")) {
            header.setPageTitle(buff.getString("selectTitle"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAE.selectStockCW");

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = search.current();
            headIn.setValue("OnlyEnabled", true);

            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, Lang.as("排序"), "It_", 2).setShortName("").setAlign("center");
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = new OperaField(grid).setShortName("");
            // Each select link goes to the buffered target with the code URL-encoded in UTF-8, so
            // a code with spaces or symbols arrives intact.
            opera.createText((record, html) -> { // 选择
                String CWCode = record.getString("CWCode_");
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget,
                        Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });
            AbstractField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 10);
            AbstractField col3 = new BooleanField(grid, Lang.as("默认仓别"), "Default_", 4);
            RadioField col4 = new RadioField(grid, Lang.as("负数管控"), "StockState_", 6);
            col4.add(Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数"));
            AbstractField col5 = new BooleanField(grid, Lang.as("停用否"), "Disable_", 4);
            AbstractField col6 = new BooleanField(grid, Lang.as("免扫描"), "NotScan_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            // A buffered message is shown once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 设置页面的单选项及其Label
    private void setFormLabel(String AEMode, UIForm form, String model, String name) {
        UIDiv unit = new UIDiv(form);
        UIInput radio = new UIInput(unit);
        radio.setId(model);
        radio.setInputType("radio");
        radio.setName("AEMode");
        radio.setValue(model);
        if (model.equals(AEMode)) {
            radio.setChecked(true);
        }
        UILabel label = new UILabel(unit);
        label.setFor(model);
        label.setText(name);
    }

    /**
     * 创建自定义列表设置页面
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAE", Lang.as("库存盘点单"));
        page.setOwnerPage("TFrmTranAE");
        page.setAction("TFrmTranAE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 创建自定义 修改当前列表的 页面
     */
    public IPage setExecuteCustomGridModify() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAE", Lang.as("库存盘点单"));
        page.addMenuPath("TFrmTranAE.modify", Lang.as("修改盘点单"));
        page.setOwnerPage("TFrmTranAE.modify");
        page.setAction("TFrmTranAE.setExecuteCustomGridModify");
        page.call();
        return page;
    }

    /**
     * Writes the count sheet as a PDF. GetReportData1 supplies the data for the sheet in the
     * request. If that service fails, a PDF with the error message is written instead, and null is
     * returned since the response is already written.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // 查询纪录
        LocalService svr = new LocalService(this, "TAppTranAE.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranAEReport export = new TranAEReport(getResponse(), getCorpNo());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Prepares printing through FrmSendPrint. A draft is refused when report security is on, when
     * the draft-print option is off, or when that option cannot be read; the message goes to the
     * edit page. Otherwise the print command and its parameters are stored in the print buffer.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status"); // 单据状态
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAE.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.AE.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        } else if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            // FrmSendPrint reads these values, with "lastUrl" and "lastName" giving the way back
            // to this sheet.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AE.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("盘点单内容"));

            /*
             * 打印参数
             * service: 服务名
             * exportKey: 参数名
             * printClassName: 打印类名
             * tbno：单号
             * className: 类名
             */
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a key with an empty value, unlike the other entries,
            // which are named keys.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));

            // The parameters are stored as one JSON string in the buffer for the print page to
            // read.
            buff.setValue("params", params.toString());

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    private static String toScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Lists lot-tracked goods in the sheet's warehouse to add to the sheet. Checked rows are
     * submitted to importLotNo_AE. A customer plugin can add a grade filter, a grade column and a
     * fault reason line.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));

        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改盘点单"));
        header.setPageTitle(Lang.as("增加批号商品"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.importLotNo"})) {
            // 取临时存储区域
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranAE.modify"})) {
                // The warehouse comes from the edit page buffer, set in updateBuffer, so only
                // stock in the sheet's warehouse is listed.
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");
                // 按钮栏
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // The import button submits form2 with the sheet number escaped as the operation
                // value. importLotNo_AE reads it back from the "opera" parameter.
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','TFrmTranAE.importLotNo_AE');",
                                toScriptString(tbNo)));
                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.print("trCheck();"));
                // 搜索条件
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranAE.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                int displayAll = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");

                if (!isPhone()) {
                    displayAll = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_")
                                .autofocus(true)));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("批号搜索"), "LotNo_")).display(displayAll);
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(displayAll);
                search.addBlock(
                        formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog())
                                .placeholder(Lang.as("请点击选择大类")).readonly(true)).display(displayAll);
                // 仅非零库存
                search.addBlock(formStyle.getBoolean(Lang.as("批号库存不等于零"), "Stock")).display(displayAll);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                // The hidden blocks are filled with the warehouse and sheet number, so a new
                // search keeps them.
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    search.addBlock(formStyle.getString(Lang.as("等级"), "Reject_").toMap("", Lang.as("所有等级"))
                            .toMap("1", Lang.as("合格")).toMap("2", Lang.as("让步接收")).toMap("3", Lang.as("不合格"))
                            .toMap("4", Lang.as("废品")));
                }

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // CWCode_ is set after readAll, so the query always uses the buffered warehouse
                // whatever was submitted.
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
                // Each checkbox value joins part, lot and warehouse with backquotes, such as
                // "P1`L7`W1". importLotNo_AE splits it in that order.
                selectField.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"tbNos\" "
                                + "name=\"tbNos\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getString("LotNo_"), cwCode));
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);

                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                // Grade codes 1 to 4 show their labels and any other value shows a blank. The
                // fault reason sits in a sub-line, shown on desktop only when it is non-empty.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    col5 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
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

                    // 特殊处理，展开按钮里面存异常原因
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> url.setSite(
                            String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");

                    if (!getClient().isPhone()) {
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
                // 当是手机设备时，要重新格式化 grid
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                // 显示异常讯息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds the checked lots to the sheet named by the "opera" parameter. Each lot's data comes
     * from SvrLotNo.importLotNo. Part and lot pairs not yet on the sheet are appended, the sheet
     * is saved once, and the page returns to the lot search.
     */
    public IPage importLotNo_AE() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.importLotNo"})) {
            try (TranAERecord obj = new TranAERecord(this)) {
                StringBuffer msg = new StringBuffer();
                String[] items = getRequest().getParameterValues("tbNos");
                String tbNo = getRequest().getParameter("opera");
                // 打开 AE 单据
                DataSet dataAE = obj.open(tbNo);
                DataRow headAE = dataAE.head();
                DataRow dataIn = new DataRow();
                // With nothing checked, the page goes back to the search with the sheet and its
                // warehouse so the list can be shown again.
                if (items == null || items.length == 0) {
                    buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                    return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                            headAE.getString("WHCode_"));
                } else {
                    for (String item : items) {
                        // The value splits into part, lot and warehouse, in the order the checkbox
                        // wrote them.
                        String[] arr = item.split("`");
                        String partCode = arr[0];
                        String lotNo = arr[1];
                        String cwCode = arr[2];
                        dataIn.setValue("PartCode_", partCode);
                        dataIn.setValue("LotNo_", lotNo);
                        dataIn.setValue("CWCode_", cwCode);

                        ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                        // A failed lookup returns to the search before save, so none of the
                        // checked lots are added.
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.dataOut().message());
                            // 返回查询界面
                            return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                        }
                        DataSet dataSet = svr.dataOut();
                        // New lots start with actual stock 0, and their book stock is copied from
                        // the lot's Stock. A lot holding 5 gives Num_ -5 until counted.
                        if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            dataAE.append();
                            dataAE.copyRecord(dataSet.current(),
                                    new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                                    "CostUP_", "LotNo_"},
                                    new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_",
                                                    "Remark_", "CostUP_", "LotNo_"});
                            dataAE.setValue("It_", dataAE.recNo());
                            dataAE.setValue("SpareNum_", 0);
                            dataAE.setValue("NewStock_", 0);
                            dataAE.setValue("CWCode_", cwCode);
                            dataAE.setValue("Remark_", "");
                            dataAE.setValue("Final_", false);
                        }
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                        dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    }
                }
                // A failed save goes back to the search with the error, and the shopping count is
                // not updated.
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    // 返回查询界面
                    return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                            headAE.getString("WHCode_"));
                }
                if (msg.length() > 0) {
                    buff.setValue("msg", msg.toString());
                } else {
                    buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                }
                // After a save, the shopping entry is given the sheet's new line count.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write((ITBConfig) (Object) TBType.AE, tbNo, dataAE.size());

                // 返回查询界面
                return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAE.getString("WHCode_"));
            }
        }
    }

    /**
     * Asks the TAppTranAE.copyBody service to copy one line, given by "tbNo" and "it". The outcome
     * goes to the modify buffer before returning to the edit page.
     */
    public IPage copyBody() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.modify"})) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("盘点单单号不允许为空！"));
            }
            LocalService svr1 = new LocalService(this, "TAppTranAE.copyBody");
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("It_", it);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Adds lot-tracked rows from an uploaded file to the given sheet and warehouse. Rows missing a
     * part or lot are skipped. Each lot is looked up, and rows with no lot data are built from the
     * product master. The sheet is saved once, and any failure throws.
     */
    public void excelAppendLotNo(DataSet data, String tbNo, String cwCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.importLotNo"})) {
            try (TranAERecord obj = new TranAERecord(this)) {
                // 打开 AE 单据
                DataSet dataAE = obj.open(tbNo);
                DataRow dataIn = new DataRow();
                data.first();
                while (data.fetch()) {
                    String partCode = data.getString("PartCode_");
                    String lotNo = data.getString("LotNo_");
                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo_", lotNo);
                    dataIn.setValue("CWCode_", cwCode);
                    if (Utils.isEmpty(partCode) || Utils.isEmpty(lotNo)) {
                        continue;
                    }
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.dataOut().message());
                    }
                    DataSet dataSet = svr.dataOut();
                    // With no lot data, the line is built from the file row and product master.
                    // Book stock is 0 and the unit price is the master's InUP_, so an actual stock
                    // of 4 gives Num_ 4.
                    if (dataSet.eof()) { // 未取得批号资料，按商品资料建立明细
                        if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            PartinfoEntity entity = EntityOne.open(this, PartinfoEntity.class, partCode).get();
                            dataAE.append();
                            dataAE.copyRecord(data.current(),
                                    new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"},
                                    new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"});
                            dataAE.setValue("It_", dataAE.recNo());
                            dataAE.setValue("Desc_", entity.getDesc_());
                            dataAE.setValue("Spec_", entity.getSpec_());
                            dataAE.setValue("Unit_", entity.getUnit_());
                            dataAE.setValue("CurStock_", 0);
                            dataAE.setValue("OriUP_", entity.getInUP_());
                            dataAE.setValue("CostUP_", entity.getCostUP_());
                            dataAE.setValue("CWCode_", cwCode);
                            dataAE.setValue("Final_", false);
                            dataAE.setValue("SpareNum_", 0);
                        }
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                        dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    } else {
                        // With lot data, the lot's Stock becomes book stock and its InUP_ becomes
                        // unit price, and actual stock comes from the file. File stock 6 against
                        // Stock 10 gives Num_ -4.
                        if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            dataAE.append();
                            dataAE.copyRecord(dataSet.current(),
                                    new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                                    "CostUP_", "LotNo_", "InUP_"},
                                    new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_",
                                                    "Remark_", "CostUP_", "LotNo_", "OriUP_"});
                            dataAE.setValue("It_", dataAE.recNo());
                            dataAE.setValue("SpareNum_", 0);
                            dataAE.setValue("NewStock_", data.getDouble("NewStock_"));
                            dataAE.setValue("CWCode_", cwCode);
                            dataAE.setValue("Remark_", "");
                            dataAE.setValue("Final_", false);
                        }
                        // For a part and lot already on the sheet, only Num_ and OriAmount_ are
                        // recomputed from the stored stocks.
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                        dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    }
                }
                // Save failure throws, so importLotNoExcel shows the message and stays on the
                // form.
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write((ITBConfig) (Object) TBType.AE, tbNo, dataAE.size());
            }
        }
    }

    /**
     * Upload form for lot-tracked goods. It works like importFromExcel, but rows go to
     * excelAppendLotNo with the sheet number from the hidden field and the warehouse from the edit
     * page buffer.
     */
    public IPage importLotNoExcel() throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("导入批号商品"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("注：导入盘点单一次不能超过1000笔！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("cwCode", getRequest().getParameter("cwCode"));

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });
        try {
            // 执行导入
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importLotNoExcel");
            imp.init(this);

            // 下载模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            imp.setTemplateId("TFrmTranAE.importLotNoExcel");

            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String cwCode = "";
            // The warehouse is read from the modify buffer, not from the hidden cwCode field, so
            // it matches the sheet last opened for editing.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                cwCode = buff.getString("cwCode");
            }

            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }

            DataSet data = imp.readFileData(dataSet.current());
            // 将导进去的商品添加到盘点单中
            excelAppendLotNo(data, tbNo, cwCode);
            return new RedirectPage(this, "TFrmTranAE.modify");
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    // 盘点报告单
    public IPage stockCheckReport() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAE.class.getSimpleName(), Lang.as("库存盘点单"));
        header.setPageTitle(Lang.as("盘点报告单"));

        // The footer buttons call page scripts: one opens the add dialog, one saves edited actual
        // stock to updateReaStock, and one opens the department dialog that leads to createAE.
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("增加"), "javascript:reportList()");
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAE.updateReaStock')");
        footer.addButton(Lang.as("生成盘点单"), "javascript:deptList()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("添加盘点报告单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                TFrmTranAE.class.getSimpleName() + ".stockCheckReport"})) {
            jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // The hidden add dialog asks for a date, a warehouse and an optional product. Its
            // confirm button posts through reportSubmit.
            jspPage.appendContent(html -> {
                html.println("<div id='reportList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("日　　期：<input id='newTBDate' name='newTBDate'");
                html.println("readonly='readonly' placeholder='必选，选择日期'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newTBDate')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("仓　　别：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='必选，选择仓别'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartName' name='newPartName'");
                html.println("readonly='readonly' placeholder='默认添加库存不为零的商品'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='reportSubmit()'>确认</button>");
                html.println("</div>");
            });

            // The department dialog's confirm calls deptSubmit, which is expected to fill form2's
            // DeptCode before posting to createAE.
            jspPage.appendContent(html -> {
                html.println("<div id='deptList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("部　　门：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='选择部门'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='deptSubmit()'>确认</button>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.stockCheckReport").buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal(); // 默认隐藏
            search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal(); // 选择显示
                search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search_pc"); // 生成独立的UI表单
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                            .getString(Lang.as("商品搜索"), "SearchText_")
                            .autofocus(true),
                    "MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("记账日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both date ranges default to today and are set before readAll, so submitted values
            // replace them.
            dataIn
                    .setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle
                    .getDateRange(Lang.as("登记日期"), "WorkDate_From", "WorkDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            dataIn
                    .setValue("WorkDate_From", new FastDate())
                    .setValue("WorkDate_To", new FastDate());

            search.addBlock(formStyle
                    .getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击获取品牌"))
                    .readonly(true)).display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "PartClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类")).readonly(true)).display(display);

            // The first entry has an empty code for "all warehouses", followed by every warehouse
            // in the order getAllCW returns them.
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, "");
            CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
            CWCode_list.add(0, item);
            for (CWCode_Recoder list : CWCode_list) {
                CWCodeMap.put(list.getCode(), list.getName());
            }
            // 仓别搜索
            search.addBlock(formStyle
                    .getString(Lang.as("仓别"), "CWCode_").toMap(CWCodeMap)).display(display);
            search.addBlock(formStyle
                            .getString(Lang.as("账面库存"), "StockIndex_")
                            .toMap("0", Lang.as("所有库存数量"))
                            .toMap("1", Lang.as("库存量不等于零"))
                            .toMap("2", Lang.as("库存量小于零")))
                    .display(display);
            // The book stock filter defaults to "0", all stock quantities, until the user picks
            // another.
            dataIn.setValue("StockIndex_", 0);
            search.addBlock(formStyle
                            .getString(Lang.as("生成状态"), "Status_")
                            .toMap("", Lang.as("所有状态"))
                            .toMap("0", Lang.as("待生成"))
                            .toMap("1", Lang.as("已生成"))
                            .toMap("-1", Lang.as("不需生成")))
                    .display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("报告单号"), "ReportNo_")).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 将商品类别拆分为大、中、小类
            String[] partClass = search.dataRow().getString("PartClass").split("->");
            DataRow headIn = new DataRow();
            // All search values are copied before the class levels are added, so the service gets
            // the filters plus the split class.
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = StockServices.TAppTranAE.searchReport.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAE.createAE");
            form2.addHidden("DeptCode", "");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each checkbox value joins report number, date, part and warehouse with backquotes.
            // updateReportStatus and createAE split it in that order.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("report_no_"), record.getString("tb_date_"),
                        record.getString("part_code_"), record.getString("cw_code_"));
            });

            ItField it = new ItField(grid);
            StringField col15 = new StringField(grid, Lang.as("盘点报告单号"), "report_no_", 6);
            col15.setAlign("center");
            DateField col1 = new DateField(grid, Lang.as("记账日期"), "tb_date_");
            DateField col2 = new DateField(grid, Lang.as("登记日期"), "work_date_");
            StringField col3 = new StringField(grid, Lang.as("商品品牌 "), "Brand_", 4);
            PartClassField col4 = new PartClassField(grid, Lang.as("商品类别 "), "Class1_", 8);
            DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col5.setShortName("");
            new StringField(grid, Lang.as("商品编号"), "part_code_");
            StringField col6 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            col7.setAlign("center");
            DoubleField col8 = new DoubleField(grid, Lang.as("当前库存 "), "cur_stock_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("当前实际库存 "), "rea_stock_", 4);
            // Current actual stock is the one editable column. Changes go through onGridEdit and
            // are saved by the footer's save button.
            col10.getEditor().setOnUpdate("onGridEdit()");
            col10.setReadonly(false);
            DoubleField col11 = new DoubleField(grid, Lang.as("盈亏数量 "), "num_", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("进库数量 "), "in_num_", 4);
            // Entry and exit quantities link to searchStockChangeDetail with the report, part and
            // warehouse. type_ is 1 for entries and 0 for exits.
            col12.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", dataSet.getString("report_no_"));
                url.putParam("part_code_", dataSet.getString("part_code_"));
                url.putParam("cw_code_", dataSet.getString("cw_code_"));
                url.putParam("type_", "1");    //1：进库
            });
            DoubleField col13 = new DoubleField(grid, Lang.as("出库数量 "), "out_num_", 4);
            col13.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", dataSet.getString("report_no_"));
                url.putParam("part_code_", dataSet.getString("part_code_"));
                url.putParam("cw_code_", dataSet.getString("cw_code_"));
                url.putParam("type_", "0");    //0：出库
            });
            OptionField col14 = new OptionField(grid, Lang.as("状态"), "status_", 4);
            col14.setAlign("center");
            // Status 0 shows pending, 1 generated and -1 not needed. Any other value shows
            // nothing.
            col14.createText((record, html) -> {
                int status = record.getInt("status_");
                switch (status) {
                    case 0:  // 待生成
                        html.print(Lang.as("待生成"));
                        break;
                    case 1:  // 已生成
                        html.print(Lang.as("已生成"));
                        break;
                    case -1:  // 不需生成
                        html.print(Lang.as("不需生成"));
                        break;
                    default:
                        html.print("");
                }
            });
            TBLinkField col16 = new TBLinkField(grid, Lang.as("盘点单号 "), "tbno_");
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col15);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Submits the checked lines with "-1" as the operation value, which updateReportStatus
            // uses as the new status.
            section3.addUrl().setName(Lang.as("标识为不需生成")).setSite("javascript:submitForm('form2','-1','TFrmTranAE.updateReportStatus')");
            section3.addUrl().setName(Lang.as("导入实际库存")).setSite("TFrmTranAE.importStockCheckReport");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出盘点报告单")).setSite("TFrmTranAE.exportStockCheckReport");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption(Lang.as("数据合计"));
            // Sums the five quantity columns over the result, and each total is shown as its own
            // item.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("cur_stock_", "rea_stock_", "num_", "in_num_", "out_num_").run();
            new StrongItem(section4).setName(Lang.as("账面合计")).setValue(sum.getDouble("cur_stock_"));
            new StrongItem(section4).setName(Lang.as("实际合计")).setValue(sum.getDouble("rea_stock_"));
            new StrongItem(section4).setName(Lang.as("盈亏合计")).setValue(sum.getDouble("num_"));
            new StrongItem(section4).setName(Lang.as("进库合计")).setValue(sum.getDouble("in_num_"));
            new StrongItem(section4).setName(Lang.as("出库合计")).setValue(sum.getDouble("out_num_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 查看进出库明细
    public IPage searchStockChangeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE.stockCheckReport", Lang.as("盘点报告单"));

        var request = this.getRequest();
        String type = getRequest().getParameter("type_");
        if ("1".equals(type)) {
            header.setPageTitle(Lang.as("进库明细"));
        } else {
            header.setPageTitle(Lang.as("出库明细"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看进出库明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAE" + ".stockCheckReport")) {
            String reportNo = request.getParameter("report_no_");
            String partCode = request.getParameter("part_code_");
            String cwCode = request.getParameter("cw_code_");

            ServiceSign svr = StockServices.TAppTranAE.searchStockChangeDetail.callLocal(this,
                    DataRow.of("report_no_", reportNo, "part_code_", partCode, "cw_code_", cwCode, "type_", type));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("盘点报告单号"), "report_no_", 6);
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "tb_date_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("单据编号 "), "tbno_", "it_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col5.setAlign("center");
            StringField col6 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            col6.setAlign("center");

            DoubleField col8 = new DoubleField(grid, Lang.as("数量 "), "num_", 4);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true);

                grid.addLine().addItem(col8).setTable(true);
            }
            // 合计数据
            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("num_").run();
            new StrongItem(section4).setName(Lang.as("数量合计")).setValue(sum.getDouble("num_"));
        }
        return jspPage;
    }

    // 盘点报告单结果导出Excel
    public IPage exportStockCheckReport() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.exportStockCheckReport");
    }

    /**
     * Adds report lines for a date and warehouse, with an optional part. Both date and warehouse
     * are required. The service result goes to the report buffer before the redirect.
     */
    public IPage appendReport() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAE" + ".stockCheckReport")) {
            String tbDate = getRequest().getParameter("TBDate_");
            String partCode = getRequest().getParameter("PartCode_");
            String cwCode = getRequest().getParameter("CWCode_");

            if (Utils.isEmpty(tbDate)) {
                buff.setValue("msg", Lang.as("选择的日期不允许为空！"));
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", Lang.as("选择的仓别不允许为空！"));
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }

            ServiceSign svr = StockServices.TAppTranAE.appendReport.callLocal(this,
                    DataRow.of("TBDate_", tbDate, "PartCode_", partCode, "CWCode_", cwCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("增加报告单明细成功"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
    }

    // 盘点报告单结果excel导入
    public IPage importStockCheckReport()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("导入资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        // 修改成高度自适应
        jspPage.addScriptCode(html ->
                html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});"));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 点按钮时
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAE.importStockCheckReport");
            imp.init(this);

            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // Any request without the import flag just shows the form.
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 导入文件处理
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, data);
                        if (svr.isFail()) {
                            throw new WorkingException(svr.dataOut().message());
                        }
                    }
                }
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAE" + ".stockCheckReport")) {
                    buff.setValue("msg", Lang.as("导入完成！"));
                    return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * AJAX save of edited actual stock. The posted JSON rows are sent to updateReaStock and a
     * ResultMessage is printed. An empty post is refused without a service call.
     */
    public void updateReaStock() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        // 数据检查
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }
        ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, dataSet);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.dataOut().message());
        }
        this.getResponse().getWriter().print(result);
    }

    // 修改状态
    public IPage updateReportStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAE" + ".stockCheckReport")) {
            DataSet dataIn = new DataSet();
            String[] items = getRequest().getParameterValues("items");
            String status = getRequest().getParameter("opera");

            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要修改的明细"));
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            dataIn.head().setValue("status_", status);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("report_no_", arr[0]);
                dataIn.setValue("tb_date_", arr[1]);
                dataIn.setValue("part_code_", arr[2]);
                dataIn.setValue("cw_code_", arr[3]);
            }
            ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改成功！"));
            }
            return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
        }
    }

    // 生成盘点单
    public IPage createAE() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAE" + ".stockCheckReport")) {
            DataSet dataIn = new DataSet();
            String[] items = getRequest().getParameterValues("items");
            String deptCode = getRequest().getParameter("DeptCode");

            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要生成盘点单的明细"));
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as("部门不允许为空！"));
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            dataIn.head().setValue("DeptCode_", deptCode);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("report_no_", arr[0]);
                dataIn.setValue("tb_date_", arr[1]);
                dataIn.setValue("part_code_", arr[2]);
                dataIn.setValue("cw_code_", arr[3]);
            }
            ServiceSign svr = StockServices.TAppTranAE.createAE.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("生成盘点单成功！"));
            }
            return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
        }
    }

    // 签核
    public IPage check() {
        var request = this.getRequest();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAE" + ".modify")) {
            String remark = request.getParameter("flowRemark");
            // 0拒绝  1同意
            String isAgree = request.getParameter("isAgree");
            String tbNo = request.getParameter("flowTBNo");
            String it = request.getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            // IsAgree_ is false only for "0", so a missing value counts as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The document type is the first two characters of the sheet number, so "AE001" gives
            // "AE".
            headIn.setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                // 是否启用电子签名
                // 有效期
                String expirationTime = request.getParameter("expirationTime");
                // 是否重复使用 (true/false)
                String isReuse = request.getParameter("isReuse");
                // 签名
                String sign = request.getParameter("Signature_");
                String choose = request.getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // On success the flag "work_flow_" is left in the modify buffer, and the redirect
            // drops flowIt because this step is done.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAE.modify?tbNo=" + tbNo);
        }
    }

    // 流程中查看签核记录
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        var request = this.getRequest();
        String tbNo = request.getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入盘点单！"));
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();

        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head means there is no workflow record for this sheet, so the page stops with
        // that message.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("盘点单单号：%s"), escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);

        // 签核记录
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Dispatches the function id to the default handler of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
