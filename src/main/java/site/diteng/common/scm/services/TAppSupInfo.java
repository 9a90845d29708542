/*
 * Answers a supplier lookup with one query on supinfo, limited to the caller's corp. For each
 * filter found in headIn it adds an and-clause with its parameter, then copies the rows into a new
 * DataSet marked ok.
 */
package site.diteng.common.scm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Suppliers (supinfo).
 */
@Component
public class TAppSupInfo implements IService {

    /** The suppliers of the code Code_ or of the ERP's code ERPSupCode, in use or not (Disable_). */
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Each added clause begins with and, and its parameter is appended right after it, so the
        // ? marks and the params list stay in the same order.
        query.add("select * from supinfo where CorpNo_=?");
        query.sql().params().add(handle.getCorpNo());
        if (headIn.hasValue("Code_")) {
            query.add("and Code_=?");
            query.sql().params().add(headIn.getString("Code_"));
        }
        if (headIn.exists("ERPSupCode")) {
            query.add("and ERPCode_=?");
            query.sql().params().add(headIn.getString("ERPSupCode"));
        }
        if (headIn.exists("Disable_")) {
            query.add("and Disable_=?");
            query.sql().params().add(headIn.getBoolean("Disable_"));
        }
        // When headIn carries none of the three filters, every supplier of the corp is returned.
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
