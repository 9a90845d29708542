/*
 * Implements the service for miscellaneous material-issue documents: header rows in TranC2H and
 * line rows in TranC2B, tagged with TB_ = BI. Public entry points search, create, load, edit,
 * print and change status. update_status opens one transaction and sends the document to a private
 * helper by target status: -1 voids, 0 reverts a confirmed document, 1 confirms. Confirming and
 * reverting post mirrored stock and demand changes through an UpdateManager, write back taken
 * quantities on linked demand lines with updateML, update lot-number status and sync the result
 * outward. Every status helper first loads header and lines with openTranDetail.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_BI;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

/**
 * Prototype scope gives each lookup a fresh instance, so the dataIn and dataOut state that every
 * method reads and writes is never shared between requests.
 */
@Description("杂项领料单")
@Component
@Scope("prototype")
public class SvrTranBI extends CustomService {
    /**
     * Resolves stored user codes in UpdateUser_ and AppUser_ to display names for download and
     * printing.
     */
    @Autowired
    private UserList userList;

    // 查询
    public boolean search() {
        // Every filter is optional except company and document type, so an empty head lists all BI
        // documents of the current company.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Only TBDate_From is tested, so a caller that sends a start date is expected to send
        // TBDate_To as well.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.BI.name());
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        // A Status_ above -2 filters on that exact value. -2 or lower becomes the raw condition
        // Status_>-1, which lists drafts and confirmed documents but leaves voided (-1) ones out.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("Status_", headIn.getInt("Status_"));
            else
                f.byParam("Status_>-1");
        }
        // Free text is matched against both the remark and the management number.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Remark_", "ManageNo_"}, headIn.getString("SearchText_"));
        f.add("select * from %s", "TranC2H");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        // One batch cache serves every output row, so each department code is looked up once at
        // most. getOrDefault fills DeptName_ when a code has no department.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    // 新增单头
    public boolean append() {
        // Creates only the header. Lines are added later through modify, which keys them on It_.
        DataRow headIn = dataIn().head();
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BI);
        MysqlQuery ds = new MysqlQuery(this);
        // A maximum of 0 opens the table with no rows. This gives the column structure for the
        // single append that follows.
        ds.setMaximum(0);
        ds.add("select * from %s", "TranC2H");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.open();

