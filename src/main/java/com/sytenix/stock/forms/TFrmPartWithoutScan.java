/*
 * Builds the pages for maintaining the set of products that need no scanning, backed by the
 * TAppPartWithoutScan services. execute lists current entries with checkboxes and posts the ticked
 * codes to delete; append searches products through TAppPartStock.SelectProduct and posts the
 * ticked codes to savePartInfo. Both save handlers call SaveWithoutScan, with Control 0 for
 * removal and 1 for addition. Each handler stores an outcome text under msg in a per-user memory
 * buffer and redirects back, and the list page shows that text once and then clears it. Each page
 * pair shares one buffer key, so a message reaches only its own list page.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.StockServices;

/**
 * Registers the form under module TStock and requires the base.product.manage permission;
 * prototype scope makes Spring create a fresh instance per lookup, so state held on the form is
 * not shared between requests.
 */
@Webform(module = "TStock", name = "免扫描设置", group = MenuGroupEnum.基本设置)
@Permission(value = "base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartWithoutScan extends CustomForm {

    /**
     * Renders the list of current no-scan products. A failing search service ends rendering early
     * with its message; otherwise a message left by delete is shown after the list.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("免扫描设置"));
        // 脚构区
        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the checkBoxName inputs, the same parameter name delete
        // reads from the request, so toggling it marks every listed row for removal.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("删除"), "javascript:submitForm('form2')");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作指导
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择不需要的免扫描商品进行删除"));
        // 侧边栏
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setName(Lang.as("增加免扫描商品"));
        // Points to the append entry point of this same form, whose save handler posts back to
        // savePartInfo.
        url1.setSite("TFrmPartWithoutScan.append");

        // 缓存容器
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartWithoutScan")) {
            // 脚本区
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // 查询区
            {
                // 查询数据处理
                DataRow dataRow = new DataRow();
                // Seeded before the form reads the request, giving MaxRecord_ an initial value of
                // 500; the custom search button below is tied to this field.
                dataRow.setValue("MaxRecord_", 500);
                // 生成查询表单
                VuiForm search = new VuiForm(jspPage.getContent());
                // Binds the search form to the same per-user buffer key that delete writes msg
                // into.
                search.buffer(buff);
                search.strict(false);
                search.dataRow(dataRow);
                search.action("TFrmPartWithoutScan");
                // Phones keep the optional filters hidden by default and use the plain template.
                // Other clients switch to selectable display and a separate _pc template id, and
                // that display value is applied to the brand, class and month blocks.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    // 如果是PC类编辑，则改为选填项
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                        .dialog(DialogConfig.showBrandDialog())).display(display);
                search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_").dialog("showProductClassDialog")
                        .readonly(true)).display(display);
                // The pattern accepts four digits followed by two digits, year then month.
                search.addBlock(style.getString(Lang.as("上市年月"), "pushMonth")
                        .dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}")).display(display);
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true), "MaxRecord_"));
                // 装载定制项内容
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 原生查询数据格式
                DataRow headIn = new DataRow();
                // A separate row is copied so the class parts added below do not alter the form's
                // own data row.
                headIn.copyValues(search.dataRow());
                // 商品类别拆分填入
                String[] partClass = headIn.getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // 拉取查询的信息
                ServiceSign svr = StockServices.TAppPartWithoutScan.SearchWithoutScan.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    // Returning here still closes the buffer through try-with-resources, but a
                    // pending msg is neither shown nor cleared on this path.
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 展示查询的数据
                UIForm form21 = new UIForm(jspPage.getContent());
                form21.setId("form2");
                // Ticked rows post to delete, and each checkbox carries its row's Code_ as the
                // value.
                form21.setAction("TFrmPartWithoutScan.delete");
                // Phones get a card layout: a checkbox beside the description and spec, then
                // brand, then class. Other clients get a grid with the same data.
                if (getClient().isPhone()) {
                    // 手机客户端
                    VuiChunk chunk = new VuiChunk(form21);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").hideTitle());
                    VuiBlock1101 block11 = new VuiBlock1101(chunk);
                    block11.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle2.getPartClassField().row());
                } else {
                    // PC客户端
                    DataGrid grid = jspPage.createGrid(form21, dataOut);
                    AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                            .setShortName("");
                    // The checkbox markup is written with the row's Code_ as its value. Every row
                    // reuses the id checkBoxName, and the shared name is what delete reads.
                    select.createText((dataSet, html) -> html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            dataSet.getString("Code_")));
                    new ItField(grid);
                    new StringField(grid, Lang.as("品牌"), "Brand_", 12);
                    // The class column is bound to Class1_ from the service output.
                    new PartClassField(grid, Lang.as("商品类别"), "Class1_");
                    new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");
                }
            }
            // 加载控制台消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 删除
    public IPage delete() {
        // Turns each ticked Code_ into one row with Control 0 and sends them all in a single
        // SaveWithoutScan call. The outcome text goes into the list page's buffer under msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartWithoutScan")) {
            // 处理传递参数
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // getParameterValues gives null when no box was ticked; that case skips the service
            // call and redirects with a prompt.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请先选择您需要删除的商品！"));
                return new RedirectPage(this, "TFrmPartWithoutScan");
            }
            DataSet dataIn = new DataSet();
            // Duplicate codes in the request become duplicate rows, because nothing removes them
            // here.
            for (String partCode : partCodes) {
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("Control", 0);
            }
            ServiceSign svr = StockServices.TAppPartWithoutScan.SaveWithoutScan.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("选择的商品已从免扫描设置中删除"));
            }
        }
        // Redirecting after the post means a reload of the list does not resubmit the deletion.
        return new RedirectPage(this, "TFrmPartWithoutScan");
    }

    // 增加
    public IPage append() {
        // Search page for adding products. It matches execute's layout, but always shows brand,
        // class, text, load count and a nonzero-stock filter, and its rows come from
        // TAppPartStock.SelectProduct with a stock column added.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartWithoutScan", Lang.as("免扫描设置"));
        header.setPageTitle(Lang.as("新增免扫描商品"));
        // UFooter区
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the checkBoxName inputs that savePartInfo reads.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("增加"), "javascript:submitForm('form2')");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作指导
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择需要的免扫描商品进行添加"));

        // 缓存配置区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartWithoutScan.append")) {
            // 脚本区
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            // 查询条
            DataRow dataRow = new DataRow();
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmPartWithoutScan.append");
            search.templateId(TFrmTranBR.class.getSimpleName() + "append_search");

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_").dialog("showProductClassDialog")
                    .readonly(true));
            search.addBlock(style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)).display(0);
            search.addBlock(style.getString(Lang.as("载入笔数"), "MaxRecord_"));
            // Stock_ is a boolean filter in the request row, and it is also the name of the stock
            // column shown in the grid below.
            search.addBlock(style.getBoolean(Lang.as("库存不等于零"), "Stock_"));
            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 原生查询数据格式
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // 商品类别拆分填入
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // 商品信息展示
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form21 = new UIForm(jspPage.getContent());
            form21.setId("form2");
            // Ticked rows post to savePartInfo.
            form21.setAction("TFrmPartWithoutScan.savePartInfo");
            if (getClient().isPhone()) {
                // 手机客户端
                VuiChunk chunk = new VuiChunk(form21);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                block5.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").hideTitle());
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(chunkStyle2.getPartClassField().row());
            } else {
                // PC客户端
                DataGrid grid = jspPage.createGrid(form21, dataOut);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2)
                        .setAlign("center").setShortName("");
                select.createText((dataSet, html) -> html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        dataSet.getString("Code_")));
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 12);
                new PartClassField(grid, Lang.as("商品类别"), "Class1_");
                new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");
                // Only the add page shows stock, which is read from the Stock_ column of the
                // service output.
                new DoubleField(grid, Lang.as("库存"), "Stock_", 3);
            }
            // 加载控制台(操作区)消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加产品到免扫表
    public IPage savePartInfo() {
        // 缓存配置区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartWithoutScan.append")) {
            // 处理传递参数
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // With no selection the service is not called, and the user returns to the search page
            // with a prompt.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请先选择您需要添加免扫描的商品！"));
                return new RedirectPage(this, "TFrmPartWithoutScan.append");
            }
            DataSet dataIn = new DataSet();
            for (String partCode : partCodes) {
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("Control", 1);
            }
            // Sends the same service used by delete; only the Control value of 1 sets an addition
            // apart from a removal.
            ServiceSign svr = StockServices.TAppPartWithoutScan.SaveWithoutScan.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("商品免扫描设置成功"));
            }
        }
        return new RedirectPage(this, "TFrmPartWithoutScan.append");
    }

    /**
     * Hands funcId to the superclass's default dispatch and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
