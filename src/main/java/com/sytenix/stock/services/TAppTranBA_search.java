/*
 * Searches document headers in TranC2H for the caller's corp, narrowing the query by whichever
 * head fields the request supplies. It then adds user names, the warehouse manager, optional
 * product summaries and an audit record to each row. execute builds one BuildQuery and counts how
 * many narrowing filters it applied, capping the result at 100 rows when none were. backPicking is
 * a separate line-level search over confirmed BA documents. It adds department names and the need
 * quantity that setMakeListBInfo reads for each line. Both searches return their query with state
 * 1 and storage disabled.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.StockCWListEntity;

/**
 * Prototype scope gives a new instance for each bean lookup; the only field is the injected user
 * cache that turns user codes into display names.
 */
@Component
@Scope("prototype")
public class TAppTranBA_search implements IService {

    @Autowired
    private UserList userList;
    
    /**
     * The corp filter is always applied. total counts only filters that really narrow the set;
     * TB_, WHCode_, SearchText_, the hide-history cut and the Status_>-1 fallback are not counted.
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        int total = 0;
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
            total++;
        }
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        if (headIn.hasValue("tbNos")) {
            // tbNos is comma-separated, so "A1,A2" is passed to byRange as the two values A1 and
            // A2.
            f.byRange("h.TBNo_", headIn.getString("tbNos").split(","));
            total++;
        }
        // With ShowAllCus on, the request's AppUser_ is used and counted as a filter; otherwise
        // rows are restricted to those whose AppUser_ is the caller's own user code.
        if (ShowAllCus.isOn(handle)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else {
            f.byField("h.AppUser_", handle.getUserCode());
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -1 or higher is matched exactly; -2 or lower means any status from 0
            // up, e.g. Status_=-2 yields h.Status_>-1.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked, but TBDate_To is read for the upper bound whenever it
            // is.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        if (headIn.hasValue("WKNo_")) {
            // A header matches when any TranC2B line of the same document carries that WKNo_.
            // Backslashes are doubled and single quotes become two before the value is formatted
            // into the SQL text.
            f.byParam(String.format("exists(select * from %s where CorpNo_=h.CorpNo_ and TBNo_=h.TBNo_ and WKNo_='%s')",
                    "TranC2B", headIn.getString("WKNo_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        //隐藏历史数据
        Variant ADay = new Variant();
        // HideHistory fills ADay with a day count; when it is on, only documents dated on or after
        // today minus that many days are kept, e.g. ADay=90 keeps the last 90 days.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (headIn.hasValue("MaxRecord_")){
            // A non-numeric MaxRecord_ falls back to 500 rows; either way it counts toward total,
            // so the 100-row default below is skipped.
            f.setMaximum(Utils.isNumeric(headIn.getString("MaxRecord_")) ? headIn.getInt("MaxRecord_") : 500);
            total++;
        }

        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is trimmed and matched against both the document number and ManageNo_.
            f.byLink(new String[]{"h.TBNo_", "h.ManageNo_"}, headIn.getString("SearchText_").trim());
        }

        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
            total++;
        }

        // A request carrying only TB_ and WHCode_, for example, leaves total at 0 and is limited
        // to 100 rows.
        if (total == 0)
            f.setMaximum(100);

        //特定客户需同时显示工单号
        if (PluginFactory.enabled(handle,CustomerList.Customer_JiangShan.class) || "224005".equals(handle.getCorpNo())) {
            // Joining TranC2B exposes a WKNo_ column but can yield one row per line, so grouping
            // by h.TBNo_ collapses them back to one row per header.
            f.add("select h.*,b.WKNo_,d.Name_ as DeptName from %s h", "TranC2H");
            f.add("left join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            f.setOrderText("group by h.TBNo_ order by h.TBNo_,h.TBDate_");
        } else {
            f.add("select h.*,d.Name_ as DeptName from %s h", "TranC2H");
            f.setOrderText("order by h.TBNo_,h.TBDate_");
        }
        // Being a left join, a header whose DeptCode_ has no dept record still appears, with a
        // null DeptName.
        f.add("left join %s d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_", "dept");

        // This filter refers to the dept alias d, which only the join added above provides.
        if (headIn.hasValue("Depute_"))
            f.byField("d.Depute_", headIn.getBoolean("Depute_"));

        MysqlQuery cdsTmp = f.open();

        // Warehouse records are looked up by WHCode_ through a batch cache; when no record
        // matches, WHCodeManage is left unset for that row.
        BatchCache<StockCWListEntity> findStockBatch = EntityQuery.findBatch(handle, StockCWListEntity.class);

        // first() rewinds the cursor so fetch() walks every row, and each setValue in the loop
        // writes to the current row.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 显示用户名称
            String updateUser = cdsTmp.getString("UpdateUser_");
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            cdsTmp.setValue("AppName", userList.getName(appUser));

            // 负责仓管
            Optional<StockCWListEntity> cwCode = findStockBatch.get(cdsTmp.getString("WHCode_"));
            cwCode.ifPresent(item -> cdsTmp.setValue("WHCodeManage", userList.getName(item.getManageCode_())));

            // 衡王定制：商品
            if (StdCommon.CUSTOMER_HengWang(handle)) {
                // getProducts runs one extra query per row and is used only when
                // StdCommon.CUSTOMER_HengWang(handle) is true.
                cdsTmp.setValue("Products", getProducts(handle, cdsTmp.getString("TBNo_")));
            }

            // 工作审批记录
            if (cdsTmp.getInt("Status_") == 2) {
                // Only rows with Status_ 2 get an audit record, read from the result field of the
                // workflow service's head.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", cdsTmp.getString("TBNo_")
                                , "data", "")).getHeadOutElseThrow().getString("result");
                // <br> is swapped for &nbsp; so the record shows on a single line.
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Summarises at most three lines of a document as "Desc,Spec" entries joined by semicolons and
     * cut to 50 characters. For example, "Bolt,M6;Nut;" loses its trailing ";" and becomes
     * "Bolt,M6;Nut".
     */
    private String getProducts(IHandle handle, String tbNo) {
        String str = "";
        String result = "";
        BuildQuery f = new BuildQuery(handle);
        f.setMaximum(3);
        f.byField("b.CorpNo_", handle.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
        f.add("from %s b", "TranC2B");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.open();
        while (!f.dataSet().eof()) {
            str = buildDescSpec(f.dataSet());
            result += str + ";";
            f.dataSet().next();
        }
        if (!"".equals(result)) {
            // Utils.copy is 1-based here, so copying length-1 characters from position 1 drops
            // only the final separator.
            result = Utils.copy(result, 1, result.length() - 1);
        }
        if (result.length() > 50) {
            // Anything over 50 characters becomes its first 47 plus "...", which is exactly 50.
            result = Utils.copy(result, 1, 47) + "...";
        }
        return result;
    }

    private String buildDescSpec(MysqlQuery dataSet) {
        // Spec_ is appended after a comma only when it is non-empty, so a part without a spec
        // shows just its description.
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        } else {
            return dataSet.getString("Desc_");
        }
    }

