/*
 * Service over table cusinfo: Download builds a select from the optional filters in headIn and
 * returns all columns of the matching customers of the handle's corp, while CusMKDefault finds an
 * active customer's code by short name and returns it in the head, or an error message.
 */
package site.diteng.common.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Customers (cusinfo).
 */
@Component
public class TAppCusInfo implements IService {

    /** The customers of the code Code_ or of the ERP's code ERPCusCode, in use or not (Disable_). */
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from cusinfo where CorpNo_=?");
        query.sql().params().add(handle.getCorpNo());
        // Code_ filters only when it has a value, while ERPCusCode and Disable_ filter whenever
        // they are present, so an empty ERPCusCode still limits the rows to ERPCode_=''.
        if (headIn.hasValue("Code_")) {
            query.add("and Code_=?");
            query.sql().params().add(headIn.getString("Code_"));
        }
        if (headIn.exists("ERPCusCode")) {
            query.add("and ERPCode_=?");
            query.sql().params().add(headIn.getString("ERPCusCode"));
        }
        if (headIn.exists("Disable_")) {
            query.add("and Disable_=?");
            query.sql().params().add(headIn.getBoolean("Disable_"));
        }
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The customer that production orders are made for, by its short name CusName_; answers CusCode_. */
    public DataSet CusMKDefault(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Only customers with Disable_=0 count; if several share the short name, the code of the
        // first row read is returned.
        query.add("select Code_ from cusinfo where CorpNo_=? and ShortName_=? and Disable_=0");
        query.sql().params().add(handle.getCorpNo());
        query.sql().params().add(headIn.getString("CusName_"));
        query.openReadonly();
        if (query.eof())
            return new DataSet().setError().setMessage(String.format(Lang.as("客户 %s 不存在"), headIn.getString("CusName_")));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("CusCode_", query.getString("Code_"));
        return dataOut.setOk();
    }
}
