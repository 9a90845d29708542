/*
 * Manages stock documents of type TBType.AL. Each body line either leaves a source warehouse
 * (WHCode0_) or enters a target warehouse (WHCode1_), depending on its boolean Type_. Each public
 * method is a page action reached as "TFrmTranAL.<method>". It reads request parameters, calls
 * StockServices and a few other services locally, and then renders a page, writes JSON, or
 * redirects. State between actions lives in per-user MemoryBuffer entries keyed by page name:
 * "TFrmTranAL" carries the list's criteria and a one-shot msg, "TFrmTranAL.modify" carries the
 * current tbNo, warehouses, line type and messages, and "TFrmTranAL.securityCode" carries the scan
 * context and msg/warn/success flags. A new document flows appendStep1 → SelectDeptInfo →
 * appendHead → modify. Products are added through selectProduct → addDetail → appendBody, which
 * needs tbNo already in the modify buffer.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.stock.forms.lotNo.LotNo_AL;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the request and session
 * state set on this CustomForm is not shared between callers. Implementing ShoppingForm lets
 * addDetail find this form by bean name and hand it a list of ShopRecord items through appendBody.
 */
@Webform(module = "TStock", name = "商品拆装单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.al")
@Component
@Scope("prototype")
public class TFrmTranAL extends CustomForm implements ShoppingForm {

    /**
     * Supplies the icon URLs used when rendering the product grid in selectProduct and the
     * part-search link in searchLotNoDetail.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * List page: builds a search form, calls findDownload with the criteria and renders the
     * result. Phones get a card-style VuiChunk and PCs get a DataGrid with customizable columns.
     * The method ends by showing any message left in the "TFrmTranAL" buffer by repair or
     * appendHead.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品拆装单"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmTranAL.appendStep1");

        // The buffer name "TFrmTranAL" is shared with repair and appendHead, which write "msg"
        // here before redirecting back. Try-with-resources closes the buffer before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL")) {

            // These client-side helpers run after the page loads; they are defined in page scripts
            // loaded elsewhere.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 检索功能与框体
            DataRow dataRow = new DataRow();
            // Starting criteria: the date range runs from today to today, the number filter is
            // "AL*", Status_ is "-2" and at most 500 records are returned. Buffered or submitted
            // values read later through search.buffer/readAll can replace them.
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "AL*");
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmTranAL");
            // On phones the secondary filters start hidden. On PC they switch to selectable
            // display, and a different template id keeps the phone and PC layouts stored
            // separately.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("拆装单号"), "TBNo_"));
            // The date range must match four digits, dash, two digits, dash, two digits, so a
            // value such as 2024-1-5 fails the pattern while zero-padded values pass.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")//
                    .pattern("\\d{4}-\\d{2}-\\d{2}")//
            ).display(0);

            // Department and warehouse filters are read-only text boxes, so values can only come
            // from their pick dialogs or from the buffer.
            search.addBlock(style.getString(Lang.as("作业部门"), "DeptCode_")//
                    .dialog("showDepartmentDialog")//
                    .readonly(true)//
            ).display(display);
            search.addBlock(style.getString(Lang.as("发货仓库"), "WHCode0_")//
                    .dialog(DialogConfig.showPartStockDialog())//
                    .readonly(true)//
            ).display(display);
            search.addBlock(style.getString(Lang.as("入库仓库"), "WHCode1_")//
                    .dialog(DialogConfig.showPartStockDialog())//
                    .readonly(true)//
            ).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_",//
                    DialogConfig.showUserDialog())//
            ).display(display);
            search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_",//
                    DialogConfig.showUserDialog())//
            ).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getSearchTextButton()//
                    .field("SearchText_")//
                    .maxRecord("MaxRecord_"));

            // loadConfig is applied before readAll so that the request values read under the
            // "submit" key land on the configured form.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 开始读取服务数据
            DataRow headIn = new DataRow();
            // The service receives every criterion from the form plus TB_, which restricts the
            // search to documents of this type.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.AL.name());
            ServiceSign svr = StockServices.TAppTranAL.findDownload.callLocal(this, headIn);
            // On service failure the page is returned with only the message, so no grid or toolbar
            // links are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 输出表格
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());// 第1列：序号
                // The link supplier takes no row argument and reads TBNo_ from dataOut's current
                // record, so it relies on the chunk positioning dataOut on the record being
                // rendered.
                block3.slot1( //
                        chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAL.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));// 第2列：单号

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName"));
                block21.slot1(chunkStyle.getString(Lang.as("拆装日期"), "TBDate_"));
                block21.slot2(chunkStyle.getString(Lang.as("发货仓库"), "WHCode0_"));

                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getString(Lang.as("入库仓库"), "WHCode1_"));
                block31.slot1(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));
                block31.slot2(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName").row());

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("更新时间"), "UpdateDate_"));
            } else {
                // PC layout: one master line per record, plus a second line holding the remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField(grid);

                // 拆装单号
                var col1 = new TBNoField(grid, Lang.as("拆装单号"), "TBNo_", "Status_").setShortName("");
                // Each document number links to the edit page with that row's TBNo_ as the tbNo
                // parameter.
                col1.createUrl((r, x) -> {
                    x.setSite("TFrmTranAL.modify");
                    x.putParam("tbNo", r.getString("TBNo_"));
                });

                // 拆装日期
                new DateField(grid, Lang.as("拆装日期"), "TBDate_");

                // 部门名称
                new StringField(grid, Lang.as("部门名称"), "DeptName", 6);

                // 发货仓库
                new StringField(grid, Lang.as("发货仓库"), "WHCode0_", 5);

                // 入库仓库
                new StringField(grid, Lang.as("入库仓库"), "WHCode1_", 5);

                // 印数
                new StringField(grid, Lang.as("印数"), "PrintTimes_", 3).setAlign("center");

                // 更新时间
                var col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                // 建档人员
                var col8 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                // 更新人员
                var col9 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");

                // 2 备注
                var line1 = grid.getLine(1);
                // The second line starts with an empty "blank" cell so the remark can be shifted
                // under the columns; its span is fixed after all master columns exist.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                // 修复异常数据
                if (dataOut.locate("Status_", 0)) {
                    var opera = new OperaField(grid);
                    opera.setShortName("").setWidth(6);
                    opera.createUrl((r, x) -> {
                        if (r.getInt("Status_") == 0) {
                            opera.setValue(Lang.as("修复异常数据"));
                            x.setSite("TFrmTranAL.repair");
                            x.putParam("tbNo", r.getString("TBNo_"));
                            if (this.getClient().isPhone()) {
                                grid.addLine().addItem(opera);
                            }
                        } else {
                            opera.setValue("");
                        }
                    });
                }
                // The update time and both user columns are the ones handed to GridColumnsManager
                // as user-adjustable; the third argument tells it whether the grid has any rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col9);

                // 自定义表格
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAL", items, grid.dataSet().size() > 0);

                // Any line whose field list mentions Remark_ is hidden when that record's remark
                // is empty, so records without remarks show a single line.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                var line_1 = grid.getMasterLine();
                // The remark cell spans every master column except the first. For example, with 10
                // master fields the blank cell takes 1 and the remark spans 9, so the second line
                // matches the first line's width.
                line1.getCell(1).setColSpan(line_1.getFields().size() - 1);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranAL");// 功能帮助

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("商品库存管理")).setSite("TFrmPartStock");
            if (!getClient().isPhone()) {
                // Table customization is offered only on PC, because the phone view is not a grid.
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAL.setExecuteCustomGrid");
            }

            // One-shot message: it is shown once and then cleared in the buffer, so a page refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Calls RepairAL for the given tbNo and redirects to the list. Success and failure text both
     * go into the list's "TFrmTranAL" buffer, and execute displays and clears that text.
     */
    public IPage repair() {
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL")) {
            ServiceSign svr = StockServices.TAppTranAL.RepairAL //
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL");
            }

