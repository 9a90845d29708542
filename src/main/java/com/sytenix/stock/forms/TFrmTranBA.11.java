package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UILabel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds a transfer order (TFrmTranAH) from the checked lines of a picking order. On any
     * validation or service failure it stores the text under "msg" in the user's buffer for the
     * "modify" page and redirects back to the transferOrder page. On success it opens the new
     * order's modify page.
     */
    public IPage create() {
        String tb = getRequest().getParameter("tb");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), this.getTranBAUrl("modify")})) {
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite(this.getTranBAUrl("transferOrder")).putParam("tbNo",
                    this.getRequest().getParameter("tbNo"));
            // 得到选中商品行
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // Nothing checked is rejected before the warehouses are looked at, so this message
            // takes priority over the warehouse messages.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要生成的商品明细"));
                return new RedirectPage(this, urlRecord.getUrl());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TB_", tb);
            String srcWHCode = this.getRequest().getParameter("srcWHCode");
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", Lang.as("请选择调出仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = this.getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", Lang.as("请选择调入仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            // The source picking order number is kept as the remark of the new transfer order.
            dataIn.head().setValue("Remark_", this.getRequest().getParameter("tbNo"));
            for (String item : items) {
                // Each checked value is "partCode`num", for example "A001`5" gives part A001 and
                // quantity 5. Any text after a second backtick is ignored.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("Num_", arr[1]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }

            // The service returns the new order number in TBNo_. It becomes the tbNo parameter of
            // the TFrmTranAH modify page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            UrlRecord urlRecord1 = new UrlRecord();
            urlRecord1.setSite("TFrmTranAH.modify").putParam("tbNo", tbNo);
            return new RedirectPage(this, urlRecord1.getUrl());
        }
    }

    /**
     * Lists the order's lines for quantity adjustment. The order number and status come from the
     * buffer that the modify page keeps. Status 0 is the input state, and only in it are the cells
     * editable and the save button shown.
     */
    public IPage changeNumber() {
        // 创建Page页面
        UICustomPage jspPage = new UICustomPage(this);
        // 添加Header部分
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("调整领料数量"));

        // Plugins may add grid columns and export buttons. They get the same status, so they can
        // follow the same read-only rule.
        List<Plugin_TFrmTranBA_changeNumber> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmTranBA_changeNumber.class);

        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTranBAUrl("modify")})) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), getTranBAUrl("changeNumber")})) {

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");

                // 添加Toolbar部分
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("注：对商品的领料数量进行调整"));

                String tbNo = buffM.getString("tbNo");
                int status = buffM.getInt("status");
                ServiceSign svr = ManufactureServices.TAppTranBA.searchNumber
                        .callLocal(this, DataRow.of("TBNo_", tbNo));
                DataSet dataOut = svr.dataOut();
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 建立表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("料号"), "PartCode_", 3);
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col5 = new DoubleField(grid, Lang.as("仓存量"), "Stock_", 5);
                DoubleField col6 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                // Num1_ and Num_ are both tied to onGridEdit(), so editing one can recalculate the
                // other in the browser using the pack rate Rate1_.
                col7.setReadonly(status != 0);
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 5);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);

                pluginsList.forEach(item -> {
                    item.changeNumber_attachField(grid, status);
                });

                // On phones the columns are laid out in rows of their own. While editable, the
                // cells are plain inputs that call onGridEdit_phone with the corp number.
                if (getClient().isPhone()) {
                    // 数量、件数部分列说明
                    if (status == 0) { // 非审核下才允许输入
                        col7.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'"
                                    + " oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                        });
                        col4.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'"
                                    + " data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            // Rate1_ and PartCode_ travel as JSON in data-num_, giving the phone
                            // script what it needs to convert between pieces and quantity.
                            Map<String, String> map = new HashMap<>();
                            map.put("Rate1_", record.getString("Rate1_"));
                            map.put("PartCode_", record.getString("PartCode_"));
                            html.println(input, col4.getField(), record.getString(col4.getField()),
                                    JsonTool.toJson(map), getCorpNo());
                        });
                    }
                    // 手机端UI设定
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                }

                // 插件
                pluginsList.forEach(item -> {
                    item.changeNumber_attachExport(toolbar, svr);
                });

                UIFooter footer = jspPage.getFooter();
                // The phone version of save passes the button itself so that saveTran_phone can
                // work on it. The desktop version passes only the URL.
                if (status == 0) { // 只有输入状态才允许保存
                    String url = getTranBAUrl("updateNumber");
                    if (!getClient().isPhone())
                        footer.addButton(Lang.as("保存"), String.format("javascript:updateData('%s')", url));
                    else
                        footer.addButton(Lang.as("保存"), String.format("javascript:saveTran_phone('%s',this)", url));
                }
                return jspPage;
            }
        }
    }

    /**
     * Export reuses the changeNumber page as the data source through the export queue.
     */
    public IPage exportChangeNumber() throws WorkingException {
        // 导出excel
        return new ExportExcelQueue(this).export(getTranBAUrl("changeNumber"), getTranBAUrl("exportChangeNumber"));
    }

    /**
     * Answers an AJAX call with a ResultMessage instead of a page. The posted JSON holds only the
     * changed rows, so an empty set means nothing changed and the service is not called.
     */
    public void updateNumber() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTranBAUrl("modify")});) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            // The order number is taken from the modify buffer and not from the request, so the
            // rows always go to the order currently open in this user's session.
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.updateNumber.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Saves the inspection for the order being edited. On success it opens the scanning page with
     * the order number and warehouse. On failure it returns to modify with the message in the
     * buffer.
     */
    public IPage saveInspection() {
        try (MemoryBuffer buffBA = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), this.getTranBAUrl("modify")})) {
            String tbNo = buffBA.getString("tbNo");
            String cwCode = buffBA.getString("cwCode");
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBA.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
            return new RedirectPage(this, getTranBAUrl("scanCheck")).put("TBNo_", tbNo)
                    .put("CWCode_", cwCode);
        }
    }

    /**
     * Scanning page. Each submit records one scanned lot against the order, then reloads the
     * inspection data and shows the lines still to scan separately from the lines already done.
     */
    public IPage scanCheck() {
        // 创建Page页面
        UICustomPage jspPage = new UICustomPage(this);
        // 获取Header页面部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改领料单"));
        header.setPageTitle(Lang.as("扫描领料明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), this.getTranBAUrl("modify")});) {
            String key = jspPage.getValue(buff, "TBNo_"); // 领料单号码
            String cwCode = jspPage.getValue(buff, "CWCode_"); // 仓库
            // An empty order number stops the page before any service call.
            if ("".equals(key)) {
                jspPage.setMessage(Lang.as("领料单号不允许为空"));
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('form');");
            });

            // 建立查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Waiting is disabled so that a scanner can submit barcodes one after another without
            // the overlay.
            jspPage.setSearchWaitingId("");// 禁用等待
            search.setAction(getTranBAUrl("scanCheck"));
            new StringField(search, Lang.as("商品条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描商品条码"))
                    .setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            boolean warn = false;
            //扫描商品
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = this.getRequest().getParameter("barcode");
                try {
                    String lotNo = "";
                    // A URL-style QR code must be a lot-number code. The lot number is everything
                    // after the first '='. For example "...lotNoInfo?lotNo=L123" gives "L123".
                    if (barcode.contains("http")) {
                        if (barcode.indexOf("lotNoInfo") == -1) {
                            throw new DataValidateException(Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                        }
                        lotNo = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                    } else {
                        lotNo = barcode;
                    }
                    if (Utils.isEmpty(lotNo)) {
                        throw new DataValidateException(Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                    }
                    // elseThrow turns a service failure into an exception, so it is reported by
                    // the same catch as the validation errors.
                    DataSet dataLN = TradeServices.TAppInspection.download.callLocal(this, DataRow.of("LotNo_", lotNo))
                            .elseThrow();
                    if (dataLN.eof()) {
                        throw new DataQueryException(Lang.as("商品批号不存在！"));
                    }
                    String partCode = dataLN.getString("PartCode_");

                    // If the downloaded rows already contain a Type_ 1, non-final row for this
                    // order and lot, the lot counts as already added.
                    if (dataLN.locate("TBNo_;LotNo_;Type_;PartCode_;Final_", dataSet.getString("TBNo_"), lotNo, 1,
                            partCode, false)) {
                        throw new DataValidateException(Lang.as("该商品批号已添加！"));
                    }
                    // locate also moves the order's cursor to the matching line, so It_ and Num_
                    // read below belong to that part's line.
                    if (!dataSet.locate("PartCode_", partCode)) {
                        throw new DataValidateException(String
                                .format(Lang.as("当前领料单不存在启动批号管理的料号%s, 请重新扫描！"), partCode));
                    }

                    DataSet data = new DataSet();
                    data.head().setValue("PartCode_", partCode);
                    data.head().setValue("LotNo_", barcode);
                    data.head().setValue("CWCode_", cwCode);
                    data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                    data.head().setValue("It_", dataSet.getInt("It_"));
                    while (dataLN.fetch()) {
                        // A lot source can cover at most what the line still needs, for example
                        // OutNum_ 8 against Num_ 5 gives CheckNum_ 5. Only rows of the chosen
                        // warehouse, same part, Final_ set and Type_ 0 with a positive amount are
                        // sent.
                        double checkNum = dataLN.getDouble("OutNum_") < dataSet.getDouble("Num_")
                                ? dataLN.getDouble("OutNum_")
                                : dataSet.getDouble("Num_");
                        if (dataLN.getString("CWCode_").equals(cwCode) && checkNum > 0
                                && dataLN.getString("PartCode_").equals(partCode) && dataLN.getBoolean("Final_")
                                && dataLN.getInt("Type_") == 0) {
                            data.append();
                            data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                            data.setValue("CheckNum_", checkNum);
                        }
                    }
                    TradeServices.TAppInspection.update.callLocal(this, data).elseThrow();
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    warn = true;
                }
            }
            // The data is searched again after the update, so the grids show the newly scanned
            // quantities.
            ServiceSign svr3 = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = svr3.dataOut();
            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                // Abs is used so that negative quantities compare by size. For example Num_ -5
                // with CheckNum_ 5 counts as fully scanned, and CheckNum_ 3 counts as still
                // pending.
                if (dataSet.getDouble("CheckNum_") < Math.abs(dataSet.getDouble("Num_"))) {
                    dataSet1.append().copyRecord(dataSet.current());
                } else {
                    dataSet2.append().copyRecord(dataSet.current());
                }
            }
            // 组成表格
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText(String.format("<b>%s</b>", Lang.as("待扫描商品：")));
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            DoubleField col3 = new DoubleField(grid1, Lang.as("总数量"), "Num_"); // 领料的总数
            DoubleField col4 = new DoubleField(grid1, Lang.as("已扫数量"), "CheckNum_");// 扫描数量
            // A tick image is shown only once something has been scanned. Zero is printed without
            // it.
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print("" + checkNum);
                }
            });
            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col3, col4).setTable(true);
            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText(String.format("<b>%s</b>", Lang.as("已扫描商品：")));
            DataGrid grid21 = new DataGrid(jspPage.getContent());
            grid21.setDataSet(dataSet2);
            ItField it2 = new ItField(grid21);
            DescSpecField col5 = new DescSpecField(grid21, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            DoubleField col7 = new DoubleField(grid21, Lang.as("总数量"), "Num_"); // 领料的总数
            DoubleField col8 = new DoubleField(grid21, Lang.as("已扫数量"), "CheckNum_");// 扫描数量
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print("" + checkNum);
                }
            });

            grid21.addLine().addItem(it2, col5);
            grid21.addLine().addItem(col7, col8).setTable(true);

            // The buffered message is shown once and then cleared, so it does not reappear on the
            // next scan.
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            if (warn) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
            }
            return jspPage;
        }
    }

    /**
     * Extension point for changeNumber. attachField runs before the phone layout is built.
     * attachExport receives the searchNumber result.
     */
    public static interface Plugin_TFrmTranBA_changeNumber extends Plugin {

        void changeNumber_attachField(DataGrid grid, int status);

        void changeNumber_attachExport(UIToolbar toolbar, ServiceSign svr);
    }
}
