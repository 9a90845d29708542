/*
 * Serves the pages for 拆零商品 records: a searchable list, an entry form, an edit form, a
 * return-status toggle, delete and Excel export, each a public method reached by its own URL such
 * as TFrmCLProduct.append. All data work goes through the TAppCLProduct services of StockServices,
 * plus TAppPartStock for product details. A failed ServiceSign becomes either an on-page message
 * or a WorkingException. Pages pass data to one another through per-user MemoryBuffer entries:
 * append, download and update_status share the TFrmCLProduct.modify buffer for tbNo and msg, while
 * execute and delete share the TFrmCLProduct buffer for msg. Actions that change data end in a
 * redirect, and the target page shows the buffered message once and then clears it.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives each lookup of this bean its own form instance. The page appears in the
 * purchase menu group and requires the purchase.order permission.
 */
@Webform(module = "TPur", name = "拆零商品登记", group = MenuGroupEnum.选购菜单)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class TFrmCLProduct extends CustomForm {

    /**
     * Builds the list page from a search form whose row is sent to the Search service. The result
     * is shown as chunk blocks on a phone and as a grid elsewhere, followed by an export link for
     * this search. If the search fails, only the message is shown, with no result view and no
     * export link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("拆零商品登记"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("拆零商品维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmCLProduct.append");

        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        // The buffer is named after the class, which is the same name delete writes its msg into,
        // so a delete result appears here after the redirect. The try-with-resources block closes
        // the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCLProduct.class.getSimpleName())) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            var dataRow = new DataRow();
            // The default range covers the current month, from its first to its last day; readAll
            // below replaces them with submitted values.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // MaxRecord_ is the field the search text block binds as its record limit, starting at
            // 500.
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("TFrmCLProduct").strict(false);
            search.templateId(TFrmCLProduct.class.getSimpleName() + "execute_search");
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getString(Lang.as("拆零单号"), "TBNo_"));
            // IsReturn_ filter codes are -2 for all states, 1 for returned and 0 for not returned.
            search.addBlock(style.getString(Lang.as("是否返厂"), "IsReturn_").toMap("-2", Lang.as("所有状态")).toMap("1", Lang.as("已返厂")).toMap("0", Lang.as("未返厂")));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row is the Search service's input: SearchText_, the date range,
            // TBNo_, IsReturn_ and MaxRecord_. A failure ends the page with just the service
            // message.
            ServiceSign svr = StockServices.TAppCLProduct.Search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone clients get stacked blocks per record instead of a grid. Both views show the
            // same fields and the same wording for the return and finish states.
            if (getClient().isPhone()) {
                {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    // SsrChunkStyleCommon supplies the desc-spec and custom-text slots. The
                    // chunk's default style supplies the plain ones.
                    var style2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(style2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    }
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        // The lambda reads from dataOut itself rather than from a row argument, so
                        // its text follows dataOut's current record. Returned records get the
                        // SURE_STATUS icon and all others the DRAFT_STATUS icon, and the number
                        // links to download with tbNo in the query.
                        block.slot0(style2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> {
                            String tbno = dataOut.getString("TBNo_");
                            if (dataOut.getBoolean("IsReturn_")) {
                                return String.format("<img src=\"%s\" title=\"%s\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>", imageConfig.SURE_STATUS(), Lang.as("已返厂"), tbno, tbno);
                            } else {
                                return String.format("<img src=\"%s\" title=\"%s\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>", imageConfig.DRAFT_STATUS(), Lang.as("未返厂"), tbno, tbno);
                            }
                        }));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                        block.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                        block.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        // The boolean IsReturn_ is replaced with localized returned or
                        // not-returned text.
                        block.slot0(style2.getCustomString(Lang.as("返厂否"), "IsReturn_", () -> {
                            if (dataOut.getBoolean("IsReturn_")) {
                                return Lang.as("已返厂");
                            } else {
                                return Lang.as("未返厂");
                            }
                        }));
                        block.slot1(chunkStyle.getString(Lang.as("返厂日期"), "RetureDate_"));
                        // Finish_ maps 0 to not finished, 1 to finished and 2 to closed. Any other
                        // value is shown as its number, for example 3 prints "3".
                        block.slot2(style2.getCustomString(Lang.as("结案否"), "Finish_", () -> {
                            int finish = dataOut.getInt("Finish_");
                            String returnText = "" + finish;
                            switch (finish) {
                                case 0:
                                    returnText = Lang.as("未完成");
                                    break;
                                case 1:
                                    returnText = Lang.as("已完成");
                                    break;
                                case 2:
                                    returnText = Lang.as("已结案");
                                    break;
                                default:
                                    returnText = "" + finish;
                                    break;
                            }
                            return returnText;
                        }));
                    }
                }
            } else {
                // 创建Grid控件
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // This column repeats the phone view's icon-plus-link markup, so both views reach
                // download through the tbNo query parameter.
                StringField col1 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                col1.createText((record, html) -> {
                    String tbno = record.getString("TBNo_");
                    if (record.getBoolean("IsReturn_")) {
                        html.print(String.format("<img src=\"%s\" title=\"%s\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>",
                                imageConfig.SURE_STATUS(),
                                Lang.as("已返厂"),
                                tbno,
                                tbno));
                    } else {
                        html.print(String.format("<img src=\"%s\" title=\"%s\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>",
                                imageConfig.DRAFT_STATUS(),
                                Lang.as("未返厂"),
                                tbno,
                                tbno));
                    }
                });
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("数量"), "Num_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col6 = new StringField(grid, Lang.as("返厂否"), "IsReturn_", 4);
                col6.setAlign("center");
                // Prints localized text in place of the raw boolean, centred in the column.
                col6.createText((rs, output) -> {
                    if (rs.getBoolean("IsReturn_")) {
                        output.print(Lang.as("已返厂"));
                    } else {
                        output.print(Lang.as("未返厂"));
                    }
                });
                new DateField(grid, Lang.as("返厂日期"), "RetureDate_");
                var col8 = new StringField(grid, Lang.as("结案否"), "Finish_", 4);
                col8.setAlign("center");
                // Uses the same Finish_ mapping as the phone view, so values outside 0 to 2 print
                // as their number.
                col8.createText((rs, output) -> {
                    int finish = rs.getInt("Finish_");
                    switch (finish) {
                        case 0:
                            output.print(Lang.as("未完成"));
                            break;
                        case 1:
                            output.print(Lang.as("已完成"));
                            break;
                        case 2:
                            output.print(Lang.as("已结案"));
                            break;
                        default:
                            output.print("" + finish);
                    }
                });
            }

            // 创建页面上的导出工具条
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries this search's service id and export key as parameters to
            // TFrmCLProduct.export.
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("TFrmCLProduct.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // Shows a message left in this buffer by delete exactly once. It is cleared after
            // display, so reloading the list does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sets a record's returned flag from the toggle link that download builds, then redirects back
     * to download. The outcome, either a success text or the service message, goes into msg of the
     * modify buffer for download to display.
     */
    public IPage update_status() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCLProduct.modify")) {
            // tbNo comes straight from the query, while returnStatus is read through the page's
            // buffer helper.
            String tbNo = this.getRequest().getParameter("tbNo");
            String returnStatus = jspPage.getValue(buff, "returnStatus");
            // Only an empty value or exactly "true" counts as returned. So "true" or an empty
            // value gives true, while "false", "TRUE" or anything else gives false.
            boolean isReturn = "".equals(returnStatus) || "true".equals(returnStatus);

            // The service takes the new flag in the head and the record number as a single detail
            // row.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("IsReturn_", isReturn);
            dataIn.append().setValue("TBNo_", tbNo);

            ServiceSign svr = StockServices.TAppCLProduct.UpdateIsReturn.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("返厂状态更新完成！"));
            }
        }
        // The redirect carries no tbNo, so download looks it up through the shared modify buffer.
        return new RedirectPage(this, "TFrmCLProduct.download");
    }

    /**
     * 添加新纪录
     *
     * @return 跳转页面Page
     * @throws WorkingException
     */
    public IPage append() throws WorkingException {
        // Shows the new-record form. When the request carries an opera value, it validates the
        // input, fills in product details from the product service and calls Append. On success it
        // stores the new number and redirects to download.
        UICustomPage jspPage = new UICustomPage(this);
        // 修改定制页面中的title
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCLProduct?pageno=1", Lang.as("拆零商品登记"));
        header.setPageTitle(Lang.as("增加记录"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCLProduct.modify")) {
            // 创建页尾工具条
            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','%s')", form1.getId(), "append"));
            // 创建表单字段
            form1.setAction("TFrmCLProduct.append");
            StringField col1 = new StringField(form1, Lang.as("单据日期"), "TBDate_");
            col1.setReadonly(true);
            // Today's date is preset in the form's current row and shown read-only.
            form1.current().setValue(col1.getField(), new FastDate().getDate());
            StringField col2 = new StringField(form1, Lang.as("商品编号"), "PartCode_");
            col2.setPlaceholder(Lang.as("请选择商品"));
            col2.setReadonly(true);
            // The product code cannot be typed and is filled through the product selection dialog.
            col2.setDialog(DialogConfig.showProductDialog());
            StringField col3 = new StringField(form1, Lang.as("数量"), "Num_");
            col3.setPlaceholder(Lang.as("数量不允许为0"));
            StringField col4 = new StringField(form1, Lang.as("备注"), "Remark_");
            form1.readAll();

            // 创建工具按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("拆零商品登记"));

            // 获取表单数据
            String submit = this.getRequest().getParameter("opera");
            // A missing or empty opera value means a first visit, so the empty form is returned
            // without validation or service calls.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            String tbDate = col1.getString();
            String partCode = col2.getString();
            // A blank or unparsable quantity becomes 0 and is rejected below; for example "abc"
            // and "" both give 0. Only zero is refused, so negative values pass.
            double num = Utils.strToDoubleDef(col3.getString(), 0);
            String remark = col4.getString();
            if (partCode == null || "".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                return jspPage;
            }
            if (num == 0) {
                jspPage.setMessage(Lang.as("请输入正确的数量！"));
                return jspPage;
            }
            // getPartInfo throws WorkingException unless exactly one product matches, so an
            // unknown code aborts before Append is called.
            DataRow item = this.getPartInfo(partCode);

            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("TBDate_", tbDate);
            headIn.setValue("It_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Desc_", item.getString("Desc_"));
            headIn.setValue("Spec_", item.getString("Spec_"));
            headIn.setValue("Unit_", item.getString("Unit_"));
            headIn.setValue("Num_", num);
            headIn.setValue("GoodUP_", item.getDouble("GoodUP_"));
            headIn.setValue("OriUP_", item.getDouble("OriUP_"));
            // The amount is derived from the product's OriUP_; for example, OriUP_ 2.5 and
            // quantity 4 give OriAmount_ 10.0.
            headIn.setValue("OriAmount_", item.getDouble("OriUP_") * num);
            headIn.setValue("Remark_", remark);
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Finish_", 0);

            ServiceSign svr = StockServices.TAppCLProduct.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                // download later reads the number the service assigned from this buffer under
                // tbNo.
                buff.setValue("tbNo", svr.dataOut().head().getString("TBNo_"));
                return new RedirectPage(this, "TFrmCLProduct.download");
            }
        }
    }

    /**
     * 修改信息
     *
     * @return 跳转页面Page
     * @throws WorkingException
     */
    public IPage download() throws WorkingException {
        // Shows one record by the tbNo found through the modify buffer and, when opera is present,
        // saves a new quantity and remark. Returned records are read-only and get no save button.
        // The toolbar offers delete and a toggle of the return flag.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCLProduct?pageno=1", Lang.as("拆零商品登记"));
        header.setPageTitle(Lang.as("修改拆零商品记录"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCLProduct.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // getCLInfo throws WorkingException when the Download service fails, so the page ends
            // with that error instead of an empty form.
            DataRow head = getCLInfo(tbNo);
            UIFormVertical form1 = jspPage.createForm();
            // 保存
            UIFooter footer = jspPage.getFooter();
            // The save button is offered only for records not yet returned, and the submit branch
            // below checks the flag again.
            if (!head.getBoolean("IsReturn_")) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','%s')", form1.getId(), "modify"));
            }
            // 设置表单
            form1.setAction("TFrmCLProduct.download");
            StringField col1 = new StringField(form1, Lang.as("拆零单号"), "TBNo_");
            col1.setReadonly(true);
            StringField col2 = new StringField(form1, Lang.as("单据日期"), "TBDate_");
            col2.setReadonly(true);
            StringField col3 = new StringField(form1, Lang.as("品名"), "Desc_");
            col3.setReadonly(true);
            StringField col4 = new StringField(form1, Lang.as("规格"), "Spec_");
            col4.setReadonly(true);
            StringField col5 = new StringField(form1, Lang.as("商品编号"), "PartCode_");
            col5.setReadonly(true);
            StringField col6 = new StringField(form1, Lang.as("单位"), "Unit_");
            col6.setReadonly(true);
            StringField col7 = new StringField(form1, Lang.as("数量"), "Num_");
            col7.setRequired(true).setPlaceholder(Lang.as("数量不允许为0"));
            StringField col8 = new StringField(form1, Lang.as("备注"), "Remark_");
            StringField col9 = new StringField(form1, Lang.as("更新人员"), "UpdateName");
            col9.setReadonly(true);
            StringField col10 = new StringField(form1, Lang.as("建档人员"), "AppName");
            col10.setReadonly(true);
            // 如果是返厂所记录，则不允许修改
            if (head.getBoolean("IsReturn_")) {
                // Returned records lock quantity and remark as well, so every field on the form is
                // read-only.
                col7.setReadonly(true);
                col8.setReadonly(true);
            }
            // The form is filled from the service record before request values are read into it.
            form1.setRecord(head);
            form1.readAll();

            // 创建工具条按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("拆零商品修改"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("删除此记录"));
            url1.setSite("TFrmCLProduct.delete");
            url1.putParam("tbNo", tbNo);
            UrlRecord url2 = section2.addUrl();
            url2.setSite("TFrmCLProduct.update_status");
            // The toggle asks for the opposite of the current flag: a returned record gets
            // returnStatus=false and any other record gets true.
            if (head.getBoolean("IsReturn_")) {
                url2.setName(Lang.as("设为未返厂状态"));
                url2.putParam("tbNo", tbNo);
                url2.putParam("returnStatus", "false");
            } else {
                url2.setName(Lang.as("设为已返厂状态"));
                url2.putParam("tbNo", tbNo);
                url2.putParam("returnStatus", "true");
            }

            String submit = this.getRequest().getParameter("opera");
            // Without opera the record is only displayed, and the save logic below is skipped.
            if (submit == null || "".equals(submit)) {
            } else {
                // 获取表单数据
                double num = Utils.strToDoubleDef(col7.getString(), 0);
                String remark = col8.getString();
                if (num == 0) {
                    jspPage.setMessage(Lang.as("请出入正确的数量！"));
                    return jspPage;
                }
                // The returned check is repeated here because a request can still carry opera even
                // when no save button was shown.
                if (head.getBoolean("IsReturn_")) {
                    jspPage.setMessage(Lang.as("该记录已经返厂，无法修改！"));
                    return jspPage;
                }

                DataRow headIn = new DataRow();
                // Every field of the loaded record is copied, so Modify receives the unchanged
                // values together with the new Num_ and Remark_.
                headIn.copyValues(head);
                headIn.setValue("Num_", num);
                headIn.setValue("Remark_", remark);
                ServiceSign svr = StockServices.TAppCLProduct.Modify.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    jspPage.setMessage(Lang.as("拆零商品保存成功！"));
                    // The record is fetched again after saving so the form shows it as the service
                    // now returns it.
                    form1.setRecord(getCLInfo(tbNo));
                    form1.readAll();
                }
            }
            // A buffered msg, such as the one update_status leaves, is shown once and then
            // cleared. It is applied last, so it replaces any message set above in this request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Fetches one record's head by number. Any service failure becomes a WorkingException carrying
     * the service's message.
     */
    private DataRow getCLInfo(String tbNo) throws WorkingException {
        ServiceSign svr = StockServices.TAppCLProduct.Download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        else
            return svr.dataOut().head();
    }

    /**
     * Deletes the record named by the tbNo query parameter and returns to the list. The outcome
     * goes to msg in the TFrmCLProduct buffer, which execute shows once; on success the number is
     * formatted into the localized text.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCLProduct")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            ServiceSign svr = StockServices.TAppCLProduct.Delete.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("记录%s删除成功！"), tbNo));
            }
        }
        return new RedirectPage(this, "TFrmCLProduct");
    }

    /*
     * 获取商品信息
     * **/
    public DataRow getPartInfo(String partCode) throws WorkingException {
        // Looks up the product by code. A failed call, and any result other than exactly one row,
        // whether none or several, raise WorkingException, so callers can use the returned row
        // without further checks.
        ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        if (ds.size() != 1)
            throw new WorkingException(Lang.as("该商品不存在，，请重新选择商品！"));
        return ds.current();
    }

    /*
     * 导出到Excel文件
     * **/
    @Override
    public IPage export() throws WorkingException {
        // Export is handed to the Excel export queue, named by this form and its export path.
        return new ExportExcelQueue(this).export("TFrmCLProduct", "TFrmCLProduct.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes are dispatched entirely by the base form's default handling.
        return super.callDefault(funcCode);
    }
}
