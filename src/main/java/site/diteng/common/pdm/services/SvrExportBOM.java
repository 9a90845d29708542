package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The materials of making makeNum of a product, by its confirmed BOM (BOMB/BOML1 of the
 * manufacturing BOM): each material's quantity makeNum * AssNum_ / BaseNum_ * (1 + LoseRate_) +
 * FixedLoss_, its process, its default warehouse and its class.
 */
@Component
public class SvrExportBOM implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        double makeNum = headIn.getDouble("makeNum");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l1.PartCode_,l1.ProcCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_,");
        query.add("p.DefaultCW_ as CWCode_,p.Class1_ from %s b", "BOMB");
        query.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        query.add("left join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", headIn.getString("product"))
                .eq("b.Final_", true).build();
        query.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        query.add("order by l1.It_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            double baseNum = row.getDouble("BaseNum_") == 0 ? 1 : row.getDouble("BaseNum_");
            dataOut.append().current().copyValues(row, "PartCode_", "ProcCode_", "CWCode_", "Class1_", "Remark_");
            dataOut.setValue("Num_", makeNum * row.getDouble("AssNum_") / baseNum * (1 + row.getDouble("LoseRate_"))
                    + row.getDouble("FixedLoss_"));
        }
        return dataOut.setState(1);
    }
}
