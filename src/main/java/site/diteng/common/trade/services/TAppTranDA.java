package site.diteng.common.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Purchase orders 采购单 (PurH, PurB of type DA).
 */
@Component
public class TAppTranDA implements IService {

    /**
     * A new draft purchase order of the head (TBDate_, WHCode_, SupCode_, Currency_, ExRate_) and
     * lines (PartCode_, Desc_, Spec_, Unit_, CWCode_, Num_, OriUP_, OriAmount_); its number comes
     * back as TBNo_.
     */
    public DataSet append(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
        JdbcTools.execute(handle, "insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,WHCode_,SupCode_,Currency_,ExRate_,Status_,"
                + "AppUser_,AppDate_,UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,0,?,?,?,?)", handle.getCorpNo(),
                TBType.DA.name(), tbNo, head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("SupCode_"),
                head.getString("Currency_"), head.getDouble("ExRate_"), handle.getUserCode(), new Datetime(),
                handle.getUserCode(), new Datetime());
        int it = 0;
        for (DataRow line : dataIn.records()) {
            JdbcTools.execute(handle, "insert into PurB (CorpNo_,TBNo_,It_,CWCode_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,"
                    + "OriAmount_,Final_) values (?,?,?,?,?,?,?,?,?,?,?,0)", handle.getCorpNo(), tbNo, ++it,
                    line.getString("CWCode_"), line.getString("PartCode_"), line.getString("Desc_"),
                    line.getString("Spec_"), line.getString("Unit_"), line.getDouble("Num_"), line.getDouble("OriUP_"),
                    line.getDouble("OriAmount_"));
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
