package site.diteng.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Purchase receipts (进货单, TranA2H/TranA2B of type AB): made from other systems' data, confirmed
 * into stock, and their lines as other documents take them.
 */
@Component
public class TAppTranAB implements IService {

    /**
     * The lines of the confirmed receipts dated TBDate_From..TBDate_To, of the receipt TBNo_, the
     * supplier SupCode_, the product type PartType_ and like SearchText_ (name or specification):
     * the line with its supplier's name, the product's cost price and type, and its warehouse's
     * stock this month (Stock_).
     */
    public DataSet SearchABToBO(IHandle handle, DataRow headIn) {
        // The month goes first because its placeholder (sn.YM_) comes before the corp's in the
        // SQL. Stock_ is always this month's stock, whatever the receipt's date.
        List<Object> params = new ArrayList<>(List.of(new Datetime().getYearMonth(), handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,h.SupCode_,s.ShortName_ as SupName_,b.It_,b.PartCode_,b.Desc_,"
                + "b.Spec_,b.Unit_,b.CWCode_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,1 as Rate1_,"
                + "p.CostUP_,p.PartType_,ifnull(sn.Stock_,0) as Stock_ from TranA2H h"
                + " inner join TranA2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " inner join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_"
                + " left join supinfo s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_"
                + " left join StockNum sn on sn.CorpNo_=b.CorpNo_ and sn.PartCode_=b.PartCode_ and sn.CWCode_=b.CWCode_"
                + " and sn.YM_=?");
        // Only confirmed receipts (Status_ 1) are listed; drafts never are.
        query.add("where h.CorpNo_=? and h.Status_=1");
        // The range is added only when TBDate_From has a value, and TBDate_To is then read with
        // it.
        if (headIn.hasValue("TBDate_From")) {
            query.add("and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").getDate());
            params.add(headIn.getFastDate("TBDate_To").getDate());
        }
        // Each pair is an input field and the column it filters; a field with no value adds no
        // condition.
        for (String[] item : new String[][] { { "TBNo_", "h.TBNo_" }, { "SupCode_", "h.SupCode_" },
                { "PartType_", "p.PartType_" } }) {
            if (headIn.hasValue(item[0])) {
                query.add("and %s=?", item[1]);
                params.add(headIn.getString(item[0]));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // The text is wrapped in % once for each like, so it matches anywhere in the name, the
            // specification or the product code.
            query.add("and (b.Desc_ like ? or b.Spec_ like ? or b.PartCode_ like ?)");
            for (int i = 0; i < 3; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        query.add("order by h.TBNo_,b.It_");
        // The values are added only after every clause is built, so their order follows the
        // placeholders.
        query.sql().params().addAll(params);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * A new draft receipt with the head and lines of dataIn (the columns of TranA2H and TranA2B they
     * hold; a line's warehouse is the head's WHCode_ when it names none); its number comes back as TBNo_.
     */
    public DataSet append(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // The number is taken first because every line and the head carry it.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AB);
        MysqlQuery body = new MysqlQuery(handle);
        body.sql().addParams("select * from TranA2B where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        body.open();
        for (DataRow line : dataIn.records()) {
            body.append();
            // Values are copied first so that CorpNo_ and TBNo_ set next override whatever the
            // input line holds.
            body.current().copyValues(line);
            body.setValue("CorpNo_", handle.getCorpNo());
            body.setValue("TBNo_", tbNo);
            // A line with no It_ gets its record number in body.
            if (!line.hasValue("It_"))
                body.setValue("It_", body.recNo());
            if (!line.hasValue("CWCode_"))
                body.setValue("CWCode_", headIn.getString("WHCode_"));
            body.post();
        }
        MysqlQuery head = new MysqlQuery(handle);
        head.sql().addParams("select * from TranA2H where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        head.open();
        head.append();
        // Head values are copied first, so a caller can never set the corp, type, number, status,
        // users or dates set below.
        head.current().copyValues(headIn);
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TB_", TBType.AB.name());
        head.setValue("TBNo_", tbNo);
        // A new receipt is always a draft.
        head.setValue("Status_", 0);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Confirms the draft receipt TBNo_ (Status_ 1), which books its lines into stock, or takes a
     * confirmed one back to draft (Status_ 0), which books them out again.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        String sql = "select Status_ from TranA2H where CorpNo_=? and TBNo_=?";
        if (JdbcTools.queryValue(handle, sql, handle.getCorpNo(), tbNo).isEmpty())
            return new DataSet().setError().setMessage(String.format(Lang.as("进货单 %s 不存在"), tbNo));
        int current = (int) JdbcTools.queryDouble(handle, sql, handle.getCorpNo(), tbNo);
        // Only 0 and 1 are accepted, and only as the other of the current status: confirming a
        // confirmed receipt (1 to 1) is refused, so its stock is never booked twice.
        if ((status != 0 && status != 1) || current != 1 - status)
            return new DataSet().setError().setMessage(String.format(Lang.as("进货单 %s 当前状态为 %d，不允许变更为 %d"),
                    tbNo, current, status));
        MysqlQuery lines = new MysqlQuery(handle);
        lines.sql().addParams("select h.TBDate_,b.PartCode_,b.CWCode_,b.Num_ from TranA2H h inner join TranA2B b"
                + " on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TBNo_=?",
                List.of(handle.getCorpNo(), tbNo));
        lines.openReadonly();
        UpdateManager um = new UpdateManager(handle);
        // All lines share the head's TBDate_, so its month is the book month; a receipt with no
        // lines books nothing and takes the current month.
        um.setBookMonth(lines.eof() ? new Datetime().getYearMonth() : lines.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        // Confirming adds Num_ and taking back subtracts it: a line of 10 books +10, then -10.
        for (DataRow line : lines)
            um.add(new StockData().setDate(line.getFastDate("TBDate_")).setPartCode(line.getString("PartCode_"))
                    .setCwCode(line.getString("CWCode_")).setStock((status == 1 ? 1 : -1) * line.getDouble("Num_")));
        // The stock books are updated before the status is written, so the status changes only
        // after execute returns.
        um.execute();
        JdbcTools.execute(handle, "update TranA2H set Status_=?,Final_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                status, status == 1, handle.getUserCode(), new Datetime(), handle.getCorpNo(), tbNo);
        // The lines' Final_ follows the head's.
        JdbcTools.execute(handle, "update TranA2B set Final_=? where CorpNo_=? and TBNo_=?", status == 1,
                handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }

    /** Locks (head Status_ true) or unlocks the receipts of the lines' TBNo_ of the corp CorpNo_. */
    public DataSet updateLock(IHandle handle, DataSet dataIn) {
        return TbUtils.updateLock(handle, "TranA2H", dataIn);
    }
}
