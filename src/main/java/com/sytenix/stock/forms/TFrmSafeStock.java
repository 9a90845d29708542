/*
 * Maintains per-warehouse safety stock lower and upper limits, and the day-count cycles used to
 * auto-calculate them. The main list page and the auto-calculation page each build a search form,
 * query a TAppStockCWT download service, and render either a phone card list or an editable PC
 * grid. The grid's save button posts edited rows as JSON to a matching save handler, and a per-row
 * link opens a one-product page whose own save handler writes one row per warehouse. Excel upload
 * either updates limits row by row for the warehouse chosen on the list page, or goes through
 * ImportExcelPage with importExecute appending one row at a time. State between requests travels
 * through per-user MemoryBuffers keyed by form name; importExcel leaves a "msg" entry that execute
 * shows once and then clears.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAutoCountStock;
import site.diteng.common.admin.services.options.corp.SafetyStockSynPartStock;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.trade.api.ApiPartInfo;

/**
 * SCOPE_PROTOTYPE makes Spring create a new instance each time the bean is requested, so
 * per-request state in the inherited CustomForm is not shared between users.
 */
@Webform(module = "TStock", name = "安全库存维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope(org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmSafeStock extends CustomForm implements IimportExcel {

    /**
     * Main list: reads the search form, turns the filled-in filters into service parameters, calls
     * Download, then lays out the result for phone or PC and adds the toolbar links for
     * auto-calculation, import and export.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("安全库存维护 "));
        UIFooter footer = jspPage.getFooter();

        // 安全库存设置只能在分仓别设置
        if (!SafetyStockSynPartStock.isOn(this)) {
            // This only sets a notice; the list still renders, whereas saveInfo and
            // saveEveryCWStock refuse to save when the option is off.
            jspPage.setMessage(Lang.as("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可"));
        }
        // The buffer key "TFrmSafeStock" is the same one importExcel writes "msg" into, which is
        // how the import result reaches this page; try-with-resources closes the buffer on every
        // return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSafeStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            // page_main is expected to be defined by the script files added just above; it is
            // called once the page loads.
            jspPage.addScriptCode(html -> html.println("page_main();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());

            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            // 关键字
            var searchStyle = search.defaultStyle();
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_")
                    .autofocus(true));

            // The optional filters start hidden on phones and switch to selectable display on PC,
            // and each layout gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 商品品牌
            search.addBlock(searchStyle.getString(Lang.as("商品品牌"), "brand").dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击获取品牌"))).display(display);
            // "*" stands for all brands; it is later left out of the service call (see the
            // BrandText_ check), so it never acts as a literal brand filter.
            search.dataRow().setValue("brand", "*");

            // 商品类别
            search.addBlock(searchStyle.getString(Lang.as("商品大类"), "partClass") //
                    .placeholder(Lang.as("请点击选择大类")).readonly(true) //
                    .dialog("showProductClassDialog")).display(display);

            // 仓别
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, search.dataRow().getString("CWCode"));
            // LinkedHashMap keeps the warehouses in the order getAllCW returned them, so the
            // dropdown shows them in that order.
            LinkedHashMap<String, String> cWCodeMap = new LinkedHashMap<>();
            for (CWCode_Recoder list : CWCode_list) {
                cWCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(searchStyle.getString(Lang.as("仓别查询"), "CWCode").toMap(cWCodeMap))
                    .display(display);
            // Requires getAllCW to return at least one warehouse; the first one becomes the
            // default selection.
            search.dataRow().setValue("CWCode", CWCode_list.get(0).getCode());

            // The empty key means default order and is not sent at all; keys "1" to "4" go to the
            // service as Index_.
            LinkedHashMap<String, String> indexMap = new LinkedHashMap<>();
            indexMap.put("", Lang.as("默认排序"));
            indexMap.put("1", Lang.as("安全库存下限升序排序"));
            indexMap.put("2", Lang.as("安全库存下限降序排序"));
            indexMap.put("3", Lang.as("安全库存上限升序排序"));
            indexMap.put("4", Lang.as("安全库存上限降序排序"));
            search.addBlock(searchStyle.getString(Lang.as("安全库存"), "Index").toMap(indexMap))
                    .display(display);

            // 展示笔数
            search.dataRow().setValue("MaxRecord_", 500);

            // 搜索赋值
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            String searchText = search.dataRow().getString("SearchText_"); // 关键字
            String brand = search.dataRow().getString("brand"); // 品牌
            // The class dialog fills a path such as "A->B->C", which splits into three levels.
            // split on an empty string yields one empty element, so Class1_ is then sent as "", which the
            // service takes as no class.
            String[] partClass = search.dataRow().getString("partClass").split("->"); // 多级分类
            String cwCode = search.dataRow().getString("CWCode");
            // A non-numeric value falls back to 500, e.g. "abc" gives 500 while "200" gives 200.
            int maxRecord = Utils.isNumeric(search.dataRow().getString("MaxRecord_"))
                    ? search.dataRow().getInt("MaxRecord_")
                    : 500;
            String index = search.dataRow().getString("Index"); // 排序条件

            // Save and reset are offered only on PC, because only the PC grid has editable limit
            // columns; updateData posts the grid together with the search form so saveInfo can
            // read the chosen warehouse.
            if (!getClient().isPhone()) {
                footer.addButton(Lang.as("保存"), String.format("javascript:updateData('TFrmSafeStock.saveInfo','%s')", search.getId()));
                footer.addButton(Lang.as("重置"), "javascript:reset()");
            }

            // Only filters that carry a value are put into the request, so an empty keyword, sort
            // or warehouse is simply absent rather than sent as "".
            DataRow dataIn = new DataRow();
            if (!"".equals(index))
                dataIn.setValue("Index_", index);
            dataIn.setValue("MaxRecord_", maxRecord);
            if (!"".equals(searchText))
                dataIn.setValue("SearchText_", searchText);
            if (!"".equals(brand) && !"*".equals(brand))
                dataIn.setValue("BrandText_", brand);
            // For example "A->B" sets Class1_=A and Class2_=B with no Class3_; any level beyond
            // the third is ignored.
            if (partClass.length > 0)
                dataIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataIn.setValue("Class3_", partClass[2]);
            if (!"".equals(cwCode))
                dataIn.setValue("CWCode_", cwCode);

            // The returned rows supply PartCode_, Unit_, Stock_, SafeStock_, UpSafeStock_,
            // UpdateDate_ and UpdateName, the fields both layouts below display.
            ServiceSign svr = StockServices.TAppStockCWT.Download.callLocal(this,
                    dataIn);
            // On failure only the message is shown, with no list, toolbar or export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var style = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                line1.slot2(style.getOpera(() -> {
                    // The lambda reads dataOut's current record when it runs, so each card links
                    // to its own product; setTag "0" makes setSafeStock link back to this page.
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmSafeStock.setSafeStock");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    url.putParam("setTag", "0"); // 0 代表的不是来自报警界面，而是来自维护界面
                    return url.getUrl();
                }).text(Lang.as("设置")));

                VuiBlock2201 line2 = new VuiBlock2201(chunk);
                line2.slot0(style.getRowString(Lang.as("商品编号"), "PartCode_"));
                line2.slot1(style.getRowString(Lang.as("商品单位"), "Unit_"));
                // The 2:1 ratio gives the left slot twice the width of the right slot.
                line2.ratio(2, 1);

                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(style.getNumber(Lang.as("当前库存"), "Stock_"));
                line3.slot1(style.getNumber(Lang.as("安全下限"), "SafeStock_"));
                line3.slot2(style.getNumber(Lang.as("安全上限"), "UpSafeStock_"));

                VuiBlock2201 line4 = new VuiBlock2201(chunk);
                line4.slot0(style.getRowString(Lang.as("更新时间"), "UpdateDate_"));
                line4.slot1(style.getRowString(Lang.as("更新人员"), "UpdateName"));
                line4.ratio(2, 1);
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);


                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");

                new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
                // The editable column field names SafeStock_ and UpSafeStock_, together with
                // PartCode_, are exactly what saveInfo reads from the posted data, so renaming
                // them breaks saving.
                new DoubleField(grid, Lang.as("安全下限"), "SafeStock_", 4).setReadonly(false);
                new DoubleField(grid, Lang.as("安全上限"), "UpSafeStock_", 4).setReadonly(false);
                // 操作
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue(Lang.as("设置"));
                // Same target and parameters as the phone card link, so both layouts open the same
                // per-warehouse page.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmSafeStock.setSafeStock");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("setTag", "0"); // 0 代表的不是来自报警界面，而是来自维护界面
                });

                // Unit, updater and update time sit in the expandable "more" area instead of
                // taking grid columns.
                ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");
                new StringField(grid.getExpender(), Lang.as("商品单位"), "Unit_", 4);
                new StringField(grid.getExpender(), Lang.as("更新人员"), "UpdateName", 4);
                new StringField(grid.getExpender(), Lang.as("更新时间"), "UpdateDate_", 4);

                jspPage.add("grid", grid);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("安全库存维护 "));

            // 是否启用安全库存上下限自动计算
            if (EnableAutoCountStock.isOn(this)) {
                // The auto-calculation page is reachable from here only while the
                // EnableAutoCountStock option is on.
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3
                    .addUrl()
                    .setName(Lang.as("安全库存上下限自动计算"))
                    .setSite("TFrmSafeStock.autoCountStock");
            }
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption(Lang.as("导入Excel"));
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("导入数据文件"));
            url1.setSite("TFrmSafeStock.importExcel");
            // The warehouse currently searched is passed on, so uploaded limits are written to
            // that warehouse only.
            url1.putParam("cwCode", cwCode);

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("导出XLS"));
            url2.setSite("TFrmSafeStock.export");
            // The export link carries the id and export key of the Download call just made, tying
            // the export to this query.
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage export() throws WorkingException  {
        // The second argument names this handler, so the queued export job knows which form and
        // function it came from.
        return new ExportExcelQueue(this).export("TFrmSafeStock", "TFrmSafeStock.export");
    }

    /**
     * Serves both the upload form and its submission: on the first visit it only renders the form,
     * and on a post with importFile set it reads the file and redirects to the list.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSafeStock", Lang.as("安全库存维护"));
        header.setPageTitle(Lang.as("导入数据文件"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从excel导入商品安全库存上下限"));

        // 仓别在上一层页面选好的
        String cwCode = getRequest().getParameter("cwCode");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // multipart/form-data is required for the browser to send the chosen file.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("cwCode", cwCode);
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        // The id importFile with data "true" matches the check further down that tells a submitted
        // form from a first visit.
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        // Clicking the import button only shows a progress text; the upload itself is the normal
        // form post.
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmSafeStock.batchImportExcel");
            imp.init(this);
            // The head holds the posted form fields; the records are the uploaded files, so eof
            // means no file was chosen.
            DataRow record = imp.dataSet().head();
            if ("true".equals(record.getString("importFile"))) {
                DataSet dataSrc = imp.dataSet();
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }
                // 自定义提示语句，调用框架时，给msg赋值
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmSafeStock")) {
                    // Each sheet row is sent on its own to UpdateSafeStock; a failing row throws,
                    // so rows before it stay saved, later rows are skipped, and no success msg is
                    // written.
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    dataSet.first();
                    while (dataSet.fetch()) {
                        DataRow dataIn = new DataRow();
                        dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                        dataIn.setValue("CWCode_", cwCode);
                        dataIn.setValue("UpSafeStock_", dataSet.getDouble("UpSafeStock_"));
                        dataIn.setValue("SafeStock_", dataSet.getDouble("SafeStock_"));
                        ServiceSign svr = StockServices.TAppStockCWT.UpdateSafeStock.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            throw new WorkingException(svr.message());
                        }
                    }
                    buff.setValue("msg", Lang.as("批次导入数据完成！"));
                }
                // The redirect lands on execute, which shows and then clears the msg just written
                // to the shared buffer.
                return new RedirectPage(this, "TFrmSafeStock");
            }
        } catch (ColumnValidateException err) {
            // The column index is shown 1-based, e.g. getCol() 0 is shown as column 1; the row
            // number is shown as received.
            new UIText(form).setText(String.format(
                    "<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure, including a WorkingException from a rejected row, is shown on the
            // upload form, which is re-rendered.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 保存修改的数据
    public void saveInfo() throws IOException {
        // Answers the PC save button on the list page: reads the posted grid JSON, copies the head
        // warehouse and each row's three fields into one dataset, saves them in a single
        // UpdateNum_SafeCWT call and prints the ResultMessage.
        ResultMessage rm = new ResultMessage();
        // 安全库存设置只能在分仓别设置
        if (!SafetyStockSynPartStock.isOn(this)) {
            rm.setMessage(Lang.as("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可"));
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet stock = new DataSet();
        stock.setJson(getRequest().getParameter("data"));

        DataSet dataIn = new DataSet();
        // The head value "CWCode" comes from the search form field of that name that updateData
        // sends along, and is renamed to CWCode_ for the service.
        dataIn.head().setValue("CWCode_", stock.head().getString("CWCode"));
        while (stock.fetch()) {
            dataIn.append();
            dataIn.setValue("PartCode_", stock.getValue("PartCode_"));
            dataIn.setValue("SafeStock_", stock.getValue("SafeStock_"));
            dataIn.setValue("UpSafeStock_", stock.getValue("UpSafeStock_"));
        }

        ServiceSign svr = StockServices.TAppStockCWT.UpdateNum_SafeCWT.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        // response返回  
        getResponse().getWriter().print(rm);
    }

    // 保存每个库别的库存上下限
    public void saveEveryCWStock() throws IOException {
        // Answers the save button on setSafeStock: partCode arrives in the query string built
        // there, and every posted row is one warehouse of that product.
        ResultMessage rm = new ResultMessage();
        String partCode = getRequest().getParameter("partCode");
        // 安全库存设置只能在分仓别设置
        if (!SafetyStockSynPartStock.isOn(this)) {
            rm.setMessage(Lang.as("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可"));
            getResponse().getWriter().print(rm);
            return;
        }

        DataSet stock = new DataSet();
        stock.setJson(getRequest().getParameter("data"));

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("PartCode_", partCode);
        while (stock.fetch()) {
            dataIn.append();
            dataIn.setValue("CWCode_", stock.getValue("CWCode_"));
            dataIn.setValue("SafeStock_", stock.getValue("SafeStock_"));
            // The grid on setSafeStock names the upper-limit column "UPSafeStock_", so it is read
            // under that key and stored under "UpSafeStock_".
            dataIn.setValue("UpSafeStock_", stock.getValue("UPSafeStock_"));
            dataIn.setValue("Selected", true);
        }

        // Goes to TAppPartStock.SetSafeStock, not to the TAppStockCWT service used by saveInfo.
        ServiceSign svr = StockServices.TAppPartStock.SetSafeStock.callLocal(this, dataIn);

        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        // response返回  
        getResponse().getWriter().print(rm);
    }

    // 设置每个库别下的安全上下限数量
    public IPage setSafeStock() {
        // Per-product page listing every warehouse with its stock and editable lower and upper
        // limits; reached from the "设置" links with partCode and setTag.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("设置库别上下限"));
        UIFooter footer = jspPage.getFooter();
        // 安全库存设置只能在分仓别设置
        if (!SafetyStockSynPartStock.isOn(this)) {
            jspPage.setMessage(Lang.as("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSafeStock.setSafeStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));
            // Both values are read through this sub-page's own buffer key, separate from the list
            // page's buffer.
            String partCode = jspPage.getValue(buff, "partCode");
            String setTag = jspPage.getValue(buff, "setTag");

            if (!getClient().isPhone()) {
                // The part code is URL-encoded so characters such as "&" or spaces survive in the
                // query string, e.g. "A&B" becomes "A%26B".
                footer.addButton(Lang.as("保存"), String.format("javascript:updateData('TFrmSafeStock.saveEveryCWStock?partCode=%s')", URLEncoder.encode(partCode, StandardCharsets.UTF_8)));
                footer.addButton(Lang.as("重置"), "javascript:reset()");
            }
            
            // setTag "0" means the user came from the maintenance list; any other value links back
            // to the safety stock alarm page instead.
            if ("0".equals(setTag)) {
                header.addLeftMenu("TFrmSafeStock?pageno=1", Lang.as("安全库存维护"));
            } else {
                header.addLeftMenu("TSchSafeStock?pageno=1", Lang.as("安全库存报警"));
            }
            jspPage.put("partCode", partCode);

            // 如果服务没有正确返回商品数据, 则需要返回错误
            DataSet ds1 = SpringBean.get(ApiPartInfo.class).download_PartInfo(this, DataRow.of("Code_", partCode));
            if (ds1.isFail()) {
                jspPage.setMessage(ds1.message());
                return jspPage;
            }
            if (ds1.eof()) {
                jspPage.setMessage(Lang.as("此商品料号不存在，请您确认！"));
                return jspPage;
            }
            ServiceSign svr2 = StockServices.TAppPartStock.SearchSafeStockSet.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            AbstractField col2 = new DoubleField(grid, Lang.as("仓储量"), "Stock_", 4);
            AbstractField col3 = new DoubleField(grid, Lang.as("安全下限"), "SafeStock_", 4).setReadonly(false);
            // The key "UPSafeStock_" must stay as is, because saveEveryCWStock reads the posted
            // upper limit under that key.
            AbstractField col4 = new DoubleField(grid, Lang.as("安全上限"), "UPSafeStock_", 4).setReadonly(false);
            // On phones the columns are regrouped into two lines; on PC the grid keeps its default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(header.getPageTitle() + "【" + partCode + "】");

            return jspPage;
        }
    }

    // 维护自动计算安全库存所用的上下限周期
    public IPage autoCountStock() {
        // Auto-calculation list: lets users filter products and edit the lower and upper cycle
        // values used to calculate safety stock limits, with its own import, export and
        // per-product pages.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSafeStock", Lang.as("安全库存维护"));
        header.setPageTitle(Lang.as("自动计算安全库存"));
        UIFooter footer = jspPage.getFooter();

        // 实例化缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSafeStock.autoCountStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));

            // 创建窗体
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmSafeStock.autoCountStock");

            // 商品品牌
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            // "*" is the all-brands default, and here it goes to the service as is, because the
            // whole search row is sent.
            search.current().setValue(fdBrand.getField(), "*");

            // 商品分类
            StringField fdPartClass = new StringField(search, Lang.as("商品大类"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            // 仓别查询
            OptionField fdCWCode = new OptionField(search, Lang.as("仓别查询"), "CWCode_");
            // 库存周期排序
            OptionField fdIndex = new OptionField(search, Lang.as("库存周期"), "Index_");
            fdIndex.put("", Lang.as("默认排序"));
            fdIndex.put("1", Lang.as("库存周期下限升序排序"));
            fdIndex.put("2", Lang.as("库存周期下限降序排序"));
            fdIndex.put("3", Lang.as("库存周期上限升序排序"));
            fdIndex.put("4", Lang.as("库存周期上限降序排序"));
            // 商品搜索
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true); // 设置自动获取焦点
            // 展示笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500); // 设置展示数据的多少笔
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // The warehouse options are filled only after readAll, so getAllCW receives the
            // submitted warehouse code.
            search.readAll();

            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, fdCWCode.getString());
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }

            if (!getClient().isPhone()) {
                footer.addButton(Lang.as("保存"), String.format("javascript:updateData('TFrmSafeStock.saveAutoCountStock','%s')", search.getId()));
                footer.addButton(Lang.as("重置"), "javascript:reset1()");
            }

            // Same splitting as in execute, but the levels are written back into the search row,
            // which is then sent whole to the service.
            String[] partClass = fdPartClass.getString().split("->"); // 多级分类
            if (partClass.length > 0) {
                search.current().setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                search.current().setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                search.current().setValue("Class3_", partClass[2]);
            }

            // The full search row is the request, so Brand_, partClass, Index_, SearchText_ and
            // MaxRecord_ reach the service exactly as entered.
            ServiceSign svr = StockServices.TAppStockCWT.autoCountStockDownload.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);

            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");

            AbstractField col3 = new StringField(grid, Lang.as("商品单位"), "Unit_", 4);
            AbstractField col4 = new DoubleField(grid, Lang.as("日均销量"), "DayAvgSaleNum_", 4);
            // The editable SafeCycle_ and UpSafeCycle_ columns, plus PartCode_, are the fields
            // saveAutoCountStock reads from the posted rows.
            AbstractField col5 = new DoubleField(grid, Lang.as("下限周期"), "SafeCycle_", 4).setReadonly(false);
            AbstractField col6 = new DoubleField(grid, Lang.as("上限周期"), "UpSafeCycle_", 4).setReadonly(false);
            // 操作
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setField("opera");
            opera.setShortName("");
            opera.setValue(Lang.as("设置"));
            // No setTag is passed; setAutoCountStock always links back to this page.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmSafeStock.setAutoCountStock");
                url.putParam("partCode", record.getString("PartCode_"));
            });
            // 更多
            ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
            expender.setShortName("");
            AbstractField col7 = new StringField(grid.getExpender(), Lang.as("建档人员"), "AppName", 4);
            AbstractField col8 = new StringField(grid.getExpender(), Lang.as("建档时间"), "AppDate_", 4);
            AbstractField col9 = new StringField(grid.getExpender(), Lang.as("更新人员"), "UpdateName", 4);
            AbstractField col10 = new StringField(grid.getExpender(), Lang.as("更新时间"), "UpdateDate_", 4);
            // The phone layout spreads the ten fields over six lines, with the operation link on
            // the first.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护上下限周期，用于晚上自动计算日均销量后自动计算安全库存上下限"));

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption(Lang.as("导入Excel"));
            // Opens importExcel2, the column-template import, rather than the single-warehouse
            // importExcel used by the list page.
            section1.addUrl().setName(Lang.as("导入数据文件"))
                    .setSite("TFrmSafeStock.importExcel2"); // 导入Excel页面

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("导出XLS"));
            url2.setSite("TFrmSafeStock.exportAutoCountStock");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    // 保存自动计算安全库存的数据
    public void saveAutoCountStock() throws IOException {
        // Answers the save button on autoCountStock; an empty post returns a message without
        // calling the service, and no per-warehouse option check is made here.
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("没有需要保存的数据"));
            getResponse().getWriter().print(rm);
            return;
        }

        DataSet ds = new DataSet();
        // The head CWCode_ comes from the search form field of that name that updateData posts
        // along with the grid.
        ds.head().setValue("CWCode_", dataSet.head().getString("CWCode_"));
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("PartCode_", dataSet.getValue("PartCode_"));
            ds.setValue("SafeCycle_", dataSet.getValue("SafeCycle_"));
            ds.setValue("UpSafeCycle_", dataSet.getValue("UpSafeCycle_"));
        }
        ServiceSign svr = StockServices.TAppStockCWT.UpdateAutoCountStock.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    // 设置单个商品各库别的上下限周期
    public IPage setAutoCountStock() {
        // Per-product page listing each warehouse's lower and upper cycle values for editing;
        // partCode comes from the autoCountStock row link.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSafeStock.autoCountStock", Lang.as("自动计算安全库存"));
        header.setPageTitle(Lang.as("设置库别上下限周期"));
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSafeStock.setAutoCountStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));

            String partCode = jspPage.getValue(buff, "partCode");
            if (!getClient().isPhone()) {
                // Encoded for the same reason as on setSafeStock, so saveSetAutoCountStock
                // receives the exact part code.
                footer.addButton(Lang.as("保存"), String.format("javascript:updateData('TFrmSafeStock.saveSetAutoCountStock?partCode=%s')", URLEncoder.encode(partCode, StandardCharsets.UTF_8)));
                footer.addButton(Lang.as("重置"), "javascript:reset1()");
            }

            // 查询安全库存的信息
            ServiceSign svr = StockServices.TAppStockCWT.SearchAutoCountStock.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            AbstractField col2 = new DoubleField(grid, Lang.as("下限周期"), "SafeCycle_", 4).setReadonly(false);
            AbstractField col3 = new DoubleField(grid, Lang.as("上限周期"), "UpSafeCycle_", 4).setReadonly(false);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(header.getPageTitle() + "【" + partCode + "】");

            return jspPage;
        }
    }

    // 保存商品库别下的上下限周期
    public void saveSetAutoCountStock() throws IOException {
        // Answers setAutoCountStock's save button: the part code from the query string goes into
        // the head, and each posted row carries one warehouse's two cycle values.
        ResultMessage rm = new ResultMessage();
        String partCode = getRequest().getParameter("partCode");
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("没有需要保存的数据"));
            getResponse().getWriter().print(rm);
            return;
        }

        DataSet ds = new DataSet();
        ds.head().setValue("PartCode_", partCode);
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("CWCode_", dataSet.getValue("CWCode_"));
            ds.setValue("SafeCycle_", dataSet.getValue("SafeCycle_"));
            ds.setValue("UpSafeCycle_", dataSet.getValue("UpSafeCycle_"));
        }
        // All warehouses of the product are saved in a single UpdateSetAutoCountStock call.
        ServiceSign svr = StockServices.TAppStockCWT.UpdateSetAutoCountStock.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    // 自动计算安全库存界面的导出
    public IPage exportAutoCountStock() throws WorkingException {
        // Uses its own handler id so the export is kept apart from the list page's export.
        return new ExportExcelQueue(this).export("TFrmSafeStock", "TFrmSafeStock.exportAutoCountStock");
    }

    public String _call(String funcId) throws Exception {
        // Hands the function id to CustomForm's default dispatch unchanged.
        return super.callDefault(funcId);
    }

    /**
     * Builds the import page from a column template; the funcCode ties uploads to this handler,
     * and each imported row reaches importExecute with these column fields.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel2");
        page.addColumn("PartCode_", Lang.as("料号"));
        page.addColumn("Desc_", Lang.as("品名"));
        page.addColumn("Spec_", Lang.as("规格"));
        page.addColumn("CWCode_", Lang.as("仓别"));
        page.addColumn("SafeCycle_", Lang.as("下限周期"));
        page.addColumn("UpSafeCycle_", Lang.as("上限周期"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Sends one imported row as is to appendAutoSafestock; success reports the UID_ returned by
     * the service, failure reports 0 with the service message.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        ServiceSign svr = StockServices.TAppStockCWT.appendAutoSafestock.callLocal(handle, current);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message());
        } else {
            var dataOut = svr.dataOut();
            return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功！"));
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage result) throws Exception {
    }
}
