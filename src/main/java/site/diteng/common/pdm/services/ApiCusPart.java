package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A supplier corp's own products against its customers' product codes (part_cus), kept by the
 * customers through remote calls: the supplier is the corp the call runs for.
 */
@Component
public class ApiCusPart implements IService {

    /** Takes the customer's (CusCorpNo_) code CusPart_ off the product PartCode_. */
    public DataSet deletePart_Cus(IHandle handle, DataRow headIn) {
        // Only the row matching all four keys is removed. When none matches nothing is deleted and
        // the result is still state 1.
        JdbcTools.execute(handle, "delete from part_cus where CorpNo_=? and CusCorpNo_=? and PartCode_=? and CusPart_=?",
                handle.getCorpNo(), headIn.getString("CusCorpNo_"), headIn.getString("PartCode_"),
                headIn.getString("CusPart_"));
        return new DataSet().setState(1);
    }

    /** Sets the customer's (CusCode_, CusCorpNo_) code CusPartCode_ of the product PartCode_. */
    public DataSet appendPart_CusBySync(IHandle handle, DataRow headIn) {
        // The input field CusPartCode_ goes into column CusPart_. On a duplicate key only CusPart_
        // and the update user and date change; AppUser_ and AppDate_ keep the first insert's
        // values.
        JdbcTools.execute(handle, "insert into part_cus (CorpNo_,CusCode_,CusCorpNo_,PartCode_,CusPart_,UpdateUser_,"
                + "UpdateDate_,AppUser_,AppDate_) values (?,?,?,?,?,?,now(),?,now()) on duplicate key update "
                + "CusPart_=values(CusPart_),UpdateUser_=values(UpdateUser_),UpdateDate_=values(UpdateDate_)",
                handle.getCorpNo(), headIn.getString("CusCode_"), headIn.getString("CusCorpNo_"),
                headIn.getString("PartCode_"), headIn.getString("CusPartCode_"), handle.getUserCode(),
                handle.getUserCode());
        // The state is 1 whenever the statement returns.
        return new DataSet().setState(1);
    }
}
