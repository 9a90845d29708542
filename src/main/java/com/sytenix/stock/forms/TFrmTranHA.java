/*
 * Builds a quick stock-adjustment web form and its drill-down pages: execute lists parts with book
 * stock and editable actual stock, and saveInfo sends the edited rows back as one stocktake.
 * execute filters by brand, class, warehouse and stock state and calls the TAppTranHA download
 * service. Each grid row links to adjustProductCW, which shows per-warehouse stock. For
 * lot-tracked parts, that page links on to searchRejectNumTotal and then to searchDetail.
 * sendPrint stores print parameters in the user's FrmSendPrint buffer before redirecting there.
 * Each page keeps its search values in its own MemoryBuffer keyed by user code and page name, so
 * filters survive between visits.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UISpan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;

@Webform(module = "TStock", name = "快速调整库存", group = MenuGroupEnum.其它工具)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranHA extends CustomForm {
    /**
     * Renders the main adjustment page; the grid's edited values are posted later by the page
     * script, and saveInfo is the handler that stores them.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单 "));
        header.setPageTitle(Lang.as("快速调整库存"));

        // 底栏
        UIFooter footer = jspPage.getFooter();
        // The reason caption and the edtRemark input sit in the footer; the save button runs the
        // client-side isEmptyCheck script rather than submitting the form, so the remark is
        // collected by script.
        UISpan sp = new UISpan(footer);
        sp.setId("reasonSpan");
        sp.setText(Lang.as("盘点原因 "));
        UIInputText editRemark = new UIInputText();
        editRemark.setOwner(footer);
        editRemark.setId("edtRemark");
        footer.addButton(Lang.as("保存"), "javascript:isEmptyCheck()");

        // 左侧
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("快速调整库存"));
        // Warns that only rows on the current page are saved, because the grid holds at most
        // MaxRecord_ rows and nothing is kept across pages.
        help.addLine("<font color='red'>快速盘点调整只支持当前页保存，请及时保存调整数据</font>");

        // 内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA")) {
            jspPage.addScriptFile("js/stock/ae/TFrmTranHA.js");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranHA");

            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            fdBrand.setReadonly(true);

            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            // 盘点仓别 CWCode_
            OptionField fdCWCode = new OptionField(search, Lang.as("盘点仓别"), "CWCode_");
            // Options for the stocktake warehouse come from TFrmStockCW.getAllCW with an empty
            // filter; the chosen code is carried into the print link below.
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, "");
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }

            StringField fdWHCode = new StringField(search, Lang.as("默认仓别"), "WHCode_");
            fdWHCode.setReadonly(true).setPlaceholder(Lang.as("请点击选择仓别"));
            fdWHCode.setDialog(DialogConfig.showPartStockDialog());

            OptionField fdStockNum = new OptionField(search, Lang.as("当前库存"), "StockIndex_");
            fdStockNum.put("0", Lang.as("所有库存数量"));
            fdStockNum.put("1", Lang.as("库存量不等于零"));
            fdStockNum.put("2", Lang.as("库存量小于零"));
            // Defaults the stock filter to 0 (all quantities) before readAll, so a value the user
            // posted or buffered can replace it.
            search.current().setValue(fdStockNum.getField(), 0);

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // Caps the download at 500 rows unless the user enters another number.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll pulls the posted or buffered values into search.current(); the values read
            // after this line reflect the user's filters.
            search.readAll();

            // The class picker returns a path joined by "->"; for example "Tools->Hand" gives
            // Class1_=Tools and Class2_=Hand. An empty value splits to one empty element, so
            // Class1_ is always written, as an empty string when no class is chosen.
            String[] partClass = fdPartClass.getString().split("->");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // Classify_ is forced to 1 after copying the form values, so the form cannot replace
            // it.
            headIn.setValue("Classify_", 1);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Runs the download in-process; on failure only the message is shown, and no grid or
            // print link is built.
            ServiceSign svr = StockServices.TAppTranHA.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品品牌 "), "Brand_", 4);
            PartClassField col2 = new PartClassField(grid, Lang.as("商品类别 "), "Class1_", 6);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");
            StringField col11 = new StringField(grid, Lang.as("商品编号"), "Code_");
            DoubleField col4 = new DoubleField(grid, Lang.as("账面库存 "), "OldStock_", 4);
            // Actual stock and the gain/loss column are the two editable cells, and both call
            // onGridEdit() on change so the script can keep them in step with each other.
            DoubleField col5 = new DoubleField(grid, Lang.as("实际库存 "), "CurWHStock_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            DoubleField col6 = new DoubleField(grid, Lang.as("盈亏数量 "), "diff", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);
            StringField col8 = new StringField(grid.getExpender(), Lang.as("商品条码 "), "BarCode_", 2);
            StringField col9 = new StringField(grid.getExpender(), Lang.as("商品单位 "), "Unit_", 2);
            StringField col10 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_", 18);
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setValue(Lang.as("分仓库存"));
            opera.setField("opera");
            opera.setShortName("");
            // Each row links to adjustProductCW with adjustTag=1, which selects the breadcrumb
            // that leads back to this page.
            opera.createUrl((rec, url) -> {
                url.setSite("TFrmTranHA.adjustProductCW");
                url.putParam("partCode", rec.getString("Code_"));
                url.putParam("adjustTag", "1");
            });

            ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
            expender.setShortName("");

            // 右侧
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            sheetUrl.setCaption(Lang.as("打印报表"));
            // The print link reuses the download call's service id and export key, so the printed
            // report follows the same query as the grid.
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            UrlRecord url = sheetUrl.addUrl();
            url.setName(Lang.as("打印库存盘点表"));
            url.setSite("TFrmTranHA.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("class", "TExportTranHA");
            url.putParam("printClassName", "TRptTranHA");
            // The selected stocktake warehouse rides along as cwCode, which sendPrint copies into
            // the print parameters.
            url.putParam("cwCode", fdCWCode.getString());
            // On phones the three stock cells are drawn as raw HTML. The book stock span carries a
            // hidden span with the part code, and the two inputs call onGridEdit_phone instead of
            // onGridEdit.
            if (getClient().isPhone()) {
                col4.createText((ds, html) -> {
                    // The book stock value is formatted with up to four decimals, so 12.5 shows as
                    // 12.5 and 3.0 shows as 3.
                    String stockSpan = String.format("<span role='%s' name='%s' style='width: 5em'>%s</span>", col4.getField(), col4.getField(), Utils.formatFloat("#.####", ds.getDouble(col4.getField())));
                    String codeSpan = String.format("<span style='display:none' role='%s' name='%s'>%s</span>", col11.getField(), col11.getField(), ds.getString(col11.getField()));
                    html.println(stockSpan + codeSpan);
                });
                col5.createText((ds, html) -> {
                    String input = "<input type='number' role='%s' name='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    html.println(input, col5.getField(), col5.getField(), Utils.formatFloat("#.####", ds.getDouble(col5.getField())));
                });
                col6.createText((ds, html) -> {
                    String input = "<input type='number' role='%s' name='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    html.println(input, col6.getField(), col6.getField(), ds.getString(col6.getField()));
                });
                // Phone layout stacks the columns into six lines, with the row number, description
                // and warehouse link first.
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Takes the grid rows as JSON in the data parameter, and the warehouse and remark as separate
     * parameters. It turns them into one stocktake submission and writes a ResultMessage to the
     * response.
     */
    public void saveInfo() throws IOException, WorkingException {
        var rm = new ResultMessage();
        DataSet stock = new DataSet();
        stock.setJson(getRequest().getParameter("data"));
        DataRow headIn = new DataRow();
        headIn.setValue("TB_", TBType.AE.name());
        headIn.setValue("TBName_", Lang.as("库存盘点单"));
        // Looks up the user's default department for document type AE (stocktake). Each saved line
        // is stamped with it, and the request stops here if the lookup fails.
        ServiceSign svrDept = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, headIn);
        if (svrDept.isFail()) {
            rm.setMessage(svrDept.message());
            getResponse().getWriter().print(rm);
            return;
        }

        // The permission record is read now, but it is consulted only after saving, to pick the
        // success message.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");

        DataRow deptRecord = svrDept.dataOut().head();
        String deptCode = deptRecord.getString("DeptCode_");
        String cwCode = getRequest().getParameter("cwCode");
        String remark = getRequest().getParameter("remark");
        DataSet dataIn = new DataSet();
        // The warehouse code from the client becomes the document's WHCode_ in the head, with the
        // remark.
        dataIn.head().setValue("WHCode_", cwCode);
        dataIn.head().setValue("Remark_", remark);
        // For each posted row, part details are fetched one call at a time. A failed lookup throws
        // WorkingException before anything is written, so one bad part aborts the whole save.
        while (stock.fetch()) {
            ServiceSign svrDisplay = StockServices.TAppStockCW.Display.callLocal(this, DataRow.of("PartCode_", stock.getValue("Code_")));
            if (svrDisplay.isFail()) {
                throw new WorkingException(svrDisplay.message());
            }
            DataRow partRecord = svrDisplay.dataOut().head();
            dataIn.append();
            dataIn.setValue("PartCode_", stock.getValue("Code_"));
            // Only Code_ and CurWHStock_ are taken from the posted row; description, spec, unit
            // and InUP_ come from the server lookup, not from the client.
            dataIn.setValue("Stock_", stock.getDouble("CurWHStock_"));
            dataIn.setValue("Desc_", partRecord.getString("Desc_"));
            dataIn.setValue("Spec_", partRecord.getString("Spec_"));
            dataIn.setValue("Unit_", partRecord.getString("Unit_"));
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("InUP_", partRecord.getString("InUP_"));
        }
        // All rows go in one call. On failure the message is returned with result false, and
        // nothing else is reported.
        ServiceSign svrUpdate = StockServices.TAppStockCW.UpdateNum_WHCode.callLocal(this, dataIn);
        if (svrUpdate.isFail()) {
            rm.setMessage(svrUpdate.message());
            rm.setResult(false);
            getResponse().getWriter().print(rm);
            return;
        }
        // isFinish decides only the wording. Without that right, the saved stocktake stays a draft
        // and stock is unchanged until someone else makes it take effect.
        if (ps.isFinish()) {
            rm.setMessage(Lang.as("保存信息成功！"));
        } else {
            rm.setMessage(Lang.as("保存信息成功！但由于您没有盘点单生效权限，盘点单仍是草稿状态，请让相关人员进行生效操作后，库存才会发生改变！"));
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    /**
     * Shows one part's stock split by warehouse. The adjustTag parameter records which page linked
     * here and sets the breadcrumbs to match.
     */
    public IPage adjustProductCW() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("显示分仓库存"));

        // 左侧
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA.adjustProductCW")) {
            // getValue reads partCode from the request or falls back to the buffered value, so a
            // reload without parameters still shows the last part.
            String partCode = jspPage.getValue(buff, "partCode");
            String repairedCW = getRequest().getParameter("repairedCW");
            // Stops with a validation error when no part code is known at all.
            DataValidateException.stopRun(Lang.as("商品编号未找到，请确认是否存在！"), "".equals(partCode));
            String adjustTag = getRequest().getParameter("adjustTag");
            // Tags 4, 3 and 2 come from order-material, customer-stock and part-stock pages; any
            // other value, including the 1 sent by execute, leads back to the stocktake pages.
            if ("4".equals(adjustTag)) {
                header.addLeftMenu("TFrmSubscribeDetail", Lang.as("订单用料查询"));
            } else if ("3".equals(adjustTag)) {
                header.addLeftMenu("FrmCusPartStock", Lang.as("商品库存管理"));
                header.addLeftMenu("FrmCusPartStock.showDetail?partCode=" + partCode, Lang.as("商品详细信息"));
            } else if ("2".equals(adjustTag)) {
                header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
                header.addLeftMenu("TFrmPartStock.showDetail?partCode=" + partCode, Lang.as("商品详细信息"));
            } else {
                header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单 "));
                header.addLeftMenu("TFrmTranHA", Lang.as("快速调整库存 "));
            }

            // The warehouse attribute filter and the tag are passed through to the Display
            // service, so the same part can be shown again for another warehouse type.
            DataSet dataOut = getPartInfo(jspPage, partCode, repairedCW, adjustTag);

            DataRow record = dataOut.head();

            // 是否可用库存选项
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            // 左侧
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("商品品牌：%s"), record.getString("Brand_"));
            help.addLine(Lang.as("商品料号：%s"), partCode);
            // The help panel reads brand, total stock, description and spec from the result's head
            // row, not from a grid row.
            help.addLine(Lang.as("总库存量：%s"), record.getString("Stock_"));
            help.addLine(Lang.as("商品品名：%s"), record.getString("Desc_"));
            help.addLine(Lang.as("商品规格：%s"), record.getString("Spec_"));

            // 内容
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString(Lang.as("仓别 "), "CWCode_").hideTitle(true));

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The stored quantity becomes a link to the grade summary only when all three
                // hold: the customer plugin is enabled, the caller tag is 2, and the head marks
                // the part as lot-numbered.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && "2".equals(adjustTag) && dataOut.head().getBoolean("UseLotNumber_")) {
                    block1.slot0(chunkStyle.getRowString(Lang.as("存放量 "), "Stock_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranHA.searchRejectNumTotal");
                        url.putParam("partCode", partCode);
                        url.putParam("CWCode_", dataOut.getString("CWCode_"));
                        return url.getUrl();
                    }));
                } else {
                    block1.slot0(chunkStyle.getRowString(Lang.as("存放量 "), "Stock_"));
                }
                // The warehouse attribute is shown by position in this list, so a RepairedCW_ of 2
                // displays as the third name; the desktop RadioField below uses the same order.
                List<String> list = new ArrayList<>();
                list.add(Lang.as("标准仓"));
                list.add(Lang.as("在途仓"));
                list.add(Lang.as("维修仓"));
                list.add(Lang.as("寄卖仓"));
                list.add(Lang.as("云仓"));
                list.add(Lang.as("委外仓"));
                // The phone layout changes with the option: without available stock the attribute
                // pairs with the quantity and Default_ gets its own block; with it, available
                // stock takes that slot and attribute and default share a second block.
                if (!avaiStockOption) {
                    block1.slot1(chunkStyle.getRowNumber(Lang.as("仓别属性"), "RepairedCW_").toList(list));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowBoolean(Lang.as("默认仓别 "), "Default_"));
                } else {
                    block1.slot1(chunkStyle.getRowString(Lang.as("可用库存 "), "AvaiStock_"));
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowNumber(Lang.as("仓别属性"), "RepairedCW_").toList(list));
                    block2.slot1(chunkStyle.getBoolean(Lang.as("默认仓别 "), "Default_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("仓别 "), "CWCode_", 3);
                col1.setAlign("center");
                DoubleField col2 = new DoubleField(grid, Lang.as("存放量 "), "Stock_");
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && "2".equals(adjustTag) && dataOut.head().getBoolean("UseLotNumber_")) {
                    col2.createUrl((rec, url) -> {
                        url.setSite("TFrmTranHA.searchRejectNumTotal");
                        url.putParam("partCode", partCode);
                        url.putParam("CWCode_", rec.getString("CWCode_"));
                    });
                }
                new BooleanField(grid, Lang.as("默认仓别 "), "Default_", 4);
                RadioField col5 = new RadioField(grid, Lang.as("仓别属性"), "RepairedCW_", 4);
                col5.add(Lang.as("标准仓"), Lang.as("在途仓"), Lang.as("维修仓"), Lang.as("寄卖仓"), Lang.as("云仓"), Lang.as("委外仓")).setAlign("center");
                if (avaiStockOption) {
                    new DoubleField(grid, Lang.as("可用库存 "), "AvaiStock_");
                }
            }
            // 成功信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Loads the part's per-warehouse rows from the Display service. Any failure message is set on
     * the page passed in.
     */
    private DataSet getPartInfo(UICustomPage jspPage, String partCode,
                                String repairedCW, String adjustTag) {
        // 携带仓别，再次显示分仓库存统计
        ServiceSign svr = StockServices.TAppStockCW.Display.callLocal(this,
                DataRow.of("PartCode_", partCode, "RepairedCW_", repairedCW, "AdjustTag", adjustTag));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
        }

        DataRow record = svr.dataOut().head();
        DataSet ds = svr.dataOut();
        // Writes each row's warehouse, stock, default flag and available stock back through typed
        // getters, so the grid reads a string, double, boolean and double for them.
        while (ds.fetch()) {
            ds.setValue("CWCode_", ds.getString("CWCode_"));
            ds.setValue("Stock_", ds.getDouble("Stock_"));
            ds.setValue("Default_", ds.getBoolean("Default_"));
            ds.setValue("AvaiStock_", ds.getDouble("AvaiStock_"));
        }
        ds.head().copyValues(record);

        return ds;
    }

    /**
     * Saves the print request in the FrmSendPrint buffer and redirects to that page, which reads
     * it back.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // Service and export key are stored twice, as top-level buffer values and inside the
            // JSON params string.
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("cwCode", getRequest().getParameter("cwCode"));
            // The print class name passed in the request becomes a JSON key holding the type
            // parameter; type is also stored under its own key.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            // lastUrl names this form so the print page has a page to return to.
            buff.setValue("lastUrl", "TFrmTranHA");

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Sums a part's quantities by grade and warehouse. It is reached from the stored-quantity link
     * on adjustProductCW.
     */
    public IPage searchRejectNumTotal() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("等级数量汇总"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA.searchRejectNumTotal")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "CWCode_");
            // The breadcrumb rebuilds the per-warehouse link with adjustTag=2, the only tag that
            // shows this page's link.
            header.addLeftMenu(String.format("TFrmTranHA.adjustProductCW?partCode=%s&adjustTag=2", partCode), Lang.as("显示分仓库存"));
            // Seeds the buffer with the part code before the search form is created, so the form
            // opens filtered on it.
            buff.setValue("SearchText_", partCode);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranHA.searchRejectNumTotal");
            new StringField(search, Lang.as("商品搜索"), "SearchText_");
            search.current().setValue("SearchText_", partCode);
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            OptionField fdWHCode = new OptionField(search, Lang.as("仓别"), "CWCode_");
            // The warehouse options come from the private getAllCW, which uses the warehouse code
            // as both value and caption.
            List<CWCode_Recoder> WHCode_list = getAllCW();
            for (CWCode_Recoder list : WHCode_list) {
                fdWHCode.put(list.getCode(), list.getName());
            }
            search.current().setValue("CWCode_", cwCode);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // isTotal is set after readAll, so it always applies and asks the service for totals
            // rather than detail rows.
            search.current().setValue("isTotal", true);
            ServiceSign signIn = StockServices.TAppTranHA.searchRejectNumTotal.callLocal(header, search.current());
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = signIn.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            RadioField col2 = new RadioField(grid, Lang.as("等级"), "Reject_", 5);
            col2.setAlign("center");
            // Grades are shown by position: 0 no grade, 1 qualified, 2 concession, 3
            // non-conforming, 4 scrap, matching the Reject_ options in searchDetail.
            col2.add(Lang.as("无等级"), Lang.as("合格"), Lang.as("让步接收"), Lang.as("不合格"), Lang.as("废品"));
            StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
            col3.setAlign("center");
            DoubleField col4 = new DoubleField(grid, Lang.as("总数量"), "Num_");
            col4.setAlign("center");
            // Each total links to searchDetail with its part, warehouse and grade, so the detail
            // page opens on exactly that group.
            col4.createUrl((rec, url) -> {
                url.setSite("TFrmTranHA.searchDetail");
                url.putParam("partCode", rec.getString("Code_"));
                url.putParam("CWCode_", rec.getString("CWCode_"));
                url.putParam("Reject_", rec.getString("Reject_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists the part warehouses from GetPartCWList and throws WorkingException when the call
     * fails. An empty code is marked as selected.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<CWCode_Recoder>();
        CWCode_Recoder item = new CWCode_Recoder();
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);

        if (svr.isFail())
            throw new WorkingException(svr.message());

        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // Code and name are both the warehouse code, so the dropdown shows codes.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if ("".equals(ds.getString("CWCode_")))
                item.setSelected("".equals(item.getCode()));
            items.add(item);
        }
        return items;
    }


    /**
     * Lists the lot-level movements behind one grade total and sums them in the toolbar.
     */
    public IPage searchDetail() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("等级批号明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA.searchDetail")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "CWCode_");
            String reject = jspPage.getValue(buff, "Reject_");
            // The breadcrumb goes back to the grade summary with the part and warehouse of this
            // query.
            header.addLeftMenu(String.format("TFrmTranHA.searchRejectNumTotal?partCode=%s&CWCode=%s", partCode, cwCode), Lang.as("等级数量汇总"));
            buff.setValue("SearchText_", partCode);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranHA.searchDetail");
            new StringField(search, Lang.as("商品搜索"), "SearchText_");
            search.current().setValue("SearchText_", partCode);
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            OptionField fdCWCode = new OptionField(search, Lang.as("仓别"), "CWCode_");
            List<CWCode_Recoder> WHCode_list = getAllCW();
            for (CWCode_Recoder list : WHCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            search.current().setValue("CWCode_", cwCode);

            OptionField fdReject = new OptionField(search, Lang.as("等级"), "Reject_");
            // Grade keys are the empty string for no grade and 1 to 4 for the rest, so the Reject_
            // value from the summary link selects the matching option.
            fdReject.put("", Lang.as("无等级"));
            fdReject.put("1", Lang.as("合格"));
            fdReject.put("2", Lang.as("让步接收"));
            fdReject.put("3", Lang.as("不合格"));
            fdReject.put("4", Lang.as("废品"));
            search.current().setValue("Reject_", reject);

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500); // 默认最多加载 500 笔

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Calls the same service as the summary page but leaves isTotal unset, and the result
            // is shown as individual lot rows.
            ServiceSign signIn = StockServices.TAppTranHA.searchRejectNumTotal.callLocal(header, search.current());
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = signIn.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col2.setAlign("center");
            StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            col3.setAlign("center");
            StringField col4 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col5.setAlign("center");
            RadioField col6 = new RadioField(grid, Lang.as("类型"), "Type_", 5);
            col6.setAlign("center");
            col6.add(Lang.as("入库"), Lang.as("出库"));
            RadioField col7 = new RadioField(grid, Lang.as("等级"), "Reject_", 5);
            col7.setAlign("center");
            col7.add(Lang.as("无等级"), Lang.as("合格"), Lang.as("让步接收"), Lang.as("不合格"), Lang.as("废品"));
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // The cursor is reset before summing because the grid was built from the same dataset.
            dataSet.first();
            double inNum = 0, outNum = 0, surplusNum = 0;
            while (dataSet.fetch()) {
                // Type_ 1 counts as outbound and any other value as inbound. For example, rows of
                // in 10, out 3 and in 5 give in 15, out 3 and remaining 12.
                if (dataSet.getInt("Type_") == 1) {
                    outNum += dataSet.getDouble("Num_");
                    surplusNum -= dataSet.getDouble("Num_");
                } else {
                    inNum += dataSet.getDouble("Num_");
                    surplusNum += dataSet.getDouble("Num_");
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption(Lang.as("数据合计"));
            new StrongItem(new UIComponent(line)).setName(Lang.as("入库合计")).setValue(inNum);
            new StrongItem(new UIComponent(line)).setName(Lang.as("出库合计")).setValue(outNum);
            new StrongItem(new UIComponent(line)).setName(Lang.as("剩余库存")).setValue(surplusNum);
        }
        return jspPage;
    }

    /**
     * Hands the function code to the base form's default dispatch, which runs the page method for
     * that code.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
