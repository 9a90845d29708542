/*
 * Answers stock queries for the caller's corporation (getCorpNo) and writes every result into
 * dataOut(). Search and getStockInOut pass the whole request to SearchTranDetail and
 * SearchTranTotal. The search_* and syn_Message methods each build one BuildQuery from header
 * fields of dataIn(), open it and append the rows. detail picks document types from TB_ and calls
 * detailAll once per type, so their rows pile up in dataOut() in call order. safeSql and
 * quoteTable escape the text that is pasted straight into SQL.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
public class TAppStockInOut extends CustomService {
    /**
     * Used only by detailAll to replace each row's SalesCode_ with the name that getName returns
     * for that code.
     */
    @Autowired
    private UserList userList;

    /**
     * 按仓库查询指定期间内的所有存货明细
     *
     * @return TRUE/FALSE
     * @throws ParseException          异常
     * @throws WorkingException        工作异常
     * @throws ServiceExecuteException 服务执行异常
     * @throws DataValidateException   验证异常
     */
    public boolean Search() throws ParseException, WorkingException, ServiceExecuteException, DataValidateException {
        // The helper gets this service, so it reads the same dataIn() and writes into the same
        // dataOut().
        SearchTranDetail std = new SearchTranDetail(this);
        boolean result = std.execute();
        // 输出字段元数据
        dataOut().buildMeta().setMeta(true);
        return result;
    }

    /**
     * 按仓库查询指定期间内的所有存货结存
     *
     * @return TRUE/FALSE
     * @throws TBNotSupportException   服务不支持异常
     * @throws ParseException          语句解析异常
     * @throws WorkingException        工作异常
     * @throws DataValidateException   验证异常
     */
    public boolean getStockInOut()
            throws TBNotSupportException, ParseException, WorkingException, DataValidateException {
        // Takes no filters of its own; the helper reads them from this service's input and returns
        // its result unchanged.
        SearchTranTotal stt = new SearchTranTotal(this);
        return stt.execute();
    }

    public boolean search_AE() {

        // Reads one posted document from TranC2H/TranC2B, matched by TBNo_ and Final_=1, with
        // DeptCode_ renamed to CusCode_ so its columns match the supplier and customer variants.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        f.byParam("h.Final_=1");
        f.add("select h.DeptCode_ as CusCode_,h.TBNo_,h.TBDate_,b.It_,h.TB_, ");
        // Only the presence of NewStock_ in the header counts, not its value. If it is there, the
        // posted NewStock_ column is returned as Num_ in place of the line's Num_.
        if (dataIn().head().exists("NewStock_")) {
            // ERPCode_ is the empty literal here because no partner table is joined, so every row
            // carries an empty ERPCode_ column.
            f.add("b.PartCode_,b.NewStock_ as Num_,h.WHCode_,h.Remark_,b.Remark_ as bRemark_,b.SpareNum_,'' as ERPCode_ ");
        } else {
            f.add("b.PartCode_,b.Num_,h.WHCode_,h.Remark_,b.Remark_ as bRemark_,b.SpareNum_,'' as ERPCode_ ");
        }
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranC2H", "TranC2B");
        f.setOrderText("order by b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_BG_AB() {
        // Same shape as search_AE, but over TranA2H/TranA2B with an inner join to supinfo on
        // SupCode_. A line whose supplier has no supinfo row is therefore dropped from the result.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        f.byParam("h.Final_=1");
        f.add("select h.SupCode_ as CusCode_,s.ERPCode_,h.TBNo_,h.TBDate_,b.It_,");
        f.add("b.PartCode_,b.Num_,h.WHCode_,h.Remark_,b.Remark_ as bRemark_,b.SpareNum_,h.RecCode_,h.TB_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_  ", "TranA2H", "TranA2B");
        f.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_ ", "supinfo");
        f.setOrderText("order by b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_AH() {
        // Transfer documents in TranB3H/TranB3B carry a source and a target warehouse instead of a
        // single WHCode_ and partner, so neither CusCode_ nor ERPCode_ is selected.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        f.byParam("h.Final_=1");
        f.add("select h.TBNo_,h.TBDate_,b.It_,h.TB_, h.SrcWHCode_,h.TarWHCode_,");
        f.add("b.PartCode_,b.Num_,h.Remark_,b.Remark_ as bRemark_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB3H", "TranB3B");
        f.setOrderText("order by b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_AG() {
        // Reads TranB2H/TranB2B joined to cusinfo. That header table is also queried in detail for
        // BE, AG and AI documents, so the optional TB_ filter below narrows the result to one of
        // those types.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        if (dataIn().head().exists("TB_")) {
            // Adds the TB_ filter only when the key exists in the header.
            f.byField("H.TB_", dataIn().head().getString("TB_"));
        }
        f.byParam("h.Final_=1");
        f.add("select h.CusCode_,s.ERPCode_,h.TBNo_,h.TBDate_,b.It_,b.PartCode_,");
        f.add("b.Num_,h.WHCode_,h.Remark_,b.Remark_ as bRemark_,b.SpareNum_,h.TB_,h.RecCode_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H", "TranB2B");
        f.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.CusCode_ ", "cusinfo");
        f.setOrderText("order by b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_BC() {
        // Like search_AG but over TranB1H/TranB1B, with no TB_ filter.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        f.byParam("h.Final_=1");
        f.add("select h.CusCode_,s.ERPCode_,h.TBNo_,h.TBDate_,b.It_,h.TB_,h.RecCode_, ");
        f.add("b.PartCode_,b.Num_,h.WHCode_,h.Remark_,b.Remark_ as bRemark_,b.SpareNum_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1H", "TranB1B");
        f.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.CusCode_ ", "cusinfo");
        f.setOrderText("order by b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_AE_BR() {
        // Lists posted headers of one TB_ from the table named by TableName_ plus "H". For
        // example, TableName_ "TranC2" reads `TranC2H`.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("h.TB_", dataIn().head().getString("TB_"));
        // The date range is added only when Date_From exists, and Date_To is read alongside it.
        // Without Date_From, every posted header of that type is returned.
        if (dataIn().head().exists("Date_From")) {
            f.byBetween("TBDate_", dataIn().head().getFastDate("Date_From"), dataIn().head().getFastDate("Date_To"));
        }
        f.add("select h.DeptCode_,h.TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,");
        f.add("h.Remark_ from %s h ", quoteTable(dataIn().head().getString("TableName_") + "H"));
        f.setOrderText("order by h.TB_,h.TBNo_,h.TBDate_");
        f.open();
        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        // Department names are looked up per row from one batch built before the loop, keyed by
        // DeptCode_, and stored in Name_.
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Moves back to the first record so the fetch loop visits every appended row.
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("Name_", deptName);
        }
        return true;
    }

    public boolean search_AB_BG() {
        // Supplier variant of the header list: Name_ comes from the supinfo join rather than a
        // lookup, so headers without a matching supplier are left out.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("h.TB_", dataIn().head().getString("TB_"));
        if (dataIn().head().exists("Date_From")) {
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("Date_From"), dataIn().head().getFastDate("Date_To"));
        }
        f.add("select h.SupCode_,h.TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,");
        f.add("h.Remark_,s.Name_ from %s h ", quoteTable(dataIn().head().getString("TableName_") + "H"));
        f.add("inner join %s s on s.CorpNo_ = h.CorpNo_ ", "supinfo");
        f.add("and s.Code_ = h.SupCode_ ");
        f.setOrderText("order by h.TB_,h.TBNo_,h.TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_BC_BE_AG() {
        // Customer variant: Name_ comes from the cusinfo row joined on CusCode_.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("h.TB_", dataIn().head().getString("TB_"));
        if (dataIn().head().exists("Date_From")) {
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("Date_From"), dataIn().head().getFastDate("Date_To"));
        }
        f.add("select h.CusCode_,h.TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,");
        f.add("h.Remark_,c.Name_ from %s h inner join %s c", quoteTable(dataIn().head().getString("TableName_") + "H"),
                "cusinfo");
        f.add("on c.CorpNo_ = h.CorpNo_ and c.Code_ = h.CusCode_ ");
        f.setOrderText("order by h.TB_,h.TBNo_,h.TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_AH_Syn() {
        // Transfer header list with unprefixed columns, because only one table is read and there
        // is no join to make names ambiguous.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", 1);
        f.byField("TB_", dataIn().head().getString("TB_"));
        if (dataIn().head().exists("Date_From")) {
            f.byBetween("TBDate_", dataIn().head().getFastDate("Date_From"), dataIn().head().getFastDate("Date_To"));
        }
        f.setOrderText("order by TB_,TBNo_,TBDate_");
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,");
        f.add("Remark_,SrcWHCode_,TarWHCode_ from %s ", quoteTable(dataIn().head().getString("TableName_") + "H"));
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    public boolean search_AL_Syn() {
        // Same as search_AH_Syn, except it returns WHCode0_/WHCode1_ as the two warehouse columns
        // of this header layout.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", 1);
        f.byField("TB_", dataIn().head().getString("TB_"));
        if (dataIn().head().exists("Date_From")) {
            f.byBetween("TBDate_", dataIn().head().getFastDate("Date_From"), dataIn().head().getFastDate("Date_To"));
        }
        f.setOrderText("order by TB_,TBNo_,TBDate_");
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,");
        f.add("Remark_,WHCode0_,WHCode1_ from %s ", quoteTable(dataIn().head().getString("TableName_") + "H"));
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 返回来源仓库和目标仓库
     */
    public boolean search_AL() {
        // Detail of one posted TranD2 document. Each line keeps Type_, which detailAll reads to
        // tell outgoing lines from incoming ones.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TBNo_", dataIn().head().getString("TBNo_"));
        f.byParam("h.Final_=1");
        f.add("select h.TBNo_,h.TBDate_,b.It_,h.TB_, h.WHCode0_,h.WHCode1_,b.Type_,");
        f.add("b.PartCode_,b.Num_,h.Remark_,b.Remark_ as bRemark_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranD2H", "TranD2B");
        f.setOrderText("order by b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 返回原始明细数据
     */
    public boolean syn_Message() {
        // Unlike the search_*_Syn methods, TableName_ is used exactly as given, with no "H"
        // suffix. The same TBNo_ filter applies to every document type.
        BuildQuery f = new BuildQuery(this);
        String TableName = quoteTable(dataIn().head().getString("TableName_"));
        String TB = dataIn().head().getString("TB_");
        String TBNo = dataIn().head().getString("TBNo_");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", TBNo);

        // Every branch returns the same eight columns so callers can read all types alike. The
        // types differ only in where Num_, SpareNum_ and the price columns come from.
        switch (TBType.of(TB)) {
            case AH:
                // AH lines have no spare quantity or prices, so SpareNum_ is fixed at 0.00 and
                // OriUp_/OriAmount_ at 1.00.
                f.add("select PartCode_,Desc_,Spec_,Num_,0.00 as SpareNum_,");
                f.add("1.00 as OriUp_,1.00 as OriAmount_,Remark_ ");
                f.add("from %s ", TableName);
                break;
            case AE:
                // AE reports NewStock_ as the quantity, matching search_AE when NewStock_ is
                // requested.
                f.add("select PartCode_,Desc_,Spec_,NewStock_ as Num_,SpareNum_,OriUp_,OriAmount_,Remark_ ");
                f.add("from %s ", TableName);
                break;
            case AL:
                f.add("select PartCode_,Desc_,Spec_,Num_,0 as SpareNum_,OriUp_,OriAmount_,Remark_ ");
                f.add("from %s ", TableName);
                break;
            default:
                f.add("select PartCode_,Desc_,Spec_,Num_,SpareNum_,OriUp_,OriAmount_,Remark_ ");
                f.add("from %s ", TableName);
                break;
        }

        f.open();
        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    /*
     * 取得某一期间的出货总额
     */
    public boolean getBEAmount() {
        // Stays false, and no output row is added, when the query returns no record.
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());

        // The period filter applies only when TBDate_From exists; TBDate_To is read with it.
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));
        }

        // HideHistory fills ADay with a day count. When the check is true, only documents dated on
        // or after today minus that many days are summed. For example, ADay 90 keeps the last 90
        // days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        f.byField("h.Final_", true);

        // Cost is signed by type: BE lines add Num_*CostUP_ and AI lines subtract it. For example,
        // BE cost 600 and AI cost 100 give CostAmount_ 500.
        f.add("select sum(case when H.TB_='AI' then -(B.Num_*B.CostUP_) when H.TB_='BE' then B.Num_*B.CostUP_ else 0 end) as CostAmount_,");
        f.add("sum(case when h.TB_='BE' then B.Num_ else 0 end) as OutNum_,");
        // Sales and return amounts leave out spare quantity: (Num_-SpareNum_)*OriUP_. For example,
        // Num_ 10, SpareNum_ 2 and OriUP_ 5 give 40.
        f.add("sum(case when h.TB_='BE' then (B.Num_-B.SpareNum_)*B.OriUP_ else 0 end) as OutAmount_,");
        f.add("sum(case when h.TB_='AI' then B.Num_ else 0 end) as BackNum_,");
        f.add("sum(case when h.TB_='AI' then (B.Num_-B.SpareNum_)*B.OriUP_ else 0 end) as BackAmount_ ");
        f.add("from %s H ", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");

        f.open();
        if (!f.dataSet().eof()) {
            dataOut().append();
            dataOut().setValue("OutNum_", f.dataSet().getDouble("OutNum_"));
            dataOut().setValue("OutAmount_", f.dataSet().getDouble("OutAmount_"));
            // Return quantity and amount are sent back negated. For example, 5 units returned
            // become BackNum_ -5.
            dataOut().setValue("BackNum_", -f.dataSet().getDouble("BackNum_"));
            // Uses the raw positive BackAmount_ before it is negated below. For example,
            // OutAmount_ 1000, BackAmount_ 200 and CostAmount_ 500 give Profit_ 300.
            dataOut().setValue("Profit_", f.dataSet().getDouble("OutAmount_") - f.dataSet().getDouble("BackAmount_")
                    - f.dataSet().getDouble("CostAmount_"));
            dataOut().setValue("BackAmount_", -f.dataSet().getDouble("BackAmount_"));
            Result = true;
        }
        return Result;
    }

    public boolean searchEndStock() {
        DataRow headIn = dataIn().head();

        // Any price setting other than upHide counts as showing cost prices. The flag decides
        // whether CostUP_ is selected and whether EndAmount_ is written.
        final boolean showInUP = ShowInUP.val(this) != UserPriceControlEnum.upHide.ordinal();

        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", this.getCorpNo());
        // Each optional filter is added only when its header field has a value, so an empty
        // request lists all StockNum rows of the corporation.
        if (headIn.hasValue("YM_")) {
            f.byField("s.YM_", headIn.getInt("YM_"));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("s.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("Desc_")) {
            // "%%" in the format is a literal percent, so a Desc_ of abc becomes like '%abc%'.
            // safeSql first doubles quotes and backslashes in the value.
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeSql(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeSql(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // Caps the number of rows the query returns.
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }
        if (headIn.hasValue("Stock_")) {
            // Only the presence of a value matters: any Stock_ value hides rows whose current
            // stock is zero.
            f.byParam("s.Stock_<>0");
        }
        f.add("select pi.Desc_,pi.Spec_,pi.Unit_,s.CWCode_,s.InitStock_,s.Stock_,s.PartCode_,pi.OldCode_,");
        f.add("pi.Class1_,pi.Class2_,pi.Class3_");
        if (showInUP) {
            f.add(",pi.CostUP_");
        }
        f.add("from %s s", "StockNum");
        f.add("inner join %s pi on s.CorpNo_=pi.CorpNo_ and s.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by s.CWCode_,s.PartCode_ ");
        var ds = f.open();
        DataSet dataOut = dataOut().appendDataSet(ds);

        dataOut.first();
        // Totals are summed over all returned rows. For example, Stock_ 3 and 5 with CostUP_ 2 and
        // 4 give EndAmount_ 6 and 20, TotalStock_ 8 and TotalAmount_ 26.
        double initStock = 0, stock = 0, totalAmount = 0;
        while (dataOut.fetch()) {
            initStock = initStock + dataOut.getDouble("InitStock_");
            stock = stock + dataOut.getDouble("Stock_");
            double endAmount = dataOut.getDouble("Stock_") * dataOut.getDouble("CostUP_");
            if (showInUP) {
                dataOut.setValue("EndAmount_", endAmount);
            }
            totalAmount = totalAmount + endAmount;
        }
        // Totals and the price flag go in the output head, separate from the per-row records.
        dataOut.head().setValue("ShowInUP_", showInUP);
        dataOut.head().setValue("TotalInitStock_", initStock);
        dataOut.head().setValue("TotalStock_", stock);
        dataOut.head().setValue("TotalAmount_", totalAmount);
        return true;
    }

    public boolean detail()
            throws DataValidateException, TBNotSupportException, WorkingException, ServiceExecuteException {
        // A TB_ code that converts but matches none of the branches below still returns true, with
        // no rows added.
        final TBType tb = TBType.ofElseThrow(dataIn().head().getString("TB_"));
        ReportOptions app = new ReportOptions(this);
        // The buying-price and selling-price flags are worked out once here and passed to every
        // detailAll call. A price is hidden only when its setting is upHide.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        boolean showOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;

        if (tb == TBType.AB) {
            // 采购入库
            detailAll(TBType.AB, "TranA2H", "TranA2B", showInUP, true);
            // 生产领料
            detailAll(TBType.AD, "TranC2H", "TranC2B", showInUP, true);
            // 需求入库
            if (CusMenus.isOrderMenu(this, "FrmTranAO")) {
                // Requirement-receipt documents are included only when the FrmTranAO menu is
                // enabled for this corporation.
                detailAll(TBType.AO, "TranC2H", "TranC2B", showInUP, true);
            }
        } else if (tb == TBType.BC) {
            // 销售出库
            detailAll(TBType.BC, "TranB1H", "TranB1B", true, showOutUP);
            // 出货出库
            detailAll(TBType.BE, "TranB2H", "TranB2B", true, showOutUP);
            // 需求出库
            if (CusMenus.isOrderMenu(this, "FrmTranBO")) {
                // Receives showInUP and true, unlike the BC and BE calls before it, which receive
                // true and showOutUP.
                detailAll(TBType.BO, "TranC2H", "TranC2B", showInUP, true);
            }
        } else if (tb == TBType.BA) {
            // 材料退库
            detailAll(TBType.BA, "TranC2H", "TranC2B", true, showOutUP);
            // 生产退领
            detailAll(TBType.AM, "TranC2H", "TranC2B", true, showOutUP);
            // 需求退库
            if (CusMenus.isOrderMenu(this, "FrmTranBI")) {
                // Included only when the FrmTranBI menu is enabled.
                detailAll(TBType.BI, "TranC2H", "TranC2B", showInUP, true);
            }

        } else if (TBType.BG == tb) {// 采购退货
            detailAll(TBType.BG, "TranA2H", "TranA2B", showInUP, true);
        } else if (TBType.AG == tb) { // 销售退回/抵帐退回
            detailAll(TBType.AG, "TranB2H", "TranB2B", true, showOutUP);
            // 出货回冲
            detailAll(TBType.AI, "TranB2H", "TranB2B", true, showOutUP);
        } else if (TBType.AH == tb) { // 仓库调拨
            // Both flags are true because AH rows select no price columns, so there is nothing to
            // mask.
            detailAll(TBType.AH, "TranB3H", "TranB3B", true, true);
        } else if (TBType.BR == tb) {// 部门退领
            detailAll(TBType.BR, "TranC2H", "TranC2B", true, showOutUP);
        } else if (TBType.AE == tb) {// 部门领料
            detailAll(TBType.AE, "TranC2H", "TranC2B", showInUP, true);
        } else if (TBType.AL == tb) {// 移仓申请
            // AL gets both flags, because detailAll chooses one or the other for each line based
            // on Type_.
            detailAll(TBType.AL, "TranD2H", "TranD2B", showInUP, showOutUP);
        }
        return true;
    }

    /**
     * Lists the posted lines of one part within a date range for one document type, then adds
     * partner names, salesperson names and price masking. Because each call appends to dataOut(),
     * several calls from detail add up in order.
     */
    private void detailAll(final TBType tb, String tableNameH, String tableNameB, boolean showInUP, boolean showOutUP)
            throws DataValidateException, TBNotSupportException, WorkingException, ServiceExecuteException {
        DataRow headIn = dataIn().head();
        // Checked on every call, before any query runs. The part code and both date bounds must
        // all have values.
        DataValidateException.stopRun(Lang.as("料号不允许为空"), !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun(Lang.as("日期范围不允许为空"),
                !headIn.hasValue("DateFrom_") || !headIn.hasValue("DateTo_"));
        String partCode = headIn.getString("PartCode_");
        String dateFrom = headIn.getString("DateFrom_");
        String dateTo = headIn.getString("DateTo_");

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.TB_", tb.name());
        f.byBetween("H.TBDate_", dateFrom, dateTo);
        f.byField("B.PartCode_", partCode);
        // 仅处理生效的单据
        f.byField("B.Final_", 1);
        // The warehouse filter depends on the type: AH and AL headers name two warehouses, and a
        // document matches if either equals CWCode_. Other types filter on the line's own CWCode_.
        if (headIn.hasValue("CWCode_")) {
            switch (tb) {
                case AH:
                    f.byParam(String.format("(H.SrcWHCode_='%s' or H.TarWHCode_='%s')",
                            safeSql(headIn.getString("CWCode_")), safeSql(headIn.getString("CWCode_"))));
                    break;
                case AL:
                    f.byParam(String.format("(H.WHCode0_='%s' or H.WHCode1_='%s')",
                            safeSql(headIn.getString("CWCode_")), safeSql(headIn.getString("CWCode_"))));
                    break;
                default:
                    f.byField("B.CWCode_", headIn.getString("CWCode_"));
                    break;
            }
        }

        f.add("select H.TB_,H.TBNo_,H.TBDate_,H.ManageNo_,B.It_,B.Num_,B.PartCode_,B.Desc_,B.Spec_");
        // AH lines get no OriUP_/OriAmount_ columns, so the masking switch below has nothing to
        // zero for them.
        if (tb != TBType.AH) {
            f.add(",B.OriUP_,B.OriAmount_");
        }
        if (tb == TBType.AL) {
            f.add(",B.Type_"); // 调拨类型（0：为调出1：为调入）
        }

        // 业务员及往来对象
        switch (tb) {
            case AE:
            case AD:
            case BA:
            case AM:
            case BR:
            case AO:
            case BO:
            case BI:
                f.add(",H.SalesCode_,h.DeptCode_");
                break;
            case AB:
            case BG:
                f.add(",H.SalesCode_,h.SupCode_");
                break;
            case BC:
            case BE:
            case AG:
            case AI:
                f.add(",H.SalesCode_,h.CusCode_");
                break;
            default:
                break;
        }

        f.add("from %s H ", tableNameH);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", tableNameB);

        // Opened read-only, then edited in memory before being appended to the service output.
        f.openReadonly();
        DataSet dataOut = f.dataSet();
        // One batch lookup is built for each partner kind before the loop and reused for every
        // row.
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut.fetch()) {
            String shortName = "";
            switch (tb) {
                case AE:
                case AD: // 生产领料
                case AO: // 生产入库（需求入库）
                case BO: // 委外收货（需求出库）
                case BI: { // 需求退库
                    // For these internal types the partner is a department, and its full Name_ is
                    // shown instead of a short name.
                    shortName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
                    // 检查是否有权查看进货单价
                    if (!showInUP) {
                        dataOut.setValue("OriUP_", 0);
                        dataOut.setValue("OriAmount_", 0);
                    }
                }
                    break;
                case AL: // 移仓申请
                    // A Type_ of 0 is checked against the selling-price flag; any other value is
                    // checked against the buying-price flag.
                    if (dataOut.getInt("Type_") == 0) {
                        // 检查是否有权查看出货单价
                        if (!showOutUP) {
                            dataOut.setValue("OriUP_", 0);
                            dataOut.setValue("OriAmount_", 0);
                        }
                    } else {
                        if (!showInUP) {
                            dataOut.setValue("OriUP_", 0);
                            dataOut.setValue("OriAmount_", 0);
                        }
                    }
                    break;
                case AB:
                case BG:
                    // Suppliers and customers use ShortName_ from their entity lookup.
                    shortName = supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_"));
                    // 检查是否有权查看进货单价
                    if (!showInUP) {
                        dataOut.setValue("OriUP_", 0);
                        dataOut.setValue("OriAmount_", 0);
                    }
                    break;
                case BC:
                case BE:
                case AG:
                case AI:
                    shortName = cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_"));
                    // 检查是否有权查看出货单价
                    if (!showOutUP) {
                        dataOut.setValue("OriUP_", 0);
                        dataOut.setValue("OriAmount_", 0);
                    }
                    break;
                case BA:
                case AM:
                case BR:
                    shortName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
                    // 检查是否有权查看出货单价
                    if (!showOutUP) {
                        dataOut.setValue("OriUP_", 0);
                        dataOut.setValue("OriAmount_", 0);
                    }
                    break;
                default:
                    break;
            }
            // Types in the default branch, such as AH and AL, get an empty ShortName_.
            dataOut.setValue("ShortName_", shortName);
            // SalesCode_ is overwritten with the user's name, so after this the column no longer
            // holds a code.
            String salesCode = userList.getName(dataOut.getString("SalesCode_"));
            dataOut.setValue("SalesCode_", salesCode);
        }

        // Appends this call's rows to the service output, after rows from earlier calls.
        dataOut().appendDataSet(dataOut);
    }

    // 转义拼入 SQL 字符串常量中的反斜杠与单引号
    private static String safeSql(String value) {
        // Backslashes are doubled first, then quotes, so a backslash added by this step is never
        // escaped again. For example, ab'c\ becomes ab''c\\.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 以反引号引用表名，并转义其中的反引号
    private static String quoteTable(String name) {
        // For example, TranC2H becomes `TranC2H` and a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

}
