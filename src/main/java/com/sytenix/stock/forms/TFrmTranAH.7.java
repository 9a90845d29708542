package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public void appendBEToAH() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "TFrmTranAH.modify"})) {
                String tbNo_BE = jspPage.getValue(buff, "tbNo_BE");
                String[] products = getRequest().getParameterValues("products");
                // 存放错误信息
                StringBuilder msg = new StringBuilder();
                if (products == null) {
                    map.put("msg", Lang.as("请选择要加入单据明细的订单"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 主檔信息
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                // 明细数据
                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", srcWHCode);
                if (!"".equals(jspPage.getValue(buff, "dateFrom"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "dateFrom"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "dateTo"));
                }
                if (!"".equals(tbNo_BE)) {
                    headIn.setValue("TBNo_", tbNo_BE);
                }
                ServiceSign svr = TradeServices.TAppTranBE.SearchBEInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 订单明细源数据
                DataSet dsOD = svr.dataOut();
                for (String item : products) {
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];
                    // 是否有订单信息
                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("零售单%s单序%s不存在。<br/>", tbNo, it));
                        continue;
                    }
                    // 是否有同种料件
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        dsAH.copyRecord(dsOD.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_"});
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Stock_", 0);
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                } else {
                    map.put("msg", Lang.as("添加成功!"));
                }
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo_BE, dsAH.size());
                map.put("num", dsAH.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAH", Lang.as("库别调拨单"));
        page.setOwnerPage("TFrmTranAH");
        page.setAction("TFrmTranAH.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 打开报表
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");
        LocalService svr = new LocalService(this, "TAppTranAH.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranAHReport export = new TranAHReport(getResponse(), type);
            export.setShowDefaultCW(CorpConfig.showPartDefaultCW(this));
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"})) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAH.modify?tbNo=%s", tbNo);

            // 根据上方退回值，判断是否接续打印
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{this.getUserCode(), "TFrmTranAH.modify"})) {

                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AH.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    // 不允许打印草稿时退回
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AH.name());
            buff.setValue("tableName", "TranB3H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("库别调拨单内容"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        // 跳转打印页面
        return new RedirectPage(this, "FrmSendPrint");
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_' || ch == ' ') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    private double getWHStock(String partCode, String cwCode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        return dataOut.head().getDouble("Stock_");
    }

    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();

        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAH.securityCode"})) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff,"status");
            String num = escapeJsString(jspPage.getValue(buff,"num"));
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", num);
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            // 编写搜索界面
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAH.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            // 外箱箱码
            if ("212025".equals(this.getCorpNo())) {
                new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));
            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            LocalService svr = new LocalService(this, "SvrPartSecurity.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);

            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                // 编写数据明细
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(1000);

                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                StringField col7 = new StringField(grid, Lang.as("调拨单号"), "TBNo_", 6);
                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);

                // 删除操作
                OperaField opera = null;
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAH.deleteSecurityAH");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
                if (!getClient().isPhone()) {
                    // 导出EXCEL
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.exportSecurityCode").putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey()).putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"),
                            String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }
            if ("0".equals(status)) {
                // Excel导入功能只在PC界面显示
                if (!getClient().isPhone()) {
                    // 导入EXCEL
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.importSecurityCode").putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton(Lang.as("从Excel导入"), url.getUrl());
                }
                // 增加选择功能
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAH.selectSecurityCode").putParam("tbNo", tbNo).putParam("it", it)
                        .putParam("partCode", partCode).putParam("cwCode", cwCode);
                footer.addButton(Lang.as("选择"), url.getUrl());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));
        // 下方描述说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));
        // 下方功能按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAH.selectSecurityCode"})) {

            // 编写搜索界面
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectSecurityCode");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            new StringField(search, Lang.as("防伪码"), "SecurityCode_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.current());
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAH.addSecurityCode");
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranAH.securityCode");
            }
            // 创建GRID
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("SecurityCode_"), tbNo, it);
            }).setAlign("center");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


}
