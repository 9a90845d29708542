package site.diteng.common.pdm.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.admin.other.TBType;

/**
 * The products' security codes (partsecurity) and their scans on document lines (transecurity).
 */
@Component
public class SvrPartSecurity implements IService {

    /** The codes scanned on a document (TBNo_), on one line when It_ is given; Sort_ lists the latest first. */
    public DataSet download(IHandle handle, DataRow headIn) {
        // Parameters follow the placeholders: corp, document, then It_ only when its condition was
        // added.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getString("TBNo_")));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.TBNo_,t.It_,t.PartCode_,t.SecurityCode_,p.Unit_ from transecurity t");
        // The left join keeps scans whose product is not in PartInfo; their Unit_ is null.
        ds.add("left join PartInfo p on p.CorpNo_=t.CorpNo_ and p.Code_=t.PartCode_");
        ds.add("where t.CorpNo_=? and t.TBNo_=?");
        if (headIn.hasValue("It_")) {
            ds.add("and t.It_=?");
            params.add(headIn.getInt("It_"));
        }
        // UID_ follows insertion order, so Sort_ true lists the latest scan first.
        ds.add(headIn.getBoolean("Sort_") ? "order by t.UID_ desc" : "order by t.UID_");
        ds.sql().params().addAll(params);
        ds.open();
        return ds.setState(1);
    }

    /** The codes of a product (PartCode_) in a state (Status_), of a warehouse (CWCode_) and like a code when given. */
    public DataSet search(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getInt("Status_")));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.PartCode_,s.SecurityCode_,p.Unit_ from partsecurity s");
        ds.add("left join PartInfo p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_");
        ds.add("where s.CorpNo_=? and s.Status_=?");
        // Only these two fixed names are put into the SQL text by %s; the values go in as
        // parameters.
        for (String field : List.of("PartCode_", "CWCode_")) {
            if (headIn.hasValue(field)) {
                ds.add("and s.%s=?", field);
                params.add(headIn.getString(field));
            }
        }
        if (headIn.hasValue("SecurityCode_")) {
            ds.add("and s.SecurityCode_ like ?");
            // This matches anywhere in the code; a % or _ in the input acts as a LIKE wildcard.
            params.add("%" + headIn.getString("SecurityCode_") + "%");
        }
        ds.add("order by s.SecurityCode_");
        ds.sql().params().addAll(params);
        ds.open();
        return ds.setState(1);
    }

    /** Takes the codes scanned on a line (TBNo_, It_) of a document type (TB_) off it, before the line goes. */
    public boolean changeSecurityIt(IHandle handle, DataRow headIn) {
        // A TB_ that is not a TBType name throws here, before anything is changed.
        TBType tb = TBType.valueOf(headIn.getString("TB_"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        // The columns are named after the type, e.g. BC gives BCNo_ and BCIt_. Matching codes are
        // freed by clearing them to '' and 0.
        JdbcTools.execute(handle, String.format("update partsecurity set %1$sNo_='',%1$sIt_=0"
                + " where CorpNo_=? and %1$sNo_=? and %1$sIt_=?", tb.name()), handle.getCorpNo(), tbNo, it);
        JdbcTools.execute(handle, "delete from transecurity where CorpNo_=? and TBNo_=? and It_=?",
                handle.getCorpNo(), tbNo, it);
        // The result is true whenever both statements return.
        return true;
    }
}
