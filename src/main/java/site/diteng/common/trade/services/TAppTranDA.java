/*
 * Creates, confirms and prints purchase orders kept as a PurH head with PurB lines, every query
 * keyed on the handle's corp and the order number TBNo_. append writes the lines first and then
 * the head under one freshly built number, with the head's total taken from the lines.
 * update_status moves a head between draft 0 and confirmed 1 and sets its lines' Final_ to match.
 * GetDetailData reads the head with the supplier's short name, then the lines ordered by It_.
 */
package site.diteng.common.trade.services;

import java.util.List;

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
 * Purchase orders 采购订单 (PurH, PurB of type DA).
 */
@Component
public class TAppTranDA implements IService {

    /**
     * A new draft purchase order with the head and lines of dataIn (the columns of PurH and PurB they
     * hold); its number comes back as TBNo_.
     */
    public DataSet append(IHandle handle, DataSet dataIn) {
        // The number is built before anything is written, so the lines and the head are stored
        // under the same TBNo_.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
        MysqlQuery body = new MysqlQuery(handle);
        // Opening on the new number gives an editable set with PurB's columns, and each post in
        // the loop adds one line.
        body.sql().addParams("select * from PurB where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        body.open();
        for (DataRow line : dataIn.records()) {
            body.append();
            body.current().copyValues(line);
            // These run after copyValues, so a CorpNo_ or TBNo_ carried in the caller's line is
            // overwritten and cannot place it in another corp or order.
            body.setValue("CorpNo_", handle.getCorpNo());
            body.setValue("TBNo_", tbNo);
            // A line without It_ takes its record position in the set instead.
            if (!line.hasValue("It_"))
                body.setValue("It_", body.recNo());
            body.post();
        }
        MysqlQuery head = new MysqlQuery(handle);
        head.sql().addParams("select * from PurH where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        head.open();
        head.append();
        head.current().copyValues(dataIn.head());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TBNo_", tbNo);
        // Type, draft status and audit fields are set after the caller's head is copied, so the
        // caller's values for them are replaced.
        head.setValue("TB_", TBType.DA.name());
        head.setValue("Status_", 0);
        // The total is summed from dataIn's lines, e.g. lines of 100 and 50.5 give 150.5, not from
        // any total the head carried.
        head.setValue("TOriAmount_", dataIn.sum("OriAmount_"));
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /** Confirms the draft purchase order TBNo_ (Status_ 1), or takes a confirmed one back to draft (Status_ 0). */
    public DataSet update_status(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        String sql = "select Status_ from PurH where CorpNo_=? and TBNo_=?";
        // An empty result means no such order; this check comes first, so the numeric read below
        // always reads an existing row.
        if (JdbcTools.queryValue(handle, sql, handle.getCorpNo(), tbNo).isEmpty())
            return new DataSet().setError().setMessage(String.format(Lang.as("采购订单 %s 不存在"), tbNo));
        int current = (int) JdbcTools.queryDouble(handle, sql, handle.getCorpNo(), tbNo);
        // Only draft to confirmed or back is allowed: current must equal 1 - status, so status 1
        // needs current 0; status 2, or a current value of -1, is refused.
        if ((status != 0 && status != 1) || current != 1 - status)
            return new DataSet().setError().setMessage(String.format(Lang.as("采购订单 %s 当前状态为 %d，不允许变更为 %d"),
                    tbNo, current, status));
        JdbcTools.execute(handle, "update PurH set Status_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                status, handle.getUserCode(), new Datetime(), handle.getCorpNo(), tbNo);
        // Final_ becomes true on confirm and false on return to draft, following the head's new
        // status.
        JdbcTools.execute(handle, "update PurB set Final_=? where CorpNo_=? and TBNo_=?", status == 1,
                handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }

    /** The purchase order TBNo_ to print: its head (with the supplier's name SupName_) and lines. */
    public DataSet GetDetailData(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = new MysqlQuery(handle);
        head.sql().addParams("select h.*,s.ShortName_ as SupName_ from PurH h left join supinfo s"
                + " on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_ where h.CorpNo_=? and h.TBNo_=?",
                List.of(handle.getCorpNo(), tbNo));
        head.openReadonly();
        // When the order is missing, the error returns before any lines are read.
        if (head.eof())
            return new DataSet().setError().setMessage(String.format(Lang.as("采购订单 %s 不存在"), tbNo));
        MysqlQuery body = new MysqlQuery(handle);
        body.sql().addParams("select * from PurB where CorpNo_=? and TBNo_=? order by It_",
                List.of(handle.getCorpNo(), tbNo));
        body.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(body);
        // The head keeps every PurH column plus SupName_, which is null when no supinfo row
        // matches the left join.
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }
}
