package site.diteng.common.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Sales documents 销售单 (TranB1H, TranB1B of type BC).
 */
@Component
public class TAppTranBC implements IService {

    /**
     * The lines of confirmed sales documents (criteria: see {@link LineSearch}): the document's
     * TBNo_, TBDate_, CusCode_ and the line's It_, PartCode_, Desc_, Spec_, Unit_, Num_, SpareNum_,
     * OriUP_, OriAmount_, Remark_.
     */
    public DataSet searchBCInfo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().add("select h.TBNo_,h.TBDate_,h.CusCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,"
                + "b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_ from TranB1H h "
                + "inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        LineSearch.where(query.sql(), handle, "BC", headIn);
        query.sql().add("order by h.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
