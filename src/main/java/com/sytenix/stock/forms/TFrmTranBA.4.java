package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.List;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

@Primary
@Component
@Scope("prototype")
@Permission("stock.tran.ba")
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    // 插件：在批号导入页面的表格中追加栏位
    public interface Plugin_TFrmTranBA_importLotNo extends Plugin {
        void importLotNo_attachColumn(DataGrid grid);
    }

    public IPage exportExcel() throws WorkingException {
        // 将查询的所有明细转成excel
        return new ExportExcelQueue(this)
                .headIn("export", "export")
                .export("TFrmTranBA", getTranBAUrl("exportExcel"));
    }

    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("增加批号商品"));

        List<Plugin_TFrmTranBA_importLotNo> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranBA_importLotNo.class);

        // The import page and its submit handler share this buffer, keyed on user and the
        // importLotNo URL; importLotNo_BA stores its outcome under "msg", and this page shows it
        // once and then clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("importLotNo"))) {
            // The warehouse code is read from the buffer of the modify page, which saveData fills
            // with the document's WHCode_; until that has run the code is empty.
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // tbNo comes straight from the request and is placed inside single quotes in a
                // javascript: URL, so it is passed through escapeJsString first; the URL argument
                // is built by this class.
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','%s');", escapeJsString(tbNo), getTranBAUrl("importLotNo_BA")));
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(getTranBAUrl("importLotNo")).buffer(buff).dataRow(dataIn).strict(false);
                // Optional search fields are hidden by default on phones and can be chosen on PC,
                // where a separate template id keeps each layout's saved settings apart.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("批号搜索"), "LotNo_")));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(display);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    search.addBlock(formStyle.getString(Lang.as("等级"), "Reject_")
                            .toMap("", Lang.as("所有等级")).toMap("1", Lang.as("合格")).toMap("2", Lang.as("让步接收")).toMap("3", Lang.as("不合格")).toMap("4", Lang.as("废品")));
                }
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(new String[]{DialogConfig.showProductClassDialog()}).placeholder(Lang.as("请点击选择大类")).readonly(true));
                search.addBlock(formStyle.getBoolean(Lang.as("批号库存不等于零"), "Stock")).display(display);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                search.loadConfig(this);

                // readAll fills the search row from the request, so CWCode_ is set afterwards to
                // make sure the query is limited to the document's warehouse and cannot be changed
                // from the form.
                search.readAll(getRequest(), "submit");
                search.dataRow().setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // Each checkbox value packs part code, lot number and warehouse code joined by
                    // backticks; importLotNo_BA splits on the same character and reads the three
                    // parts by position, so the order and separator must stay in step with that
                    // method.
                    html.print("<input type=\"checkbox\" id=\"tbNos\"" + " name=\"tbNos\" value=\"%s`%s`%s\"/>", record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });
                ItField it = new ItField(grid);
                StringField brandField = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField partCodeField = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField descSpecField = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descSpecField.setShortName("");
                StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField lotNoField = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField stockField = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                // Plugin columns are added after the fixed columns and before the
                // customer-specific ones, so they appear in that order in the grid.
                pluginsList.forEach(item -> {
                    item.importLotNo_attachColumn(grid);
                });

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField rejectField = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;
                    rejectField = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    rejectField.setAlign("center");
                    rejectField.createText((record, html) -> {
                        int reject = record.getInt("Reject_");
                        switch (reject) {
                            case 1:
                                html.print(Lang.as("合格"));
                                break;
                            case 2:
                                html.print(Lang.as("让步接收"));
                                break;
                            case 3:
                                html.print(Lang.as("不合格"));
                                break;
                            case 4:
                                html.print(Lang.as("废品"));
                                break;
                            default:
                                html.print(" ");
                                break;
                        }
                    });
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> {
                        // Each record's second line has the id tr<recNo>_1; the button toggles
                        // that line through displaySwitchID.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });
                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");
                    if (!this.getClient().isPhone()) {
                        // On PC the cause line is shown only when Cause_ is not empty, and its
                        // cell spans every master-line column except the blank first cell.
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // Phone layouts rebuild the rows into stacked lines; on PC the master line built
                // from the field constructors is used as is.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, descSpecField);
                    grid.addLine().addItem(brandField, partCodeField).setTable(true);
                    grid.addLine().addItem(unitField, lotNoField).setTable(true);
                    grid.addLine().addItem(stockField).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage importLotNo_BA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("importLotNo"))) {
            try (TranBARecord obj = new TranBARecord(this)) {
                StringBuffer msg = new StringBuffer();
                String[] items = getRequest().getParameterValues("tbNos");
                // The document number arrives as "opera", the second argument that the footer
                // button hands to submitForm, not as "tbNo".
                String tbNo = getRequest().getParameter("opera");
                DataSet dataBA = obj.open(tbNo);
                DataRow headBA = dataBA.head();
                DataRow dataIn = new DataRow();
                if (items != null && items.length != 0) {
                    for (String item : items) {
                        // Expects exactly three backtick-separated parts as written by
                        // importLotNo; a value with fewer parts throws
                        // ArrayIndexOutOfBoundsException here.
                        String[] arr = item.split("`");
                        String partCode = arr[0];
                        String lotNo = arr[1];
                        String cwCode = arr[2];
                        dataIn.setValue("PartCode_", partCode);
                        dataIn.setValue("LotNo", lotNo);
                        dataIn.setValue("CWCode_", cwCode);
                        ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.dataOut().message());
                            // Returns at the first failing item and skips the save, so rows
                            // changed earlier in the loop are dropped as well.
                            return new RedirectPage(this, getTranBAUrl("importLotNo")).put("tbNo", tbNo).put("cwCode", cwCode);
                        }

                        DataSet dataSet = svr.dataOut();
                        // One row is kept per part code and lot number pair: a repeated pick,
                        // either within this request or of a row already on the document, raises
                        // Num_ by one instead of adding a duplicate line.
                        if (!dataBA.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            // 未找到时，新增一条记录
                            dataBA.append();
                            // The two arrays are matched by position: lot service field Code_ goes
                            // to PartCode_, Stock to CurStock_, TBNo_ to SrcNo_, InUP_ to OriUP_
                            // and BoxNum_ to Rate1_. Both lists must keep the same length and
                            // order.
                            dataBA.copyRecord(dataSet.current(), new String[]{"Code_", "Desc_", "Spec_",
                                    "Unit_", "UPControl_", "Stock", "Remark_", "CostUP_", "LotNo_", "TBNo_", "InUP_", "BoxNum_"},
                                    new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_",
                                            "CurStock_", "Remark_", "CostUP_", "LotNo_", "SrcNo_", "OriUP_", "Rate1_"});
                            // It_ takes the position of the newly appended record, so new rows are
                            // numbered after the existing ones.
                            dataBA.setValue("It_", dataBA.recNo());
                            dataBA.setValue("SpareNum_", 0);
                            dataBA.setValue("CWCode_", cwCode);
                            // Remark_ was filled by copyRecord just above and is cleared here on
                            // purpose, so the order of these two steps matters.
                            dataBA.setValue("Remark_", "");
                            dataBA.setValue("Final_", false);
                            dataBA.setValue("Num_", 1);
                        } else
                            // 找到时，数量加1
                            dataBA.setValue("Num_", dataBA.getDouble("Num_") + 1);
                        // 增加后，重算金额
                        dataBA.setValue("Num1_", dataBA.getDouble("Num_") / dataBA.getDouble("Rate1_"));
                        dataBA.setValue("OriAmount_", dataBA.getDouble("Num_") * dataBA.getDouble("OriUP_"));
                    }

                    // 确认修改
                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, getTranBAUrl("importLotNo")).put("tbNo", tbNo).put("cwCode", headBA.getString("WHCode_"));
                    }

                    // msg is never appended to in this method, so the success text is always the
                    // one shown; the branch is kept as a hook for collected warnings.
                    if (msg.length() > 0) {
                        buff.setValue("msg", msg.toString());
                    } else {
                        buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                    }

                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    // Runs only after a successful modify and records the total number of detail
                    // rows on the document, not only the ones added now.
                    shop.write(TBType.BA, tbNo, dataBA.size());

                } else {
                    buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                }
                return new RedirectPage(this, getTranBAUrl("importLotNo")).put("tbNo", tbNo).put("cwCode", headBA.getString("WHCode_"));
            }
        }
    }

    public IPage takeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("订单领料明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("takeDetail"))) {
            String ordNo = jspPage.getValue(buff, "ordNo");
            String tbNo = jspPage.getValue(buff, "tbNo");
            section.addLine(Lang.as("查看订单所有材料的领料明细"));
            section.addLine(Lang.as("领料单号：%s"), tbNo);
            section.addLine(Lang.as("订单单号：%s"), ordNo);
            ServiceSign svr = ManufactureServices.TAppTranBA.searchTakeDetail.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "OrdNo_", ordNo
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField descSpecField = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            descSpecField.setShortName("");
            StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField needNumField = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 4);
            DoubleField takeNumField = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);
            DoubleField diffNumField = new DoubleField(grid, Lang.as("未领数量"), "DiffNum", 4);
            DoubleField numField = new DoubleField(grid, Lang.as("本单数量"), "Num_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, descSpecField);
                grid.addLine().addItem(unitField).setTable(true);
                grid.addLine().addItem(needNumField, takeNumField).setTable(true);
                grid.addLine().addItem(diffNumField, numField).setTable(true);
            }
        }

        return jspPage;
    }

    public IPage printBAPDF() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = getRequest().getParameter("tbNo");
            // An empty document number would load nothing, so the user is sent back to the modify
            // page with a message instead.
            if (tbNo == null || "".equals(tbNo)) {
                buff.setValue("msg", Lang.as("领料单号不允许为空，请重新进入该单进行打印！"));
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.getBAData.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
            DataSet dataOut = svr.dataOut();

            TranBACustomReport export = new TranBACustomReport(getResponse());
            export.export(dataOut);
        }

        // Returns null because the PDF has already been written to the response by the report
        // export.
        return null;
    }

    /**
     * Answers an AJAX call by writing a ResultMessage to the response and returning null. Edits
     * are copied onto a fresh download of the stored document, so only Num_, Rate1_, Num1_,
     * Remark_ and, when enabled, CWCode_ from the client reach the save.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            LocalService downloadSvr = new LocalService(this, "TAppTranBA.download");
            downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
            if (!downloadSvr.exec()) {
                rm.setMessage(downloadSvr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = downloadSvr.dataOut();
            // The client's head values are copied over the downloaded head before the lines are
            // matched.
            dataOut.head().copyValues(dataSet.head());
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            dataSet.first();
            while (dataSet.fetch()) {
                String[] fieldNames = {"Num_", "Num1_"};
                for (String field : fieldNames) {
                    // Both quantities are checked before anything is applied; the first
                    // non-numeric value stops the whole save.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        this.getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // Lines are matched by It_; an It_ missing from the stored document ends the
                // request without saving.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // The per-line warehouse is taken only when the corporate option is on and the
                // client actually sent the field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            ServiceSign svr = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // The head warehouse code is stored even when the save fails, so the lot import page
            // can read it from the modify buffer.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // The c < 128 check is needed because Character.isLetterOrDigit also accepts non-ASCII
            // letters; those are escaped too, so the output is always plain ASCII.
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
