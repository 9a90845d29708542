/*
 * Supports container-loading planning: it reads per-part shipment plans from the t_part_way_total
 * table and turns them into purchase and transfer suggestions per product description, then
 * creates the purchase or transfer document from the rows the caller sends back. Every public
 * method reads filters from the head of dataIn() and writes rows into dataOut(). The search
 * methods filter by company and warehouse group. The create methods call the trade services that
 * append documents and return the new TBNo_. searchPartPurNum builds a monthly report per
 * description through private helpers that share one MysqlQuery; each helper clears it before use,
 * so their calls must stay sequential.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.stock.forms.TAppTranAH;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;

/**
 * 装柜计划服务类
 */
@Component
@Scope("prototype")
public class SvrPartPackingStock extends CustomService {

    /**
     * Injected rate helper, used only by createDA to get the default currency and to format line
     * amounts when the currency-rate menu is on.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 搜索所有数据
    public boolean search() {
        // CorpNo_ and CWGroup_ are always passed to the query builder; every other filter is added
        // only when the head carries a value for it.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byField("t.CWGroup_", headIn.getString("CWGroup_"));
        if (headIn.hasValue("PartCode_")) {
            f.byField("t.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byField("pi.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against the part code, description and spec together through
            // byLink.
            f.byLink(new String[]{"t.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            // In the format string %% becomes a literal %, so a Desc_ of abc becomes pi.Desc_ like
            // '%abc%' after escapeSqlText has doubled any quotes.
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSqlText(headIn.getString("Spec_"))));
        }
        // The inner join to PartInfo drops any plan row whose part code has no part record.
        f.add("select t.*,pi.Desc_,pi.Spec_ from %s t", "t_part_way_total");
        f.add("inner join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        // Converting to gbk makes Chinese part types, descriptions and specs sort by their GBK
        // encoding rather than by the column collation.
        f.setOrder("order by convert(pi.PartType_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        f.openReadonly();

        dataOut().appendDataSet(f.dataSet());

        // The sort is applied only when Sort is given: DayTarget7_ or FBASaleDays_ sort by that
        // column, descending. Any other value falls back to TSaleDays_, descending.
        if (headIn.hasValue("Sort")) {
            if ("DayTarget7_".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"DayTarget7_ DESC"});
            } else if ("FBASaleDays_".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"FBASaleDays_ DESC"});
            } else {
                dataOut().setSort(new String[]{"TSaleDays_ DESC"});
            }
        }
        return true;
    }

    // 获取各大系列
    public boolean getGroups() {
        // Lists the distinct non-empty warehouse groups of the company. productSearch runs the
        // same query to decide which groups become columns.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct Group_ from %s", "stockcwlist");
        ds.add("where CorpNo_='%s' and ifnull(Group_,'')<>''", this.getCorpNo());
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    // 所有系列采购/调拨明细
    public boolean searchDetail() throws ParseException {
        DataRow headIn = dataIn().head();
        // The From and To dates are turned into plain date strings so they can be placed into the
        // BETWEEN clauses and compared again row by row below.
        String beginDate = headIn.getFastDate("TBDate_From").getDate();
        String endDate = headIn.getFastDate("TBDate_To").getDate();

        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byField("t.CWGroup_", headIn.getString("CWGroup_"));
        // The SQL keeps a row when at least one of its three suggested ship dates falls within
        // From..To, inclusive at both ends.
        f.byParam(String.format("(t.SuggestShipDate1_ between '%s' and '%s') or (t.SuggestShipDate2_ between '%s' and '%s') or (t.SuggestShipDate3_ between '%s' and '%s')", beginDate, endDate, beginDate, endDate, beginDate, endDate));
        if (headIn.hasValue("PartType_")) {
            f.byField("pi.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f.add("select t.*,pi.Desc_,pi.Spec_ from %s t", "t_part_way_total");
        f.add("inner join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");

        DataSet dataOut = f.openReadonly();

        // The SQL only proves that some slot matched, so each slot is tested again. Each source
        // row produces one output row per slot whose date lies in range. For example, with slot 1
        // and slot 3 in range and slot 2 before From, one row yields two output rows.
        while (dataOut.fetch()) {
            if (dataOut.getFastDate("SuggestShipDate1_").compareTo(new Datetime(beginDate)) >= 0 && dataOut.getFastDate("SuggestShipDate1_").compareTo(new Datetime(endDate)) <= 0) {
                dataOut().append();
                // copyRecord copies every column of the plan row. The slot's own date and quantity
                // then overwrite SuggestShipDate_, Num_ and AHNum, so both quantity fields start
                // equal.
                dataOut().copyRecord(dataOut.current());
                dataOut().setValue("SuggestShipDate_", dataOut.getFastDate("SuggestShipDate1_"));
                dataOut().setValue("Num_", dataOut.getDouble("SuggestShipNum1_"));
                dataOut().setValue("AHNum", dataOut.getDouble("SuggestShipNum1_"));
            }
            if (dataOut.getFastDate("SuggestShipDate2_").compareTo(new Datetime(beginDate)) >= 0 && dataOut.getFastDate("SuggestShipDate2_").compareTo(new Datetime(endDate)) <= 0) {
                dataOut().append();
                dataOut().copyRecord(dataOut.current());
                dataOut().setValue("SuggestShipDate_", dataOut.getFastDate("SuggestShipDate2_"));
                dataOut().setValue("Num_", dataOut.getDouble("SuggestShipNum2_"));
                dataOut().setValue("AHNum", dataOut.getDouble("SuggestShipNum2_"));
            }
            if (dataOut.getFastDate("SuggestShipDate3_").compareTo(new Datetime(beginDate)) >= 0 && dataOut.getFastDate("SuggestShipDate3_").compareTo(new Datetime(endDate)) <= 0) {
                dataOut().append();
                dataOut().copyRecord(dataOut.current());
                dataOut().setValue("SuggestShipDate_", dataOut.getFastDate("SuggestShipDate3_"));
                dataOut().setValue("Num_", dataOut.getDouble("SuggestShipNum3_"));
                dataOut().setValue("AHNum", dataOut.getDouble("SuggestShipNum3_"));
            }
        }
        return true;
    }

    // 采购明细
    public boolean searchDADetail() throws ParseException {
        DataRow headIn = dataIn().head();
        String beginDate = headIn.getFastDate("TBDate_From").getDate();
        String endDate = headIn.getFastDate("TBDate_To").getDate();
        // The To date is pushed 40 days later for the SQL prefilter only, because the aggregate
        // windows below are shifted by each part's PurFrontDay_. The prefilter therefore reaches
        // ship dates up to 40 days past To.
        String endDateParam = headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 40).getDate();

        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byParam(String.format("(t.SuggestShipDate1_ between '%s' and '%s') or (t.SuggestShipDate2_ between '%s' and '%s') or (t.SuggestShipDate3_ between '%s' and '%s')", beginDate, endDateParam, beginDate, endDateParam, beginDate, endDateParam));
        if (headIn.hasValue("PartType_")) {
            f.byField("p.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("p.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_"))));
        }

        f.add("select p.Desc_,s.WarnNum_,s.MaxStock_,s.PurNum_,");
        // Each sum counts a slot's quantity only when the row's group matches and that slot's date
        // lies in From..To shifted by PurFrontDay_. For example, with PurFrontDay_ 30 the window
        // runs from From+30 to To+30. The 欧洲, 英国 and 美国 groups times three slots give the nine EU,
        // GB and US columns.
        f.add("sum(case when (t.CWGroup_='欧洲' and t.SuggestShipDate1_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum1_ else 0 end) as EUShipNum1_,", endDate);
        f.add("sum(case when (t.CWGroup_='欧洲' and t.SuggestShipDate2_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum2_ else 0 end) as EUShipNum2_,", endDate);
        f.add("sum(case when (t.CWGroup_='欧洲' and t.SuggestShipDate3_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum3_ else 0 end) as EUShipNum3_,", endDate);
        f.add("sum(case when (t.CWGroup_='英国' and t.SuggestShipDate1_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum1_ else 0 end) as GBShipNum1_,", endDate);
        f.add("sum(case when (t.CWGroup_='英国' and t.SuggestShipDate2_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum2_ else 0 end) as GBShipNum2_,", endDate);
        f.add("sum(case when (t.CWGroup_='英国' and t.SuggestShipDate3_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum3_ else 0 end) as GBShipNum3_,", endDate);
        f.add("sum(case when (t.CWGroup_='美国' and t.SuggestShipDate1_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum1_ else 0 end) as USShipNum1_,", endDate);
        f.add("sum(case when (t.CWGroup_='美国' and t.SuggestShipDate2_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum2_ else 0 end) as USShipNum2_,", endDate);
        f.add("sum(case when (t.CWGroup_='美国' and t.SuggestShipDate3_ between date_add('%s', interval p.PurFrontDay_ day)", beginDate);
        f.add("and date_add('%s', interval p.PurFrontDay_ day)) then t.SuggestShipNum3_ else 0 end) as USShipNum3_,", endDate);
        // OverseaStock_ adds up every joined row. Stock_ uses sum(distinct), so equal stock values
        // among a description's rows are added only once.
        f.add("sum(t.OverseaStock_) as OverseaStock_,sum(distinct t.Stock_) as Stock_");
        f.add("from %s t", "t_part_way_total");
        f.add("inner join %s p on p.CorpNo_=t.CorpNo_ and p.Code_=t.PartCode_", "PartInfo");
        // The derived table s totals WarnNum_, MaxStock_ and PurNum_ from PartStock per
        // description, for parts with Used_ below 2. It is joined back on the description, so
        // these figures describe all parts that share the description.
        f.add("inner join(select p.CorpNo_,p.Desc_,sum(ps.WarnNum_) as WarnNum_,sum(ps.MaxStock_) as MaxStock_,");
        f.add("sum(ps.PurNum_) as PurNum_ from %s p", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.Code_", "PartStock");
        f.add("where p.CorpNo_='%s' and p.Used_<2 group by p.Desc_)s on s.CorpNo_=p.CorpNo_ and s.Desc_=p.Desc_", this.getCorpNo());
        // The GROUP BY is passed through setOrderText so it follows the WHERE clause built from
        // the by* filters, giving one row per description.
        f.setOrderText("group by p.Desc_");
        f.openReadonly();

        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            double euShipNum = 0, gbShipNum = 0, usShipNum = 0;
            // Slots 1 to 3 are added per region, then the three regions together give
            // TotalShipNum_.
            for (int i = 1; i <= 3; i++) {
                euShipNum += dataOut().getDouble(String.format("EUShipNum%s_", i));
                gbShipNum += dataOut().getDouble(String.format("GBShipNum%s_", i));
                usShipNum += dataOut().getDouble(String.format("USShipNum%s_", i));
            }
            dataOut().setValue("EUShipNum_", euShipNum);
            dataOut().setValue("GBShipNum_", gbShipNum);
            dataOut().setValue("USShipNum_", usShipNum);
            dataOut().setValue("TotalShipNum_", euShipNum + gbShipNum + usShipNum);
            // num1 is what is on hand or on order (local stock, overseas stock and purchase
            // quantity). num2 is what is needed (warning stock plus planned shipments).
            double num1 = (dataOut().getDouble("Stock_") + dataOut().getDouble("OverseaStock_") + dataOut().getDouble("PurNum_"));
            double num2 = (dataOut().getDouble("WarnNum_") + dataOut().getDouble("TotalShipNum_"));
            double num = num1 - num2;

            // Example: stock 100, overseas 50 and on order 20 give 170; warning 80 and shipments
            // 150 give 230; num is -60. With MaxStock_ 300 the suggestion is (300-80)+60 = 280,
            // written to both Num_ and DANum.
            if (num < 0) {
                // 库存+采购<保证期库存+销售数量
                double num3 = (dataOut().getDouble("MaxStock_") - dataOut().getDouble("WarnNum_")) - num;
                dataOut().setValue("Num_", num3);
                dataOut().setValue("DANum", num3);
            } else {
                // 库存+采购>=保证期库存+销售数量
                dataOut().delete();
            }
        }
        return true;
    }

    // 调拨明细
    public boolean transferDetail() throws ParseException {
        // Same shape as searchDADetail but with no warehouse-group filter and a fixed 7-day
        // offset. The SQL prefilter uses the unshifted From..To, while the sums count slots dated
        // in From+7..To+7.
        DataRow headIn = dataIn().head();
        String beginDate = headIn.getFastDate("TBDate_From").getDate();
        String endDate = headIn.getFastDate("TBDate_To").getDate();

        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byParam(String.format("(t.SuggestShipDate1_ between '%s' and '%s') or (t.SuggestShipDate2_ between '%s' and '%s') or (t.SuggestShipDate3_ between '%s' and '%s')", beginDate, endDate, beginDate, endDate, beginDate, endDate));
        if (headIn.hasValue("PartType_")) {
            f.byField("p.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("p.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_"))));
        }

        f.add("select p.Desc_,");
        // Every sum window is the requested range moved 7 days later.
        f.add("sum(case when (t.CWGroup_='欧洲' and t.SuggestShipDate1_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum1_ else 0 end) as EUShipNum1_,", endDate);
        f.add("sum(case when (t.CWGroup_='欧洲' and t.SuggestShipDate2_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum2_ else 0 end) as EUShipNum2_,", endDate);
        f.add("sum(case when (t.CWGroup_='欧洲' and t.SuggestShipDate3_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum3_ else 0 end) as EUShipNum3_,", endDate);
        f.add("sum(case when (t.CWGroup_='英国' and t.SuggestShipDate1_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum1_ else 0 end) as GBShipNum1_,", endDate);
        f.add("sum(case when (t.CWGroup_='英国' and t.SuggestShipDate2_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum2_ else 0 end) as GBShipNum2_,", endDate);
        f.add("sum(case when (t.CWGroup_='英国' and t.SuggestShipDate3_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum3_ else 0 end) as GBShipNum3_,", endDate);
        f.add("sum(case when (t.CWGroup_='美国' and t.SuggestShipDate1_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum1_ else 0 end) as USShipNum1_,", endDate);
        f.add("sum(case when (t.CWGroup_='美国' and t.SuggestShipDate2_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum2_ else 0 end) as USShipNum2_,", endDate);
        f.add("sum(case when (t.CWGroup_='美国' and t.SuggestShipDate3_ between date_add('%s', interval 7 day)", beginDate);
        f.add("and date_add('%s', interval 7 day)) then t.SuggestShipNum3_ else 0 end) as USShipNum3_,", endDate);
        f.add("sum(t.OverseaStock_) as OverseaStock_,sum(distinct t.Stock_) as Stock_,s.PurNum_");
        f.add("from %s t", "t_part_way_total");
        f.add("inner join %s p on p.CorpNo_=t.CorpNo_ and p.Code_=t.PartCode_", "PartInfo");
        f.add("inner join(select p.CorpNo_,p.Desc_,sum(ps.PurNum_) as PurNum_ from %s p", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.Code_", "PartStock");
        f.add("where p.CorpNo_='%s' and p.Used_<2 group by p.Desc_)s on s.CorpNo_=p.CorpNo_ and s.Desc_=p.Desc_", this.getCorpNo());
        f.setOrderText("group by p.Desc_");
        f.openReadonly();

        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            double euShipNum = 0, gbShipNum = 0, usShipNum = 0;
            for (int i = 1; i <= 3; i++) {
                euShipNum += dataOut().getDouble(String.format("EUShipNum%s_", i));
                gbShipNum += dataOut().getDouble(String.format("GBShipNum%s_", i));
                usShipNum += dataOut().getDouble(String.format("USShipNum%s_", i));
            }
            dataOut().setValue("EUShipNum_", euShipNum);
            dataOut().setValue("GBShipNum_", gbShipNum);
            dataOut().setValue("USShipNum_", usShipNum);
            dataOut().setValue("TotalShipNum_", euShipNum + gbShipNum + usShipNum);
            // TransferNum_ is planned shipments minus local and overseas stock. For example,
            // 120-30-40 = 50 is kept; any result of 0 or below removes the description.
            dataOut().setValue("TransferNum_", dataOut().getDouble("TotalShipNum_") - dataOut().getDouble("Stock_") - dataOut().getDouble("OverseaStock_"));

            if (dataOut().getDouble("TransferNum_") <= 0) {
                dataOut().delete();
            }
        }
        return true;
    }

    /**
     * 创建采购单
     */
    public boolean createDA() throws DataException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        // stopRun throws with the message when its condition is true, so a blank supplier code
        // stops the method before anything is read.
        DataValidateException.stopRun(Lang.as("供应商代码为空，无法创建采购单"), Utils.isEmpty(supCode));

