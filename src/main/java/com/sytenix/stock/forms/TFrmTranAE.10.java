package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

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
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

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
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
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

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
