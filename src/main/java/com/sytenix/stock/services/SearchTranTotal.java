/*
 * Builds a stock movement summary for a date range, one row per part, or per part and warehouse
 * when isCWCode is set. The constructor checks the range against the account's initial month and
 * loads cost prices for the two end months. execute seeds the shared cdsTotal with opening stock,
 * then calls one query method per document family. Each method sums quantities and amounts and
 * merges them into cdsTotal: it locates the part row and adds to it, or appends a new row when the
 * quantity is non-zero. Finally execute derives closing stock and values, copies rows to the
 * output, sorts them and adds a total row.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.SegmentQuery;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.EnableStockCostCWCode;
import site.diteng.common.cost.entity.StockCostTotalEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.utils.StockTools;

/**
 * Is constructed with an owning service whose input head supplies every filter. Construction must
 * finish before execute, because execute reads the dates, flags and cost map prepared there.
 */
public class SearchTranTotal extends CustomService {

    /**
     * True unless the report options mark inbound prices as upHide. When false, inbound amount
     * columns are set to null in cdsTotal and in the total row, and execute zeroes CostUP_.
     */
    private final boolean showInUP;
    /**
     * Same rule for outbound prices. It governs OutAmount_, BAAmount_, BackAmount_, BRAmount_ and
     * AEAmount_ and the matching total cells.
     */
    private final boolean showOutUP;
    /**
     * Start and end of the report range, read from TBDate_From and TBDate_To. The constructor
     * stops the run if dateFm is after dateTo or before initDate.
     */
    private final Datetime dateFm;
    private final Datetime dateTo;
    /**
     * First day of the account's initial year-month. Document queries use it as the lower date
     * bound when the range starts before it or no start date is given.
     */
    private final Datetime initDate;
    private final String initYM;
    private final DataRow headIn;
    private final DataSet dataOut;
    /**
     * Working accumulator shared by all get methods. getStockNum seeds it. Each getTran method
     * locates a row by PartCode_ (plus CWCode_ when isCW) and either adds to that row or appends a
     * new one. execute then reads it row by row.
     */
    private final DataSet cdsTotal = new DataSet();
    /**
     * When true, every document query gains an exists clause on UserAccredit, so only parts the
     * current user is accredited for are counted.
     */
    private final boolean enableUserAccredit;
    /**
     * Taken from the application in the constructor. execute asks it whether this is the first
     * call, and opening stock is loaded only then.
     */
    private SegmentQuery segmentQuery;
    /**
     * Cost rows keyed by year-month followed by part code, each holding init_inup_ and inup_.
     * searchCostUP fills it once, and execute reads it when computing opening and closing values.
     */
    private Map<String, DataRow> map = new HashMap<>();
    /**
     * When true, rows are kept per part and warehouse (CWCode_) instead of per part. This changes
     * every group by clause, every locate key and localKey.
     */
    private final boolean isCW;

    /**
     * Checks the head's dates against each other, against the one-year limit and against the
     * initial month. It raises DataValidateException on the first failure, then loads the cost
     * map; no movement query runs here.
     */
    public SearchTranTotal(CustomService owner)
            throws ParseException, WorkingException, DataValidateException {
        super();
        // Must run before anything reads dataIn(), ReportOptions or the corp options, which all
        // take this service as their context.
        super.init(owner, true);
        ReportOptions app = new ReportOptions(this);
        // Both flags compare only with upHide, so every other control value counts as shown.
        showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        showOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        headIn = dataIn().head();

        // The one-year limit applies only to searches without SearchText_; a text search may cover
        // any span.
        String searchText = headIn.getString("SearchText_");
        if (Utils.isEmpty(searchText)) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // The day difference from TBDate_From to TBDate_To decides: a 365-day span passes,
            // while 366 days stops the run with the range message.
            DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"),
                    dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
        }
        // The segment query is enabled on the two date fields. execute consults isFirstTime on
        // this same object to decide whether opening stock is loaded.
        segmentQuery = Application.getBean(SegmentQuery.class);
        segmentQuery.init(this).enable("TBDate_From", "TBDate_To");
        // initYM is the corp's initial accounting year-month and initDate is built from it. Both
        // feed the date lower bounds and getStockNum.
        initYM = AccInitYearMonth.getYearMonth(this);
        initDate = new Datetime(initYM);

        dateFm = headIn.getFastDate("TBDate_From");
        dateTo = headIn.getFastDate("TBDate_To");
        // A reversed range stops here, before any query runs.
        DataValidateException.stopRun(Lang.as("起始时间大于截止日期，请确认"), dateFm.compareTo(dateTo) > 0);
        // A start date before the initial month stops the run; the message shows that month's
        // start as yyyy-MM-dd.
        DataValidateException.stopRun(String.format(Lang.as("起始日期小于期初年月，请将起始日期设置大于等于期初年月：%s"), initDate.format("yyyy-MM-dd")),
                dateFm.compareTo(initDate) < 0);

        // isCWCode in the head selects per-warehouse rows for the whole run.
        isCW = headIn.getBoolean("isCWCode");
        dataOut = this.dataOut();

        // Read once here and reused by every document query.
        enableUserAccredit = PdmTools.enableUserAccredit(this);