        DataSet dataIn = dataIn();
        // A detail set with no rows is rejected before any header is built.
        DataValidateException.stopRun(Lang.as("传入商品明细为空，无法创建采购单"), dataIn.eof());

        // 是否启用币别汇率菜单，启用时采购币别取供应商币别
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 生成采购单参数
        DataSet dataSet = new DataSet();
        DataRow head = dataSet.head();
        head.setValue("WHCode_", DefaultCWCode.getString(this));
        head.setValue("RecCode_", supCode);
        head.setValue("SupCode_", supCode);
        head.setValue("PayType_", 1);
        // When the FrmCurrencyRate menu is on, the currency comes from the supplier record, and
        // SupNotFindException is raised if the supplier is missing. Otherwise the default currency
        // is used.
        if (isOrderMenu) {
            var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            head.setValue("Currency_", supInfo.getCurrency_());
        } else {
            head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        // ExRate_ is the newest rate stored for the chosen currency, or 1.0 when that currency has
        // no CurrencyHeadEntity row.
        head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_)
                .orElse(1.0));
        // Fixed header values: no tax, status 0, the current user as salesperson, today's date,
        // and not final, not a return and not a make-to order.
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("TBDate_", new FastDate());
        head.setValue("Final_", false);
        head.setValue("IsReturn_", false);
        head.setValue("MakeToDA_", false);

        // The chosen and default currencies are compared on every line to pick the pricing path
        // below.
        String currency = head.getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);

        // 获取商品信息
        MysqlQuery ds = new MysqlQuery(this);
        // The first pass fills each input row with part data and hands each part code to
        // price.prepare before any price is read in the second pass. ds is reused by every
        // getPartByDesc call.
        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        dataIn.forEach(row -> {
            String desc1 = row.getString("Desc_");
            // The part is found by description alone. Part code, spec, units, warehouse, box rate
            // and InUP_ are copied onto the input row for the second pass.
            DataRow record = getPartByDesc(ds, desc1);
            price.prepare(record.getString("PartCode_"));
            row.copyValues(record, "PartCode_", "Spec_", "BoxUnit_", "CWCode_", "Unit_", "BoxNum_", "InUP_");
        });

        // The cursor is rewound so the following fetch loop walks the input rows again.
        dataIn.first();
        while (dataIn.fetch()) {
            String desc = dataIn.getString("Desc_");
            String partCode = dataIn.getString("PartCode_");
            double num = dataIn.getDouble("Num_");

            // Each input row becomes its own order line; rows are not merged by part code. GoodUP_
            // starts as the part's InUP_.
            dataSet.append();
            dataSet.setValue("PartCode_", dataIn.getString("PartCode_"));
            dataSet.setValue("Desc_", desc);
            dataSet.setValue("Spec_", dataIn.getString("Spec_"));
            dataSet.setValue("Unit_", dataIn.getString("Unit_"));
            dataSet.setValue("Unit1_", dataIn.getString("BoxUnit_"));
            dataSet.setValue("CWCode_", dataIn.getString("CWCode_"));
            dataSet.setValue("Rate1_", dataIn.getDouble("BoxNum_"));
            dataSet.setValue("GoodUP_", dataIn.getDouble("InUP_"));
            // A foreign currency with the menu on needs a supplier quote in that currency. A price
            // of 0 means none was found, and the whole order fails with a message naming the part
            // and currency.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                if (oriUP != 0) {
                    dataSet.setValue("GoodUP_", oriUP);
                    dataSet.setValue("OriUP_", oriUP);
                    dataSet.setValue("Discount_", 1);
                } else {
                    throw new DataValidateException(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                            dataSet.getString("Desc_") + "," + dataSet.getString("Spec_"), partCode, currency));
                }
            } else {
                // Otherwise the price falls back through orGetCDPrice for this quantity, then the
                // base price, then the part's InUP_.
                dataSet.setValue("OriUP_", price.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(dataIn.getDouble("InUP_")));
            }
            dataSet.setValue("Num_", num);
            // OriAmount_ is OriUP_ times Num_, for example 2.5 x 40 = 100. It is passed through
            // formatAmount for the currency only when the menu is on.
            if (isOrderMenu) {
                dataSet.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_")));
            } else {
                dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
            }
            // Num1_ is the count of boxes, for example 120/24 = 5. A box rate of 0 gives 0 instead
            // of dividing by zero.
            if (dataSet.getDouble("Rate1_") != 0) {
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            } else {
                dataSet.setValue("Num1_", 0);
            }
        }
        // The order is appended through a local call to TAppTranDA. getHeadOutElseThrow throws
        // when the call reports failure; otherwise the new TBNo_ is returned in the output head.
        String tbNo = TradeServices.TAppTranDA.append.callLocal(this, dataSet)
                .getHeadOutElseThrow()
                .getString("TBNo_");
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Reuses the caller's query: clear drops the previous SQL and setMaximum(1) keeps at most one
     * row. There is no ORDER BY, so when several parts share a description this query does not fix
     * which one comes back.
     */
    private DataRow getPartByDesc(MysqlQuery ds, String desc) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select Code_ as PartCode_,Spec_,Unit_,BoxUnit_,CWCode_,BoxNum_,InUP_ from %s", "PartInfo");
        ds.add("where CorpNo_='%s' and Desc_='%s'", this.getCorpNo(), escapeSqlText(desc));
        ds.openReadonly();
        return ds.current();
    }

    /**
     * null passes through unchanged. Backslashes are doubled first and then single quotes, so a\'b
     * becomes a\\''b and stays inside a quoted SQL literal.
     */
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 创建调拨单
     */
    public boolean createAH() throws PartNotFindException, TBNoNotFindException, DataException {

        // 单头信息
        DataRow headIn = dataIn().head();
        // The source and target warehouses are required. EndWHCode_ is optional and is passed
        // through as given.
        String srcWHCode = headIn.getString("SrcWHCode_");
        DataValidateException.stopRun(Lang.as("调出仓为空，无法创建调拨单"), Utils.isEmpty(srcWHCode));
        String tarWHCode = headIn.getString("TarWHCode_");
        DataValidateException.stopRun(Lang.as("调入仓为空，无法创建调拨单"), Utils.isEmpty(tarWHCode));
        String endWHCode = headIn.getString("EndWHCode_");

        // 分组合计
        DataRow head = new DataRow();
        head.setValue("Status_", 0);
        head.setValue("SrcWHCode_", srcWHCode);
        head.setValue("TarWHCode_", tarWHCode);
        head.setValue("EndWHCode_", endWHCode);
        head.setValue("Final_", false);
        head.setValue("TBDate_", new FastDate());

        // 明细数据
        DataSet dataIn = dataIn();
        DataValidateException.stopRun(Lang.as("传入商品明细为空，无法创建采购单"), dataIn.eof());
        DataSet dataSet = new DataSet();
        GetPartInfo part = new GetPartInfo(this);
        // Input rows are merged by part code: a repeated code adds its Num_ to the existing line,
        // so 10 and 15 become one line of 25. A new line takes It_ from its record number, part
        // details from GetPartInfo, and Stock_ from the source warehouse at creation time.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            PartinfoEntity record = part.lookup(partCode);
            double num = dataIn.getDouble("Num_");

            if (dataSet.locate("PartCode_", partCode)) {
                dataSet.setValue("Num_", dataSet.getDouble("Num_") + num);
            } else {
                dataSet.append();
                dataSet.setValue("CorpNo_", this.getCorpNo());
                dataSet.setValue("PartCode_", partCode);
                dataSet.setValue("It_", dataSet.recNo());
                dataSet.setValue("Desc_", record.getDesc_());
                dataSet.setValue("Spec_", record.getSpec_());
                dataSet.setValue("Unit_", record.getUnit_());
                dataSet.setValue("Unit1_", record.getBoxUnit_());
                dataSet.setValue("Rate1_", record.getBoxNum_());
                dataSet.setValue("SrcCWCode_", srcWHCode);
                dataSet.setValue("TarCWCode_", tarWHCode);
                dataSet.setValue("Remark_", "");
                dataSet.setValue("Final_", false);
                dataSet.setValue("Num_", num);

                dataSet.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, srcWHCode));
            }
            // A box rate of 0 becomes 1 so Num1_ never divides by zero. Num1_ is recomputed after
            // every merge, so it always follows the merged Num_.
            if (dataSet.getDouble("Rate1_") == 0) {
                dataSet.setValue("Rate1_", 1);
            }
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
        }

        // 创建调拨单
        TAppTranAH tranAH = Application.getBean(this, TAppTranAH.class);
        tranAH.dataIn().head().copyValues(head);
        tranAH.dataIn().appendDataSet(dataSet);
        tranAH.append();
        String tbNo = tranAH.dataOut().head().getString("TBNo_");
        dataOut().head().setValue("TBNo_", tbNo);

        return true;
    }

    // 获取装柜计划货品信息，获取指定客户下有的参数，自动分成各种天数
    public boolean productSearch() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // A customer is required because the query and the one-row-per-part output below both
        // assume a single customer.
        DataValidateException.stopRun(Lang.as("客户不能为空"), !headIn.hasValue("CusCode_"));

        BuildQuery f = new BuildQuery(this);
        f.byField("ps.CorpNo_", this.getCorpNo());
        f.byField("ps.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byField("pi.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ps.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSqlText(headIn.getString("Spec_"))));
        }
        // Only stock held in warehouses that belong to a non-empty group is considered.
        f.byParam("ifnull(s.Group_,'')<>''");
        // Stock is summed per customer, part and group. The left join keeps parts that have no day
        // target for that group.
        f.add("select ps.PartCode_,ps.CWCode_,ps.CusCode_,sum(ps.Stock_) as Number,pi.Desc_,pi.Spec_,pi.Unit_,s.Group_");
        f.add(",t.DayTarget_ from %s ps", "t_part_way_stock");
        f.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.PartCode_", "PartInfo");
        f.add("inner join %s s on ps.CorpNo_=s.CorpNo_ and ps.CWCode_=s.CWCode_", "stockcwlist");
        f.add("left join %s t on ps.CorpNo_=t.CorpNo_ and ps.PartCode_=t.PartCode_ and t.CWGroup_=s.Group_", "t_part_day_target");
        f.setOrderText("group by ps.CusCode_,ps.PartCode_,s.Group_");

        DataSet data = f.openReadonly();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct Group_ from %s", "stockcwlist");
        ds.add("where CorpNo_='%s' and ifnull(Group_,'')<>''", this.getCorpNo());
        ds.openReadonly();

        Map<String, String> map1 = new HashMap<>();
        Map<String, String> map2 = new HashMap<>();
        Map<String, String> map3 = new HashMap<>();
        StringBuilder str = new StringBuilder();
        // recNo is 1-based, and only the first three groups are mapped. The group at position n
        // gets Group{n}_ for stock, Group{n+3}_ for sale days and Group{n+6}_ for day target; the
        // second group, for example, fills Group2_, Group5_ and Group8_. Group names are also
        // joined with a backtick for the Groups header.
        while (ds.fetch()) {
            if (ds.recNo() > 3) {
                break;
            }
            map1.put(ds.getString("Group_"), String.format("Group%s_", ds.recNo()));
            map2.put(ds.getString("Group_"), String.format("Group%s_", ds.recNo() + 3));
            map3.put(ds.getString("Group_"), String.format("Group%s_", ds.recNo() + 6));
            str.append(ds.getString("Group_")).append("`");
        }

        DataSet dataOut = dataOut();
        while (data.fetch()) {
            String group1 = map1.get(data.getString("Group_"));
            String group2 = map2.get(data.getString("Group_"));
            String group3 = map3.get(data.getString("Group_"));
            // Rows whose group is not among the mapped ones are skipped.
            if (Utils.isEmpty(group1)) {
                continue;
            }

            // Sale days are stock divided by the daily target and rounded to a whole number, for
            // example 47/10 = 4.7 becomes 5. A zero target leaves 0.
            double number = data.getDouble("Number");
            double dayTarget = data.getDouble("DayTarget_");
            int saleDay = 0;
            if (dayTarget != 0) {
                saleDay = (int) Utils.roundTo(number / dayTarget, 0);
            }

            // Output has one row per part code, which is enough because the customer is fixed by
            // the filter. The first group row appends and copies the identity columns; later
            // groups only fill their own three columns.
            if (!dataOut.locate("PartCode_", data.getString("PartCode_"))) {
                dataOut.append();
                dataOut.copyRecord(data.current(), "PartCode_", "CusCode_", "Desc_", "Spec_", "Unit_");
            }
            dataOut.setValue(group1, number);
            dataOut.setValue(group2, saleDay);
            dataOut.setValue(group3, dayTarget);
        }
        // 去掉末尾的分隔符，没有系列时为空
        dataOut.head().setValue("Groups", str.length() > 0 ? str.substring(0, str.length() - 1) : "");

        return true;
    }

    // 探测所有的SKU的货品信息
    public boolean findAllSkuProduct() {
        // Returns every SKU row of the company with its part description and spec. The inner join
        // drops SKUs whose part code has no PartInfo record.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sp.*,pi.Desc_,pi.Spec_ from %s sp", "t_part_way_sku");
        ds.add("inner join %s pi on sp.CorpNo_=pi.CorpNo_ and sp.PartCode_=pi.Code_", "PartInfo");
        ds.add("where sp.CorpNo_='%s'", this.getCorpNo());
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    public boolean searchPartPurNum() throws ParseException {
        DataRow headIn = dataIn().head();
        String ymFrom = headIn.getString("YMFrom");
        // The From month is read as a date for the start of the range; the To month is moved to
        // its month end, so the range covers both whole months.
        String dateFrom = new Datetime(ymFrom).getDate();
        String ymTo = headIn.getString("YMTo");
        String dateTo = new Datetime(ymTo).toMonthEof().getDate();

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // The Used_ and UPControl_ conditions are repeated in every helper, so the per-description
        // totals all cover the same set of parts.
        f.byParam("pi.Used_<2 and pi.UPControl_>-1");
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Desc_"}, headIn.getString("SearchText_"));
        }

        // ConsignAvaiStock_ sums stock from t_part_way_stock through a left join, so parts without
        // rows still appear. PurNum_ counts purchase quantity only for parts whose CWCode_ is 深圳仓.
        f.add("select pi.Desc_,sum(ts.Stock_) as ConsignAvaiStock_,");
        f.add("sum(case when pi.CWCode_='深圳仓' then ps.PurNum_ else 0 end) as PurNum_,");
        f.add("(case when right(pi.spec_,2)='EU' then pi.Code_ when right(pi.spec_,2)='US' then pi.Code_ else pi.Code_ end) as Code_");
        f.add("from %s pi", "PartInfo");
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        f.add("left join %s ts on ts.CorpNo_=pi.CorpNo_ and ts.PartCode_=pi.Code_", "t_part_way_stock");
        f.setOrderText("group by pi.Desc_");
        f.openReadonly();
        DataSet data = f.dataSet();
        // One query object serves every helper in the loop. Each helper clears it and reads its
        // own result before returning, so calls must not overlap.
        MysqlQuery ds = new MysqlQuery(this);
        while (data.fetch()) {
            dataOut().append();
            dataOut().setValue("Code_", data.getString("Code_"));
            dataOut().setValue("Desc_", data.getString("Desc_"));
            dataOut().setValue("PurNum_", data.getDouble("PurNum_"));
            dataOut().setValue("ConsignAvaiStock_", data.getDouble("ConsignAvaiStock_"));
            // Opening stock comes from the YMFrom month's InitStock_ and closing stock from the
            // YMTo month's Stock_, both at the translated 深圳仓 warehouse name, so a row runs from
            // opening to closing stock.
            dataOut().setValue("InitStock_", getStock(ds, ymFrom, Lang.as("深圳仓"), dataOut().getString("Desc_"), "InitStock_"));
            dataOut().setValue("OverseaStock_", getOverseaStock(ds, dataOut().getString("Desc_")));
            dataOut().setValue("InNum_", getInNum(ds, dateFrom, dateTo, Lang.as("深圳仓"), dataOut().getString("Desc_")));
            // getAHNum writes AHNum1, AHNum2 and AHNum3 straight into the current output row
            // instead of returning a value.
            getAHNum(ds, dateFrom, dateTo, dataOut().getString("Desc_"), dataOut());
            dataOut().setValue("AENum", getAENum(ds, dateFrom, dateTo, dataOut().getString("Desc_")));
            dataOut().setValue("Stock_", getStock(ds, ymTo, Lang.as("深圳仓"), dataOut().getString("Desc_"), "Stock_"));
        }
        return true;
    }

    /**
     * Sums stock in every warehouse whose code contains 海外仓, for the current year-month rather
     * than the requested range. YM_ is compared as an unquoted number.
     */
    private double getOverseaStock(MysqlQuery ds, String desc) {
        ds.clear();
        ds.add("select sum(sn.Stock_) as Stock_ from %s sn", "StockNum");
        ds.add("inner join %s p on p.CorpNo_=sn.CorpNo_ and p.Code_=sn.PartCode_", "PartInfo");
        ds.add("where sn.CorpNo_='%s' and sn.YM_=%s and sn.CWCode_ like '%%海外仓%%'", this.getCorpNo(), new Datetime().getYearMonth());
        ds.add("and p.Desc_='%s' and p.Used_<2 and p.UPControl_>-1", escapeSqlText(desc));
        ds.openReadonly();
        return ds.getDouble("Stock_");
    }

    /**
     * The field name serves as both the summed column and its alias, so getDouble reads the result
     * under the same name. Callers pass YMFrom with InitStock_ and YMTo with Stock_.
     */
    private double getStock(MysqlQuery ds, String ymFrom, String cwCode, String desc, String field) {
        ds.clear();
        ds.add("select sum(sn.%s) as %s from %s sn", field, field, "StockNum");
        ds.add("inner join %s p on p.CorpNo_=sn.CorpNo_ and p.Code_=sn.PartCode_", "PartInfo");
        ds.add("where sn.CorpNo_='%s' and sn.YM_=%s and sn.CWCode_='%s'", this.getCorpNo(), ymFrom, cwCode);
        ds.add("and p.Desc_='%s' and p.Used_<2 and p.UPControl_>-1", escapeSqlText(desc));
        ds.openReadonly();
        return ds.getDouble(field);
    }

    /**
     * Sums the final lines of AB-type documents dated in the range whose line warehouse is the
     * given one and whose part has the given description.
     */
    private double getInNum(MysqlQuery ds, String dateFrom, String dateTo, String cwCode, String desc) {
        ds.clear();
        ds.add("select sum(b.Num_) as Num_ from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='%s'", this.getCorpNo(), dateFrom, dateTo, TBType.AB.name());
        ds.add("and b.CWCode_='%s' and p.Desc_='%s' and p.Used_<2 and p.UPControl_>-1 and b.Final_=1", cwCode, escapeSqlText(desc));
        ds.openReadonly();
        return ds.getDouble("Num_");
    }

    /**
     * Sums the final lines of AH-type documents in the range, split by the header's EndWHCode_: EU
     * goes to AHNum1, US to AHNum2 and GB to AHNum3. Lines with any other end warehouse are not
     * counted.
     */
    private void getAHNum(MysqlQuery ds, String dateFrom, String dateTo, String desc, DataSet dataOut) {
        ds.clear();
        ds.add("select sum(case when h.EndWHCode_='EU' then b.Num_ else 0 end) as AHNum1,");
        ds.add("sum(case when h.EndWHCode_='US' then b.Num_ else 0 end) as AHNum2,");
        ds.add("sum(case when h.EndWHCode_='GB' then b.Num_ else 0 end) as AHNum3");
        ds.add("from %s h", "TranB3H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB3B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='%s'", this.getCorpNo(), dateFrom, dateTo, TBType.AH.name());
        ds.add("and p.Desc_='%s' and p.Used_<2 and p.UPControl_>-1 and b.Final_=1", escapeSqlText(desc));
        ds.openReadonly();
        dataOut.setValue("AHNum1", ds.getDouble("AHNum1"));
        dataOut.setValue("AHNum2", ds.getDouble("AHNum2"));
        dataOut.setValue("AHNum3", ds.getDouble("AHNum3"));
    }

    /**
     * Sums the final lines of AE-type documents dated in the range for parts with the given
     * description.
     */
    private double getAENum(MysqlQuery ds, String dateFrom, String dateTo, String desc) {
        ds.clear();
        ds.add("select sum(b.Num_) as Num_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='%s'", this.getCorpNo(), dateFrom, dateTo, TBType.AE.name());
        ds.add("and p.Desc_='%s' and p.Used_<2 and p.UPControl_>-1 and b.Final_=1", escapeSqlText(desc));
        ds.openReadonly();
        return ds.getDouble("Num_");
    }
}
