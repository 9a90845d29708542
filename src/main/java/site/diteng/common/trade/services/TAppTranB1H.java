package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Sales documents (TranB1H, TranB1B) seen from their stock-up orders.
 */
@Component
public class TAppTranB1H implements IService {

    /**
     * The products of a stock-up order (SBNo_) that need no scan (PartWithoutScan): shipped
     * (Num_), still to pack (WaitNum_), the boxes they are in (BoxNo_), code (IDCode_) and class.
     */
    public DataSet Search_TranWithoutScan(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Scans are summed in subqueries per product rather than joined, so they are not
        // multiplied by the number of document lines. ifnull turns "no scans" into 0. Only
        // products listed in PartWithoutScan, on confirmed documents, are included.
        query.sql().addParams("select b.PartCode_,p.Code_ as IDCode_,p.Brand_,p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.Class2_,"
                + "p.Class3_,sum(b.Num_) as Num_,ifnull((select sum(s.Num_) from ScanBCB s where s.CorpNo_=h.CorpNo_"
                + " and s.SBNo_=h.SBNo_ and s.PartCode_=b.PartCode_),0) as ScanNum_,(select group_concat(distinct s.BoxNo_)"
                + " from ScanBCB s where s.CorpNo_=h.CorpNo_ and s.SBNo_=h.SBNo_ and s.PartCode_=b.PartCode_) as BoxNo_"
                + " from TranB1H h inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " inner join PartWithoutScan w on w.CorpNo_=b.CorpNo_ and w.PartCode_=b.PartCode_"
                + " inner join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_"
                + " where h.CorpNo_=? and h.SBNo_=? and h.Final_=1 group by h.CorpNo_,h.SBNo_,b.PartCode_ order by b.PartCode_",
                List.of(handle.getCorpNo(), headIn.getString("SBNo_")));
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            dataOut.append().current().copyValues(row);
            // WaitNum_ is shipped minus scanned; for example, 10 - 4 = 6. It goes negative when
            // more was scanned.
            dataOut.setValue("WaitNum_", row.getDouble("Num_") - row.getDouble("ScanNum_"));
        }
        return dataOut.setOk();
    }
}
