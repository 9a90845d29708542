package site.diteng.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Purchase receipts (进货单, TranA2H/TranA2B) as other documents take their lines.
 */
@Component
public class TAppTranAB implements IService {

    /**
     * The lines of the confirmed receipts dated TBDate_From..TBDate_To, of the receipt TBNo_, the
     * supplier SupCode_, the product type PartType_ and like SearchText_ (name or specification):
     * the line with its supplier's name, the product's cost price and type, and its warehouse's
     * stock this month (Stock_).
     */
    public DataSet SearchABToBO(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(new Datetime().getYearMonth(), handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,h.SupCode_,s.ShortName_ as SupName_,b.It_,b.PartCode_,b.Desc_,"
                + "b.Spec_,b.Unit_,b.CWCode_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,1 as Rate1_,"
                + "p.CostUP_,p.PartType_,ifnull(sn.Stock_,0) as Stock_ from TranA2H h"
                + " inner join TranA2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " inner join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_"
                + " left join supinfo s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_"
                + " left join StockNum sn on sn.CorpNo_=b.CorpNo_ and sn.PartCode_=b.PartCode_ and sn.CWCode_=b.CWCode_"
                + " and sn.YM_=?");
        query.add("where h.CorpNo_=? and h.Status_=1");
        if (headIn.hasValue("TBDate_From")) {
            query.add("and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").getDate());
            params.add(headIn.getFastDate("TBDate_To").getDate());
        }
        for (String[] item : new String[][] { { "TBNo_", "h.TBNo_" }, { "SupCode_", "h.SupCode_" },
                { "PartType_", "p.PartType_" } }) {
            if (headIn.hasValue(item[0])) {
                query.add("and %s=?", item[1]);
                params.add(headIn.getString(item[0]));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            query.add("and (b.Desc_ like ? or b.Spec_ like ? or b.PartCode_ like ?)");
            for (int i = 0; i < 3; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        query.add("order by h.TBNo_,b.It_");
        query.sql().params().addAll(params);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
