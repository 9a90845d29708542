package com.sytenix.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;

/**
 * 材料替换: the products that may stand in for a material (t_part_replace), replacing part of a
 * picking line by them, and the log of the replacements (t_part_replace_log).
 */
@Component
public class SvrPartReplace implements IService {

    /** The products that stand in for PartCode_, with their stock in CWCode_ (this month). */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select r.RePartCode_,pi.Desc_ as ReDesc_,pi.Spec_ as ReSpec_,pi.Unit_ as ReUnit_,pi.Brand_,");
        // ReplaceNum_ starts at 0 on every row because replacePartBA reads it from each line it is
        // sent and skips lines still at 0.
        query.add("pi.Class1_,pi.Class2_,pi.Class3_,ifnull(s.Stock_,0) as Stock_,0 as ReplaceNum_");
        query.add("from t_part_replace r inner join PartInfo pi on pi.CorpNo_=r.CorpNo_ and pi.Code_=r.RePartCode_");
        query.add("left join StockNum s on s.CorpNo_=r.CorpNo_ and s.PartCode_=r.RePartCode_ and s.CWCode_=? and s.YM_=?");
        query.add("where r.CorpNo_=? and r.PartCode_=? order by r.RePartCode_");
        // The parameters follow the order of the ? marks in the SQL: the warehouse and month in
        // the join come first, then the company and the main product in the where clause.
        query.sql().params().addAll(List.of(headIn.getString("CWCode_"), new Datetime().getYearMonth(),
                handle.getCorpNo(), headIn.getString("PartCode_")));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Products to choose replacements from: by text, name, specification, brand, class and stock. */
    public DataSet searchPartinfo(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        query.add("ifnull(ps.Stock_,0) as Stock_ from PartInfo pi");
        query.add("left join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ where pi.CorpNo_=?");
        if (headIn.hasValue("SearchText_")) {
            query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            // The text is wrapped in % so it matches anywhere in the code, name or specification.
            // Any % or _ typed by the user keeps its LIKE meaning.
            String text = "%" + headIn.getString("SearchText_") + "%";
            params.addAll(List.of(text, text, text));
        }
        for (String field : new String[] { "Desc_", "Spec_", "Brand_" })
            if (headIn.hasValue(field)) {
                query.add("and pi." + field + " like ?");
                params.add("%" + headIn.getString(field) + "%");
            }
        // PartClass_ has the form "A->B->C". Each non-empty level filters its own class column,
        // and at most three levels are used. For example, "A->B" filters Class1_=A and Class2_=B,
        // "->B" filters only Class2_, and an empty value splits into [""] and adds no filter.
        String[] classes = headIn.getString("PartClass_").split("->");
        for (int i = 0; i < classes.length && i < 3; i++)
            if (!classes[i].isEmpty()) {
                query.add("and pi.Class" + (i + 1) + "_=?");
                params.add(classes[i]);
            }
        // PartStock is left-joined, so when the stock flag is set, products with no PartStock row
        // drop out, because a null Stock_ fails >0.
        if (headIn.getBoolean("stock"))
            query.add("and ps.Stock_>0");
        query.add("order by pi.Code_");
        query.sql().params().addAll(params);
        // The result is capped at 500 rows unless maxRecord is given.
        query.setMaximum(headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord") : 500);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Adds the products of the lines (RePartCode_) as replacements of the head's PartCode_. */
    public DataSet appendReplacePartCode(IHandle handle, DataSet dataIn) throws DataValidateException {
        String partCode = dataIn.head().getString("PartCode_");
        // stopRun throws when its condition is true, so an empty main product stops the call
        // before any insert.
        DataValidateException.stopRun(Lang.as("主商品编号不允许为空！"), Utils.isEmpty(partCode));
        for (DataRow row : dataIn) {
            String rePartCode = row.getString("RePartCode_");
            DataValidateException.stopRun(Lang.as("替换商品不能是主商品本身！"), partCode.equals(rePartCode));
            // With insert ignore, a row that clashes with an existing key is skipped instead of
            // failing the call. Each row is written on its own as the loop reaches it.
            JdbcTools.execute(handle, "insert ignore into t_part_replace (CorpNo_,PartCode_,RePartCode_,AppUser_,AppDate_) "
                    + "values (?,?,?,?,?)", handle.getCorpNo(), partCode, rePartCode, handle.getUserCode(), new Datetime());
        }
        return new DataSet().setOk();
    }

    /**
     * Replaces ReplaceNum_ of line It_ of the draft picking document TBNo_ by the products of the
     * lines (RePartCode_, ReplaceNum_): the line keeps the rest (and goes when none is left), each
     * replacement becomes a line of the same warehouse and order, and each is logged.
     */
    public DataSet replacePartBA(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        double total = headIn.getDouble("ReplaceNum_");
        DataValidateException.stopRun(Lang.as("替换数量必须大于0！"), total <= 0);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from TranC2H where CorpNo_=? and TBNo_=?");
            cdsTranH.sql().params().addAll(List.of(handle.getCorpNo(), tbNo));
            cdsTranH.openReadonly();
            DataValidateException.stopRun(String.format(Lang.as("找不到单据编号：%s"), tbNo), cdsTranH.eof());
            // Only a draft (Status_ 0) may be changed. Any other status stops the call.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), cdsTranH.getInt("Status_") != 0);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from TranC2B where CorpNo_=? and TBNo_=? order by It_");
            cdsTranB.sql().params().addAll(List.of(handle.getCorpNo(), tbNo));
            cdsTranB.open();
            DataValidateException.stopRun(String.format(Lang.as("找不到领料单 %s 的第 %s 行！"), tbNo, headIn.getString("It_")),
                    !cdsTranB.locate("It_", headIn.getInt("It_")));
            // The copy keeps the original line's values after the record is deleted or edited. The
            // new lines and the log rows take OrdNo_, It_, PartCode_ and the rest from it.
            DataRow line = new DataRow();
            line.copyValues(cdsTranB.current());
            double num = line.getDouble("Num_");
            DataValidateException.stopRun(Lang.as("替换数量不能大于领料数量！"), total > num);
            // Example: with Num_ 10 and total 4, the line keeps 6, Num1_ becomes 6 divided by
            // Rate1_ (3 when Rate1_ is 2) and OriAmount_ becomes 6 × OriUP_. With total 10 the
            // line is deleted. A Rate1_ of 0 is treated as 1 to avoid dividing by zero.
            if (total == num)
                cdsTranB.delete();
            else {
                cdsTranB.edit();
                cdsTranB.setValue("Num_", num - total);
                cdsTranB.setValue("Num1_", (num - total) / (line.getDouble("Rate1_") == 0 ? 1 : line.getDouble("Rate1_")));
                cdsTranB.setValue("OriAmount_", (num - total) * line.getDouble("OriUP_"));
                cdsTranB.post();
            }
            int it = 0;
            for (cdsTranB.first(); cdsTranB.fetch();)
                it = Math.max(it, cdsTranB.getInt("It_"));
            for (DataRow row : dataIn) {
                double reNum = row.getDouble("ReplaceNum_");
                // Lines with a quantity of zero or less get neither a picking line nor a log row.
                if (reNum <= 0)
                    continue;
                String rePartCode = row.getString("RePartCode_");
                MysqlQuery part = new MysqlQuery(handle);
                part.add("select Desc_,Spec_,Unit_,InUP_ from PartInfo where CorpNo_=? and Code_=?");
                part.sql().params().addAll(List.of(handle.getCorpNo(), rePartCode));
                part.openReadonly();
                DataValidateException.stopRun(String.format(Lang.as("商品编号 %s 不存在！"), rePartCode), part.eof());
                cdsTranB.append();
                // Copying the warehouse, order line, work plan and process ties each replacement
                // to the same demand as the line it replaces.
                cdsTranB.copyRecord(line, "CWCode_", "OrdNo_", "OrdIt_", "WKNo_", "ProcCode_", "ProductCode_",
                        "ManageNo_", "Remark_");
                cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", ++it);
                cdsTranB.setValue("PartCode_", rePartCode);
                cdsTranB.setValue("Desc_", part.getString("Desc_"));
                cdsTranB.setValue("Spec_", part.getString("Spec_"));
                cdsTranB.setValue("Unit_", part.getString("Unit_"));
                cdsTranB.setValue("Num_", reNum);
                // The replacement is entered in its base unit with Rate1_ 1, so Num1_ equals Num_.
                cdsTranB.setValue("Num1_", reNum);
                cdsTranB.setValue("Rate1_", 1);
                cdsTranB.setValue("OriUP_", part.getDouble("InUP_"));
                cdsTranB.setValue("OriAmount_", reNum * part.getDouble("InUP_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                // The log records the original line's It_, order line and product, not the new
                // line's It_. logSearch uses OrdNo_ and OrdIt_ from the log to find the order's
                // product.
                JdbcTools.execute(handle, "insert into t_part_replace_log (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,PartCode_,"
                        + "RePartCode_,Num_,ReplaceType_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?,?,?)",
                        handle.getCorpNo(), tbNo, line.getInt("It_"), line.getString("OrdNo_"), line.getInt("OrdIt_"),
                        line.getString("PartCode_"), rePartCode, reNum, PartreplaceLogEntity.ReplaceType.领料.ordinal(),
                        handle.getUserCode(), new Datetime());
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * The replacements logged between start_date_time_ and end_date_time_, by the order's product
     * (FinalPartCodeText_), the material (PartCodeText_) and its replacement (RePartCodeText_).
     */
    public DataSet logSearch(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l.PartCode_,l.RePartCode_,l.Num_,l.TBNo_,l.OrdNo_,l.AppDate_ as ReplaceDate_,");
        query.add("p.Desc_,p.Spec_,concat_ws('->',p.Class1_,p.Class2_,p.Class3_) as partClass,");
        query.add("r.Desc_ as ReDesc_,r.Spec_ as ReSpec_,concat_ws('->',r.Class1_,r.Class2_,r.Class3_) as rePartClass,");
        query.add("ob.PartCode_ as FinalPartCode,f.Desc_ as FinalPartDesc,f.Spec_ as FinalPartSpec");
        query.add("from t_part_replace_log l");
        query.add("left join PartInfo p on p.CorpNo_=l.CorpNo_ and p.Code_=l.PartCode_");
        query.add("left join PartInfo r on r.CorpNo_=l.CorpNo_ and r.Code_=l.RePartCode_");
        // The order line is reached through the log's OrdNo_ and OrdIt_ and supplies
        // FinalPartCode. Because these are left joins, log rows with no matching order line still
        // appear, with null product fields.
        query.add("left join OrdB ob on ob.CorpNo_=l.CorpNo_ and ob.TBNo_=l.OrdNo_ and ob.It_=l.OrdIt_");
        query.add("left join PartInfo f on f.CorpNo_=l.CorpNo_ and f.Code_=ob.PartCode_");
        query.add("where l.CorpNo_=?");
        if (headIn.hasValue("start_date_time_")) {
            // The range is half-open with one day added to the end date, so the whole end day is
            // included; an end day D gives AppDate_ < D+1. end_date_time_ is read only when
            // start_date_time_ is given.
            query.add("and l.AppDate_>=? and l.AppDate_<?");
            params.add(headIn.getFastDate("start_date_time_").toString());
            params.add(headIn.getFastDate("end_date_time_").inc(Datetime.DateType.Day, 1).toString());
        }
        // Each triple holds the request field, the code column and the description column. The
        // text matches if it appears in either column.
        String[][] texts = { { "FinalPartCodeText_", "ob.PartCode_", "f.Desc_" }, { "PartCodeText_", "l.PartCode_", "p.Desc_" },
                { "RePartCodeText_", "l.RePartCode_", "r.Desc_" } };
        for (String[] text : texts)
            if (headIn.hasValue(text[0])) {
                query.add(String.format("and (%s like ? or %s like ?)", text[1], text[2]));
                params.add("%" + headIn.getString(text[0]) + "%");
                params.add("%" + headIn.getString(text[0]) + "%");
            }
        // Newest replacements come first, capped at 500 rows unless maxRecord is given.
        query.add("order by l.AppDate_ desc");
        query.sql().params().addAll(params);
        query.setMaximum(headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord") : 500);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
