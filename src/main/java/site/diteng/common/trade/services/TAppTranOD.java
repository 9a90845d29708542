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
 * Sales orders (OrdH, OrdB of type OD) and production orders (of type MK).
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
     * RecCode_ and Remark_ (the order table here keeps no delivery fields); refused when the order is
     * not found.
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

    /**
     * A new draft order of the head's type TB_ (OD or MK) with the head and lines of dataIn (the
     * columns of OrdH and OrdB they hold); its number comes back as TBNo_.
     */
    public DataSet append(IHandle handle, DataSet dataIn) {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.ofElseThrow(dataIn.head().getString("TB_")));
        MysqlQuery body = new MysqlQuery(handle);
        body.sql().addParams("select * from OrdB where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        body.open();
        double total = 0;
        for (DataRow line : dataIn.records()) {
            body.append();
            body.current().copyValues(line);
            body.setValue("CorpNo_", handle.getCorpNo());
            body.setValue("TBNo_", tbNo);
            if (!line.hasValue("It_"))
                body.setValue("It_", body.recNo());
            body.post();
            total += line.getDouble("OriAmount_");
        }
        MysqlQuery head = new MysqlQuery(handle);
        head.sql().addParams("select * from OrdH where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        head.open();
        head.append();
        head.current().copyValues(dataIn.head());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TBNo_", tbNo);
        head.setValue("Status_", 0);
        head.setValue("TOriAmount_", total);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /** Confirms the draft order TBNo_ (Status_ 1), or takes a confirmed one back to draft (Status_ 0). */
    public DataSet update_status(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        String sql = "select Status_ from OrdH where CorpNo_=? and TBNo_=?";
        if (JdbcTools.queryValue(handle, sql, handle.getCorpNo(), tbNo).isEmpty())
            return new DataSet().setError().setMessage(String.format(Lang.as("订单 %s 不存在"), tbNo));
        int current = (int) JdbcTools.queryDouble(handle, sql, handle.getCorpNo(), tbNo);
        if ((status != 0 && status != 1) || current != 1 - status)
            return new DataSet().setError().setMessage(String.format(Lang.as("订单 %s 当前状态为 %d，不允许变更为 %d"),
                    tbNo, current, status));
        JdbcTools.execute(handle, "update OrdH set Status_=?,Final_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                status, status == 1, handle.getUserCode(), new Datetime(), handle.getCorpNo(), tbNo);
        JdbcTools.execute(handle, "update OrdB set Final_=? where CorpNo_=? and TBNo_=?", status == 1,
                handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }
}
