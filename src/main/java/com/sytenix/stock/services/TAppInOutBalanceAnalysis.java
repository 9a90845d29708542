/*
 * Builds an in/out/balance report per part, seen through the part mapping of a linked supplier
 * corporation. Search resolves the supplier through getSupCorpNo and then runs the purchase, sales
 * and sales-return queries. Each query joins document lines with the month's StockNum totals and
 * with part_cus, and merges its rows into the shared dataOut by CusPart_. getOnlyInit then adds
 * mapped parts that are not yet present. Each row then gets OtherNum, the stock change the
 * documents do not explain, and a totals row is appended. SearchOther instead lists individual
 * stock-out, loss and TranHAE lines; both methods append to dataOut, so call order decides row
 * content.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.scm.other.SupNotFindException;

//进存结分析表
@Scope("prototype")
@Component
public class TAppInOutBalanceAnalysis extends CustomService {

    // 查询A2进货单，ATB为AA、AB时计入进货数量，为BG时计入采购退回数量
    private void getTranA2B(String AVineCorp, String ACusCode, String ATB, String TableHName, String TableBName) {
        // 年月直接拼入子查询，需转义
        String ym = dataIn().head().getString("YearMonth_").replace("\\", "\\\\").replace("'", "''");
        StringBuilder sb = new StringBuilder();
        // The subquery sums opening and closing stock per part for the requested month over this
        // corporation's StockNum rows. It is inner-joined below, so parts with no StockNum row for
        // that month drop out of the result.
        String tmpTable = String.format("SELECT PartCode_,SUM(InitStock_) AS Init_,SUM(Stock_) AS Stock_ FROM %s WHERE CorpNo_='%s' AND YM_='%s' GROUP BY PartCode_", "StockNum", getCorpNo(), ym);
        sb.append(tmpTable);
        BuildQuery f = new BuildQuery(this);

        f.byField("H.CorpNo_", getCorpNo());
        f.byField("B.Final_", true);
        // ATB chooses which document type is read from the same TranA2H/TranA2B tables. Only AA,
        // AB and BG add a quantity column to the select.
        f.byField("h.TB_", ATB);
        // Unlike the sales queries, purchase documents are limited to the requested supplier code.
        f.byField("H.SupCode_", dataIn().head().getString("SupCode_"));
        // The date filter applies only when TBDate_From is present, and TBDate_To is then read as
        // the upper bound.
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        // CusPart_ is this corporation's part code, and cp.PartCode_ is the code that the linked
        // corporation's part_cus rows map it to.
        f.add("select B.PartCode_ as CusPart_, cp.PartCode_, B.Desc_, B.Spec_, B.Unit_,sh.Init_ as InitStock_, sh.Stock_,");
        if (ATB.equals(TBType.AA.name()) || ATB.equals(TBType.AB.name())) {
            f.add("sum(B.Num_) as InNum_ ");
        } else if (ATB.equals(TBType.BG.name())) {
            f.add("sum(B.Num_) as InBackNum_ ");
        }
        f.add("from %s H ", new Object[]{TableHName});
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", new Object[]{TableBName});
        f.add("inner join (%s) sh on b.PartCode_=sh.PartCode_ ", new Object[]{sb});
        // The part_cus join uses the linked corporation and customer code found by getSupCorpNo,
        // so only parts mapped for that pair are returned.
        f.add("inner join %s cp on cp.CusPart_=B.PartCode_ and cp.CorpNo_='%s' and cp.CusCode_='%s'", new Object[]{"part_cus", AVineCorp, ACusCode});
        // The grouping is supplied as order text so that it follows the filter conditions built
        // with byField.
        f.setOrderText("group by B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        // 在代入循环打开数据
        f.open();
        while (!f.dataSet().eof()) {
            // dataOut is shared by every query of Search and keyed by CusPart_. The first query
            // that returns a part creates its row with all of that query's columns, including
            // InitStock_ and Stock_. Later queries only add their quantity to the located row.
            // Example: AA gives InNum_ 30, then AB gives 20, so InNum_ ends at 50.
            if (!dataOut().locate("CusPart_", new Object[]{f.dataSet().getString("CusPart_")})) {
                dataOut().append().current().copyValues(f.dataSet().current());
            } else {
                if (ATB.equals(TBType.AA.name()) || ATB.equals(TBType.AB.name())) {
                    dataOut().setValue("InNum_", dataOut().getDouble("InNum_") + f.dataSet().getDouble("InNum_"));
                } else if (ATB.equals(TBType.BG.name())) {
                    dataOut().setValue("InBackNum_", dataOut().getDouble("InBackNum_") + f.dataSet().getDouble("InBackNum_"));
                }
            }
            f.dataSet().next();
        }
    }

    //查询B1销售出货单出货数量
    private void getTranB1B(String AVineCorp, String ACusCode, String ATB, String TableHName, String TableBName) {
        // 年月直接拼入子查询，需转义
        String ym = dataIn().head().getString("YearMonth_").replace("\\", "\\\\").replace("'", "''");
        StringBuilder sb = new StringBuilder();
        String tmpTable = String.format("SELECT PartCode_,SUM(InitStock_) AS Init_,SUM(Stock_) AS Stock_ FROM %s WHERE CorpNo_='%s' AND YM_='%s' GROUP BY PartCode_", "StockNum", getCorpNo(), ym);
        sb.append(tmpTable);
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        f.byField("B.Final_", true);
        // No supplier filter is applied here, so every matching sales document of the corporation
        // counts, narrowed only by the part_cus mapping and the dates.
        f.byField("h.TB_", ATB);
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        f.add("select B.PartCode_ as CusPart_, cp.PartCode_, B.Desc_, B.Spec_, B.Unit_,sh.Init_ as InitStock_, sh.Stock_,");
        f.add("sum(B.Num_) as OutNum_ ");
        f.add("from %s H ", new Object[]{TableHName});
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", new Object[]{TableBName});
        f.add("inner join (%s) sh on b.PartCode_=sh.PartCode_ ", new Object[]{sb});
        f.add("inner join %s cp on cp.CusPart_=B.PartCode_ and cp.CorpNo_='%s' and cp.CusCode_='%s'", new Object[]{"part_cus", AVineCorp, ACusCode});
        f.setOrderText("group by B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        f.open();
        while (!f.dataSet().eof()) {
            if (!dataOut().locate("CusPart_", new Object[]{f.dataSet().getString("CusPart_")})) {
                dataOut().append().current().copyValues(f.dataSet().current());
            } else {
                // Outgoing quantities of an existing row accumulate across calls, just as InNum_
                // does in getTranA2B.
                dataOut().setValue("OutNum_", dataOut().getDouble("OutNum_") + f.dataSet().getDouble("OutNum_"));
            }
            f.dataSet().next();
        }
    }

    //查询B2客户退货单
    private void getTranB2B(String AVineCorp, String ACusCode, String ATB, String TableHName, String TableBName) {
        // 年月直接拼入子查询，需转义
        String ym = dataIn().head().getString("YearMonth_").replace("\\", "\\\\").replace("'", "''");
        StringBuilder sb = new StringBuilder();
        String tmpTable = String.format("SELECT PartCode_,SUM(InitStock_) AS Init_,SUM(Stock_) AS Stock_ FROM %s WHERE CorpNo_='%s' AND YM_='%s' GROUP BY PartCode_", "StockNum", getCorpNo(), ym);
        sb.append(tmpTable);
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        f.byField("B.Final_", true);
        f.byField("h.TB_", ATB);
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        f.add("select B.PartCode_ as CusPart_, cp.PartCode_, B.Desc_, B.Spec_, B.Unit_,sh.Init_ as InitStock_, sh.Stock_,");
        // AG and AI reversals count as returned outgoing quantity, and BE counts toward OutBackNum_ too.
        // A BE row merged into an existing row therefore adds to the returned total.
        if (ATB.equals(TBType.AG.name()) || ATB.equals(TBType.AI.name())) {
            f.add("sum(B.Num_) as OutBackNum_ ");
        } else if (ATB.equals(TBType.BE.name())) {
            f.add("sum(B.Num_) as OutBackNum_ ");
        }
        f.add("from %s H ", new Object[]{TableHName});
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", new Object[]{TableBName});
        f.add("inner join (%s) sh on b.PartCode_=sh.PartCode_ ", new Object[]{sb});
        f.add("inner join %s cp on cp.CusPart_=B.PartCode_ and cp.CorpNo_='%s' and cp.CusCode_='%s'", new Object[]{"part_cus", AVineCorp, ACusCode});
        f.setOrderText("group by B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        f.open();
        while (!f.dataSet().eof()) {
            if (!dataOut().locate("CusPart_", new Object[]{f.dataSet().getString("CusPart_")})) {
                dataOut().append().current().copyValues(f.dataSet().current());
            } else {
                if (ATB.equals(TBType.AG.name()) || ATB.equals(TBType.AI.name())) {
                    dataOut().setValue("OutBackNum_", dataOut().getDouble("OutBackNum_") + f.dataSet().getDouble("OutBackNum_"));
                } else if (ATB.equals(TBType.BE.name())) {
                    dataOut().setValue("OutBackNum_", dataOut().getDouble("OutBackNum_") + f.dataSet().getDouble("OutBackNum_"));
                }
            }
            f.dataSet().next();
        }
    }

    //返回只有期初，没单据明细的品号
    protected void getOnlyInit(String vineCorpNo, String cusCode, String ym) {
        // Appends each part mapped in part_cus for the linked corporation and customer that no
        // document query produced, so parts without movement still appear in the report.
        DataSet dataOut = dataOut();
        // 年月直接拼入查询，需转义
        String ymText = ym == null ? null : ym.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery cdsHistory = new MysqlQuery(this);
        cdsHistory.add("select PartCode_,sum(InitStock_) as InitStock, sum(Stock_) as Stock");
        cdsHistory.add("from %s", new Object[]{"StockNum"});
        cdsHistory.add("where CorpNo_='%s'", new Object[]{getCorpNo()});
        cdsHistory.add("and YM_='%s'", new Object[]{ymText});
        // Only parts with non-zero opening or closing stock are kept for the lookup below.
        cdsHistory.add("and (InitStock_<>0 or Stock_<>0)");
        cdsHistory.add("group by PartCode_");
        cdsHistory.open();
        BuildQuery f = new BuildQuery(this);
        f.add("select cp.CusPart_,cp.PartCode_,Pi.Desc_,Pi.Spec_,Pi.Unit_ ");
        f.add("from %s cp ", new Object[]{"part_cus"});
        // Descriptions come from this corporation's PartInfo, matched on the mapped CusPart_.
        f.add("inner join %s Pi on cp.CorpNo_='%s' and cp.CusCode_='%s' and cp.CusPart_=pi.Code_ and pi.CorpNo_='%s'", new Object[]{"PartInfo", vineCorpNo, cusCode, getCorpNo()});
        MysqlQuery tmp = f.open();
        while (tmp.fetch()) {
            String cusPart = tmp.getString("CusPart_");
            // Rows already built from documents keep their quantities and stock; only parts that
            // are still missing get appended here.
            if (!dataOut.locate("CusPart_", new Object[]{cusPart})) {
                dataOut.append().current().copyValues(tmp.current());
                // The stock lookup matches StockNum's PartCode_ against CusPart_. When nothing
                // matches, the appended part gets no stock values.
                if (cdsHistory.locate("PartCode_", new Object[]{cusPart})) {
                    dataOut.setValue("InitStock_", cdsHistory.getDouble("InitStock"));
                    dataOut.setValue("Stock_", cdsHistory.getDouble("Stock"));
                }
            }
        }
    }

    public boolean Search() throws SupNotFindException, WorkingException {
        Variant VineCorp = new Variant();
        Variant CusCode = new Variant();
        // The supplier link is resolved only when SupCode_ has a value; otherwise both Variants
        // are passed on without being set.
        if (dataIn().head().hasValue("SupCode_")) {
            String ASupCode = dataIn().head().getString("SupCode_");
            if ("".equals(ASupCode)) {
                throw new WorkingException(Lang.as("供应商代码不允许为空！"));
            }
            getSupCorpNo(ASupCode, VineCorp, CusCode);
        }
        //采购入库
        getTranA2B(VineCorp.getString(), CusCode.getString(), TBType.AA.name(), "TranA2H", "TranA2B");
        getTranA2B(VineCorp.getString(), CusCode.getString(), TBType.AB.name(), "TranA2H", "TranA2B");
        //采购退回
        getTranA2B(VineCorp.getString(), CusCode.getString(), TBType.BG.name(), "TranA2H", "TranA2B");
        //销货出库
        getTranB1B(VineCorp.getString(), CusCode.getString(), TBType.BC.name(), "TranB1H", "TranB1B");
        //销货退回
        getTranB2B(VineCorp.getString(), CusCode.getString(), TBType.BE.name(), "TranB2H", "TranB2B");
        //销退红冲
        getTranB2B(VineCorp.getString(), CusCode.getString(), TBType.AG.name(), "TranB2H", "TranB2B");
        //销售红冲
        getTranB2B(VineCorp.getString(), CusCode.getString(), TBType.AI.name(), "TranB2H", "TranB2B");
        //没单据明细的期初和结存
        getOnlyInit(VineCorp.getString(), CusCode.getString(), dataIn().head().getString("YearMonth_"));
        // 合计行
        double TInit = 0;
        double TInNum = 0;
        double TInBackNum = 0;
        double TOutNum = 0;
        double TOutBackNum = 0;
        double TStock = 0;
        // Rewinds because the cursor was left on the last appended or located row.
        dataOut().first();
        while (!dataOut().eof()) {
            // OtherNum is the stock the documents do not explain. Example: Stock_ 50, InitStock_
            // 20, InNum_ 40, InBackNum_ 5, OutNum_ 10, OutBackNum_ 2 gives an expected
            // 20+40-5-10+2=47, so OtherNum is 3.
            double otherNum = dataOut().getDouble("Stock_") - (dataOut().getDouble("InitStock_") + dataOut().getDouble("InNum_")
                    - dataOut().getDouble("InBackNum_") - dataOut().getDouble("OutNum_") + dataOut().getDouble("OutBackNum_"));
            dataOut().setValue("OtherNum", otherNum);
            TInit += dataOut().getDouble("InitStock_");
            TInNum += dataOut().getDouble("InNum_");
            TInBackNum += dataOut().getDouble("InBackNum_");
            TOutNum += dataOut().getDouble("OutNum_");
            TOutBackNum += dataOut().getDouble("OutBackNum_");
            TStock += dataOut().getDouble("Stock_");
            dataOut().next();
        }
        // The totals row is appended only when at least one data row exists. Its CusPart_ holds
        // the label, and it carries no OtherNum.
        dataOut().first();
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("CusPart_", Lang.as("合计："));
            dataOut().setValue("InitStock_", TInit);
            dataOut().setValue("InNum_", TInNum);
            dataOut().setValue("InBackNum_", TInBackNum);
            dataOut().setValue("OutNum_", TOutNum);
            dataOut().setValue("OutBackNum_", TOutBackNum);
            dataOut().setValue("Stock_", TStock);
        }
        return true;
    }

    //盘出
    private void getTranC2B() {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        f.byField("H.Final_", 1);
        DataRow headIn = this.dataIn().head();
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.AppDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.Num_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H ", new Object[]{"TranC2H"});
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", new Object[]{"TranC2B"});
        f.setOrderText("order by H.TBDate_ desc");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut();
        while (cdsTmp.fetch()) {
            // Rows are appended after whatever dataOut already holds, so the three listing methods
            // produce one concatenated list.
            dataOut.append();
            dataOut.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("It_", cdsTmp.getInt("It_"));
            dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
        }
    }

    //盘亏
    private void getTranD2B() {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        f.byField("H.Final_", 1);
        DataRow headIn = dataIn().head();
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.AppDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.Num_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,B.OriUP_,B.OriAmount_,B.Remark_ ");
        f.add("from %s H ", new Object[]{"TranD2H"});
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", new Object[]{"TranD2B"});
        f.setOrderText("order by H.TBDate_ desc");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("It_", cdsTmp.getInt("It_"));
            dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
        }
    }

    //盘盈、入库单
    private void getTranHAE() {
        // Reads TranHAE rows directly rather than a header/body pair. Only rows with Type_ 1 and
        // no TBNo_ qualify, so the TBNo_ written out is null.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TBNo_ is null");
        f.byParam("h.Type_=1");
        if (headIn.hasValue("PartCode_")) {
            f.byField("h.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.AppDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.add("select h.AppDate_ as TBDate_,h.TBNo_,h.It_,h.Num_,h.Remark_,");
        f.add("h.PartCode_,pi.Desc_,pi.Spec_");
        f.add("from %s h", new Object[]{"TranHAE"});
        // The inner join to PartInfo supplies Desc_ and Spec_, and drops entries whose part is
        // missing from this corporation's part master.
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and h.PartCode_=pi.Code_", new Object[]{"PartInfo"});
        f.setOrderText("order by TBDate_ desc");
        f.open();
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("It_", cdsTmp.getInt("It_"));
            dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
        }

    }

    /**
     * The three listings are concatenated in this order. Each block is sorted newest first on its
     * own, not across blocks.
     */
    public boolean SearchOther() {
        getTranC2B();
        getTranD2B();
        getTranHAE();
        return true;
    }

    /**
     * Resolves a supplier code to the linked corporation and to the customer code under which that
     * corporation lists this one, returning both through the Variants. It either returns true or
     * throws.
     */
    public boolean getSupCorpNo(String ASupCode, Variant AVineCorp, Variant ACusCode) throws SupNotFindException, WorkingException {
        //定义临时性数据访问组件、实现查询供应商信息
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("Code_", ASupCode);
        f1.add("select VineCorp_ ");
        f1.add("from %s", new Object[]{"supinfo"});
        //判断是否存在
        if (f1.open().eof()) {
            throw new SupNotFindException(ASupCode);
        }
        //判断在供应商中，是否绑定商户关系
        if ("".equals(f1.dataSet().getString("VineCorp_"))) {
            throw new WorkingException(String.format(Lang.as("供应商 %s 没有与您建立联接关系，无法查询！"), ASupCode));
        }
        // 取出供应商的识别码
        AVineCorp.setValue(f1.dataSet().getString("VineCorp_"));
        //判断上游客户中，是否绑定
        BuildQuery f2 = new BuildQuery(this);
        // The second lookup runs against the linked corporation's cusinfo and looks for an enabled
        // customer entry that points back to this corporation.
        f2.byField("CorpNo_", AVineCorp.getString());
        f2.byField("VineCorp_", getCorpNo());
        f2.byField("Disable_", false);
        f2.add("select Code_ ");
        f2.add("from %s", new Object[]{"cusinfo"});
        //判断是否存在
        if (f2.open().eof()) {
            throw new WorkingException(String.format(Lang.as("上游客户 %s 没有开放与您公司连接！"), ASupCode));
        }
        // Only the first matching customer code is taken.
        ACusCode.setValue(f2.dataSet().getString("Code_"));
        return true;
    }

}
