package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The scanning check of a stock document's lines (TranC2B) before they leave: each line's quantity
 * and how much of it was scanned (t_inspection).
 */
@Component
public class TAppInspection implements IService {

    /** Puts the lines of the document TBNo_ up for checking; lines already there keep what was scanned. */
    public DataSet save(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // Stops before any insert is tried.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        // Upsert on the table's unique key. Lines already present take the document's current
        // PartCode_ and Num_ but keep CheckNum_, AppUser_ and AppDate_.
        int lines = JdbcTools.execute(handle, "insert into t_inspection (CorpNo_,TBNo_,It_,PartCode_,Num_,CheckNum_,AppUser_,AppDate_)"
                + " select CorpNo_,TBNo_,It_,PartCode_,Num_,0,?,? from TranC2B b where CorpNo_=? and TBNo_=?"
                + " on duplicate key update PartCode_=values(PartCode_),Num_=values(Num_)", handle.getUserCode(),
                new Datetime(), handle.getCorpNo(), tbNo);
        // No rows affected means the document has no lines in TranC2B to put up.
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 没有可送检的明细！"), tbNo), lines == 0);
        return new DataSet().setOk();
    }

    /**
     * The lines of the document TBNo_ being checked: quantity, scanned quantity (CheckNum_) and the
     * product's name, specification, codes (Barcode_, IDCode_, BoxCode_, OldBarcode_) and box quantity.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Left join, so a line whose product is missing from PartInfo still shows, with empty
        // product fields.
        query.sql().addParams("select i.TBNo_,i.It_,i.PartCode_,i.Num_,i.CheckNum_,p.Desc_,p.Spec_,p.Barcode_,p.IDCode_,"
                + "p.BoxCode_,p.OldBarcode_,p.BoxNum_ from t_inspection i left join PartInfo p on p.CorpNo_=i.CorpNo_"
                + " and p.Code_=i.PartCode_ where i.CorpNo_=? and i.TBNo_=? order by i.It_",
                List.of(handle.getCorpNo(), headIn.getString("TBNo_")));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Adds CheckNum_ of the record to the scanned quantity of the line (head TBNo_, It_); no more than its quantity. */
    public DataSet update(IHandle handle, DataSet dataIn) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        int it = dataIn.head().getInt("It_");
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select * from t_inspection where CorpNo_=? and TBNo_=? and It_=?",
                List.of(handle.getCorpNo(), tbNo, it));
        // Opened for writing, not read-only, because the row is edited below.
        query.open();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 第 %d 行未送检！"), tbNo, it), query.eof());
        // Scans accumulate: 3 already scanned plus 2 sent gives 5.
        double checkNum = query.getDouble("CheckNum_") + dataIn.getDouble("CheckNum_");
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 的检验数量不可以大于单据数量！"), query.getString("PartCode_")),
                checkNum > Math.abs(query.getDouble("Num_")));
        query.edit();
        query.setValue("CheckNum_", checkNum);
        query.post();
        return new DataSet().setOk();
    }

    /**
     * The lot book rows of the lot LotNo_ (t_lotno_detail): document, type, product, warehouse, whether
     * confirmed, and what is left of each to issue (OutNum_).
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // OutNum_ is Num_ - UsedNum_; for example, 10 with 4 used leaves 6. Rows come in date
        // order.
        query.sql().addParams("select TBNo_,LotNo_,Type_,PartCode_,CWCode_,Final_,Num_,UsedNum_,Num_-UsedNum_ as OutNum_"
                + " from t_lotno_detail where CorpNo_=? and LotNo_=? order by TBDate_",
                List.of(handle.getCorpNo(), headIn.getString("LotNo_")));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
