package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;

@Webform(module = "TStock", group = MenuGroupEnum.日常操作, name = "库存盘点单")
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    @Autowired
    private ImageConfig imageConfig;

    // 盘点报告单
    public IPage stockCheckReport() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAE.class.getSimpleName(), Lang.as("库存盘点单"));
        header.setPageTitle(Lang.as("盘点报告单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("增加"), "javascript:reportList()");
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAE.updateReaStock')");
        footer.addButton(Lang.as("生成盘点单"), "javascript:deptList()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("添加盘点报告单"));

        // The buffer is keyed by user code and this form's method name, so each user keeps a
        // separate saved state for this page; try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                TFrmTranAE.class.getSimpleName() + ".stockCheckReport"})) {
            jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            jspPage.appendContent(html -> {
                html.println("<div id='reportList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("日　　期：<input id='newTBDate' name='newTBDate'");
                html.println("readonly='readonly' placeholder='必选，选择日期'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newTBDate')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("仓　　别：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='必选，选择仓别'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartName' name='newPartName'");
                html.println("readonly='readonly' placeholder='默认添加库存不为零的商品'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='reportSubmit()'>确认</button>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                html.println("<div id='deptList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("部　　门：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='选择部门'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='deptSubmit()'>确认</button>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            // Caps the report search at 500 rows unless the form reads a different MaxRecord_ from
            // the request.
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.stockCheckReport").buffer(buff).dataRow(dataIn).strict(false);

            // Phones keep the extra search fields hidden by default; other clients may show them
            // on demand and use their own template so the two layouts are stored separately.
            int display = ViewDisplay.默认隐藏.ordinal(); // 默认隐藏
            search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal(); // 选择显示
                search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search_pc"); // 生成独立的UI表单
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                            .getString(Lang.as("商品搜索"), "SearchText_")
                            .autofocus(true),
                    "MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("记账日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both date ranges default to today; these are only starting values, since readAll
            // below takes the submitted ones.
            dataIn
                    .setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle
                    .getDateRange(Lang.as("登记日期"), "WorkDate_From", "WorkDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            dataIn
                    .setValue("WorkDate_From", new FastDate())
                    .setValue("WorkDate_To", new FastDate());

            search.addBlock(formStyle
                    .getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击获取品牌"))
                    .readonly(true)).display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "PartClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类")).readonly(true)).display(display);

            // Insertion order is kept so "all warehouses" (empty code) is listed first, ahead of
            // the real warehouses in their returned order.
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, "");
            CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
            CWCode_list.add(0, item);
            for (CWCode_Recoder list : CWCode_list) {
                CWCodeMap.put(list.getCode(), list.getName());
            }
            // 仓别搜索
            search.addBlock(formStyle
                    .getString(Lang.as("仓别"), "CWCode_").toMap(CWCodeMap)).display(display);
            search.addBlock(formStyle
                            .getString(Lang.as("账面库存"), "StockIndex_")
                            .toMap("0", Lang.as("所有库存数量"))
                            .toMap("1", Lang.as("库存量不等于零"))
                            .toMap("2", Lang.as("库存量小于零")))
                    .display(display);
            // Defaults the stock filter to "0", all stock quantities.
            dataIn.setValue("StockIndex_", 0);
            search.addBlock(formStyle
                            .getString(Lang.as("生成状态"), "Status_")
                            .toMap("", Lang.as("所有状态"))
                            .toMap("0", Lang.as("待生成"))
                            .toMap("1", Lang.as("已生成"))
                            .toMap("-1", Lang.as("不需生成")))
                    .display(display);
            search.addBlock(formStyle
                    .getString(Lang.as("报告单号"), "ReportNo_")).display(display);

            // Saved settings load before the request is read, so submitted values win over stored
            // ones.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 将商品类别拆分为大、中、小类
            String[] partClass = search.dataRow().getString("PartClass").split("->");
            // The split levels go into a copy so the search row itself keeps the combined
            // PartClass value that the form shows and saves.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // On failure the message page is returned early, before the grid, toolbar links and
            // totals are built.
            ServiceSign svr = StockServices.TAppTranAE.searchReport.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAE.createAE");
            // DeptCode starts empty; the department dialog fills it before form2 is posted to
            // createAE.
            form2.addHidden("DeptCode", "");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // Each checkbox value joins report number, accounting date, part code and
                // warehouse with backticks; the page scripts that read "items" rely on this order
                // and separator, so change them together.
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("report_no_"), record.getString("tb_date_"),
                        record.getString("part_code_"), record.getString("cw_code_"));
            });

            ItField it = new ItField(grid);
            StringField col15 = new StringField(grid, Lang.as("盘点报告单号"), "report_no_", 6);
            col15.setAlign("center");
            DateField col1 = new DateField(grid, Lang.as("记账日期"), "tb_date_");
            DateField col2 = new DateField(grid, Lang.as("登记日期"), "work_date_");
            StringField col3 = new StringField(grid, Lang.as("商品品牌 "), "Brand_", 4);
            PartClassField col4 = new PartClassField(grid, Lang.as("商品类别 "), "Class1_", 8);
            DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col5.setShortName("");
            new StringField(grid, Lang.as("商品编号"), "part_code_");
            StringField col6 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
            col7.setAlign("center");
            DoubleField col8 = new DoubleField(grid, Lang.as("当前库存 "), "cur_stock_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("当前实际库存 "), "rea_stock_", 4);
            // Real stock is the only editable column; an edit calls onGridEdit() in the page
            // script, and the save button posts the edits to updateReaStock.
            col10.getEditor().setOnUpdate("onGridEdit()");
            col10.setReadonly(false);
            DoubleField col11 = new DoubleField(grid, Lang.as("盈亏数量 "), "num_", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("进库数量 "), "in_num_", 4);
            col12.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", dataSet.getString("report_no_"));
                url.putParam("part_code_", dataSet.getString("part_code_"));
                url.putParam("cw_code_", dataSet.getString("cw_code_"));
                // The in and out links differ only in type_, 1 for stock in and 0 for stock out.
                url.putParam("type_", "1");    //1：进库
            });
            DoubleField col13 = new DoubleField(grid, Lang.as("出库数量 "), "out_num_", 4);
            col13.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", dataSet.getString("report_no_"));
                url.putParam("part_code_", dataSet.getString("part_code_"));
                url.putParam("cw_code_", dataSet.getString("cw_code_"));
                url.putParam("type_", "0");    //0：出库
            });
            OptionField col14 = new OptionField(grid, Lang.as("状态"), "status_", 4);
            col14.setAlign("center");
            // Status 0, 1 and -1 match the search options; any other value shows as blank.
            col14.createText((record, html) -> {
                int status = record.getInt("status_");
                switch (status) {
                    case 0:  // 待生成
                        html.print(Lang.as("待生成"));
                        break;
                    case 1:  // 已生成
                        html.print(Lang.as("已生成"));
                        break;
                    case -1:  // 不需生成
                        html.print(Lang.as("不需生成"));
                        break;
                    default:
                        html.print("");
                }
            });
            TBLinkField col16 = new TBLinkField(grid, Lang.as("盘点单号 "), "tbno_");
            // Only phones get this stacked layout and the empty-data notice; other clients keep
            // the grid in column order.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col15);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Posts form2 with status -1, marking the checked rows as not needing a count sheet.
            section3.addUrl().setName(Lang.as("标识为不需生成")).setSite("javascript:submitForm('form2','-1','TFrmTranAE.updateReportStatus')");
            section3.addUrl().setName(Lang.as("导入实际库存")).setSite("TFrmTranAE.importStockCheckReport");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出盘点报告单")).setSite("TFrmTranAE.exportStockCheckReport");
            // The export reuses this search through the service id and export key, so it exports
            // the same filtered result.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption(Lang.as("数据合计"));
            // Totals cover every returned row, not just checked ones; for example rows with num_ 3
            // and -5 give a profit-loss total of -2.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("cur_stock_", "rea_stock_", "num_", "in_num_", "out_num_").run();
            new StrongItem(section4).setName(Lang.as("账面合计")).setValue(sum.getDouble("cur_stock_"));
            new StrongItem(section4).setName(Lang.as("实际合计")).setValue(sum.getDouble("rea_stock_"));
            new StrongItem(section4).setName(Lang.as("盈亏合计")).setValue(sum.getDouble("num_"));
            new StrongItem(section4).setName(Lang.as("进库合计")).setValue(sum.getDouble("in_num_"));
            new StrongItem(section4).setName(Lang.as("出库合计")).setValue(sum.getDouble("out_num_"));

            // A message left in the buffer by an earlier action is shown once and then cleared so
            // it does not show again on reload.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
