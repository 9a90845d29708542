/*
 * Gives each work plan at most one live pre-apply of type DB, where SupCode_ holds the department
 * that makes it. When one already exists for the plan (through ManageNo_) and is not voided, only
 * its department changes. Otherwise the plan is read, and a draft head (Status_ 0) and one line
 * taken from the plan are inserted under a newly built number. Either way, the number used comes
 * back as DBNo_.
 */
package site.diteng.common.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Outsourcing 委外 of work plans: the pre-apply (PurH/PurB of type DB) of a work plan whose
 * department makes it outside.
 */
@Component
public class SvrTranDA implements IService {

    /**
     * Makes, or moves to the department deptCode, the pre-apply of the work plan TBNo_ (its
     * ManageNo_), with the plan's product and quantity; answers its number as DBNo_.
     */
    public DataSet wkCreateDB(IHandle handle, DataRow headIn) {
        String wkNo = headIn.getString("TBNo_");
        String deptCode = headIn.getString("DeptCode_");
        // Voided pre-applies (Status_ -1) are skipped, so a voided one leads to a new number in
        // the branch below.
        String dbNo = JdbcTools.queryString(handle, "select TBNo_ from PurH where CorpNo_=? and TB_='DB' "
                + "and ManageNo_=? and Status_<>-1", handle.getCorpNo(), wkNo);
        if (!dbNo.isEmpty()) {
            // Only the department moves; the existing line keeps the product and quantity it was
            // made with.
            JdbcTools.execute(handle, "update PurH set SupCode_=? where CorpNo_=? and TBNo_=?", deptCode,
                    handle.getCorpNo(), dbNo);
        } else {
            MysqlQuery plan = new MysqlQuery(handle);
            plan.add("select * from WorkPlan where CorpNo_=? and TBNo_=?");
            plan.sql().params().add(handle.getCorpNo());
            plan.sql().params().add(wkNo);
            plan.openReadonly();
            // The plan is checked before a number is built, so a plan that does not exist writes
            // nothing.
            if (plan.eof())
                return new DataSet().setError().setMessage(String.format(Lang.as("派工单 %s 不存在！"), wkNo));
            dbNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
            JdbcTools.execute(handle, "insert into PurH (CorpNo_,TBNo_,TB_,TBDate_,Status_,SupCode_,ManageNo_,"
                    + "AppUser_,AppDate_) values (?,?,'DB',?,0,?,?,?,?)", handle.getCorpNo(), dbNo, new Datetime(),
                    deptCode, wkNo, handle.getUserCode(), new Datetime());
            // A single line, It_ 1, copies the plan's product, its description, spec and unit, and
            // its Num_.
            JdbcTools.execute(handle, "insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_) "
                    + "values (?,?,1,?,?,?,?,?)", handle.getCorpNo(), dbNo, plan.getString("PartCode_"),
                    plan.getString("Desc_"), plan.getString("Spec_"), plan.getString("Unit_"), plan.getDouble("Num_"));
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("DBNo_", dbNo);
        return dataOut.setOk();
    }
}
