package site.diteng.common.pdm.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Bills of materials 产品材料清单 (BOMB with its materials BOML1).
 */
@Component
public class TAppBOM implements IService {

    /**
     * The materials of the confirmed bill of the product part_code_, each with its usage (AssNum_),
     * the product's data (Code_, Desc_, Spec_, Brand_, Unit_, BoxUnit_, BoxNum_) and available stock.
     */
    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        // Only bills with Final_=1 are read; a product without one gives an empty set, and several
        // such bills would all add their lines.
        MysqlQuery query = new MysqlQuery(handle);
        // The inner join drops materials missing from PartInfo; the left join with ifnull gives 0
        // stock when PartStock has no row.
        query.sql().addParams("select pi.Code_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,l1.AssNum_,"
                + "ifnull(ps.AvaiStock_,0) as Stock_ from BOMB b inner join BOML1 l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_"
                + " inner join PartInfo pi on pi.CorpNo_=l1.CorpNo_ and pi.Code_=l1.PartCode_"
                + " left join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_"
                + " where b.CorpNo_=? and b.PartCode_=? and b.Final_=1 order by l1.It_",
                List.of(handle.getCorpNo(), headIn.getString("part_code_")));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
