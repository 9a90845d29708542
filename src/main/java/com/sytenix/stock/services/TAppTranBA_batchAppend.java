/*
 * Creates one draft picking document for each work plan named in the lines, all in the head's
 * warehouse, and returns their numbers. For each plan it adds a header through TranBAStore, sets
 * the date, warehouse, the plan's department and the plan's order as ManageNo_, and saves it. It
 * then passes the new number and the plan to TAppTranBA_WKToBA, which fills in the lines. All
 * documents share one transaction, so an error on any plan stops the loop before the commit.
 */
package com.sytenix.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * 领料单批增（按所选仓库）: a picking document in the warehouse chosen (CWCode_ of the head) for each
 * work plan of the lines (WKNo_), in the work plan's department, holding the materials the plan
 * still needs (as TAppTranBA_WKToBA adds them), for the head's process.
 */
@Component
@Scope("prototype")
public class TAppTranBA_batchAppend extends Handle implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String cwCode = headIn.getString("CWCode_");
        DataValidateException.stopRun(Lang.as("仓别不允许为空"), cwCode, "");
        DataSet dataOut = new DataSet();
        // The transaction is opened on this service, the same handle every query and sub-service
        // call below runs on.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn) {
                String workNo = row.getString("WKNo_");
                MysqlQuery plan = new MysqlQuery(this);
                plan.add("select DeptCode_,OrdNo_ from WorkPlan where CorpNo_=? and TBNo_=?");
                plan.sql().params().add(getCorpNo());
                plan.sql().params().add(workNo);
                plan.openReadonly();
                DataValidateException.stopRun(String.format(Lang.as("派工单 %s 不存在！"), workNo), plan.eof());

                // A fresh store bean is used for each plan and given this service's session.
                // appendHead returns the new document number, and getQuery(0) is the header that
                // is then edited.
                TranBAStore store = SpringBean.get(TranBAStore.class);
                store.setSession(getSession());
                String tbNo = store.appendHead();
                MysqlQuery cdsTranH = store.getQuery(0);
                cdsTranH.edit();
                cdsTranH.setValue("TBDate_", new Datetime());
                cdsTranH.setValue("WHCode_", cwCode);
                cdsTranH.setValue("DeptCode_", plan.getString("DeptCode_"));
                // The work plan's OrdNo_ is stored in the header as ManageNo_.
                cdsTranH.setValue("ManageNo_", plan.getString("OrdNo_"));
                cdsTranH.post();
                store.save();

                // The sub-request is a copy of the whole head (warehouse, process and any other
                // fields), plus BANo_ set to the new document, with one line naming the plan.
                DataSet lines = new DataSet();
                lines.head().copyValues(headIn);
                lines.head().setValue("BANo_", tbNo);
                lines.append().setValue("WKNo_", workNo);
                TAppTranBA_WKToBA toBA = SpringBean.get(TAppTranBA_WKToBA.class);
                toBA.setSession(getSession());
                try {
                    toBA.execute(this, lines);
                } catch (DataException e) {
                    // execute declares only DataValidateException, so any other DataException from
                    // the sub-service is wrapped with its message. A DataValidateException is
                    // rethrown unchanged.
                    throw e instanceof DataValidateException valid ? valid : new DataValidateException(e.getMessage());
                }
                dataOut.append().setValue("TBNo_", tbNo);
            }
            tx.commit();
        }
        // The result holds one row per created document, in the order of the request lines.
        return dataOut.setState(1);
    }
}
