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
     * The work plans dated TBDate_From to TBDate_To of the department DeptCode_ (and those under it),
     * the order OrdNo_, the management number ManageNo_, the process ProcCode_, by picking state
     * ToBA_ (-1 or none: all), of products like PartCode_ (code, name or specification), holding the
     * material materialCode, of order lines not finished (MKFinish_ 0 given): each with the product
     * (the plan's own, else its order line's: PartCode_, Desc_, Spec_, Unit_), the order's MakeNum_
     * and ManageNo_, the names of its department and process, the quantity already taken back
     * (BackedNum) and what is left of it (BackNum_).
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // Parameters are collected in the same order as their placeholders are added, starting
        // with the corp for w.CorpNo_. A new criterion must add its values where its text is
        // added.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select w.TBNo_,w.TBDate_,w.OrdNo_,w.OrdIt_,w.It_,w.Num_,w.ToBA_,w.DeptCode_,w.ProcCode_,w.OriUP_,w.Remark_,");
        query.add("pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ob.MakeNum_,oh.ManageNo_,ifnull(d.Name_,'') as DeptName_,");
        // In the result, BackedNum is the column BackNum_ and BackNum_ is what remains. For
        // example, Num_ 50 with BackNum_ 20 gives BackedNum 20 and BackNum_ 30.
        query.add("ifnull(pr.Name_,'') as ProcName_,w.BackNum_ as BackedNum,w.Num_-w.BackNum_ as BackNum_");
        query.add("from WorkPlan w left join OrdB ob on ob.CorpNo_=w.CorpNo_ and ob.TBNo_=w.OrdNo_ and ob.It_=w.OrdIt_");
        query.add("left join OrdH oh on oh.CorpNo_=w.CorpNo_ and oh.TBNo_=w.OrdNo_");
        // Only an empty w.PartCode_ falls back to the order line's product. A null one compares as
        // unknown, takes w.PartCode_, and finds no product.
        query.add("left join PartInfo pi on pi.CorpNo_=w.CorpNo_ and pi.Code_=if(w.PartCode_='',ob.PartCode_,w.PartCode_)");
        query.add("left join dept d on d.CorpNo_=w.CorpNo_ and d.Code_=w.DeptCode_");
        query.add("left join BOMProcess pr on pr.CorpNo_=w.CorpNo_ and pr.Code_=w.ProcCode_");
        query.add("where w.CorpNo_=?");
        // Once TBDate_From is sent, TBDate_To is read too; between includes both ends.
        if (headIn.hasValue("TBDate_From")) {
            query.add("and w.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").toString());
            params.add(headIn.getFastDate("TBDate_To").toString());
        }
        // Prefix match: 01 also finds plans of departments coded 0101 and so on.
        if (headIn.hasValue("DeptCode_")) {
            query.add("and w.DeptCode_ like ?");
            params.add(headIn.getString("DeptCode_") + "%");
        }
        if (headIn.hasValue("ManageNo_")) {
            query.add("and oh.ManageNo_ like ?");
            params.add("%" + headIn.getString("ManageNo_") + "%");
        }
        // OrdNo_ and ProcCode_ match exactly.
        for (String[] field : new String[][] { { "OrdNo_", "w.OrdNo_" }, { "ProcCode_", "w.ProcCode_" } })
            if (headIn.hasValue(field[0])) {
                query.add("and " + field[1] + "=?");
                params.add(headIn.getString(field[0]));
            }
        // A negative ToBA_, such as -1, means every picking state.
        if (headIn.hasValue("ToBA_") && headIn.getInt("ToBA_") >= 0) {
            query.add("and w.ToBA_=?");
            params.add(headIn.getInt("ToBA_"));
        }
        // The order line is left joined, so plans without one drop out whenever MKFinish_ is
        // filtered.
        if (headIn.hasValue("MKFinish_")) {
            query.add("and ob.MKFinish_=?");
            params.add(headIn.getInt("MKFinish_"));
        }
        // The match is on the resolved product, the plan's own or its order line's.
        if (headIn.hasValue("PartCode_")) {
            String text = "%" + headIn.getString("PartCode_") + "%";
            query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            params.addAll(List.of(text, text, text));
        }
        // A plan is kept when some BOMB row of its product has a BOML1 row, with the same corp and
        // TBNo_, whose PartCode_ is materialCode.
        if (headIn.hasValue("materialCode")) {
            query.add("and exists (select * from BOMB b inner join BOML1 l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_");
            query.add("where b.CorpNo_=w.CorpNo_ and b.PartCode_=pi.Code_ and l1.PartCode_=?)");
            params.add(headIn.getString("materialCode"));
        }
        query.add("order by w.TBDate_,w.TBNo_");
        // Parameters are bound only after all the text is built, so their order must follow the
        // placeholders.
        query.sql().params().addAll(params);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
