package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Sales orders (OrdH, OrdB).
 */
@Component
public class TAppTranOD implements IService {

    /**
     * The lines of confirmed orders still to be shipped (criteria: see {@link LineSearch}): Num_ is
     * what is left to ship (OrdNum_ ordered less OutNum_ shipped), Stock the stock this month in the
     * line's warehouse; with the order's TBNo_, TBDate_, CusCode_ and the line's It_, PartCode_,
     * Desc_, Spec_, Unit_, SpareNum_ (also OrdSpareNum_), OriUP_, OriAmount_, OutDate_, Remark_.
     */
    public DataSet SearchODInfo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select h.TBNo_,h.TBDate_,h.CusCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,"
                + "b.Num_-b.OutNum_ as Num_,b.Num_ as OrdNum_,b.OutNum_,b.SpareNum_,b.SpareNum_ as OrdSpareNum_,"
                + "b.OriUP_,b.OriAmount_,b.OutDate_,b.Remark_,ifnull(sn.Stock_,0) as Stock from OrdH h "
                + "inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "left join StockNum sn on sn.CorpNo_=b.CorpNo_ and sn.YM_=? and sn.PartCode_=b.PartCode_ "
                + "and sn.CWCode_=b.CWCode_", List.of(new Datetime().getYearMonth()));
        LineSearch.where(query.sql(), handle, null, headIn);
        query.sql().add("and b.Num_>b.OutNum_ order by h.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The head of an order (TBNo_) that a sales document made from it copies: SalesCode_, PayType_,
     * RecCode_, Remark_ and the order's delivery fields; refused when the order is not found.
     */
    public DataSet ODCopyToBC_1(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select SalesCode_,PayType_,RecCode_,Remark_ from OrdH where CorpNo_=? and TBNo_=?",
                List.of(handle.getCorpNo(), headIn.getString("TBNo_")));
        query.openReadonly();
        if (query.eof())
            return new DataSet().setError().setMessage(String.format("订单 %s 不存在", headIn.getString("TBNo_")));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }
}
