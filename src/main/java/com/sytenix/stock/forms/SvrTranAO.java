/*
 * Handles the miscellaneous inbound stock document: header rows in TranC2H with TB_ AO, body rows
 * in TranC2B, and per-box split rows in t_proday_detail that carry lot numbers. append creates a
 * draft header, modify saves header and body, and update_status drives the life cycle: -1 voids a
 * draft, 1 confirms it and posts stock, lot and amount changes, and 0 cancels a confirmed document
 * by posting the same quantities negated. The split-box methods keep t_proday_detail and the body
 * Num_ in step through updateTranC2B; delete and save refuse when the header Status_ is 1 or -1,
 * and copy refuses when it is 1. search, exportList, download and getReportData read documents
 * back with department and user names filled in.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_AO;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableUpdateCWByBill;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Registered as a prototype-scoped Spring component, so each lookup of the bean gets a fresh
 * instance.
 */
@Description("其他入库单")
@Component
@Scope("prototype")
public class SvrTranAO extends CustomService {
    /**
     * User cache, used only to turn the UpdateUser_, AppUser_ and current user codes into display
     * names in download and getReportData.
     */
    @Autowired
    private UserList userList;

    /**
     * Deletes one split-box row by UID_ and then recomputes the body quantities of its document.
     * The row must exist, and its document must be in TranC2H with Status_ neither 1 nor -1.
     * Otherwise a DataValidateException stops the call before anything is changed.
     */
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String uid = headIn.getString("UID_");
        // Only an exactly empty UID_ is rejected here; an unknown UID_ is caught by the eof check
        // below.
        DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));

        MysqlQuery query = new MysqlQuery(handle);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("UID_", uid);
        query.add("select * from %s", "t_proday_detail");
        where.build();
        query.open();

        // query stays positioned on the found row, so the later query.delete() removes exactly
        // that row.
        DataValidateException.stopRun(Lang.as("记录不存在，无法删除"), query.eof());

        // The document number comes from the stored split row, not from the input, and selects the
        // header whose status is checked.
        String tbNo = query.getString("TBNo_");
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select Status_ from %s", "TranC2H");
        mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        mq.openReadonly();

        // A missing header stops the call; header Status_ 1 and -1 each stop it with their own
        // message.
        DataValidateException.stopRun(String.format(Lang.as("其他入库单 %s 不存在！"), tbNo), mq.eof());
        DataValidateException.stopRun(String.format(Lang.as("其他入库单 %s 已生效！,不允许删除数据"), tbNo),
                mq.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format(Lang.as("其他入库单 %s 已作废！,不允许删除数据"), tbNo),
                mq.getInt("Status_") == -1);

        // The delete and the re-summing share one transaction; if updateTranC2B throws,
        // tx.commit() is not reached.
        try (Transaction tx = new Transaction(handle)) {
            query.delete();
            // After the row is removed, TranC2B Num_ for its part is reset to the sum of the
            // remaining split rows. A part whose last split row is gone keeps its old body values,
            // because updateTranC2B only edits parts that appear in the sum.
            updateTranC2B(handle, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Duplicates one split-box row as a new box under the same document, with a fresh BoxNo_ and
     * LotNo_. Only a header with Status_ 1 blocks the copy. The Remark_ of the header's department
     * becomes the lot prefix.
     */
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));

        MysqlQuery query = new MysqlQuery(handle);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("UID_", uid);
        query.add("select * from %s", "t_proday_detail");
        where.build();
        query.open();
        DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), query.eof());

        String tbNo = query.getString("TBNo_");
        String remark = "";
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery max = new MysqlQuery(handle);
        dsH.add("select DeptCode_,Status_ from %s", "TranC2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.openReadonly();
        if (dsH.getInt("Status_") == 1) {
            throw new WorkingException(Lang.as("其他入库单已生效，不允许复制，请重新进入此页面！"));
        }
        // With no DeptCode_ the prefix stays empty. With a code that has no DeptEntity the call
        // fails with a DataValidateException.
        if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
            DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"))
                    .orElseThrow(() -> new DataValidateException(Lang.as("部门代码不存在！")));
            remark = entity.getRemark_();
        }
        // The next box number continues from the highest BoxNo_ among this company's split rows
        // whose AppDate_ text starts with today's date and whose LotNo_ starts with the prefix.
        // Numbering therefore restarts for each prefix on each day.
        max.add("select max(BoxNo_) as BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), remark);
        max.open();

        // cdsTmp opens all split rows of the document, so the copy can be appended to that dataset
        // and posted as a new row.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        cdsTmp.add("order by BoxNo_");
        cdsTmp.open();

        // lastNo is one past the highest box found; for example, a highest BoxNo_ of 012 gives 13.
        int lastNo = max.eof() ? 1 : max.getInt("BoxNo_") + 1;
        String no = "000";
        String date = new Datetime().format("yyMMdd");

        try (Transaction tx = new Transaction(handle)) {
            cdsTmp.append();
            cdsTmp.copyRecord(query.current());
            // Padding with "000" and keeping the last three characters yields a three-digit box
            // number: 13 becomes "00013" and then "013". Values above 999 keep only their last
            // three digits, so 1000 gives "000".
            String newBoxNo = no + lastNo;
            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
            // LotNo_ is the prefix, then today's date as yyMMdd, then the box number; prefix "A"
            // and box "013" give "A", six date digits, and "013". Every other field keeps what
            // copyRecord brought from the source row.
            cdsTmp.setValue("LotNo_", remark + date + cdsTmp.getString("BoxNo_"));
            cdsTmp.post();

            // Re-summing adds the copied box's Num_ to its part's body total.
            updateTranC2B(handle, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Writes edited split-box rows back by UID_ and re-sums the body quantities. The dataIn head
     * carries TBNo_, and each data row carries one split row's UID_ and its new values. Validation
     * runs to the end before the transaction opens, so a lot-number clash stops the call before
     * anything is written.
     */
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Status_ from %s", "TranC2H");
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("其他入库单 %s 不存在！"), tbNo), query.eof());
        DataValidateException.stopRun(String.format(Lang.as("其他入库单 %s 已生效！,不允许修改数据"), tbNo), query.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format(Lang.as("其他入库单 %s 已作废！,不允许修改数据"), tbNo), query.getInt("Status_") == -1);

        // query is reused: clear() drops the status SQL, and each input row looks up its LotNo_
        // across the whole company. A LotNo_ already held by a row with another UID_ fails. One
        // held by the same UID_, such as an unchanged lot, passes. Only the first matching row is
        // compared.
        while (dataIn.fetch()) {
            String uid = dataIn.getString("UID_");
            query.clear();
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and LotNo_='%s'", handle.getCorpNo(), dataIn.getString("LotNo_"));
            query.openReadonly();
            if (!query.eof() && !query.getString("UID_").equals(uid))
                throw new WorkingException(Lang.as("批号已存在"));
        }

        try (Transaction tx = new Transaction(handle)) {
            // first() rewinds dataIn after the validation loop, so the write loop walks every row
            // again.
            dataIn.first();
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                MysqlQuery detail = new MysqlQuery(handle);
                SqlWhere where = detail.addWhere();
                where.eq("CorpNo_", handle.getCorpNo());
                where.eq("UID_", uid);
                detail.add("select * from %s", "t_proday_detail");
                where.build();
                detail.open();
                // Company plus UID_ selects the stored row; an unknown UID_ leaves detail empty,
                // and that input row is skipped without error.
                while (detail.fetch()) {
                    detail.edit();
                    detail.setValue("RC_", dataIn.getString("RC_"));
                    detail.setValue("FK_", dataIn.getString("FK_"));
                    detail.setValue("FAW_", dataIn.getString("FAW_"));
                    detail.setValue("JTS_", dataIn.getString("JTS_"));
                    // Num_ is taken from the input as given; updateTranC2B below turns the new box
                    // quantities into body totals.
                    detail.setValue("Num_", dataIn.getDouble("Num_"));
                    detail.setValue("GrossWeight_", dataIn.getDouble("GrossWeight_"));
                    detail.setValue("NetWeight_", dataIn.getDouble("NetWeight_"));
                    detail.setValue("Remark_", dataIn.getString("Remark_"));
                    detail.setValue("EnDesc_", dataIn.getString("EnDesc_"));
                    detail.setValue("UpdateUser_", handle.getUserCode());
                    detail.setValue("UpdateDate_", new Datetime());
                    detail.setValue("LotNo_", dataIn.getString("LotNo_"));
                    detail.post();
                }
            }
            updateTranC2B(handle, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Recomputes TranC2B quantities from the split rows. It sums t_proday_detail Num_ per
     * PartCode_ for the document. Then, for each body row whose part appears in that sum, it sets
     * Num_ to the total and Num1_ to Num_ divided by Rate1_. Body rows for parts without split
     * rows keep their values. Callers run it inside their own transaction.
     */
    private void updateTranC2B(IHandle handle, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.add("group by PartCode_");
        ds.open();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "TranC2B");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        cdsTmp.open();

        while (cdsTmp.fetch()) {
            // ds.locate finds the part's total. Two body rows with the same part both receive the
            // full total.
            if (ds.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                cdsTmp.edit();
                cdsTmp.setValue("Num_", ds.getDouble("Num_"));

                // A Rate1_ of 0 is replaced by 1, so the division never uses zero. For example, a
                // total of 120 with Rate1_ 12 gives Num1_ 10. With Rate1_ 0 it gives Rate1_ 1 and
                // Num1_ 120.
                if (cdsTmp.getDouble("Rate1_") == 0) {
                    cdsTmp.setValue("Rate1_", 1);
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_"));
                } else
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));
                cdsTmp.post();
            }
        }
    }

    /**
     * Returns the split-box list for a document. It first generates boxes for any lot-tracked part
     * that has none yet. Unlike the other split-box methods, it does not check the header Status_.
     * Generated rows are posted one by one without a transaction.
     */
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("入库单号不允许为空！"), "".equals(tbNo));

        MysqlQuery dsB = new MysqlQuery(handle);
        // Only body rows whose part has PartInfo UseLotNumber_ = 1 are candidates for automatic
        // splitting; each comes with its PartInfo BoxNum_ and EnDesc_.
        dsB.add("select b.PartCode_,b.OrdNo_,b.OrdIt_,b.Num_,p.BoxNum_,p.EnDesc_");
        dsB.add("from %s b", "TranC2B");
        dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), tbNo);
        dsB.openReadonly();

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select ManageNo_ from %s", "TranC2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        cdsTmp.open();

        // The lot prefix is the header's ManageNo_ when that is set, otherwise today's date as
        // yyMMdd.
        String manageNo = "";
        if (!Utils.isEmpty(dsH.getString("ManageNo_")))
            manageNo = dsH.getString("ManageNo_");
        else
            manageNo = new Datetime().format("yyMMdd");

        // Box numbering per day and per prefix follows the same rule as in copyProdayDetail.
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select max(BoxNo_) as BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), manageNo);
        max.open();

        // lastNo is one past the highest box, and the loop increments it again before each use. So
        // with a highest box of 012, lastNo is 13 and the first new box is 014.
        int lastNo = max.eof() ? 1 : max.getInt("BoxNo_") + 1;
        String no = "000";

        // 如果 t_proday_detail 没有相关数据，从 tranb 同步
        while (dsB.fetch()) {
            // A part is split only when no split row exists for it. Rows appended earlier in this
            // loop count too, so a part on two body rows is split once, from the first row's Num_.
            if (!cdsTmp.locate("PartCode_", dsB.getString("PartCode_"))) {
                DataValidateException.stopRun(String.format(Lang.as("商品 %s 未设置装箱数量，无法生成分箱数据！"),
                        dsB.getString("PartCode_")), dsB.getDouble("BoxNum_") <= 0);
                // The box count is the number of whole boxes, plus one when the remainder after
                // Utils.roundTo is above zero. For example, Num_ 25 with BoxNum_ 10 gives size 2
                // and remainder 5, so 3 boxes of 10, 10 and 5. Num_ 20 gives 2 boxes of 10.
                int size = (int) (dsB.getDouble("Num_") / dsB.getDouble("BoxNum_"));
                double remainder = Utils.roundTo(dsB.getDouble("Num_") % dsB.getDouble("BoxNum_"), -2);
                if (remainder > 0)
                    size++;

                for (int i = 1; i <= size; i++) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                    cdsTmp.setValue("TBNo_", tbNo);
                    cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                    cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                    lastNo += 1;
                    String newBoxNo = no + lastNo;
                    cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length()-3));
                    cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                    // Only the last box takes the remainder; every other box holds a full BoxNum_.
                    if (i == size && remainder > 0)
                        cdsTmp.setValue("Num_", remainder);
                    else
                        cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));

                    cdsTmp.setValue("CompensateNum_", 0);
                    // New boxes start with CompensateNum_ 0 and Reject_ 1. They are stamped with
                    // the current user and time for both creation and update.
                    cdsTmp.setValue("Reject_", 1);
                    cdsTmp.setValue("AppDate_", new Datetime());
                    cdsTmp.setValue("AppUser_", handle.getUserCode());
                    cdsTmp.setValue("UpdateDate_", new Datetime());
                    cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                    cdsTmp.post();
                }
            }
        }

        // The result joins PartInfo for Desc_ and Spec_, so split rows whose part has no PartInfo
        // entry are not returned. Rows are ordered by part, then by box.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
        query.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Reject_,d.Remark_,d.CompensateNum_");
        query.add("from %s d", "t_proday_detail");
        query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.add("order by d.PartCode_,d.BoxNo_");
        query.open();

        return query.setState(1).disableStorage();
    }

    /**
     * Lists AO headers of the company, using optional filters from the dataIn head. TBDate_To is
     * read only when TBDate_From is given. A Status_ above -2 filters on that exact status. A
     * Status_ of -2 or lower returns every status above -1, which leaves out voided documents.
     */
    @Override
    public boolean search() throws ServiceExecuteException {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.AO.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against both Remark_ and ManageNo_ through byLink.
            f.byLink(new String[] {"Remark_", "ManageNo_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }

        // MaxRecord_ caps the number of rows returned, through setMaximum.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select * from %s", "TranC2H");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        // Departments are loaded in one batch; an unknown DeptCode_ gets the getOrDefault fallback
        // as its DeptName_.
        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            // Status_ 2 is the value updateStatus1 sets when the workflow check does not pass. For
            // such rows, the workflow audit text is fetched and each "<br>" in it is replaced by
            // "&nbsp;".
            if (dataOut().getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", dataOut().getString("TBNo_"),
                                "data", "")).getHeadOutElseThrow()
                        .getString("result");
                dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return true;
    }

    /**
     * Creates a draft AO header with a new document number and returns its fields in the dataOut
     * head. BuildTBNo generates the number. If a header with that number already exists, the call
     * fails instead of overwriting it.
     */
    public boolean append() throws WorkingException {
        var headIn = dataIn().head();

        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AO);
        var ocH = EntityOne.open(this, Tranc2hEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(Lang.as("单号已存在！")));
        ocH.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(getCorpNo());
            item.setTB_(TBType.AO.name());
            item.setTBDate_(new FastDate());
            // WHCode_ is checked with exists(), so a field sent even when empty is kept, and only
            // a missing field falls back to the company default warehouse. ManageNo_ and Remark_
            // are checked with hasValue and default to "".
            item.setWHCode_(headIn.exists("WHCode_") ? headIn.getString("WHCode_") : DefaultCWCode.getString(this));
            item.setManageNo_(headIn.hasValue("ManageNo_") ? headIn.getString("ManageNo_") : "");
            item.setRemark_(headIn.hasValue("Remark_") ? headIn.getString("Remark_") : "");
            item.setTBNo_(tbNo);
            item.setCurrency_("CNY");
            item.setDeptCode_(headIn.getString("DeptCode_"));

            // Whether isSync has a value chooses the Type_. The header starts as Status_ 0 with
            // Final_ false, currency CNY at rate 1.0, and zero tax and amount.
            if (headIn.hasValue("isSync"))
                item.setType_(Tranc2hEntity.TypeEnum.云仓管理盘点);
            else
                item.setType_(Tranc2hEntity.TypeEnum.停线手动盘点);

            item.setStatus_(0);
            item.setExRate_(1.0);
            item.setFinal_(false);
            item.setPayType_(1);
            item.setTax_(0.0);
            item.setTOriAmount_(0.0);
            item.setUpdateUser_(getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(getUserCode());
            item.setAppDate_(new Datetime());
            item.setToCost_(false);
        });
        // ocH.dataSet().current() is the inserted row, so callers receive the generated TBNo_ and
        // ID_.
        dataOut().head().copyValues(ocH.dataSet().current());

        return true;
    }

    /**
     * Loads one document for editing. The header fields go into the dataOut head, together with
     * the department name, the receive/dispatch category name and the user names. All body rows
     * follow, ordered by It_.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), tbNo);
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        dataOut().head().copyValues(dsH.current());

        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, dsH.getString("RDCode_"));
        dataOut().head().setValue("RDName_", RDName);

        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", userList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", userList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s b", "TranC2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.add("order by TBNo_,It_");
        dsB.open();

        // Each body row gets an id made of its recNo() plus "_"; for example, recNo 3 gives "3_".
        while (dsB.fetch()) {
            dsB.setValue("id", dsB.recNo() + "_");
        }
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Saves the header and body of an unconfirmed document in one transaction. Body rows are
     * matched to dataIn rows by It_: missing rows are deleted, matching rows are updated, and new
     * It_ values are appended. At the end, It_ is renumbered from the start, so the returned
     * dataOut holds the final numbering. Any exception thrown inside the try leaves tx.commit()
     * unreached.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // Input that itself says Final_ is rejected before the stored header is read; the
            // stored header is then checked separately through Status_.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            }
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                 "TranC2H", getCorpNo(), tbNo);
            cdsTranH.open();

            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                 "TranC2B", getCorpNo(), tbNo);
            cdsTranB.open();

            String whCode = headIn.getString("WHCode_");
            if (Utils.isEmpty(whCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空！"));
            }

            cdsTranH.edit();
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            if (headIn.hasValue("RDCode_")) {
                cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
            }

            // 根据参数设置确定表头是否带仓别
            TWHControl whs = TWHControl.getWHControl(this);
            // TWHControl decides where the warehouse lives. whcNone overwrites the header WHCode_
            // with a fixed localized label. whcHead copies the header warehouse into every body
            // row. whcBody requires a CWCode_ on each input row.
            cdsTranH.setValue("WHCode_", whCode);
            if (whs == TWHControl.whcNone) {
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            }
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 将前台没有的单身记录删除
            cdsTranB.first();
            // Rows whose It_ is absent from dataIn are deleted. The loop calls next() only when it
            // keeps a row, because the delete branch does not call it.
            while (!cdsTranB.eof()) {
                if (dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }

            // The 500-row limit is checked after the deletions, but a throw here still comes
            // before commit.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                 dataIn().size() > 500);

            double totalAmount = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                // New rows copy their descriptive fields and Final_ from the input only once, when
                // appended. Later saves change only CWCode_, CurStock_, the quantity and price
                // fields, Remark_ and DefaultCW_.
                if (cdsTranB.locate("It_", it)) {
                    // 如果有找到则修改此笔资料
                    cdsTranB.edit();
                } else {
                    // 如果没找到，则新增一笔
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                    cdsTranB.copyRecord(dataIn().current(),
                     "Desc_,Spec_,Unit_,SpareNum_,CostUP_,Final_".split(","));
                }

                // tmp keeps the warehouse as it was before this save, so a change can be detected.
                // A whs value not listed in the switch leaves CWCode_ untouched.
                String tmp = cdsTranB.getString("CWCode_");
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        // 检查当前从前台传回的资料(dataIn)
                        if (!Utils.isEmpty(Utils.trim(dataIn().getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
                        } else {
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        }
                }

                // CurStock_ is reloaded only when the row's CWCode_ changed. It uses per-warehouse
                // stock when warehouse management is on, and otherwise the company total for the
                // part. For example, moving a row to another warehouse reloads CurStock_ for the
                // new one.
                if (!tmp.equals(cdsTranB.getString("CWCode_"))) {
                    String partCode = dataIn().getString("PartCode_");
                    double stockNum = 0;
                    if (EnableWHManage.isOn(this)) {
                        stockNum = GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_"));
                    } else {
                        stockNum = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
                    }
                    cdsTranB.setValue("CurStock_", stockNum);
                }

                // The quantity, prices, Remark_ and DefaultCW_ are overwritten on every save,
                // whether the row was edited or appended.
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("DefaultCW_", dataIn().getString("DefaultCW_"));
                cdsTranB.post();

                // TOriAmount_ sums OriAmount_ exactly as the client sent it. modify does not
                // recompute OriUP_ × Num_; updateStatus1 does that at confirmation.
                totalAmount = totalAmount + cdsTranB.getDouble("OriAmount_");
            }

            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();
            // Renumbering after the total is saved leaves It_ contiguous; for example, rows 1, 3
            // and 4 become 1, 2 and 3.
            setBodyReindex(cdsTranB);

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
        }
        return true;
    }

    /**
     * Rewrites the It_ of every row to its recNo(), in the dataset's current order.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Entry point for status changes, driven by the head Status_. -1 voids through updateStatus3,
     * 0 cancels a confirmed document through updateStatus0, and 1 confirms through updateStatus1;
     * any other value throws. The chosen step runs inside one transaction. The follow-up work
     * after that block runs once the commit is done and reads the header and body left in cdsTranH
     * and cdsTranB.
     */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        boolean result;

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    // 作废操作
                    result = this.updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                // mrNotFinishLock is taken only before the two steps that change stock (0 and 1),
                // not before voiding.
                case 0:
                    // 扣除库存
                    DitengCommon.mrNotFinishLock(this);
                    result = this.updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    // 增加库存
                    DitengCommon.mrNotFinishLock(this);
                    result = this.updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(
                            Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }

            // All three helpers return true or throw. A thrown exception therefore skips commit
            // and also skips every follow-up step below.
            if (result) {
                tx.commit();
            }
        }

        // 财务生效或取消生效处理
        if (result && !dataIn().head().getBoolean("isAsync")) {
            // Unless isAsync is set, the accounting transfer bean for AO, when one exists, is sent
            // the new state along with the header TBDate_. -1 maps to void, 0 to draft and 1 to
            // effective. Nothing is sent when the document has no body rows.
            AcSourceDataEntity.TbStateEnum tse;
            switch (status) {
            case -1:
                tse = AcSourceDataEntity.TbStateEnum.作废;
                break;
            case 0:
                tse = AcSourceDataEntity.TbStateEnum.草稿;
                break;
            case 1:
                tse = AcSourceDataEntity.TbStateEnum.生效;
                break;
            default:
                throw new DataValidateException("Unexpected value: " + status);
            }
            AcSourceDataEntity.TbStateEnum state = tse;
            cdsTranB.first();
            if (!cdsTranB.eof()) {
                ITransferAcc bean = ITransferAcc.getBean(TBType.AO);
                if (bean != null)
                    bean.sendToAccQueue(this, tbNo, //
                        cdsTranH.getFastDate("TBDate_"), //
                        TBType.AO, state);
            }
        }

        // 有插件查找此单据，则同步推送到u9
        if (result && !dataOut().head().getBoolean("WorkFlow_")) {
            // WorkFlow_ in the dataOut head is set only when updateStatus1 diverts the document to
            // approval; in that case neither the plugin sync nor the cost-price queue runs.
            // Otherwise the plugin, if present, receives the number and status. For status 0 or 1
            // under the moving-average cost method, a cost-price message is queued locally.
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, status);
            }
            if (status == 0 || status == 1) {
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, status);
                    var queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }
            }
        }

        return true;
    }

    /**
     * Withdraws a document from its workflow. It first detaches the workflow head and body through
     * WorkflowConfig. Then, if the header exists and Status_ is not 1, it puts Status_ back to 0.
     * The WorkflowConfig call is made before the header checks below.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 解除单据流程表头、表身联系
        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(
                    String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }

        // 更新单头状态
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    /**
     * Cancels a confirmed document; the header is opened with AllowEof true. Checks run in this
     * order: cancel permission, no transfer to accounting yet, and ManageNo_ not starting with AQ.
     * Next, for the listed customer group, ManageNo_ must not start with AH. Then come the
     * closed-month check, the plugin sync check, no cloud-warehouse origin, and Status_ exactly 1.
     * The permission, AQ, AH and cloud checks are skipped when isAsync is set. Each body row is
     * then unfinalised, and its quantity is posted negated.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = dataIn().head().getBoolean("isAsync");

        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        DataValidateException.stopRun(Lang.as("您没有其他入库单撤销权限，不允许撤销！"),
                 !ps.isCancel() && !isAsync);

        ITransferAcc bean = ITransferAcc.getBean(TBType.AO);
        if (bean != null && bean.isToAcc(this, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }

        // A ManageNo_ starting with the AQ type name marks a document produced from another
        // document, which only an async call may cancel.
        if (!isAsync && !Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && cdsTranH.getString("ManageNo_").startsWith(TBType.AQ.name())) {
            throw new DataValidateException(Lang.as("此单据为云仓入库单自动生成，不允许手动撤销！"));
        }

        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && CustomerList.CustomerGZJewelryList().contains(getCorpNo())
                && cdsTranH.getString("ManageNo_").startsWith(TBType.AH.name()) && !isAsync) {
            throw new DataValidateException(Lang.as("此单是由其它公司别调拨单调拨生成，不允许撤销！"));
        }

        // The closed-month check uses the document's TBDate_ formatted as yyyyMM.
        String acYM = cdsTranH.getFastDate("TBDate_").format("yyyyMM");
        TAppACLockedSet.checkBusinessColse(this, acYM);

        // U8 check
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin"));
        }

        String whCode = cdsTranH.getString("WHCode_");
        boolean isCsmCWCode = DitengCommon.checkCwCodeRepair(this, whCode);
        if (isCsmCWCode && !isAsync) {
            throw new DataValidateException(
                    String.format(Lang.as("此单据 %s 为云仓单据抛转，不允许手动撤销!"), tbNo));
        }

        // Only Status_ 1 may be cancelled. 0 is a repeated cancel, and -1 is voided, with the
        // message naming UpdateUser_ and UpdateDate_. Any other value, such as 2, counts as not
        // yet effective.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        if (cdsTranH.getInt("Status_") != 1) {
            throw new DataValidateException(Lang.as("单据未生效，不允许撤销！"));
        }

        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // 检查是否启用单据流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With workflow enabled for this document type, the flow status is updated through
        // WorkflowConfig before any stock is reversed.
        if (workFlowEnabled) {
            // 更新单据流程状态
            WorkflowConfig.updateFlowStatus(this, cdsTranH.getString("TBNo_"));
        }

        // UpdateManager collects StockData entries for both the total and the detail stock books
        // in the document's month. It posts them when execute() is called.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AO lotAO = Application.getBean(this, LotNo_AO.class);

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // Lot quantities are reversed with direction -1. Under the customer plugin there is
            // one entry per split row's LotNo_ and Num_, and at least one split row must exist.
            // Otherwise the document number itself serves as the lot number, with the body Num_.
            // This runs before the cloud-warehouse skip, so lots are reversed for async cloud rows
            // too.
            if (lotAO.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo,
                         cdsTranB.getString("PartCode_"));
                    cdsTmp.openReadonly();

                    if (cdsTmp.eof()) {
                        throw new DataValidateException(
                                String.format(Lang.as("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"),
                                        cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }

                    while (cdsTmp.fetch()) {
                        lotAO.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"),
                             cdsTranB.getString("PartCode_"), cdsTmp.getDouble("Num_"), -1);
                    }
                } else {
                    lotAO.updateNum_Status(tbNo, tbNo, cdsTranB.getString("PartCode_"),
                         cdsTranB.getDouble("Num_"), -1);
                }
            }

            // The negated quantity both lowers stock and is booked as a negative inbound quantity
            // and amount. For example, Num_ 5 at OriUP_ 3 posts stock -5, inbound quantity -5 and
            // amount -15.
            double num = -cdsTranB.getDouble("Num_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            // For a cloud-warehouse document in async mode, no stock entry or log is made per row;
            // instead, the whole body is queued below.
            if (isCsmCWCode && isAsync)
                continue;
            final var stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setInNum(num).setInAmount(num * oriUP);

            // 保存当前库存记录
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                 cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
        }

        // Either the queue, with the Cancel type and carrying the body rows and TBDate_, or
        // um.execute() applies the stock change, never both.
        if (isCsmCWCode && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AO);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            QueueUpdatePartStock queue = Application
                    .getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        } else
            um.execute();

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 下传ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        // The updated header and all body rows are uploaded under the "TranAO" name, together with
        // the call's dataIn().
        sync.upload(this.dataIn(), "TranAO", dsErp);

        // 计算旧月份库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // When TBDate_ lies in an earlier month than today, the month difference is negative.
            // A stock recalculation message for this document is then started, so that the earlier
            // month's stock is recomputed.
            MessageGroup group = new MessageGroup(this,
                 Lang.as("其它入库单跨月撤销库存回算") + tbNo);
            var queue = (QueueAutoTBCalStock) SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 记录日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的其它入库单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Confirms a draft; the header must exist (AllowEof false) and its Status_ must not be 1 or
     * -1. If workflow is enabled and the flow's check fails, the header becomes Status_ 2,
     * WorkFlow_ is set, and the method returns before any permission or stock work. Otherwise it
     * checks permission and rejects TBDate_ months after the current one. It then requires RDCode_
     * under the customer plugin, an open month, and no direct use of a cloud warehouse.
     */
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, false);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // 检查是否启用单据流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            if (!obj.check(cdsTranH.current())) {
                // 修改为待签核状态
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        DataValidateException.stopRun(Lang.as("您没有其他入库单确认权限，不允许确认！"), !ps.isFinish() && !isAsync);

        // Comparing month starts accepts any day of the current month; a date late in this month
        // passes, while the first day of next month fails.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof()
                .after(new Datetime().toMonthBof())) {
            throw new DataValidateException(Lang.as("不可以生效大于当前月份的单据"));
        }

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                && Utils.isEmpty(cdsTranH.getString("RDCode_")) && !isAsync) {
            throw new DataValidateException(Lang.as("入库类别不允许为空！"));
        }

        TWHControl whs = TWHControl.getWHControl(this);

        String acYM = cdsTranH.getFastDate("TBDate_").format("yyyyMM");
        // 检查当前月份是否已经关账
        TAppACLockedSet.checkBusinessColse(this, acYM);
        String whCode = cdsTranH.getString("WHCode_");
        boolean isCsmCWCode = DitengCommon.checkCwCodeRepair(this, whCode);
        if (!isAsync && isCsmCWCode) {
            throw new DataValidateException(String.format(
                    Lang.as("您不能直接对云仓进行其他入库操作，如需出库请联系云仓【%s】的管理员进行操作！"), whCode));
        }

        // Under the customer plugin, each body part's Num_ must equal its split-box total; parts
        // with no split rows are not compared. For example, a body quantity of 25 with boxes
        // 10+10+5 passes, but boxes 10+10 fail.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            // 检查分箱数量与单身数量是否一致
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.add("group by PartCode_");
            ds.open();

            while (cdsTranB.fetch()) {
                if (ds.locate("PartCode_", cdsTranB.getString("PartCode_"))
                        && cdsTranB.getDouble("Num_") != ds.getDouble("Num_")) {
                    throw new DataValidateException(String.format(
                            Lang.as("料号：%s的分箱数据合计和单身数据合计不一致"), cdsTranB.getString("PartCode_")));
                }
            }
        }
        // 更新表头
        cdsTranH.edit();

        // TBDate_ becomes today when that option is on, which also moves the book month and lot
        // date used below. whCode was read before this edit, so body rows still receive the
        // earlier header value even when whcNone replaces WHCode_ with the fixed label.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();

        // 检查仓别
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        double fOriAmount = 0;
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AO lotAO = Application.getBean(this, LotNo_AO.class);

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();

            // 检查单身仓别
            switch (whs) {
                // For each row, whcBody demands its own CWCode_, while whcNone and whcHead copy
                // the header warehouse into it.
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    }
                    break;
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
					break;
                default:
                    break;
            }
            cdsTranB.setValue("Final_", true);
            // Confirmation recomputes OriAmount_ as OriUP_ × Num_ (for example, 2.5 × 4 = 10),
            // replacing the saved amount. The header TOriAmount_ becomes the sum of these.
            cdsTranB.setValue("OriAmount_",
                 cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            // 检查当前升级状态與单身仓位的属性是否一致
            if (!isAsync)
                CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "AO");

            double num = cdsTranB.getDouble("Num_");
            // Lot-tracked parts get lot records saved in the row's CWCode_. Under the customer
            // plugin there is one record per split row, and at least one is required. Otherwise
            // there is one lot named after the document number, holding the full Num_.
            if (lotAO.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'",
                         getCorpNo(), tbNo, cdsTranB.getString("PartCode_"));
                    cdsTmp.openReadonly();

                    if (cdsTmp.eof()) {
                        throw new DataValidateException(
                                String.format(Lang.as(
                                        "商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"),
                                        cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }

                    while (cdsTmp.fetch()) {
                        lotAO.save(tbNo, cdsTmp.getString("LotNo_"),
                                cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"),
                                cdsTmp.getDouble("Num_"),
                                cdsTranB.getString("CWCode_"), "");
                    }
                } else {
                    lotAO.save(tbNo, tbNo, cdsTranH.getFastDate("TBDate_"),
                         cdsTranB.getString("PartCode_"), num, cdsTranB.getString("CWCode_"),
                         "");
                }
            }

            fOriAmount = fOriAmount + cdsTranB.getDouble("OriAmount_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            // 更新零件库存
            if (!isCsmCWCode || !isAsync) { // 云仓异步单据由队列更新库存
                // Stock is posted and logged here unless the document is a cloud-warehouse one in
                // async mode; that case goes to QueueUpdatePartStock below, with the Finish type.
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setInNum(num).setInAmount(num * oriUP * 1.0);
                // 保存当前库存记录
                stockLog.append(this, cdsTranH.getString("TBNo_"),
                        cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"),
                        cdsTranB.getString("CWCode_"), num, 1);
            }

            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class,
                    cdsTranB.getString("PartCode_"));
            // 如果手动修改了零件缺省仓，则更新到资料表
            String defalutCW = cdsTranB.getString("DefaultCW_");
            // The part's DefaultCW_ is overwritten only when the part exists, the row carries a
            // different DefaultCW_ value, and updating the warehouse from documents is switched
            // on.
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_")
                    && !defalutCW.equals(partInfo.get().getDefaultCW_())
                    && EnableUpdateCWByBill.isOn(this)) {
                partInfo.update(item -> {
                    item.setDefaultCW_(defalutCW);
                });
            }
        }

        if (isCsmCWCode && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AO);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            QueueUpdatePartStock queue = Application
                    .getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        } else
            um.execute();

        // The header becomes Status_ 1 and Final_ true. updateStatus3 refuses to void a Final_
        // header, and updateStatus0 turns both back.
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 下传ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAO", dsErp);

        // 计算旧月份库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // As in cancellation, a document dated in an earlier month starts a stock
            // recalculation for this document number.
            MessageGroup group = new MessageGroup(this,
                 Lang.as("其它入库单跨月生效库存回算") + tbNo);
            var queue = (QueueAutoTBCalStock) SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 记录日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的其它入库单 %s"),
             getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Voids a draft. It checks the void permission (skipped when isAsync), that Status_ is not
     * already -1, and that Final_ is false. It then sets Status_ to -1 and removes the document's
     * lot records through LotNo_AO.delete. No stock is touched.
     */
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = dataIn().head().getBoolean("isAsync");

        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        // The permission check is waived for async calls, the same as in the other two status
        // helpers.
        DataValidateException.stopRun(Lang.as("您没有其他入库单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        var lotAO = Application.getBean(this, LotNo_AO.class);
        lotAO.delete(this, tbNo);

        // 记录日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的其它入库单 %s"),
             getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Opens the header and body of a document into the caller's queries, which update_status reads
     * again afterwards. AllowEof true lets a missing header through, while false throws
     * TBNoNotFindException. The body is opened either way and may be empty.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
             "TranC2H", getCorpNo(), ATBNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
             "TranC2B", getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    /**
     * 获得打印内容
     * 
     * @param handle  当前服务接口
     * @param dataIn  原始资料
     * @return 返回dataSet 数据集
     * @throws DataValidateException 自定义异常
     */
    public DataSet getReportData(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Builds print data in this service's dataOut(). The header fields come from the first
        // joined row. Each body line becomes one output row, with the part's DefaultCW_ when the
        // part exists. Department, company and user names follow. Because the query is an inner
        // join, a document with no body rows fails the existence check.
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("其他出库单号不允许为空！"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = dataOut();
        DataRow head = dataOut.head();

        MysqlQuery query = new MysqlQuery(handle);
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TBNo_", tbNo);
        query.add("select h.TBNo_,h.TBDate_,h.DeptCode_,h.ManageNo_,h.WHCode_,h.Remark_,h.UpdateUser_,h.AppUser_,");
        query.add("b.It_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.CurStock_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,b.PartCode_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_ = b.TBNo_", "TranC2H", "TranC2B");
        where.build();

        SqlQuery open = query.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), open.eof());
        // Every joined row repeats the same header values, so copying them from the first row is
        // enough.
        head.copyValues(open.current(), "TBNo_,TBDate_,DeptCode_,ManageNo_,WHCode_,Remark_,UpdateUser_,AppUser_".split(","));

        var partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        open.first();
        // first() rewinds after the first row was read for the header, so the loop emits every
        // body line.
        while (open.fetch()) {
            dataOut.append();
            dataOut.setValue("It_", open.getValue("It_"));
            dataOut.setValue("Desc_", open.getValue("Desc_"));
            dataOut.setValue("Spec_", open.getValue("Spec_"));
            dataOut.setValue("Unit_", open.getValue("Unit_"));
            dataOut.setValue("CWCode_", open.getValue("CWCode_"));
            dataOut.setValue("CurStock_", open.getValue("CurStock_"));
            dataOut.setValue("Num_", open.getValue("Num_"));
            dataOut.setValue("OriUP_", open.getValue("OriUP_"));
            dataOut.setValue("OriAmount_", open.getValue("OriAmount_"));
            dataOut.setValue("Remark_", open.getValue("Remark_"));
            // partBatch.get is empty for unknown parts, leaving DefaultCW_ unset on that row.
            partBatch.get(open.getString("PartCode_"))
                    .ifPresent(item -> dataOut.setValue("DefaultCW_", item.getDefaultCW_()));
            dataOut.post();
        }
        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, head.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);

        // 公司名称
        ReportOptions app = new ReportOptions(this);
        head.setValue("CorpName_", app.getCorpName());

        //修改者
        String updateUser = head.getString("UpdateUser_");
        head.setValue("UpdateName_", userList.getName(updateUser));
        //制作者
        String appUser = head.getString("AppUser_");
        head.setValue("AppName_", userList.getName(appUser));
        // 当前用户名称
        head.setValue("PrintName_", userList.getName(handle.getUserCode()));
        return dataOut.setState(1);
    }

    /**
     * Uses the same filters as search, with h. prefixes, but joins TranC2B, so each body line
     * becomes one row that repeats its header fields. Headers without body rows are left out.
     * Department names are added per row, and setOk marks the result as successful.
     */
    public DataSet exportList(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("h.TB_", TBType.AO.name());

        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] {"h.Remark_", "h.ManageNo_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.*,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.CurStock_,b.It_ from %s h", "TranC2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        var dataOut = f.dataSet();

        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }

        return dataOut.setOk();
    }
}
