package site.diteng.trade.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The trade module's product data, asked by other corps through ErpServer.target.
 */
@Component
public class ApiPartInfo implements IService {

    /** The handle's corp's product PartCode_ (an empty set when it has none). */
    public DataSet openSinglePart(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Unlike download_PartInfo, this one also returns Classify_.
        ds.add("select Code_,Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_,Classify_ from PartInfo");
        ds.add("where CorpNo_=? and Code_=?");
        // Parameters go in the order of the placeholders: corp first, then code.
        ds.sql().params().add(handle.getCorpNo());
        ds.sql().params().add(headIn.getString("PartCode_"));
        ds.openReadonly();
        // The set is marked done even when the product is not found; it then has no rows.
        return ds.setState(1);
    }

    /** The handle's corp's product Code_: its name, specification, unit, classes and brand. */
    public DataSet download_PartInfo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_ from PartInfo");
        ds.add("where CorpNo_=? and Code_=?");
        ds.sql().params().add(handle.getCorpNo());
        ds.sql().params().add(headIn.getString("Code_"));
        ds.openReadonly();
        return ds.setState(1);
    }
}