        // The cost map covers only the two months holding the range ends, because only opening and
        // closing values use it. With startYM S and endYM E, the keys are S plus part code and E
        // plus part code. When both ends fall in one month, both lookups hit the same entry.
        String startYM = headIn.getFastDate("TBDate_From").getYearMonth();
        String endYM = headIn.getFastDate("TBDate_To").getYearMonth();
        map.putAll(searchCostUP(startYM, endYM));
    }

    /**
     * Produces the report rows in dataOut and returns true. A TBNotSupportException from
     * getTranC2B ends it early.
     */
    public boolean execute() throws TBNotSupportException, ParseException, WorkingException {
        // Grand totals for the final row; they start at zero on each call.
        double TNum = 0.0;
        double TBGNum = 0.0;
        double TOutNum = 0.0;
        double TBANum = 0.0;
        double TBackNum = 0.0;
        double TBRNum = 0.0;
        double TAENum = 0.0;
        double TAHNum = 0.0;
        double TOriAmount = 0.0;
        double TBGAmount = 0.0;
        double TOutAmount = 0.0;
        double TBAAmount = 0.0;
        double TBackAmount = 0.0;
        double TBRAmount = 0.0;
        double TAEAmount = 0.0;
        double TALNum = 0.0;
        double TALOriAmount = 0.0;
        double TBorrowNum = 0.0;
        double TBorrowAmount = 0.0;
        double TInitStock = 0.0;
        double TStock = 0.0;
        double TInitAmount = 0.0;
        double TEndAmount = 0.0;
        // 获取期初库存数量
        if (segmentQuery.isFirstTime()) {
            // Opening rows must enter cdsTotal before the movement methods run. Those methods only
            // add to rows they can locate; otherwise they append rows without InitStock_.
            getStockNum();
        }

        // The AB call also counts AA documents, both into Num_ and OriAmount_.
        getTranA2B(TBType.AB.name());

        // BG documents go to BGNum_ and BGAmount_, which closing stock subtracts.
        getTranA2B(TBType.BG.name());

        // TranB1 documents go to OutNum_ and OutAmount_.
        getTranB1B();

        // AG and AI add to BackNum_ and BackAmount_. BE, below, adds to OutNum_ and OutAmount_
        // instead.
        getTranB2B(TBType.AG.name());

        getTranB2B(TBType.AI.name());

        getTranB2B(TBType.BE.name());

        // Transfers go to AHNum_ only; no amount is summed for them.
        getTranB3B();

        // BR goes to BRNum_, AE to AENum_, AD to Num_, BA to BANum_, and AM to BANum_ with its
        // sign reversed.
        getTranC2B(TBType.BR.name());

        getTranC2B(TBType.AE.name());

        getTranC2B(TBType.AD.name());

        getTranC2B(TBType.BA.name());

        getTranC2B(TBType.AM.name());
        // AO, BO and BI are summed only when isOrderMenu reports the matching form. AO adds to
        // Num_, BO to OutNum_ and BI to BANum_.
        if (CusMenus.isOrderMenu(this, "FrmTranAO")) {
            getTranC2B(TBType.AO.name());
        }
        if (CusMenus.isOrderMenu(this, "FrmTranBO")) {
            getTranC2B(TBType.BO.name());
        }
        if (CusMenus.isOrderMenu(this, "FrmTranBI")) {
            getTranC2B(TBType.BI.name());
        }

        // TranD2 documents add their net of in minus out to ALNum_ and ALOriAmount_.
        getTranD2B();

        // Unlinked TranHAE entries add to AENum_ and AEAmount_, the same columns AE documents use.
        getTranHAE();

        // 取最终结果
        String startYM = headIn.getFastDate("TBDate_From").getYearMonth();
        String endYM = headIn.getFastDate("TBDate_To").getYearMonth();
        // Walks every accumulated row once, totalling, filtering and copying into dataOut.
        cdsTotal.first();
        while (cdsTotal.fetch()) {
            // These column totals take every cdsTotal row. TInitStock, TStock, TInitAmount and
            // TEndAmount below count only rows copied to dataOut, so with OnlyTran the two groups
            // can cover different rows.
            TNum += cdsTotal.getDouble("Num_");
            TBGNum += cdsTotal.getDouble("BGNum_");
            TOutNum += cdsTotal.getDouble("OutNum_");
            TBANum += cdsTotal.getDouble("BANum_");
            TBackNum += cdsTotal.getDouble("BackNum_");
            TBRNum += cdsTotal.getDouble("BRNum_");
            TAENum += cdsTotal.getDouble("AENum_");
            TAHNum += cdsTotal.getDouble("AHNum_");
            TALNum += cdsTotal.getDouble("ALNum_");
            TOriAmount += cdsTotal.getDouble("OriAmount_");
            TBGAmount += cdsTotal.getDouble("BGAmount_");
            TOutAmount += cdsTotal.getDouble("OutAmount_");
            TBAAmount += cdsTotal.getDouble("BAAmount_");
            TBackAmount += cdsTotal.getDouble("BackAmount_");
            TBRAmount += cdsTotal.getDouble("BRAmount_");
            TAEAmount += cdsTotal.getDouble("AEAmount_");
            TALOriAmount += cdsTotal.getDouble("ALOriAmount_");
            TBorrowNum += cdsTotal.getDouble("BorrowNum_");
            TBorrowAmount += cdsTotal.getDouble("BorrowAmount_");

            //如果隐藏进货价格，就把库存成本单价设为0
            if (!showInUP) {
                // With CostUP_ at 0, a part with no cost map entry gets InitAmount_ and EndAmount_
                // of 0.
                cdsTotal.setValue("CostUP_", 0);
            }

            // With OnlyTran set, a row is kept when any quantity column or InitStock_ is non-zero;
            // non-zero amounts alone do not keep a row.
            if (headIn.hasValue("OnlyTran")) {
                if (cdsTotal.getDouble("Num_") != 0 || cdsTotal.getDouble("BGNum_") != 0
                        || cdsTotal.getDouble("OutNum_") != 0 || cdsTotal.getDouble("BANum_") != 0
                        || cdsTotal.getDouble("BackNum_") != 0 || cdsTotal.getDouble("BRNum_") != 0
                        || cdsTotal.getDouble("AENum_") != 0 || cdsTotal.getDouble("AHNum_") != 0
                        || cdsTotal.getDouble("ALNum_") != 0 || cdsTotal.getDouble("BorrowNum_") != 0
                        || cdsTotal.getDouble("InitStock_") != 0) {
                    dataOut.append().current().copyValues(cdsTotal.current());
                    // Closing stock is InitStock_ + Num_ - BGNum_ - OutNum_ - BANum_ + BackNum_ -
                    // BRNum_ + AENum_ + AHNum_ + ALNum_, passed through Utils.roundTo with -4.
                    // Example: InitStock_ 10, Num_ 5, OutNum_ 3, BackNum_ 1 and the rest 0 give
                    // 13.
                    dataOut.setValue("Stock_",
                            Utils.roundTo(
                                    cdsTotal.getDouble("InitStock_") + cdsTotal.getDouble("Num_")
                                            - cdsTotal.getDouble("BGNum_") - cdsTotal.getDouble("OutNum_")
                                            - cdsTotal.getDouble("BANum_") + cdsTotal.getDouble("BackNum_")
                                            - cdsTotal.getDouble("BRNum_") + cdsTotal.getDouble("AENum_")
                                            + cdsTotal.getDouble("AHNum_") + cdsTotal.getDouble("ALNum_"),
                                    -4));
                    TInitStock += dataOut.getDouble("InitStock_");
                    TStock += dataOut.getDouble("Stock_");
                    // The cost key has no warehouse part, so with isCW every warehouse row of a
                    // part uses the same prices.
                    String initKey = startYM + dataOut.getString("PartCode_");
                    String endKey = endYM + dataOut.getString("PartCode_");
                    // The opening price is init_inup_ of the start month and the closing price is
                    // inup_ of the end month. Either falls back to the row's CostUP_ when its key
                    // is missing. Example: InitStock_ 10 at init_inup_ 2.5 gives InitAmount_ 25;
                    // Stock_ 13 at inup_ 3 gives EndAmount_ 39.
                    double initCostUP = map.containsKey(initKey) ? map.get(initKey).getDouble("init_inup_")
                            : dataOut.getDouble("CostUP_");
                    double endCostUP = map.containsKey(endKey) ? map.get(endKey).getDouble("inup_") : dataOut.getDouble("CostUP_");
                    dataOut.setValue("InitAmount_", dataOut.getDouble("InitStock_") * initCostUP);
                    dataOut.setValue("EndAmount_", dataOut.getDouble("Stock_") * endCostUP);
                    TInitAmount += dataOut.getDouble("InitAmount_");
                    TEndAmount += dataOut.getDouble("EndAmount_");
                }
            } else {
                // Without OnlyTran every cdsTotal row is copied, including all-zero rows from
                // opening stock. The steps below match the filtered branch.
                dataOut.append().current().copyValues(cdsTotal.current());
                dataOut.setValue("Stock_",
                        Utils.roundTo(
                                cdsTotal.getDouble("InitStock_") + cdsTotal.getDouble("Num_")
                                        - cdsTotal.getDouble("BGNum_") - cdsTotal.getDouble("OutNum_")
                                        - cdsTotal.getDouble("BANum_") + cdsTotal.getDouble("BackNum_")
                                        - cdsTotal.getDouble("BRNum_") + cdsTotal.getDouble("AENum_")
                                        + cdsTotal.getDouble("AHNum_") + cdsTotal.getDouble("ALNum_"),
                                -4));
                TInitStock += dataOut.getDouble("InitStock_");
                TStock += dataOut.getDouble("Stock_");
                String initKey = startYM + dataOut.getString("PartCode_");
                String endKey = endYM + dataOut.getString("PartCode_");
                double initCostUP = map.containsKey(initKey) ? map.get(initKey).getDouble("init_inup_")
                        : dataOut.getDouble("CostUP_");
                double endCostUP = map.containsKey(endKey) ? map.get(endKey).getDouble("inup_") : dataOut.getDouble("CostUP_");
                dataOut.setValue("InitAmount_", dataOut.getDouble("InitStock_") * initCostUP);
                dataOut.setValue("EndAmount_", dataOut.getDouble("Stock_") * endCostUP);
                TInitAmount += dataOut.getDouble("InitAmount_");
                TEndAmount += dataOut.getDouble("EndAmount_");
            }

            // localKey goes on dataOut's current row: the row just appended, or the last appended
            // one when OnlyTran skipped this row. PartCode_ P1 and CWCode_ W1 give P1W1 with isCW,
            // and P1 without it.
            if (!dataOut.eof()) {
                dataOut.setValue("localKey",
                        isCW ? dataOut.getString("PartCode_") + dataOut.getString("CWCode_")
                                : dataOut.getString("PartCode_"));
            }
        }

        // ClassDescSpec sorts ascending by class, description and spec. Each other known value
        // sorts one column descending. An unknown value keeps the order in which rows were
        // appended.
        if (headIn.hasValue("Sort")) {
            if ("ClassDescSpec".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
            } else if ("InitStock".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"InitStock_ DESC"});
            } else if ("EndStock".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"Stock_ DESC"});
            } else if ("InNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"Num_ DESC"});
            } else if ("OutNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"OutNum_ DESC"});
            } else if ("BANum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"BANum_ DESC"});
            } else if ("BGNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"BGNum_ DESC"});
            } else if ("BackNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"BackNum_ DESC"});
            } else if ("ALNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"ALNum_ DESC"});
            } else if ("BRNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"BRNum_ DESC"});
            } else if ("AENum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"AENum_ DESC"});
            } else if ("AHNum".equals(headIn.getString("Sort"))) {
                dataOut.setSort(new String[]{"AHNum_ DESC"});
            }
        }

        // The total row is added only when dataOut has at least one row, so an empty result has no
        // total line.
        dataOut.first();
        if (!dataOut.eof()) {
            dataOut.append();
            // The label goes in PartCode_, so code reading dataOut should expect this last row to
            // hold text, not a part code, in that column.
            dataOut.setValue("PartCode_",Lang.as("总计："));
            // InitAmount_ and EndAmount_ totals are written whatever the price flags say; their
            // row values fell back to a zeroed CostUP_ when inbound prices are hidden.
            dataOut.setValue("InitStock_", TInitStock);
            dataOut.setValue("Stock_", TStock);
            dataOut.setValue("InitAmount_", TInitAmount);
            dataOut.setValue("EndAmount_", TEndAmount);
            dataOut.setValue("Num_", TNum);
            dataOut.setValue("BGNum_", TBGNum);
            dataOut.setValue("OutNum_", TOutNum);
            dataOut.setValue("BANum_", TBANum);
            dataOut.setValue("BackNum_", TBackNum);
            dataOut.setValue("BRNum_", TBRNum);
            dataOut.setValue("AENum_", TAENum);
            dataOut.setValue("AHNum_", TAHNum);
            dataOut.setValue("ALNum_", TALNum);
            dataOut.setValue("BorrowNum_", TBorrowNum);
            // Hidden inbound prices leave the inbound amount totals null instead of showing a sum.
            if (!showInUP) {
                dataOut.setValue("OriAmount_", null);
                dataOut.setValue("BGAmount_", null);
                dataOut.setValue("ALOriAmount_", null);
                dataOut.setValue("BorrowAmount_", null);
            } else {
                dataOut.setValue("OriAmount_", TOriAmount);
                dataOut.setValue("BGAmount_", TBGAmount);
                dataOut.setValue("ALOriAmount_", TALOriAmount);
                dataOut.setValue("BorrowAmount_", TBorrowAmount);
            }
            // Hidden outbound prices leave the outbound amount totals null the same way.
            if (!showOutUP) {
                dataOut.setValue("OutAmount_", null);
                dataOut.setValue("BAAmount_", null);
                dataOut.setValue("BackAmount_", null);
                dataOut.setValue("BRAmount_", null);
                dataOut.setValue("AEAmount_", null);
            } else {
                dataOut.setValue("OutAmount_", TOutAmount);
                dataOut.setValue("BAAmount_", TBAAmount);
                dataOut.setValue("BackAmount_", TBackAmount);
                dataOut.setValue("BRAmount_", TBRAmount);
                dataOut.setValue("AEAmount_", TAEAmount);
            }
        }

        // 完成返回
        dataOut.head().setValue("__finish__", true);
        return true;
    }

    // 转义拼接到 SQL 字符串中的文本
    private static String safeText(String text) {
        // Doubles each backslash and each single quote so the text can sit inside a single-quoted
        // SQL literal; null stays null. Example: a'b becomes a''b, and one backslash becomes two.
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Loads StockTotal cost rows for the start and end months and indexes them for execute.
     */
    private Map<String, DataRow> searchCostUP(String startYM, String endYM) {
        // Returns an empty map when per-warehouse stock cost is switched on, so execute then
        // prices every row at its CostUP_.
        if (EnableStockCostCWCode.isOn(this)) {
            return new HashMap<>();
        }
        // 获取期初和截止日期成本
        EntityMany<StockCostTotalEntity> entity = EntityMany.open(this, StockCostTotalEntity.class,
                (Consumer<SqlWhere>) where -> where.in("ym_", Arrays.asList(startYM, endYM)));
        // Each entity becomes a key of ym_ joined to part_code_, paired with a row of init_inup_
        // and inup_. Collectors.toMap throws IllegalStateException if two entities give the same
        // key.
        return entity.stream().collect(Collectors.toMap(m1 -> m1.getYm_() + m1.getPart_code_(),
                m2 -> DataRow.of("init_inup_", m2.getInit_inup_(), "inup_", m2.getInup_())));
    }

    /**
     * Appends one opening-stock row per part (or per part and warehouse) to cdsTotal. InitStock_
     * comes from StockNum for the start month. When the window check below passes, movements from
     * the month start up to the day before dateFm are added to it.
     */
    private void getStockNum() throws ParseException {
        // 取所有货品库存表数据
        // 起始日期为当前帐期，则取上期期末为期初库存
        String startYM = dateFm.getYearMonth();
        // Stays empty unless the head has CWCode_; then it holds that warehouse code for the
        // StockNum filter.
        String cwCode = "";
        // 同步帐期，如果出现帐务不同步则用月初至截止日前一天得流水算得实时库存
        Datetime initDateEnd = dateFm.inc(Datetime.DateType.Day, -1);
        Datetime initDateBegin = dateFm.toMonthBof();
        // When the initial month lies after the start month, the query month moves to initYM and
        // both window ends become that month's first day.
        if (initYM.compareTo(startYM) > 0) {
            // 查询帐期的期初帐期等于帐套的期初帐期
            startYM = initYM;
            initDateBegin = new Datetime(startYM).toMonthBof();
            initDateEnd = new Datetime(startYM).toMonthBof();
        }
        BuildQuery f = new BuildQuery(this);
        f.dataSet().setMaximum(-1);
        // StockNum rows are limited to this corp and the chosen month.
        f.byField("sn.CorpNo_", getCorpNo());
        f.byField("sn.YM_", startYM);
        // PartCode_, Brand_ and Class1_ match exactly. Desc_ and Spec_ match as LIKE substrings
        // after safeText. Every movement query below repeats the same head filters.
        if (headIn.hasValue("PartCode_"))
            f.byField("PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        // Class2_ is split on commas, so a value of A,B matches either class; Class3_ works the
        // same way.
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        if (headIn.hasValue("CWCode_")) {
            cwCode = headIn.getString("CWCode_");
            f.byField("sn.CWCode_", cwCode);
        }
        // Grouping yields one row per part, or per part and warehouse with isCW. Without isCW,
        // InitStock_ sums every warehouse of the part.
        f.add("select distinct pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,sn.PartCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.CostUP_,pi.Remark_,sn.CWCode_,");
        f.add("sum(sn.InitStock_) as InitStock_");
        f.add("from %s sn ", "StockNum");
        f.add("inner join %s pi on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_", "PartInfo");
        f.setGroup(isCW ? "group by sn.PartCode_,sn.CWCode_" : "group by sn.PartCode_");
        f.setOrder("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery ds = f.openReadonly();

        // 判断是否同步帐期，没同步帐期要加上未合并到库存表的流水
        if (initDateEnd.compareTo(new Datetime(startYM).toMonthBof()) >= 0) {
            // Movement-based stock for the window is fetched with the head's CWCode_ and isCW,
            // then matched row by row.
            DataSet data = StockTools.getPartInitStock(this, initDateBegin, initDateEnd, "",
                    headIn.getString("CWCode_"), isCW);

            while (ds.fetch()) {
                // Matching uses PartCode_ and CWCode_ with isCW, otherwise PartCode_ alone. Parts
                // present only in the window data, with no StockNum row, get no row here.
                boolean local = isCW
                        ? data.locate("PartCode_;CWCode_",
                        new Object[]{ds.getString("PartCode_"), ds.getString("CWCode_")})
                        : data.locate("PartCode_", new Object[]{ds.getString("PartCode_")});
                if (local) {
                    ds.setValue("InitStock_", ds.getDouble("InitStock_") + data.getDouble("InitStock_"));
                }
            }
        }

        // These rows seed cdsTotal. They carry InitStock_ and the part columns, and later methods
        // add movement columns onto them.
        cdsTotal.appendDataSet(ds);
    }

    // 取 TranHAE 中未关联单号的入库数据（Type_=1）
    private void getTranHAE() {

        // Sums TranHAE entries with no TBNo_ and Type_ 1, grouped by part (and warehouse with
        // isCW), into AENum_ and AEAmount_.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // Date bounds are set on AppDate_. A range starting on or after initDate is used as is.
        // One starting earlier but ending on or after initDate runs from initDate to dateTo.
        // Without a start date, the range runs from initDate to today.
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.AppDate_", dateFm, headIn.getFastDate("TBDate_To"));
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.AppDate_", initDate, dateTo);
            }
        } else
            f.byBetween("h.AppDate_", initDate, new FastDate());
        f.byParam("h.TBNo_ is null");
        f.byParam("h.Type_=1");
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        if (headIn.hasValue("CWCode_"))
            f.byField("h.CWCode_", headIn.getString("CWCode_"));
        // Keeps parts with a UserAccredit row for this corp and user whose ObjCode_ is a prefix of
        // pi.ObjType_. For example, ObjCode_ 01 matches ObjType_ 0102.
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,h.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.CostUP_,");
        f.add("pi.Remark_,sum(h.Num_) as AENum_,");
        // The amount here is Num_ times the part's InUP_ with no spare deduction, unlike the
        // document methods, which use OriUP_.
        f.add("sum(h.Num_*pi.InUP_) as AEAmount_,h.CWCode_");
        // Parts with a negative UPControl_ are left out of every movement query.
        f.byParam("pi.UPControl_>=0");
        f.add("from %s h", "TranHAE");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and h.PartCode_=pi.Code_", "PartInfo");

        // With isCW the warehouse joins the grouping, so each part and warehouse pair yields its
        // own row.
        String group = isCW ? ",h.CWCode_" : "";
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,h.PartCode_,pi.Desc_,pi.Spec_" + group);

        MysqlQuery cdsTmp = f.openReadonly();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cwCode = cdsTmp.getString("CWCode_");
            // When a match is found, locate moves cdsTotal onto that row; the add below relies on
            // that position.
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            // A found row accumulates. An unfound part is appended only when AENum_ is non-zero,
            // so zero-sum groups leave no empty rows.
            if (local) {
                cdsTotal.setValue("AENum_", cdsTotal.getDouble("AENum_") + cdsTmp.getDouble("AENum_"));
                cdsTotal.setValue("AEAmount_", cdsTotal.getDouble("AEAmount_") + cdsTmp.getDouble("AEAmount_"));
            } else if (cdsTmp.getDouble("AENum_") != 0) {
                // 新增货品
                cdsTotal.append().copyRecord(cdsTmp.current(),
                        new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_", "Desc_",
                                "Spec_", "Unit_", "AENum_", "AEAmount_", "CostUP_", "Remark_", "CWCode_"});
            }
            // Applies to whichever cdsTotal row is current after the locate or append.
            if (!showOutUP) {
                cdsTotal.setValue("AEAmount_", null);
            }
        }
    }

    // 明细归入总账（TranA2 单据）
    private void getTranA2B(String tb) {
        // Treats AA and AB together as receipts into Num_ and OriAmount_. Any other TranA2 type,
        // here BG, goes into BGNum_ and BGAmount_. Only final lines are counted.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // Same date bounds as getTranHAE, applied to TBDate_; every document method below repeats
        // them.
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        // Passing either AA or AB builds one OR clause for both types, so a single call covers
        // both.
        if (tb.equals(TBType.AA.name()) || tb.equals(TBType.AB.name())) {
            f.byParam(String.format("(h.TB_='%s' or h.TB_='%s')", TBType.AB.name(), TBType.AA.name()));
        } else {
            f.byField("h.TB_", tb);
        }

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        if (headIn.hasValue("CWCode_"))
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Only lines with Final_ true are counted.
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.CostUP_,pi.Remark_,");
        if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
            f.add("sum(B.Num_) as Num_,");
            // The quantity sums Num_, but the amount prices only Num_ minus SpareNum_. Example:
            // Num_ 10, SpareNum_ 2 and OriUP_ 3 give quantity 10 and amount 24.
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OriAmount_");
        } else {
            f.add("sum(B.Num_) as BGNum_,");
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BGAmount_");
        }
        f.add(",B.CWCode_ from %s H", "TranA2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // setOrderText carries the group by clause; the line warehouse is added with isCW.
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_"
                + (isCW ? ",B.CWCode_" : ""));
        MysqlQuery ds = f.openReadonly();
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            // The type check picks which pair of columns receives the sums.
            if (local) {
                if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {

                    cdsTotal.setValue("Num_", cdsTotal.getDouble("Num_") + ds.getDouble("Num_"));
                    cdsTotal.setValue("OriAmount_", cdsTotal.getDouble("OriAmount_") + ds.getDouble("OriAmount_"));

                } else {

                    cdsTotal.setValue("BGNum_", cdsTotal.getDouble("BGNum_") + ds.getDouble("BGNum_"));
                    cdsTotal.setValue("BGAmount_", cdsTotal.getDouble("BGAmount_") + ds.getDouble("BGAmount_"));

                }
            } else {
                // An unfound part is appended only with a non-zero quantity. The new row copies
                // the part columns, the summed pair, CostUP_ and CWCode_.
                if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
                    if (ds.getDouble("Num_") != 0) {
                        // 新增货品
                        cdsTotal.append().copyRecord(ds.current(),
                                new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_", "Desc_",
                                        "Spec_", "Unit_", "Num_", "OriAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                } else {
                    if (ds.getDouble("BGNum_") != 0) {
                        // 新增货品
                        cdsTotal.append().copyRecord(ds.current(),
                                new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_", "Desc_",
                                        "Spec_", "Unit_", "BGNum_", "BGAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                }
            }

            // Hidden inbound prices clear the amount on the current cdsTotal row after each merge,
            // so hidden amounts stay null.
            if (!showInUP) {
                if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
                    cdsTotal.setValue("OriAmount_", null);
                } else {
                    cdsTotal.setValue("BGAmount_", null);
                }
            }
        }
    }

    // 明细归入总账（TranB1 单据）
    private void getTranB1B() {

        // Sums final TranB1 lines into OutNum_ and OutAmount_, with the same filters, grouping and
        // merge rules as getTranA2B.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        if (headIn.hasValue("CWCode_"))
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        // Description, spec and unit are selected from the document lines here, not from the part
        // record.
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        f.add("sum(B.Num_) as OutNum_,");
        f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OutAmount_");
        f.byParam("pi.UPControl_>=0");
        f.add(",B.CWCode_ from %s H ", "TranB1H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB1B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_"
                + (isCW ? ",B.CWCode_" : ""));
        MysqlQuery ds = f.openReadonly();
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            if (local) {
                cdsTotal.setValue("OutNum_", cdsTotal.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                cdsTotal.setValue("OutAmount_", cdsTotal.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
            } else if (ds.getDouble("OutNum_") != 0) {
                // 新增货品
                cdsTotal.append().copyRecord(ds.current(),
                        new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_", "Desc_",
                                "Spec_", "Unit_", "OutNum_", "OutAmount_", "CostUP_", "Remark_", "CWCode_"});
            }
            // The outbound price flag governs these amounts.
            if (!showOutUP) {
                cdsTotal.setValue("OutAmount_", null);
            }
        }

    }

    // 明细归入总账（TranB2 单据，AG、AI 计为退回数量）
    private void getTranB2B(String tb) {

        // AG and AI count as returns into BackNum_ and BackAmount_, which closing stock adds. Any
        // other type, here BE, counts as outbound into OutNum_ and OutAmount_.
        boolean isBack = tb.equals(TBType.AG.name()) || tb.equals(TBType.AI.name());
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else
            f.byBetween("h.TBDate_", initDate, new FastDate());
        // Each call reads one TB_ type only.
        f.byField("h.TB_", tb);

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        if (headIn.hasValue("CWCode_"))
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        if (isBack) {
            f.add("sum(B.Num_) as BackNum_,");
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BackAmount_");
        } else {
            f.add("sum(B.Num_) as OutNum_,");
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OutAmount_");
        }
        f.byParam("pi.UPControl_>=0");
        f.add(",B.CWCode_ from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_"
                + (isCW ? ",B.CWCode_" : ""));
        MysqlQuery ds = f.openReadonly();
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            if (local) {
                // Merges into the back or out pair chosen by isBack.
                if (isBack) {
                    cdsTotal.setValue("BackNum_", cdsTotal.getDouble("BackNum_") + ds.getDouble("BackNum_"));
                    cdsTotal.setValue("BackAmount_", cdsTotal.getDouble("BackAmount_") + ds.getDouble("BackAmount_"));
                } else {
                    cdsTotal.setValue("OutNum_", cdsTotal.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                    cdsTotal.setValue("OutAmount_", cdsTotal.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
                }
            } else {
                // A new row appears only when the chosen quantity is non-zero.
                if (isBack) {
                    if (ds.getDouble("BackNum_") != 0) {
                        // 新增货品
                        cdsTotal.append().copyRecord(ds.current(),
                                new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                        "Desc_",
                                        "Spec_", "Unit_", "BackNum_", "BackAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                } else {
                    if (ds.getDouble("OutNum_") != 0) {
                        // 新增货品
                        cdsTotal.append().copyRecord(ds.current(),
                                new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                        "Desc_", "Spec_", "Unit_", "OutNum_", "OutAmount_", "CostUP_", "Remark_",
                                        "CWCode_"});
                    }
                }
            }
            // Return amounts and outbound amounts both follow the outbound price flag.
            if (!showOutUP) {
                if (isBack) {
                    cdsTotal.setValue("BackAmount_", null);
                } else {
                    cdsTotal.setValue("OutAmount_", null);
                }
            }
        }
    }

    // 明细归入总账（TranB3 单据，含来源仓与目标仓）
    private void getTranB3B() {
        // Sums transfer lines into AHNum_ using their source and target warehouses; no amount
        // column is built.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_",  dateFm, headIn.getFastDate("TBDate_To"));
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        // A warehouse filter keeps transfers whose source or target is that warehouse.
        if (headIn.hasValue("CWCode_")) {
            f.byParam(String.format("(h.SrcWHCode_='%s' or h.TarWHCode_='%s')", safeText(headIn.getString("CWCode_")),
                    safeText(headIn.getString("CWCode_"))));
        }
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        // With a warehouse filter, lines into it count plus and lines out of it count minus.
        // Example: 5 moved from W1 to W2 gives +5 with filter W2 and -5 with filter W1.
        if (headIn.hasValue("CWCode_")) {
            String cwCode = safeText(headIn.getString("CWCode_"));
            f.add("sum(case when h.TarWHCode_='%s' then B.Num_ when h.SrcWHCode_='%s' then -B.Num_ else 0 end) as AHNum_",
                    cwCode, cwCode);
        } else {
            // Without a filter, isCW sums Num_ per source and target pair for the split below.
            // Per-part mode sums 0, so transfers leave per-part stock unchanged.
            f.add("sum(%s) as AHNum_", isCW ? "Num_" : "0");
        }
        f.byParam("pi.UPControl_>=0");
        f.add(",h.TarWHCode_,h.SrcWHCode_ from %s H", "TranB3H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB3B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        // Grouping includes both warehouses when a filter is set or with isCW, so each row
        // describes one source and target pair.
        if (headIn.hasValue("CWCode_")) {
            f.setOrderText(
                    "group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_,h.TarWHCode_,h.SrcWHCode_");
        } else {
            String group = isCW ? ",h.TarWHCode_,h.SrcWHCode_" : "";
            f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + group);
        }
        DataSet ds = f.openReadonly();

        // 按来源仓与目标仓拆分为各仓别的数量
        if (isCW) {
            // Each grouped row is split into a target row and a source row, with CWCode_ set to
            // that warehouse, so locate can match per-warehouse totals.
            String cwCode = headIn.getString("CWCode_");
            DataSet data = new DataSet();
            ds.first();
            while (ds.fetch()) {
                // Without a head warehouse, the target row takes the absolute AHNum_ and the
                // source row takes its negation. Example: 5 moved from W1 to W2 gives W2 +5 and W1
                // -5.
                boolean empCw = Utils.isEmpty(cwCode);
                // With a head warehouse, only the side equal to it is copied, keeping the signed
                // sum from the query.
                if (empCw || cwCode.equals(ds.getString("TarWHCode_"))) {
                    data.append().copyRecord(ds.current());
                    data.setValue("CWCode_", ds.getString("TarWHCode_"));
                    data.setValue("AHNum_", empCw ? Math.abs(ds.getDouble("AHNum_")) : ds.getDouble("AHNum_"));
                }
                if (empCw || cwCode.equals(ds.getString("SrcWHCode_"))) {
                    data.append().copyRecord(ds.current());
                    data.setValue("CWCode_", ds.getString("SrcWHCode_"));
                    data.setValue("AHNum_", empCw ? ds.getDouble("AHNum_") * -1 : ds.getDouble("AHNum_"));
                }
            }
            // From here ds is the split set. In per-part mode the grouped query rows are used
            // directly and merged by PartCode_.
            ds = data;
        }
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            // Found rows add AHNum_; new rows appear only when AHNum_ is non-zero.
            if (local) {
                cdsTotal.setValue("AHNum_", cdsTotal.getDouble("AHNum_") + ds.getDouble("AHNum_"));
            } else {
                if (ds.getDouble("AHNum_") != 0) {
                    // 新增货品
                    cdsTotal.append().copyRecord(ds.current(),
                            new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_", "Desc_",
                                    "Spec_", "Unit_", "AHNum_", "CostUP_", "Remark_", "CWCode_"});
                }
            }
        }
    }

    // 明细归入总账（TranC2 单据）
    private void getTranC2B(String tb) throws TBNotSupportException {
        // Sums final TranC2 lines of one type into the column pair that type maps to. Types
        // outside the switch raise TBNotSupportException before any query runs.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", tb);

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        // The warehouse filter here is an exact match on the line's CWCode_.
        if (headIn.hasValue("CWCode_"))
            f.byField("b.CWCode_", headIn.getString("CWCode_"));
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        // The same tbType drives the select, merge and append switches, so a new type must be
        // added to all three.
        final TBType tbType = TBType.of(tb);
        switch (tbType) {
            case BR:
                f.add("sum(B.Num_) as BRNum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BRAmount_");
                break;
            case AE:
                f.add("sum(B.Num_) as AENum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as AEAmount_");
                break;
            case AD:
            case AO:
                f.add("sum(B.Num_) as Num_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OriAmount_");
                break;
            case BO:
                f.add("sum(B.Num_) as OutNum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OutAmount_");
                break;
            case BA:
            case BI:
                f.add("sum(B.Num_) as BANum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BAAmount_");
                break;
            // AM is summed with reversed sign into BANum_, so adding it raises closing stock.
            // Example: AM lines of 4 at OriUP_ 2 with no spare give BANum_ -4 and BAAmount_ -8.
            case AM:
                // 数量取负值计入 BANum_
                f.add("sum(-B.Num_) as BANum_,");
                f.add("sum((-B.Num_+B.SpareNum_)*B.OriUP_) as BAAmount_");
                break;
            default:
                throw new TBNotSupportException(tb);
        }
        f.add(",B.CWCode_ from %s H", "TranC2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        String group = isCW ? ",B.CWCode_" : "";
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + group);
        MysqlQuery ds = f.openReadonly();
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            // Found rows add the type's pair; the cases mirror the select switch.
            if (local) {
                switch (tbType) {
                    case BR:
                        cdsTotal.setValue("BRNum_", cdsTotal.getDouble("BRNum_") + ds.getDouble("BRNum_"));
                        cdsTotal.setValue("BRAmount_", cdsTotal.getDouble("BRAmount_") + ds.getDouble("BRAmount_"));
                        break;
                    case AE:
                        cdsTotal.setValue("AENum_", cdsTotal.getDouble("AENum_") + ds.getDouble("AENum_"));
                        cdsTotal.setValue("AEAmount_", cdsTotal.getDouble("AEAmount_") + ds.getDouble("AEAmount_"));
                        break;
                    case AD:
                    case AO:
                        cdsTotal.setValue("Num_", cdsTotal.getDouble("Num_") + ds.getDouble("Num_"));
                        cdsTotal.setValue("OriAmount_", cdsTotal.getDouble("OriAmount_") + ds.getDouble("OriAmount_"));
                        break;
                    case BO:
                        cdsTotal.setValue("OutNum_", cdsTotal.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                        cdsTotal.setValue("OutAmount_", cdsTotal.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
                        break;
                    case BA:
                    case BI:
                    case AM:
                        cdsTotal.setValue("BANum_", cdsTotal.getDouble("BANum_") + ds.getDouble("BANum_"));
                        cdsTotal.setValue("BAAmount_", cdsTotal.getDouble("BAAmount_") + ds.getDouble("BAAmount_"));
                        break;
                    default:
                        throw new TBNotSupportException(tb);
                }
            } else {
                // Unfound parts are appended only when the type's quantity is non-zero.
                switch (tbType) {
                    case BR:
                        if (ds.getDouble("BRNum_") != 0) {
                            // 新增货品
                            cdsTotal.append().copyRecord(ds.current(),
                                    new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                            "Desc_", "Spec_", "Unit_", "BRNum_", "BRAmount_", "CostUP_", "Remark_",
                                            "CWCode_"});
                        }
                        break;
                    case AE:
                        if (ds.getDouble("AENum_") != 0) {
                            // 新增货品
                            cdsTotal.append().copyRecord(ds.current(),
                                    new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                            "Desc_", "Spec_", "Unit_", "AENum_", "AEAmount_", "CostUP_", "Remark_",
                                            "CWCode_"});
                        }
                        break;
                    case AD:
                    case AO:
                        if (ds.getDouble("Num_") != 0) {
                            // 新增货品
                            cdsTotal.append().copyRecord(ds.current(),
                                    new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                            "Desc_", "Spec_", "Unit_", "Num_", "OriAmount_", "CostUP_", "Remark_",
                                            "CWCode_"});
                        }
                        break;
                    case BO:
                        if (ds.getDouble("OutNum_") != 0) {
                            // 新增货品
                            cdsTotal.append().copyRecord(ds.current(),
                                    new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                            "Desc_", "Spec_", "Unit_", "OutNum_", "OutAmount_", "CostUP_", "Remark_",
                                            "CWCode_"});
                        }
                        break;
                    case BA:
                    case BI:
                    case AM:
                        if (ds.getDouble("BANum_") != 0) {
                            // 新增货品
                            cdsTotal.append().copyRecord(ds.current(),
                                    new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                            "Desc_", "Spec_", "Unit_", "BANum_", "BAAmount_", "CostUP_", "Remark_",
                                            "CWCode_"});
                        }
                        break;
                    default:
                        throw new TBNotSupportException(tb);
                }
            }
            // The inbound flag clears OriAmount_ for AD and AO, OutAmount_ for BO and BAAmount_
            // for BI. Other types keep their amounts at this step.
            if (!showInUP) {
                if (tb.equals(TBType.AD.name()) || tb.equals(TBType.AO.name())) {
                    cdsTotal.setValue("OriAmount_", null);
                } else if (tb.equals(TBType.BO.name())) {
                    cdsTotal.setValue("OutAmount_", null);
                } else if (tb.equals(TBType.BI.name())) {
                    cdsTotal.setValue("BAAmount_", null);
                }
            }
            // The outbound flag clears the pair's amount for BR, AE, BA and AM; any other type
            // passes the switch unchanged.
            if (!showOutUP) {
                switch (tbType) {
                    case BR:
                        cdsTotal.setValue("BRAmount_", null);
                        break;
                    case AE:
                        cdsTotal.setValue("AEAmount_", null);
                        break;
                    case BA:
                    case AM:
                        cdsTotal.setValue("BAAmount_", null);
                        break;
                }
            }
        }
    }

    // 明细归入总账（TranD2 单据，含出库仓 WHCode0_ 与入库仓 WHCode1_）
    private void getTranD2B() {
        // Sums final TranD2 lines and merges the net into ALNum_ and ALOriAmount_. Type_ 1 marks a
        // line into WHCode1_; other lines leave WHCode0_.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        // A warehouse filter keeps documents whose out or in warehouse is that code.
        if (headIn.hasValue("CWCode_"))
            f.byParam(String.format("(h.WHCode0_='%s' or h.WHCode1_='%s')", safeText(headIn.getString("CWCode_")),
                    safeText(headIn.getString("CWCode_"))));
        if (enableUserAccredit) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");
        f.add("select B.PartCode_, B.Desc_, B.Spec_,B.Unit_,h.WHCode1_,h.WHCode0_,");
        // With a filter, inbound sums count Type_ 1 lines into that warehouse, and outbound sums
        // count Type_ 0 lines out of it. Amounts here are Num_ times OriUP_ with no spare
        // deduction.
        if (headIn.hasValue("CWCode_")) {
            String cwCode = safeText(headIn.getString("CWCode_"));
            f.add("sum(case when h.WHCode1_='%s' and B.Type_=1 then B.Num_ else 0 end) as Num_,", cwCode);
            f.add("sum(case when h.WHCode1_='%s' and B.Type_=1 then B.Num_*B.OriUP_ else 0 end) as OriAmount_,",
                    cwCode);
            f.add("sum(case when h.WHCode0_='%s' and B.Type_=0 then B.Num_ else 0 end) as OutNum_,", cwCode);
            f.add("sum(case when h.WHCode0_='%s' and B.Type_=0 then B.Num_*B.OriUP_ else 0 end) as OutAmount_,",
                    cwCode);
        } else {
            // Without a filter, Type_ 1 lines are inbound and every other Type_ value is outbound.
            f.add("sum(case when B.Type_=1 then B.Num_ else 0 end) as Num_,");
            f.add("sum(case when B.Type_=1 then B.Num_*B.OriUP_ else 0 end) as OriAmount_,");
            f.add("sum(case when B.Type_<>1 then B.Num_ else 0 end) as OutNum_,");
            f.add("sum(case when B.Type_<>1 then B.Num_*B.OriUP_ else 0 end) as OutAmount_,");
        }
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.CostUP_,pi.Remark_,b.Type_");
        f.add("from %s H", "TranD2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranD2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        // Both warehouses join the grouping when a filter is set or with isCW, so each row covers
        // one out and in pair.
        if (headIn.hasValue("CWCode_")) {
            f.setOrderText(
                    "group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_,h.WHCode1_,h.WHCode0_");
        } else {
            String group = isCW ? ",h.WHCode1_,h.WHCode0_" : "";
            f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + group);
        }
        DataSet ds = f.openReadonly();
        // 将Ds两个仓变成一个仓，才好进行累加
        if (isCW) {
            DataSet data = new DataSet();
            ds.first();
            while (ds.fetch()) {
                // Each row is copied whole, keeping both Num_ and OutNum_; only CWCode_ is added,
                // so the merge below still sees both directions.
                data.append().copyRecord(ds.current());
                // The boolean read of Type_ picks WHCode1_ when it is true and WHCode0_ otherwise.
                data.setValue("CWCode_", ds.getBoolean("Type_") ? ds.getString("WHCode1_") : ds.getString("WHCode0_"));
            }
            ds = data;
        }

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode)
                    : cdsTotal.locate("PartCode_", partCode);
            if (local) {
                // With a filter, inbound adds when the filter equals WHCode1_ and outbound
                // subtracts when it equals WHCode0_. Both apply when a document's two warehouses
                // are the same.
                if (headIn.hasValue("CWCode_")) {
                    if (headIn.getString("CWCode_").equals(ds.getString("WHCode1_"))) {
                        // 如果是入库仓，则累计入库数量
                        cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") + ds.getDouble("Num_"));
                        cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") + ds.getDouble("OriAmount_"));
                    }
                    if (headIn.getString("CWCode_").equals(ds.getString("WHCode0_"))) {
                        // 如果是出库仓，则累计出库数量
                        cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") - ds.getDouble("OutNum_"));
                        cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") - ds.getDouble("OutAmount_"));
                    }
                } else {
                    // Without a filter the net is added. Example: Num_ 8 and OutNum_ 3 raise
                    // ALNum_ by 5.
                    cdsTotal.setValue("ALNum_",
                            cdsTotal.getDouble("ALNum_") + ds.getDouble("Num_") - ds.getDouble("OutNum_"));
                    cdsTotal.setValue("ALOriAmount_",
                            cdsTotal.getDouble("ALOriAmount_") + ds.getDouble("OriAmount_") - ds.getDouble("OutAmount_"));
                }
            } else {
                if (headIn.hasValue("CWCode_")) {
                    // With isCW both codes read the split CWCode_, so the row matches the filter
                    // through whichever side was chosen.
                    String whCode1 = isCW ? ds.getString("CWCode_") : ds.getString("WHCode1_");
                    String whCode0 = isCW ? ds.getString("CWCode_") : ds.getString("WHCode0_");
                    // A new row starting on the inbound side takes Num_, then subtracts OutNum_
                    // when the out warehouse also equals the filter.
                    if (headIn.getString("CWCode_").equals(whCode1)) {
                        if (ds.getDouble("Num_") != 0) {
                            // 新增货品
                            cdsTotal.append()
                                    .copyRecord(ds.current(),
                                            new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_",
                                                    "PartCode_", "Desc_", "Spec_", "Unit_", "Remark_"});
                            cdsTotal.setValue("ALNum_", ds.getDouble("Num_"));
                            cdsTotal.setValue("ALOriAmount_", ds.getDouble("OriAmount_"));
                            if (headIn.getString("CWCode_").equals(ds.getString("WHCode0_"))) {
                                cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") - ds.getDouble("OutNum_"));
                                cdsTotal.setValue("ALOriAmount_",
                                        cdsTotal.getDouble("ALOriAmount_") - ds.getDouble("OutAmount_"));
                            }
                        }
                    } else if (headIn.getString("CWCode_").equals(whCode0)) {
                        // A new row starting on the outbound side takes minus OutNum_, then adds
                        // Num_ back when WHCode0_ equals the filter.
                        if (ds.getDouble("OutNum_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(),
                                    new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                            "Desc_", "Spec_", "Unit_", "CostUP_", "Remark_"});
                            cdsTotal.setValue("ALNum_", -ds.getDouble("OutNum_"));
                            cdsTotal.setValue("ALOriAmount_", -ds.getDouble("OutAmount_"));

                            if (headIn.getString("CWCode_").equals(ds.getString("WHCode0_"))) {
                                cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") + ds.getDouble("Num_"));
                                cdsTotal.setValue("ALOriAmount_",
                                        cdsTotal.getDouble("ALOriAmount_") + ds.getDouble("OriAmount_"));
                            }
                        }
                    }
                } else {
                    // Without a filter, a new row is added when either direction is non-zero, and
                    // it holds the net.
                    if (ds.getDouble("Num_") != 0 || ds.getDouble("OutNum_") != 0) {
                        // 新增货品
                        cdsTotal.append()
                                .copyRecord(ds.current(),
                                        new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_",
                                                "PartCode_",
                                                "Desc_", "Spec_", "Unit_", "CostUP_", "Remark_"});
                        cdsTotal.setValue("ALNum_", ds.getDouble("Num_") - ds.getDouble("OutNum_"));
                        cdsTotal.setValue("ALOriAmount_", ds.getDouble("OriAmount_") - ds.getDouble("OutAmount_"));
                    }
                }
            }
            // These amounts are cleared when either price side is hidden.
            if (!showInUP || !showOutUP) {
                cdsTotal.setValue("ALOriAmount_", null);
            }
        }
    }
}
