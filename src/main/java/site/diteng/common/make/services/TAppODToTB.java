package site.diteng.common.make.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The lines of confirmed orders to be made (OrdH, OrdB with MakeNum_) and of confirmed production
 * reports (ProDayH, ProDayB) that documents of the making take up.
 */
@Component
public class TAppODToTB implements IService {

    /**
     * The order lines to be made (MakeNum_ above 0): Num_ is the quantity to make, InNum_ what is taken
     * in, NotFNum_ what is left; with the order's TBNo_, TBDate_, ManageNo_, customer (CusName_) and
     * the line's It_, PartCode_, Desc_, Spec_, Unit_, MakeUP_, Rate1_, CWCode_, DefaultCW_, OutDate_,
     * Remark_. Criteria, each when sent: TBNo_ (with It_ the very line, else a part of the number),
     * TBDate_From/TBDate_To, ManageNo_, CusCode_, PartCode_ (code, name or spec), MKFinish_, Remark_.
     */
    public DataSet SearchODToAD(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        SqlText sql = query.sql();
        // Final_=1 keeps confirmed orders only, and MakeNum_>0 keeps only lines to be made.
        // NotFNum_ is MakeNum_ minus InNum_, for example 100 to make and 60 taken in leaves 40.
        // ifnull turns a missing customer or product into an empty CusName_ or DefaultCW_ rather
        // than null.
        sql.addParams("select h.TBNo_,h.TBDate_,h.ManageNo_,h.CusCode_,ifnull(c.ShortName_,'') as CusName_,b.It_,"
                + "b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_ as Num_,b.InNum_,b.MakeNum_-b.InNum_ as NotFNum_,"
                + "b.MakeUP_,b.Rate1_,b.CWCode_,ifnull(p.DefaultCW_,'') as DefaultCW_,b.OutDate_,b.Remark_,b.MKFinish_"
                + " from OrdH h inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_"
                + " left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_"
                + " where h.CorpNo_=? and h.Final_=1 and b.MakeNum_>0", List.of(handle.getCorpNo()));
        // It_ is checked first. With It_, TBNo_ must match exactly and the single line is
        // returned; TBNo_ alone is a contains match.
        if (headIn.hasValue("It_"))
            sql.addParams("and h.TBNo_=? and b.It_=?", List.of(headIn.getString("TBNo_"), headIn.getInt("It_")));
        else if (headIn.hasValue("TBNo_"))
            sql.addParams("and h.TBNo_ like ?", List.of("%" + headIn.getString("TBNo_") + "%"));
        // Each date bound is optional and inclusive.
        if (headIn.hasValue("TBDate_From"))
            sql.addParams("and h.TBDate_>=?", List.of(headIn.getFastDate("TBDate_From").getDate()));
        if (headIn.hasValue("TBDate_To"))
            sql.addParams("and h.TBDate_<=?", List.of(headIn.getFastDate("TBDate_To").getDate()));
        if (headIn.hasValue("ManageNo_"))
            sql.addParams("and h.ManageNo_ like ?", List.of("%" + headIn.getString("ManageNo_") + "%"));
        if (headIn.hasValue("CusCode_"))
            sql.addParams("and h.CusCode_=?", List.of(headIn.getString("CusCode_")));
        // One text is searched in code, name and specification alike.
        if (headIn.hasValue("PartCode_")) {
            String text = "%" + headIn.getString("PartCode_") + "%";
            sql.addParams("and (b.PartCode_ like ? or b.Desc_ like ? or b.Spec_ like ?)", List.of(text, text, text));
        }
        if (headIn.hasValue("MKFinish_"))
            sql.addParams("and b.MKFinish_=?", List.of(headIn.getInt("MKFinish_")));
        if (headIn.hasValue("Remark_"))
            sql.addParams("and b.Remark_ like ?", List.of("%" + headIn.getString("Remark_") + "%"));
        // Sorting by number then line keeps each order's lines together and in order.
        sql.add("order by h.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The production report lines: Num_ is the good quantity made (OutNum_); with the report's TBNo_,
     * department (DeptName_) and the line's It_, process (ProcCode_, ProcName_), PartCode_, Desc_,
     * Spec_, Unit_, OriUP_, Amount_, OrdNo_, OrdIt_, WPNo_, CWCode_, DefaultCW_, Remark_. Criteria,
     * each when sent: TBNo_ (with It_ the very line, else a part of the number), TBDate_From/
     * TBDate_To, DeptCode_, PartCode_, ProcCode_, IsReceive_ (taken in by a receipt or not).
     */
    public DataSet SearchOPToAD(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        SqlText sql = query.sql();
        // Final_=1 keeps confirmed reports only. Num_ repeats OutNum_ so callers can read the
        // quantity under the same name as in SearchODToAD. ProcName_ falls back to the process
        // code when BOMProcess has no row.
        sql.addParams("select h.TBNo_,h.TBDate_,h.DeptCode_,ifnull(d.Name_,'') as DeptName_,b.It_,b.ProcCode_,"
                + "ifnull(pr.Name_,b.ProcCode_) as ProcName_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OriUP_,b.Amount_,"
                + "b.OutNum_,b.OutNum_ as Num_,b.OrdNo_,b.OrdIt_,b.WPNo_,b.CWCode_,ifnull(p.DefaultCW_,'') as DefaultCW_,"
                + "b.Remark_ from ProDayH h inner join ProDayB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_"
                + " left join BOMProcess pr on pr.CorpNo_=b.CorpNo_ and pr.Code_=b.ProcCode_"
                + " left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_"
                + " where h.CorpNo_=? and h.Final_=1", List.of(handle.getCorpNo()));
        if (headIn.hasValue("It_"))
            sql.addParams("and h.TBNo_=? and b.It_=?", List.of(headIn.getString("TBNo_"), headIn.getInt("It_")));
        else if (headIn.hasValue("TBNo_"))
            sql.addParams("and h.TBNo_ like ?", List.of("%" + headIn.getString("TBNo_") + "%"));
        if (headIn.hasValue("TBDate_From"))
            sql.addParams("and h.TBDate_>=?", List.of(headIn.getFastDate("TBDate_From").getDate()));
        if (headIn.hasValue("TBDate_To"))
            sql.addParams("and h.TBDate_<=?", List.of(headIn.getFastDate("TBDate_To").getDate()));
        if (headIn.hasValue("DeptCode_"))
            sql.addParams("and h.DeptCode_=?", List.of(headIn.getString("DeptCode_")));
        // Here PartCode_ must match exactly, unlike the contains search in SearchODToAD.
        if (headIn.hasValue("PartCode_"))
            sql.addParams("and b.PartCode_=?", List.of(headIn.getString("PartCode_")));
        if (headIn.hasValue("ProcCode_"))
            sql.addParams("and b.ProcCode_=?", List.of(headIn.getString("ProcCode_")));
        // exists, unlike hasValue elsewhere, adds the filter whenever the field is sent, so false
        // is a criterion too.
        if (headIn.exists("IsReceive_"))
            sql.addParams("and b.IsReceive_=?", List.of(headIn.getBoolean("IsReceive_")));
        sql.add("order by h.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Marks a production report line (TBNo_, It_) as taken in by a receipt or not (IsReceive_). */
    public DataSet receiveBody(IHandle handle, DataRow headIn) {
        // Only the one line given by corp, TBNo_ and It_ is updated.
        JdbcTools.execute(handle, "update ProDayB set IsReceive_=? where CorpNo_=? and TBNo_=? and It_=?",
                headIn.getBoolean("IsReceive_"), handle.getCorpNo(), headIn.getString("TBNo_"), headIn.getInt("It_"));
        return new DataSet().setOk();
    }

    /**
     * Sets the grade (head Reject_) and the cause (head Cause_) of the boxes (t_proday_detail) of
     * each lot of the rows (PartCode_, LotNo_).
     */
    public DataSet updateReject(IHandle handle, DataSet dataIn) {
        // One grade and one cause from the head apply to every row. Each row updates all boxes of
        // that part and lot in every document of the corp, not one document's boxes. With no rows,
        // nothing is updated and ok is still returned.
        DataRow head = dataIn.head();
        for (DataRow row : dataIn.records())
            JdbcTools.execute(handle, "update t_proday_detail set Reject_=?,Cause_=?,UpdateUser_=?,UpdateDate_=now()"
                    + " where CorpNo_=? and PartCode_=? and LotNo_=?", head.getInt("Reject_"), head.getString("Cause_"),
                    handle.getUserCode(), handle.getCorpNo(), row.getString("PartCode_"), row.getString("LotNo_"));
        return new DataSet().setOk();
    }
}