    /**
     * 退料补货单
     */
    public DataSet backPicking(IHandle handle, DataSet dataIn) {
        // Only headers with Status_ 1 and TB_ "BA" are searched, and the rows returned are
        // document lines rather than headers.
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(handle);
        f.byField("t2b.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("t2h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byLink(new String[]{"t2b.OrdNo_"}, headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("t2h.DeptCode_", headIn.getString("DeptCode_") + "*");
        }
        f.byField("t2h.Status_", 1); //确认的单据
        f.byField("t2h.TB_", "BA"); //生产补货

        if (headIn.hasValue("PartCode_")) {
            f.byLink(new String[]{"t2b.PartCode_", "t2b.Desc_", "t2b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byLink(new String[]{"t2h.TBNo_"}, headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CWCode_")) {
            // When EnableTranDetailCW is on, CWCode_ is matched against each line's own CWCode_;
            // otherwise it is matched against the header's WHCode_.
            if (EnableTranDetailCW.isOn(handle))
                f.byField("t2b.CWCode_", headIn.getString("CWCode_"));
            else
                f.byField("t2h.WHCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"t2h.ManageNo_"}, headIn.getString("ManageNo_"));

        if (headIn.hasValue("Desc_"))
            f.byLink(new String[]{"t2b.Desc_"}, headIn.getString("Desc_"));

        if (headIn.hasValue("Spec_"))
            f.byLink(new String[]{"t2b.Spec_"}, headIn.getString("Spec_"));

        f.add("select t2b.TBNo_,t2b.It_,t2b.WKNo_,t2h.DeptCode_,t2h.TBDate_,t2b.OrdNo_,t2b.OrdIt_,t2b.It_,t2b.PartCode_,");
        f.add("t2b.Num_,t2b.Desc_,t2b.Spec_,t2b.Unit_,t2b.Remark_,pi.PartType_,t2h.ManageNo_");
        f.add("from %s t2b", "TranC2B");
        f.add("inner join %s t2h on t2h.CorpNo_=t2b.CorpNo_ and t2h.TBNo_=t2b.TBNo_", "TranC2H");
        // The inner join drops any line whose PartCode_ has no PartInfo record.
        f.add("inner join %s pi on pi.CorpNo_=t2b.CorpNo_ and pi.Code_=t2b.PartCode_", "PartInfo");
        f.setOrderText("order by t2b.TBNo_,t2b.It_");
        MysqlQuery ds = f.openReadonly();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        ds.first();
        while (ds.fetch()) {
            // BackNum_ starts as a copy of the line's Num_.
            ds.setValue("BackNum_", ds.getDouble("Num_"));
            // Department names come from a batch cache of DeptEntity keyed by the line's
            // DeptCode_.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            ds.setValue("DeptName_", deptName);
            // NeedNum_ is set only for lines that reference an order; other lines carry no
            // NeedNum_ value.
            if (!Utils.isEmpty(ds.getString("OrdNo_"))) {
                setMakeListBInfo(handle, ds, ds.getString("OrdNo_"), ds.getString("OrdIt_"), ds.getString("PartCode_"));
            }
        }
        return ds.setState(1).disableStorage();
    }


    //生产工单信息
    private void setMakeListBInfo(IHandle handle, DataSet data, String ordNo, String ordIt, String partCode) {
        // Reads NeedNum_ from MakeListB for the corp, order and part and writes it onto the
        // current row of data. No match writes 0, and with several matches the first row's value
        // is used.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select NeedNum_ from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'",
                quoteText(handle.getCorpNo()), quoteText(ordNo), quoteText(partCode));
        ds.openReadonly();
        data.setValue("NeedNum_", ds.eof() ? 0 : ds.getDouble("NeedNum_"));
    }

    /**
     * A null value becomes an empty string. Backslashes are doubled and each single quote becomes
     * two, e.g. it's becomes it''s, so the text can sit inside a quoted SQL literal.
     */
    private static String quoteText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
