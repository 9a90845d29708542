/*
 * Builds a stock-planning report and the pages that branch off it, all fed by SvrPartPackingStock
 * services called locally. execute resolves a site and search filters, runs search, and draws one
 * grid row per part with stock, sales-days colouring, in-transit batches 1 to 3 and three sets of
 * suggested shipments; showDetail draws batches 4 to 15 for one part. Footer and toolbar links
 * lead to reset (queues one recalculation task per site), to the ahDetail and daDetail checkbox
 * grids that post to create, and to transferDetail, productVital and countPartPurNum. Each page
 * keeps its filters in a per-user MemoryBuffer named after the page, and the "msg" entry carries a
 * one-shot notice from reset or create to the next render. The export methods hand the service id
 * and export key placed on each export link to ExportExcelQueue.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Registered as a web form under module TStock and guarded by the stock.report.balance permission.
 * The links and form actions in this class address its methods as FrmPartPackingStock.<name>, so
 * renaming a public IPage method breaks every link that names it.
 */
@Webform(module = "TStock", name = "商品备货表", group = MenuGroupEnum.选购菜单)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class FrmPartPackingStock extends CustomForm {
    /**
     * Each sort value equals the grid field it sorts on and is sent to the search service in the
     * "Sort" field. The empty key is the "query all" choice, so a blank Sort means none of these
     * three orderings was picked.
     */
    public static final String SortOption_DayTarget7 = "DayTarget7_";
    public static final String SortOption_FBASaleDays = "FBASaleDays_";
    public static final String SortOption_TSaleDays = "TSaleDays_";
    /**
     * Used only for the search icon beside the warehouse and supplier inputs in the hidden popups
     * that ahDetail and daDetail append.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Main report. The order matters: resolve the site, read the search form, call search, then
     * add columns so the freeze script and the saved column layout see the final grid, and only
     * then add the totals and export links that depend on the service result.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面抬头栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品备货表"));

        // Returns before any buffer is opened or service is called, so phone clients never run the
        // search.
        if (getClient().isPhone()) {
            jspPage.setMessage(Lang.as("该菜单暂不支持手机版访问！"));
            return jspPage;
        }

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询商品在途库存、到货日期以及到货预警等相关信息"));

        jspPage.addCssFile("css/FrmPartPackingStock.css");
        jspPage.addScriptFile("js/stock/FrmPartPackingStock.js");
        // 冻结左侧各列，直到“更新日期”列为止
        jspPage.addScriptCode(html -> {
            html.println("$('.dbgrid th').addClass('nowrap');");
            html.println("$('.dbgrid td').addClass('nowrap');");
            html.println("$('.dbgrid tr:nth-child(2n)>td').css({'background-color':'#fff'});");
            html.println("$('.dbgrid tr:nth-child(2n+1)>td').css({'background-color':'#fafafa'});");

            // leftWidth starts at -1 and grows by the outer width of the previous visible header.
            // With visible headers 40, 120 and 80 pixels wide, the offsets come out as -1, 39 and
            // 159. Hidden headers add nothing, so hidden columns take up no room in the frozen
            // area.
            html.println("var leftWidth = -1;");
            html.println("var thLength = $('tr th').length;");
            html.println("for (var i = 0;i < thLength;i++) {");
            html.println("    if (i>0 && $('tr th').eq(i-1).css('display') != 'none'){leftWidth += $('tr th').eq(i-1).outerWidth();}");
            html.println("    $('tr th').eq(i).css({'position':'sticky','left':leftWidth+'px','background-color':'#eaeaea','z-index':'102'});");
            // Finds cell i of data row j as td index j*thLength+i. This works only while the table
            // has a single header row and every data row has exactly thLength cells; a colspan or
            // an extra header row would shift which cells get frozen.
            html.println("    for (var j = 0;j < ($('tr').length-1);j++) {");
            html.println("        $('tr td').eq(j * thLength + i).css({'position':'sticky','left':leftWidth+'px', 'z-index': '100'});");
            html.println("    }");
            // Stops after freezing the column whose header text equals the translated "更新日期"
            // label. Renaming or removing that column would leave the loop running, and every
            // column would then be frozen.
            html.println("    if($('tr th').eq(i).text() == '%s'){return;}",Lang.as("更新日期"));
            html.println("}");
        });

        // The buffer name "FrmPartPackingStock" is shared with showDetail, which reads CWGroup_
        // from it, and with reset, which writes "msg" into it. Closing it through
        // try-with-resources ends its use for this request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPackingStock")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock");

            // 增加“站点”选择项
            ServiceSign svr1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            DataSet groups = svr1.dataOut();
            OptionField fdGroups = new OptionField(search, Lang.as("站点"), "CWGroup_");
            // The option value and the label are both the site name. fetch walks the dataset to
            // its end, which is why the default-site code below rewinds it with first().
            while (groups.fetch()) {
                fdGroups.put(groups.getString("Group_"), groups.getString("Group_"));
            }

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);

            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));

            // Brand_ is preset to "*" before readAll runs; productVital presets the same value.
            search.current().setValue(fdBrand.getField(), "*");

            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            new StringField(search, Lang.as("负责人"), "PartType_");

            OptionField fdSort = new OptionField(search, Lang.as("排序选择"), "Sort");
            fdSort.put("", Lang.as("查询所有"));
            fdSort.put(SortOption_DayTarget7, Lang.as("按7天日均倒序"));
            fdSort.put(SortOption_FBASaleDays, Lang.as("按FBA可售天数倒序"));
            fdSort.put(SortOption_TSaleDays, Lang.as("按总可售天数倒序"));


            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // readAll fills the current row from the form fields; everything after this point
            // works on the values the user submitted or that were kept in the buffer.
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // The class picker yields a path such as "A->B->C", which becomes Class1_=A, Class2_=B
            // and Class3_=C, and any deeper levels are dropped. An empty picker splits to one
            // empty string, so Class1_ is still written, as an empty value.
            String[] partClass =  fdPartClass.getString().split("->");
            if(partClass.length>0){
                headIn.setValue("Class1_", partClass[0]);
            }
            if(partClass.length>1){
                headIn.setValue("Class2_", partClass[1]);
            }
            if(partClass.length>2){
                headIn.setValue("Class3_", partClass[2]);
            }

            // With no site chosen, the first site returned by getGroups is used. If getGroups
            // returned no rows, CWGroup_ stays unset and search runs without a site.
            if (!headIn.hasValue("CWGroup_")) {
                groups.first();
                if (!groups.eof()) {
                    headIn.setValue("CWGroup_", groups.getString("Group_"));
                }
            }

            UIFooter footer = jspPage.getFooter();

            UrlRecord url1 = new UrlRecord();
            // Both footer links carry the resolved site as "group". ahDetail reads that parameter
            // through its own buffer and falls back to the first site when it is empty.
            url1.setSite("FrmPartPackingStock.reset").putParam("group", headIn.getString("CWGroup_"));
            footer.addButton(Lang.as("重新计算"), url1.getUrl());

            UrlRecord url2 = new UrlRecord();
            url2.setSite("FrmPartPackingStock.ahDetail").putParam("group", headIn.getString("CWGroup_"));
            footer.addButton(Lang.as("调拨明细"), url2.getUrl());

            // The purchase and transfer detail pages get no site parameter and do not filter by
            // site.
            footer.addButton(Lang.as("采购明细"), "FrmPartPackingStock.daDetail");
            footer.addButton(Lang.as("调货明细"), "FrmPartPackingStock.transferDetail");

            // headIn holds every search field plus the derived Class1_ to Class3_ and the resolved
            // CWGroup_. The export links below reuse this call's id and export key, so an export
            // repeats this exact query.
            ServiceSign svr = StockServices.SvrPartPackingStock.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Column order is part of the layout: the script above freezes every column up to and
            // including the update-date column. Inserting a column ahead of it widens the frozen
            // block.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            new DoubleField(grid, Lang.as("深圳仓库存"), "Stock_");
            new DoubleField(grid, Lang.as("海外库存"), "OverseaStock_");
            new DoubleField(grid, Lang.as("工厂库存"), "PurNum_");
            new DoubleField(grid, Lang.as("单箱数量"), "BoxNum_");
            new DoubleField(grid, Lang.as("目标日均"), "DayTarget_");
            new DoubleField(grid, Lang.as("7天日均"), "DayTarget7_");
            new DoubleField(grid, Lang.as("30天日均"), "DayTarget30_");
            new DoubleField(grid, Lang.as("FBA可用库存"), "ConsignAvaiStock_");
            new DoubleField(grid, Lang.as("在途总库存"), "ConsignStock_");
            // Values of 10 or less, or 60 or more, are red and bold; anything strictly between is
            // green. So 10 is red, 10.5 is green and 60 is red. "#.####" prints up to four
            // decimals, so 7.5 shows as 7.5 and 12.345678 as 12.3457.
            new DoubleField(grid, Lang.as("FBA可售天数"), "FBASaleDays_").createText((record, html) -> {
                if (record.getDouble("FBASaleDays_") <= 10 || record.getDouble("FBASaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("FBASaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("FBASaleDays_")));
                }
            });
            // Same thresholds as the FBA column: at most 10 or at least 60 is red, otherwise
            // green.
            new DoubleField(grid, Lang.as("在途可售天数"), "ConsignSaleDays_").createText((record, html) -> {
                if (record.getDouble("ConsignSaleDays_") <= 10 || record.getDouble("ConsignSaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("ConsignSaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("ConsignSaleDays_")));
                }
            });

            // Same red and green thresholds, applied to total sellable days.
            new DoubleField(grid, Lang.as("总可售天数"), "TSaleDays_").createText((record, html) -> {
                if (record.getDouble("TSaleDays_") <= 10 || record.getDouble("TSaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("TSaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("TSaleDays_")));
                }
            });
            // The update date is bold black. Its header text is also where the freeze script
            // stops, and the suggested ship dates further on are compared against it.
            new DateField(grid, Lang.as("更新日期"), "UpdateDate_").createText((record, html) -> {
                html.println("<span style=\"color:black;font-weight: bold;padding-right:0em\">%s</span>",
                        record.getFastDate("UpdateDate_"));
            });
            // The stock-out date is always red; no comparison is made.
            new DateField(grid, Lang.as("断货日期"), "StockLackDate_").createText((record, html) -> {
                html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", record.getFastDate("StockLackDate_"));
            });

            // Runs from 1 to 15 but stops at 4, so the main grid gets only batches 1 to 3.
            // showDetail uses the same field names for batches 4 to 15. Raising the cut-off here
            // without lowering showDetail's start would show those batches in both places.
            int maxLength = 15;
            for (int i = 1; i <= maxLength; i++) {

                // 第4批及以后的在途明细在 showDetail 中显示
                if (i >= 4) {
                    break;
                }

                // For batch 2 the fields are AHDate2_, WayStock2_, ArrivalDate2_ and
                // WayStockWarn2_. The renderers below capture these per-iteration strings, so each
                // column reads its own batch.
                String ahDate = String.format("AHDate%s_", i);
                String wayStock = String.format("WayStock%s_", i);
                String arrivalDate = String.format("ArrivalDate%s_", i);
                String wayStockWarn = String.format("WayStockWarn%s_", i);


                DateField ahDateField=  new DateField(grid, Lang.as("调拨日期") + i, ahDate);
                ahDateField.createText((record, html) -> {
                    // An empty transfer date prints nothing, not a formatted empty date; a
                    // non-empty one is printed in green.
                    if (Utils.isEmpty(record.getString(ahDate))) {
                        html.print("");
                    } else {
                        html.println("<span style=\"color:#18de51;font-weight: bold;padding-right:0em\">%s</span>",
                                record.getFastDate(ahDate));
                    }
                });

                new DoubleField(grid, Lang.as("在途库存") + i, wayStock);
                new DateField(grid, Lang.as("到货日期") + i, arrivalDate);
                // The <br> splits the header onto two lines, and the batch number goes after the
                // second part, as in a "...到货预警2" header.
                DoubleField wayStockWarnField = new DoubleField(grid, Lang.as("在途库存") + "<br>" + Lang.as("到货预警") + i, wayStockWarn);
                wayStockWarnField.createText((record, html) -> {
                    // A warning value below 10 is red and bold, otherwise it is printed plainly.
                    // So 9.99 and any negative value are red, and 10 is plain.
                    if (record.getDouble(wayStockWarn) < 10) {
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                                Utils.formatFloat("#.####", record.getDouble(wayStockWarn)));
                    } else {
                        html.println(Utils.formatFloat("#.####", record.getDouble(wayStockWarn)));
                    }
                });
            }

            // Adds the "更多" link column. It opens showDetail for the row's part, passing the row
            // number and the showDetail address to the page's showDetailed script function.
            OperaField opera = new OperaField(grid);
            opera.setShortName("").setName(Lang.as("查看")).setValue(Lang.as("更多"));
            opera.createUrl((ds, url) -> {
                String str = String.format("FrmPartPackingStock.showDetail?partCode=%s", ds.getString("PartCode_"));
                // recNo is the row's position in the dataset, so the script can tell which row the
                // request came from.
                url.setSite(String.format("javascript:showDetailed('%s','%s',1)", ds.dataSet().recNo(), str));
            });

            // A suggested ship date on or before the update date is red, because it is already
            // due. A later date is orange, the colour shared by every column in suggestion set 1.
            new DateField(grid, Lang.as("建议发货日期1"), "SuggestShipDate1_").createText((record, html) -> {
                if (record.getFastDate("SuggestShipDate1_").compareTo(record.getFastDate("UpdateDate_")) <= 0) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            record.getFastDate("SuggestShipDate1_"));
                } else {
                    html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>",
                            record.getFastDate("SuggestShipDate1_"));
                }
            });
            // Suggested quantity, virtual in-transit quantity, warning days and suggested arrival
            // date for set 1 all use the same orange and the "#.####" format; none of them
            // compares values.
            new DoubleField(grid, Lang.as("建议发货数量1"), "SuggestShipNum1_").createText((record, html) -> {
                html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("SuggestShipNum1_")));
            });

            new DoubleField(grid, Lang.as("虚拟在途"), "VirtualWayNum_").createText((record, html) -> {
                html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("VirtualWayNum_")));
            });

            new DoubleField(grid, Lang.as("预警天数1"), "WarnDays1_").createText((record, html) -> {
                html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("WarnDays1_")));

            });

            new DateField(grid, Lang.as("建议到货日期1"), "SuggestDate1_").createText((record, html) -> {
                html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>",
                        record.getFastDate("SuggestDate1_"));


            });


            // Set 2 uses the same due-date rule as set 1: red when on or before the update date,
            // otherwise the set's blue.
            new DateField(grid, Lang.as("建议发货日期2"), "SuggestShipDate2_").createText((record, html) -> {
                if (record.getFastDate("SuggestShipDate2_").compareTo(record.getFastDate("UpdateDate_")) <= 0) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            record.getFastDate("SuggestShipDate2_"));
                } else {
                    html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>",
                            record.getFastDate("SuggestShipDate2_").getDate());
                }
            });
            // The remaining set 2 columns are always blue, formatted like set 1.
            new DoubleField(grid, Lang.as("建议发货数量2"), "SuggestShipNum2_").createText((record, html) -> {
                html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("SuggestShipNum2_")));
            });

            new DoubleField(grid, Lang.as("预警天数2"), "WarnDays2_").createText((record, html) -> {
                html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("WarnDays2_")));

            });

            new DateField(grid, Lang.as("建议到货日期2"), "SuggestDate2_").createText((record, html) -> {
                html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>",
                        record.getFastDate("SuggestDate2_"));
            });


            // 三级预警
            new DateField(grid, Lang.as("建议发货日期3"), "SuggestShipDate3_").createText((record, html) -> {
                // The third set follows the same rule, red when due and green otherwise. Its other
                // columns are always green.
                if (record.getFastDate("SuggestShipDate3_").compareTo(record.getFastDate("UpdateDate_")) <= 0) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            record.getFastDate("SuggestShipDate3_"));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                            record.getFastDate("SuggestShipDate3_").getDate());
                }
            });
            new DoubleField(grid, Lang.as("建议发货数量3"), "SuggestShipNum3_").createText((record, html) -> {
                html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("SuggestShipNum3_")));
            });

            new DoubleField(grid, Lang.as("预警天数3"), "WarnDays3_").createText((record, html) -> {
                html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                        Utils.formatFloat("#.####", record.getDouble("WarnDays3_")));

            });

            new DateField(grid, Lang.as("建议到货日期3"), "SuggestDate3_").createText((record, html) -> {
                html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                        record.getFastDate("SuggestDate3_"));
            });


            // 加载个性化的 DataGrid 列设置
            List<AbstractField> items = new ArrayList<>();

            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo("FrmPartPackingStock", items, grid.dataSet().size() > 0);



            // 工具栏操作
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.setCustomGrid").setName(Lang.as("表格自定义"));
            section2.addUrl().setSite("FrmPartPackingStock.productVital").setName(Lang.as("产品库存统计"));
            section2.addUrl().setSite("FrmPartPackingStock.countPartPurNum").setName(Lang.as("商品采购统计"));
            // 合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Stock_","PurNum_", "ConsignAvaiStock_", "ConsignStock_");
            sum.run();
            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption(Lang.as("数据合计"));
            new StrongItem(section4).setName(Lang.as("深圳仓库存")).setValue(sum.getDouble("Stock_"));
            new StrongItem(section4).setName(Lang.as("工厂库存")).setValue(sum.getDouble("PurNum_"));
            new StrongItem(section4).setName(Lang.as("FBA可用库存")).setValue(sum.getDouble("ConsignAvaiStock_"));
            new StrongItem(section4).setName(Lang.as("在途总库存")).setValue(sum.getDouble("ConsignStock_"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The list export carries the search call's service id, so exportList replays the main
            // search.
            UrlRecord url4 = section3.addUrl();
            url4.setName(Lang.as("导出备货表")).setSite("FrmPartPackingStock.exportList");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());
            UrlRecord url5 = section3.addUrl();
            // The SKU export names a different service but reuses the search's export key.
            url5.setName(Lang.as("导出商品sku对照表")).setSite("FrmPartPackingStock.exportSkuPart");
            url5.putParam("service", "SvrPartPackingStock.findAllSkuProduct");
            url5.putParam("exportKey", svr.getExportKey());

            // Shows the notice left by reset and then blanks it, so it appears once and not again
            // on the next refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export tied to the main page; the service and export key come from the link
     * built in execute.
     */
    public IPage exportList() throws Exception {
        return new ExportExcelQueue(this).export("FrmPartPackingStock", "FrmPartPackingStock.exportList");
    }

    public IPage exportSkuPart() throws Exception {
        return new ExportExcelQueue(this).export("FrmPartPackingStock", "FrmPartPackingStock.exportSkuPart");
    }

    /**
     * Shows in-transit batches 4 to 15 for one part, the columns the main grid leaves out. The
     * site comes from the shared buffer's CWGroup_ value; if that is empty, the first site from
     * getGroups is used.
     */
    public IPage showDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // The part code arrives from the "更多" link. The site is read from the main page's buffer,
        // which is closed right after the read.
        String partCode = getRequest().getParameter("partCode");
        String group = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPackingStock")) {
            group = jspPage.getValue(buff, "CWGroup_");
        }
        DataRow headIn = new DataRow();
        headIn.setValue("PartCode_", partCode);
        // No stored site: use the first site from getGroups; if that list is empty, CWGroup_ stays
        // unset.
        if (Utils.isEmpty(group)) {
            ServiceSign svr1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            DataSet groups = svr1.dataOut();
            if (!groups.eof()) {
                headIn.setValue("CWGroup_", groups.getString("Group_"));
            }
        } else {
            headIn.setValue("CWGroup_", group);
        }

        // headIn carries only PartCode_ and CWGroup_; none of the main page's other filters is
        // sent.
        ServiceSign svr = StockServices.SvrPartPackingStock.search.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        // Skips batches 1 to 3, which the main grid already shows, and draws 4 to 15: twelve
        // batches of four columns each, or 48 columns after the description.
        int maxLength = 15;
        for (int i = 1; i <= maxLength; i++) {
            if (i >= 4) {
                String ahDate = String.format("AHDate%s_", i);
                String wayStock = String.format("WayStock%s_", i);
                String arrivalDate = String.format("ArrivalDate%s_", i);
                String wayStockWarn = String.format("WayStockWarn%s_", i);
                DateField ahDateField = new DateField(grid, Lang.as("调拨日期") + i, ahDate);
                ahDateField.createText((record, html) -> {
                    if (Utils.isEmpty(record.getString(ahDate))) {
                        html.print("");
                    } else {
                        html.println("<span style=\"color:#18de51;font-weight: bold;padding-right:0em\">%s</span>",
                                record.getFastDate(ahDate));
                    }
                });
                new DoubleField(grid, Lang.as("在途库存") + i, wayStock);
                new DateField(grid, Lang.as("到货日期") + i, arrivalDate);
                // The header comes from a translated template whose placeholder takes "<br>", then
                // the batch number is appended. The values use the same rules as the main grid: a
                // blank transfer date prints nothing, and a warning below 10 is red.
                DoubleField wayStockWarnField = new DoubleField(grid, String.format(Lang.as("在途库存%s到货预警"), "<br>") + i, wayStockWarn);
                wayStockWarnField.createText((record, html) -> {
                    if (record.getDouble(wayStockWarn) < 10) {
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                                Utils.formatFloat("#.####", record.getDouble(wayStockWarn)));
                    } else {
                        html.println(Utils.formatFloat("#.####", record.getDouble(wayStockWarn)));
                    }
                });
            }

        }
        return jspPage;
    }

    /**
     * Queues one asynchronous recalculation per site returned by getGroups. Each task carries its
     * site in Group_, and its subject names that site.
     */
    public IPage reset() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPackingStock")) {
            ServiceSign svr1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            // Unlike the pages, a failed site lookup throws instead of rendering a message.
            if (svr1.isFail()) {
                throw new WorkingException(svr1.message());
            }
            DataSet groups = svr1.dataOut();
            while (groups.fetch()) {
	        	AsyncServiceData svr = new AsyncServiceData(this);
				svr.setService(StockServices.SvrTaskPartPackingStock.execute);
				svr.setSubject(String.format(Lang.as("%s-商品备货表重新计算"), groups.getString("Group_")));
				svr.dataIn().head().setValue("Group_", groups.getString("Group_"));
				SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            }
            // The notice goes into the main page's buffer, and the redirect shows it once there.
            // It is written even when there were no sites and nothing was queued.
            buff.setValue("msg", Lang.as("您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
        }
        return new RedirectPage(this, "FrmPartPackingStock");
    }

    /**
     * Opens the column-customising page under the stock menu path. Its owner page,
     * "FrmPartPackingStock", is the key the main grid loads its saved columns from.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("FrmPartPackingStock", Lang.as("商品备货表"));
        page.setOwnerPage("FrmPartPackingStock");
        page.setAction("FrmPartPackingStock.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Lists the transfers due this week. Ticked rows post through form2 to create with tb=AH,
     * which builds a transfer document and comes back here with a notice.
     */
    public IPage ahDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面抬头栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", Lang.as("商品备货表"));
        header.setPageTitle(Lang.as("调拨明细"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询本周内需要生成调拨的明细"));

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all targets the checkboxes named checkBoxName, the same name create
        // reads from the request.
        footer.setCheckAllTargetId("checkBoxName");

        footer.addButton(Lang.as("生成调拨单"), "javascript:appendToAH();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartPackingStock.ahDetail")) {

            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/stock/FrmPartPackingStock.js");

            // 生成调拨时追加的内容
            jspPage.appendContent(html -> {
                html.println("<div id='appendToAH' style='display: none;'>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='SrcWHCode' name='SrcWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("调出仓别："), Lang.as("请选择调出仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode', -1)\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("运输方式："), Lang.as("请选择运输方式"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode', 1)\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='EndWHCode' name='EndWHCode' readonly='readonly' placeholder='%s'",
                        Lang.as("终点仓别："), Lang.as("请选择终点仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('EndWHCode', 3)\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>%s</button>", Lang.as("确认"));
                html.println("</div>");

                html.println("</div>");
            });

            // "group" comes from the footer link on the main page. Without it, the site falls back
            // to the first row of getGroups.
            String group = jspPage.getValue(buff, "group");
            if (Utils.isEmpty(group)) {
                ServiceSign svr1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
                if (svr1.isFail()) {
                    return jspPage.setMessage(svr1.message());
                }
                DataSet groups = svr1.dataOut();
                group = groups.getString("Group_");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.ahDetail");

            StringField fdGroup = new StringField(search, Lang.as("站点"), "CWGroup_");
            fdGroup.setReadonly(true);
            // The site is written into both the form row and the buffer, so the read-only field
            // shows it and later visits to this page reuse it.
            search.current().setValue(fdGroup.getField(), group);
            search.getBuffer().setValue(fdGroup.getField(), group);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range runs from the first day of the month two months back to the last
            // day of this month. Opened in May, it covers March 1 to May 31. required and the
            // yyyy-MM-dd pattern make the browser reject an empty or malformed date.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            new StringField(search, Lang.as("商品查询"), "SearchText_");
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择商品类别"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            new StringField(search, Lang.as("负责人"), "PartType_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // CWGroup_ is set again after copying the form row, so the resolved site always wins
            // over the copied value.
            headIn.setValue("CWGroup_", group);
            // Same class-path split as the main page, read here from the "partClass" field.
            String[] partClass =  fdPartClass.getString().split("->");
            if(partClass.length>0){
                headIn.setValue("Class1_", partClass[0]);
            }
            if(partClass.length>1){
                headIn.setValue("Class2_", partClass[1]);
            }
            if(partClass.length>2){
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = StockServices.SvrPartPackingStock.searchDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The grid sits inside form2, so the ticked checkboxes and the hidden fields post
            // together to create. tb=AH sends create down the transfer branch.
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmPartPackingStock.create");
            form1.setId("form2");
            form1.addHidden("srcWHCode", "");
            form1.addHidden("tarWHCode", "");
            form1.addHidden("endWHCode", "");
            form1.addHidden("tb", TBType.AH.name());

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            // 增加勾选框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                    .setShortName("");
            // The checkbox value is the part code and the transfer quantity joined by a backtick,
            // as in "P1`12.0"; create splits on that backtick. The value is fixed when the page
            // renders, so an edit in the actual-transfer column reaches create only if the page
            // script rewrites the checkbox value.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("PartCode_"), record.getDouble("AHNum"));
            });

            new ItField(grid);
            new StringField(grid, "PartCode_", "PartCode_");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            new DoubleField(grid, Lang.as("深圳仓库存"), "Stock_");
            new DoubleField(grid, Lang.as("工厂库存"), "PurNum_");
            new DoubleField(grid, Lang.as("海外库存"), "OverseaStock_");
            new DoubleField(grid, Lang.as("目标日均"), "DayTarget_");
            new DoubleField(grid, Lang.as("7天日均"), "DayTarget7_");
            new DoubleField(grid, Lang.as("FBA可用库存"), "ConsignAvaiStock_");
            new DoubleField(grid, Lang.as("在途总库存"), "ConsignStock_");
            new DoubleField(grid, Lang.as("FBA可售天数"), "FBASaleDays_").createText((record, html) -> {
                if (record.getDouble("FBASaleDays_") <= 10 || record.getDouble("FBASaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("FBASaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("FBASaleDays_")));
                }
            });
            new DoubleField(grid, Lang.as("总可售天数"), "TSaleDays_").createText((record, html) -> {
                if (record.getDouble("TSaleDays_") <= 10 || record.getDouble("TSaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("TSaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>",
                            Utils.formatFloat("#.####", record.getDouble("TSaleDays_")));
                }
            });
            new DateField(grid, Lang.as("建议发货日期"), "SuggestShipDate_");
            new DoubleField(grid, Lang.as("调拨数量"), "Num_");
            // The only editable column. Edits call the page script's onGridEdit.
            DoubleField col = new DoubleField(grid, Lang.as("实际调拨"), "AHNum");
            col.setReadonly(false);
            col.getEditor().setOnUpdate("onGridEdit()");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.exportDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.ahDetail", "FrmPartPackingStock.exportDetail");
    }

    /**
     * Lists the purchases due this week, grouped by product name. Ticked rows post through form2
     * to create with tb=DA, which builds a purchase document.
     */
    public IPage daDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面抬头栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", Lang.as("商品备货表"));
        header.setPageTitle(Lang.as("采购明细"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询本周内需要生成采购的明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        footer.addButton(Lang.as("生成采购单"), "javascript:appendToDA();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartPackingStock.daDetail")) {

            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/stock/FrmPartPackingStock.js");

            // 生成采购时追加的内容
            jspPage.appendContent(html -> {
                html.println("<div id='appendToDA' style='display: none;'>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='supName' name='supName' readonly='readonly' placeholder='%s'",
                        Lang.as("供应商："), Lang.as("请选择供应商"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                // The dialog is given "supCode,supName". create requires a non-empty supCode,
                // which on this page comes only from form2's hidden supCode field.
                html.println("<a href=\"javascript:showSupDialog('supCode,supName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick=\"submitForm('form2')\">%s</button>", Lang.as("确认"));
                html.println("</div>");

                html.println("</div>");
            });



            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.daDetail");

            new StringField(search, Lang.as("品名搜索"), "Desc_");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range defaults from the start of the month two months back to the end of
            // this month, as on the transfer page.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            new StringField(search, Lang.as("负责人"), "PartType_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Sends the form row straight to the service; this page has no site or class fields.
            ServiceSign svr = StockServices.SvrPartPackingStock.searchDADetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmPartPackingStock.create");
            form1.setId("form2");

            form1.addHidden("supCode", "");
            form1.addHidden("tb", TBType.DA.name());

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            // 增加勾选框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                    .setShortName("");
            // The value is the product name and the purchase quantity joined by a backtick. create
            // puts the first part into Desc_ because tb is DA, so a name containing a backtick
            // would be cut short at that character.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("Desc_"), record.getDouble("DANum"));
            });

            new ItField(grid);
            new StringField(grid, Lang.as("品名"), "Desc_", 5).setShortName("");

            new DoubleField(grid, Lang.as("深圳仓总库存"), "Stock_");
            new DoubleField(grid, Lang.as("工厂总库存"), "PurNum_");
            new DoubleField(grid, Lang.as("海外总库存"), "OverseaStock_");
            new DoubleField(grid, Lang.as("欧洲需求"), "EUShipNum_");
            new DoubleField(grid, Lang.as("美国需求"), "USShipNum_");
            new DoubleField(grid, Lang.as("英国需求"), "GBShipNum_");
            new DoubleField(grid, Lang.as("总需求"), "TotalShipNum_");
            new DoubleField(grid, Lang.as("建议采购"), "Num_");
            DoubleField col = new DoubleField(grid, Lang.as("实际采购"), "DANum");
            col.setReadonly(false);
            col.getEditor().setOnUpdate("onGridEdit()");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.exportDADetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportDADetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.daDetail", "FrmPartPackingStock.exportDADetail");
    }

    /**
     * A read-only list of quantities to move from suppliers, with no checkboxes or submit form.
     * Its filters persist in the page's own buffer, and its export replays the same service call.
     */
    public IPage transferDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面抬头栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", Lang.as("商品备货表"));
        header.setPageTitle(Lang.as("调货明细"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询需要向供应商调货的明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartPackingStock.transferDetail")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.transferDetail");

            new StringField(search, Lang.as("品名搜索"), "Desc_");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range defaults from the start of the month two months back to the end of
            // this month, the same as the other detail pages.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            new StringField(search, Lang.as("负责人"), "PartType_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = StockServices.SvrPartPackingStock.transferDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            new ItField(grid);
            new StringField(grid, Lang.as("品名"), "Desc_", 5).setShortName("");

            new DoubleField(grid, Lang.as("深圳仓总库存"), "Stock_");
            new DoubleField(grid, Lang.as("工厂总库存"), "PurNum_");
            new DoubleField(grid, Lang.as("海外总库存"), "OverseaStock_");
            new DoubleField(grid, Lang.as("欧洲需求"), "EUShipNum_");
            new DoubleField(grid, Lang.as("美国需求"), "USShipNum_");
            new DoubleField(grid, Lang.as("英国需求"), "GBShipNum_");
            new DoubleField(grid, Lang.as("总需求"), "TotalShipNum_");
            new DoubleField(grid, Lang.as("调货数量"), "TransferNum_");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.exportTransferDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportTransferDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.transferDetail", "FrmPartPackingStock.exportTransferDetail");
    }

    /**
     * tb selects both the return page and the buffer the notice is written to; those buffers are
     * the ones daDetail and ahDetail read "msg" from. Any tb other than DA's name is treated as a
     * transfer.
     */
    public IPage create() {
        String tb = getRequest().getParameter("tb");
        String url = tb.equals(TBType.DA.name()) ? "FrmPartPackingStock.daDetail" : "FrmPartPackingStock.ahDetail";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {

            String[] items = getRequest().getParameterValues("checkBoxName");
            // getParameterValues gives null when no checkbox was ticked, so both null and empty
            // redirect back with a prompt and no service call.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要生成的商品明细"));
                return new RedirectPage(this, url);
            }

            boolean isDA = tb.equals(TBType.DA.name());

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TB_", tb);

            // 勾选值格式为：编号或品名`数量
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                if (isDA) {
                    dataIn.setValue("Desc_", arr[0]);
                } else {
                    dataIn.setValue("PartCode_", arr[0]);
                }
                dataIn.setValue("Num_", arr[1]);
            }

            ServiceSign svr;
            // For a purchase, the supplier is checked only after all rows have been parsed. A
            // missing supCode redirects back with a notice and creates nothing.
            if (isDA) {
                String supCode = getRequest().getParameter("supCode");
                if (Utils.isEmpty(supCode)) {
                    buff.setValue("msg", Lang.as("请选择供应商！"));
                    return new RedirectPage(this, url);
                }
                dataIn.head().setValue("SupCode_", supCode);
                svr = StockServices.SvrPartPackingStock.createDA.callLocal(this, dataIn);
            } else {
                // For a transfer, the source and then the target warehouse must be non-empty, and
                // each check has its own notice. endWHCode is passed through without a check.
                String srcWHCode = getRequest().getParameter("srcWHCode");
                if (Utils.isEmpty(srcWHCode)) {
                    buff.setValue("msg", Lang.as("请选择调出仓别！"));
                    return new RedirectPage(this, url);
                }
                String tarWHCode = getRequest().getParameter("tarWHCode");
                if (Utils.isEmpty(tarWHCode)) {
                    buff.setValue("msg", Lang.as("请选择调入仓别！"));
                    return new RedirectPage(this, url);
                }
                String endWHCode = getRequest().getParameter("endWHCode");

                dataIn.head().setValue("SrcWHCode_", srcWHCode);
                dataIn.head().setValue("TarWHCode_", tarWHCode);
                dataIn.head().setValue("EndWHCode_", endWHCode);
                svr = StockServices.SvrPartPackingStock.createAH.callLocal(this, dataIn);
            }

            // On failure the service message is stored; on success the notice holds a link to the
            // new document. With TBNo_ "N1" and a transfer, the link is TFrmTranAH.modify?tbNo=N1.
            // Either way the redirect target shows the notice once.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String tbName = isDA ? TBType.DA.name() : TBType.AH.name();
                buff.setValue("msg",
                        String.format("%s<a href=\"TFrmTran%s.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                                Lang.as("单据生成成功，单号："), tbName, tbNo, tbNo));
            }

            return new RedirectPage(this, url);
        }
    }

    /**
     * Product stock summary, with up to three sites shown side by side. The search runs only when
     * the request has "submit" or "pageno", so the first visit shows just the filters.
     */
    public IPage productVital() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面抬头栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", Lang.as("备货表"));
        header.setPageTitle(Lang.as("产品库存统计"));

        if (getClient().isPhone()) {
            jspPage.setMessage(Lang.as("该菜单暂不支持手机版访问！"));
            return jspPage;
        }

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("产品库存统计"));

        // 数据查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartPackingStock.productVital")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.productVital");

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            search.current().setValue(fdBrand.getField(), "*");

            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            new StringField(search, Lang.as("负责人"), "PartType_");

            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户搜索"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setReadonly(true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {

                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                String[] partClass =  fdPartClass.getString().split("->");
                if(partClass.length>0){
                    headIn.setValue("Class1_", partClass[0]);
                }
                if(partClass.length>1){
                    headIn.setValue("Class2_", partClass[1]);
                }
                if(partClass.length>2){
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = StockServices.SvrPartPackingStock.productSearch.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // The head's "Groups" field lists site names separated by backticks, and only the
                // first three are used. Site i (counting from 0) maps stock to Group{i+1}_,
                // sellable to Group{i+4}_ and daily average to Group{i+7}_. For "A`B", A uses
                // Group1_, Group7_ and Group4_, and B uses Group2_, Group8_ and Group5_.
                String groups = dataOut.head().getString("Groups");
                String[] item = groups.split("`");
                // 最多显示3个站点，每个站点对应库存、日均、可售三列
                for (int i = 0; i < item.length; i++) {
                    if (i == 3) {
                        break;
                    }

                    String group = item[i];
                    String field11 = String.format("Group%s_", i + 1);
                    String field21 = String.format("Group%s_", i + 4);
                    String field31 = String.format("Group%s_", i + 7);

                    DoubleField col2 = new DoubleField(grid, group + Lang.as("库存"), field11);
                    col2.setAlign("center");
                    // The columns appear in the order stock, daily average, sellable, so field31
                    // (i+7) comes before field21 (i+4).
                    DoubleField col3 = new DoubleField(grid, group + Lang.as("日均"), field31);
                    col3.setAlign("center");
                    DoubleField col4 = new DoubleField(grid, group + Lang.as("可售"), field21);
                    col4.setAlign("center");
                }

                {
                    // The export link is added only after a successful query, because it needs
                    // that call's id and export key.
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("导出产品库存统计")).setSite("FrmPartPackingStock.exportProductList");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportProductList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.productVital", "FrmPartPackingStock.exportProductList");
    }

    /**
     * Summarises purchase and stock quantities by product name over a range of months. Like
     * productVital, it queries only on "submit" or "pageno".
     */
    public IPage countPartPurNum() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面抬头栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", Lang.as("备货表"));
        header.setPageTitle(Lang.as("商品采购统计"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按商品品名汇总显示各类数量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartPackingStock.countPartPurNum")) {
            // 数据查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.countPartPurNum");

            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            // Both ends default to the current yyyyMM, so the initial range is this month alone.
            // The pattern accepts exactly six digits.
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());

            StringField fdYMTo = new StringField(search, Lang.as("截止年月"), "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());

            StringField fdSearchText = new StringField(search, Lang.as("品名搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {

                ServiceSign svr = StockServices.SvrPartPackingStock.searchPartPurNum.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, Lang.as("产品名称"), "Desc_", 8);
                new DoubleField(grid, Lang.as("深圳期初"), "InitStock_");
                new DoubleField(grid, Lang.as("工厂库存"), "PurNum_");
                new DoubleField(grid, Lang.as("深圳仓入库"), "InNum_");
                new DoubleField(grid, Lang.as("发欧洲FBA"), "AHNum1");
                new DoubleField(grid, Lang.as("发美国FBA"), "AHNum2");
                new DoubleField(grid, Lang.as("发英国FBA"), "AHNum3");
                new DoubleField(grid, Lang.as("盘点数量"), "AENum");
                new DoubleField(grid, Lang.as("深圳仓库存"), "Stock_");
                new DoubleField(grid, Lang.as("FBA库存"), "ConsignAvaiStock_");
                new DoubleField(grid, Lang.as("海外总库存"), "OverseaStock_");

                {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("导出到Excel")).setSite("FrmPartPackingStock.exportPartPurNum");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }

                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption(Lang.as("数据合计"));
                // 合计
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Stock_", "ConsignAvaiStock_");
                sum.run();
                new StrongItem(section4).setName(Lang.as("深圳仓总库存")).setValue(sum.getDouble("Stock_"));
                new StrongItem(section4).setName(Lang.as("FBA库存"))
                        .setValue(sum.getDouble("ConsignAvaiStock_"));

            }

            String msg = jspPage.getValue(buff, "msg");
            // The notice shows only when it is not the empty string, and it is then cleared so it
            // appears once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportPartPurNum() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.countPartPurNum",
                "FrmPartPackingStock.exportPartPurNum");
    }

    /**
     * Hands every function id to the base class's default dispatch; nothing is handled specially
     * here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
