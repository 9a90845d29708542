/*
 * Builds a stock alarm page that lists parts against their lower and upper stock limits. Search
 * conditions come from the request and a per-user memory buffer, go to the DownloadHints stock
 * service, and the returned rows are drawn as card blocks on phones or as a grid elsewhere. When
 * any shopping list type is enabled and a "tb" parameter is present, the page adds checkboxes, an
 * editable quantity column and a footer button so chosen parts can be posted with quantities. The
 * toolbar export link feeds the service id and export key to the export action. Two static helpers
 * vet the return link and the script argument taken from the request.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;

// 安全库存查询
@Webform(module = "TStock", name = "安全库存报警", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TSchSafeStock extends CustomForm {

    /**
     * Runs the whole request in one pass: header and footer, the search form, a service call, then
     * phone or PC rendering and the export link. Both a non-numeric "采购大于" value and a failed
     * service call return early with only a message, so no result list or export link is built in
     * those cases.
     */
    @Override
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);
        // 抬头部份
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("安全库存报警 "));

        // 底部
        UIFooter footer = jspPage.getFooter();

        // 判断页面是否从phone 购物车链接，而过来
        String toTB = getRequest().getParameter("tb");

        // The shop-mode test is repeated further down; each isShop() call reads four shopping
        // records again.
        if (isShop() && !Utils.isEmpty(toTB)) {
            String url = getRequest().getParameter("resultUrl");
            // A return link is added only when resultUrl passes isLocalUrl, so absolute or
            // scheme-bearing addresses are dropped.
            if (Utils.isNotEmpty(url) && isLocalUrl(url)) {
                String name = getRequest().getParameter("resultName");
                header.addLeftMenu(url, name);
            }
            // The check-all box targets the chkPartCode checkboxes written by the select column in
            // the PC grid.
            footer.setCheckAllTargetId("chkPartCode");
            // toTB is escaped so quotes or other symbols in it stay inside the single-quoted
            // script argument.
            footer.addButton(
                    Lang.as("添加"),
                    String.format("javascript:postPartCode(false, false, '%s')",
                            escapeJsString(toTB)));
        }

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("安全库存报警"));
        // The buffer is keyed by user code and form name and is closed by try-with-resources when
        // the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchSafeStock")) {

            if (isShop() && !Utils.isEmpty(toTB)) {
                jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
                jspPage.addScriptCode(html -> {
                    html.println("clearNearHidden();");
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("addShortcuts();");
                    html.println("$('#num').click(function(){this.select();});");
                    // Editing a row's quantity rewrites that row's checkbox value as "part
                    // code,quantity", the same format the select column writes, so the posted
                    // value follows the typed quantity.
                    html.println("$('.dbgrid input[name=\"num\"]').on('input',function(){\n"
                            + "        var row = new GridRow($(this).closest('tr'));\n"
                            + "        var value = row.get('PartCode_')+','+row.get('num');\n"
                            + "        $(this).closest('tr').find('input[name=\"chkPartCode\"]').val(value);\n"
                            + "    });\n");

                });
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchSafeStock");
            search.buffer(buff);
            search.strict(false);
            DataRow row = new DataRow();
            // 自动带入供货商查询
            String supCode = getRequest().getParameter("supCode");
            // The supplier is prefilled in both the form row and the buffer, and only when a
            // supplier with that code is found.
            if (Utils.isNotEmpty(supCode)) {
                EntityQuery.findOne(this, SupInfoEntity.class, supCode).ifPresent(item -> {
                    row.setValue("SupCode_", supCode);
                    row.setValue("SupName_", item.getShortName_());
                    buff.setValue("SupCode_", supCode);
                    buff.setValue("SupName_", item.getShortName_());
                });

            }
            search.dataRow(row);
            // 部分查询条件默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // 区分PC/Phone
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            {
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                search.addBlock(formStyle.getString(Lang.as("商品品牌"), "BrandText_").dialog(DialogConfig.showBrandDialog())).display(display);
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog("showProductClassDialog").readonly(true).placeholder(Lang.as("请点击选择大类"))).display(display);
                // Index_ selects the sort: empty for default, 1 and 2 for the lower limit
                // ascending or descending, 3 and 4 for the upper limit.
                search.addBlock(formStyle.getString(Lang.as("安全库存"), "Index_").toMap("", Lang.as("默认排序")).toMap("1", Lang.as("安全库存下限升序排序")).toMap("2", Lang.as("安全库存下限降序排序")).toMap("3", Lang.as("安全库存上限升序排序")).toMap("4", Lang.as("安全库存上限降序排序") )).display(display);
                // The pattern admits only digits, commas and dots in the browser; the value is
                // checked again with isNumeric once it is read.
                search.addBlock(formStyle.getString(Lang.as("采购大于"), "daNum").pattern("[0-9,.]*").placeholder(Lang.as("请输入数字"))).display(ViewDisplay.强制显示.ordinal());
                search.addBlock(formStyle.getCodeName("供应商","SupCode_", DialogConfig.showSupDialog()).field("SupCode_,SupName_"));
            }
            // The default of 500 is set on the row before loadConfig and readAll, which run after
            // it.
            row.setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // An empty value is accepted as no condition; any other value must pass isNumeric or
            // the page stops here with the message.
            if (!Utils.isEmpty(search.dataRow().getString("daNum")) && !Utils.isNumeric(search.dataRow().getString("daNum"))) {
                jspPage.setMessage(Lang.as("查询条件【采购大于】不是数字，请输入数字！"));
                return jspPage;
            }

            // headIn is a copy, so the class fields added below do not change the search form's
            // row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // PartClass_ holds levels joined by "->"; "Metal->Bolt" sets Class1_=Metal and
            // Class2_=Bolt and leaves Class3_ unset, while an empty value splits into one empty
            // string and sets Class1_ to "".
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // On success, dataOut holds one row per part with stock, limits, pending quantities
            // and AdvNum.
            ServiceSign svr = StockServices.TAppStockCWT.DownloadHints.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // 适配Phone
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(commonStyle.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));

                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(commonStyle.getCustomString(Lang.as("当前库存"), "Stock_", () -> String.format("<font color='red'>%s</font>", dataOut.getDouble("Stock_", -4))));
                    block11.slot1(chunkStyle.getNumber(Lang.as("安全下限"), "SafeStock_"));
                    block11.slot2(chunkStyle.getNumber(Lang.as("安全上限"), "UpSafeStock_"));
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getNumber(Lang.as("待进货量"), "PurNum_"));
                    block21.slot1(chunkStyle.getNumber(Lang.as("待生产量"), "MakeNum_"));
                    block21.slot2(chunkStyle.getNumber(Lang.as("待出货量"), "OrdNum_"));
                    VuiBlock2201 block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle.getNumber(Lang.as("待领料量"), "PlanNum_"));
                    // The supplier lambda reads PartCode_ from dataOut's current row to link each
                    // suggestion to PartInfoMRP.
                    block3.slot1(chunkStyle.getNumber(Lang.as("建议采购"), "AdvNum").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfoMRP");
                        url.putParam("code", dataOut.getString("PartCode_"));
                        return url.getUrl();
                    }));

                    // Gives the two slots of this block widths in a 1 to 2 ratio.
                    block3.ratio(1, 2);
                }

            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                AbstractField select = null;
                if (isShop() && !Utils.isEmpty(toTB)) {
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    // When the AH shopping record exists the checkbox quantity is upper limit
                    // minus stock, otherwise AdvNum.
                    ShoppingRecord record = shop.read(TBType.AH);
                    select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.createText((dataRow, html) -> {
                        if (record != null) {
                            // For an upper limit of 100 and stock of 30 the value becomes
                            // "P001,70.0"; with stock above the limit the quantity is negative.
                            double num = dataRow.getDouble("UpSafeStock_") - dataRow.getDouble("Stock_");
                            html.print(
                                    "<input type=\"checkbox\" name=\"chkPartCode\" "
                                            + "value=\"%s,%s\"/>",
                                    dataRow.getString("PartCode_"), num);
                        } else {
                            html.print(
                                    "<input type=\"checkbox\" name=\"chkPartCode\" "
                                            + "value=\"%s,%s\"/>",
                                    dataRow.getString("PartCode_"), dataRow.getString("AdvNum"));
                        }
                    });
                }
                new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                DoubleField col2 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
                col2.createText((dataRow, html) -> html.print("<font color='red'>%s</font>", dataRow.getDouble("Stock_", -4)));
                // The available stock column is added only when that company option is on.
                boolean avaiStockOption = AvailableStockOption.isOn(this);
                DoubleField col3 = null;
                if (avaiStockOption) {
                    col3 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_", 4);
                    col3.createText((dataRow, html) -> html.print("<font color='red'>%s</font>", dataRow.getDouble("AvaiStock_", -4)));
                }
                new DoubleField(grid, Lang.as("安全下限"), "SafeStock_", 4);
                new DoubleField(grid, Lang.as("安全上限"), "UpSafeStock_", 4);
                new DoubleField(grid, Lang.as("待进货量"), "PurNum_", 4);
                new DoubleField(grid, Lang.as("待出货量"), "OrdNum_", 4);
                new DoubleField(grid, Lang.as("待生产量"), "MakeNum_", 4);
                new DoubleField(grid, Lang.as("待领料量"), "PlanNum_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("建议采购"), "AdvNum", 4);
                col8.createUrl((dataRow, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", dataRow.getString("PartCode_"));
                    url.setTarget("_blank");
                });
                if (isShop() && !Utils.isEmpty(toTB)) {
                    // This editable quantity column uses the same default as the checkbox value,
                    // so the two agree until the user edits it.
                    DoubleField col9 = new DoubleField(grid, Lang.as("采购数量"), "num", 4);
                    // Gives each row a PartCode_ cell, which the input handler reads with
                    // row.get('PartCode_').
                    new StringField(grid, Lang.as("商品编号"), "PartCode_");
                    col9.setReadonly(false);
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    ShoppingRecord record = shop.read(TBType.AH);

                    col9.createText((dataRow, html) -> {
                        if (record != null) {
                            double num = dataRow.getDouble("UpSafeStock_") - dataRow.getDouble("Stock_");
                            // Concatenation prints the double as Java formats it, so 70 shows as
                            // "70.0".
                            html.print(num + "");
                        } else {
                            html.print(dataRow.getString("AdvNum"));
                        }
                    });
                }
                new StringField(grid, Lang.as("主供应商"), "SupName_", 4);
                // Each row links to TFrmSafeStock.setSafeStock with its part code so its limits
                // can be set.
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("设置")).setShortName("");
                opera.createUrl((dataRow, url) -> {
                    url.setSite("TFrmSafeStock.setSafeStock");
                    url.putParam("partCode", dataRow.getString("PartCode_"));
                });
            }

            // The export link carries the service id and export key that export() hands to the
            // export queue.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到XLS"));
            url.setSite("TSchSafeStock.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message stored in the buffer is shown once and then cleared, so it does not
            // reappear on the next request.
            if (!"".equals(jspPage.getValue(buff, "msg"))) {
                jspPage.setMessage(jspPage.getValue(buff, "msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the "TSchSafeStock" key with this action as the source.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchSafeStock", "TSchSafeStock.export");
    }

    // 判断是否开通了任一购物单类型
    private boolean isShop() {
        // Shop mode holds when any one of the DA, MK, AH or FA shopping records exists.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord da = shop.read(TBType.DA);
        ShoppingRecord mk = shop.read(TBType.MK);
        ShoppingRecord ah = shop.read(TBType.AH);
        ShoppingRecord fa = shop.read(TBType.FA);
        return da != null || mk != null || ah != null || fa != null;
    }

    // 仅允许站内相对地址作为返回链接
    private static boolean isLocalUrl(String url) {
        // Tabs and line breaks are removed and the string trimmed first, so "\t//host" is checked
        // as "//host".
        String path = url.replaceAll("[\\t\\n\\r]", "").trim();
        // Rejects protocol-relative forms and those starting with a backslash.
        if (path.startsWith("//") || path.startsWith("/\\") || path.startsWith("\\"))
            return false;
        // end marks the first '/', '?' or '#'; a colon before it means a scheme, so "javascript:x"
        // is rejected while "page?a=b:c" is kept.
        int end = path.length();
        for (char c : "/?#".toCharArray()) {
            int i = path.indexOf(c);
            if (i >= 0 && i < end)
                end = i;
        }
        int colon = path.indexOf(':');
        return colon < 0 || colon >= end;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Passes the function id to the base class's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