        ds.append();
        ds.setValue("ID_", Utils.newGuid());
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("TB_", TBType.BI.name());
        ds.setValue("TBDate_", new FastDate());
         // Uses exists rather than hasValue, so a WHCode_ field sent with an empty value is stored
         // as empty. The corporate default warehouse is used only when the field is absent.
         if (headIn.exists("WHCode_")) {
            ds.setValue("WHCode_", headIn.getString("WHCode_"));
         } else
            ds.setValue("WHCode_", DefaultCWCode.getString(this));
        ds.setValue("TBNo_", tbNo);
        ds.setValue("Currency_", "CNY");
        ds.setValue("DeptCode_", headIn.getString("DeptCode_"));
        // A new document starts as an unconfirmed draft (Status_ 0, Final_ false) with zero
        // amounts, exchange rate 1 and the creating user as applicant.
        ds.setValue("Type_", 0);
        ds.setValue("Status_", 0);
        ds.setValue("ExRate_", 1);
        ds.setValue("Final_", false);
        ds.setValue("PayType_", 1);
        ds.setValue("Tax_", 0);
        ds.setValue("TOriAmount_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        // The generated number is the only output. Callers use it for the following download or
        // modify calls.
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 提取单头及单身信息
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        // The number is checked before any query, so an empty TBNo_ never reaches the database.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());

        // The output head carries every stored header column plus three resolved display names:
        // department, last updater and applicant.
        dataOut().head().copyValues(dsH.current());
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);

        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", userList.getName(updateUser));

        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", userList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s b", "TranC2B");
        dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines are returned in It_ order, the sequence that setBodyReindex keeps dense after each
        // save.
        dsB.add("order by TBNo_,It_");
        dsB.open();
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Saves the header and the full set of lines from a draft in one transaction. dataIn holds the
     * whole line list keyed by It_, not a delta.
     */
    public boolean modify() throws WorkingException, TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // 调用异常，不能保存已生效的数据
            if (headIn.getBoolean("Final_"))
                throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new WorkingException(Lang.as("单据编号不允许为空！"));

            // 提取单头
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "TranC2H");
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            // Only confirmed (Status_ 1) documents are blocked here. Drafts and voided documents
            // can still be saved.
            if (cdsTranH.getInt("Status_") == 1)
                throw new WorkingException(Lang.as("已确认的单据不可以进行修改保存！"));

            // 提取单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            // 更新单头
            cdsTranH.edit();
            // TBDate_, DeptCode_, ManageNo_ and WHCode_ keep their stored values when missing from
            // the input. Remark_ is always overwritten, even with an empty value.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("DeptCode_"))
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            if (headIn.hasValue("ManageNo_"))
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            if (headIn.hasValue("WHCode_"))
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 删除单身中多余的行
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn().locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.next();
                else
                    cdsTranB.delete();
            }
            // The 500-row limit is checked after the deletions but before any line is written. The
            // exception leaves the transaction uncommitted.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn().size() > 500);

            // 更新单身
            double totalAmount = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                // A known It_ updates the existing line. An unknown It_ creates one and copies the
                // part's identity, spare quantity, cost and Final_ flag only at creation, so later
                // saves cannot change the part on an existing line.
                if (cdsTranB.locate("It_", it))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.copyRecord(dataIn().current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_",
                            "SpareNum_", "CostUP_", "Final_"});
                }
                cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("CurStock_", dataIn().getDouble("CurStock_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
                cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                // Demand references are written only when present. An existing link survives a
                // save that omits them.
                if (dataIn().current().hasValue("OrdNo_"))
                    cdsTranB.setValue("OrdNo_", dataIn().getString("OrdNo_"));
                if (dataIn().current().hasValue("OrdIt_"))
                    cdsTranB.setValue("OrdIt_", dataIn().getInt("OrdIt_"));
                cdsTranB.post();
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            // Renumbering runs after the total is stored, so gaps left by deleted lines close
            // before the lines are returned and committed.
            setBodyReindex(cdsTranB);

            // 输出数据
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    // 更新单据状态
    public boolean update_status() throws DataException {
        // The helpers either return true or throw. A thrown exception leaves the transaction
        // uncommitted, so every stock, demand and header change made during that call is left out
        // of the commit.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            boolean result;
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:                      // 作废
                    result = updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:                      // 取消确认
                    // Reverting and confirming both take the lock from
                    // DitengCommon.mrNotFinishLock before touching stock. Voiding does not,
                    // because it posts no stock movement.
                    DitengCommon.mrNotFinishLock(this);
                    result = updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:                      // 确认
                    DitengCommon.mrNotFinishLock(this);
                    result = updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result)
                tx.commit();
            return true;
        }
    }

    // 查询已生效的领料需求单明细
    public boolean searchML() {
        // Lists lines of confirmed (Final_ true) ML demand documents so that issue lines can be
        // linked to them through OrdNo_ and OrdIt_.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.ML.name());
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("MLFinish_"))
            f.byField("b.MLFinish_", headIn.getInt("MLFinish_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        // Without MaxRecord_ at most 100 rows are returned.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(100);
        // DiffNum is the quantity still to be issued. Example: Num_ 10 with TakeNum_ 6 gives
        // DiffNum 4.
        f.add("select h.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.TakeNum_,(b.Num_-b.TakeNum_) as DiffNum,");
        f.add("sn.Stock_,b.Remark_,b.CWCode_,b.OriUP_,b.Unit_,b.MLFinish_");
        f.add("from %s h", "TranC2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        // The inner join on StockNum for the current year-month drops any demand line whose part
        // and warehouse have no stock record this month.
        f.add("inner join %s sn on sn.CorpNo_=b.CorpNo_ and sn.YM_=%s and sn.PartCode_=b.PartCode_ and sn.CWCode_=b.CWCode_", "StockNum", new Datetime().getYearMonth());
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 查询已确认的 FA 单据明细
    public boolean searchFA() {
        // Uses snake_case field names in both input and output, unlike the other queries here. It
        // returns lines of confirmed (status_ 1) FA documents with supplier, department and
        // current-month stock.
        DataRow headIn = dataIn().head();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.dept_code_,h.manage_no_,p.SupCode_ as sup_code_,s.Stock_ as stock_");
        ds.add("from %s h", "tranfah");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "tranfab");
        ds.add("inner join %s p on h.corp_no_=p.CorpNo_ and b.part_code_=p.Code_", "PartInfo");
        ds.add("inner join %s s on h.corp_no_=s.CorpNo_ and b.cw_code_=s.CWCode_ and b.part_code_=s.PartCode_ and s.YM_=%s", "StockNum", new Datetime().getYearMonth());
        SqlWhere where = ds.addWhere().eq("h.corp_no_", getCorpNo()).eq("h.status_", 1);
        if (headIn.hasValue("tb_no_")) {
            where.like("b.tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
        }
        // The search text forms one OR group across number, remark, part code, spec and
        // description. AND joins that group to the other filters.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_");
            where.AND().or().like("b.tb_no_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.part_code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.spec_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.desc_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        // 项次
        if (headIn.hasValue("it_")) {
            where.eq("b.it_", headIn.getString("it_"));
        }

        // The end date is pushed to the end of its day, so documents dated on date_to_ are
        // included.
        if (headIn.hasValue("date_from_")) {
            where.between("h.tb_date_", headIn.getDatetime("date_from_"), headIn.getDatetime("date_to_").toDayEnd());
        }
        if (headIn.hasValue("manage_no_")) {
            where.like("h.manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("h.dept_code_", headIn.getString("dept_code_"));
        }
        // 只查有库存
        if (headIn.hasValue("stock_")) {
            where.gt("s.Stock_", 0);
        }
        where.build();
        // Defaults to 100 rows when max_record_ is absent.
        if (headIn.hasValue("max_record_")) {
            ds.setMaximum(headIn.getInt("max_record_"));
        } else {
            ds.setMaximum(100);
        }
        ds.add("order by b.tb_no_,b.it_");
        // Opened read-only with storage disabled because rows are only copied into dataOut, never
        // posted back.
        ds.openReadonly().disableStorage();

        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Supplier and department names are added only when the row has the matching code.
        while (ds.fetch()) {
            dataOut().append().copyRecord(ds.current());
            if (ds.current().hasValue("sup_code_"))
                dataOut().setValue("sup_name_", supBatch.get(ds.getString("sup_code_")).get().getShortName_());
            if (ds.current().hasValue("dept_code_"))
                dataOut().setValue("dept_name_", deptBatch.get(ds.getString("dept_code_")).get().getName_());
        }
        return true;
    }

    // 杂项领料单列印
    public boolean getDetailData1() throws ServiceExecuteException {
        // Fills dataOut directly as the print data set: header fields in the head and one output
        // row per document line.
        DataRow headIn = dataIn().head();

        String baNo = headIn.getString("TBNo_");
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        // ReportOptions supplies the company name and the price-visibility setting used below.
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s", "TranC2H");
        cdsTmp.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", baNo).build();
        cdsTmp.open();

        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // If the number is not found, the head stays empty, but the line query still runs and may
        // add rows.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            // AppUser_ is written as the applicant's display name, not the stored code. PrintUser_
            // records who is printing.
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());

            String deptName = findBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }

        // clear resets the query text so the same query object can be reused for the line query.
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_,b.CWCode_");
        cdsTmp.add("from %s b", "TranC2B");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", baNo).build();
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "SpareNum_", "Remark_", "CurStock_", "OrdNo_", "OrdIt_", "CWCode_");
            // Unit price and amount are copied unless the price control is upHide. When hidden,
            // those columns stay unset in the print output.
            if (app.getShowInUP() != UserPriceControlEnum.upHide) {
                cdsTranB.current().copyValues(cdsTmp.current(), "OriUP_", "OriAmount_");
            }
            // Lines with this exact part code print a quantity of 0. Every other line prints its
            // stored Num_.
            if ("{04}".equals(cdsTmp.getString("PartCode_")))
                cdsTranB.setValue("Num_", 0);
            else
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            cdsTranB.post();
        }
        return true;
    }

    /**
     * Rewrites It_ as each row's record number in the data set's current order. Example: rows with
     * It_ 2,5,7 become 1,2,3. Callers load lines afterwards ordered by It_.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    // 取消确认
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Passing true lets a missing header through openTranDetail without an exception.
        openTranDetail(cdsTranH, cdsTranB, tbNo, true);

        // 检查撤销权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // Reverting requires the cancel right on the stock.tran.ba passport.
        DataValidateException.stopRun(Lang.as("您没有杂项领料单撤销权限，不允许撤销！"), !ps.isCancel());

        // Documents already posted to accounting (ToAcc_ 1) cannot be reverted.
        if (cdsTranH.getInt("ToAcc_") == 1) { //已经抛往财务的不能再反审核
            throw new WorkingException(Lang.as("此单已抛转至财务不允许撤销！"));
        }

        // Fails when the business period for the document's year-month is closed.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 必须已确认的单据才允许执行
        if (cdsTranH.getInt("Status_") == 0) //已经取消确认的状态下再点取消确认
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        // Voided documents report who last updated them and when, taken from the header's update
        // fields.
        if (cdsTranH.getInt("Status_") == -1) //已作废
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 更新库存及需求量
        UpdateManager um = new UpdateManager(this);
        // Stock books are posted against the document's own month, not the current month.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BI bean = Application.getBean(this, LotNo_BI.class);
        // Collects each lot-controlled part once, however many lines use it.
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            //判断是否启用批号
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_")))
                items.add(cdsTranB.getString("PartCode_"));

            // Reverses the confirmation: stock goes back up and issued quantity and amount go
            // negative. Example: Num_ 5 at OriUP_ 2 posts stock +5, out quantity -5 and out amount
            // -10.
            double num = cdsTranB.getDouble("Num_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount(num * oriUP * -1);

            // 写入库存日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);

            // Only lines linked to a demand line (both OrdNo_ and OrdIt_ non-empty) restore the
            // planned quantity and subtract their quantity from that line's TakeNum_.
            if (!"".equals(cdsTranB.getString("OrdNo_")) && !"".equals(cdsTranB.getString("OrdIt_"))) {
                MrpNumStockData data = um.add(new MrpNumStockData()); // 需求量
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPlanNum(num);

                updateML(cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), -num);
            }
        }
        // Lot status for each collected part is set with -1, the opposite of the 1 used on
        // confirmation.
        for (String key : items)
            bean.updateNum_Status(tbNo, key, -1);
        // Book changes are applied once, after every line has been queued.
        um.execute();

        // 更新单据状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 向Erp同步单据状态
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBI", dsErp);

        // 重算被撤销月份库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("杂项领料单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // The reversal is written to the history log at the Year1 level.
        String tempStr = String.format(Lang.as("%s 撤消了已生效的杂项领料单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 单据确认
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Passing false makes a missing header throw TBNoNotFindException.
        openTranDetail(cdsTranH, cdsTranB, tbNo, false);

        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有杂项领料单确认权限，不允许确认！"), !ps.isFinish());

        // Dates are compared by month start, so any date in the current month or earlier passes.
        // Only a later month is rejected.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new WorkingException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        // The warehouse-control mode decides where the warehouse comes from: whcNone and whcHead
        // take it from the header, whcBody from each line.
        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 必须未确认的单据才允许执行
        if (cdsTranH.getInt("Status_") == 1)
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));

        // The date and warehouse changes are posted before the empty checks below. A failure there
        // leaves the transaction uncommitted.
        cdsTranH.edit();
        // 更新单据日期为生效日期
        if (UpdateTBDateToEffectiveDate.isOn(this))
            cdsTranH.setValue("TBDate_", new FastDate());
        if (whs.equals(TWHControl.whcNone)) // 根據系統參數設置
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        cdsTranH.post();
        // Whatever the control mode, the header warehouse must be non-empty.
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode))
            throw new WorkingException(Lang.as("仓别不允许为空"));

        if (cdsTranB.eof())
            throw new WorkingException(Lang.as("单身记录为空，不允许确认单据！"));

        // Total of the recomputed line amounts, written to the header after the loop.
        double fOriAmount = 0;
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BI bean = Application.getBean(this, LotNo_BI.class);
        //统计批号信息
        Map<String, Double> items = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // Under whcNone or whcHead each line's warehouse is overwritten with the header's.
            // Under whcBody each line must already name its own.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new WorkingException(Lang.as("仓别不允许为空"));
                    break;
                default:
                    break;
            }
            cdsTranB.setValue("Final_", true);
            // The amount is recomputed from price and quantity, ignoring what modify stored.
            // Example: OriUP_ 2.5 times Num_ 4 gives 10.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();
            fOriAmount += cdsTranB.getDouble("OriAmount_");

            double num = cdsTranB.getDouble("Num_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            // Stock decreases by the issued quantity, while out quantity and out amount increase.
            // This mirrors the signs used when reverting.
            stockData.setStock(num * -1);
            stockData.setOutNum(num).setOutAmount(num * oriUP);

            // 写入库存日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num * -1, 1);

            // Linked demand lines lose planned quantity, and their TakeNum_ grows by this line's
            // quantity through updateML.
            if (!"".equals(cdsTranB.getString("OrdNo_")) && !"".equals(cdsTranB.getString("OrdIt_"))) {
                MrpNumStockData data = um.add(new MrpNumStockData()); // 需求量
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPlanNum(num * -1);

                updateML(cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), num);
            }
            //判断是否启用批号
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (items.containsKey(cdsTranB.getString("PartCode_")))
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                else
                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
            }
        }
        for (String partCode : items.keySet()) {
            // The lot status is set to 1 only for parts where checkLotNo accepts the summed
            // quantity.
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode)))
                bean.updateNum_Status(tbNo, partCode, 1);
        }
        // Book changes run after all lines and lot checks, still inside the caller's transaction.
        um.execute();

        // 更新单据状态
        cdsTranH.edit();
        // Confirmed documents have Status_ 1 and Final_ true. modify and voiding both refuse
        // documents in this state.
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 向Erp同步单据状态
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBI", dsErp);

        // 重算跨月生效的库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("杂项领料单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的杂项领料单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Adds deltaNum to TakeNum_ of the demand line whose TBNo_ is ordNo and whose It_ is ordIt.
     * Confirmation passes a positive delta, reversal a negative one.
     */
    private void updateML(String ordNo, String ordIt, double deltaNum) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2B");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("需求单 %s 序 %s 不存在，无法回写领料数量"), ordNo, ordIt));
        // Example: Num_ 10 and TakeNum_ 6. A delta of 4 gives 10 and marks the line finished. A
        // delta of 5 gives 11 and is rejected. A delta of -4 gives 2 and clears the finished flag.
        double takeNum = ds.getDouble("TakeNum_") + deltaNum;
        if (takeNum > ds.getDouble("Num_"))
            throw new WorkingException(String.format(Lang.as("需求单 %s 序 %s 领料数量不允许大于需求数量"), ordNo, ordIt));
        ds.edit();
        ds.setValue("TakeNum_", takeNum);
        // MLFinish_ is 1 only when the taken quantity exactly equals the demand quantity. Any
        // other value stores 0.
        if (takeNum == ds.getDouble("Num_"))
            ds.setValue("MLFinish_", 1);
        else
            ds.setValue("MLFinish_", 0);
        ds.post();
    }

    // 作废
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // Voiding accepts a missing header in openTranDetail, as reverting does.
        openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // Voiding requires the recycle right on the stock.tran.ba passport.
        DataValidateException.stopRun(Lang.as("您没有杂项领料单作废权限，不允许作废！"), !ps.isRecycle());

        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        // A confirmed document must be reverted to a draft before it can be voided, so voiding
        // never needs to undo stock.
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));

        // Only the status and the update fields change. The lines are left in place.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        LotNo_BI bean = Application.getBean(this, LotNo_BI.class);
        //删除批号
        bean.delete(this, tbNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的杂项领料单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 提取单头与单身信息
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.add("select * From %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);

        // Lines are loaded even when no header was found, with no ordering clause.
        cdsTranB.add("select * From %s", "TranC2B");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranB.open();
    }
}
