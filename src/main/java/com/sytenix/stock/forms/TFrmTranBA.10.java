package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.LineDepartment;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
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

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport export = new TranBAReport(this.getResponse());
            // A non-empty reportRptHead replaces the company name in the header before export. An
            // empty or missing one keeps the service's value.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            // The report is written straight to the response, so the method returns null rather
            // than a page.
            export.export(svr.dataOut());
        } else {
            // When the service fails, a PDF holding only its message is sent, so the caller still
            // receives a PDF response.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public void exportCollectPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport export = new TranBACollectReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportCollectPdf_194005() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_194005 export = new TranBACollectReport_194005(this.getResponse());
            // The same header override as in exportPdf. exportCollectPdf has no override and
            // always prints the service's company name.
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportCollectPdf_230027() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_230027 export = new TranBACollectReport_230027(this.getResponse());
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("%s?tbNo=%s", getTranBAUrl("modify"), tbNo);

            // Status "0" marks an unconfirmed order. Printing it is refused outright under report
            // security, and otherwise depends on the per-type draft-print option.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
                    if (EnableReportSecurity.isOn(this) ) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.BA.name());
                        // If reading the option fails, the service message is shown and printing
                        // stops, the same as when the option is off.
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // The print buffer is filled only after the draft checks pass. A refused print leaves
            // it untouched.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName",Lang.as("生产领料单内容"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The key of this entry is the printClassName request value itself, so each print
            // class gets its own entry holding the type.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptMergeBA");
            buff.setValue("tbNos", this.getRequest().getParameter("tbNos"));
            // The batch print stores the same list under both keys, so readers that expect a
            // single tbNo also get the full list.
            buff.setValue("tbNo", this.getRequest().getParameter("tbNos"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("lastUrl", this.getId());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("className", "TPrintMergeBA");
            params.put("tbNos", this.getRequest().getParameter("tbNos"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 显示生产领料单的工作流记录
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入领料单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec())
            jspPage.setMessage(svr.message());
        else {
            DataRow cdsTranH = svr.dataOut().head();
            // An empty head row means the service found no sign-off data for this order.
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
            } else {
                UISheetLine section = new UISheetLine(jspPage.getContent());
                section.setCaption(Lang.as("签核信息"));
                UIComponent line1 = new UIComponent(section);
                new UIText(line1).setText(String.format(Lang.as("领料单号：%s"), tbNo));
                UIComponent line2 = new UIComponent(section);
                new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
                UIComponent line3 = new UIComponent(section);
                new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
                UIComponent line4 = new UIComponent(section);
                new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
                // This reads "Remark", which is a different field from "Remark_" shown above.
                new UIText(line4).setText(cdsTranH.getString("Remark"));
                new UIText(line4).setText("<hr>");
            }
        }
        return jspPage;
    }

    // 领料单签核
    public IPage check() {
        // Two buffers are used here: messages meant for the modify page go into the modify page's
        // buffer, while the missing-number error goes into this form's own buffer because it
        // redirects back here instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // 处理拒绝时，备注是必填信息
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
            }
            // The literal "null" is rejected too, since a page can send the text "null" when it
            // has no number.
            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                buffS.setValue("msg", Lang.as("领料单号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, getId());
            }
            DataSet dataIn = new DataSet();
            // Only the exact value "0" counts as a refusal. Any other value, including a missing
            // parameter, is sent as agreement.
            dataIn.head().setValue("IsAgree_", "0".equals(isAgree) ? false : true);
            dataIn.head().setValue("CheckRemark_", remark);
            // The first two characters of the order number are taken as the document type, so the
            // number must be at least two characters long or substring throws.
            dataIn.head().setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // The signature fields are checked and passed on only when workflow signing is
            // enabled. Otherwise the service receives no signature data.
            if (EnableWorkFlowSign.isOn(this)) {
                // 处理签名
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
                }
                // A signature is required only for an explicit "1". A missing isAgree value still
                // passes as agreement without a signature.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
                }
                dataIn.head().setValue("expiration_time_", expirationTime);
                dataIn.head().setValue("isReuse", isReuse);
                dataIn.head().setValue("sign_", sign);
                dataIn.head().setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("%s?tbNo=%s&flowIt=%s", getTranBAUrl("modify"), tbNo, it));
            }

            // This flag tells the modify page that a workflow check was just done. It is set only
            // on success.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, getTranBAUrl("modify") + "?tbNo=" + tbNo);
        }
    }

    /**
     * 扫码增加行
     */
    public IPage scanQrcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId());
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String wpNo = getRequest().getParameter("wpNo");
            String tbNo = getRequest().getParameter("tbNo");
            String procCode = getRequest().getParameter("procCode");
            String deptCode = LineDepartment.value(this);
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

            DataSet dataSet = new DataSet();
            ServiceSign service;
            // With no order number, a new order is created for the user's line department and its
            // number is read back. With a number, the scanned work order is added to that order.
            if (Utils.isEmpty(tbNo)) {
                service = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute;
                dataSet.head().setValue("DeptCode_", deptCode);
            } else {
                service = ManufactureServices.TAppTranBA_WKToBA.execute;
                dataSet.head().setValue("BANo_", tbNo);
            }
            dataSet.head().setValue("ProcCode_", procCode);
            // If the process code has no matching entity, the code itself is used as its name.
            dataSet.head().setValue("ProcName_", procBatch.getOrDefault(
                    BomProcessEntity::getName_, procCode));
            dataSet.append();
            dataSet.setValue("WKNo_", wpNo);

            // elseThrow turns a failed service call into an exception, so nothing below runs on
            // failure and no message is buffered.
            DataSet dataOut = service.callLocal(this, dataSet)
                    .elseThrow();
            // Only appends to an existing order get the completion message. For a new order the
            // redirect opens the freshly created number.
            if (!Utils.isEmpty(tbNo)) {
                buffM.setValue("msg", Lang.as("扫描添加完成！"));
            } else {
                tbNo = dataOut.getString("TBNo_");
            }
            return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
        }
    }

    /**
     * 生成调拨单
     */
    public IPage transferOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改生产领料单"));
        header.setPageTitle(Lang.as("生成调拨单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), getTranBAUrl("modify"))) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("page_main();");
            });

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.appendContent((html) -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='SrcWHCode' name='SrcWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("调出仓别："), Lang.as("请选择调出仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("调入仓别："), Lang.as("请选择调入仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：勾选所需要生成调拨单的商品明细"));

            ServiceSign svr = ManufactureServices.TAppTranBA.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction(getTranBAUrl("create"));
            form2.setId("form2");
            // These stay empty here. The page script fills them from the source and target
            // warehouse inputs before submitting.
            form2.addHidden("srcWHCode", "");
            form2.addHidden("tarWHCode", "");
            // The form posts to the create action with type AH, so it produces a transfer order
            // linked to this picking order.
            form2.addHidden("tb", TBType.AH.name());
            form2.addHidden("tbNo", buff.getString("tbNo"));

            // 补充 DataGrid
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择框头的选项
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value joins part code and suggested quantity with a backtick, for
                // example "P001`5". The script splits on that character, so neither field may
                // contain it.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("PartCode_"), record.getString("suggestNum_"));
            });
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField str1 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField stock = new DoubleField(grid, Lang.as("仓存量"), "Stock_", 4);
            DoubleField dou1 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField suggestNum = new DoubleField(grid, Lang.as("建议调拨数量"), "suggestNum_", 4);
            // The suggested quantity is the only editable column, which lets the user change it
            // before generating.
            suggestNum.setReadonly(false);

            // An explicit three-line layout is built only for phones. Other clients use the grid's
            // default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(str1, dou1).setTable(true);
                grid.addLine().addItem(stock, suggestNum).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("生成调拨单"), "javascript:appendToAH(true);");
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared, so it does not reappear when the page is
            // reloaded.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
}
