package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IService;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.lotNo.LotNoManager;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import com.sytenix.stock.forms.ScanStatus;
import com.sytenix.stock.forms.TranSNProcess;

/**
 * Sales documents 销售单 (TranB1H, TranB1B of type BC).
 */
@Component
public class TAppTranBC implements IService {

    /**
     * The lines of confirmed sales documents (criteria: see {@link LineSearch}): the document's
     * TBNo_, TBDate_, CusCode_ and the line's It_, PartCode_, Desc_, Spec_, Unit_, Num_, SpareNum_,
     * OriUP_, OriAmount_, Remark_.
     */
    public DataSet searchBCInfo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().add("select h.TBNo_,h.TBDate_,h.CusCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,"
                + "b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_ from TranB1H h "
                + "inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        // The where clause must come between the join above and the order by below.
        LineSearch.where(query.sql(), handle, "BC", headIn);
        query.sql().add("order by h.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * A new draft sales document of the head (CusCode_, TBDate_, WHCode_, SalesCode_, RecCode_,
     * ManageNo_, Remark_) and lines (PartCode_, Desc_, Spec_, Unit_, CWCode_, Num_, Num1_, SpareNum_,
     * OriUP_, OriAmount_, CurStock_, OrdNo_, OrdIt_, Remark_); its number comes back as TBNo_.
     */
    public DataSet append(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        // The number is built before the head is written, so every line uses it.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BC);
        // Written as a draft (Status_ 0, Final_ 0) in CNY. Lines get Final_ 0 as well.
        JdbcTools.execute(handle, "insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,WHCode_,ManageNo_,"
                + "SalesCode_,Status_,Currency_,Final_,Remark_,AppUser_,AppDate_,UpdateUser_,UpdateDate_)"
                + " values (?,?,?,?,?,?,?,?,?,0,'CNY',0,?,?,?,?,?)", handle.getCorpNo(), TBType.BC.name(), tbNo,
                head.getFastDate("TBDate_"), head.getString("CusCode_"), head.getString("RecCode_"),
                head.getString("WHCode_"), head.getString("ManageNo_"), head.getString("SalesCode_"),
                head.getString("Remark_"), handle.getUserCode(), new Datetime(), handle.getUserCode(), new Datetime());
        for (DataRow line : dataIn.records()) {
            // A line without its own warehouse takes the head's WHCode_.
            String cwCode = Utils.isEmpty(line.getString("CWCode_")) ? head.getString("WHCode_") : line.getString("CWCode_");
            // It_ is stored as sent; lines are not renumbered.
            JdbcTools.execute(handle, "insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,CWCode_,Num_,"
                    + "Num1_,SpareNum_,OriUP_,OriAmount_,CurStock_,OrdNo_,OrdIt_,Remark_,Final_)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)", handle.getCorpNo(), tbNo, line.getInt("It_"),
                    line.getString("PartCode_"), line.getString("Desc_"), line.getString("Spec_"),
                    line.getString("Unit_"), cwCode, line.getDouble("Num_"), line.getDouble("Num1_"),
                    line.getDouble("SpareNum_"), line.getDouble("OriUP_"), line.getDouble("OriAmount_"),
                    line.getDouble("CurStock_"), line.getString("OrdNo_"), line.getInt("OrdIt_"),
                    line.getString("Remark_"));
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Confirms a draft sales document (TBNo_): its lines go out of stock and are shipped on their
     * order lines (OrdB.OutNum_).
     */
    public DataSet updateStatus1(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        // Only drafts (Status_ 0) are confirmed. Confirmed (1) and voided (-1) documents are
        // refused.
        int status = (int) JdbcTools.queryDouble(handle, "select Status_ from TranB1H where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo);
        if (status != 0)
            return new DataSet().setError().setMessage(String.format("销售单 %s 不是草稿，不允许确认", tbNo));
        // Opens no transaction of its own; update_status wraps it in one. Stock is booked before
        // the flags change.
        book(handle, tbNo, -1);
        JdbcTools.execute(handle, "update TranB1H set Status_=1,Final_=1,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                handle.getUserCode(), new Datetime(), handle.getCorpNo(), tbNo);
        // Lines are flagged too, because stock queries such as StockTools count only b.Final_=1.
        JdbcTools.execute(handle, "update TranB1B set Final_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }

    /**
     * Changes the status of a sales document (TBNo_) to Status_; only confirming (1) is asked for:
     * the document is confirmed ({@link #updateStatus1}) and the lots chosen for its products that
     * are managed by lot numbers are booked out (the lot manager of BC).
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        // Only 1 is handled; any other status is refused before anything changes.
        if (headIn.getInt("Status_") != 1)
            return new DataSet().setError().setMessage(String.format("销售单 %s 不支持变更为状态 %s", tbNo,
                    headIn.getString("Status_")));
        // Confirmation and the lot booking share one transaction, committed only when both get
        // through.
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataOut = updateStatus1(handle, headIn);
            if (dataOut.isFail())
                return dataOut;
            MysqlQuery parts = new MysqlQuery(handle);
            // distinct books the lots of a product once, even when the product is on several
            // lines.
            parts.sql().addParams("select distinct b.PartCode_ from TranB1B b inner join PartInfo p on p.CorpNo_=b.CorpNo_"
                    + " and p.Code_=b.PartCode_ where b.CorpNo_=? and b.TBNo_=? and p.UseLotNumber_=1",
                    List.of(handle.getCorpNo(), tbNo));
            parts.openReadonly();
            // The lot manager is looked up by bean name, lotNo_BC.
            LotNoManager lotNo = Application.getBean(handle, "lotNo_" + TBType.BC.name());
            for (DataRow part : parts.records())
                lotNo.updateNum_Status(tbNo, part.getString("PartCode_"), 1);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * The lots of the sales document TBNo_ for printing: the document (head: TBNo_, TBDate_, CusCode_,
     * CusName_) and each lot line (PartCode_, Desc_, Spec_, Unit_, LotNo_, SrcNo_, CWCode_, Num_); with
     * PrinterSummary, one row per product and lot with its quantity summed.
     */
    public DataSet GetReportData3(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // Any value of PrinterSummary turns summing on.
        boolean summary = headIn.hasValue("PrinterSummary");
        DataSet dataOut = new DataSet();
        MysqlQuery head = new MysqlQuery(handle);
        // Left join, so a document whose customer is missing still prints, with an empty CusName_.
        head.sql().addParams("select h.TBNo_,h.TBDate_,h.CusCode_,ifnull(c.ShortName_,'') as CusName_ from TranB1H h"
                + " left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ where h.CorpNo_=? and h.TBNo_=?",
                List.of(handle.getCorpNo(), tbNo));
        head.openReadonly();
        if (head.eof())
            return dataOut.setError().setMessage(String.format("销售单 %s 不存在", tbNo));
        dataOut.head().copyValues(head.current());
        MysqlQuery lines = new MysqlQuery(handle);
        // With summary, SrcNo_ and CWCode_ are dropped because they can differ within a group. For
        // example, lot L1 on rows of 3 and 2 gives one row of 5.
        lines.sql().addParams("select d.PartCode_,p.Desc_,p.Spec_,p.Unit_,d.LotNo_,"
                + (summary ? "sum(d.Num_) as Num_" : "d.SrcNo_,d.CWCode_,d.Num_")
                + " from t_lotno_detail d inner join PartInfo p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_"
                + " where d.CorpNo_=? and d.TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        // Group and order must be added after the where clause.
        lines.add(summary ? "group by d.PartCode_,d.LotNo_ order by d.PartCode_,d.LotNo_" : "order by d.PartCode_,d.UID_");
        lines.openReadonly();
        return dataOut.appendDataSet(lines).setOk();
    }

    /**
     * The sorting slip of the sales document TBNo_ for the warehouses of the account
     * PrintCWAccount_ (stockcwlist.CWAccount_): the document (head) and its lines in those
     * warehouses (It_, PartCode_, Desc_, Spec_, Unit_, CWCode_, Num_, the product's shelf DefaultCW_).
     */
    public DataSet getPrintCWData(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = new DataSet();
        MysqlQuery head = new MysqlQuery(handle);
        head.sql().addParams("select h.TBNo_,h.TBDate_,h.CusCode_,ifnull(c.ShortName_,'') as CusName_,h.Remark_"
                + " from TranB1H h left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_"
                + " where h.CorpNo_=? and h.TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        head.openReadonly();
        if (head.eof())
            return dataOut.setError().setMessage(String.format("销售单 %s 不存在", tbNo));
        dataOut.head().copyValues(head.current());
        // The account is echoed into the head for the printout.
        dataOut.head().setValue("PrintCWAccount_", headIn.getString("PrintCWAccount_"));
        MysqlQuery lines = new MysqlQuery(handle);
        // The inner join keeps only lines in warehouses of that account. The left join keeps lines
        // without product data. Sorting by shelf lets picking follow the shelves.
        lines.sql().addParams("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.Num_,"
                + "ifnull(p.DefaultCW_,'') as DefaultCW_ from TranB1B b"
                + " inner join stockcwlist w on w.CorpNo_=b.CorpNo_ and w.CWCode_=b.CWCode_ and w.CWAccount_=?"
                + " left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_"
                + " where b.CorpNo_=? and b.TBNo_=? order by p.DefaultCW_,b.It_",
                List.of(headIn.getString("PrintCWAccount_"), handle.getCorpNo(), tbNo));
        lines.openReadonly();
        return dataOut.appendDataSet(lines).setOk();
    }

    /**
     * Voids a sales document (tbNo); a confirmed one first takes its lines back into stock and off
     * their order lines.
     */
    public DataSet recycle(IHandle handle, DataRow headIn) throws DataException {
        // This method reads the key as lower-case tbNo, unlike TBNo_ elsewhere.
        String tbNo = headIn.getString("tbNo");
        try (Transaction tx = new Transaction(handle)) {
            // Only a confirmed document is booked back; a draft has taken nothing from stock and
            // is just voided.
            if (JdbcTools.queryBoolean(handle, "select Final_ from TranB1H where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo))
                book(handle, tbNo, 1);
            // Final_ 0 on the head and its lines takes the document out of every Final_=1 stock
            // query.
            JdbcTools.execute(handle, "update TranB1H set Status_=-1,Final_=0,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                    handle.getUserCode(), new Datetime(), handle.getCorpNo(), tbNo);
            JdbcTools.execute(handle, "update TranB1B set Final_=0 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Closes the stock-up orders (rows of SBNo_) whose scanned goods match their sales documents; the rest come back with why (SBNo_, ErrInfo_). */
    public DataSet batchfinish(IHandle handle, DataSet dataIn) throws Exception {
        // With check, an order whose scans do not match its documents is skipped.
        return finish(handle, dataIn, true, ScanStatus.备货结案);
    }

    /** Closes the stock-up orders (rows of SBNo_) whatever was scanned. */
    public DataSet batchfinish2(IHandle handle, DataSet dataIn) throws Exception {
        return finish(handle, dataIn, false, ScanStatus.备货结案);
    }

    /** Opens closed stock-up orders (rows of SBNo_) again: back to fully stocked. */
    public DataSet batchfinish0(IHandle handle, DataSet dataIn) throws Exception {
        return finish(handle, dataIn, false, ScanStatus.备货完成);
    }

    /**
     * All records run in one transaction. The answer is owner's dataOut, so what TranSNProcess
     * writes there comes back to the caller.
     */
    private DataSet finish(IHandle handle, DataSet dataIn, boolean check, ScanStatus status) throws Exception {
        CustomService owner = new CustomService();
        owner.setSession(handle.getSession());
        TranSNProcess process = new TranSNProcess(owner);
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records()) {
                String snNo = row.getString("SBNo_");
                // An order that fails the check is passed over, not failed, and the loop goes on.
                if (!check || process.checkDetail(snNo))
                    process.process(snNo, status);
            }
            tx.commit();
        }
        return owner.dataOut().setOk();
    }

    /**
     * The products of a stock-up order (SBNo_) by sales document: shipped (Num_), scanned into
     * boxes (OutNum_) and not yet scanned (NoNum_), with the warehouse (CWCode_).
     */
    public DataSet noscan_detail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // min() picks one document number, description and warehouse per product when several
        // lines share it. Scans are summed in a subquery so they are not multiplied by lines.
        query.sql().addParams("select min(h.TBNo_) as TBNo_,b.PartCode_,min(b.Desc_) as Desc_,min(b.Spec_) as Spec_,"
                + "min(b.CWCode_) as CWCode_,sum(b.Num_) as Num_,ifnull((select sum(s.Num_) from ScanBCB s where s.CorpNo_=h.CorpNo_"
                + " and s.SBNo_=h.SBNo_ and s.PartCode_=b.PartCode_),0) as OutNum_ from TranB1H h inner join TranB1B b"
                + " on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.SBNo_=? and h.Final_=1"
                + " group by h.CorpNo_,h.SBNo_,b.PartCode_ order by b.PartCode_",
                List.of(handle.getCorpNo(), headIn.getString("SBNo_")));
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            dataOut.append().current().copyValues(row);
            // NoNum_ is shipped minus scanned; for example, 8 - 5 = 3.
            dataOut.setValue("NoNum_", row.getDouble("Num_") - row.getDouble("OutNum_"));
        }
        return dataOut.setOk();
    }

    /** Books the document's lines into stock (sign 1) or out of it (sign -1), and off or onto the orders' shipped quantities. */
    private void book(IHandle handle, String tbNo, int sign) throws DataException {
        MysqlQuery lines = new MysqlQuery(handle);
        lines.sql().addParams("select h.TBDate_,b.PartCode_,b.CWCode_,b.Num_,b.OrdNo_,b.OrdIt_ from TranB1H h"
                + " inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TBNo_=?",
                List.of(handle.getCorpNo(), tbNo));
        lines.openReadonly();
        UpdateManager um = new UpdateManager(handle);
        // The book month is that of the document's date. With no lines the current month is used,
        // and nothing is booked.
        um.setBookMonth(lines.eof() ? new Datetime().getYearMonth() : lines.getFastDate("TBDate_").getYearMonth());
        // Totals and the detail book are updated from the same entries.
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        for (DataRow line : lines) {
            um.add(new StockData().setDate(line.getFastDate("TBDate_")).setPartCode(line.getString("PartCode_"))
                    .setCwCode(line.getString("CWCode_")).setStock(sign * line.getDouble("Num_")));
            // OutNum_ moves opposite to stock. Confirming 5 raises the order line's shipped
            // quantity by 5; voiding lowers it by 5.
            JdbcTools.execute(handle, "update OrdB set OutNum_=OutNum_-? where CorpNo_=? and TBNo_=? and It_=?",
                    sign * line.getDouble("Num_"), handle.getCorpNo(), line.getString("OrdNo_"), line.getInt("OrdIt_"));
        }
        // Stock entries are written only here, after every order line has been updated.
        um.execute();
    }

    /** Locks (head Status_ true) or unlocks the sales documents of the lines' TBNo_ of the corp CorpNo_. */
    public DataSet updateLock(IHandle handle, DataSet dataIn) {
        // Same lock helper as the returns, applied to TranB1H.
        return TbUtils.updateLock(handle, "TranB1H", dataIn);
    }
}
