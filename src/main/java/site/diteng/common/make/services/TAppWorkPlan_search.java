package site.diteng.common.make.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Work plans 派工单查询 (WorkPlan) with their order lines and products.
 */
@Component
public class TAppWorkPlan_search implements IService {

    /**
     * The work plans dated TBDate_From to TBDate_To of the department DeptCode_, the order OrdNo_,
     * the management number ManageNo_, the process ProcCode_, by picking state ToBA_ (-1 or none:
     * all), of products like PartCode_, holding the material materialCode, of order lines not
     * finished (MKFinish_ 0 given): each with its order's MakeNum_, ManageNo_ and the product's
     * Desc_, Spec_, Unit_ and the process name ProcName_.
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select w.TBNo_,w.TBDate_,w.OrdNo_,w.OrdIt_,w.Num_,w.ToBA_,w.DeptCode_,w.ProcCode_,w.Remark_,");
        query.add("ob.PartCode_,ob.MakeNum_,oh.ManageNo_,pi.Desc_,pi.Spec_,pi.Unit_,ifnull(pr.Name_,'') as ProcName_");
        query.add("from WorkPlan w inner join OrdB ob on ob.CorpNo_=w.CorpNo_ and ob.TBNo_=w.OrdNo_ and ob.It_=w.OrdIt_");
        query.add("inner join OrdH oh on oh.CorpNo_=w.CorpNo_ and oh.TBNo_=w.OrdNo_");
        query.add("left join PartInfo pi on pi.CorpNo_=w.CorpNo_ and pi.Code_=ob.PartCode_");
        query.add("left join BOMProcess pr on pr.CorpNo_=w.CorpNo_ and pr.Code_=w.ProcCode_");
        query.add("where w.CorpNo_=?");
        if (headIn.hasValue("TBDate_From")) {
            query.add("and w.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").toString());
            params.add(headIn.getFastDate("TBDate_To").toString());
        }
        String[][] fields = { { "DeptCode_", "w.DeptCode_" }, { "OrdNo_", "w.OrdNo_" }, { "ManageNo_", "oh.ManageNo_" },
                { "ProcCode_", "w.ProcCode_" } };
        for (String[] field : fields)
            if (headIn.hasValue(field[0])) {
                query.add("and " + field[1] + "=?");
                params.add(headIn.getString(field[0]));
            }
        if (headIn.hasValue("ToBA_") && headIn.getInt("ToBA_") >= 0) {
            query.add("and w.ToBA_=?");
            params.add(headIn.getInt("ToBA_"));
        }
        if (headIn.hasValue("MKFinish_")) {
            query.add("and ob.MKFinish_=?");
            params.add(headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.add("and (ob.PartCode_ like ? or pi.Desc_ like ?)");
            params.add("%" + headIn.getString("PartCode_") + "%");
            params.add("%" + headIn.getString("PartCode_") + "%");
        }
        if (headIn.hasValue("materialCode")) {
            query.add("and exists (select * from BOMB b inner join BOML1 l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_");
            query.add("where b.CorpNo_=w.CorpNo_ and b.PartCode_=ob.PartCode_ and l1.PartCode_=?)");
            params.add(headIn.getString("materialCode"));
        }
        query.add("order by w.TBDate_,w.TBNo_");
        query.sql().params().addAll(params);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