            buff.setValue("msg", String.format(Lang.as("拆装单-%s异常数据修复完成!"), tbNo));
        }
        return new RedirectPage(this, "TFrmTranAL");
    }

    /**
     * The edit page itself is built by TFrmTranAL_modify_document. This method only supplies the
     * page header, form id, name and the three service ids it uses to load, save and change
     * status.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL", Lang.as("商品拆装单"));

        UIComponent document = jspPage.getContent();

        var build = new TFrmTranAL_modify_document(this, jspPage, document);
        build.setFormId("TFrmTranAL");
        build.setFormName(Lang.as("商品拆装单"));
        build.setServiceDownload("TAppTranAL.download");
        build.setServiceModify("TAppTranAL.modify");
        build.setServiceUpdateStatus("TAppTranAL.update_status");
        return build.execute();
    }

    /**
     * status must be an integer string; a missing or non-numeric value makes Integer.valueOf throw
     * before the lot-number helper is reached.
     */
    public IPage selectLotNo() {
        int status = Integer.valueOf(this.getRequest().getParameter("status"));
        String tbNo = this.getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_AL.class).selectLotNo(this, tbNo, status);
    }

    /**
     * Receives lot-number changes as a JSON DataSet, posts them to saveLotNo for the document
     * whose tbNo is in the modify buffer, and prints a ResultMessage straight to the response.
     */
    public void saveLotNo() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty dataset is refused with a message before any service call.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            var tbNo = buff.getString("tbNo");
            LocalService svr = new LocalService(this, StockServices.TAppTranAL.saveLotNo.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            DataSet dataIn = svr.dataIn();

            // Only PartCode_ and LotNo_ are copied into each service row; any other fields in the
            // posted JSON are dropped.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), "PartCode_", "LotNo_");
            }
            if (svr.exec()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.message());
            }
        }
        this.getResponse().getWriter().print(result);
    }

    /**
     * Copies the document named by copyTBNo. On success the new number from the service head goes
     * into the message and the redirect URL; on failure the redirect goes to modify without a
     * tbNo.
     */
    public IPage copyAL() {
        String copyTBNo = this.getRequest().getParameter("copyTBNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            ServiceSign svr = StockServices.TAppTranAL.copyTBNo.callLocal(this, DataRow.of("TBNo_", copyTBNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            String newTBNo = svr.dataOut().head().getString("TBNo_");
            buff.setValue("msg", String.format(Lang.as("新拆装单 %s 复制完成！"), newTBNo));
            return new RedirectPage(this, "TFrmTranAL.modify?tbNo=" + newTBNo);
        }
    }

    /**
     * Requires tbNo in the modify buffer; if it is empty, the user is sent back with a message. On
     * success it opens TFrmTranBR.modify for the number returned in the service head.
     */
    public IPage createBR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("拆装单号为空，请重新进入拆装单"));
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            ServiceSign svr = StockServices.TAppTranAL.createBR.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }
            String newTBNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranBR.modify?tbNo=" + newTBNo);
        }
    }

    /**
     * Saves edits from the client by merging them into a freshly downloaded copy of the document
     * and posting the whole document back through modify. Server-side fields the client did not
     * send therefore keep their stored values.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty document number is rejected before any download.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr1 = StockServices.TAppTranAL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Head values sent by the client overwrite the matching fields of the server head,
            // while fields the client omitted stay as downloaded.
            dataOut.head().copyValues(dataSet.head());

            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "OriUP_", "OriAmount_", "Remark_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Every client row must match an existing It_. The first unmatched row stops the
                // save with a message, before modify is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // A new DataSet is built from the merged head and body so the service receives one
            // self-contained document.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            ServiceSign svr = StockServices.TAppTranAL.modify.callLocal(this, dataIn);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // The warehouses are written to the modify buffer whatever the save outcome;
            // selectProduct, appendLotNoDetail and appendALBody later read WHCode0_ from here.
            buff.setValue("WHCode0_", dataOut.head().getString("WHCode0_"));
            buff.setValue("WHCode1_", dataOut.head().getString("WHCode1_"));
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes one or more lines, given as repeated "it" parameters, by downloading the document,
     * removing those lines and posting the remainder through modify. The JSON result flag is set
     * true in each branch, and the message carries the outcome.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = StockServices.TAppTranAL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                return new JsonPage(this).setData(rm);
            }
            final DataSet dsAL = svr1.dataOut();
            String[] its = this.getRequest().getParameterValues("it");
            // With no "it" parameters nothing is removed, and the unchanged document is still
            // posted to modify.
            if (its != null) {
                for (String it : its) {
                    if (dsAL.locate("It_", it)) {
                        // When the FrmPartSecurity menu is enabled, the line's security codes are
                        // released first. isOkElseThrow makes a failure abort before the line is
                        // deleted or the document saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AL.name())).isOkElseThrow();
                        }
                        // Removes the located line from dsAL, so the following modify call
                        // receives the document without it.
                        dsAL.delete();
                    }
                }
            }
            ServiceSign svr2 = StockServices.TAppTranAL.modify.callLocal(this, dsAL);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Single-line edit page built on BuildModifyRecord; the build call downloads through
     * TAppTranAL.download and saves through TAppTranAL.modify.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL", Lang.as("商品拆装单"));
        header.addLeftMenu("TFrmTranAL.modify", Lang.as("商品拆装单"));
        header.setPageTitle(Lang.as("商品拆装单单身"));

        return new BuildModifyRecord() {
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/stock/al/TFrmTranAL_modifyBody.js");
                // The record's Status_ is passed to page_main so the script can adjust the form to
                // the document state.
                jspPage.addScriptCode(html -> html.print("page_main(%s);", ds.getInt("Status_")));
            }

            public void initFields(UIFormVertical search, DataRow ds) {
                // Display-only name: Desc_ followed by a full-width comma and Spec_ when Spec_ is
                // non-empty, so Desc_ "Bolt" with Spec_ "M6" shows "Bolt，M6" and with an empty
                // Spec_ shows "Bolt".
                new StringField(search, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
                // The raw Type_ boolean is kept as a hidden field so it is posted back unchanged,
                // while the visible "Type" field only shows the in or out label.
                new StringField(search, Lang.as("类别"), "Type_").setHidden(true);
                var col2 = new StringField(search, Lang.as("类别"), "Type");
                col2.createText((rs, html) -> {
                    if (rs.getBoolean("Type_")) {
                        html.print(Lang.as("入库"));
                    } else {
                        html.print(Lang.as("出库"));
                    }
                });
                col2.setReadonly(true);
                new DoubleField(search, Lang.as("仓别库存"), "CurStock_").setReadonly(true);
                // Quantity and unit price call page-script handlers on input, while the amount is
                // read-only on the form.
                new DoubleField(search, Lang.as("数量"), "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");
                new DoubleField(search, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()");
                new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
            }

            // No extra processing is needed before posting; the record goes to the modify service
            // as edited.
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护商品拆装单单身"));
            }
        }.build(jspPage, this, "TFrmTranAL", "TAppTranAL.download", "TAppTranAL.modify");
    }

    /**
     * Form-post variant of deleteBody for a single "it". It releases security codes when enabled,
     * deletes the line, saves the document, and reports through the modify buffer plus a redirect
     * instead of JSON.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = StockServices.TAppTranAL.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }
            DataSet dsAL = svr1.dataOut();
            String it = this.getRequest().getParameter("it");
            // An "it" that matches no line is not an error: the document is saved unchanged and
            // "删除成功！" is still reported.
            if (dsAL.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AL.name())).isOkElseThrow();
                }
                dsAL.delete();
            }
            ServiceSign svr2 = StockServices.TAppTranAL.modify.callLocal(this, dsAL);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAL.modify");
    }

    // 步骤一：选择部门
    public IPage appendStep1() {
        // Prepares the shared department picker: its buffer gets the title, the page to go back
        // to, and appendHead as the target it continues to after a department is chosen.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记拆装单，第一步：选择部门"));
            buff.setValue("proirPage", "TFrmTranAL");
            buff.setValue("selectTarget", "TFrmTranAL.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates an empty document for the chosen department and opens it in the edit page. Default
     * out and in warehouses come from the user's options, with a fallback when either option is
     * empty.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.appendHead");
                MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL")) {
            var deptCode = jspPage.getValue(buff, "deptCode");
            String whCode0 = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            String whCode1 = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            var control = TWHControl.getWHControl(this);
            // Fallback warehouse: the localized literal "仓库" when warehouse control is whcNone,
            // otherwise the corporation's default CW code. For example, an empty out-warehouse
            // option and an in-warehouse option "W2" give WHCode0_ the fallback and WHCode1_ "W2".
            var def = (control == TWHControl.whcNone) ? Lang.as("仓库") : DefaultCWCode.getString(this);
            if ("".equals(whCode0)) {
                whCode0 = def;
            }
            if ("".equals(whCode1)) {
                whCode1 = def;
            }

            // 创建单头
            DataRow headIn = new DataRow();
            // New head: today's date, the chosen department, the current user as SalesCode_,
            // Status_ 0 and Final_ false.
            headIn.setValue("TB_", TBType.AL.name());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("SalesCode_", this.getUserCode());
            headIn.setValue("WHCode0_", whCode0);
            headIn.setValue("WHCode1_", whCode1);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);

            ServiceSign svr = StockServices.TAppTranAL.append.callLocal(this, headIn);
            // The failure message goes to the list buffer, because the redirect returns to the
            // list page, which displays that buffer.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL");
            }

            // The service assigns the number; the redirect passes it as tbNo to the edit page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAL.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Product picker for the current document. It searches TAppPartStock.SelectProduct against the
     * out warehouse stored in the modify buffer and lets the user post checked parts as out or in
     * lines.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL", Lang.as("商品拆装单"));
        header.addLeftMenu("TFrmTranAL.modify", Lang.as("修改"));

        header.setPageTitle(Lang.as("选择商品料号"));
        this.setName(Lang.as("选择商品料号"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer).setText("&nbsp;数量：");
        // The quantity box starts at 1. The two buttons call postDismountingPart with false for
        // out lines and true for in lines, and addDetail stores that choice as "type".
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
        if (getClient().isPhone()) {
            footer.addButton(Lang.as("出库"), "javascript:postDismountingPart(false);");
            footer.addButton(Lang.as("入库"), "javascript:postDismountingPart(true);");
        } else {
            footer.addButton(Lang.as("增加出库商品"), "javascript:postDismountingPart(false);");
            footer.addButton(Lang.as("增加入库商品"), "javascript:postDismountingPart(true);");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TWebGatherProducts");// 功能帮助

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.selectProduct");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.modify")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                // shopStatus is true once a shopping record for TBType.AL exists, which appendBody
                // writes after adding products.
                boolean shopStatus = Application.getBean(this, ShoppingImpl.class).read(TBType.AL) != null;
                html.println("select_main(%b, '%s');", shopStatus, TBType.AL.name());
                html.println("trCheck();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
            });

            // Builds a backtick-separated key/value string. With WHCode0_ "W01" it is
            // "TB_`AL`CWCode_`W01`", and the substring drops the final backtick, giving
            // "TB_`AL`CWCode_`W01".
            StringBuilder strBuffer = new StringBuilder();
            strBuffer.append("TB_").append("`").append(TBType.AL.name()).append("`")//
                    .append("CWCode_").append("`").append(buff2.getString("WHCode0_")).append("`");
            buff1.setValue("params", strBuffer.toString().substring(0, strBuffer.toString().length() - 1));
            buff1.setValue("serviceCode", "TAppPartStock.SelectProduct");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmTranAL.selectProduct") //
                    .buffer(buff1) //
                    .dataRow(dataIn) //
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectProduct_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_")//
                    .autofocus(true), "MaxRecord_"));

            // The same parameters are also kept as JSON in "auiParams", stored in the buffer and
            // rendered as a hidden field so they travel with each search post.
            DataRow row1 = new DataRow();
            row1.setValue("tb", TBType.AL.name()).setValue("CWCode_", buff2.getString("WHCode0_"));
            row1.setValue("serviceCode", "TAppPartStock.SelectProduct");

            dataIn.setValue("auiParams", row1.json());
            search.buffer().setValue("auiParams", row1.json());
            search.addBlock(formStyle.getHiddenField("auiParams", "auiParams"));
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")//
                    .dialog(DialogConfig.showBrandDialog())//
                    .placeholder(Lang.as("请点击选择商品品牌"))//
            ).display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")//
                    .dialog(DialogConfig.showProductClassDialog())//
                    .placeholder(Lang.as("请点击选择大类"))//
                    .readonly(true));
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));

            search.addBlock(formStyle.getString(Lang.as("售价范围"), "listUP")//
                    .placeholder(Lang.as("起始售价 - 截止售价"))//
            ).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("库存不等于零"), "Stock_")//
            ).display(display);

            search.loadConfig(this);

            // The product service runs only on a submit or when a "pageno" parameter is present.
            // Otherwise dataOut stays empty, so the first visit shows an empty grid.
            boolean button = search.readAll(this.getRequest(), "submit");

            DataSet dataOut = new DataSet();
            if (button || (this.getRequest().getParameter("pageno") != null)) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("TB_", TBType.AL.name());
                headIn.setValue("Classify_", 1);
                headIn.setValue("CWCode_", buff2.getString("WHCode0_"));

                // The class path is split on "->": "A->B->C" fills Class1_ A, Class2_ B and
                // Class3_ C, while an empty value splits to one empty string and sets only Class1_
                // to "".
                var partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // A failed search returns the page with the message and no grid.
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // 表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 选择
            var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            // Only rows with Classify_ 0 get a selectable checkbox. Other rows carry their code in
            // a hidden span, and both forms HTML-escape the code.
            select.createText((ds, html) -> {
                if (ds.getInt("Classify_") == 0) {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", escapeHtml(ds.getString("Code_")));
                } else {
                    html.print("<span role='partCode' style='display: none;'>%s</span>", escapeHtml(ds.getString("Code_")));
                }
            });

            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            if (CorpConfig.showPartImage(this)) {
                // The image column exists only when the corporation enables part images; an empty
                // ImgUrl_ prints nothing.
                new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5).createText((ds, html) -> {
                    String url = ds.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            var col2 = new StringField(grid, Lang.as("品名规格"), "Code_", 12).setShortName("");
            // Product cell: an optional external readme link with an icon, then a link to
            // TFrmTranSP.productDetail in a new tab whose text is the escaped description with
            // badges in front, then the spec in grey.
            col2.createText((ds, html) -> {
                String readmeUrl = ds.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), imageConfig.TAOBAO());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranSP.productDetail");
                url.putParam("partCode", ds.getString("Code_"));
                url.setTarget("_blank");
                String desc = escapeHtml(ds.getString("Desc_"));
                String spec = escapeHtml(ds.getString("Spec_"));
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                boolean lowerShelf = ds.getBoolean("LowerShelf_");
                // Each badge is prepended, so the last one added appears first. A delisted product
                // with BomLevel_ 1 shows "制" before "下架" before the description.
                if (lowerShelf) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", //
                            Lang.as("下架"), desc);
                }
                if (ds.getInt("sales_") > 0 || !"".equals(ds.getString("SPNo_"))) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", //
                            Lang.as("促"), desc);
                }
                // For Classify_ above 0 the detail link also carries this page as action. The
                // badge reads "型号" for 1, "子项" for 2 and is empty for any other value, and its
                // onclick returns false so clicking the badge does not follow the link.
                if (ds.getInt("Classify_") > 0) {
                    url.putParam("action", "TFrmTranAL.selectProduct");

                    StringBuilder classify = new StringBuilder();
                    classify.append("<span style='border: 1px solid red; color: red; ");//
                    classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");//
                    classify.append("onclick='return false;'>");//
                    if (ds.getInt("Classify_") == 1) {
                        classify.append(Lang.as("型号"));
                    } else if (ds.getInt("Classify_") == 2) {
                        classify.append(Lang.as("子项"));
                    }
                    classify.append("</span>");
                    desc = classify.toString() + desc;
                }
                if (ds.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", //
                            Lang.as("制"), desc);
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });
            var col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            var col6 = new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");
            var col4 = new StringField(grid, Lang.as("包装"), "Unit1_", 3);
            var col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            AbstractField col8 = null;
            // col8 stays null unless the storage-location column is enabled, yet the phone layout
            // below still passes it to addItem.
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);//储位编号
            }

            // Phone layout: select box, number and name on the first line, then small tables for
            // brand and location, stock and unit, packaging, and price.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col1, col8).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Adds the given parts to the document whose tbNo is in the modify buffer, as in lines
     * (WHCode1_) when the buffered type is "true" and as out lines (WHCode0_) otherwise.
     * TranALRecord loads and saves the document. Any exception, including a failed stock lookup,
     * ends up as a message on the handle instead of propagating.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify"); //
                TranALRecord obj = new TranALRecord(this)) {
            boolean type = false;
            String temp = jspPage.getValue(buff, "type");
            type = "true".equals(temp);

            String tbNo = buff.getString("tbNo");
            // Without a buffered tbNo there is no document to add to, so the handle gets a message
            // and result stays unset.
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到您的拆装单号！"));
                return;
            }
            DataSet dsAL = obj.open(tbNo);
            // The warehouse used for stock lookups follows the line direction chosen above.
            String cwCode = dsAL.head().getString(type ? "WHCode1_" : "WHCode0_");

            final String[] sourceFields = new String[] { "Code_", "Desc_", "Spec_", "Unit_", "OriUP_" };
            final String[] targetFields = new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_" };
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // A part already on the document is not added again. Only its Type_ and current
                // stock are refreshed, and continue skips the amount recalculation, so its
                // quantity is unchanged.
                if (dsAL.locate("PartCode_", partCode)) {
                    dsAL.setValue("Type_", type);
                    dsAL.setValue("CurStock_", getWHStock(partCode, cwCode));
                    continue;
                } else {
                    // New parts are looked up by PartCode_ alone, and the current record of the
                    // result supplies code, name, spec, unit and price.
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();

                    if (dsAL.locate("PartCode_", partCode)) {
                        dsAL.setValue("Num_", dsAL.getDouble("Num_") + num);
                    } else {
                        // A new line copies the source fields under their document names; Code_
                        // becomes PartCode_. It_ takes the appended record's number, and the
                        // quantity comes from the shopping item.
                        dsAL.append();
                        dsAL.copyRecord(dataSource.current(), sourceFields, targetFields);
                        dsAL.setValue("CorpNo_", this.getCorpNo());
                        dsAL.setValue("TBNo_", tbNo);
                        dsAL.setValue("It_", dsAL.recNo());
                        dsAL.setValue("Type_", type);
                        dsAL.setValue("CurStock_", getWHStock(partCode, cwCode));
                        dsAL.setValue("Num_", num);
                        dsAL.setValue("Remark_", "");
                        dsAL.setValue("Final_", false);
                    }
                }
                // Amount is quantity times unit price, for example 3 × 12.5 = 37.5.
                dsAL.setValue("OriAmount_", dsAL.getDouble("Num_") * dsAL.getDouble("OriUP_"));
            }

            // Nothing is stored until modify succeeds; on failure the handle gets the record's
            // message and result stays false.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsAL.size());
            // Records the document number and its line count against TBType.AL, which is what
            // makes selectProduct's shopStatus true.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AL, tbNo, dsAL.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Refreshes CurStock_ for every line. Each part is looked up in WHCode1_ for in lines or
     * WHCode0_ for out lines, and the PartCode_/CurStock_ pairs are sent to updateStock.
     */
    public IPage updateStock() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify"); //
                TranALRecord obj = new TranALRecord(this)) {
            String tbNo = this.getRequest().getParameter("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("单号为空，无法更新！"));
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            DataSet dsAL = obj.open(tbNo);
            DataSet dataSet = new DataSet();
            while (dsAL.fetch()) {
                boolean type = dsAL.getBoolean("Type_");
                dataSet.append();
                dataSet.setValue("PartCode_", dsAL.getString("PartCode_"));
                // A failed stock lookup throws WorkingException out of this method, so no update
                // is sent.
                dataSet.setValue("CurStock_", getWHStock(dsAL.getString("PartCode_"), dsAL.head().getString(type ? "WHCode1_" : "WHCode0_")));
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.appendDataSet(dataSet);
            ServiceSign svr = StockServices.TAppTranAL.updateStock.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("库存更新完成！"));
            }
            return new RedirectPage(this, "TFrmTranAL.modify");
        }
    }

    /**
     * Returns "" for null and otherwise replaces the five HTML-special characters. "&" goes first
     * so the entities added afterwards are not escaped again: <a&"b"> becomes
     * &lt;a&amp;&quot;b&quot;&gt;.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Reads Stock_ from GetStockNum for one part in one warehouse and throws WorkingException with
     * the service message when the call fails.
     */
    private double getWHStock(String partCode, String CWCode) throws WorkingException {
        DataRow headIn = new DataRow();
        headIn.setValue("PartCode_", partCode);
        headIn.setValue("CWCode_", CWCode);

        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head().getDouble("Stock_");
    }

    /**
     * Column customization page for the list. It uses the same "TFrmTranAL" key that execute
     * passes to loadFromMongo and posts back to this action.
     */
    public IPage setExecuteCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAL", Lang.as("商品拆装单"));
        page.setOwnerPage("TFrmTranAL");
        page.setAction("TFrmTranAL.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Writes a PDF straight to the response: the report data from GetPrintReport1 when the call
     * succeeds, otherwise a PDF containing the service's error text. It returns null because the
     * response is already written.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranAL.GetPrintReport1");
        if (svr.exec("TBNo_", tbNo)) {
            TranALReport export = new TranALReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Prepares a print job and hands it to FrmSendPrint through that page's buffer. When status is
     * "0", printing is first checked against the report-security switch and the draft-print
     * option.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAL.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
                    // With report security on, a document whose status is "0" is never printed,
                    // whatever the draft-print option says.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AL.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    // Otherwise printing at status "0" needs AllowDraftPrint_ true from the
                    // options service for TB_ of this type.
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            // FrmSendPrint reads these values. lastUrl brings the user back to this document's
            // edit page after printing.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AL.name());
            buff.setValue("tableName", "TranD2H");
            buff.setValue("lastUrl", url);

            // Print parameters are sent as a JSON string. The printClassName request value itself
            // becomes a key with an empty value.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 商品防伪码扫描
    public IPage securityCode() {
        // Security-code scanning page for one document line. Its form posts each scan to
        // securityGoods, and it lists the codes already bound to the line.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));

        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            final String status = jspPage.getValue(buff, "status");
            final String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // num is HTML-escaped and its backslashes doubled so it can sit inside the
                // single-quoted JavaScript argument of page_init.
                html.println("page_init('%s');", escapeHtml(num).replace("\\", "\\\\"));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAL.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            // The line context (tbNo, it, type, partCode, cwCode) is echoed back as hidden inputs
            // so securityGoods and the footer links receive it on every post.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String type = jspPage.getValue(buff, "type");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("type").setValue(type);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);

            LocalService svr = new LocalService(this, "SvrPartSecurity.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            // For "in" lines the download is narrowed to codes of that part.
            if ("in".equals(type)) {
                // 获取该商品下的防伪码
                svr.dataIn().head().setValue("PartCode_", partCode);
            }
            // On failure the warn flag is set and the page returns at once, so the warning sound
            // plays on the next render of this page.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            // For "in" lines the last scanned code is shown read-only, and it is blanked when the
            // line has no codes yet. For other types the scanned code is put back into the input.
            if ("in".equals(type)) {
                if (dataOut.eof()) {
                    buff.setValue("SecurityCode_", "");
                }
                StringField col = new StringField(form, Lang.as("上次扫描"), "ABLastSecurityCode");
                col.setReadonly(true);
                form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));
            } else {
                form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));
            }

            // Radio values 1 (scan) and -1 (return) feed "num"; securityGoods adds the code when
            // num is above 0 and removes it otherwise.
            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");

            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            // Status 1 makes the page read-only: the code field is locked, the radios disabled and
            // the input cleared. A non-numeric status makes parseInt throw.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            var btn = new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search");
            btn.setHidden(true);

            // The count and grid appear only when codes exist; the page size of 1000 keeps most
            // lines' codes on one page.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                // 表格
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(1000);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                StringField col7 = new StringField(grid, Lang.as("拆装单号"), "TBNo_", 6);
                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);
                OperaField opera = null;
                // Delete links are offered only when status is not 1, matching the read-only mode
                // above.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);// 删除
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((r, x) -> {
                        x.setSite("TFrmTranAL.deleteSecurityAL");
                        x.putParam("securityCode", r.getString("SecurityCode_"));
                        x.putParam("partCode", r.getString("PartCode_"));
                    });
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }

                // Export is PC-only and reuses this download's service id and export key so the
                // queue can rerun the same query.
                if (!this.getClient().isPhone()) {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmTranAL.exportSecurityCode")//
                            .putParam("service", svr.service())//
                            .putParam("exportKey", svr.getExportKey())//
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"), String.format("javascript:exportExcel('%s')", url1.getUrl()));
                }
            }
            // Import and select buttons appear only when status is "0"; selecting from stock
            // applies only to "out" lines.
            if ("0".equals(status)) {
                if (!this.getClient().isPhone()) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("TFrmTranAL.importSecurityCode")//
                            .putParam("tbNo", tbNo)//
                            .putParam("it", it)//
                            .putParam("partCode", partCode)
                            .putParam("type", type);
                    footer.addButton(Lang.as("从Excel导入"), url2.getUrl());
                }

                if ("out".equals(type)) {
                    UrlRecord url3 = new UrlRecord();
                    url3.setSite("TFrmTranAL.selectSecurityCode")//
                            .putParam("tbNo", tbNo)//
                            .putParam("it", it)//
                            .putParam("partCode", partCode)//
                            .putParam("cwCode", cwCode);
                    footer.addButton(Lang.as("选择"), url3.getUrl());
                }
            }

            // Messages and sound flags are consumed once: each is acted on, then reset in the
            // buffer so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }

            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export that reads from the securityCode page using the
     * TFrmTranTB.exportSecurityCode template.
     */
    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAL.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    // 选择绑定防伪码
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.selectSecurityCode")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            search.action("TFrmTranAL.selectSecurityCode") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("防伪码"), "SecurityCode_")));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status_, PartCode_ and CWCode_ are set after copying the search row, so they
            // override any values the form carried.
            headIn.setValue("Status_", 1);
            // 查询条件
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAL.addSecurityCode");

            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranAL.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.createText((record, html) -> {
                // Each checkbox value packs "code`tbNo`it", for example "X9`T1`2", which
                // addSecurityCode splits on the backtick.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", escapeHtml(record.getString("SecurityCode_")), escapeHtml(tbNo), escapeHtml(it));
            }).setAlign("center").setShortName("");
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col3, col2).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 选择绑定防伪码
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.selectSecurityCode");
                MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.securityCode")) {
            String[] codes = this.getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the user returns to the selection page with a message.
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, "TFrmTranAL.selectSecurityCode");
            }
            for (String code : codes) {
                String[] arr = code.split("`");
                DataRow headIn = new DataRow();
                headIn.setValue("SecurityCode_", arr[0]);
                headIn.setValue("ALNo_", arr[1]);
                headIn.setValue("ALIt_", arr[2]);
                headIn.setValue("Type_", "out");
                ServiceSign svr = StockServices.TAppTranAL.appendSecurityAL.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAL.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, "TFrmTranAL.securityCode");
    }

    /**
     * Excel import of security codes. The first request renders an upload form carrying the line
     * context as hidden fields. A post with importFile "true" reads the file and binds each row
     * through excelAppend, then redirects to the scan page.
     */
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("从Excel导入"));

        // 侧边栏说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        // 设置文件上传表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));
        form.addHidden("partCode", getRequest().getParameter("partCode"));
        form.addHidden("type", getRequest().getParameter("type"));
        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 添加导入按钮
        var btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");

            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this); // 初始化表单

            // Any request without importFile "true" in the import head just shows the upload form.
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            String type = imp.dataSet().head().getString("type");

            // When a file row exists its data is read and every row is bound; a failing row throws
            // and is reported by the catch blocks below.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
            } else {
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it, partCode, type);
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "TFrmTranAL.securityCode");
            }
        } catch (ColumnValidateException err) {
            // Row and column from the exception are zero-based and shown one-based, so row 0,
            // column 2 reads as "第1行第3列".
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Appends each imported SecurityCode_ to the given line with the given type, adding PartCode_
     * only for "in". The first failing row throws WorkingException, and rows already appended
     * stay.
     */
    private void excelAppend(DataSet data, String tbNo, String it, String partCode, String type) throws WorkingException {
        data.first();
        while (data.fetch()) {
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", data.getString("SecurityCode_"));
            headIn.setValue("ALNo_", tbNo);
            headIn.setValue("ALIt_", it);
            headIn.setValue("Type_", type);
            if ("in".equals(type)) {
                headIn.setValue("PartCode_", partCode);
            }
            ServiceSign svr = StockServices.TAppTranAL.appendSecurityAL.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    /**
     * Handles one scan post. num defaults to 1 when missing or unparsable; above 0 binds the code
     * to the line, otherwise the code alone is sent to deleteSecurityAL. Both outcomes set msg
     * plus a sound flag for the scan page.
     */
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.securityCode")) {
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String alIt = jspPage.getValue(buff, "it");
            String alNo = jspPage.getValue(buff, "tbNo");
            String type = jspPage.getValue(buff, "type");
            String partCode = jspPage.getValue(buff, "partCode");

            ServiceSign svr = null;
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            if (num > 0) {
                // 扫描进
                headIn.setValue("ALNo_", alNo);
                headIn.setValue("ALIt_", alIt);
                headIn.setValue("Type_", type);
                headIn.setValue("PartCode_", partCode);
                svr = StockServices.TAppTranAL.appendSecurityAL.callLocal(this, headIn);
            } else {
                // 扫描退回
                svr = StockServices.TAppTranAL.deleteSecurityAL.callLocal(this, headIn);
            }

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAL.securityCode");
        }
    }

    /**
     * Removes one bound code for the given part and redirects to the scan page. A failure also
     * raises the warn flag.
     */
    public IPage deleteSecurityAL() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.securityCode")) {
            String securityCode = this.getRequest().getParameter("securityCode");
            String partCode = this.getRequest().getParameter("partCode");

            LocalService svr = new LocalService(this, "TAppTranAL.deleteSecurityAL");
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this,"TFrmTranAL.securityCode");
        }
    }

    /**
     * AJAX entry for the product picker. It turns the posted part codes and quantity into
     * ShopRecord items, runs them through the "TFrmTranAL" ShoppingForm's appendBody, and prints a
     * JSON reply.
     */
    public void addDetail() throws IOException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        double num = 1;
        // A num parameter that is present but not numeric makes Double.parseDouble throw.
        if (this.getRequest().getParameter("num") != null) {
            num = Double.parseDouble(this.getRequest().getParameter("num"));
        }
        String[] products = this.getRequest().getParameterValues("products");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            boolean type = false;
            // 入库为true
            String temp = jspPage.getValue(buff, "type");
            type = "true".equals(temp);
            // The line direction is stored in the modify buffer before appendBody runs, because
            // appendBody reads "type" from that buffer.
            buff.setValue("type", type);
        }

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord sr = shop.read(TBType.AL);
        // Without a shopping record for TBType.AL the reply is a JSON message and nothing is
        // added.
        if (sr == null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("msg", Lang.as("当前订单购物车模式为空，请重新进入当前订单"));
            this.getResponse().getWriter().print(JsonTool.toJson(map));
            return;
        }
        List<ShopRecord> items = new ArrayList<ShopRecord>();
        for (String partCode : products) {
            ShopRecord item = new ShopRecord(partCode, num, false);
            items.add(item);
        }

        ShoppingForm form = Application.getBean("TFrmTranAL", ShoppingForm.class);
        if (form == null) {
            throw new DataValidateException(String.format(Lang.as("不支持的购物类别：%s"), sr.getTb()));
        }

        ShoppingHandle handle = new ShoppingHandle();
        form.setSession(this.getSession());
        handle.setSr(sr);
        form.appendBody(jspPage, handle, items);
        // The JSON reply is written only when the handle carries a message, and it includes the
        // refreshed menu bar so the client can update it.
        if (handle.getMsg() != null) {
            jspPage.setMessage(handle.getMsg());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("msg", handle.getMsg());
            map.put("num", handle.getNum());
            map.put("ok", handle.isResult());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            this.getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    // 批号明细
    public IPage searchLotNoDetail() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL.modify", Lang.as("修改商品拆装单"));
        header.setPageTitle(Lang.as("批号明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("导入"), "javascript:selectRealityPartCode();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.modify")) {
            jspPage.addScriptFile("js/stock/al/TFrmTranAL_modify.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            jspPage.appendContent(html -> {
                html.println(String.format("<div id='selectRealityPartCode' style='display: none;'>"));
                html.println("<div>");
                // 隐藏域
                html.println("<input type='hidden' id='newRealityPartCode' name='newRealityPartCode'/>");

                html.println("料　　号：<input id='newRealityPartCodeName' name='newRealityPartCodeName'");
                html.println("readonly='readonly' placeholder='点击选择料号'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newRealityPartCode,newRealityPartCodeName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='realitySubmit()'>确认</button>");
                html.println("</div>");
            });

            String tbNo = buff.getString("tbNo");
            // Without a buffered tbNo the user is sent back to the edit page with a message.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("拆装单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranAL.appendLotNoDetail") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchLotNoDetail_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("批号条码"), "barcode")//
                    .autofocus(true)//
                    .placeholder(Lang.as("请使用采集器扫描批号条码"))
            ));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = StockServices.TAppTranAL.searchLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            DataSet dataLN = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAL.appendALBody");
            form2.addHidden("realityPartCode", "");

            DataGrid grid = jspPage.createGrid(form2, dataLN);
            var fdSelect = new StringField(grid, Lang.as("选择"), "select", 2);
            fdSelect.setAlign("center").setShortName("");
            fdSelect.createText((ds, html) -> {
                // The checkbox value packs "PartCode_`ALNum_`RemainNum`LotNo_", matching
                // appendALBody's split order. ALNum_ is read as a double, so a value of 2 appears
                // as 2.0.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>", //
                        escapeHtml(ds.getString("PartCode_")), //
                        ds.getDouble("ALNum_"), //
                        escapeHtml(ds.getString("RemainNum")), //
                        escapeHtml(ds.getString("LotNo_")) //
                );
            });
            var it = new ItField(grid);
            new StringField(grid, "UID_", "UID_");
            var col1 = new StringField(grid, Lang.as("料号"), "PartCode_", 4);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            var col4 = new StringField(grid, Lang.as("来源单号"), "SrcNo_", 4);
            var col7 = new DoubleField(grid, Lang.as("已导数量"), "Num_");
            var col5 = new DoubleField(grid, Lang.as("剩余数量"), "RemainNum");
            var col6 = new DoubleField(grid, Lang.as("拆装数量"), "ALNum_");
            if (this.getClient().isPhone()) {
                if (dataLN.eof()) {
                    new UINoData(jspPage.getContent());
                }
                //修改数量
                col6.createText((ds, html) -> {
                    var input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'data-num_='%s' oninput='appendALBody_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("partCode", ds.getString("PartCode_"));
                    map.put("num", ds.getString("RemainNum"));
                    map.put("lotNo", ds.getString("LotNo_"));
                    html.println(input, escapeHtml(col6.getField()), escapeHtml(ds.getString(col6.getField())), escapeHtml(JsonTool.toJson(map)));
                });
                //显示
                grid.addLine().addItem(fdSelect, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 添加批号明细
    public IPage appendLotNoDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = buff.getString("tbNo");
            String barcode = this.getRequest().getParameter("barcode");
            String cwCode = buff.getString("WHCode0_");

            // A scanned value containing "http" must also contain "lotNoInfo", and everything
            // after its first "=" is kept, so a query ending in "lotNoInfo=L88" yields "L88".
            if (barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }

            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.downloadLotNo //
                    .callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }

            DataSet dataLN = svr.dataOut();
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            data.head().setValue("LotNo_", barcode);
            data.head().setValue("CWCode_", cwCode);

            // Records from other warehouses are skipped. Each kept record's quantity is Num_ minus
            // UsedNum_, for example 10 − 4 = 6.
            while (dataLN.fetch()) {
                String partCode = dataLN.getString("PartCode_");
                double num = dataLN.getDouble("Num_");
                double usedNum = dataLN.getDouble("UsedNum_");
                if (!dataLN.getString("CWCode_").equals(cwCode)) {
                    continue;
                }
                data.append();
                data.setValue("PartCode_", partCode);
                data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                data.setValue("Num_", num - usedNum);
            }
            // When no record survives the warehouse filter, nothing is sent and the user is told
            // the lot has nothing to add.
            if (data.eof()) {
                buff.setValue("msg", Lang.as("该商品批号不存在可以添加的明细！"));
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }

            ServiceSign svr1 = StockServices.TAppTranAL.appendLotNoDetail.callLocal(this, data);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加批号明细成功"));
            }
            return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
        }
    }

    /**
     * Imports the checked lot-detail rows as document lines. It sends the out warehouse, tbNo and
     * the chosen realityPartCode in the head, and one row per checked box.
     */
    public IPage appendALBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAL.modify")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String cwCode = buff.getString("WHCode0_");
            String tbNo = buff.getString("tbNo");
            String realityPartCode = this.getRequest().getParameter("realityPartCode");
            // Nothing checked or no buffered tbNo returns to the lot page with a message before
            // the service is called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品批号明细"));
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单号不能为空"));
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CWCode_", cwCode);
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("RealityPartCode_", realityPartCode);

            for (String item : items) {
                // Splits the packed checkbox value into part code, AL quantity, remaining quantity
                // and lot number; the numbers are passed on as strings.
                String[] arr = item.split("`");
                String partCode = arr[0];
                String alNum = arr[1];
                String num = arr[2];
                String lotNo = arr[3];

                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("ALNum_", alNum);
                dataIn.setValue("Num_", num);
                dataIn.setValue("LotNo_", lotNo);
            }

            ServiceSign svr = StockServices.TAppTranAL.appendALBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            buff.setValue("msg", Lang.as("导入成功"));
            return new RedirectPage(this, "TFrmTranAL.modify");
        }
    }

    /**
     * Dispatches the requested function id through the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
