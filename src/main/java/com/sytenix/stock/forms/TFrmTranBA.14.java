package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.stock.forms.lotNo.LotNo_BA;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Scope("prototype")
@Component
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    // 领料单拆单，tbno、itNum或者num
    public IPage splitBA() {
        // 判断是否有选择单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), getTranBAUrl("modify"))) {
            var items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的领料明细！"));
                return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"),
                        buff.getString("tbNo")));
            }
            // This reads the hidden "splitRemark" field that the form in splitTranBA adds. The
            // dialog input there is named "SplitRemark", so the case differs.
            var remark = getRequest().getParameter("splitRemark");
            var showNum1 = EnablePackageNumInput.isOn(this);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Remark_", remark);
            // 此处判断勾选的明细是否在同一个领料中
            String oldTbNo = "";
            // Each checkbox value is "TBNo`It`Num", built by the grid in splitTranBA; arr[0] and
            // arr[1] are assumed present, so a value without a backtick throws
            // ArrayIndexOutOfBoundsException here.
            for (var item : items) {
                var arr = item.split("`");
                // oldTbNo starts empty, so the first item never trips this check; from the second
                // item on, any change of document number aborts the whole split before the service
                // is called. For example "BA001`1`5" then "BA002`3`2" redirects with a message.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {//上次的tbNo与这次不一样，并且上次的tbNo不为空，则是经过两次循环了，选了两个领料单
                    buff.setValue("msg", Lang.as("请选择同一领料明细进行拆分！"));
                    return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"),
                            buff.getString("tbNo")));
                }
                // The head TBNo_ is overwritten on every pass, but the guard above keeps it the
                // same value, so the service receives one document number and one body row per
                // checked line.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                // A value with no quantity part, such as "BA001`2", gives only two fields, so no
                // Num_ is sent for that line. A trailing empty quantity ("BA001`2`") also yields
                // two fields, because String.split drops trailing empty strings.
                if (arr.length == 3) {
                    // parseDouble throws NumberFormatException on non-numeric text, so only a
                    // readable quantity reaches this check. Zero or negative stops the split, for
                    // example "BA001`1`0".
                    if (Double.parseDouble(arr[2]) <= 0) {//拆分数量不大于0
                        buff.setValue("msg", Lang.as("商品的拆分数量不能小于或者等于0"));
                        return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"),
                                buff.getString("tbNo")));
                    }
                    dataIn.setValue("Num_", arr[2]);//原单位，数量
                    // When package-count input is on, the piece count is set to the same figure as
                    // the base quantity. For example a split quantity of 5 sends both Num_=5 and
                    // Num1_=5.
                    if (showNum1) {//若开启计件单位，须传值给计件单位
                        dataIn.setValue("Num1_", arr[2]);
                    }
                }
                oldTbNo = arr[0];
            }
            // 开始拆分领料单
            ServiceSign svr = ManufactureServices.TAppTranBA.splitBADetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String str;
                var tbNo = svr.dataOut().head().getString("TBNo_");
                // An empty TBNo_ from a successful call means no new document number came back. In
                // that case only a completion message is shown, with no link.
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"%s?tbNo=%s\">%s</a>", getTranBAUrl("modify"), tbNo, tbNo);
                    String formatMsg = "拆分领料单成功，单号为：%s ";
                    str = String.format(Lang.as(formatMsg), url);
                } else {
                    String formatMsg = "拆分领料单执行完成";
                    str = Lang.as(formatMsg);
                }
                buff.setValue("msg", str);
            }
            // Every exit, whether failure, success or a validation error, returns to the modify
            // page. The page reads the message back from the same user buffer, and tbNo also comes
            // from that buffer, not from the request.
            return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"), buff.getString("tbNo")));
        }
    }

    // 展示领料单明细，供勾选拆分
    public IPage splitTranBA() {
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改领料单 "));
        header.setPageTitle(Lang.as("领料单"));

        var tbNo = getRequest().getParameter("tbNo");

        jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
        {// 拆分备注对话框，点击确认后提交拆分
            jspPage.appendContent(html -> {
                html.println("<div id='splitBA' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<input id='SplitRemark' name='SplitRemark'", Lang.as("拆分备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入拆分备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                // The dialog's confirm button posts to splitBA. The footer button
                // "javascript:splitBA()" only opens this dialog; it does not post.
                html.println("<button onclick='submitBA(\"%s\")'>%s</button>", getTranBAUrl("splitBA"), Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
        }

        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
            html.print("page_main(0)");
        });

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("领料单拆单明细"));
            section.addLine(Lang.as("订单号：") + tbNo);
        }
        UIFooter footer = jspPage.getFooter();
        {
            footer.setCheckAllTargetId("checkboxName");
            footer.addButton(Lang.as("拆单"), "javascript:splitBA();");
        }

        // If the download fails, only the message is shown. No grid is built, so nothing can be
        // checked or split.
        var svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form");
        form.addHidden("splitRemark", "");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        {
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 选择框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The value layout must match the parsing in splitBA: document number, line
                // number, quantity, joined by backticks. The quantity written here is the
                // downloaded Num_, not any edited grid value.
                html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("Num_"));
            });
            new StringField(grid, "corpNo", "CorpNo_");
            StringField col10 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            // 包装量
            DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            // 件数
            DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
            // The piece-count column can be edited only when package-count input is on. The
            // quantity column below is always editable.
            col6.setReadonly(!showNum1);
            col6.getEditor().setOnUpdate("onChangeNum()");
            // 数量
            DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col7.setReadonly(false);
            col7.getEditor().setOnUpdate("onChangeNum()");
            StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_", 6);
            StringField col9 = null;
            // When BA order picking is on, the order line column is left out. col9 then stays null
            // and is passed as null to the phone layout line below.
            if (!isBAop) {
                col9 = new StringField(grid, Lang.as("序"), "OrdIt_", 3);
            }
            StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 5);

            // On a phone, fields are regrouped into lines. On other clients the grid keeps its
            // column-definition order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage batchExportExcel() throws WorkingException {
        return new ExportExcelQueue(this)
                .setFileName(Lang.as("生产领料明细"))
                .export("TFrmTranBA", "TFrmTranBA.batchExportExcel");
    }

    /* 个人设置当前页的部分常用字段 */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath(getId(), getName());
        page.addMenuPath(getTranBAUrl("modify"), Lang.as("修改"));
        page.setOwnerPage(getTranBAUrl("modify"));
        page.setAction(getTranBAUrl("setCustomGrid"));
        page.call();
        return page;
    }

    public IPage modifySelectLotNo() {
        // Integer.valueOf throws NumberFormatException if the status parameter is missing or not a
        // whole number.
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BA lotNoBA = Application.getBean(this, LotNo_BA.class);
        return lotNoBA.selectLotNo(this, tbNo, status);
    }

    //根据商品编号导入相应物料清单
    public IPage importMaterialsBill() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getTranBAUrl("modify"), Lang.as("修改领料单"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择成品查询BOM材料清单"));

        // The buffer key is this page's own URL, so the last search kept by search.buffer(buff) is
        // restored for the same user on the next visit.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getTranBAUrl("importMaterialsBill"))) {
            UIFooter footer = jspPage.getFooter();
            {
                footer.setCheckAllTargetId("chkPartCode");
                {
                    jspPage.addScriptCode(html -> {
                        html.println("clearNearHidden();");
                        html.println("trCheck();");
                        html.println("trPosition();");
                        html.println("addShortcuts();");
                        html.println("$('#num').click(function(){this.select();});");
                        html.println("$('#num').prop('type','number');");
                    });
                    new UIText(footer.getOperation()).setText("&nbsp;数量：");
                    // This is the quantity box read by the gathering script. It defaults to 1, and
                    // script code on this page switches it to a number input and selects its text
                    // on click.
                    new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
                    jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
                    footer.addButton(Lang.as("添加"),
                            String.format("javascript:postPartCode(false, false, '%s')", TBType.BA.name()));
                }
            }
            // 搜索表单 ----------------------------------------------------------------------
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            search.action(getTranBAUrl("importMaterialsBill"));
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            {
                var extStyle = new SsrFormStyleExtends();
                search.addBlock(extStyle.getCustomSearchButton(
                        style.getCodeName(Lang.as("商品名称"), "part_code_", DialogConfig.showProductDialog())));
            }
            search.loadConfig(this);
            // The search is read only when the request carries the "submit" field with value
            // "search". Otherwise the buffered or empty part code is used.
            search.readAll(getRequest(), "submit", "search");
            var partCode = search.dataRow().getString("part_code_");
            // DataGrid ----------------------------------------
            var svr = PdmServices.TAppBOM.getBomByPartCode.callLocal(this, DataRow.of("part_code_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                // 第一行
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The phone and desktop checkboxes share the name "chkPartCode", so the footer's
                // check-all and postPartCode work the same way in both layouts.
                block1.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> dataOut.getString("Code_")));
                block1.slot1(style2.getCustomString("", "Code_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.setText(dataOut.getString("Desc_"));
                    return url.toString();
                }));
                // 第二行
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                block11.slot1(chunkStyle.getRowString(Lang.as("商品编号"), "Code_"));
                // 第三行
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("用量"), "AssNum_"));
                // 第四行
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("可用库存"), "Stock_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("包装单位"), "BoxUnit_"));
                //第五行
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("包装量"), "BoxNum_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.setDataSet(dataOut);
                {
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.setField("select");
                    select.createText((record, html) -> {
                        // Value layout is "Code`AssNum`" with a trailing backtick. For example,
                        // code A1 with usage 2.0 gives "A1`2.0`", which postPartCode sends for the
                        // BA document type.
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value='%s`%s`'>",
                                record.getString("Code_"), record.getDouble("AssNum_"));
                    });
                    new ItField(grid);
                    new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                    new StringField(grid, Lang.as("商品编号"), "Code_", 5);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new StringField(grid, Lang.as("用量"), "AssNum_", 3);
                    new DoubleField(grid, Lang.as("可用库存"), "Stock_", 3);
                    new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 4);
                    new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 3);
                }
            }
            return jspPage;
        }
    }

    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    private String getFormId() {
        // If no form id is set, the class's simple name is used instead, so getTranBAUrl still
        // builds URLs such as "TFrmTranBA.modify".
        return this.getId() == null ? TFrmTranBA.class.getSimpleName() : getId();
    }

    String getTranBAUrl(String funcCode) {
        return String.format("%s.%s", getFormId(), funcCode);
    }

    @Override
    public String getName() {
        return Lang.as(super.getName());
    }
}
