package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * Single page for three actions: show the upload form, return the template when exportTemplate
     * is "true", or import when importFile is "true".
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
            // Must run before the head is read, since the button flags and tbNo come from it.
            imp.init(this); // 必须进行初始化
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Template has been written straight to the response, so no page is returned.
                return null;
            } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            imp.setTemplateId("TFrmTranAE.importFromExcel");
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            // An empty data set means no file was uploaded.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            DataSet data = imp.readFileData(dataSet.current());
            excelAppend(data, tbNo);
            return new RedirectPage(this, "TFrmTranAE.modify");
        } catch (ColumnValidateException err) {
            // Row and column from the exception are shown one-based here; importExcel adds one
            // only to the column.
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err
                            .getMessage()))));
            return jspPage;
        } catch (Exception e) {
            // Messages are escaped because they can contain cell text from the uploaded file.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Fills an empty count sheet from spreadsheet rows and saves it in one modify call; throws
     * WorkingException on the first bad row or failed save.
     */
    private void excelAppend(DataSet dataSet, String tbNo) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            try (TranAERecord obj = new TranAERecord(this)) {
                // 获取对应单据
                DataSet dataAE = obj.open(tbNo);
                // Import only fills an empty sheet; any existing detail line aborts the whole
                // import before anything is read.
                if (!dataAE.eof()) {
                    throw new WorkingException(String.format(Lang.as("单据 %s 已存在商品，不允许导入！"), tbNo));
                }
                // 取出库别编号备用
                String WHCode = dataAE.head().getString("WHCode_");
                dataSet.first();
                // Each row merges into the detail set: a repeated part code adds its count to the
                // existing line instead of creating a second one, e.g. two rows of 3 and 5 for the
                // same part give one line with NewStock_ 8.
                while (dataSet.fetch()) {
                    // 取出数据
                    String partCode = dataSet.getString("PartCode_");
                    double newStock = dataSet.getDouble("NewStock_");
                    // 根据商品编号拉回其它资料
                    DataRow headIn = new DataRow();
                    headIn.setValue("PartCode_", partCode);
                    headIn.setValue("TB_", TBType.AE.name());
                    headIn.setValue("CWCode_", WHCode);
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    DataSet data = svr.dataOut();
                    // A successful call with no rows means the part was not found for this
                    // warehouse; the whole import stops at the first such part, and nothing is
                    // saved because modify runs only after the loop.
                    if (data.eof()) {
                        throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
                    }
                    if (dataAE.locate("PartCode_", partCode)) {
                        // 商品重复时累加实际库存
                        dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + newStock);
                    } else {
                        dataAE.append();
                        // Source field names differ from the detail's: the product's Code_ becomes
                        // PartCode_ and its Stock_ becomes CurStock_, the on-hand quantity the
                        // count is compared against.
                        dataAE.copyRecord(data.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_",
                                        "Remark_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_",
                                        "Remark_"});
                        // Line number is the record's position in the detail set, so lines are
                        // numbered 1, 2, 3 in import order.
                        dataAE.setValue("It_", dataAE.recNo());
                        dataAE.setValue("CostUP_", 0);
                        dataAE.setValue("SpareNum_", 0);
                        dataAE.setValue("NewStock_", newStock);
                        dataAE.setValue("CWCode_", WHCode);
                        // Remark_ was just copied from the product; this overwrites it with the
                        // spreadsheet row's remark, so the product remark never survives on a new
                        // line.
                        dataAE.setValue("Remark_", dataSet.getString("Remark_"));
                        dataAE.setValue("Final_", false);
                    }
                    // Difference is recomputed after every row, merged or new, so it always
                    // reflects the summed count: NewStock_ 8 against CurStock_ 10 gives Num_ -2,
                    // and with OriUP_ 4.5 OriAmount_ becomes -9.
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                }
                // Nothing is persisted until every row has been processed, so a failure on any row
                // leaves the sheet untouched.
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("添加成功！"));
                    // Recorded line count is the number of distinct lines after merging, not the
                    // number of spreadsheet rows.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
                }
            }
        }
    }

    /**
     * Saves edited lines sent as JSON in the data parameter and writes a ResultMessage to the
     * response; always returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 取出提交的数据
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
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
            // Submitted header values replace the downloaded ones before saving.
            dataOut.head().copyValues(dataSet.head());
            // 是否启用单身仓别
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Only these fields are copied from the submitted lines; everything else stays as
            // downloaded.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays
                    .asList("It_", "CurStock_", "NewStock_", "Num_",
                            "OriUP_", "OriAmount_", "Remark_", "LotNo_", "DefaultCW_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Checked before copying so a non-numeric count stops the save with the line
                // number instead of being stored.
                if (Utils.isNotNumeric(dataSet.getString("NewStock_"))) {
                    rm.setMessage(String.format(Lang.as(
                            "序%s【实际库存】栏位必须填写数字，请检查是否有空格或其它字符！"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Every submitted line must already exist; an unknown line number rejects the
                // whole save.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                    // Line warehouse is taken only when line warehouses are enabled and the field
                    // was submitted.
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
            ServiceSign svr = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Warehouse is buffered whether or not the save succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    /**
     * Deletes one line by the it parameter from the sheet whose number is kept in the user's form
     * buffer, then saves the rest.
     */
    public void deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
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
            // When no line matches, the sheet is saved unchanged.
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
        // Result is set to true even when the save failed, so callers must read the message to
        // tell the cases apart.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAE.modify", "TFrmTranAE.exportExcel");
    }

    /**
     * Batch import that edits lines of the sheet kept in the user's buffer; each uploaded file is
     * read and passed to excelModify in turn.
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
     * Escapes the five HTML-special characters so text can be placed inside markup; a null input
     * becomes the text "null" through String.valueOf.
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

}
