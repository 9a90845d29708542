/*
 * Builds the lot-number search page. The search form is bound to a per-user buffer, and its
 * warehouse choices come from getAllCW. The lot-number total service runs only on a submit or when
 * a page number is present. Its output then feeds a grid, an export link and the toolbar sums.
 * Every implementation of Plugin_TFrmPartStock_searchLotNo is called back while the search form,
 * toolbar menu, grid and footer are built.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;

/**
 * Prototype scope makes Spring create a fresh instance on every lookup, so per-request state such
 * as the request and client is not shared between users.
 */
@Webform(module = "TStock", name = "商品批号查询", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartLotNo extends CustomForm {

    /**
     * Builds the whole page inside one try-with-resources on the user's buffer, so the buffer is
     * closed on every return path, including the early return when the service fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品批号查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询商品批号汇总及明细"));
        }

        /** 缓存器 */
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartLotNo")) {{
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            /** 搜索窗体 */
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The form reads and writes its values through the buffer opened above and fills
            // dataIn, which execute later takes back as headIn and passes to the service.
            search.action("FrmPartLotNo").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the optional search blocks (class, stock filter, warehouse) start hidden.
            // On a PC they use 选择显示 and a separate template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            // Preset before the search button is attached so that MaxRecord_ defaults to 500 rows
            // unless the request overrides it.
            dataIn.setValue("MaxRecord_", 500);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                    "MaxRecord_"));    // 搜索文本框 搜索全文
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("批号搜索"), "LotNo_"));
            // Read-only, so the value can only come from the class dialog, which uses the "->"
            // separated format split further down.
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                            .dialog("showProductClassDialog").readonly(true).placeholder(Lang.as("请点击选择大类"))
                    ).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("剩余数量不等于零"), "Stock_")).display(display);
            //获取所有仓别
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            // The first entry from getAllCW has an empty code, so an empty cw_code_ means every
            // warehouse.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder cw : CWCode_list) {
                CWCodeMap.put(cw.getCode(), cw.getName());
            }
            search.addBlock(formStyle.getString(Lang.as("分仓查询"), "cw_code_").toMap(CWCodeMap)).display(display);

            // 插件挂载
            List<TFrmPartStock.Plugin_TFrmPartStock_searchLotNo> pluginsList = PluginFactory.getPlugins(this,
                    TFrmPartStock.Plugin_TFrmPartStock_searchLotNo.class);
            // Plugins add their blocks after the built-in ones and before loadConfig, so the
            // loaded config can cover plugin fields too.
            pluginsList.forEach(item -> item.searchLotNo_attachSearch(this, search));
            search.loadConfig(this);

            /** 读取map数据实际项 */
            boolean readAll = search.readAll(getRequest(), "submit");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            var url1 = section2.addUrl();
            url1.setName(Lang.as("商品有效期查询"));
            url1.setSite("TFrmPartStock.commodityValidity");

            //生成插件子菜单
            pluginsList.forEach(item -> item.searchLotNo_attachMenu(section2, isPhone()));

            DataRow headIn = search.dataRow();

            // Splits the chosen class path into up to three levels, e.g. "A->B" sets Class1_=A and
            // Class2_=B and leaves Class3_ unset. An empty value splits into one empty string, so
            // only Class1_ is set, to "".
            String[] partClass = headIn.getString("PartClass_").split("->"); // 进行拆分
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]); // class1
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]); // class2
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]); // class3
            }
            // Copies the form's warehouse field into the key used in the service input. An empty
            // value keeps the all-warehouses choice.
            headIn.setValue("CWCode_", headIn.getString("cw_code_")); //仓库

            // When neither a submit nor a pageno is present, the service is not called and the
            // grid is built from this uncalled sign's dataOut. callLocal returns the executed
            // sign, which replaces svr so that the export link below uses its id and dataIn.
            ServiceSign svr = StockServices.SvrLotNo.searchLotNoTotal;
            if (readAll || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                svr = svr.callLocal(this, headIn);
                // On failure the page returns at once with the message, so no grid, export link,
                // sums or buffered message is added.
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            // Hidden fields the page scripts can fill or read when form2 is submitted. class and
            // printClassName name the export and print classes.
            form2.addHidden("cause", "");
            // 定义要打印的单据类
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");

//            前端页面状态备注项
            jspPage.appendContent((html -> {
                {
                    // Hidden panel for entering an exception reason. Its button passes the
                    // TFrmPartStock.updateReject route to the script function causeRemark.
                    html.println("<div id='causeRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("异常原因：<input id='causeRemark' name='causeRemark'");
                    html.println("placeholder='在此输入异常原因' />");
                    html.println("</div>");

                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='causeMsg'></p>");
                    html.println("<button onclick='causeRemark(\"TFrmPartStock.updateReject\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                }
                {
                    // Hidden panel for entering a quantity. Its button passes form2's id and the
                    // TFrmPartStock.sendPrint route to submitNum.
                    html.println("<div id='" + "inputNum' style='display: none;'>");
                    html.println("<br/>");
                    html.println("<div>");
                    html.println("数量：<input type='number' id='num' name='num'");
                    html.println("placeholder='请输入数量' />");
                    html.println("</div>");

                    html.println("<div style='margin: 0.5em;'>");
                    html.println(String.format("<button onclick=\"submitNum('%s','TFrmPartStock.sendPrint')\">确认</button>",
                            form2.getId()));
                    html.println("</div>");
                    html.println("</div>");
                }
            }));


            // The grid rows come from dataOut and sit inside form2, so row selections are posted
            // with form2's hidden fields. Plugins may adjust selection before the columns are
            // defined.
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            pluginsList.forEach(item -> item.searchLotNo_GridSelect(grid));
            {
                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DateField col3 = new DateField(grid, Lang.as("首次入库"), "FirstInDate_");
                TBLinkField col4 = new TBLinkField(grid, Lang.as("入库单号"), "FirstInNo_");
                DateField col5 = new DateField(grid, Lang.as("最后出库"), "LastOutDate_");
                TBLinkField col6 = new TBLinkField(grid, Lang.as("出库单号"), "LastOutNo_");
                DoubleField col7 = new DoubleField(grid, Lang.as("入库数量"), "InNum_");
                DoubleField col8 = new DoubleField(grid, Lang.as("出库数量"), "OutNum_");
                DoubleField col9 = new DoubleField(grid, Lang.as("剩余数量"), "SurplusNum_");
                // Each remaining quantity links to the lot detail page, carrying that row's
                // PartCode_ and LotNo_.
                col9.createUrl((ds, url) -> {
                    url.setSite("TFrmPartStock.lotNoDetail");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("lotNo", ds.getString("LotNo_"));
                });

                // Phones get explicit multi-line rows. On other clients the grid keeps its columns
                // in declaration order, and plugins append their own.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                } else {
                    pluginsList.forEach(item -> item.searchLotNo_attachColumn(grid));
                }
            }

            UIFooter footer = jspPage.getFooter();
            {
                pluginsList.forEach(item -> item.searchLotNo_attachFooter(footer));
            }

            {
                // 导出功能
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                var url8 = section3.addUrl();
                url8.setName(Lang.as("导出到文件"));
                url8.setSite("TFrmPartStock.exportLotNoTotal");
                // The export link carries the service id and a key built from the same input that
                // produced dataOut.
                url8.putParam("service", svr.id());
                String exportKey = new ServiceExport(this, svr.dataIn()).getExportKey();
                url8.putParam("exportKey", exportKey);
            }

            {
                // 统计所有合计
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption(Lang.as("数据合计"));
                // Sums the three quantity fields over all rows of dataOut, and the toolbar shows
                // the totals. With an empty result the sums come from no rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("SurplusNum_", "InNum_", "OutNum_");
                sum.run();
                new StrongItem(section4).setName(Lang.as("入库合计")).setValue(sum.getDouble("InNum_"));
                new StrongItem(section4).setName(Lang.as("出库合计")).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section4).setName(Lang.as("剩余合计")).setValue(sum.getDouble("SurplusNum_"));
            }
            // 显示缓存中的消息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by another action is shown once and then cleared, so it
            // does not appear again on the next load.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }}
        return jspPage;
    }

    /**
     * Returns the warehouse list. The first entry has an empty code and the 所有仓别 label, followed
     * by one entry per row from GetPartCWList, using CWCode_ as both code and name. A service
     * failure is thrown as WorkingException, which ends execute.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item;
        item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only a row with an empty CWCode_ is marked, and because its code is then also empty
            // the comparison always yields true.
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected("".equals(item.getCode()));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Routes every function id to the default handler of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
