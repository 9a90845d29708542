package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DialogField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIUrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {
    @Autowired
    private ImageConfig imageConfig;

    /**
     * First step of the batch wizard: it stores the dialog title, the back page and the target in
     * the department-selector buffer, then redirects there. The chosen department then flows into
     * batchAppendStep2.
     */
    public IPage batchAppendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("批次生成盘点单"));
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Second step: it reads the chosen department, then sets up the warehouse selector so that its
     * "select" link posts the CWCode to batchAppend.
     */
    public IPage batchAppendStep2() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.append")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            jspPage.put("deptCode", deptCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.selectStockCW")) {
            buff.setValue("selectTitle", Lang.as("批次生成盘点单"));
            buff.setValue("proirPage", "TFrmTranAE.batchAppendStep1");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppend");
        }
        return new RedirectPage(this, "TFrmTranAE.selectStockCW");
    }

    public IPage batchAppend() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/stock/ae/TFrmTranAE_batchAppend.js");
        jspPage.addCssFile("css/FrmTranAE_batchAppend.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("批次生成盘点单"));
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar());
        section.addLine(Lang.as("批次生成盘点单，请选择批次生成的方式."));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.append");
             MemoryBuffer buffAE = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String CWCode = jspPage.getValue(buff, "CWCode");
            String date = jspPage.getValue(buff, "date");
            String brand = jspPage.getValue(buff, "brand");
            String AEMode = jspPage.getValue(buff, "AEMode");
            String submit = getRequest().getParameter("submit");

            // Falls back to the first radio option so that one mode is always preselected.
            if (AEMode == null || AEMode.trim().isEmpty()) {
                AEMode = "CWCodeStock";
            }

            if (date.trim().isEmpty()) {
                // 默认情况下，当前日期
                date = new Datetime().getDate();
            }

            // The back link from this page always returns to the warehouse-selection step,
            // whatever priorPage was stored before.
            buff.setValue("priorPage", "TFrmTranAE.batchAppendStep2");
            jspPage.put("priorPage", buff.getString("priorPage"));

            UIDiv frame = new UIDiv(jspPage.getContent());
            UIForm form = new UIForm(frame);
            form.setId("form");
            form.setMethod("post");

            new UIDiv(form).setText(Lang.as("请选择批次生成的方式:")).setCssClass("title");

            // 当前库别库存不等于零
            setFormLabel(AEMode, form, "CWCodeStock", Lang.as("当前库别库存不等于零"));
            // 总仓库存不等于零
            setFormLabel(AEMode, form, "ALLStock", Lang.as("总仓库存不等于零"));

            // 按商品料号
            UIDiv partNo = new UIDiv(form);
            partNo.setCssClass("partNo");

            UIInput partBrand = new UIInput(partNo);
            partBrand.setName("AEMode").setValue("PartBrand").setId("PartBrand");
            partBrand.setInputType("radio");

            UILabel label1 = new UILabel(partNo);
            label1.setText("" + Lang.as("所有的商品料号，")).setFor("PartBrand");

            UILabel label2 = new UILabel(partNo);
            label2.setFor("brand");
            label2.setText(Lang.as("请选择品牌:") + "<br>");

            UIInput brands = new UIInput(partNo);
            brands.setId("brand");
            brands.setName("brand");
            brands.setValue(brand);

            UIUrl url1 = new UIUrl(partNo);
            url1.setHref(new DialogField(DialogConfig.showBrandDialog()).setInputId("brand").getUrl());

            new UIImage(url1).setSrc(imageConfig.SELECT_PIC());

            // 近来未盘点的商品
            UIDiv dateBox = new UIDiv(form);
            dateBox.setCssClass("dateBox");

            UIInput NotAEPart = new UIInput(dateBox);
            NotAEPart.setName("AEMode").setValue("NotAEPart").setId("NotAEPart");
            NotAEPart.setInputType("radio");

            UILabel label3 = new UILabel(dateBox);
            label3.setText("" + Lang.as("近来未盘点的商品，库存不等于零且日期小于：") + "<br>").setFor("NotAEPart");

            UIInput beginDate = new UIInput(dateBox);
            beginDate.setId("date");
            beginDate.setName("date");
            beginDate.setValue(date);

            UIUrl url2 = new UIUrl(dateBox);
            DialogField dialog = new DialogField(DialogConfig.showDateDialog());
            dialog.setInputId("date");
            url2.setHref(dialog.getUrl());

            new UIImage(url2).setSrc(imageConfig.SELECT_PIC());

            // 默认仓别的所有商品
            setFormLabel(AEMode, form, "DefaultCWCode", String.format(Lang.as("默认仓别为 %s 的所有商品"), CWCode));

            UIButton submitButton = new UIButton(form);
            submitButton.setName("submit");
            submitButton.setValue("confirm");
            submitButton.setText(Lang.as("确认生成"));

            // The page is only rendered on the first visit or when a different button is pressed;
            // stock count orders are created only when the submit value is exactly "confirm".
            if (submit != null) {
                if ("confirm".equals(submit)) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("CWCode_", CWCode);
                    headIn.setValue("DeptCode_", deptCode);
                    // Only the "NotAEPart" mode sends a date; "PartBrand" also sends the chosen
                    // brand, and all other modes send just the mode, warehouse and department.
                    if (!"NotAEPart".equals(AEMode)) {
                        if ("PartBrand".equals(AEMode)) {
                            headIn.setValue("PartBrand_", brand);
                            headIn.setValue("AEMode_", AEMode);
                        } else {
                            headIn.setValue("AEMode_", AEMode);
                        }
                    } else {
                        // An empty date is replaced with today before the form is built, so this
                        // check only fires if that default stops being applied.
                        if (date.trim().isEmpty()) {
                            jspPage.setMessage(Lang.as("当前方式下，日期不允许为空！"));
                            return jspPage;
                        }

                        // The date becomes TBDate_, the cutoff: items not counted since before it
                        // are selected.
                        headIn.setValue("TBDate_", new Datetime(date));
                        headIn.setValue("AEMode_", "NotAEPart");
                    }

                    ServiceSign svr = StockServices.TAppTranAE.AppendWHCodeAE.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    // The success message goes into the "TFrmTranAE" buffer, not this page's
                    // buffer, because the redirect lands on that page, which shows it.
                    buffAE.setValue("msg", Lang.as("批次生成盘点单成功！"));
                    return new RedirectPage(this, "TFrmTranAE");
                }
            }
        }
        return jspPage;
    }

    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName(Lang.as("商品库别维护"));
        url1.setSite("TFrmStockCW");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.selectStockCW")) {
            header.setPageTitle(buff.getString("selectTitle"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAE.selectStockCW");

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = search.current();
            // Only enabled warehouses are offered for selection.
            headIn.setValue("OnlyEnabled", true);

            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, Lang.as("排序"), "It_", 2).setShortName("").setAlign("center");
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> { // 选择
                String CWCode = record.getString("CWCode_");
                // The selection link goes to whichever target the caller put in the buffer, with
                // the warehouse code URL-encoded as UTF-8, so codes with reserved characters still
                // survive the query string.
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget,
                        Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });
            AbstractField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 10);
            AbstractField col3 = new BooleanField(grid, Lang.as("默认仓别"), "Default_", 4);
            RadioField col4 = new RadioField(grid, Lang.as("负数管控"), "StockState_", 6);
            col4.add(Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数"));
            AbstractField col5 = new BooleanField(grid, Lang.as("停用否"), "Disable_", 4);
            AbstractField col6 = new BooleanField(grid, Lang.as("免扫描"), "NotScan_", 4);

            // The extra line layout is only applied on phones; on other clients the grid keeps the
            // default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once, then cleared in the buffer so it does not reappear on
            // reload.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 设置页面的单选项及其Label
    private void setFormLabel(String AEMode, UIForm form, String model, String name) {
        UIDiv unit = new UIDiv(form);
        UIInput radio = new UIInput(unit);
        radio.setId(model);
        radio.setInputType("radio");
        radio.setName("AEMode");
        radio.setValue(model);
        if (model.equals(AEMode)) {
            radio.setChecked(true);
        }
        UILabel label = new UILabel(unit);
        label.setFor(model);
        // The batch form and every mode radio share the name "AEMode", so exactly one mode is
        // posted; the one matching the current AEMode starts checked, and it falls back to
        // "CWCodeStock" when none was stored.
        label.setText(name);
    }

    /**
     * 创建自定义列表设置页面
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAE", Lang.as("库存盘点单"));
        page.setOwnerPage("TFrmTranAE");
        page.setAction("TFrmTranAE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 创建自定义 修改当前列表的 页面
     */
    public IPage setExecuteCustomGridModify() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAE", Lang.as("库存盘点单"));
        page.addMenuPath("TFrmTranAE.modify", Lang.as("修改盘点单"));
        page.setOwnerPage("TFrmTranAE.modify");
        page.setAction("TFrmTranAE.setExecuteCustomGridModify");
        page.call();
        return page;
    }

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // 查询纪录
        LocalService svr = new LocalService(this, "TAppTranAE.GetReportData1");
        // On success the report data is written straight to the response as a PDF; on failure the
        // service message is rendered as a PDF instead. Either way null is returned, because the
        // response has already been written.
        if (svr.exec("TBNo_", tbNo)) {
            TranAEReport export = new TranAEReport(getResponse(), getCorpNo());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status"); // 单据状态
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAE.modify?tbNo=%s", tbNo);
            // Status "0" means the document is not yet confirmed. Such drafts may only be printed
            // when report security is off and the AE document options allow draft printing.
            // Otherwise the user is sent back to the modify page with a message.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.AE.name());
                        // If the option lookup itself fails, printing is blocked and the service
                        // message is shown.
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        } else if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            // These values tell FrmSendPrint what to print and where "back" leads; lastUrl points
            // to the modify page of the same document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AE.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("盘点单内容"));

            /*
             * 打印参数
             * service: 服务名
             * exportKey: 参数名
             * printClassName: 打印类名
             * tbno：单号
             * className: 类名
             */
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a JSON key with an empty value, not as the value of
            // a "printClassName" key.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));

            // Stored as a JSON string, because the buffer holds plain values.
            buff.setValue("params", params.toString());

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

}
