package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.stock.services.TranAERecord;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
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
            // The same request first renders the upload form and later posts the file; only a post
            // carrying the importFile button value of "true" goes on to read rows, otherwise the
            // empty form is returned.
            if (!"true".equals(record.getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranAE")) {
                // Rows are read from the uploaded file, not from the request fields; the buffer is
                // opened first so the success message can be left for the list page after the
                // redirect.
                DataSet dataSet = imp.readFileData(dataSrc.current());
                dataSet.first();
                while (dataSet.fetch()) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", dataSet.getString("TBNo_"));
                    headIn.setValue("Remark_", dataSet.getString("Remark_"));
                    headIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                    headIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
                    // Each row is sent as its own UpdateStock call, so a failure part way through
                    // throws after earlier rows were already sent; the rows before the failing one
                    // are not rolled back here.
                    ServiceSign svr = StockServices.TAppTranAE.UpdateStock.callLocal(this, headIn);
                    // A failed row ends the loop by exception and is reported through the generic
                    // catch below, so the success message is never written in that case.
                    if (svr.isFail())
                        throw new WorkingException(svr.message());
                }
                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                return new RedirectPage(this, "TFrmTranAE");
            }
        } catch (ColumnValidateException err) {
            // The column from the exception is shifted by one so the user sees a 1-based column;
            // the row is shown as the exception gives it.
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Sends every row of the given set as one importModify call under a single TBNo_ head, unlike
     * the per-row calls of batchImportExcel.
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

    public IPage reGetCurStock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.modify")) {
            // The document number comes from the buffer of the modify page, so this action only
            // works after that page has stored tbNo.
            String tbNo = buff.getString("tbNo");
            try (TranAERecord obj = new TranAERecord(this); ) {
                DataSet dataAE = obj.open(tbNo);
                dataAE.first();
                DataSet dataIn = new DataSet();
                // Only part, warehouse and lot are sent; the service returns fresh book stock
                // keyed by part and lot.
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
                    // Matching uses part and lot together, so a row with no returned entry keeps
                    // its old CurStock_ and Num_.
                    if (dataRe.locate("PartCode_;LotNo_", dataAE.getString("PartCode_"),
                            dataAE.getString("LotNo_"))) {
                        dataAE.setValue("CurStock_", dataRe.getDouble("CurStock_"));
                        // Num_ is the count gain or loss, actual minus book; for example an actual
                        // count of 8 against a book stock of 10 gives -2.
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    }
                }
                // Saves all rows back after the loop, so nothing is written if the service call
                // above failed.
                obj.modify();
                buff.setValue("msg", Lang.as("账面库存重取成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    public IPage reGetOriUP() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The whole document is downloaded so the complete body can be written back by modify,
            // with only OriUP_ changed.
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
                // Lines are matched on It_; lines the repair service did not return keep their
                // existing unit cost.
                if (dataOut.locate("It_", dataSet.getString("It_"))) {
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                }
            }
            // Saving the full downloaded set means every line is rewritten, not only the repriced
            // ones.
            ServiceSign svr3 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", Lang.as("商品单价更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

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
                    // The document status is passed to the page script, which uses it to set up
                    // the page.
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    // The spec is appended after a full-width comma only when it is not empty, so
                    // an item with no spec shows just its name.
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new StringField(form, Lang.as("仓别"), "CWCode_", 4).setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new DoubleField(form, Lang.as("账面库存"), "CurStock_", 4).setReadonly(true);
                DoubleField fdNewStock = new DoubleField(form, Lang.as("实际库存"), "NewStock_", 4);
                fdNewStock.setAutofocus(true);
                //表单输入值的实时更新
                fdNewStock.setOninput("NewStock_oninput()");
                //文本输入框的快速选中显示
                fdNewStock.setOnclick("this.select()");
                new DoubleField(form, Lang.as("盈亏数量"), "Num_", 4).setReadonly(true);
                // Cost fields are left off the form entirely when prices are hidden; only
                // upReadWrite makes unit cost editable.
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
                // The head total is rebuilt from every line before saving, so it always equals the
                // sum of line amounts; an empty body gives 0.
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
            // If no line has the posted It_, nothing is removed but the document is still saved
            // unchanged and reports success.
            String it = this.getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                // The delete only marks the line in the downloaded set; it takes effect when the
                // whole set is saved by modify.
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

    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.appendHead")) {
            // 获取本机默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // The local default warehouse is stored now so appendHead can read it after the
            // department selection page returns.
            buff.setValue("localWH", localWHCode);
        }
        String selectPage = "SelectDeptInfo";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), selectPage)) {
            buff.setValue("selectTitle", Lang.as("登记盘点单"));
            buff.setValue("proirPage", "TFrmTranAE");
            // The department selection page reads these values to know its title, where to go back
            // and which action receives the choice.
            buff.setValue("selectTarget", "TFrmTranAE.appendHead");
        }
        return new RedirectPage(this, selectPage);
    }

    public IPage appendHead() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAE.appendHead")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank local warehouse falls back to the company default warehouse code.
            String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 登记盘点单表头
            DataRow headIn = new DataRow();
            // The new head starts as a draft: status 0, not final, zero amount and tax, CNY at an
            // exchange rate of 1.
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
            if (svr.isFail())
                throw new WorkingException(svr.message());
            // 获取盘点单号码
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new document number is passed in the query so the modify page opens the document
            // just created.
            return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s", tbNo));
        }
    }


    public IPage selectProduct() throws TBNotSupportException {
        // 获取上一页面所选仓别
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAE.selectProduct");
        // The warehouse chosen on the owner page is read from that page's user buffer, so the
        // product list is limited to it.
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.AE.name());
    }

}
