/*
 * Loads one goods handling quote of the caller's corp for printing. The head query adds the
 * customer's short name as CusName_, and a missing head ends the call with an error. Otherwise the
 * lines, ordered by It_, become the records and the head row fills the result's head.
 */
package site.diteng.common.csm.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The cloud warehouse's goods handling quotes 货物处理报价单 (goodhandleprice_h, goodhandleprice_b).
 */
@Component
public class SvrTranHP implements IService {

    /** The quote TBNo_ to print: its head (with the customer's name CusName_) and lines. */
    public DataSet getReportData(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = new MysqlQuery(handle);
        head.sql().addParams("select h.*,c.ShortName_ as CusName_ from goodhandleprice_h h left join cusinfo c"
                + " on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ where h.CorpNo_=? and h.TBNo_=?",
                List.of(handle.getCorpNo(), tbNo));
        head.openReadonly();
        // No head row exists for this corp and number, so the lines are not read and the message
        // names the number asked for.
        if (head.eof())
            return new DataSet().setError().setMessage(String.format(Lang.as("货物处理报价单 %s 不存在"), tbNo));
        MysqlQuery body = new MysqlQuery(handle);
        body.sql().addParams("select * from goodhandleprice_b where CorpNo_=? and TBNo_=? order by It_",
                List.of(handle.getCorpNo(), tbNo));
        body.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(body);
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }
}
