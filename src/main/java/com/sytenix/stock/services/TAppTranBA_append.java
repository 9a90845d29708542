/*
 * Creates a new pick list from an input head and rows and books a stock demand entry for each row,
 * all in one transaction. setSession caches the company, user and warehouse control mode, and
 * execute, saveHead and saveBody read those cached values. So setSession must run before execute.
 * execute validates the head, generates the number, writes the header through saveHead and each
 * body row through saveBody. It then runs the ledger and returns the saved rows with the header
 * copied into their head.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;

/**
 * 领料单新增
 */
@Component
@Scope("prototype")
public class TAppTranBA_append implements IService, IHandle {
    /**
     * corpNo, userCode and whs are filled only by setSession. headIn and dataIn are filled by
     * execute and read later by saveHead and saveBody.
     */
    private ISession session;
    private String corpNo;
    private String userCode;
    private TWHControl whs;
    private DataRow headIn;
    private DataSet dataIn;

    public ISession getSession() {
        return this.session;
    }

    /**
     * The warehouse control mode is read once per session. It decides whether the body or the
     * header supplies each row's location.
     */
    public void setSession(ISession session) {
        this.session = session;
        this.corpNo = this.getCorpNo();
        this.userCode = this.getUserCode();
        this.whs = TWHControl.getWHControl(this);
    }

    /**
     * The head must be non-final, use PayType_ 1, leave TBNo_ blank after trimming, and name an
     * existing department. Otherwise the call stops before any write.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        this.dataIn = dataIn;
        this.headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_").trim();

        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));
        DataValidateException.stopRun(Lang.as("收款方式错误，系统只支持月结收款方式！"), headIn.getInt("PayType_") != 1);
        DataValidateException.stopRun(Lang.as("领料单号暂不支持自定义！"), !"".equals(tbNo));
        DataValidateException.stopRun(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！"), !existsDeptCode(headIn.getString("DeptCode_")));
        try (Transaction tx = new Transaction(this)) {
            // The number is generated inside the transaction, and the lookup below rejects it if a
            // header with that number already exists.
            tbNo = BuildTBNo.CreateOfTB(this, TBType.BA);
            // 开始保存
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranC2H", this.corpNo, tbNo);
            cdsTranH.open();
            DataValidateException.stopRun(String.format(Lang.as("生成的领料单号 %s 已经存在！"), tbNo), !cdsTranH.eof());
            // 读入表头
            cdsTranH.append();
            // AppUser_ and UpdateUser_ come from the input when present and otherwise from the
            // session user.
            cdsTranH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : this.userCode);
            cdsTranH.setValue("AppDate_", new Datetime());
            saveHead(cdsTranH, tbNo);
            cdsTranH.post();// 提交，保存表头

            // WHCode_ is read after saveHead, so the no-warehouse-control default has already
            // replaced any input value.
            String whCode = cdsTranH.getString("WHCode_");
            DataValidateException.stopRun(Lang.as("仓别不允许为空"), whCode, "");
            // 读入表身
            cdsTranB.setMaximum(0);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.open();

            // 库存更新与账期检查
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // A limit of exactly 500 rows is allowed; a 501st row rejects the whole document.
            dataIn.first();

            // 单身超过500笔时不允许保存
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            while (dataIn.fetch()) {
                cdsTranB.append();
                saveBody(cdsTranB, tbNo, whCode);

                // 台账
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                // 单身仓别
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPickNum(cdsTranB.getDouble("Num_"));
                // Rows without an order number also add their quantity as plan demand, while
                // order-linked rows record only the pick quantity.
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_")))
                    data.setPlanNum(cdsTranB.getDouble("Num_"));
                cdsTranB.post();
            }
            // The ledger runs after every row is posted and before the commit, so a failure there
            // undoes the whole document.
            um.execute();
            // The caller gets the body rows with the saved header, including its generated TBNo_,
            // in the head.
            cdsTranB.head().copyValues(cdsTranH.current());
            tx.commit();
            return cdsTranB.setState(1).disableStorage();
        }
    }

    /**
     * A department counts as existing when the department entity can be found by that code.
     */
    private boolean existsDeptCode(String deptCode) {
        return EntityQuery.findOne(this, DeptEntity.class, deptCode).isPresent();
    }

    /**
     * Copies the allowed head fields, then sets the company, document type, number and update
     * stamp. The warehouse is overridden with a fixed localized name when there is no warehouse
     * control.
     */
    private void saveHead(MysqlQuery cdsTranH, String TBNo) {
        cdsTranH.copyRecord(headIn, "ID_", "TBDate_", "SalesCode_", "ManageNo_", "DeptCode_", "Remark_", "Status_",
                "Currency_", "ExRate_", "TOriAmount_", "Final_", "Tax_", "PayType_", "CashAmount_", "OrdNo_");
        cdsTranH.setValue("CorpNo_", this.corpNo);
        cdsTranH.setValue("TB_", TBType.BA.name());
        cdsTranH.setValue("TBNo_", TBNo);
        if (headIn.hasValue("WHCode_")) {
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
        }
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.userCode);
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * The item fields are copied as sent. Rate1_ and Num1_ default to 1 and Num_ when no rate is
     * given, and the location is chosen by the control mode.
     */
    private void saveBody(MysqlQuery cdsTranB, String TBNo, String WHCode) throws DataValidateException {
        cdsTranB.setValue("CorpNo_", this.corpNo);
        cdsTranB.setValue("TBNo_", TBNo);
        cdsTranB.copyRecord(dataIn.current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "CostUP_", "OriUP_", "OriAmount_", "CurStock_", "Remark_", "Final_");

        // 生产订单号
        if (dataIn.fields().exists("OrdNo_")) {
            cdsTranB.setValue("OrdNo_", dataIn.getString("OrdNo_"));
        }
        if (dataIn.fields().exists("OrdIt_")) {
            cdsTranB.setValue("OrdIt_", dataIn.getInt("OrdIt_"));
        }
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }
        // 单身仓别控制时取单身库位，否则取表头仓别
        String tmp = whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : WHCode;
        // The stopRun overload compares tmp with the empty string, so a row with a blank location
        // rejects the whole document.
        DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), tmp, "");
        cdsTranB.setValue("CWCode_", tmp);
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }
}
