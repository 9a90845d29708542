package site.diteng.common.pdm.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * BOM expansion 展BOM: the materials needed to make a quantity of a product.
 */
@Component
public class SvrExportBOM implements IService {

    /**
     * The materials of the confirmed bill of product (the production bill, BomType_ '' or MBOM) for
     * makeNum of it: each material's PartCode_, ProcCode_, Num_ (makeNum × AssNum_ ÷ BaseNum_ ×
     * (1 + LoseRate_) + FixedLoss_), its default warehouse CWCode_, Class1_, Remark_; only those of
     * the class Class1_ when given.
     */
    public DataSet execute(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getString("product")));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l1.PartCode_,l1.ProcCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_,");
        query.add("pi.CWCode_,pi.Class1_ from BOMB b inner join BOML1 l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_");
        query.add("inner join PartInfo pi on pi.CorpNo_=l1.CorpNo_ and pi.Code_=l1.PartCode_");
        // Only confirmed bills (Final_=1) and lines of type '' or MBOM count. The inner join drops
        // materials missing from PartInfo.
        query.add("where b.CorpNo_=? and b.PartCode_=? and b.Final_=1 and (l1.BomType_='' or l1.BomType_='MBOM')");
        if (headIn.hasValue("Class1_")) {
            query.add("and pi.Class1_=?");
            params.add(headIn.getString("Class1_"));
        }
        // Rows keep the bill's line order.
        query.add("order by l1.It_");
        // Parameters follow the placeholders: corp, product, then Class1_ only when its condition
        // was added.
        query.sql().params().addAll(params);
        query.openReadonly();
        double makeNum = headIn.getDouble("makeNum");
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            // A BaseNum_ of 0 is taken as 1 so the division cannot fail.
            double baseNum = row.getDouble("BaseNum_") == 0 ? 1 : row.getDouble("BaseNum_");
            dataOut.append();
            dataOut.copyRecord(row, "PartCode_", "ProcCode_", "CWCode_", "Class1_", "Remark_");
            // For example, makeNum 10, AssNum_ 2, BaseNum_ 4, LoseRate_ 0.05 and FixedLoss_ 1 give
            // 10 × 2 ÷ 4 × 1.05 + 1 = 6.25, rounded to four decimals.
            dataOut.setValue("Num_", Utils.roundTo(makeNum * row.getDouble("AssNum_") / baseNum
                    * (1 + row.getDouble("LoseRate_")) + row.getDouble("FixedLoss_"), -4));
        }
        return dataOut.setOk();
    }
}
