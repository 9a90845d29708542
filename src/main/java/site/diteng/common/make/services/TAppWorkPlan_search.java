package site.diteng.common.make.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The work plans (派工单, WorkPlan) of a search: by date, department, order, management number,
 * product (code, name or specification), picking state ToBA_ and process; each with its order's
 * quantity (MakeNum_) and management number, the names of its department and process, the
 * quantity already taken back (BackedNum) and what is left of it (BackNum_).
 */
@Component
public class TAppWorkPlan_search implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select w.*,b.Num_ as MakeNum_,h.ManageNo_,d.Name_ as DeptName_,p.Name_ as ProcName_,");
        query.add("w.BackNum_ as BackedNum,w.Num_-w.BackNum_ as BackNum_ from %s w", "WorkPlan");
        query.add("left join %s b on b.CorpNo_=w.CorpNo_ and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_", "OrdB");
        query.add("left join %s h on h.CorpNo_=w.CorpNo_ and h.TBNo_=w.OrdNo_", "OrdH");
        query.add("left join %s d on d.CorpNo_=w.CorpNo_ and d.Code_=w.DeptCode_", "dept");
        query.add("left join %s p on p.CorpNo_=w.CorpNo_ and p.Code_=w.ProcCode_", "BOMProcess");
        SqlWhere where = query.addWhere().eq("w.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            where.between("w.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_"))
            where.like("w.DeptCode_", headIn.getString("DeptCode_"), SqlWhere.LinkOptionEnum.Right);
        if (headIn.hasValue("OrdNo_"))
            where.eq("w.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("ManageNo_"))
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("ToBA_"))
            where.eq("w.ToBA_", headIn.getInt("ToBA_"));
        if (headIn.hasValue("ProcCode_"))
            where.eq("w.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("PartCode_")) {
            String text = headIn.getString("PartCode_");
            where.AND().like("w.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("w.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("w.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by w.TBDate_,w.TBNo_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setState(1);
    }
}
