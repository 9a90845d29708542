/*
 * Serves a stock-management web form. Its entry point, execute, builds a product search panel and
 * sends the parsed criteria to the stock download service. It then shows the returned category
 * rows as drill-down links and the product rows as a grid on desktop or as card chunks on phones,
 * and adds export and total sections. The secondary pages (product detail, stock-change log,
 * occupied stock, expiry, lot-number details and per-customer totals) are reached through URLs
 * that execute and the other pages build. Those pages pass keys such as partCode through per-user
 * MemoryBuffers named after the form and the page. sendPrint and updateReject read backtick-joined
 * checkbox values posted from the lot-number page, then redirect back to it with a message left in
 * its buffer.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.SafetyStockSynPartStock;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIComboBox;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;

/**
 * Web form for product stock management, created per request (prototype scope) and gated by the
 * product-manage permission; requests such as "TFrmPartStock.showDetail" select the public method
 * with that name, and execute is the default page.
 */
@Webform(module = "TStock", name = "商品库存管理", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartStock extends CustomForm {

    // 首页查询(商品搜索)
    public static final String ObjPartType = "1003"; // 类型

    /**
     * Builds the main page in one pass: help and link sections, a search form backed by the user's
     * buffer, the download service call, category links, the result grid, and then the export and
     * total sections. If the service fails, it returns early with only a message; the Excel device
     * request returns a web-source page instead of HTML.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品库存管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 用途说明
        var section1 = new UISheetHelp(toolbar);
        // Help lines in the toolbar; the second line tells users to separate keywords with a space
        // when a search finds nothing.
        section1.addLine(Lang.as("用于查询商品库存信息"));
        section1.addLine(Lang.as("在商品搜索栏位输入关键词进行查询时，若查不出商品信息，可尝试在关键词之间输入一个空格再进行查询，若仍然查询不出商品，请您确认您所需查询的商品中是否存在这些关键词！"));

        // 操作指南
        var section2 = new UISheetUrl(toolbar);
        // Quick links to related stock documents and pages; the custom-grid link opens
        // setCustomGrid, which edits the column settings loaded later by GridColumnsManager.
        section2.addUrl().setName(Lang.as("库存盘点单")).setSite("TFrmTranAE");
        section2.addUrl().setName(Lang.as("库存报损单")).setSite("TFrmTranBR");
        section2.addUrl().setName(Lang.as("商品拆装单")).setSite("TFrmTranAL");
        section2.addUrl().setName(Lang.as("商品调拨单")).setSite("TFrmTranAH");
        section2.addUrl().setName(Lang.as("上下游库存")).setSite("TSchCusStockNum");
        section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmPartStock.setCustomGrid");
        // Lot-number links appear only when the lot-number menu is part of the user's ordered
        // menus.
        if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
            section2.addUrl().setName(Lang.as("商品批号查询")).setSite("FrmPartLotNo");
            section2.addUrl().setName(Lang.as("商品批号明细查询")).setSite("TFrmPartStock.lotNodetailed");
        }

        // The per-customer stock report link is added only when that customer plugin is enabled;
        // it opens cusStockTotal.
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            section2.addUrl().setName(Lang.as("库存统计报表")).setSite("TFrmPartStock.cusStockTotal");
        }

        ////// 生成web数据源
        section2.addUrl().setName(Lang.as("生成Web数据源"))
                .setSite(String.format("FrmWebSource.append?project=%s&url=%s", WebPartStock.class.getSimpleName(),
                        getRequest().getRequestURL()));

        // This buffer is keyed by user code and form name, so it outlives the request: it
        // remembers the page number and the selected category level (objType), so returning to the
        // page keeps the last drilled category.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName())) {
            // A missing or non-numeric pageno parameter falls back to page 1.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            // Client script run on load; it also styles the spans inside grid links (the
            // model/sub-item badges built below) with a red border and red text.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("trPosition();");
                html.println("$('.dbgrid a span').css({");
                html.println("    'border' : '1px solid red',");
                html.println("    'color' : 'red',");
                html.println("    'padding' : '0px 0.125em',");
                html.println("    'margin-right' : '0.25em'");
                html.println("});");
            });
            // Default search values: brand "*", the buffered category or ObjPartType when the
            // buffer has none, and a 500-row load limit; request values read later replace these.
            String objType = buff.getString("objType");
            DataRow dataRow = new DataRow();
            dataRow.setValue("Brand_", "*");
            dataRow.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);
            dataRow.setValue("MaxRecord_", 500);

            // The search form is bound to both the buffer and the default row, so values entered
            // earlier reappear on the next visit.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmPartStock");
            // On phones the advanced search blocks start hidden and use the phone template; on
            // other clients they become selectable and use the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // 搜索关键字
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_")).display(display);
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_")).display(display);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())).display(display);
            // Product class is read-only and filled through the class dialog, which produces a
            // "->" joined path that is split further down.
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog("showProductClassDialog", "", "true").readonly(true)).display(display);

            // Warehouse options: the first entry has an empty code and the prompt text, followed
            // by one entry per warehouse code from the service; getAllCW throws WorkingException
            // when that service fails, which aborts the whole page.
            var cwCode = style.getString(Lang.as("分仓查询"), "CWCode_");
            List<CWCode_Recoder> CWCode_list = getAllCW(Lang.as("请选择分仓查询"));
            for (CWCode_Recoder list : CWCode_list) {
                cwCode.toMap(list.getCode(), list.getName());
            }
            search.addBlock(cwCode).display(display);

            // The default-warehouse filter uses the same warehouse list with its own prompt, which
            // costs a second call to the warehouse service.
            var fdWHCode = style.getString(Lang.as("默认仓别"), "WHCode_");
            List<CWCode_Recoder> WHCode_list = getAllCW(Lang.as("请选择默认仓别"));
            for (CWCode_Recoder list : WHCode_list) {
                fdWHCode.toMap(list.getCode(), list.getName());
            }
            search.addBlock(fdWHCode).display(display);

            // For one fixed corporation number the warehouse filter starts preset, so the stock
            // list is already narrowed without the user picking a warehouse.
            if ("173015".equals(getCorpNo())) {
                // 默认分仓查询，方便急速盘点
                search.dataRow().setValue("CWCode_", Lang.as("仓库"));
            }

            // Assortment codes "0", "1" and "2" match the Classify_ values that the grid later
            // labels as ordinary, model and sub-item; the empty code means no filter.
            search.addBlock(style.getString(Lang.as("型号类别"), "Assortment")
                    .toMap("", Lang.as("请选择型号类别"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("型号"))
                    .toMap("2", Lang.as("子项"))
            ).display(display);
            // Launch month is picked from the year-month dialog and must be six digits (four for
            // the year, two for the month).
            search.addBlock(style.getString(Lang.as("上市年月"), "PushMonth_")
                    .dialog(DialogConfig.showYMDialog())
                    .pattern("\\d{4}\\d{2}")).display(display);
            // Range fields are free text: the price range uses "-" and the stock range uses "~" as
            // separator, and both are split into From/To values below.
            search.addBlock(style.getString(Lang.as("售价范围"), "ListUP_")
                    .placeholder(Lang.as("起始售价 - 截止售价"))).display(display);
            search.addBlock(style.getString(Lang.as("账面库存"), "AvaiStock_")
                    .placeholder(Lang.as("起始库存 ~ 截止库存"))).display(display);
            search.addBlock(style.getBoolean(Lang.as("库存不等于零"), "Stock_")).display(display);

            // A non-blank objType in the request overrides the default and is stored in the
            // buffer, so the next visit opens the same category level.
            String objType_re = this.getRequest().getParameter("objType");
            if (objType_re != null && !"".equals(objType_re.trim())) {
                search.dataRow().setValue("objType", objType_re);
                buff.setValue("objType", objType_re);
            }

            // Part-source options are keyed by the enum ordinal as text with "" meaning all
            // sources; LinkedHashMap keeps "all" first and the rest in enum declaration order.
            Map<String, String> partSourceMap = new LinkedHashMap<>();
            partSourceMap.put("", Lang.as("全部来源"));
            PartinfoEntity.PartSourceEnum[] pses = PartinfoEntity.PartSourceEnum.values();
            for (Enum<PartinfoEntity.PartSourceEnum> item : pses) {
                partSourceMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(style.getString(Lang.as("商品来源"), "PartSource_").toMap(partSourceMap)).display(display);

            // The stored form configuration is applied before readAll so that request values are
            // read into the fully built set of blocks.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取（库存不等于零）
            String stock = search.dataRow().getString("Stock_");
            // 获取（商品类型(层级)）
            objType = search.dataRow().getString("objType");
            // 上一级按钮
            UrlMenu urlParent = null;
            // Category codes grow by four characters per level, so the parent is the code minus
            // its last four characters. For example objType "10030005" gives a back link to
            // "1003", while the top level "1003" has length 4 and gets no back link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmPartStock?objType=%s&submit1=updateBuff", objType.substring(0, objType.length() - 4)));
            }
            // The service input is a copy of the search row, so the extra keys added below
            // (ObjType_, Class1_..Class3_, range bounds) stay out of the displayed search form.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("ObjType_", objType);

            // 兼容只输入 "A" 的处理方式
            // 点击 A, B, C 等大类时，记录
            String submit = getRequest().getParameter("submit1");
            // Only clicks on a category link carry submit1=updateBuff, so only those store the new
            // level in the buffer; a plain search keeps the stored level unchanged.
            if ("updateBuff".equals(submit))
                buff.setValue("objType", objType);
            // A class path such as "A->B->C" fills Class1_ "A", Class2_ "B" and Class3_ "C"; an
            // empty path splits into one empty element, so Class1_ is set to "" and the others are
            // left unset.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // A price text of "10 - 20" gives ListUP_From "10" and ListUP_To "20"; text without
            // "-" yields one element, so no range is sent.
            String[] list = headIn.getString("ListUP_").trim().split("-");
            if (list.length > 1) {
                headIn.setValue("ListUP_From", list[0].trim());
                headIn.setValue("ListUP_To", list[1].trim());
            }
            // Same split for stock with "~", for example "5 ~ 100" gives Stock_From "5" and
            // Stock_To "100".
            String[] stocks = headIn.getString("AvaiStock_").trim().split("~");
            if (stocks.length > 1) {
                headIn.setValue("Stock_From", stocks[0].trim());
                headIn.setValue("Stock_To", stocks[1].trim());
            }
            // 库存不等于零
            if (!"".equals(stock))
                headIn.setValue("Stock_", 0);
            // Adds the ChangeInUP flag when the corporation configuration asks for the purchase
            // price to be replaced.
            if (CorpConfig.changeInUPToCDPrice(this)) {
                headIn.setValue("ChangeInUP", true);
            }
            // 调用服务查询
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
            // The device parameter is checked before the failure test, so an export request always
            // gets a web-source page built from the service output.
            if ("execl".equals(this.getRequest().getParameter("device"))) {
                // 导出到excel
                return new UIWebSourcePage(this, WebPartStock.class, svr.dataOut());
            } else {
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
            }

            // 产品分类（层级）
            var levels = new UIGroupBox(jspPage.getContent());
            // The category box gets the id "category" so page styles and scripts can find the
            // drill-down links.
            levels.setId("category");
            // 获取数据（备注：当 IsType_ = true时，下面的 表格布局 将无法获取数据）
            DataSet dataOut = svr.dataOut();
            // Service rows flagged IsType_ are categories, not products: each becomes a link that
            // drills into its code and stores it in the buffer, and is then deleted so that the
            // grid, the chunks and the stock total see only product rows.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    var url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl("TFrmPartStock?objType=" + dataOut.getString("Code_") + "&submit1=updateBuff");
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete(); // 删除分类
                }
            }
            // The back link is added after the child category links, so it appears last in the
            // box.
            if (urlParent != null)
                levels.addComponent(urlParent);
            // The fetch loop leaves the cursor at the end; rewinding is needed before the grid,
            // chunks and SumRecord read the rows.
            dataOut.first(); // 还原到第一笔

            // 表格布局
            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Hidden fields posted with the grid form: the root category code and a tag marking
            // the rows as parts.
            form2.addHidden("PCode", TFrmPartStock.ObjPartType);
            form2.addHidden("categoryTag", "part");

            //系统参数：是否 记录 商品可用库存（默认的有效量（商品名称前））
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            // Phone clients get stacked chunk cards built from the same dataset; other clients get
            // the column grid with configurable columns.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // First card row: index, description/spec with a popularity bar, and an operation
                // link to showDetail carrying both partCode and classify, which showDetail
                // requires.
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").popularBar().hideTitle());
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPartStock.showDetail");
                    url.putParam("partCode", dataOut.getString("Code_"));
                    url.putParam("classify", dataOut.getString("Classify_"));
                    return url.getUrl();
                }));

                var block11 = new VuiBlock3201(chunk);
                // Tapping the book stock opens the warehouse stock adjustment for the product with
                // adjustTag "2", the same target as the desktop stock column.
                block11.slot0(chunkStyle.getNumber(Lang.as("账面库存"), "Stock_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranHA.adjustProductCW");
                    url.putParam("partCode", dataOut.getString("Code_"));
                    url.putParam("adjustTag", "2");
                    return url.getUrl();
                }));

                // With the available-stock option the second row shows occupied and available
                // stock, both linking to getAvaiStock, and a third row holds pending out and in
                // quantities in a 1:2 ratio; without it the pending quantities take the second
                // row's two slots.
                if (avaiStockOption) {
                    block11.slot1(chunkStyle.getNumber(Lang.as("占用的库存"), "OccupyStock").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPartStock.getAvaiStock");
                        url.putParam("partCode", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                    block11.slot2(chunkStyle.getNumber(Lang.as("可用库存"), "AvaiStock_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPartStock.getAvaiStock");
                        url.putParam("partCode", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));

                    var block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("待出货量"), "OrdNum_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("待进货量"), "PurNum_"));
                    block2.ratio(1, 2);
                } else {
                    block11.slot1(chunkStyle.getNumber(Lang.as("待出货量"), "OrdNum_"));
                    block11.slot2(chunkStyle.getNumber(Lang.as("待进货量"), "PurNum_"));
                }
            } else {
                var grid = jspPage.createGrid(form2, dataOut);
                new ItField(grid);
                // The col variables are kept because some of them are handed to GridColumnsManager
                // below as user-configurable columns.
                var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);

                var col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Shows the class path joined with "-", skipping empty levels; for example Class1_
                // "A", Class2_ "B" and an empty Class3_ give "A-B".
                col2.createText((dataSet, html) -> {
                    String classText = dataSet.getString("Class1_");
                    if (!"".equals(dataSet.getString("Class2_")))
                        classText = classText + "-" + dataSet.getString("Class2_");
                    if (!"".equals(dataSet.getString("Class3_")))
                        classText = classText + "-" + dataSet.getString("Class3_");
                    html.print(classText);
                });
                col2.setRole("partClass");// JS中根据此角色定义搜索停止的条件
                var col3 = new StringField(grid, Lang.as("商品编号"), "Code_", 6);
                // descSpec is not a data column; the renderer builds the cell from Desc_, Spec_,
                // Code_, AppDate_ and Classify_.
                var col4 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
                col4.setShortName("");
                col4.createText((dataSet, html) -> {
                    String desc = dataSet.getString("Desc_");
                    String partCode = dataSet.getString("Code_");
                    String spec = dataSet.getString("Spec_");
                    if (!"".equals(spec)) {
                        // A non-empty spec is wrapped in grey so it reads apart from the linked
                        // description.
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }
                    // 按建档时长显示标识
                    Datetime appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    // Days since the product was created choose the age marker: up to 30 days
                    // oneMonth, 31 to 89 threeMonth, 90 to 364 overThreeMonth, 365 and more
                    // overOneYear. For example 45 days gives threeMonth, and exactly 30 days stays
                    // oneMonth.
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format(Lang.as("建档日期小于一个月(%s)"), appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format(Lang.as("建档日期一至三个月(%s)"), appdate.toString());
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format(Lang.as("建档日期三个月至1年(%s)"), appdate.toString());
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format(Lang.as("建档日期大于1年(%s)"), appdate.toString());
                    }
                    // 表示型号子项角标
                    UISpan classify = null;
                    // Classify_ 1 gets a "model" badge and 2 a "sub-item" badge with role
                    // salesStatus; 0 gets no badge. The badge is printed inside the link, in front
                    // of the description.
                    if (dataSet.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (dataSet.getInt("Classify_") == 1)
                            classify.setText(Lang.as("型号"));
                        else if (dataSet.getInt("Classify_") == 2)
                            classify.setText(Lang.as("子项"));
                    }
                    // 此处建议跳转到商品管理界面显示商品档案
                    var url = new UrlRecord();
                    // The description links to the product record page in a new tab, passing the
                    // product code as "code".
                    url.setSite("PartInfo");
                    url.setName(desc);
                    url.putParam("code", partCode);
                    url.setTarget("_blank");
                    // Cell output order: the age marker with the creation date as tooltip, then
                    // the anchor with optional badge and description, then the spec after the
                    // anchor.
                    html.print(String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title));
                    html.print(String.format("<a href=\"%s\" target=\"%s\">%s%s</a> %s", url.getUrl(), url.getTarget(), Objects.nonNull(classify) ? classify.toString() : "", url.getName(), spec));
                });

                var col16 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                // English name and spec are joined with a full-width comma; when the spec is empty
                // only the English name is printed.
                col16.createText((dataSet, html) -> {
                    if (!Utils.isEmpty(dataSet.getString("EnSpec_")))
                        html.print(dataSet.getString("EnDesc_") + "，" + dataSet.getString("EnSpec_"));
                    else
                        html.print(dataSet.getString("EnDesc_"));
                });
                new StringField(grid, Lang.as("单位"), "Unit_", 2).setAlign("center");

                //售价
                int hide = UserPriceControlEnum.upHide.ordinal();
                boolean showOutUP = ShowOutUP.val(this) != hide;
                if (showOutUP) {
                    var col5 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                    // 区分零售单价还是型号子项，金额为0时显示红色
                    col5.createText((dataSet, html) -> {
                        // Model rows (Classify_ 1) print the stored text unchanged; other rows
                        // print the numeric value, in red when it is zero, so missing prices stand
                        // out.
                        if (dataSet.getInt("Classify_") == 1) {
                            html.println(dataSet.getString("ListUP_"));
                        } else {
                            double listUP = dataSet.getDouble("ListUP_", -4);
                            if (listUP == 0) {
                                html.println("<font color='red'>%s</font>", listUP);
                            } else {
                                html.println("%s", listUP);
                            }
                        }

                    });
                }

                // Wholesale price follows the same visibility and red-zero rules as the retail
                // price.
                boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
                if (showWholesaleUP) {
                    var col6 = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 3);
                    // 区分零售单价还是型号子项，金额为0时显示红色
                    col6.createText((dataSet, html) -> {
                        if (dataSet.getInt("Classify_") == 1) {
                            html.println(dataSet.getString("OutUP2_"));
                        } else {
                            double outUP2 = dataSet.getDouble("OutUP2_", -4);
                            if (outUP2 == 0) {
                                html.println("<font color='red'>%s</font>", outUP2);
                            } else {
                                html.print("%s", outUP2);
                            }
                        }
                    });
                }

                // Factory price, same rules, controlled by the bottom-price option.
                boolean showBottomUP = ShowBottomUP.val(this) != hide;
                if (showBottomUP) {
                    var col7 = new DoubleField(grid, Lang.as("出厂价"), "OutUP_", 3);
                    // 区分零售单价还是型号子项，金额为0时显示红色
                    col7.createText((dataSet, html) -> {
                        if (dataSet.getInt("Classify_") == 1) {
                            html.println(dataSet.getString("OutUP_"));
                        } else {
                            double outUP = dataSet.getDouble("OutUP_", -4);
                            if (outUP == 0) {
                                html.println("<font color='red'>%s</font>", outUP);
                            } else {
                                html.print("%s", outUP);
                            }
                        }
                    });
                }

                // Purchase price, same rules, controlled by the in-price option.
                boolean showInUP = ShowInUP.val(this) != hide;
                if (showInUP) {
                    var col8 = new DoubleField(grid, Lang.as("进货价"), "InUP_", 3);
                    // 区分零售单价还是型号子项，金额为0时显示红色
                    col8.createText((dataSet, html) -> {
                        if (dataSet.getInt("Classify_") == 1) {
                            html.println(dataSet.getString("InUP_"));
                        } else {
                            double inUP = dataSet.getDouble("InUP_", -4);
                            if (inUP == 0) {
                                html.println("<font color='red'>%s</font>", inUP);
                            } else {
                                html.print("%s", inUP);
                            }
                        }
                    });
                }
                var col9 = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
                var col14 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
                // The book stock cell links to the warehouse stock adjustment page for the row's
                // product, as the phone card does.
                var col10 = new DoubleField(grid, Lang.as("账面库存"), "Stock_", 3);
                // 库存调整
                col10.createUrl((dataSet, url) -> {
                    url.setSite("TFrmTranHA.adjustProductCW");
                    url.putParam("partCode", dataSet.getString("Code_"));
                    url.putParam("adjustTag", "2");
                });

                //若开启使用可用库存，才显示
                DoubleField col11 = null;
                DoubleField col15 = null;
                // Occupied and available stock columns exist only when the available-stock option
                // is on; both link to getAvaiStock for the row's product.
                if (avaiStockOption) {
                    col15 = new DoubleField(grid, Lang.as("占用的库存"), "OccupyStock", 3);
                    col15.createUrl((dataSet, url) -> {
                        url.setSite("TFrmPartStock.getAvaiStock");
                        url.putParam("partCode", dataSet.getString("Code_"));
                    });

                    col11 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_", 3);
                    col11.createUrl((dataSet, url) -> {
                        url.setSite("TFrmPartStock.getAvaiStock");
                        url.putParam("partCode", dataSet.getString("Code_"));
                    });
                }
                //月初虚拟存量
                var virtual = new DoubleField(grid, Lang.as("虚拟存量"), "VirtualStock_", 3);

                new DoubleField(grid, Lang.as("待出货量"), "OrdNum_", 3);
                new DoubleField(grid, Lang.as("待进货量"), "PurNum_", 3);
                // Each row's operation link opens showDetail with the product code and classify
                // value.
                var opera = new OperaField(grid).setShortName("");
                opera.createUrl((dataSet, url) -> {
                    url.setSite("TFrmPartStock.showDetail");
                    url.putParam("partCode", dataSet.getString("Code_"));
                    url.putParam("classify", dataSet.getString("Classify_"));
                });

                //配置是否显示列
                List<AbstractField> items = new ArrayList<>();
                items.add(col1);
                items.add(col2);
                items.add(col3);
                items.add(col9);
                items.add(col14);
                items.add(virtual);
                items.add(col16);
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartStock", items, true);
            }
            // The export link carries the service id and export key of this query, so the export
            // can repeat the same search.
            var section3 = new UISheetExportUrl(toolbar);
            UrlRecord url8 = section3.addUrl();
            url8.setName(Lang.as("导出到文件"));
            url8.setSite("TFrmPartStock.export");
            url8.putParam("service", svr.id());
            url8.putParam("exportKey", svr.getExportKey());

            //附加插件的导出项
            Plugins.attachExport(this, section3, svr, "execute");

            //商品合计行
            var section4 = new UISheetLine(toolbar);
            section4.setCaption(Lang.as("数据合计"));
            // The stock total is taken after the category rows were deleted, so it adds up product
            // rows only.
            var sum = new SumRecord(dataOut);
            sum.addField("Stock_");
            sum.run();
            new StrongItem(section4).setName(Lang.as("库存合计")).setValue(sum.getDouble("Stock_"));

            // The service may put a notice in its head, which is shown as the page message.
            if (dataOut.head().exists("message"))
                jspPage.setMessage(dataOut.head().getString("message"));

            // A message left in this form's buffer is shown once and then cleared, so it does not
            // show again on the next visit.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export for the main stock query under this form's name; the target function
     * name tells the queue which routine builds the file.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName(), "TFrmPartStock.export");
    }

    /**
     * Queues the export of the lot-number detail list; its link is built in lotNodetailed.
     */
    public IPage executeLotNodetailed() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName(), "TFrmPartStock.executeLotNodetailed");
    }

    /**
     * Queues a further inventory export under this form's name, using the same pattern as the
     * other export methods.
     */
    public IPage exportShopeInventory() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName(), "TFrmPartStock.exportShopeInventory");
    }

    //商品详细信息
    public IPage showDetail() throws DataValidateException {
        // Product detail page: it needs partCode and classify, takes both through getValue with
        // this page's buffer, reloads the product through the download service and shows the
        // fields read-only.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
        header.setPageTitle(Lang.as("商品详细信息"));

        // The detail buffer is separate from the main form's buffer, so detail parameters never
        // change the main search state.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName() + ".showDetail")) {
            jspPage.addScriptCode(html -> {
                html.print("fixOperation();");
            });

            // 商品编码
            String partCode = jspPage.getValue(buff, "partCode");
            /**商品类型 0普通，1型号，2子项*/
            String classify = jspPage.getValue(buff, "classify");
            // Both keys are required; a direct visit without them returns a page with only the
            // message.
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("您要的商品编号未找到，请确认是否存在！"));
                return jspPage;
            }
            if (Utils.isEmpty(classify)) {
                jspPage.setMessage(Lang.as("商品类型未找到，请确认是否存在！"));
                return jspPage;
            }
            //系统参数：安全库存是否同步商品档案
            boolean enableDetailSafeStock = false;
            // The detail flag is the inverse of the sync option: when safety stock is not synced
            // with the product record, the two safety-stock fields lose their ids.
            if (!SafetyStockSynPartStock.isOn(this)) {
                enableDetailSafeStock = true;
            }

            var search = new UIFormVertical(jspPage.getContent());
            // 数据查找
            DataRow headIn = new DataRow();
            headIn.setValue("Code_", partCode);
            if (CorpConfig.changeInUPToCDPrice(this)) {
                headIn.setValue("ChangeInUP", true);
            }
            // For model products (classify "1") the service is asked for the "modify" operation.
            if ("1".equals(classify)) {
                headIn.setValue("operate", "modify");
            }

            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 读取商品信息
            DataRow record = svr.dataOut().current();

            // 数据呈现
            search.setRecord(record);
            new StringField(search, Lang.as("商品品牌"), "Brand_").setReadonly(true);
            new StringField(search, Lang.as("商品大类"), "Class1_").setReadonly(true);
            new StringField(search, Lang.as("商品中类"), "Class2_").setReadonly(true);
            new StringField(search, Lang.as("商品系列"), "Class3_").setReadonly(true);
            new StringField(search, Lang.as("商品品名"), "Desc_").setReadonly(true);
            new StringField(search, Lang.as("商品规格"), "Spec_").setReadonly(true);
            new StringField(search, Lang.as("商品单位"), "Unit_").setReadonly(true);
            new StringField(search, Lang.as("进货价"), "InUP_").setReadonly(true);
            new StringField(search, Lang.as("出厂价"), "OutUP_").setReadonly(true);
            new StringField(search, Lang.as("批发价"), "OutUP2_").setReadonly(true);
            new StringField(search, Lang.as("零售价"), "ListUP_").setReadonly(true);
            // Initial stock carries a note that it is changed through the quick stock adjustment
            // under stock count documents.
            StringField fdInitStock = new StringField(search, Lang.as("期初库存"), "InitStock_");
            fdInitStock.setReadonly(true);
            fdInitStock.setMark(new UIText().setText(String.format(Lang.as("商品资料建立时的期初库存，可在【库存盘点单】%s下的【快速调整库存】程式进行库存修改"), "</br>")));
            StringField fdWarnNum = new StringField(search, Lang.as("安全库存下限"), "WarnNum_");
            fdWarnNum.setReadonly(true);
            if (enableDetailSafeStock)
                fdWarnNum.setId("");
            StringField fdMaxStock = new StringField(search, Lang.as("安全库存上限"), "MaxStock_");
            fdMaxStock.setReadonly(true);
            if (enableDetailSafeStock)
                fdMaxStock.setId("");

            new StringField(search, Lang.as("呆滞库存"), "DullStock_").setReadonly(true);
            new StringField(search, Lang.as("库存分享值"), "ShareRate_").setReadonly(true);
            // Used_ is shown as a two-choice radio, "in use" or "disabled", read-only.
            RadioField fdShareRate = new RadioField(search, Lang.as("编码状态"), "Used_", 2);
            fdShareRate.add(Lang.as("使用中"), Lang.as("使用中"), Lang.as("已禁用"));
            fdShareRate.setReadonly(true);
            new StringField(search, Lang.as("商品条码"), "Barcode_").setReadonly(true);
            StringField fdOldBarcode = new StringField(search, Lang.as("旧条码"), "OldBarcode_");
            fdOldBarcode.setReadonly(true);
            fdOldBarcode.setMark(new UIText().setText(String.format(Lang.as("商品本身的条码， 系统自动生成的条码与所填写的%s商品条码同样有效；"), "</br>")));
            new StringField(search, Lang.as("内部条码"), "IDCode_").setReadonly(true);
            new StringField(search, Lang.as("外箱条码"), "BoxCode_").setReadonly(true);
            new StringField(search, Lang.as("商品类型"), "PartType_").setReadonly(true);
            new StringField(search, Lang.as("简介网址"), "ReadmeUrl_").setReadonly(true);
            new StringField(search, Lang.as("包装单位"), "BoxUnit_").setReadonly(true);
            new StringField(search, Lang.as("单位包装量"), "BoxNum_").setReadonly(true);
            new StringField(search, Lang.as("默认储位"), "DefaultCW_").setReadonly(true);
            new StringField(search, Lang.as("默认仓别"), "CWCode_").setReadonly(true);
            // This option field is bound to CWCode_, but its single option is chosen from
            // AllowDiscount_: "0" shows "discount not allowed", any other value shows "discount
            // allowed".
            var fdCWCode = new OptionField(search, Lang.as("是否允许打折"), "CWCode_");
            fdCWCode.setReadonly(true);
            if ("0".equals(record.getString("AllowDiscount_"))) {
                fdCWCode.put("0", Lang.as("不允许打折"));
            } else {
                fdCWCode.put("1", Lang.as("允许打折"));
            }

            new StringField(search, Lang.as("备注信息"), "Remark_").setReadonly(true);
            new StringField(search, Lang.as("拼音速查"), "PYCode_").setReadonly(true);

            // 这里要获取商品编码
            String code = record.getString("Code_");
            // 商品库存调整
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("<div style='margin-left: 8px'>%s：%s</div>", Lang.as("商品编号"), code));

            var section2 = new UISheetUrl(toolbar);
            // Toolbar links to warehouse locations, the stock change history search and the stock
            // change log, each keyed by this product code.
            section2.addUrl().setName(Lang.as("查询商品存放位置"))
                    .setSite(String.format("TFrmTranHA.adjustProductCW?partCode=%s&adjustTag=2", code));
            section2.addUrl().setName(Lang.as("查询库存变更记录"))
                    .setSite(String.format("TSchScmStockInOut?searchText=%s", code));
            section2.addUrl().setName(Lang.as("库存修改日志"))
                    .setSite("TFrmPartStock.stockNumLog").putParam("partCode", code);

            return jspPage;
        }
    }

    //日志页面查询
    public IPage stockNumLog() throws DataValidateException {
        // Stock change log for one product; partCode comes through getValue with its own buffer,
        // and stopRun throws DataValidateException when it is empty, so the page cannot run
        // without a product.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
        header.setPageTitle(Lang.as("库存修改日志"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("库存修改日志"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName() + ".stockNumLog")) {
            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun(Lang.as("商品编号为空，请重新进入此页面！"), "".equals(partCode));

            //将详细信息列入菜单支行界面
            header.addLeftMenu("TFrmPartStock.showDetail?partCode=" + partCode, Lang.as("商品详细信息"));

            var search = jspPage.createSearch(buff);
            search.setAction("TFrmPartStock.stockNumLog");

            // 查询日期区间
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // Defaults are the first day of the current month through today; readAll runs
            // afterwards, so submitted or buffered dates replace them.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            //单号查询
            var fdTBNo = new StringField(search, Lang.as("异动单号"), "TBNo_");
            // The document-number filter starts as "*".
            search.current().setValue(fdTBNo.getField(), "*");
            //商品编号查询
            var fdPartCode = new StringField(search, Lang.as("商品编号"), "PartCode_");
            fdPartCode.setReadonly(true);
            // partCode is written to both the row and the buffer; the field is read-only, so the
            // submitted value cannot replace it.
            search.current().setValue(fdPartCode.getField(), partCode);
            search.getBuffer().setValue(fdPartCode.getField(), partCode);
            //仓别查询
            var fdCWCode = new StringField(search, Lang.as("仓别查询"), "CWCode_");
            // Warehouse is chosen only through the stock dialog, which is why the field is
            // read-only.
            fdCWCode.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode.setPlaceholder(Lang.as("请点击选择仓别"));

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The whole search row is the service input, including the date range, document
            // number, product and warehouse.
            ServiceSign svr = StockServices.TAppPartStock.getStockNumLog.callLocal(this, search.current());
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setWidth(3);
            col1.setShortName("");
            boolean showAllCus = ShowAllCus.isOn(this);
            var col2 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
            // Document numbers link to their document page only if the user may see all customers'
            // documents or is the document's creator; otherwise plain text is printed. The
            // document type is taken from Utils.copy(tbNo, 1, 2).
            col2.setAlign("center").createText((ds, html) -> {
                String tbNo = ds.getString("TBNo_");
                String tb = Utils.copy(tbNo, 1, 2);
                // 若有权限可查看所以单就不用判断操作员，否则需要自己的单不用验证权限
                if (showAllCus || getUserCode().equals(ds.getString("AppUser_"))) {
                    var url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(tb));
                    url.putParam("tbNo", tbNo);
                    url.setTarget("_blank");
                    html.println("<a href='%s' target='%s'>%s</a>", url.getHref(), url.getTarget(), tbNo);
                } else {
                    html.print(ds.getString("TBNo_"));
                }
            });
            var col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            col3.setAlign("center");
            // Status_ radio: value 0 shows draft and 1 shows confirmed.
            var col4 = new RadioField(grid, Lang.as("状态"), "Status_", 3);
            col4.add(Lang.as("草稿"), Lang.as("确认"));
            col4.setAlign("center");
            var col5 = new DoubleField(grid, Lang.as("当前库存"), "CurStock_", 4);
            var col6 = new DoubleField(grid, Lang.as("入库数量"), "InNum_", 4);
            var col7 = new DoubleField(grid, Lang.as("出库数量"), "OutNum_", 4);
            var col8 = new DoubleField(grid, Lang.as("最新库存"), "NewStock_", 4);
            var col9 = new StringField(grid, Lang.as("更新人员"), "AppName_", 6);
            col9.setShortName("");
            // Updater name and update time are shown in one cell, joined by a full-width comma.
            col9.createText((ds, html) -> html.print(ds.getString("AppName_") + "，" + ds.getString("AppDate_")));

            // Phone layout stacks the columns into five lines of paired fields; desktop keeps the
            // default single-line grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col9);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            //数据合计
            var sum = new SumRecord(dataOut);
            sum.addField("InNum_", "OutNum_");
            sum.run();

            var section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName(Lang.as("入库数量")).setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName(Lang.as("出库数量")).setValue(sum.getDouble("OutNum_"));
            return jspPage;
        }
    }

    // 获取所有分仓别
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        // 添加所有
        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected(("".equals(item.getCode())));
            }
            items.add(item);
        }
        return items;
    }

    // 获取所有分仓别 自定义说明
    private List<CWCode_Recoder> getAllCW(String title) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        // 添加所有
        CWCode_Recoder item = new CWCode_Recoder("", title);
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected(("".equals(item.getCode())));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * 获取可用库存明细
     */
    public IPage getAvaiStock() throws DataValidateException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
        header.setPageTitle(Lang.as("可用库存明细"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看可用库存销售单占用明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName() + ".getAvaiStock")) {
            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), null, partCode);
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "", partCode);

            // The service is asked only by PartCode_; each returned line shows its document, line
            // number, date, warehouse, quantity and available stock.
            ServiceSign svr = StockServices.TAppPartStock.getAvaiStock.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("单号 "), "TBNo_");
            col1.setAlign("center");
            var col2 = new StringField(grid, Lang.as("单序 "), "It_", 2);
            col2.setAlign("center");
            var col3 = new DateField(grid, Lang.as("日期 "), "TBDate_");
            var col4 = new StringField(grid, Lang.as("仓别 "), "CWCode_", 2);
            col4.setAlign("center");
            var col5 = new DoubleField(grid, Lang.as("数量 "), "Num_");
            var col6 = new DoubleField(grid, Lang.as("可用库存 "), "AvaiStock_");

            // Phone layout puts index, document and line number together, then date with
            // warehouse, then quantity with available stock.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            return jspPage;
        }
    }

    /**
     * Opens the shared column customization page for this form; owner "TFrmPartStock" matches the
     * key that execute passes to GridColumnsManager.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmPartStock", Lang.as("商品库存管理"));
        page.setOwnerPage("TFrmPartStock");
        page.setAction("TFrmPartStock.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Extension hooks for the lot-number search page. Every hook except searchLotNo_attachColumn
     * has a default, so a plugin must at least add its own columns.
     */
    public interface Plugin_TFrmPartStock_searchLotNo extends Plugin {
        /**
         * Default hook adds a grade filter with codes 1 to 4 and empty for all grades.
         */
        default void searchLotNo_attachSearch(IForm form, VuiForm search) {
            search.addBlock(new SsrFormStyleDefault().getString(Lang.as("等级"), "Reject_")
                    .toMap("", Lang.as("所有等级"))
                    .toMap("1", Lang.as("合格"))
                    .toMap("2", Lang.as("让步接收"))
                    .toMap("3", Lang.as("不合格"))
                    .toMap("4", Lang.as("废品")));
        }

        /**
         * Default menu hook adds a label-print link that calls the inputNum script.
         */
        default void searchLotNo_attachMenu(UISheetUrl section, boolean isPhone) {
            var url2 = section.addUrl();
            url2.setName(Lang.as("打印标签")).setSite("javascript:inputNum()");
        }

        // 勾选列
        default AbstractField searchLotNo_GridSelect(DataGrid grid) {
            // Checkbox value is lotNo`partCode`reject; sendPrint and updateReject split it on the
            // backtick and read elements 0 and 1, so this order must be kept.
            var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> html.print("<input type='checkbox' name='checkBoxName' " +
                            "value='%s`%s`%s'/>", ds.getString("LotNo_"), ds.getString("PartCode_"),
                    ds.getString("Reject_")));
            return select;
        }

        void searchLotNo_attachColumn(DataGrid grid);

        /**
         * Footer gets a check-all control for the checkboxes and a grade combo box whose codes 1
         * to 4 match the grade filter; the change script on comboBox2 is meant to submit the grade
         * change.
         */
        default void searchLotNo_attachFooter(UIFooter footer) {
            footer.setCheckAllTargetId("checkBoxName");
            var box = new UIComboBox(footer);
            box.add("", Lang.as("修改为:"));
            box.add("1", "&nbsp;&nbsp;合格");
            box.add("2", "&nbsp;&nbsp;让步接收");
            box.add("3", "&nbsp;&nbsp;不合格");
            box.add("4", "&nbsp;&nbsp;废品");
            box.setId("comboBox2");
            box.setChangeScript(true);
        }
    }

    /**
     * Hook that lets a plugin add columns to the lot detail grid; lotNoDetail calls it with false
     * on every client and again with true on phones.
     */
    public interface Plugin_TFrmPartStock_lotNoDetail extends Plugin {
        void lotNoDetail_attachGrid(DataGrid grid, boolean isPhone);
    }

    /**
     * 导出批号数量汇总的数据
     */
    public IPage exportLotNoTotal() throws WorkingException {
        // Exports the lot-number quantity summary under the lot-number page's key rather than this
        // form's name.
        return new ExportExcelQueue(this).export("FrmPartLotNo", "TFrmPartStock.exportLotNoTotal");
    }

    /**
     * 导出商品超期
     */
    public IPage exportCommodityValidity() throws WorkingException {
        // Queues the expiry export under the commodityValidity key, matching that page's buffer
        // name.
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName()
                + ".commodityValidity", "TFrmPartStock.exportCommodityValidity");
    }

    /**
     * 速查商品超期
     */
    public IPage commodityValidity() throws WorkingException {
        // Lot expiry lookup: builds the search form, and queries only once a search is submitted
        // or a page number is requested, so the first visit shows only the form.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
        header.addLeftMenu("FrmPartLotNo", Lang.as("商品批号查询"));
        header.setPageTitle(Lang.as("商品有效期查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("默认查询一个月内快过期的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName() + ".commodityValidity")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            // 入库起止
            DateField fdDateFrom = new DateField(search, Lang.as("入库起始"), "FirstInDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Inbound dates default to the first day of the month through today; readAll
            // afterwards applies submitted values.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, Lang.as("入库截止"), "FirstInDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            new StringField(search, Lang.as("批号搜索"), "LotNo_");
            // 商品类别
            var fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            //分仓查询
            var fdCWCode = new OptionField(search, Lang.as("分仓查询"), "CWCode_");
            // Warehouse options come from getAllCW(), with the generic "all warehouses" label.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            //有效期
            var WarrantyDay = new OptionField(search, Lang.as("有效期查询"), "WarrantyDay");
            WarrantyDay.put("", Lang.as("全部批号"));
            WarrantyDay.put("30", Lang.as("30天内过期"));
            WarrantyDay.put("15", Lang.as("15天内过期"));
            WarrantyDay.put("7", Lang.as("7天内过期"));
            WarrantyDay.put("3", Lang.as("3天内过期"));
            WarrantyDay.put("0", Lang.as("已过期"));
            //账面库存
            var fdStock = new StringField(search, Lang.as("库存区间"), "Stock_");
            fdStock.setPlaceholder(Lang.as("起始库存 - 截止库存"));
            //定制部分
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                var fdReject = new OptionField(search, Lang.as("等级"), "Reject_");
                fdReject.put("", Lang.as("所有等级"));
                fdReject.put("1", Lang.as("合格"));
                fdReject.put("2", Lang.as("让步接收"));
                fdReject.put("3", Lang.as("不合格"));
                fdReject.put("4", Lang.as("废品"));
            }
            // 每次载入笔数限制
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // Default load limit of 500 rows.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 取得按钮提交命令
            var headIn = search.current();
            // 兼容只输入 "A" 的处理方式
            // 点击 A, B, C 等大类时，记录
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            String[] list = fdStock.getString().trim().split("-");
            if (list.length > 1) {
                headIn.setValue("Stock_From", list[0].trim());
                headIn.setValue("Stock_To", list[1].trim());
            }

            // 判断命令有效性
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // Without a submit or a page number the search form is returned unqueried.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            ServiceSign svr = StockServices.SvrLotNo.commodityValidity.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            var col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            var col4 = new DoubleField(grid, Lang.as("入库数量"), "InNum_");
            // Inbound and outbound quantities link to lotNoDetail for the row's product and lot.
            col4.createUrl((ds, url) -> {
                url.setSite("TFrmPartStock.lotNoDetail");
                url.putParam("partCode", ds.getString("PartCode_"));
                url.putParam("lotNo", ds.getString("LotNo_"));
            });
            var col5 = new DoubleField(grid, Lang.as("出库数量"), "OutNum_");
            col5.createUrl((ds, url) -> {
                url.setSite("TFrmPartStock.lotNoDetail");
                url.putParam("partCode", ds.getString("PartCode_"));
                url.putParam("lotNo", ds.getString("LotNo_"));
            });
            var col6 = new DoubleField(grid, Lang.as("结余数量"), "SurplusNum_");
            var col7 = new StringField(grid, Lang.as("生产日期"), "ProductionDate_", 5);
            var col8 = new StringField(grid, Lang.as("过期时间"), "ExpirationTime_", 5);
            // Expiry highlighting uses days from today to the expiration date: 1 to 3 days is
            // yellow, negative (already expired) is red bold, and 0 or more than 3 is plain. For
            // example, an expiration two days ahead shows yellow, while one falling today shows
            // plain.
            col8.createText((ds, html) -> {
                Datetime receiveDate = ds.getFastDate("ExpirationTime_");
                // 获取当前时间
                Datetime today = new Datetime();
                // 用过期时间减去今天，3天内过期黄色突出显示
                int intValue = receiveDate.subtract(Datetime.DateType.Day, today);

                if (intValue <= 3 && intValue > 0) {
                    html.println("<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                } else {
                    if (intValue < 0) {
                        // 已过期 红色加粗显示
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                    } else {
                        html.println(receiveDate.getDate());
                    }
                }
            });
            //保质期(天)
            var col9 = new StringField(grid, Lang.as("保质期(天)"), "WarrantyDay_",3);
            DoubleField col10 = null;
            StringField col11 = null;
            OperaField opera2 = null;
            AbstractGridLine line1 = null;
            // For the customer plugin: extra length and grade columns, an "expand" link toggling
            // row tr<recNo>_1, and a second grid line holding a blank cell and the abnormal cause.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                //单轴长度
                col10 = new DoubleField(grid, Lang.as("单轴长度"), "length", 3);
                //等级
                col11 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                col11.setAlign("center");
                col11.createText((ds, html) -> {
                    int reject = ds.getInt("Reject_");
                    // Grade codes 1 to 4 map to qualified, concession, unqualified and scrap; any
                    // other value prints a blank.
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
                //配置异常原因
                opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue(Lang.as("展开"));
                opera2.setName(Lang.as("异常原因")).setShortName("");
                // 编辑链接内容
                opera2.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));
                //增加字段行
                line1 = grid.getLine(1);
                //空白行
                new StringField(line1, "", "blank");
                //异常原因
                new StringField(line1, Lang.as("异常原因"), "Cause_");
            }

            //统计批号和结余数量
            double lotNo = 0;
            double surplusNum = 0;
            dataOut.first();  // 还原到第一笔
            while (dataOut.fetch()) {
                lotNo += 1;
                surplusNum += dataOut.getDouble("SurplusNum_");
            }
            var section = new UISheetLine(toolbar);
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(new UIComponent(section)).setName(Lang.as("批号笔数")).setValue(lotNo);
            new StrongItem(new UIComponent(section)).setName(Lang.as("结余数量汇总")).setValue(surplusNum);

            // 导出
            var section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("导出到XLS")).setSite("TFrmPartStock.exportCommodityValidity");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            // Phone clients return here with paired lines, so the cause-line visibility and the
            // column span below apply only to desktop output.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(col10, col11).setTable(true);
                }
                return jspPage;
            }
            //配置异常原因
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // The cause line is hidden when Cause_ is empty; its second cell spans the master
                // line's field count minus one, so the cause fills the row after the blank first
                // cell.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            return jspPage;
        }
    }

    /**
     * 显示选定批号的明细
     */
    public IPage lotNoDetail() {
        // Lot movement detail for one product and lot. It reads partCode and lotNo straight from
        // the request without a buffer, escapes both before putting them in the help text, and
        // turns a service failure into a page message through elseThrow.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
        header.addLeftMenu("FrmPartLotNo", Lang.as("商品批号查询"));
        header.setPageTitle(Lang.as("批号明细"));

        //用途说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询商品批号进出明细"));

        //获取参数
        String partCode = getRequest().getParameter("partCode");
        String lotNo = getRequest().getParameter("lotNo");
        section.addLine(Lang.as("批号：%s"), escapeHtml(lotNo));
        section.addLine(Lang.as("商品编号：%s"), escapeHtml(partCode));

        //获取插件
        List<Plugin_TFrmPartStock_lotNoDetail> pluginsList = PluginFactory.getPlugins(this,Plugin_TFrmPartStock_lotNoDetail.class);
        // 调用服务查询
        DataSet dataOut;
        try {
            dataOut = StockServices.SvrLotNo.searchLotNoDetail.callLocal(this,
                    DataRow.of("PartCode_", partCode, "LotNo_", lotNo)).elseThrow();
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        var col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
        var col3 = new TBLinkField(grid, Lang.as("异动单号"), "TBNo_");
        //输入/输出数量
        var col4 = new RadioField(grid, Lang.as("类型"), "Type_", 3);
        col4.add(Lang.as("入库"), Lang.as("出库"));
        var col8 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
        var col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
        var col6 = new DoubleField(grid, Lang.as("已用数量"), "UsedNum_");
        var col7 = new DoubleField(grid, Lang.as("剩余数量"), "RemainNum");
        // 源头单号
        var col9 = new TBLinkField(grid, Lang.as("源头单号"), "SrcNo_");
        // Plugins add their columns after the built-in ones; on phones they are called again with
        // true after the phone lines are set up.
        pluginsList.forEach(plugin -> plugin.lotNoDetail_attachGrid(grid, false));
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col7, col9).setTable(true);
            pluginsList.forEach(plugin -> plugin.lotNoDetail_attachGrid(grid, true));
        }
        //数据合计
        double inNum = 0;
        double outNum = 0;
        dataOut.first();  // 还原到第一笔
        while (dataOut.fetch()) {
            if (dataOut.getInt("Type_") == 0) {
                inNum += dataOut.getDouble("Num_");
            } else {
                outNum += dataOut.getDouble("Num_");
            }
        }
        var section4 = new UISheetLine(toolbar);
        section4.setCaption(Lang.as("数据合计"));
        new StrongItem(section4).setName(Lang.as("入库合计")).setValue(inNum);
        new StrongItem(section4).setName(Lang.as("出库合计")).setValue(outNum);
        return jspPage;
    }

    public IPage lotNodetailed() throws WorkingException {
        // Lot movement search across products. Both dates default to today; the class path is
        // split into partClass1_, partClass2_ and so on, one key per level with no upper limit.
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPartLotNo", Lang.as("商品批号查询"));
        header.setPageTitle(Lang.as("批号明细"));

        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName() + ".lotNodetailed")) {
            UIFormHorizontal search = page.createSearch(buffer);
            DateField startDate = new DateField(search, Lang.as("起始时间"), "startDate_");
            startDate.setPlaceholder("yyyy-MM-dd");
            startDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(startDate.getField(), new FastDate());
            DateField endDate = new DateField(search, Lang.as("截止时间"), "endDate_");
            endDate.setPlaceholder("yyyy-MM-dd");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(endDate.getField(), new FastDate());
            //商品类别
            var partClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            partClass.setPlaceholder(Lang.as("请点击选择大类"));
            partClass.setReadonly(true);
            partClass.setDialog("showProductClassDialog");
            new StringField(search, Lang.as("异动单号"), "TBNo_");
            new StringField(search, Lang.as("品名"), "Desc_");
            new StringField(search, Lang.as("规格"), "Spec_");
            new StringField(search, Lang.as("批号"), "LotNo_");
            //判断定制是否启用
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                OptionField level = new OptionField(search, Lang.as("等级"), "Reject_");
                level.put("", Lang.as("所有等级"));
                level.put("1", Lang.as("合格"));
                level.put("2", Lang.as("让步接收"));
                level.put("3", Lang.as("不合格"));
                level.put("4", Lang.as("废品"));
            }
            // Document-type filter keyed by two-letter document prefixes; the empty key means all
            // types.
            OptionField type = new OptionField(search, Lang.as("单据类别"), "TB_");
            type.put("", Lang.as("所有类别"));
            type.put("AB", Lang.as("进货单"));
            type.put("BG", Lang.as("进货退回单"));
            type.put("BC", Lang.as("销售单"));
            type.put("AG", Lang.as("销售退回单"));
            type.put("BA", Lang.as("领料单"));
            type.put("AM", Lang.as("领料退回单"));
            type.put("AD", Lang.as("完工入库单"));
            type.put("AE", Lang.as("盘点单"));
            type.put("AH", Lang.as("调拨单"));
            type.put("AL", Lang.as("拆装单"));
            type.put("AO", Lang.as("其他入库单"));
            type.put("BO", Lang.as("其他出库单"));
            //分仓查询
            var fdCWCode = new OptionField(search, Lang.as("分仓查询"), "CWCode_");
            // Warehouse options come from getAllCW() with the generic "all warehouses" label.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            new StringField(search, Lang.as("对象名称"), "ShortName_");
            // 订单管理编号
            new StringField(search, Lang.as("管理编号"), "ManageNo_").setPlaceholder(Lang.as("请输入订单管理编号"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll returns the button that was pressed; a non-null result together with a page
            // number parameter decides whether to query.
            ButtonField readAll = search.readAll();
            // 取得按钮提交命令
            var dataRow = search.current();
            String[] partStrings = dataRow.getString("PartClass_").split("->");
            for (int i = 0; i < partStrings.length; i++) {
                dataRow.setValue(String.format("partClass%s_", i + 1), partStrings[i]);
            }
            // 判断命令有效性
            ServiceSign svr = StockServices.SvrLotNo.lotNodetailed;
            // Without a submit or a page number the service is not called, and the grid is built
            // from the output of the sign that was never called.
            if (Objects.nonNull(readAll) || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                dataRow.setValue("ShowCwCode",true);
                svr = svr.callLocal(this, dataRow);
                // On failure the message is set but the page still renders with whatever output
                // the service returned.
                svr.isFail(msg -> page.setMessage(msg));
            }
            DataSet dataSet = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            ItField col1 = new ItField(grid);
            StringField col2 = new StringField(grid, Lang.as("往来对象"), "ShortName_", 4);
            AbstractField col3 = new TBLinkField(grid, Lang.as("异动单号"), "TBNo_").setShortName("");
            // 单据日期
            var col4 = new DateField(grid, Lang.as("异动日期"), "TBDate_", 4);
            // 商品编号
            DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            // 商品批号
            StringField col6 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            StringField col7 = new StringField(grid, Lang.as("数量"), "Num_", 2);
            StringField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            StringField col9 = new StringField(grid, Lang.as("仓别"), "CWCode_", 2);
            //判断定制是否启用
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                //等级
                RadioField col10 = new RadioField(grid, Lang.as("等级"), "Reject_", 2);
                col10.add("", Lang.as("合格"), Lang.as("让步接收"), Lang.as("不合格"), Lang.as("废品"));
                //接头数
                new StringField(grid, Lang.as("接头数"), "JTS_", 2);
                //异常原因
                new StringField(grid, Lang.as("异常原因"), "Cause_", 4);
            }
            //异动类型
            var col13 = new RadioField(grid, Lang.as("类型"), "Type_", 2);
            col13.add(Lang.as("入库"), Lang.as("出库"));

            UIToolbar toolbar = page.getToolBar(this);
            UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
            UrlRecord url = exportUrl.addUrl();
            url.setName(Lang.as("导出到文件")).setSite("TFrmPartStock.executeLotNodetailed");
            url.putParam("service", svr.id());
            // 导出服务类 ServiceExport --> 警告处理 IVagueResource.id()
            String exportKey = new ServiceExport(this, svr.dataIn()).getExportKey();
            url.putParam("exportKey", exportKey);

            // Phone layout pairs the columns into five table lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col13).setTable(true);
            }

            return page;
        }
    }

    // 打印标签
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartLotNo")) {
            String printClassName = getRequest().getParameter("printClassName");
            // The "opera" parameter carries the quantity entered for printing and is stored as
            // InNum.
            String num = getRequest().getParameter("opera");
            buff.setValue("InNum", num);
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", "FrmPartLotNo");
            String[] checkBoxs = getRequest().getParameterValues("checkBoxName");

            if (Objects.isNull(checkBoxs) || checkBoxs.length == 0) {
                buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                return new RedirectPage(this, "FrmPartLotNo");
            }

            StringBuilder uids = new StringBuilder();

            for (String checkBox : checkBoxs) {
                // Element 0 of the checkbox value is the lot number and element 1 the product
                // code; the grade in element 2 is not used here.
                String[] arr = checkBox.split("`");
                String lotNo = arr[0];
                String partCode = arr[1];
                var dataSet = EntityMany.open(this, ProdayDetailEntity.class, where -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                }).dataSet();
                if (dataSet.eof()) {
                    buff1.setValue("msg", String.format(Lang.as("未找到批号 %s 的分箱维护信息"), lotNo));
                    return new RedirectPage(this, "FrmPartLotNo");
                }
                // Only the UID_ of the first matching detail row of each lot is collected,
                // followed by a comma.
                uids.append(dataSet.getString("UID_")).append(",");

            }
            // The trailing comma is dropped: "u1,u2," becomes "u1,u2". The earlier empty-selection
            // check ensures the text has at least one entry here.
            buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));

            // JSON parameters for the print page: the service id, the export key taken from the
            // "key" parameter, a key named by printClassName with an empty value, and the class
            // name taken from "class".
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 等级修改
    public IPage updateReject() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartLotNo")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String reject = getRequest().getParameter("opera");
            String cause = getRequest().getParameter("cause");

            // No selection leaves a prompt in the buffer and skips the service call.
            if (Objects.isNull(items) || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要修改等级的明细"));
                return new RedirectPage(this, "FrmPartLotNo");
            }
            //将数据循环放入dataSet中
            var dataSet = new DataSet();
            dataSet.head().setValue("Reject_", reject);
            //异常原因
            dataSet.head().setValue("Cause_", cause);
            dataSet.head().setValue("choose", true);

            for (String item : items) {
                dataSet.append();
                dataSet.setValue("LotNo_", item.split("`")[0]);
                dataSet.setValue("PartCode_", item.split("`")[1]);
            }
            // 调用更新服务
            ServiceSign svr = ManufactureServices.TAppODToTB.updateReject.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改成功"));
            }
        }
        return new RedirectPage(this, "FrmPartLotNo");
    }

    //库存统计
    public IPage cusStockTotal() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", Lang.as("商品库存管理"));
        header.setPageTitle(Lang.as("库存统计报表"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按客户分组进行统计库存"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartStock.class.getSimpleName() + ".cusStockTotal")) {

            var search = jspPage.createSearch(buff);
            search.setAction("TFrmPartStock.cusStockTotal");
            var cusCode = new CodeNameField(search, Lang.as("客户搜索"), "CusCode_");
            cusCode.setDialog(DialogConfig.showCusDialog());
            cusCode.setReadonly(true);

            // 每次载入笔数限制
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = StockServices.SvrLotNo.cusStockTotal.callLocal(this, search.current());
            // On failure the returned page carries only the service message.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);

            var col3 = new StringField(grid, Lang.as("客户简称"), "CusName_", 5);
            var col4 = new StringField(grid, Lang.as("业务人员"), "SalesName_", 5);
            var col6 = new DoubleField(grid, Lang.as("当前库存"), "Stock_");

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col4, col6).setTable(true);
            }

            //商品合计行
            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Stock is summed across all returned customer rows for the toolbar total.
            var sum = new SumRecord(dataOut);
            sum.addField("Stock_").run();
            new StrongItem(section2).setName(Lang.as("数量合计")).setValue(sum.getDouble("Stock_"));
        }

        return jspPage;
    }

    /**
     * Dispatches a function id through the parent form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps all other characters
     * unchanged; for example a<b&'c' becomes a&lt;b&amp;&#39;c&#39;. Null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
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
