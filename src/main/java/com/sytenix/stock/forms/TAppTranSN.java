/*
 * Serves packing-list screens: each list is a ScanBCT head with boxes in ScanBCH and scanned lines
 * in ScanBCB, and it is tied to final stock-prep orders (TranB1H heads, TranB1B lines) through
 * their SBNo_ column. Query methods build SQL from the dataIn head, add customer short names from
 * a BatchCache and user names from UserList, and write rows to dataOut. Write methods run inside a
 * Transaction: they create a list head, link or unlink prep orders, void a list, change prep line
 * quantities, and bulk-set carrier data. A quantity change feeds stock and MRP records into an
 * UpdateManager, which runs before commit. Plugin interfaces can replace the default where-clauses
 * and queries of some searches.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableNotODToBC;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.ScanbctEntity;

/**
 * Prototype-scoped Spring bean, so each lookup gets a fresh instance and the order-line buffer
 * fields below start empty.
 */
@Component
@Scope("prototype")
public class TAppTranSN extends CustomService {

    /**
     * OrdB lines of the order last read by UpdateOrdFinishNum. It is created on first use and
     * reused while calls name the same order, so posted edits stay visible to later calls in the
     * same save.
     */
    private MysqlQuery buff_cdsOrd;
    /**
     * Order number whose lines are held in buff_cdsOrd. It is set to empty when the buffer is
     * created, so the first call always loads.
     */
    private String buff_OrdNo;
    /**
     * Turns user codes (sales, applicant, updater) into display names for the search results.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds one output row per matching ScanBCT list. Each row gets the joined prep-order numbers
     * and amount, customer delivery data, first and last box scan times, box counts per warehouse
     * prefix, total weight, box remarks and the boxes marked for label lists. Besides the batch
     * query for prep orders, it runs several queries for every list row.
     */
    public boolean SchTranSN_search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        // If any plugin is registered, plugins supply both the extra where-conditions and the
        // prep-order aggregate query, and the built-in versions are skipped entirely.
        List<Plugin_TAppTranSN_SchTranSN_search> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranSN_SchTranSN_search.class);

        f.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("b.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ScanStatus_"))
            f.byField("b.ScanStatus_", headIn.getInt("ScanStatus_"));
        // The upper bound is moved forward one day so rows from anywhere in the To day are
        // included. For example, From day D and To day E become a between of D and E+1.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("b.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));

        if (pluginsList.isEmpty()) {
            // Each exists-condition keeps only lists that have a final prep order linked through
            // SBNo_ with the given warehouse, prep number or manage number. Input values pass
            // through Utils.safeString before being placed in the SQL text.
            if (headIn.hasValue("WHCode_"))
                f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and SBNo_=b.TBNo_ and Final_=1 and WHCode_='%s')",
                        "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("WHCode_"))));
            if (headIn.hasValue("BCNo_"))
                f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and SBNo_=b.TBNo_ and Final_=1 and TBNo_='%s')",
                        "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("BCNo_"))));
            if (headIn.hasValue("ManageNo_"))
                f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and SBNo_=b.TBNo_ and Final_=1 and ManageNo_='%s')",
                        "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("ManageNo_"))));
        } else {
            pluginsList.forEach(plugin -> plugin.SchTranSN_search_buildWhere(this, f, headIn));
        }

        {
            // When the user option to hide history is on, it fills day with a count of days, and
            // older lists are dropped. For example, day 30 keeps only lists dated on or after
            // today minus 30 days.
            Variant day = new Variant();
            if (HideHistory.isHideHistoryData(this, day)) {
                f.byParam(String.format("(b.TBDate_>='%s')",
                        new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
            }
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select b.TBDate_,b.TBNo_,b.CusCode_,b.ScanStatus_,b.Logistics_,b.FastMail_,b.TNum_");
        f.add("from %s b", "ScanBCT");
        f.setOrderText("order by b.TBDate_,b.CusCode_,b.TBNo_");

        // Lists are only read here, so the read-only open is used. The order by puts rows of the
        // same date and customer next to each other.
        MysqlQuery cdsTmp = f.openReadonly();

        // Distinct list numbers, so the prep-order totals for all lists can be fetched in one
        // grouped query instead of one query per list.
        List<String> snNos = cdsTmp.records().stream().map(item -> item.getString("TBNo_"))
                .distinct().toList();

        // The query stays unopened when no lists matched. The eof check in the loop then protects
        // the locate, although the loop body does not run in that case.
        MysqlQuery cdsTranB1H = new MysqlQuery(this);
        if (!Utils.isEmpty(snNos)) {
            if (pluginsList.isEmpty()) {
                // One row per list: comma-joined prep numbers, comma-joined manage numbers, and
                // the summed TOriAmount_ of its final prep orders.
                cdsTranB1H.add("select group_concat(TBNo_) as TBNo_,SBNo_,group_concat(ManageNo_) as ManageNo_,");
                cdsTranB1H.add("sum(TOriAmount_) as TOriAmount_ from %s", "TranB1H");
                SqlWhere where = cdsTranB1H.addWhere();
                where.eq("CorpNo_", this.getCorpNo()).in("SBNo_", snNos).eq("Final_", 1).build();
                cdsTranB1H.add("group by SBNo_");
            } else {
                pluginsList.forEach(plugin -> plugin.SchTranSN_search_queryBC(this, cdsTranB1H, snNos));
            }
            cdsTranB1H.openReadonly();
        }


        // Customer data is looked up again only when CusCode_ differs from the previous row, so
        // consecutive rows for one customer share a single cache lookup.
        String sCusCode = "";// 记录上条记录的客户代码
        String sendUser = "";// 收件人
        String sendAddress = "";// 客户送件地址
        String sendMobile = "";// 客户联系电话
        String cusName = "";// 客户简称
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);

        while (cdsTmp.fetch()) {
            // 找客户资料
            if (!sCusCode.equals(cdsTmp.getString("CusCode_"))) {
                Optional<CusInfoEntity> optional = cusCache.get(cdsTmp.getString("CusCode_"));
                if (optional.isPresent()) {
                    CusInfoEntity cusInfoEntity = optional.get();
                    cusName = cusInfoEntity.getShortName_();
                    // Recipient is the customer's full name and contact joined by a full-width
                    // comma.
                    sendUser = cusInfoEntity.getName_() + "，" + cusInfoEntity.getContact_();
                    sendAddress = cusInfoEntity.getAddress_();
                    sendMobile = cusInfoEntity.getMobile_();
                }
            }
            // 找出备货单金额与备货单号
            String tbNo = "";
            String manageNo = "";
            double tAmount = 0;
            // locate moves to the aggregate row for this list. The eof check first avoids calling
            // locate on an empty or never-opened result.
            if (!cdsTranB1H.eof() && cdsTranB1H.locate("SBNo_", cdsTmp.getString("TBNo_"))) {
                tAmount = cdsTranB1H.getDouble("TOriAmount_");
                // Joined numbers are shown with slashes, so "A,B" becomes "A/B".
                tbNo = cdsTranB1H.getString("TBNo_").replaceAll(",", "/");
                // A ManageNo_ that is exactly one character long is left blank in the output. Any
                // other value has its commas turned into slashes.
                if (cdsTranB1H.getString("ManageNo_").length() != 1)
                    manageNo = cdsTranB1H.getString("ManageNo_").replaceAll(",", "/");
            }
            // 找出装箱单扫描箱唛条码的开始日期与结束日期
            String scanBeginDate = "";
            String scanEndDate = "";
            // An aggregate query always returns one row. When the list has no boxes, min and max
            // come back empty, which is why each value is checked for an empty string before it is
            // read as a date-time.
            MysqlQuery cdsScanBCH1 = new MysqlQuery(this);
            cdsScanBCH1.add("select min(ScanDate_) as BeginDate_,max(ScanDate_) as EndDate_");
            cdsScanBCH1.add("from %s", "ScanBCH");
            cdsScanBCH1.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), cdsTmp.getString("TBNo_"));
            cdsScanBCH1.open();
            if (!cdsScanBCH1.eof()) {
                if (!"".equals(cdsScanBCH1.getString("BeginDate_")))
                    scanBeginDate = cdsScanBCH1.getDatetime("BeginDate_").toString();
                if (!"".equals(cdsScanBCH1.getString("EndDate_")))
                    scanEndDate = cdsScanBCH1.getDatetime("EndDate_").toString();
            }
            // 找出发货仓别与各仓别栈板数量
            String sendCWCode = "";
            double tNum = 0;
            double tWight = 0;
            MysqlQuery cdsScanBCH2 = new MysqlQuery(this);
            // Groups the weighed boxes of this list by the first character of BoxNo_. For example,
            // groups A with 3 boxes and B with 2 give "A:3;B:2", and their counts and weights are
            // added into tNum and tWight.
            cdsScanBCH2.add("select SubString(BoxNo_,1,1) as BoxNo_,count(BoxNo_) as Num_,count(SBNo_) as TNum_,");
            cdsScanBCH2.add("sum(Wight_) as TWight_ from %s", "ScanBCH");
            cdsScanBCH2.add("where CorpNo_='%s' and SBNo_='%s' and Wight_>0", this.getCorpNo(), cdsTmp.getString("TBNo_"));
            cdsScanBCH2.add("group by SubString(BoxNo_,1,1)");
            cdsScanBCH2.open();
            if (!cdsScanBCH2.eof()) {
                while (!cdsScanBCH2.eof()) {
                    if ("".equals(sendCWCode))
                        sendCWCode = cdsScanBCH2.getString("BoxNo_") + ":" + cdsScanBCH2.getString("Num_");
                    else
                        sendCWCode = sendCWCode + ";" + cdsScanBCH2.getString("BoxNo_") + ":"
                                + cdsScanBCH2.getString("Num_");
                    // TNum_ and TWight_ are summed across all groups.
                    tNum += cdsScanBCH2.getDouble("TNum_");
                    tWight += cdsScanBCH2.getDouble("TWight_");
                    cdsScanBCH2.next();
                }
            }
            // 输出打印结果集
            DataRow record = this.dataOut().append().current();
            record.setValue("BCNo_", tbNo);// 备货单号
            record.setValue("ManageNo_", manageNo);// 订单号
            record.setValue("CusName", cusName);// 客户简称
            record.setValue("SendUser_", sendUser);// 收件人
            record.setValue("SendAddress_", sendAddress);// 送件地址
            record.setValue("SendMobile_", sendMobile);// 客户联系电话
            record.setValue("ScanBeginDate_", scanBeginDate);// 开始装箱时间
            record.setValue("ScanEndDate_", scanEndDate);// 完成装箱时间
            record.setValue("SendCWCode_", sendCWCode);// 发货仓别
            // When weighed boxes exist, their count becomes TNum_. Otherwise the TNum_ stored on
            // the ScanBCT head is used, converted to a double.
            if (tNum != 0) {
                record.setValue("TNum_", tNum);// 总栈板数
            } else {
                record.setValue("TNum_", cdsTmp.getInt("TNum_") * 1.0);// 送货件
            }
            record.setValue("Remark_", GetRemark(cdsTmp.getString("TBNo_")));// 备注
            record.setValue("TAmount_", tAmount);// 送货金额
            record.setValue("TWight_", tWight);// 总重量
            record.setValue("IsListRmark_", GetIsListRmark(cdsTmp.getString("TBNo_")));// 要求打印装箱标签单号
            // Adds the ScanBCT columns selected above (date, number, customer, status, carrier
            // fields, TNum_) to the output row.
            record.copyValues(cdsTmp.current());
            // Remembered so the next row can skip the customer lookup when the code repeats.
            sCusCode = cdsTmp.getString("CusCode_");
        }
        return true;
    }

    /**
     * Returns the lines of one prep order, but only when it is final.
     */
    public boolean SearchTranB1B() {
        String ATBNo = this.dataIn().head().getString("TBNo_");

        MysqlQuery cdsBCB = new MysqlQuery(this);
        cdsBCB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranB1B", this.getCorpNo(),
                Utils.safeString(ATBNo));
        cdsBCB.open();
        this.dataOut().appendDataSet(cdsBCB);
        return true;
    }

    /**
     * Lists final prep orders, with customer, receiver and sales names added to each row. Here the
     * date range is not widened by a day, unlike in the packing-list searches.
     */
    public boolean Search_TranSN1() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // Status_ 0 keeps prep orders not yet linked to a list (SBNo_ null or empty). Status_ 1
        // keeps linked ones. Any other value adds no condition.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == 0)
                f.byParam("(ifnull(h.SBNo_,'') = '')");
            else if (headIn.getInt("Status_") == 1)
                f.byParam("h.SBNo_ != ''");
        }
        if (headIn.hasValue("RecCode_"))
            f.byField("h.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        // Without the show-all option, users see only the prep orders they applied for.
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", this.getUserCode());
        }
        {
            Variant ADay = new Variant();
            if (HideHistory.isHideHistoryData(this, ADay)) {
                f.byParam(String.format("(h.TBDate_>='%s')",
                        new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
            }
        }
        f.byField("h.Final_", 1);
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.* from %s h", "TranB1H");
        f.setOrderText("order by h.TBNo_");

        MysqlQuery cdsTmp = f.open();

        DataSet dataOut = this.dataOut();
        // Customer rows are cached in batch, so each row's customer and receiver lookups do not
        // each need a query.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this,CusInfoEntity.class);
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut.setValue("SalesName", userList.getName(salesCode));
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            String recCode = cdsTmp.getString("RecCode_");
            // RecCode_ names a customer too, so the receiver's short name comes from the same
            // cache.
            dataOut.setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, recCode));
        }
        return true;
    }

    /**
     * Returns a list for editing: a head row plus all lines of its final linked prep orders whose
     * UPControl_ is above -1. An empty SBNo_ throws TBNoNotFindException. A list that has no
     * linked prep order and no ScanBCT row throws DataValidateException.
     */
    public boolean Search_TranSN2() throws TBNoNotFindException, DataValidateException {
        String sbNo = this.dataIn().head().getString("SBNo_");
        if ("".equals(sbNo))
            throw new TBNoNotFindException(sbNo);

        MysqlQuery cdsTranH = new MysqlQuery(this);
        // ScanBCT columns that share names with TranB1H columns are aliased so h.* keeps its own
        // values. The list's carrier fields are then copied back under the usual names below.
        cdsTranH.add("select h.*,t.FastMail_ as FastMail,t.Logistics_ as Logistics,t.Amount_ as FastMailAmount,t.TNum_,t.ScanStatus_,t.ManageNo_ as TManageNo,t.Remark_ as TRemark");
        cdsTranH.add("from %s h", "TranB1H");
        cdsTranH.add("inner join %s t on h.CorpNo_=t.CorpNo_ and h.SBNo_=t.TBNo_ ", "ScanBCT");
        cdsTranH.add("where h.CorpNo_='%s' and h.SBNo_='%s' and h.Final_=1 ", this.getCorpNo(), Utils.safeString(sbNo));
        cdsTranH.open();

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,h.ManageNo_ ");
        cdsTranB.add("from %s b", "TranB1B");
        cdsTranB.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
        cdsTranB.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), Utils.safeString(sbNo));
        cdsTranB.add("and h.Final_=1 and b.UPControl_>-1");
        cdsTranB.open();

        // When several prep orders are linked, only the first joined row supplies the head.
        DataRow record = this.dataOut().head();
        if (!cdsTranH.eof()) {
            record.copyValues(cdsTranH.current());
            record.setValue("Logistics_", cdsTranH.getString("Logistics"));// 物流方式
            record.setValue("FastMail_", cdsTranH.getString("FastMail"));// 物流公司
        } else {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // Fallback for a list with no linked prep order. Aliases give the head the same field
            // names as the joined query, with the list's own customer used as receiver.
            cdsTmp.add("select TBNo_ as SBNo_,TBDate_,CusCode_,CusCode_ as RecCode_,Logistics_,FastMail_,");
            cdsTmp.add("ManageNo_,Amount_ as FastMailAmount,TNum_,Remark_ from %s ", "ScanBCT");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), Utils.safeString(sbNo));
            cdsTmp.open();
            if (cdsTmp.eof()) {
                throw new DataValidateException(Lang.as("装箱单号没找到！"));
            }
            record.copyValues(cdsTmp.current());
        }
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        record.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, record.getString("CusCode_")));
        record.setValue("RecName_", cusList.getOrDefault(CusInfoEntity::getShortName_, record.getString("RecCode_")));
        // Lines are appended after the head has been filled.
        this.dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Packing-list browse with optional filters that reach into prep orders, boxes and prep lines.
     * When ExportExcel_ is set, each row also gets a box count.
     */
    public boolean FrmTranSN_search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("s.CorpNo_", this.getCorpNo());
        // With the show-all option on, AppUser_ is an optional filter. With it off, the list is
        // always limited to the current user.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                f.byField("s.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("s.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("TBNo_"))
            f.byField("s.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("s.CusCode_", headIn.getString("CusCode_"));
        // A ScanStatus_ of -2 or lower means no status filter.
        if (headIn.hasValue("ScanStatus_") && headIn.getInt("ScanStatus_") > -2)
            f.byField("s.ScanStatus_", headIn.getInt("ScanStatus_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("s.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("WHCode_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and Final_=1 and WHCode_='%s')",
                    "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("WHCode_"))));
        // Keeps lists that have at least one box scanned in the range. The To date is pushed
        // forward one day so scans on that day still count.
        if (headIn.hasValue("TScanDate_From"))
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and ScanDate_ between N'%s' and '%s')",
                    "ScanBCH", this.getCorpNo(), headIn.getDatetime("TScanDate_From").getDate(),
                    headIn.getDatetime("TScanDate_To").inc(Datetime.DateType.Day, 1).getDate()));
        // Doubled percent signs in the format become literal SQL wildcards, so the remark is
        // matched anywhere in any box remark of the list.
        if (headIn.hasValue("Remark_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and Remark_ like '%%%s%%')",
                    "ScanBCH", this.getCorpNo(), Utils.safeString(headIn.getString("Remark_"))));
        if (headIn.hasValue("BCNo_"))
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and TBNo_=N'%s' and Final_=1)",
                    "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("BCNo_"))));
        if (headIn.hasValue("ManageNo_"))
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and ManageNo_=N'%s' and Final_=1)",
                    "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("ManageNo_"))));
        // Keeps lists whose linked prep orders contain a final line for the given part.
        if (headIn.hasValue("PartCode_"))
            f.byParam(String.format(
                    "exists(select b.PartCode_ from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=N'%s' and h.SBNo_=s.TBNo_ and b.PartCode_=N'%s' and b.Final_=1)",
                    "TranB1B", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("PartCode_"))));

        // 隐藏历史单据
        {
            Variant day = new Variant();
            if (HideHistory.isHideHistoryData(this, day)) {
                // Unlike the other searches, old lists are still shown while their ScanStatus_ is
                // below 4.
                f.byParam(String.format("(s.TBDate_>='%s' or s.ScanStatus_<4)",
                        new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));

            }
        }
        // 单据状态
        if (headIn.hasValue("Status_"))
            if (headIn.getInt("Status_") > -2)
                f.byField("s.Status_", headIn.getInt("Status_"));
            else
                f.byParam("s.Status_>-1");
        // 最大显示笔数
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select s.* from %s s", "ScanBCT");
        f.setOrderText("order by s.TBNo_,s.TBDate_");

        MysqlQuery cdsTmp = f.open();

        boolean exportExcel = headIn.getBoolean("ExportExcel_");

        DataSet dataOut = this.dataOut();
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // One query object is shared by every buildField call and cleared at the start of each
        // call.
        MysqlQuery ds = new MysqlQuery(this);
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            //客户
            String cusCode = dataOut.getString("CusCode_");
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            //AppUser
            String appUser = cdsTmp.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));
            //UpdateUser
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
            if (exportExcel)
                buildField(ds, dataOut);
        }
        return true;
    }


    //导出Excel 数据填充
    private void buildField(MysqlQuery ds, DataSet dataOut) {

        //栈板数量
        ds.clear();
        // Counts the boxes of the list in the current output row and writes that count as BoxNum.
        ds.add("select count(*) as BoxNum,sum(Wight_) as TotalWeight from %s", "ScanBCH");
        ds.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), dataOut.getString("TBNo_"));
        ds.open();
        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
    }

    /**
     * Returns the BoxNo_ of every box of the list flagged IsList_=1, joined by semicolons, for
     * example "A1;A3". Returns an empty string when there are none.
     */
    public String GetIsListRmark(String ATBNo) {
        String Result = "";

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select BoxNo_,IsList_ from %s where CorpNo_='%s' and SBNo_='%s' and IsList_=1",
                "ScanBCH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            while (!cdsTmp.eof()) {
                if ("".equals(Result))
                    Result = cdsTmp.getString("BoxNo_");
                else
                    Result = Result + ";" + cdsTmp.getString("BoxNo_");
                cdsTmp.next();
            }
        }
        return Result;
    }

    /**
     * Returns "box:remark" for each box whose remark is longer than two characters, joined by
     * slashes, for example "A1:fragile/A2:top". Returns an empty string when there are none.
     */
    public String GetRemark(String ATBNo) {
        String Result = "";

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select BoxNo_,Remark_ from %s where CorpNo_='%s' and SBNo_='%s' and Len(Remark_)>2",
                "ScanBCH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            while (!cdsTmp.eof()) {
                if ("".equals(Result))
                    Result = cdsTmp.getString("BoxNo_") + ":" + cdsTmp.getString("Remark_");
                else
                    Result = Result + "/" + cdsTmp.getString("BoxNo_") + ":" + cdsTmp.getString("Remark_");
                cdsTmp.next();
            }
        }
        return Result;
    }

    /**
     * Voids a packing list. It refuses with fail when any scanned line exists for it. Otherwise,
     * in one transaction, it unlinks its final prep orders (SBNo_ cleared, ScanStatus_ 1) and
     * marks the ScanBCT head ScanStatus_ 0 and Status_ -1, stamped with the current user and time.
     */
    public boolean change_Status() {

        // 判断装箱单是否已扫描装箱条码
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("SBNo_", this.dataIn().head().getString("TBNo_"));
        // Only existence matters, so one row is enough.
        f.setMaximum(1);
        f.add("select * from %s", "ScanBCB");
        f.open();
        if (!f.dataSet().eof())
            return this.fail(Lang.as("已存在扫描纪录不允许作废!"));

        try (Transaction tx = new Transaction(this)) {

            // 作废单据，并清除备货单上的装箱单号
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set SBNo_='', ScanStatus_=1 where CorpNo_=N'%s' and SBNo_=N'%s' and Final_=1",
                    "TranB1H", this.getCorpNo(), Utils.safeString(this.dataIn().head().getString("TBNo_")));
            // Both updates go into one script and one exec. If exec throws, the transaction closes
            // without commit.
            bs.addSemicolon();
            bs.add("update %s set ScanStatus_=0,Status_=-1,UpdateUser_='%s',UpdateDate_='%s' where CorpNo_=N'%s' and TBNo_=N'%s'",
                    "ScanBCT", this.getUserCode(), new Datetime(), this.getCorpNo(),
                    Utils.safeString(this.dataIn().head().getString("TBNo_")));

            bs.exec();
            tx.commit();
        }
        return true;
    }

    /**
     * Returns a print row for every line of every prep order linked to the list, with part barcode
     * data and the box its part was scanned into. A part scanned into several boxes gives one row
     * per box, and an unscanned part gives a row with an empty box. No rows throws
     * TBNoNotFindException.
     */
    public boolean PrintSNCode() throws TBNoNotFindException {
        String sbNo = this.dataIn().head().getString("SBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,p.IDCode_,p.BoxCode_,");
        cdsTmp.add("p.BoxNum_,p.ListUP_,sb.BoxNo_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("left join %s sb on sb.CorpNo_='%s' and sb.SBNo_='%s' and sb.PartCode_=b.PartCode_",
                "ScanBCB", this.getCorpNo(), Utils.safeString(sbNo));
        cdsTmp.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), Utils.safeString(sbNo));
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.openReadonly();

        if (cdsTmp.eof())
            throw new TBNoNotFindException(sbNo);

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 新增扫描装箱单单头
    public boolean ADDScanBCD() throws DataValidateException {
        // Inserts a ScanBCT head under the TBNo_ given by the caller, and throws if that number
        // already exists. New heads start with status 1, scan status 2, amount 0 and today's date.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            EntityOne.open(this, ScanbctEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("已经存在单号%s, 请重试！"), tbNo)))
                    .orElseInsert(item -> {
                        String bcNo = headIn.getString("BCNo_");
                        String mgNo = headIn.getString("ManageNo_");
                        item.setCorpNo_(this.getCorpNo());
                        item.setTB_(TBType.SN.name());
                        item.setTBNo_(tbNo);
                        item.setCusCode_(headIn.getString("CusCode_"));
                        item.setBCNo_(bcNo);
                        item.setManageNo_(mgNo);
                        item.setAmount_(0.0);
                        item.setTBDate_(new FastDate());
                        item.setScanStatus_(2);
                        item.setStatus_(1);
                        item.setLogistics_(headIn.getString("Logistics_"));
                        item.setFastMail_(headIn.getString("FastMail_"));
                    });
            tx.commit();
            return true;
        }
    }

    // 将装箱单号写入备货单
    public boolean UpdateBCSBNo() throws TBNoNotFindException {
        // Links one final prep order to the given list and sets its ScanStatus_ to 2. An empty
        // TBNo_ throws before any update.
        try (Transaction tx = new Transaction(this)) {
            String TBNo = this.dataIn().head().getString("TBNo_");
            if ("".equals(TBNo))
                throw new TBNoNotFindException(TBNo);
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set SBNo_=N'%s',ScanStatus_=2 where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1",
                    "TranB1H", Utils.safeString(this.dataIn().head().getString("SBNo_")), this.getCorpNo(),
                    Utils.safeString(TBNo));
            bs.exec();
            tx.commit();
            return true;
        }
    }

    // 新增扫描装箱单单头并且写入备货单单号
    public boolean ADDScanBCDAndUpdateBCSBNo() throws DataValidateException {
        // Creates a list under a newly generated SN number, then links every prep order named by
        // the TBNo_ of each dataIn row. The new number is returned in the dataOut head. Head
        // insert and links share one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.SN);
            // 扫描装箱单单头
            EntityOne.open(this, ScanbctEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("已经存在单号%s, 请重试！"), tbNo)))
                    .orElseInsert(item -> {
                        String bcNo = headIn.getString("BCNo_");
                        String mgNo = headIn.getString("ManageNo_");
                        item.setCorpNo_(this.getCorpNo());
                        item.setTB_(TBType.SN.name());
                        item.setTBNo_(tbNo);
                        item.setCusCode_(headIn.getString("CusCode_"));
                        item.setBCNo_(bcNo);
                        item.setManageNo_(mgNo);
                        item.setAmount_(0.0);
                        item.setTBDate_(new FastDate());
                        item.setScanStatus_(2);
                        item.setStatus_(1);
                        if (headIn.hasValue("Remark_"))
                            item.setRemark_(headIn.getString("Remark_"));
                        item.setLogistics_(headIn.getString("Logistics_"));
                        item.setFastMail_(headIn.getString("FastMail_"));
                    });

            // 写入备货单
            this.dataIn().first();
            BatchScript bs = new BatchScript(this);
            while (!this.dataIn().eof()) {
                // Empties the script so each exec runs only the current row's update.
                bs.clean();
                bs.add("update %s set SBNo_=N'%s',ScanStatus_=2 where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1",
                        "TranB1H", tbNo, this.getCorpNo(), Utils.safeString(this.dataIn().getString("TBNo_")));
                bs.exec();
                this.dataIn().next();
            }
            this.dataOut().head().setValue("SBNo_", tbNo);
            tx.commit();
            return true;
        }
    }

    // 获取单号
    public boolean CreateTBNo() throws TBNotSupportException {
        // Only issues the next number for the given document type and stores nothing. An unknown
        // TB_ throws TBNotSupportException.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.ofElseThrow(this.dataIn().head().getString("TB_")));
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 修改扫描内容,返回备货单明细
    public boolean ModifyByBC_dg1() {
        // SBNo_ is the packing-list number. For each part of the list's final prep lines it
        // returns the prepared quantity BCNum_, the scanned quantity SNNum_, and what is left,
        // NotNum_. For example, BCNum_ 10 with 4 scanned gives NotNum_ 6 and SNNum_ 4. A part with
        // nothing scanned gives NotNum_ 10 and no SNNum_.
        String SBNo = this.dataIn().head().getString("SBNo_");

        if (Utils.isEmpty(SBNo))
            return this.fail(Lang.as("备货单号不允许为空"));

        BuildQuery f = new BuildQuery(this);

        // A registered plugin builds the whole query instead, and it must return PartCode_ and
        // BCNum_ columns for the loop below.
        Optional<Plugin_TAppTranSN_ModifyByBC_dg1> pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranSN_ModifyByBC_dg1.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().ModifyByBC_dg1_buildQuery(this, f, this.dataIn().head());
        } else {
            f.byField("b.CorpNo_", this.getCorpNo());
            if (this.dataIn().head().exists("PartCode_"))
                f.byField("b.PartCode_", this.dataIn().head().getString("PartCode_"));
            f.byField("h.SBNo_", SBNo);
            f.byField("h.Final_", true);
            f.add("select pi.Desc_,pi.Spec_,b.PartCode_,sum(b.Num_) as BCNum_,");
            f.add("pi.Brand_,pi.Unit_ ");
            f.add("from %s b ", "TranB1B");
            f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
            f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
            // The group-by is passed as the order text so it lands after the where-clause that
            // BuildQuery generates.
            f.setOrderText("group by b.PartCode_ ");
        }

        MysqlQuery cdsTmp = f.open();

        // Scanned quantity per part across every box of the list.
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        cdsTmp2.add("select PartCode_,sum(Num_) as Num_ from %s ", "ScanBCB");
        cdsTmp2.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), Utils.safeString(SBNo));
        cdsTmp2.add("group by PartCode_");
        cdsTmp2.open();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            if (cdsTmp2.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                cdsTmp.setValue("NotNum_", cdsTmp.getDouble("BCNum_") - cdsTmp2.getDouble("Num_"));
                cdsTmp.setValue("SNNum_", cdsTmp2.getDouble("Num_"));
            } else {
                cdsTmp.setValue("NotNum_", cdsTmp.getDouble("BCNum_"));
            }
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 返回备货单号与备货单序号
    public boolean ModifyByBC_dg2() {
        // Returns each prep line of the list for one part, with its prep number as BCNo_ and its
        // It_, so a single line can be picked and saved through ModifyByBC_Save.
        MysqlQuery cdsTmp = new MysqlQuery(this);

        String SBNo = this.dataIn().head().getString("SBNo_");
        String PartCode = this.dataIn().head().getString("PartCode_");

        Optional<Plugin_TAppTranSN_ModifyByBC_dg2> pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranSN_ModifyByBC_dg2.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().ModifyByBC_dg2_query(this, cdsTmp, SBNo, PartCode);
        } else {
            cdsTmp.add("select b.It_,b.TBNo_ as BCNo_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,h.CusCode_");
            cdsTmp.add("from %s b", "TranB1B");
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
            cdsTmp.add("where h.CorpNo_='%s' and h.SBNo_='%s' and b.PartCode_='%s'",
                    this.getCorpNo(), Utils.safeString(SBNo), Utils.safeString(PartCode));
            cdsTmp.add("order by b.TBNo_");
        }
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 保存修改后的备货数量
    public boolean ModifyByBC_Save() throws DataException {
        // Sets prep line It_ of prep order TBNo_ to Num_. A Num_ of 0 deletes the line. Head
        // amounts, stock books, the stock log and the order's shipped quantity are all adjusted by
        // the difference, and everything commits together after um.execute.
        try (Transaction tx = new Transaction(this)) {
            double Num = this.dataIn().head().getDouble("Num_");
            int It = this.dataIn().head().getInt("It_");
            String TBNo = this.dataIn().head().getString("TBNo_");
            String PartCode = this.dataIn().head().getString("PartCode_");

            // Counts deleted lines, so renumbering happens only after a delete.
            int ATag = 0;

            // 取出单据头资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("Select * from %s where CorpNo_='%s' and TBNo_='%s' ", "TranB1H", this.getCorpNo(),
                    Utils.safeString(TBNo));
            cdsTranH.open();

            // 取出单据身资料
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("Select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_", "TranB1B",
                    this.getCorpNo(), Utils.safeString(TBNo));
            cdsTranB.open();

            // A prep order without lines is rejected. The head is read without a check, because
            // its TBDate_ sets the book month below.
            if (cdsTranB.eof())
                throw new DataValidateException(String.format(Lang.as("单据%s不存在, 请重试！"), TBNo));

            UpdateManager um = new UpdateManager(this);
            // Stock changes are booked in the month of the prep order's date, not the current
            // month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook().setUpdateLastDate(true));
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // 记录备货单异动日志
            StockNumLogAppend stockLog = new StockNumLogAppend();

            // When no line has this It_, no rows change, and um.execute below runs with no queued
            // records.
            if (cdsTranB.locate("It_", It)) {
                String OrdNo = cdsTranB.getString("OrdNo_");
                int OrdIt = cdsTranB.getInt("OrdIt_");
                double DiffNum = 0;

                if (Num != 0) {
                    // 更新单身
                    DiffNum = Num - cdsTranB.getDouble("Num_");
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", Num);

                    // 单身数量
                    if (cdsTranB.getDouble("Rate1_") != 0)
                        cdsTranB.setValue("Num1_",
                                Utils.roundTo(cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"), -4));
                    else
                        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_"));

                    // SpareNum_为0，则重新计算金额
                    if (cdsTranB.getDouble("SpareNum_") == 0)
                        cdsTranB.setValue("OriAmount_", Utils.roundTo(Num * cdsTranB.getDouble("OriUP_"), -2));
                    else
                        cdsTranB.setValue("SpareNum_", Num);

                    cdsTranB.post();

                    // 更新单头金额
                    if (cdsTranB.getDouble("SpareNum_") == 0) {
                        double DifAmount = Utils.roundTo(DiffNum * cdsTranB.getDouble("OriUP_"), -2);
                        double DifProfit = DifAmount
                                - Utils.roundTo(DiffNum * cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, DifAmount, DifProfit);
                    } else {
                        double DifProfit = -Utils.roundTo(DiffNum * cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, 0.0, DifProfit);
                    }

                    // A prep line counts as outbound, so stock moves opposite to DiffNum while the
                    // outbound quantity and amount move with it.
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(DiffNum * -1);
                    stockData.setOutNum(DiffNum).setOutAmount(DiffNum * cdsTranB.getDouble("OriUP_"));

                    // 记录异动日志
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), DiffNum * -1, 1);
                } else {
                    // Deleting means the whole old quantity is removed, so DiffNum is minus the
                    // old Num_.
                    DiffNum = -cdsTranB.getDouble("Num_");
                    ATag++;

                    // 更新单头金额
                    if (cdsTranB.getDouble("SpareNum_") == 0) {
                        double DifAmount = Utils.roundTo(DiffNum * cdsTranB.getDouble("OriUP_"), -2);
                        double DifProfit = DifAmount
                                - Utils.roundTo(DiffNum * cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, DifAmount, DifProfit);
                    } else {
                        double DifProfit = -Utils.roundTo(DiffNum * cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, 0.0, DifProfit);
                    }

                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(DiffNum * -1);
                    stockData.setOutNum(DiffNum).setOutAmount(DiffNum * cdsTranB.getDouble("OriUP_"));

                    // 记录异动日志
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), DiffNum * -1, 0);

                    // The delete comes last because the amount, stock and log steps above read
                    // fields of this line.
                    cdsTranB.delete();
                }
                // With the option off, the order line named on the prep line is written back, and
                // an over-shipment throws. With it on, the difference is spread over the
                // customer's open order lines for the part.
                boolean vEnableNotODToBC = EnableNotODToBC.isOn(this);
                if (!vEnableNotODToBC)
                    this.UpdateOrdFinishNum(um, OrdNo, OrdIt, DiffNum);
                else
                    this.UpdateOrdB_OutNum1(um, this.dataIn().head().getString("CusCode_"), PartCode, DiffNum);
            }
            // 删除单身后重新排列序号
            if (ATag > 0) {
                cdsTranB.first();
                while (!cdsTranB.eof()) {
                    if (cdsTranB.getInt("It_") != cdsTranB.recNo()) {
                        cdsTranB.edit();
                        cdsTranB.setValue("It_", cdsTranB.recNo());
                        cdsTranB.post();
                    }
                    cdsTranB.next();
                }
            }

            // Book updates run before commit, so they share the transaction with the line and head
            // edits.
            um.execute();
            tx.commit();
            return true;
        }
    }

    /**
     * Bulk sets carrier data. Each input row names one or more prep orders, each gets FastMail_
     * and Logistics_, and a prep order already linked to a list also sets that list's Amount_,
     * FastMail_ and Logistics_. It throws at the first unknown prep number.
     */
    public boolean batchImportFastMail() throws DataValidateException, TBNoNotFindException {
        DataSet dataIn = this.dataIn();
        // stopRun throws with the message when dataIn has no rows.
        DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            // Only the full-width comma splits, so "A，B" gives two numbers, while "A,B" stays one
            // number that will not be found.
            String[] bcNos = dataIn.getString("BCNo_").split("，");
            double amount = dataIn.getDouble("FastMailAmount");
            String fastMail = dataIn.getString("FastMail_");
            String logistics = dataIn.getString("Logistics_");
            for(var bcNo :bcNos){
                ds.clear();
                ds.add("select * from %s", "TranB1H");
                ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(bcNo));
                ds.open();
                if (ds.eof()) {
                    throw new TBNoNotFindException(bcNo);
                } else {
                    ds.edit();
                    ds.setValue("FastMail_", fastMail);
                    ds.setValue("Logistics_", logistics);
                    ds.post();
                    String sbNo = ds.getString("SBNo_");
                    // Prep orders not yet linked to a list update only their own carrier fields.
                    if (!Utils.isEmpty(sbNo)) {
                        EntityOne.open(this, ScanbctEntity.class, sbNo).update(item -> {
                            item.setAmount_(amount);
                            item.setFastMail_(fastMail);
                            item.setLogistics_(logistics);
                        });
                    }
                }
            }
        }

        return true;
    }

    /**
     * Gathers the label data for one box: list and customer head, company name, box row, total box
     * count of the list, and the box's scanned lines with part data. It throws if either number is
     * empty, the list has no linked prep order, the box is missing, or its weight is 0.
     */
    public boolean getReportData() throws DataValidateException {
        String sbNo = this.dataIn().head().getString("SBNo_");
        if ("".equals(sbNo))
            throw new DataValidateException(Lang.as("备货单号为空，无法打印！"));
        String boxNo = this.dataIn().head().getString("BoxNo_");
        if ("".equals(boxNo))
            throw new DataValidateException(Lang.as("装箱单号为空，无法打印！"));
        // 联系人、电话与地址优先取备货单上的资料
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.CusCode_,c.ShortName_,");
        // Contact, phone and address come from the prep order when set there, and from the
        // customer record otherwise. Mobile_ and Tel1_ both prefer the prep order's single Tel_.
        ds.add("(case when ifnull(bh.Contact_,'')='' then c.Contact_ else bh.Contact_ end) as Contact_,");
        ds.add("(case when ifnull(bh.Tel_,'')='' then c.Mobile_ else bh.Tel_ end) as Mobile_,h.Remark_,c.Name_,h.Logistics_,");
        ds.add("(case when ifnull(bh.Tel_,'')='' then c.Tel1_ else bh.Tel_ end) as Tel1_,c.JYAddress_,h.ManageNo_,");
        ds.add("(case when ifnull(bh.Address_,'')='' then c.Address_ else bh.Address_ end) as Address_");
        ds.add("from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "ScanBCT", "cusinfo");
        ds.add("inner join %s bh on h.CorpNo_=bh.CorpNo_ and h.TBNo_=bh.SBNo_", "TranB1H");
        ds.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), Utils.safeString(sbNo));
        // With several linked prep orders, only the one with the lowest prep number supplies the
        // contact data.
        ds.add("order by bh.TBNo_");
        ds.setMaximum(1);
        ds.open();
        if (ds.eof())
            throw new DataValidateException(Lang.as("未找到相应备货信息，请确认！"));
        this.dataOut().head().copyValues(ds.current());
        var app = new ReportOptions(this);
        this.dataOut().head().setValue("CorpName_", app.getCorpName());
        MysqlQuery dsBoxH = new MysqlQuery(this);
        dsBoxH.add("select * from %s", "ScanBCH");
        dsBoxH.add("where CorpNo_='%s' and BoxNo_='%s' and SBNo_='%s'", this.getCorpNo(), Utils.safeString(boxNo),
                Utils.safeString(sbNo));
        dsBoxH.open();
        if (dsBoxH.eof())
            throw new DataValidateException(Lang.as("未找到相应装箱信息，请确认！"));
        // A box must be weighed before its label can print.
        if (dsBoxH.getDouble("Wight_") == 0)
            throw new DataValidateException(Lang.as("重量栏位不允许为0！"));
        this.dataOut().head().copyValues(dsBoxH.current());

        MysqlQuery dsCount = new MysqlQuery(this);
        dsCount.add("select count(*) as TotalPiece from %s ", "ScanBCH");
        dsCount.add("where CorpNo_='%s' and SBNo_='%s' ", this.getCorpNo(), Utils.safeString(sbNo));
        dsCount.open();
        // Total box count of the whole list, stored under the key spelled ToTalPiece.
        this.dataOut().head().setValue("ToTalPiece", dsCount.getInt("TotalPiece"));

        MysqlQuery dsBoxB = new MysqlQuery(this);
        dsBoxB.add("select b.*,b.Desc_ as Name_,p.OldBarcode_,p.EnDesc_,p.EnSpec_ from %s b", "ScanBCB");
        dsBoxB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsBoxB.add("where b.CorpNo_='%s' and b.SBNo_='%s' and b.BoxNo_='%s'", this.getCorpNo(),
                Utils.safeString(sbNo), Utils.safeString(boxNo));
        dsBoxB.add("order by b.It_");
        dsBoxB.open();

        // Only for this corporation number, each box line gets ODManageNo: the distinct ManageNo_
        // values of linked prep lines for the same part, comma-joined. This costs one query per
        // box line.
        if ("224005".equals(this.getCorpNo())) {
            while (dsBoxB.fetch()) {
                MysqlQuery query22 = new MysqlQuery(this);
                query22.add("select distinct bb.ManageNo_ from %s bh", "TranB1H");
                query22.add("inner join %s bb on bb.CorpNo_=bh.CorpNo_ and bb.TBNo_=bh.TBNo_", "TranB1B");
                query22.add("where bh.CorpNo_='%s' and bh.SBNo_='%s' and bb.PartCode_='%s'", this.getCorpNo(),
                        Utils.safeString(sbNo), Utils.safeString(dsBoxB.getString("PartCode_")));
                query22.openReadonly();
                String ODManageNo = query22.records().stream().map(item -> item.getString("ManageNo_"))
                        .collect(Collectors.joining(","));
                dsBoxB.setValue("ODManageNo", ODManageNo);
            }
        }
        this.dataOut().appendDataSet(dsBoxB);
        return true;
    }

    /**
     * Num is the quantity to allocate. It is spread over the customer's unfinished order lines for
     * the part, earliest OutDate_ first. A negative Num is taken back off the lines shipped, latest
     * OutDate_ first. A Num of zero changes nothing.
     */
    private void UpdateOrdB_OutNum1(UpdateManager um, String CusCode, String PartCode, Double Num) {
        // TNum holds what is still to allocate. The loop stops when it reaches zero or the lines
        // run out, and any leftover is dropped without error.
        double TNum = Num;
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.CusCode_", CusCode);
        f.byField("H.TB_", TBType.OD.name());
        f.byField("H.Final_", true);
        f.byField("B.PartCode_", PartCode);
        // Shipping more looks only at unfinished lines. Taking back looks only at lines that have
        // shipped something.
        if (Num > 0)
            f.byField("B.Finish_", 0);
        else
            f.byParam("B.OutNum_>0");
        f.setOrderText(Num > 0 ? "order by OutDate_ Asc" : "order by OutDate_ Desc");
        f.add("select B.* from %s B inner join %s H ", "OrdB", "OrdH");
        f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");

        MysqlQuery cdsTmp = f.open();

        while (!cdsTmp.eof() && TNum != 0) {
            String partCode = cdsTmp.getString("PartCode_");
            String cwCode = cdsTmp.getString("CWCode_");
            // One MRP record per visited line. A negative ordNum lowers the open order demand and
            // a positive one restores it.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);

            cdsTmp.edit();
            // A line whose remaining quantity fits inside TNum is filled completely, and the rest
            // moves on. For example, TNum 5 against lines open for 3 and 4 fills the first and
            // adds 2 to the second. TNum -3 against lines shipped 2 and 4 empties the first and takes 1
            // off the second.
            if (TNum < 0) {
                double back = Math.min(-TNum, cdsTmp.getDouble("OutNum_"));
                TNum = TNum + back;
                data.setOrdNum(back);
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") - back);
            } else if (TNum >= cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")) {
                TNum = TNum - (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
                data.setOrdNum((cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")) * -1.0);
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("Num_"));
            } else {
                data.setOrdNum(TNum * -1.0);
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") + TNum);
                TNum = 0;
            }

            // Finish_ is recomputed from the new OutNum_, so a take-back can reopen a finished
            // line.
            if (cdsTmp.getDouble("OutNum_") >= cdsTmp.getDouble("Num_")) {
                cdsTmp.setValue("Finish_", 1);
            } else
                cdsTmp.setValue("Finish_", 0);
            cdsTmp.post();

            cdsTmp.next();
        }
    }

    private void UpdateOrdFinishNum(UpdateManager um, String OrdNo, Integer OrdIt, Double Num)
            throws DataValidateException {

        // A prep line with a blank order number cannot be written back.
        if ("".equals(Utils.trim(OrdNo)))
            throw new DataValidateException(Lang.as("订单单号不允许为空！"));

        if (buff_cdsOrd == null) {
            buff_cdsOrd = new MysqlQuery(this);
            buff_OrdNo = "";
        }

        // 读取订单单身资料
        if (!buff_OrdNo.equals(OrdNo)) {
            buff_cdsOrd.clear();
            buff_cdsOrd.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "OrdB", this.getCorpNo(),
                    OrdNo);
            buff_cdsOrd.open();
            buff_OrdNo = OrdNo;
        }

        // An order line missing from a final order throws, and nothing is posted for it.
        if (buff_cdsOrd.locate("It_", OrdIt)) {
            double OutNum = buff_cdsOrd.getDouble("OutNum_");

            // Over-shipping is rejected. For example, OutNum_ 8 plus Num 3 against Num_ 10 gives
            // 11, which throws.
            if (OutNum + Num > buff_cdsOrd.getDouble("Num_"))
                throw new DataValidateException(
                        String.format(Lang.as("订单单号 %s-%d, 出货数量不允许大于订单数量！"), OrdNo, OrdIt));

            buff_cdsOrd.edit();
            buff_cdsOrd.setValue("OutNum_", OutNum + Num);
            if (buff_cdsOrd.getDouble("OutNum_") >= buff_cdsOrd.getDouble("Num_"))
                buff_cdsOrd.setValue("Finish_", 1);
            else
                buff_cdsOrd.setValue("Finish_", 0);
            buff_cdsOrd.post();

            String partCode = buff_cdsOrd.getString("PartCode_");
            // Shipping from a line that was still open lowers MRP order demand. For example, Num 3
            // records -3.
            if (Num > 0 && buff_cdsOrd.getDouble("Num_") > OutNum) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(buff_cdsOrd.getString("CWCode_"));
                if (buff_cdsOrd.getDouble("Num_") >= buff_cdsOrd.getDouble("OutNum_")) {
                    data.setOrdNum(Num * -1.0);
                } else {
                    data.setOrdNum((buff_cdsOrd.getDouble("Num_") - OutNum) * -1.0);
                }

            } else if (Num < 0 && buff_cdsOrd.getDouble("Num_") > buff_cdsOrd.getDouble("OutNum_")) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                if (buff_cdsOrd.getDouble("Num_") >= OutNum) {
                    data.setOrdNum(Num * -1.0);
                } else {
                    data.setOrdNum((OutNum - buff_cdsOrd.getDouble("Num_") - Num) * -1.0);
                }
            }
        } else
            throw new DataValidateException(String.format(Lang.as("订单单号 %s-%d 不存在，无法回写已出库数量！"), OrdNo, OrdIt));
    }

    /**
     * Adds the amount difference to both TOriAmount_ and Amount_, and the profit difference to
     * Profit_, of the prep head. It throws when the head does not exist.
     */
    private void UpdateTranH_TOriAmount(String ATBNo, Double ADiffOriAmount, Double ADifProfit)
            throws DataValidateException {
        // 读取单据头
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s' ", "TranB1H", this.getCorpNo(),
                Utils.safeString(ATBNo));
        cdsTranH.open();
        if (!cdsTranH.eof()) {
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + ADiffOriAmount);
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("Amount_") + ADiffOriAmount);
            cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") + ADifProfit);
            cdsTranH.post();
        } else
            throw new DataValidateException(String.format(Lang.as("单据%s不存在, 请重试！"), ATBNo));
    }

    // 装箱单查询的条件与备货单查询扩展
    public interface Plugin_TAppTranSN_SchTranSN_search extends Plugin {
        /**
         * Called instead of the built-in warehouse, prep number and manage number conditions. It
         * receives the builder so it can add its own.
         */
        void SchTranSN_search_buildWhere(IHandle handle, BuildQuery buildQuery, DataRow headIn);

        /**
         * Fills the prep-order query for the given list numbers. The caller opens it, then locates
         * by SBNo_ and reads TBNo_, ManageNo_ and TOriAmount_, so the query must return those
         * columns.
         */
        void SchTranSN_search_queryBC(IHandle handle, MysqlQuery mysqlQuery, List<String> snNos);
    }

    //修改扫描
    public interface Plugin_TAppTranSN_ModifyByBC_dg1 extends Plugin {
        /**
         * Must add the whole select, joins and conditions. The caller runs the query and reads
         * PartCode_ and BCNum_ from it.
         */
        void ModifyByBC_dg1_buildQuery(IHandle handle, BuildQuery buildQuery, DataRow headIn);
    }

    /**
     * Lets a plugin supply the whole query for the prep lines of one part on a list. The caller
     * opens it and appends the result to dataOut.
     */
    public interface Plugin_TAppTranSN_ModifyByBC_dg2 extends Plugin {
        void ModifyByBC_dg2_query(IHandle handle, MysqlQuery query, String sbNo, String partCode);
    }
}
