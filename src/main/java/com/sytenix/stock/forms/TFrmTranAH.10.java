package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.csp.api.ApiUserLogs;
import site.diteng.csp.api.CspServer;

@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    /**
     * 从Excel导入移出库存，按已处置与已发货数量之和生成单据
     */
    public IPage importOutStockData() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        header.setPageTitle(Lang.as("导入移出库存"));

        // 构建页面内容
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // 取回上次导入的时间
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 1);
        headIn.setValue("SearchText_", Lang.as("亚马逊移出库存"));
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (dataOut.isFail()) {
            return jspPage.setMessage(dataOut.message());
        }
        // Only the newest matching log entry is shown, because MaxRecord_ is 1 for this search.
        // The log text is escaped because it is rendered as HTML.
        if (!dataOut.eof())
            new UIText(form).setText(String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"),
                    escapeHtml(dataOut.getString("Log_"))));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写移出库存数据后导入"));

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

        // Shows a progress notice on the client as soon as Import is clicked, because the submit
        // blocks until the whole file has been processed.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            cn.cerc.mis.excel.input.ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importOutStockData");
            imp.init(this);

            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            if ("true".equals(exportTemplate)) {
                imp.exportTemplate();
                // Returning null means the template download has already written the response, so
                // no page is rendered.
                return null;
            }

            String importFile = imp.dataSet().head().getString("importFile");
            if ("true".equals(importFile)) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Only the current upload row is read, so a multi-file submission imports just
                    // one file here, unlike importArrivalData, which loops over every file.
                    DataSet data = imp.readFileData(dataSet.current());
                    DataSet dataIn = new DataSet();
                    dataIn.head().setValue("FileName_", dataSet.getString("_FileName"));
                    while (data.fetch()) {
                        // A row counts as stock leaving the warehouse when disposed plus shipped
                        // is positive. For example, 3 disposed and 2 shipped gives Num 5, while
                        // rows with 0 and 0 are skipped and produce no detail line.
                        double num = data.getDouble("disposed-quantity") + data.getDouble("shipped-quantity");
                        if (num > 0) {
                            dataIn.append();
                            dataIn.setValue("OrderId", data.getString("order-id"));
                            dataIn.setValue("Sku", data.getString("sku"));
                            dataIn.setValue("Num", num);
                        }
                    }
                    // getHeadOutElseThrow turns a service failure into an exception, so the
                    // failure message appears through the catch below rather than through
                    // setMessage.
                    DataRow headOut = StockServices.TAppTranAH.importOutStock.callLocal(this, dataIn).getHeadOutElseThrow();
                    StringBuilder str = new StringBuilder();
                    // TBNos is a comma-separated list. If it is null, split throws a
                    // NullPointerException, which the generic catch renders as an empty paragraph;
                    // appendAH checks for an empty value first.
                    String strTbNos = headOut.getString("TBNos");
                    String[] tbNos = strTbNos.split(",");
                    for (String tbNo : tbNos) {
                        str.append(
                                String.format("<a href='TFrmTran%s.modify?tbNo=%s'>%s</a>", tbNo.substring(0, 2), tbNo, tbNo))
                                .append("，");
                    }
                    // Drops the trailing "，" separator. The loop runs at least once, because split
                    // always yields at least one element, so the builder is never empty here.
                    String tmp = str.toString().substring(0, str.toString().length() - 1);
                    new UIText(form).setText(String.format("<p>导入成功！生成单据：%s</p>", tmp));
                }
            }

        } catch (ColumnValidateException err) {
            // getCol is zero-based, so one is added to give a one-based column in the message;
            // getRow is shown as it is returned.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    (err.getCol() + 1), escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Imports arrival data from one or more uploaded Excel files. Each file becomes its own
     * transfer batch through appendAH, and a file name that already appears in the user log is
     * rejected.
     */
    public IPage importArrivalData() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        header.setPageTitle(Lang.as("从Excel导入"));

        // 构建页面内容
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 取回上次导入的时间
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        // MaxRecord_ is 5 here, but only the current first row of the result is displayed below.
        headIn.setValue("MaxRecord_", 5);
        headIn.setValue("SearchText_", Lang.as("亚马逊到货数据"));
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (dataOut.isFail()) {
            return jspPage.setMessage(dataOut.message());
        }
        if (!dataOut.eof())
            new UIText(form).setText(String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"),
                    escapeHtml(dataOut.getString("Log_"))));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写到货数据后导入"));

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

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            cn.cerc.mis.excel.input.ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importArrivalData");
            imp.init(this);

            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            if ("true".equals(exportTemplate)) {
                imp.exportTemplate();
                return null;
            }

            String importFile = imp.dataSet().head().getString("importFile");
            if ("true".equals(importFile)) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        String fileName = dataSet.getString("_FileName");
                        DataSet data = imp.readFileData(dataSet.current());
                        // A failure in any file stops the loop, so files already processed keep
                        // their generated orders while later files are skipped.
                        this.appendAH(data, form, fileName);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    (err.getCol() + 1), escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Reuses the arrival template ID, but renames the downloaded template so it is saved as an
     * inventory count import. Each uploaded file produces one TranAE count order.
     */
    public IPage importInventoryData() throws Exception {
        // 页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        header.setPageTitle(Lang.as("导入盘点单"));

        // 构建页面内容
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写到货数据后导入"));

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

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // The template ID is shared with importArrivalData, so the column layout of both
            // imports is the same.
            imp.setTemplateId("TFrmTranAH.importArrivalData");
            imp.init(this);

            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            if ("true".equals(exportTemplate)) {
                imp.getTemplate().setFileName(Lang.as("盘点单导入"));
                imp.exportTemplate();
                return null;
            }

            String importFile = imp.dataSet().head().getString("importFile");
            if ("true".equals(importFile)) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.appendAE(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    (err.getCol() + 1), escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    public IPage exportArrival() throws Exception {
        return new ExportExcelQueue(this).export("TFrmTranAH.arrival", "TFrmTranAH.exportArrival");
    }

    /**
     * Rejects a file whose name was logged within the search window, which starts one month back.
     * The check matches on the file name, not the file content, so a renamed file passes.
     */
    private void appendAH(DataSet dataSet, UIForm form, String fileName)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            WorkingException, ServiceExecuteException, DataQueryException {
        // 文件名不能重复使用
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 1);
        headIn.setValue("SearchText_", fileName);
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));

        DataSet data = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (data.isFail()) {
            throw new DataQueryException(data.message());
        }
        if (!data.eof()) {
            throw new DataQueryException(String.format("此文件 %s 已导入过，不允许导入，上次导入：%s；%s", fileName,
                    data.getDatetime("AppDate_"), data.getString("Log_")));
        }

        ServiceSign svr = PdmServices.SvrPartDayTarget.getArrivalAHData.callLocal(this, dataSet);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        DataSet dataOut = svr.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("FileName_", fileName);
        // FileName_ is carried in the head, presumably so the service can log it and the duplicate
        // check above finds it next time; the detail rows come from the PDM conversion.
        dataIn.appendDataSet(dataOut);
        ServiceSign svr2 = StockServices.TAppTranAH.appendWHList.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());

        StringBuilder str = new StringBuilder();
        String strTbNos = svr2.dataOut().head().getString("TBNos");
        // An empty TBNos means the import succeeded but produced no transfer orders, so no links
        // are built.
        if (Utils.isEmpty(strTbNos)) {
            new UIText(form).setText("<p>导入成功！</p>");
            return;
        }

        String[] tbNos = strTbNos.split(",");
        for (String tbNo : tbNos)
            str.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
        String tmp = str.toString().substring(0, str.toString().length() - 1);
        new UIText(form).setText(String.format("<p>导入成功！生成调拨单：%s</p>", tmp));
    }

    private void appendAE(DataSet dataSet, UIForm form)
            throws Exception {
        ServiceSign svr2 = StockServices.TAppTranAE.appendInventory.callLocal(this, dataSet);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());

        String tbNo = svr2.dataOut().head().getString("TBNo_");
        String tmp = String.format("<a href='TFrmTranAE.modify?tbNo=%s'>%s</a>", tbNo, tbNo);
        // The closing </p> tag is never emitted, so the paragraph is left for the renderer to
        // close.
        new UIText(form).setText(String.format("<p>" + Lang.as("导入成功！生成盘点单：%s"), tmp));
    }

    /**
     * Receives the edited grid as a JSON DataSet in the "data" parameter and writes the result
     * back as a ResultMessage, not as a page. An empty set is refused without calling the service.
     */
    public void saveArrivalDate() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        DataSet dataIn = new DataSet();
        // first() followed by fetch() restarts iteration so that every row is visited, including
        // one already positioned by setJson.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only these four fields are forwarded, and any other column sent by the client is
            // dropped.
            dataIn.copyRecord(dataSet.current(), new String[]{"TBNo_", "ArrivalDate", "TBDate_", "Remark_"});
        }
        ServiceSign svr = StockServices.TAppTranAH.saveArrivalDate.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    /**
     * Escapes the five HTML-special characters so that service and log messages cannot inject
     * markup into the page. A null input returns null, which String.format prints as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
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

}
