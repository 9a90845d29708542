/*
 * Builds the stock balance report for parts and the detail lists behind it: open orders, sales in
 * a period and open purchases for one part. Search assembles one MySQL query from the request
 * filters and optional sales totals, then walks the rows to compute shortage, suggested quantity
 * and price columns. searchMaterial does a similar shortage pass, adding each part's BOM
 * components. Search takes its filters as a parameter, while the other methods read the service's
 * dataIn head and append to dataOut. Plugins implementing the nested interface can add SQL
 * fragments and per-row fields at fixed points in Search.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.text.ParseException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.services.SelectProduct_forOrd;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.stock.services.TAppPartStock;

@Component
@Scope("prototype")
public class TAppStockBalance extends CustomService {

    /**
     * Read only to choose, by industry, which outbound tables feed the sales totals in Search.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Returns a read-only result set of PartInfo joined to PartStock, filtered by headIn. The
     * optional SupCode_ supplies a discount for the price columns. Throws SupNotFindException when
     * SupCode_ is given but no supplier with that code exists.
     */
    public DataSet Search(IHandle handle, DataRow headIn) throws SupNotFindException, DataValidateException {
        // Sales totals are joined only when both period ends are present; one alone is ignored.
        boolean searchSale = headIn.hasValue("Sale_BeginDate") && headIn.hasValue("Sale_EndDate");//拉出销售对应的条件

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Used_ below 2 keeps only parts in use.
        f.byParam("pi.Used_<2");

        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_")) {

            // When SearchText_ yields a list of codes, they are matched exactly against the part
            // code; otherwise the text goes to the shared keyword search with asterisks removed
            // and quotes escaped.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[]{}));
            } else {
                String SQLCmd = TAppPartStock.AddSearch("pi",
                        Utils.replace(headIn.getString("SearchText_"), "*", "").replace("\\", "\\\\")
                                .replace("'", "''"));
                f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            }
        }
        // 转义引号与反斜杠，防止拼接进 SQL 时被注入
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("WarnNum_Zero")) {
            // Only applied when the flag is present; true keeps parts whose warning level is zero,
            // and false keeps the rest.
            if (headIn.getBoolean("WarnNum_Zero"))
                f.byParam("ps.WarnNum_=0");
            else
                f.byParam("ps.WarnNum_<>0");
        }
        if (headIn.hasValue("WarnNum_Stock")) {
            // Both branches skip parts with no warning level; true keeps stock above the warning
            // level, and false keeps stock below it. Equal stock is excluded either way.
            if (headIn.getBoolean("WarnNum_Stock"))
                f.byParam("ps.WarnNum_<>0 and ps.WarnNum_<ps.Stock_");
            else
                f.byParam("ps.WarnNum_<>0 and ps.WarnNum_>ps.Stock_");
        }
        // 按推荐采购月份
        if (headIn.hasValue("PushMonth_"))
            f.byField("pi.PushMonth_", headIn.getString("PushMonth_"));

        // 按主供货商
        if (headIn.hasValue("MainSupCode_"))
            f.byField("pi.SupCode_", headIn.getString("MainSupCode_"));

        // 按零件类别
        if (headIn.hasValue("Classify_")) {
            // Classify_ 1 is widened to every class except 2; any other value must match exactly.
            if (headIn.getInt("Classify_") == 1) {
                f.byParam("pi.Classify_<>2"); // 排除 OEM
            } else {
                f.byField("pi.Classify_", headIn.getInt("Classify_"));
            }
        }
        // Only the presence of isDelphi matters, not its value.
        if (headIn.hasValue("isDelphi")) {
            f.byParam("pi.Classify_<>1"); // 如果启用德尔福，则负数物料，控制在配件主档之中
        }

        // 系别
        if (headIn.hasValue("Marque_"))
            f.byField("pi.Marque_", headIn.getString("Marque_"));
        // 计算备货价开始额外需要的参数
        double discount = 1.0;
        // The discount defaults to 1.0, so OriUP_ equals InUP_ when no supplier is given.
        String supCode = headIn.getString("SupCode_");
        if (headIn.hasValue("SupCode_")) {
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            discount = supInfo.getDiscount_();
        }
        // 启用用户档案，需要增加条件
        if (PdmTools.enableUserAccredit(this)) {
            // When user accreditation is on, a part is kept only if the current user has an
            // accredit row whose ObjCode_ is a prefix of the part's ObjType_.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add(
                "select pi.Class1_,pi.Class2_,pi.Class3_,pi.Brand_,pi.OldCode_,pi.BoxPurchase_,");
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.SupCode_,pi.Classify_,pi.Option_,pi.PushMonth_,");
        f.add("pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,ps.WarnNum_,ps.Stock_,");
        f.add("ps.OrdNum_,ps.PurNum_,pi.UPControl_,pi.InUP_,pi.ListUP_,ps.MakeNum_,ps.PlanNum_,ps.MaxStock_");
        if (searchSale) {
            // BENum_ is the net sales quantity per part for the period, taken from the subquery
            // aliased s that is joined below.
            f.add(",s.Total as BENum_");
        }
        //发出扩展字段
        List<Plugin_TAppStockBalance_Search> plugins = PluginFactory.getPlugins(this,
                Plugin_TAppStockBalance_Search.class);
        // This runs after the column list and before the from clause, so text a plugin appends
        // with add lands between them.
        plugins.forEach(item -> item.Search_addWhere(f, headIn));
        // 准备SQL
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ ", "PartStock");
        // Plugin joins come after the PartStock join and before the sales subquery.
        plugins.forEach(item -> item.Search_addJoin(f));
        if (searchSale) {
            Datetime sale_BeginDate = headIn.getFastDate("Sale_BeginDate");
            Datetime sale_EndDate = headIn.getFastDate("Sale_EndDate");
            f.add("left join (select t.CorpNo_,t.PartCode_,sum(t.Total) as Total from");
            // On TranB2 documents, lines with TB_ equal to BE add their quantity and all other
            // lines subtract it. The inner groups are then summed per part. For example, a part
            // with 8 on BE, 3 on another TranB2 type and 5 outbound gets 8 - 3 + 5 = 10.
            f.add("(select b.CorpNo_,b.PartCode_,sum(case when h.TB_='BE' then b.Num_ else -b.Num_ end) as Total");
            f.add("from %s h", "TranB2H");
            f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2B");
            f.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", this.getCorpNo(), sale_BeginDate.getDate(),
                    sale_EndDate.getDate());
            f.add("and h.Final_=1 group by b.PartCode_");
            f.add("union all");
            // For the csm industry the outbound_h/outbound_b tables supply the positive side of
            // the union; otherwise TranB1H/TranB1B do. Only confirmed documents are counted: the
            // header flag for TranB1 and TranB2, and the line flag for outbound.
            if ("csm".equals(serverConfig.getIndustry())) {
                f.add("select b.corp_no_ as CorpNo_,b.part_code_ as PartCode_,sum(b.num_) as Total");
                f.add("from %s h", "outbound_h");
                f.add("inner join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "outbound_b");
                f.add("where h.corp_no_='%s' and h.tb_date_ between '%s' and '%s'", this.getCorpNo(),
                        sale_BeginDate.getDate(), sale_EndDate.getDate());
                f.add("and b.final_=1 group by b.part_code_");
                f.add(")t group by t.PartCode_");
                f.add(")s on s.Corpno_='%s' and s.PartCode_=pi.Code_", this.getCorpNo());
            } else {
                f.add("select b.CorpNo_,b.PartCode_,sum(Num_) as Total");
                f.add("from %s h", "TranB1H");
                f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
                f.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", this.getCorpNo(), sale_BeginDate.getDate(),
                        sale_EndDate.getDate());
                f.add("and h.Final_=1 group by b.PartCode_");
                f.add(")t group by t.PartCode_");
                f.add(")s on s.Corpno_='%s' and s.PartCode_=pi.Code_", this.getCorpNo());
            }
        }
        // 排序
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");
        // Ordering uses the gbk conversion so that Chinese brand and class names sort by that
        // encoding.
        MysqlQuery cdsTmp = f.openReadonly();
        ReportOptions app = new ReportOptions(this);
        // Price columns are only filled when the user's price option is not upHide.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        // 加快数据开始
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        cdsTmp.disableStorage();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 计算建议请款数量
            double num1 = cdsTmp.getDouble("Stock_") + cdsTmp.getDouble("PurNum_") + cdsTmp.getDouble("MakeNum_");
            double num2 = cdsTmp.getDouble("WarnNum_") + cdsTmp.getDouble("OrdNum_") + cdsTmp.getDouble("PlanNum_");
            double balanceNum = num1 - num2;
            double reqNum = 0;
            if (balanceNum < 0) {
                // Continuing the example with MaxStock_ 50, the suggestion is 50 - 20 - (-10) =
                // 40. With box purchase and Rate1_ 12, the nonzero MaxStock_ rounds down to 3
                // boxes, giving 36. With MaxStock_ 0, warning 5 and balance -20, the suggestion is
                // 15, which rounds up to 2 boxes, giving 24.
                reqNum = cdsTmp.getDouble("MaxStock_") - cdsTmp.getDouble("WarnNum_") - balanceNum;
                if (cdsTmp.getBoolean("BoxPurchase_")) { // 如果包箱状态，需要整箱取
                    double boxNum = cdsTmp.getDouble("Rate1_");
                    if (boxNum > 1) {
                        if (cdsTmp.getDouble("MaxStock_") != 0) {
                            // 有设置等量安全库存的，需要向下取等量数
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        } else {
                            // 没有安全库存，需要向上取等量数
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                        }
                    }
                }
            }

            // RemainStock adds the warning level back, so it equals stock + purchase + make -
            // orders - plan; that is 10 in the example.
            cdsTmp.setValue("RemainStock", balanceNum + cdsTmp.getDouble("WarnNum_"));
            // Rows whose suggestion does not exceed daNum are removed before any further fields
            // are set. A non-negative balance leaves the suggestion at 0, so such rows go whenever
            // daNum is 0 or more.
            if (headIn.hasValue("daNum") && reqNum <= headIn.getDouble("daNum")) {
                cdsTmp.delete();
                continue;
            }
            //额外字段
            plugins.forEach(item -> item.Search_addField(this, cdsTmp));

            cdsTmp.setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, cdsTmp.getString("SupCode_")));
            cdsTmp.setValue("DANum_", 0);
            cdsTmp.setValue("BGNum_", 0);//根据缺货和采购数进行减算后的预警数量
            cdsTmp.setValue("BalanceNum_", balanceNum);
            // A positive balance is reported as BGNum_ and DANum_ stays 0. Otherwise DANum_
            // carries the suggestion, which is 0 when the balance is exactly 0.
            if (cdsTmp.getDouble("BalanceNum_") > 0) {
                cdsTmp.setValue("BGNum_", balanceNum);
            } else {
                cdsTmp.setValue("DANum_", reqNum);
            }
            if (showInUP) {
                double inUP = cdsTmp.getDouble("InUP_");
                // Parts of class 1 show a price range built from their Option_ text instead of a
                // single purchase price.
                if (cdsTmp.getInt("Classify_") == 1) {
                    //联接出最高价及最低价
                    String goodUP = SelectProduct_forOrd.buildRangePrice(cdsTmp.getString("Option_"), "InUP_");
                    cdsTmp.setValue("GoodUP_", goodUP);
                } else {
                    cdsTmp.setValue("GoodUP_", inUP);
                }
                cdsTmp.setValue("Discount_", discount);
                // OriUP_ is the purchase price times the supplier discount, passed through roundTo
                // with -4. For example, 12.5 × 0.9 = 11.25.
                cdsTmp.setValue("OriUP_", Utils.roundTo(inUP * discount, -4));
            }

        }
        // The fetched rows are returned as the result data set with state 1.
        return cdsTmp.setState(1);
    }

    /*
     * 依据帐套代码与料号，获取未完成的订单列表
     */
    public boolean BalanceOrdDetail() throws ParseException, DataValidateException {

        // Reads PartCode_ from the service input head.
        DataRow head = this.dataIn().head();
        //确定初使年月
        String IniYearMonth = AccInitYearMonth.getYearMonth(this);

        String PartCode = head.getString("PartCode_");
        if ("".equals(PartCode))
            throw new DataValidateException(Lang.as("错误的调用方式：料号不允许为空！"));
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        // Only orders dated from the start of the initial accounting year-month onward are
        // considered.
        f.byParam(String.format("H.TBDate_>='%s'", new Datetime(IniYearMonth).getDate()));
        f.byField("B.Final_", true);
        f.byField("B.Finish_", 0);
        f.byField("B.PartCode_", PartCode);
        // Lines on confirmed, unfinished orders whose quantity differs from the shipped quantity
        // are treated as still open.
        f.byParam("B.Num_<>B.OutNum_");
        f.add("select B.*, H.* from %s B ", "OrdB");
        f.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "OrdH");
        f.open();
        // Nothing is appended when no rows match; the method still returns true.
        if (!f.dataSet().eof())
            dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /*
     * 依据帐套代码与料号，获取销售期间内的销售单列表
     */
    public boolean BalanceOutDetail() throws DataValidateException {
        DataRow head = this.dataIn().head();
        // Only Sale_BeginDate is checked here; Sale_EndDate is read without a check.
        if (head.hasValue("Sale_BeginDate")) {
            Datetime Sale_BeginDate = head.getFastDate("Sale_BeginDate");
            Datetime Sale_EndDate = head.getFastDate("Sale_EndDate");

            String PartCode = head.getString("PartCode_");
            if ("".equals(PartCode))
                throw new DataValidateException(Lang.as("错误的调用方式：料号不允许为空！"));

            // 单据信息
            BuildQuery f1 = new BuildQuery(this);
            // The TranB1 lines are appended to dataOut first, then the TranB2 lines, so one output
            // holds both document kinds. Each part is appended only when its query returns rows.
            f1.byField("H.CorpNo_", this.getCorpNo());
            f1.byBetween("H.TBDate_", Sale_BeginDate, Sale_EndDate);
            f1.byField("B.Final_", true);
            f1.byField("B.PartCode_", PartCode);
            f1.add("select B.*, H.* from %s B ", "TranB1B");
            f1.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB1H");
            f1.open();
            if (!f1.dataSet().eof())
                dataOut().appendDataSet(f1.dataSet());

            BuildQuery f2 = new BuildQuery(this);
            f2.byField("H.CorpNo_", this.getCorpNo());
            f2.byBetween("H.TBDate_", Sale_BeginDate, Sale_EndDate);
            f2.byField("B.Final_", true);
            f2.byField("B.PartCode_", PartCode);
            f2.add("select B.*, H.* from %s B ", "TranB2B");
            f2.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB2H");
            f2.open();
            if (!f2.dataSet().eof())
                dataOut().appendDataSet(f2.dataSet());
        } else
            throw new DataValidateException(Lang.as("未设置销售期间！"));
        return true;
    }

    /*
     * 依据帐套代码与料号，获取未完成的采购单列表
     */
    public boolean BalancePurDetail() throws ParseException, DataValidateException {
        DataRow head = this.dataIn().head();
        //确定初使年月
        String IniYearMonth = AccInitYearMonth.getYearMonth(this);

        // An empty part code is rejected before any query runs.
        String PartCode = head.getString("PartCode_");
        if ("".equals(PartCode))
            throw new DataValidateException(Lang.as("错误的调用方式：料号不允许为空！"));
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam(String.format("H.TBDate_>='%s'", new Datetime(IniYearMonth).getDate()));
        f.byField("B.Final_", true);
        f.byField("B.Finish_", 0);
        f.byField("B.PartCode_", PartCode);
        // A confirmed, unfinished purchase line stays in the list while its received quantity
        // differs from its ordered quantity.
        f.byParam("B.Num_<>B.InNum_");
        f.add("select B.*, H.* from %s B ", "PurB");
        f.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurH");
        f.open();
        if (!f.dataSet().eof())
            dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /*
     * 主要用于半成品联动带出
     * dataIn:
     * Class1_
     * Class2_
     * Class3_
     * SearchText_ 物料代码或物料描述，多个关键词之间用空格隔开
     * SearchText2_ 组件代码或组件描述，多个关键词之间用空格隔开
     * MaxRecord_
     * DANum_ 根据库存计算出需要领用的数量
     */
    public boolean searchMaterial() {
        // Filters come from the service input head, and rows go straight into dataOut, where they
        // are then adjusted in place.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byParam("p.Used_<2");
        if (headIn.hasValue("Class1_"))
            f.byField("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("p.Class3_", headIn.getString("Class3_"));
        // byLink matches the keywords against each of the listed columns; SearchText2_ filters on
        // the component columns from the BOM subquery.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"p.Code_", "p.Desc_", "p.Spec_", "p.PYCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SearchText2_"))
            f.byLink(new String[]{"s.PartCode_", "s.Desc_", "s.Spec_"}, headIn.getString("SearchText2_"));
        // When no limit is given, the result is capped at 100 rows.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(100);// 最多100笔
        // 准备SQL
        f.add(
                "select p.Code_,p.Desc_,p.Spec_,ps.Stock_,ps.WarnNum_,ps.MaxStock_,ps.OrdNum_,ps.PlanNum_,ps.PurNum_,");
        f.add("ps.MakeNum_,p.BoxPurchase_,p.BoxNum_,s.PartCode_,s.Desc_ as SDesc,s.Spec_ as SSpec,s.Stock_ as SStock,");
        f.add("s.PlanNum_ as SPlanNum,s.PurNum_ as SPurNum,s.MakeNum_ as SMakeNum,s.OrdNum_ as SOrdNum");
        f.add("from %s p", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.Code_", "PartStock");
        // The subquery lists every component line of confirmed BOMs whose type is empty or MBOM,
        // keyed by the parent part code. The left join therefore gives one row per component, and
        // a part with several components appears several times.
        f.add("left join (select l1.CorpNo_,l1.PartCode_ as LPartCode,b.PartCode_,p.Desc_,p.Spec_,ps.Stock_,");
        f.add("ps.PlanNum_,ps.PurNum_,ps.MakeNum_,ps.OrdNum_ from %s l1", "BOML1");
        f.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
        f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and ps.Code_=p.Code_", "PartStock");
        f.add("where l1.CorpNo_='%s' and l1.Final_=1 and (l1.BomType_='' or l1.BomType_='%s'))s",
                this.getCorpNo(), "MBOM");
        f.add("on s.CorpNo_=p.CorpNo_ and s.LPartCode=p.Code_");
        // 执行查询
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            // The parent's and the component's quantities are pooled: stock, make and purchase
            // add, while orders and plan subtract. Example: stock 4, component stock 2 and all
            // else 0 gives 6.
            double remainStock = dataOut().getDouble("Stock_") + dataOut().getDouble("SStock")
                    + dataOut().getDouble("MakeNum_") + dataOut().getDouble("SMakeNum")
                    + dataOut().getDouble("PurNum_") + dataOut().getDouble("SPurNum") - dataOut().getDouble("OrdNum_")
                    - dataOut().getDouble("SOrdNum") - dataOut().getDouble("PlanNum_") - dataOut().getDouble("SPlanNum");
            dataOut().setValue("RemainStock", remainStock);
            double reqNum = 0;
            // Here the shortfall is measured against the warning level rather than zero. With
            // warning 10 and MaxStock_ 30, the value of 6 yields 24. With box purchase and BoxNum_
            // 10, the nonzero MaxStock_ rounds it down to 20.
            if (remainStock < dataOut().getDouble("WarnNum_")) {
                reqNum = dataOut().getDouble("MaxStock_") - remainStock;
                if (dataOut().getBoolean("BoxPurchase_")) { // 如果包箱状态，需要整箱取
                    double boxNum = dataOut().getDouble("BoxNum_");
                    if (boxNum > 1) {
                        if (dataOut().getDouble("MaxStock_") != 0) {
                            // 有设置等量安全库存的，需要向下取等量数
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        } else {
                            // 没有安全库存，需要向上取等量数
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                        }
                    }
                }
            }
            dataOut().setValue("ReqNum", reqNum);
            // When DANum_ is given, rows whose requirement does not exceed it are removed.
            if (headIn.hasValue("DANum_") && reqNum <= headIn.getDouble("DANum_")) {
                dataOut().delete();
            }
        }
        return true;
    }

    /**
     * Lets plugins extend Search. Search_addWhere runs after the column list, Search_addJoin runs
     * after the PartStock join, and Search_addField runs once per row kept by the daNum check,
     * before the supplier name is set.
     */
    public interface Plugin_TAppStockBalance_Search extends Plugin {

        void Search_addWhere(BuildQuery query, DataRow headIn);

        //增加联动
        void Search_addJoin(BuildQuery query);

        //增加字段
        void Search_addField(IHandle handle, MysqlQuery cdsTmp);
    }
}
