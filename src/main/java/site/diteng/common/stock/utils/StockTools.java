package site.diteng.common.stock.utils;

import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Stock worked out from the documents.
 */
public class StockTools {
    /**
     * Each effective document line as (PartCode_, CWCode_, Num_ in: + / out: -, TBDate_): receipts AB/AA
     * and purchase returns BG; sales BC; shipments BE and their returns AG/AI; adjustments, issues and
     * returns of TranC2; transfers AH (out of the source, into the target warehouse) and AL (Type_ 0
     * out, 1 in); count adjustments without a document (TranHAE).
     */
    private static final String[] MOVES = {
            "select b.PartCode_,b.CWCode_,(case when h.TB_='BG' then -b.Num_ else b.Num_ end) as Num_,h.TBDate_,h.CorpNo_"
                    + " from TranA2H h inner join TranA2B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where h.TB_ in ('AB','AA','BG') and b.Final_=1",
            "select b.PartCode_,b.CWCode_,-b.Num_ as Num_,h.TBDate_,h.CorpNo_"
                    + " from TranB1H h inner join TranB1B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where h.TB_='BC' and b.Final_=1",
            "select b.PartCode_,b.CWCode_,(case when h.TB_='BE' then -b.Num_ else b.Num_ end) as Num_,h.TBDate_,h.CorpNo_"
                    + " from TranB2H h inner join TranB2B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where h.TB_ in ('BE','AG','AI') and b.Final_=1",
            "select b.PartCode_,b.CWCode_,(case when h.TB_ in ('AE','AD','AO','AM') then b.Num_ else -b.Num_ end)"
                    + " as Num_,h.TBDate_,h.CorpNo_"
                    + " from TranC2H h inner join TranC2B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where h.TB_ in ('AE','AD','AO','AM','BR','BA','BO','BI') and b.Final_=1",
            "select b.PartCode_,b.TarCWCode_ as CWCode_,b.Num_,h.TBDate_,h.CorpNo_"
                    + " from TranB3H h inner join TranB3B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where b.Final_=1",
            "select b.PartCode_,b.SrcCWCode_ as CWCode_,-b.Num_ as Num_,h.TBDate_,h.CorpNo_"
                    + " from TranB3H h inner join TranB3B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where b.Final_=1",
            "select b.PartCode_,(case when b.Type_=1 then h.WHCode1_ else h.WHCode0_ end) as CWCode_,"
                    + "(case when b.Type_=1 then b.Num_ else -b.Num_ end) as Num_,h.TBDate_,h.CorpNo_"
                    + " from TranD2H h inner join TranD2B b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where b.Final_=1",
            "select PartCode_,CWCode_,Num_,AppDate_ as TBDate_,CorpNo_ from TranHAE where Type_=1 and TBNo_ is null" };

    /**
     * The stock each product (and warehouse, with isCW) gained in the days from dateFrom to dateTo, as
     * InitStock_: what the documents of those days add to the stock kept for the month before. An
     * empty partCode or cwCode takes every product or warehouse.
     */
    public static DataSet getPartInitStock(IHandle handle, Datetime dateFrom, Datetime dateTo, String partCode,
            String cwCode, boolean isCW) {
        // With isCW there is one row per product and warehouse; without it, all warehouses of a
        // product are summed together.
        String group = isCW ? "PartCode_,CWCode_" : "PartCode_";
        // Every move is unioned before the where clause, which is why each select carries CorpNo_
        // and TBDate_. Union all keeps identical rows, so two equal lines both count. Transfers
        // appear twice, once in the target and once out of the source. For example, 5 moved from A
        // to B gives +5 at B and -5 at A, and nets to 0 without isCW.
        String sql = String.format("select %s,sum(Num_) as InitStock_ from (%s) t", group, String.join(" union all ", MOVES))
                + " where CorpNo_=? and TBDate_ between ? and ? and (?='' or PartCode_=?) and (?='' or CWCode_=?)"
                + " group by " + group;
        // A null filter becomes '' so that (?='' or ...) passes every row instead of matching
        // none.
        String part = partCode == null ? "" : partCode;
        String cw = cwCode == null ? "" : cwCode;
        // Each filter is bound twice, once for the empty test and once for the match. dateTo is
        // extended to 23:59:59 so that documents timed later on that day still fall within
        // between.
        List<Object> params = List.of(handle.getCorpNo(), dateFrom.getDate(), dateTo.getDate() + " 23:59:59", part,
                part, cw, cw);
        // The query is returned open and read-only; its rows are the result.
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams(sql, params);
        query.openReadonly();
        return query;
    }
}
