package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", group = MenuGroupEnum.日常操作, name = "库别调拨单")
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public IPage addSecurityCode() {
        // Two buffers are used: errors go back to the selection page, and success is reported on
        // the scan page that the method redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmTranAH.securityCode")) {

            String[] codes = getRequest().getParameterValues("checkBoxName");
            // 先判断codes里为空
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
            }

            // 每项以 ` 分隔：防伪码`单号`单序
            for (String code : codes) {
                // Each checked box carries three values joined by backticks: code, order number
                // and line number. A value with fewer than three parts throws an array index
                // exception here.
                String[] arr = code.split("`");
                DataRow headIn = new DataRow();
                headIn.setValue("SecurityCode_", arr[0]);
                headIn.setValue("AHNo_", arr[1]);
                headIn.setValue("AHIt_", arr[2]);
                // Codes are appended one at a time. When one fails, the loop stops and returns to
                // the selection page with that message, but codes already appended before it stay
                // added.
                ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, "TFrmTranAH.securityCode");
    }

    public IPage exportSecurityCode() throws WorkingException {
        // The export reads the scan page's data but uses the TFrmTranTB template id, the same id
        // that the importSecurityCode template uses.
        return new ExportExcelQueue(this).export("TFrmTranAH.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从Excel导入"));
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // The order number and line number are carried through the upload as hidden fields,
        // because the import reads them back from the submitted form head.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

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
            var imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);

            // 当选择了文件，单击导入按钮时，导入数据库
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            DataSet dataSet = imp.dataSet();
            var tbNo = imp.dataSet().head().getString("tbNo");
            var it = imp.dataSet().head().getString("it");

            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            } else {
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it);
            }

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAH.securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }
        } catch (ColumnValidateException err) {
            var text = new UIText(form);
            // Row and column are shifted by 1 to give 1-based positions for the user. importExcel
            // shifts only the column.
            String info = String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1,
                    err.getCol() + 1, err.getMessage()));
            text.setText(info);
        } catch (Exception e) {
            var info = String.format("<p>%s</p>", e.getMessage());
            var text = new UIText(form);
            text.setText(info);
        }
        return jspPage;
    }

    /**
     * Every row is attached to the same order and line taken from the form. The first failure
     * throws, and rows already appended before it are not undone.
     */
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        data.first();
        while (data.fetch()) {
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", data.getString("SecurityCode_"));
            headIn.setValue("AHNo_", tbNo);
            headIn.setValue("AHIt_", it);
            ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    // 防伪码扫描
    public IPage securityGoods() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.securityCode")) {

            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1.00);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String ahNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            ServiceSign svr = null;
            // A quantity of zero or less means removing the scanned code, not adding it. When no
            // quantity is sent, it defaults to 1, which means adding.
            if (num > 0) {
                headIn.setValue("AHNo_", ahNo);
                headIn.setValue("AHIt_", it);
                if (Utils.isEmpty(outBoxCode)) { // 单个商品
                    svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                } else { // 整盒商品
                    headIn.setValue("OutBoxCode_", outBoxCode); // 箱码
                    svr = StockServices.TAppTranAH.appendSecurityAHAll.callLocal(this, headIn);
                }
            } else {
                svr = StockServices.TAppTranAH.deleteSecurityAH.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }
            if (num > 0) {
                // After an add, the line number reported by the service replaces the one passed
                // in, so the redirect opens the line the code was actually attached to. After a
                // delete, the original value is kept.
                it = svr.dataOut().head().getString("AHIt_");
            }
            buff.setValue("msg", Lang.as("扫描成功！"));
            buff.setValue("success", true);
            return new RedirectPage(this, "TFrmTranAH.securityCode").put("tbNo", ahNo).put("it", it);
        }
    }

    public IPage deleteSecurityAH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.securityCode");) {
            String securityCode = getRequest().getParameter("securityCode");
            var svr = new LocalService(this, "TAppTranAH.deleteSecurityAH");
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else
                buff.setValue("msg", Lang.as("删除成功！"));

            return new RedirectPage(this, "TFrmTranAH.securityCode");
        }
    }

    // 批量导入商品修改
    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击选择文件并上传excel文件"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        var btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        var box2 = new UIGroupBox(form);
        var text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        try {
            var imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAH.importExcel");
            imp.init(this);

            // 点击下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 当选择了文件，单击导入按钮时，导入数据库
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAH.modify")) {
                // The target order is taken from the modify page's buffer or request, not from
                // this form.
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Each uploaded file is merged and saved separately. A failure in a later file
                // leaves earlier files already saved.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    excelModify(dataSet, tbNo);
                }

                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
        } catch (ColumnValidateException err) {
            var text1 = new UIText(form);
            String info = String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage()));
            text1.setText(info);
        } catch (Exception e) {
            var info = String.format("<p>%s</p>", e.getMessage());
            var text1 = new UIText(form);
            text1.setText(info);
        }
        return jspPage;
    }

    // 导出已存在的调拨单品清单
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH", "TFrmTranAH.exportList");
    }

    /**
     * Merges one sheet of rows (PartCode_, Num_, Remark_) into the order tbNo and saves it in one
     * call. Product details are looked up against the order's source warehouse.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException, DataQueryException {
        // 读取主单信息
        ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        String srcWHCode = head1.getString("SrcWHCode_");
        String tarWHCode = head1.getString("TarWHCode_");
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head1);
        // dataIn starts as the full current order, with its head and all existing lines. Only one
        // modify call is made, and it is made after every row has been merged, so any failing row
        // throws before anything is saved.
        dataIn.appendDataSet(dataOut1);
        String[] sourceFields = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};
        dataSet.first();
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");

            DataRow headIn2 = new DataRow();
            headIn2.setValue("TB_", TBType.AH.name());
            headIn2.setValue("CWCode_", srcWHCode);
            headIn2.setValue("PartCode_", partCode);
            ServiceSign svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            // An empty result means the part is not available in the source warehouse for this
            // order type. The whole import stops at the first such part, naming it.
            if (data.eof()) {
                throw new DataQueryException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
            }
            double num = dataSet.getDouble("Num_");

            // The same part code appearing again, either already on the order or earlier in this
            // sheet, adds its quantity to the existing line instead of creating a second line. For
            // example, 5 on the order plus rows of 3 and 2 in the file gives 10.
            if (dataIn.locate("PartCode_", partCode)) {
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
            } else {
                dataIn.append();
                dataIn.copyRecord(data.current(), sourceFields, targetFields);
                dataIn.setValue("CorpNo_", getCorpNo());
                dataIn.setValue("TBNo_", tbNo);
                // A new line's item number is its position in dataIn. Because existing order lines
                // are loaded first, new items continue after them.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", num);
                dataIn.setValue("SrcCWCode_", srcWHCode);
                dataIn.setValue("TarCWCode_", tarWHCode);
                dataIn.setValue("Final_", false);
                if (dataIn.getDouble("Rate1_") == 0)
                    dataIn.setValue("Rate1_", 1);
            }
            // Remark_ is overwritten on every matching row, so when a part repeats in the file,
            // the remark from the last row wins.
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // Num1_ is the quantity in the second unit, Num_ / Rate1_. For example, Num_ 24 with
            // Rate1_ 12 gives Num1_ 2. New rows get a Rate1_ of 1 when the product reports 0,
            // which keeps this from dividing by zero. A matched row keeps the Rate1_ it already
            // had.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
        }

        ServiceSign svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataIn);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }
}
