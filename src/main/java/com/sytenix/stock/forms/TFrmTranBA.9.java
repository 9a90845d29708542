package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.Optional;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

/**
 * Production material requisition form. Prototype scope gives each request its own instance, so
 * per-request state on the form is never shared between users.
 */
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Primary
@Scope("prototype")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * 总需求页面
     */
    public IPage showPartDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改生产领料单 "));
        header.addLeftMenu(getTranBAUrl("searchProPlan"), Lang.as("查找生产排程"));
        header.setPageTitle(Lang.as("领料明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料单"),
                String.format("javascript:appendBAByDetail('%s');", this.getFormId()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                getTranBAUrl("showPartDetail"))) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 取出传递过来的参数
            String wkNo = jspPage.getValue(buff, "wkNo");
            String procCode = jspPage.getValue(buff, "procCode");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("选择BOM材料明细加入领料单"));
            section1.addLine(Lang.as("总需求栏位为该订单号生成采购计划导入BOM表材料后的总需求量"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(this.getTranBAUrl("showPartDetail")).buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showPartDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            {
                SsrFormStyleExtends partjsStyle = new SsrFormStyleExtends();
                search.addBlock(partjsStyle
                        .getCustomSearchButton(
                                formStyle.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog())
                                        .placeholder(Lang.as("请点击选择大类"))
                                        .readonly(true)
                        ));
            }

            // 派工单號
            search.addBlock(formStyle.getString(Lang.as("派工单号"), "wkNo").readonly(true));
            dataIn.setValue("wkNo", wkNo);
            buff.setValue("wkNo", wkNo);
            // 制程查询
            search.addBlock(formStyle.getString(Lang.as("制程查询"), "procName").readonly(true));

            if (Utils.isNotEmpty(procCode)) {
                Optional<BomProcessEntity> procOptional = EntityQuery.findOne(this, BomProcessEntity.class, procCode);
                if (procOptional.isPresent()) {
                    String procName = procOptional.get().getName_();
                    dataIn.setValue("procName", procName);
                    buff.setValue("procName", procName);
                }
            } else {
                buff.setValue("procName", "");
            }

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The category picker yields a path joined by "->". For "A->B" this gives tmp =
            // {"A","B"}, so only Class1_ and Class2_ are set below. On an empty value split
            // returns a single empty element, so Class1_ is still set, to "".
            String[] tmp = search.dataRow().getString("partClass").split("->");

            // 查询 Bom 材料明细
            DataRow headIn = new DataRow();
            headIn.setValue("WKNo_", wkNo);
            headIn.setValue("ProcCode_", procCode);

            if (tmp.length > 0) {
                headIn.setValue("Class1_", tmp[0]);
            }
            if (tmp.length > 1) {
                headIn.setValue("Class2_", tmp[1]);
            }
            if (tmp.length > 2) {
                headIn.setValue("Class3_", tmp[2]);
            }

            // The BOM detail query is filtered by work order, process and up to three category
            // levels. On failure the page is returned with only the message and no item list.
            ServiceSign svr = ManufactureServices.TAppTranBA.searchPartBOMDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            aform.setAction(getTranBAUrl("workAppendBody"));
            // Empty hidden fields that the page script fills in before form2 is submitted to
            // workAppendBody.
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");

            if (this.isPhone()) {
                // 手机版本
                VuiChunk chunk = new VuiChunk(aform);
                chunk.dataSet(dataOut);
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                {
                    var line1 = new VuiBlock2101(chunk);
                    // Each checkbox value is "wkNo`PartCode_", joined by a backtick. The PC grid
                    // below builds the same format, so the handler that splits it works with
                    // either layout.
                    line1.slot0(style.getCheckboxIt(
                            "items",
                            () -> String.join("`", wkNo, dataOut.getString("PartCode_")))
                    );
                    line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                {
                    var line = new VuiBlock1101(chunk);
                    line.slot0(style.getRowString(Lang.as("商品料号"), "PartCode_"));
                }
                {
                    var line2 = new VuiBlock2101(chunk);
                    line2.slot0(style.getRowString(Lang.as("制程"), "ProcName"));
                    line2.slot1(styleCommon.getTBLinkField(Lang.as("订单号："), "TBNo_"));
                }
                {
                    var line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowString(Lang.as("客户简称"), "CusName").url(
                            () -> String.format("CusInfo?code=%s", dataOut.getString("CusCode_"))
                    ));
                    line3.slot1(style.getRowString(Lang.as("单位"), "Unit_"));
                }
                {
                    var line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowString(Lang.as("数量"), "Num_"));
                    line4.slot1(style.getRowString(Lang.as("总需求"), "NeedNum_"));
                }
                {
                    var line5 = new VuiBlock2101(chunk);
                    line5.slot0(style.getRowString(Lang.as("已领"), "TakeNum_"));
                    line5.slot1(style.getRowString(Lang.as("未领"), "DiffNum"));
                }
            } else {
                // PC版本
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                        .setShortName("");
                fdSelect.createText((record, html) -> {
                    // Both parts are HTML-escaped because they are printed straight into an
                    // attribute value.
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", escapeHtml(wkNo),
                            escapeHtml(record.getString("PartCode_")));
                });
                new ItField(grid);
                new StringField(grid, Lang.as("制程"), "ProcName", 4);
                new TBLinkField(grid, Lang.as("订单号"), "TBNo_");
                StringField col3 = new StringField(grid, Lang.as("客户简称"), "CusName", 6);
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.setTarget("_blank");
                });
                StringField col10 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                col10.createText((ds, html) -> {
                    String partClass = ds.getString("Class1_");
                    if (!"".equals(ds.getString("Class2_"))) {
                        partClass += "-" + ds.getString("Class2_");
                    }
                    if (!"".equals(ds.getString("Class3_"))) {
                        partClass += "-" + ds.getString("Class3_");
                    }
                    html.print(partClass);
                });
                new StringField(grid, Lang.as("商品料号"), "PartCode_", 6);

                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                new DoubleField(grid, Lang.as("总需求"), "NeedNum_");
                new DoubleField(grid, Lang.as("已领"), "TakeNum_");
                new DoubleField(grid, Lang.as("未领"), "DiffNum");
                // 备注详细列
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // recNo ties each remark toggle to the detail row "tr<recNo>_1" that belongs
                    // to the same record.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
                // The remark cell spans every master column, so the note takes a full row under
                // its record.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The remark line is hidden when Remark_ is empty, so records without a note get
                // no blank second row.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }

        return jspPage;
    }

    /**
     * 商品替用
     */
    public IPage selectProductReplace() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改生产领料单 "));
        header.setPageTitle(Lang.as("商品替用"));

        // This buffer uses the "modify" key, the same one used by productReplace, updateStock and
        // setSortByClassDesc. That shared key is how partCode, cwCode, tbNo, msg and productList
        // pass between these pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("modify"))) {
            //取出参数
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            ServiceSign svr = ManufactureServices.TAppTranBA.getPartCodeReplace
                    .callLocal(this, DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            if (dataOut.size() > 0) {
                AbstractField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "Code_").setShortName("");
                AbstractField col3 = new StringField(grid, Lang.as("商品类别"), "", 12);
                col3.createText((record, html) -> {
                    String partClass = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass += "-" + record.getString("Class3_");
                    }
                    html.print(partClass);
                });
                AbstractField col4 = new DoubleField(grid, Lang.as("总库存"), "Stock_", 4);
                AbstractField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3).setReadonly(true);
                AbstractField col6 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                AbstractField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                AbstractField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择")).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite(getTranBAUrl("productReplace"));
                    url.putParam("newCode", record.getString("Code_"));
                });

                // On phones the columns are regrouped into stacked lines. On PC the grid keeps its
                // default single row.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }

            } else {
                jspPage.setMessage(Lang.as("此商品没有替用商品！"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, getTranBAUrl("selectProductReplace"));

            // The candidate list is stored so that productReplace can check the chosen newCode
            // against exactly the rows shown here. The list is stored even when it is empty.
            buff.setValue("productList", dataOut.json());

            // A message set by a failed productReplace redirect is shown once and then cleared, so
            // it does not show again on reload.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 替换单身商品
     */
    public IPage productReplace() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("modify"))) {

            try (TranBARecord obj = new TranBARecord(this)) {
                DataSet dataOut = new DataSet();
                // The list is rebuilt from the JSON that selectProductReplace saved.
                dataOut.setJson(buff.getString("productList"));
                String partCode = jspPage.getValue(buff, "partCode");

                DataSet dsBA = obj.open(jspPage.getValue(buff, "tbNo"));

                String newCode = this.getRequest().getParameter("newCode");
                // A missing or empty newCode sends the user back to the selection page with a
                // message instead of changing the record.
                if (newCode == null || "".equals(newCode)) {
                    buff.setValue("msg", Lang.as("请先选择一个替用的商品！"));
                    return new RedirectPage(this, getTranBAUrl("selectProductReplace"));
                }

                // The chosen code must match exactly one candidate, and the original part must
                // exist in the document. Either check also positions the cursor that copyRecord
                // and setValue use below.
                if (!dataOut.locateOnlyOne("Code_", newCode) ||
                        !dsBA.locate("PartCode_", partCode)) {
                    buff.setValue("msg", Lang.as("没有找到要替换的商品"));
                    return new RedirectPage(this, getTranBAUrl("selectProductReplace"));
                }

                // Fields are mapped by position. For example, the candidate's Stock_ is written to
                // the line's CurStock_, and the other four fields keep their names.
                dsBA.copyRecord(dataOut.current(),
                        new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_"},
                        new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_"});
                dsBA.setValue("CWCode_", buff.getString("cwCode"));
                // PartCode_ is overwritten last, because the locate above needed the old code to
                // find the line.
                dsBA.setValue("PartCode_", newCode);

                // If the save fails, its message goes back to the selection page and the user
                // stays there.
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, getTranBAUrl("selectProductReplace"));
                }

                return new RedirectPage(this, getTranBAUrl("modify"));
            }
        }
    }

    public IPage updateStock() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                getTranBAUrl("modify"))) {
            //产生的单号
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 将单据资料下载下来
            ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }

            DataSet dataOut = svr.dataOut();

            // 取得最新的库存量
            while (dataOut.fetch()) {
                dataOut.setValue("CurStock_",
                        getStockNum(dataOut.getString("CWCode_"), dataOut.getString("PartCode_")));
            }

            // 存盘
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }

            buff.setValue("msg", Lang.as("已更新单身仓别库存数量"));
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    /**
     * 以商品大类+品名规格简单排序
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                getTranBAUrl("modify"))) {
            //产生的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number there is nothing to sort, so the error is shown on this
            // page instead of redirecting.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            // 将单据资料下载下来
            LocalService svr1 = new LocalService(this, "TAppTranBA.getSortData");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, getTranBAUrl("modify"));
            }

            DataSet dataOut = svr1.dataOut();
            DataSet dataSort = new DataSet();
            // Sort order is category levels 1 to 3 first, then description, then spec.
            dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");

            // first() is needed because the cursor is moved back before the fetch loop, so that
            // fetch starts from the first sorted row.
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the new order. For example, the third sorted row gets It_
                // = 3, so line numbers stay sequential after sorting.
                dataSort.setValue("It_", dataSort.recNo());
            }
            // The header is copied so the save goes to the same document as the sorted body.
            dataSort.head().copyValues(dataOut.head());

            // 存盘
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    /**
     * 列表行自定义设置
     */
    public IPage setExecuteCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath(this.getId(), this.getName());
        page.setOwnerPage(this.getId());
        page.setAction(getTranBAUrl("setExecuteCustomGrid"));
        page.call();
        return page;
    }

    /**
     * Escapes the five HTML-special characters, for example a<"b" becomes a&lt;&quot;b&quot;. Null
     * input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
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

    // 提供一方法取出商品的当前库存data
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        return svr.dataOut().head().getDouble("Stock_");
    }

}
