/*
 * Builds one stock-movement detail report for the current corp. First, execute checks the date
 * range in dataIn's head row. It then runs one query for each ticked document-type box and appends
 * the matching lines to dataOut. Every search method applies similar filters and renames its
 * columns onto a shared set such as SupCode_, Num_/OutNum_ and OriAmount_/OutAmount_. The three
 * copy loops share FRecordCount and FMaxRecord, so the row cap covers the whole report rather than
 * each type. clearInUP and clearOutUP zero prices only on the rows appended since FCopyStart, so
 * each must run right after the copyToDataOut it belongs to. Last, execute fills OldBarcode_ from
 * part records and sorts the rows.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.SegmentQuery;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.Optional;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.PdmTools;

/**
 * Works under an owning CustomService whose context the constructor takes over. The record counter
 * and the copy mark are fields that are never reset, so a second execute on the same instance
 * would start from the first run's count.
 */
@LastModified(main = "王五", name = "王五", date = "2024-02-04")
public class SearchTranDetail extends CustomService {
    /**
     * Rows counted so far across every search method. It is incremented before a row is kept or
     * skipped, so rows dropped for an empty SalesCode_ still use up the cap. Once it passes
     * FMaxRecord, every later loop returns on its first row, even though that search still runs
     * its query.
     */
    private int FRecordCount = 0;
    /**
     * Report-wide row cap: 100 unless MaxRecord_ is given. A negative value turns the Java-side
     * check off. Example: MaxRecord_ 150 with 100 BC lines and 80 AB lines keeps all 100 BC lines,
     * because BC runs first, and then the first 50 AB lines.
     */
    private int FMaxRecord = 100;
    // Row count of dataOut() when the latest copyToDataOut call began
    private int FCopyStart = 0;

    /**
     * Built from the corp's initial accounting year-month. execute rejects any report date before
     * it, and each search uses it as the lowest date it will query.
     */
    private final Datetime initDate; // 期初
    /**
     * Head row of dataIn, read once at construction; every checkbox and filter below comes from
     * it.
     */
    private final DataRow headIn;
    /**
     * The Variant handed to HideHistory.isHideHistoryData. Its int value is later read as how many
     * days back rows stay visible when hideHistoryData is set.
     */
    private final Variant ADay;
    private final boolean hideHistoryData;
    /**
     * When set, every query adds an exists test on UserAccredit, so the user sees only parts whose
     * ObjType_ starts with one of their granted ObjCode_ values.
     */
    private final boolean enableUserAccredit;
    /**
     * Corp code cached once. Every query filters its header table and joined lookup tables on it.
     */
    private final String corpNo;

    public SearchTranDetail(CustomService owner) {
        super();
        // Takes over the owner's context; the lines below read dataIn() and corp options through
        // this service, so init has to come first.
        super.init(owner, true);
        this.ADay = new Variant();
        // Corp option giving the opening year-month, turned into the Datetime used as the opening
        // boundary.
        String initYM = AccInitYearMonth.getYearMonth(this);
        initDate = new Datetime(initYM);
        this.headIn = dataIn().head();
        this.hideHistoryData = HideHistory.isHideHistoryData(this, ADay);
        this.enableUserAccredit = PdmTools.enableUserAccredit(this);
        this.corpNo = getCorpNo();
    }

    /**
     * Returns false with a message in dataOut when either date is missing or before initDate, or
     * when no search text is given and the range exceeds 365 days. Otherwise it runs the searches
     * in a fixed order and returns true. That order matters because the shared row cap fills up
     * with the earliest types first.
     */
    public boolean execute() throws ServiceExecuteException, DataValidateException {
        // 单价用户组权限
        ReportOptions app = new ReportOptions(this);
        // Anything other than upHide counts as visible. When hidden, the clear methods zero
        // OriUP_, the amount column and SpareAmount_ on the appended rows. Inbound types pass
        // showInUP and outbound types pass showOutUP.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        boolean showOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;

        if (!headIn.hasValue("TBDate_From")) {
            dataOut().setMessage(Lang.as("起始时间不允许为空"));
            return false;
        }
        if (!headIn.hasValue("TBDate_To")) {
            dataOut().setMessage(Lang.as("截止时间不允许为空"));
            return false;
        }
        // A start one day before initDate is rejected here, while a start equal to initDate
        // passes.
        if (headIn.getFastDate("TBDate_From").compareTo(initDate) < 0) {
            dataOut().setMessage(String.format(Lang.as("起始时间%s小于期初开账时间%s，请重新选择起始时间！"), headIn.getFastDate("TBDate_From"), initDate));
            return false;
        }
        if (headIn.getFastDate("TBDate_To").compareTo(initDate) < 0) {
            dataOut().setMessage(String.format(Lang.as("截止时间%s小于期初开账时间%s，请重新选择截止时间！"), headIn.getFastDate("TBDate_To"), initDate));
            return false;
        }

        // 未输入查询条件时限制查询时间范围
        String searchText = headIn.getString("SearchText_");
        if (Utils.isEmpty(searchText)) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // Range check applies only without search text: a 366-day span fails, while exactly
            // 365 days passes.
            if(dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365) {
               dataOut().setMessage(Lang.as("时间查询范围不允许超过1年"));
               return false;
            }
        }

        SegmentQuery segment = Application.getBean(SegmentQuery.class);
        // Registers the TBDate_From/TBDate_To pair with the SegmentQuery bean before any query
        // runs.
        segment.init(this).enable("TBDate_From", "TBDate_To", 7);

        if (headIn.hasValue("MaxRecord_")) {
            // Replaces the default Java-side cap. Each search separately reads MaxRecord_ again
            // for its query limit.
            FMaxRecord = headIn.getInt("MaxRecord_");
        }

        // Each block below appends to dataOut in turn. Earlier blocks fill the shared cap first,
        // and each clear pass reaches only its own block's rows.
        if (headIn.getBoolean("chkBC")) {
            search_tranb1b(showOutUP);
        }

        if (headIn.getBoolean("chkAH")) {
        	search_tranb3b();
        }

        if (headIn.getBoolean("chkAL")) {
        	search_trand2b(showInUP, showOutUP);
        }

        // 盘点调整明细
        if (headIn.getBoolean("chkAE")) {
            // chkAE starts two searches: this one for stock-count adjustment lines, and
            // search_tranc2b for AE documents further down.
            search_tranhae();
        }

        if (headIn.getBoolean("chkAB")) {
            // Both AB and AA documents go through the same method when chkAB is ticked, one query
            // each.
            search_trana2b(TBType.AB.name(), showInUP);
            search_trana2b(TBType.AA.name(), showInUP);
        }

        if (headIn.getBoolean("chkBG")) {
        	search_trana2b(TBType.BG.name(), showInUP);
        }

        if (headIn.getBoolean("chkAD")) {
        	 search_tranc2b(TBType.AD.name(), showInUP);
        }

        if (headIn.getBoolean("chkBA")) {
        	search_tranc2b(TBType.BA.name(), showOutUP);
        }

        if (headIn.getBoolean("chkAM")) {
        	search_tranc2b(TBType.AM.name(), showOutUP);
        }

        if (headIn.getBoolean("chkBR")) {
        	search_tranc2b(TBType.BR.name(), showOutUP);
        }

        if (headIn.getBoolean("chkAE")) {
        	search_tranc2b(TBType.AE.name(), showInUP);
        }

        if (headIn.getBoolean("chkAO")) {
        	search_tranc2b(TBType.AO.name(), showInUP);
        }

        if (headIn.getBoolean("chkBO")) {
        	search_tranc2b(TBType.BO.name(), showInUP);
        }

        if (headIn.getBoolean("chkBI")) {
        	search_tranc2b(TBType.BI.name(), showInUP);
        }

        if (headIn.getBoolean("chkBE")) {
        	search_tranb2b(TBType.BE.name(), showOutUP);
        }

        if (headIn.getBoolean("chkAG")) {
        	search_tranb2b(TBType.AG.name(), showOutUP);
        }

        if (headIn.getBoolean("chkAI")) {
        	search_tranb2b(TBType.AI.name(), showOutUP);
        }

        // 把OldBarcode_加上去
        BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        // Runs after every search: each row's PartCode_ is looked up through one batch cache, and
        // rows whose part is not found are left as they are.
        dataOut().forEach(item -> findBatch.get(item.getString("PartCode_"))
                .ifPresent(p -> item.setValue("OldBarcode_", p.getOldBarcode_())));
        // Sorting comes last so rows of different types interleave by date and number. The clear
        // methods work on append order, which is why they all run before this.
        dataOut().setSort("TBDate_", "TBNo_", "It_", "PartCode_");
        return true;
    }

    /**
     * 采购明细
     * 
     * @param tb TBType
     * 
     */
    private void search_trana2b(String tb, boolean showInUP) throws DataValidateException {
        // Both boxes are read again here because AB, AA and BG share this method; the pair decides
        // the extra TB_ condition added further down.
        boolean chkAB = headIn.getBoolean("chkAB");
        boolean chkBG = headIn.getBoolean("chkBG");
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            // Date window rules: if From is on or after initDate, the window is From..To. If From
            // is before initDate and To is on or after it, the window is initDate..To. If both are
            // before initDate, no date filter is added. With no From, the window is
            // initDate..today. Example: initDate day 10, From day 5, To day 20 gives days 10..20.
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", tb);
        f.byField("h.Final_", headIn.getBoolean("Final_"));
        // Drops document headers whose Status_ is -1 or lower.
        f.byParam("h.Status_ > -1");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            // When the text contains a space, each space becomes a LIKE wildcard over Desc_ joined
            // to Spec_. Example: "bolt M8" gives like '%bolt%M8%', so the words must appear in
            // that order across name and spec. Otherwise byLink matches the single word against
            // each listed column.
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(B.Desc_,B.Spec_) like '%%%s%%'", Utils.replace(sqlText(searchText), " ", "%")));
            } else {
                f.byLink(
                        new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "B.Desc_",
                                "B.Spec_", "B.Remark_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_" },
                        searchText);
            }
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            // sqlText escapes the input because it is pasted inside a quoted LIKE literal.
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            // A comma list becomes a value set: "A,B" passes two values to byRange.
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // Limit on rows the query returns, 100 by default. This is separate from FMaxRecord,
            // which caps the combined report.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }
        // 指定币种
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        // 采购进货明细和(寄存）退货明细都勾情况下不进行二次过滤
        if (chkAB && chkBG) {
        } else if (chkAB) { // 采购进货明细
            // With only chkAB set, BG headers are excluded on top of the TB_ filter; with neither
            // box set, the method returns before running any query.
            f.byParam("h.TB_<>'BG'");
        } else if (chkBG) { // (寄存）退货明细
            f.byParam("h.TB_='BG'");
        } else {
            return;
        }

        // 历史数据隐藏服务及界面
        if (hideHistoryData)
           f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));

        if (headIn.hasValue("SearchText2_")) {
           // Second search box matches supplier fields or the document number.
           f.byLink(new String[] { "s.Code_", "s.PYCode_", "s.ShortName_", "s.Name_", "s.Contact_", "s.Tel1_",
                 "H.TBNo_" }, headIn.getString("SearchText2_"));
        }
        // 指定仓库
        if (headIn.hasValue("CWCode_")) {
        	f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }
        // 必须按用户授权控制(产品类别)
        if (enableUserAccredit)
        	f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));

        // Supplier code and names land in SupCode_, ShortName_ and Name_, the shared columns every
        // search fills.
        f.add("select H.TB_, H.SupCode_,s.ShortName_,s.Name_,H.TBNo_,H.TBDate_,H.ManageNo_,B.It_,H.Remark_,B.Remark_ as RemarkB,B.PurNo_,B.PurIt_,");
        f.add("B.PartCode_,B.Desc_,B.Spec_,pi.Unit_,B.SpareNum_,B.OriUP_,pi.PartType_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.EnDesc_,pi.EnSpec_,");
        f.add("(B.SpareNum_*B.OriUP_) as SpareAmount_,B.CWCode_,H.RDCode_,pi.Brand_,h.Currency_,");
        // BG lines come out negative: Num_ 5 on a BG becomes -5, and OriAmount_ does too. OriUP_
        // and SpareAmount_ keep their stored sign.
        f.add("(case when H.TB_='BG' then -1 else 1 end)*Num_ as Num_,");
        f.add("(case when H.TB_='BG' then -1 else 1 end)*OriAmount_ as OriAmount_,h.UpdateDate_ ");
        f.add("from %s H ", "TranA2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranA2B");
        // Inner join: a line whose SupCode_ has no supinfo record in this corp is left out.
        f.add("inner join %s s on s.CorpNo_='%s' and H.CorpNo_=s.CorpNo_ and s.Code_=H.SupCode_ ", "supinfo", corpNo);
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        MysqlQuery cdsTmp = f.openReadonly();
        // Passing whether SalesCode_ was requested makes copyToDataOut skip rows whose SalesCode_
        // is empty.
        copyToDataOut(cdsTmp, headIn.hasValue("SalesCode_"));
        // Reaches only the rows the copy just above appended, because copyToDataOut reset
        // FCopyStart.
        clearInUP(showInUP);
    }

    /**
     * Lists BC lines from TranB1H/TranB1B joined to cusinfo. Their quantity and amount go to
     * OutNum_ and OutAmount_ with their stored sign, and the customer code goes to SupCode_.
     */
    private void search_tranb1b(boolean showOutUP) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", TBType.BC.name());
        f.byField("h.Final_", headIn.getBoolean("Final_"));
        f.byParam("h.Status_ > -1");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(B.Desc_,B.Spec_) like '%%%s%%'", Utils.replace(sqlText(searchText), " ", "%")));
            } else {
                // The single-word search here also matches the header's customer code and the
                // customer's short name.
                f.byLink(
                        new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "B.Desc_",
                                "B.Spec_", "B.Remark_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_", "h.CusCode_",
                                "s.ShortName_" },
                        searchText);
            }
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            // Filters BC headers on SalesCode_ in SQL; copyToDataOut then also skips rows with an
            // empty SalesCode_.
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        // 产品类别1-3
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }

        // 历史数据隐藏服务及界面
        if(hideHistoryData) 
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
		
        if (headIn.hasValue("SearchText2_")) {
            // Second search box matches customer contact fields or the document number.
            f.byLink(new String[] { "s.Code_", "s.PYCode_", "s.ERPCode_", "s.ShortName_", "s.Contact_", "s.Tel1_",
                    "s.Mobile_", "s.Address_", "H.TBNo_" }, headIn.getString("SearchText2_"));
        }
        // 指定仓库
        if (headIn.hasValue("CWCode_")) {
        	f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }
        // 必须按用户授权控制(产品类别)
        if (enableUserAccredit)
        	f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));

        f.add("select H.TB_,H.CusCode_ as SupCode_,s.ShortName_,s.Name_,H.TBNo_,H.TBDate_,B.It_,H.SalesCode_,H.Remark_,");
        f.add("B.PartCode_,B.Desc_,B.Spec_,pi.Unit_,B.OriUP_,pi.PartType_,B.OrdNo_,pi.Class1_,pi.Class2_,pi.Class3_,");
        // The line's own ManageNo_ wins when non-empty; otherwise the header's is used. Example:
        // line "" and header "M1" gives "M1".
        f.add("(case when ifnull(B.ManageNo_,'')<>'' then B.ManageNo_ else H.ManageNo_ end) as ManageNo_,s.CusType_,");
        f.add("B.Remark_ as RemarkB,B.Num_ as OutNum_,B.SpareNum_,(B.SpareNum_*B.OriUP_) as SpareAmount_,B.CostUP_,");
        f.add("B.OriAmount_ as OutAmount_,B.CWCode_,pi.InUP_,pi.EnDesc_,pi.EnSpec_,H.UpdateDate_,H.RDCode_,pi.Brand_");
        f.add(",h.Currency_");
        // 订单出货日期和逾期天数
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            f.add(",ob.OutDate_,datediff(H.TBDate_,oh.TBDate_) as OverdueDays_");
        }
        f.add("from %s H ", "TranB1H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB1B");
        f.add("inner join %s s on s.CorpNo_='%s' and H.CorpNo_=s.CorpNo_ and s.Code_=H.CusCode_ ", "cusinfo",
                corpNo);
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // 订单出货日期和逾期天数
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            // Left joins keep BC lines that have no order line; for them OutDate_ and OverdueDays_
            // come back null.
            f.add("left join %s ob on B.CorpNo_=ob.CorpNo_ and B.OrdNo_=ob.TBNo_ and B.OrdIt_=ob.It_", "OrdB");
            f.add("left join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        }
        MysqlQuery cdsTmp = f.openReadonly();
        copyToDataOut(cdsTmp, headIn.hasValue("SalesCode_"));
        // BC rows carry OutAmount_, so the outbound clear applies.
        clearOutUP(showOutUP);
    }

    /**
     * 出货 || 退货明细
     * 
     * @param tb TBType
     * 
     */
    private void search_tranb2b(String tb, boolean showOutUP) throws DataValidateException {
        // Lists TranB2H/TranB2B lines for the given type, with quantity and amount in
        // OutNum_/OutAmount_ and the customer or card code in SupCode_.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", tb);
        f.byField("h.Final_", headIn.getBoolean("Final_"));
        f.byParam("h.Status_ > -1");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(B.Desc_,B.Spec_) like '%%%s%%'", Utils.replace(sqlText(searchText), " ", "%")));
            } else {
                f.byLink(
                        new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "B.Desc_",
                                "B.Spec_", "B.Remark_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_" },
                        searchText);
            }
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            // Filters on the header's SalesCode_, which the select also returns for the copy
            // loop's skip check.
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        // 产品类别1-3
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }

        // 历史数据隐藏服务及界面
        if (hideHistoryData) 
           f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));

		// The searched columns differ because s is cusinfo for AG and vipcard for the other types.
		if (headIn.hasValue("SearchText2_")) {
			// 退货按客户资料查找，其余按会员卡查找
			if (tb.equals(TBType.AG.name())) {
				f.byLink(new String[] { "s.Code_", "s.PYCode_", "s.ERPCode_", "s.ShortName_", "s.Tel1_",
						"s.Mobile_", "s.Address_", "H.TBNo_" },
						headIn.getString("SearchText2_"));
			} else {
                f.byLink(new String[] { "s.Code_", "s.PYCode_", "s.Name_", "s.Tel1_", "s.Phone_", "s.Address_",
                        "H.TBNo_" }, headIn.getString("SearchText2_"));
			}
		}
		// 指定仓库
		if (headIn.hasValue("CWCode_")) {
			f.byField("B.CWCode_", headIn.getString("CWCode_"));
		}
		// 必须按用户授权控制(产品类别)
		if (enableUserAccredit)
			f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));

        f.add("select H.TB_, H.CusCode_ as SupCode_,H.ManageNo_,H.TBNo_,H.TBDate_,B.It_,h.SalesCode_,H.Remark_,B.CWCode_,");
        // AG rows take ShortName_ and CusType_ from cusinfo; vipcard rows reuse Name_ as
        // ShortName_.
        if (tb.equals(TBType.AG.name())) {
            f.add("s.ShortName_,s.Name_,s.CusType_,");
		} else {
            f.add("s.Name_ as ShortName_,s.Name_,");
		}
		f.add("B.PartCode_,B.Desc_,B.Spec_,pi.Unit_,B.OriUP_,pi.PartType_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,B.Remark_ as RemarkB,");
		f.add("(B.SpareNum_*B.OriUP_) as SpareAmount_,pi.EnDesc_,pi.EnSpec_,pi.Brand_,B.CostUP_,h.Currency_,");
		// AG and AI lines come out negative: Num_ 2 gives OutNum_ -2, and the same applies to
		// OutAmount_.
		f.add("(case when H.TB_ in ('AG', 'AI') then -1 else 1 end)*Num_ as OutNum_,H.RDCode_,");
        f.add("(case when H.TB_ in ('AG', 'AI') then -1 else 1 end)*OriAmount_ as OutAmount_,h.UpdateDate_");
		f.add("from %s H ", "TranB2H");
		f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
		// AG joins on the header's CusCode_ and other types on CardNo_. The inner join drops a
		// line with no matching record.
		if (tb.equals(TBType.AG.name())) {
			f.add("inner join %s s on s.CorpNo_='%s' and H.CorpNo_=s.CorpNo_ and s.Code_=H.CusCode_ ", "cusinfo",
					corpNo);
		} else {
			f.add("inner join %s s on s.CorpNo_='%s' and H.CorpNo_=s.CorpNo_ and s.Code_=H.CardNo_ ", "vipcard",
					corpNo);
		}
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

		MysqlQuery cdsTmp = f.openReadonly();
		copyToDataOut(cdsTmp, headIn.hasValue("SalesCode_"));
		clearOutUP(showOutUP);
    }

    /**
     * 报损单明细，按调出仓与调入仓分别列出
     */
    private void search_tranb3b() {
        // Lists AH transfer lines. Each line joins stockcwlist once for each matching warehouse,
        // giving one row for the source side and one for the target side.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", TBType.AH.name());
        f.byField("h.Final_", headIn.getBoolean("Final_"));
        f.byParam("h.Status_ > -1");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            // Same space-split search as elsewhere; the single-word search here also covers the
            // line's ManageNo_.
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(B.Desc_,B.Spec_) like '%%%s%%'", Utils.replace(sqlText(searchText), " ", "%")));
            } else {
                f.byLink(
                        new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "B.Desc_",
                                "B.Spec_", "B.Remark_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_", "B.ManageNo_" },
                        searchText);
            }
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        // 产品类别1-3
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }
        // 历史数据隐藏服务及界面
        if (hideHistoryData) 
           f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        
		if (headIn.hasValue("SearchText2_")) {
			// Second search box matches warehouse list fields or the document number.
			f.byLink(new String[] { "cw.CWCode_", "cw.Remark_", "H.TBNo_" }, headIn.getString("SearchText2_"));
		}
		// 指定仓库
		if (headIn.hasValue("CWCode_")) {
			// Keeps lines with the given warehouse on either side. The Java loop below then
			// narrows this to the row for that warehouse.
			f.byParam(String.format("(b.SrcCWCode_='%s' or b.TarCWCode_='%s')", sqlText(headIn.getString("CWCode_")),
					sqlText(headIn.getString("CWCode_"))));
		}

		// 必须按用户授权控制(产品类别)
		if (enableUserAccredit) {
			f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));
		}

		// distinct removes identical rows the warehouse join can produce.
		f.add("select distinct H.TB_,H.TBNo_,H.TBDate_,H.ManageNo_,H.Remark_,B.It_,B.Remark_ as RemarkB,");
		f.add("B.PartCode_,B.Desc_,B.Spec_,B.OriUP_,pi.Unit_,pi.PartType_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.Brand_,");
		// On the source row, SupCode_/CWCode_ hold the source and OutNum_ is the line quantity. On
		// the target row they hold the target and Num_ is the quantity. Example: 4 units from W1
		// to W2 give row W1 (OutNum_ 4, Num_ 0) and row W2 (OutNum_ 0, Num_ 4).
		f.add("(case when cw.CWCode_=b.SrcCWCode_ then b.SrcCWCode_ else b.TarCWCode_ end) as SupCode_,");
		f.add("(case when cw.CWCode_=b.SrcCWCode_ then b.SrcCWCode_ else b.TarCWCode_ end) as CWCode_,");
		f.add("(case when cw.CWCode_=b.SrcCWCode_ then B.Num_  else 0 end) as OutNum_,pi.EnDesc_,pi.EnSpec_,");
		f.add("(case when cw.CWCode_=b.TarCWCode_ then B.Num_ else 0 end) as Num_,h.UpdateDate_,H.RDCode_");
		f.add("from %s H ", "TranB3H");
		f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB3B");
		f.add("inner join %s cw on cw.CorpNo_='%s' and cw.CorpNo_=H.CorpNo_ and (b.SrcCWCode_=cw.CWCode_ or b.TarCWCode_=cw.CWCode_) ",
				"stockcwlist", corpNo);
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

		MysqlQuery cdsTmp = f.openReadonly();
		// Own loop instead of copyToDataOut: no SalesName_ lookup, FCopyStart stays as it was, and
		// no prices are cleared for these rows.
		cdsTmp.first();
		while (cdsTmp.fetch()) {
			// Amounts are derived here rather than in SQL. OriUP_ 2.5 with Num_ 4 gives OriAmount_
			// 10 and, on that target row, OutAmount_ 0, each passed through Utils.roundTo(…, -2).
			cdsTmp.setValue("OriAmount_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("Num_"), -2));
			cdsTmp.setValue("OutAmount_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("OutNum_"), -2));
            // Same shared cap as copyToDataOut, counted before the SalesCode_ and warehouse
            // checks.
            if (FMaxRecord > -1) {
                FRecordCount++;
                if (FRecordCount > FMaxRecord) {
                    return;
                }
            }
			if (headIn.hasValue("SalesCode_")) {
				if ("".equals(cdsTmp.getString("SalesCode_"))) {
					continue;
				}
			}
            if (!headIn.hasValue("CWCode_")) {
                dataOut().append().current().copyValues(cdsTmp.current());
            } else {
                // With CWCode_ given, only the row for that warehouse is kept: in the W1→W2
                // example, CWCode_ W1 keeps only the W1 row.
                if (cdsTmp.getString("SupCode_").equals(headIn.getString("CWCode_"))) {
                    dataOut().append().current().copyValues(cdsTmp.current());
                }
            }
		}
    }

    /**
     * 部门领用、归还及其它出入库明细
     * 
     * @param tb TBType
     * 
     */
    private void search_tranc2b(String tb, boolean showUP) throws DataValidateException {
        // Lists TranC2H/TranC2B lines for the given type, with the department code in SupCode_ and
        // the header's AppUser_ in SalesCode_.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", tb);
        f.byField("h.Final_", headIn.getBoolean("Final_"));
        f.byParam("h.Status_ > -1");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(B.Desc_,B.Spec_) like '%%%s%%'", Utils.replace(sqlText(searchText), " ", "%")));
            } else {
                f.byLink(
                        new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "B.Desc_",
                                "B.Spec_", "B.Remark_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_" },
                        searchText);
            }
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            // SalesCode_ is matched against the header's AppUser_, which the select returns as
            // SalesCode_.
            f.byField("h.AppUser_", headIn.getString("SalesCode_"));
        }
        // 产品类别1-3
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }

        // 历史数据隐藏服务及界面
        if (hideHistoryData) 
        	f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));

        if (headIn.hasValue("SearchText2_")) {
            // Second search box matches department code, department name or the document number.
            f.byLink(new String[] { "s.Code_", "s.Name_", "H.TBNo_" },
                    headIn.getString("SearchText2_"));
        }
        // 指定仓库
        if (headIn.hasValue("CWCode_")) {
        	f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }
        // 必须按用户授权控制(产品类别)
        if (enableUserAccredit)
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));

        // Looked up on every call but used only for AD.
        Optional<Plugin_SearchTranDetail_tranc2b> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchTranDetail_tranc2b.class);
        f.add("select H.TB_,H.DeptCode_ as SupCode_,s.Name_ as ShortName_,s.Name_,H.TBNo_,H.TBDate_,H.ManageNo_,H.Remark_,B.It_,B.Remark_ as RemarkB,");
        f.add("B.PartCode_,B.Desc_,B.Spec_,pi.Unit_,pi.PartType_,h.AppUser_ as SalesCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,B.CWCode_,pi.Brand_,");
        // Quantity split by type: BR/BA/BO/BI give positive OutNum_, AM gives negative OutNum_,
        // and AE/AD/AO fill Num_. Example: AM with Num_ 3 gives OutNum_ -3 and Num_ 0; AE with
        // Num_ 3 gives OutNum_ 0 and Num_ 3.
        f.add("(case when (H.TB_='BR' or H.TB_='BA' or H.TB_='BO' or H.TB_='BI') then 1 when H.TB_='AM' then -1 else 0 end)*Num_ as OutNum_,h.Currency_,");
        f.add("(case when (H.TB_='BR' or H.TB_='BA' or H.TB_='BO' or H.TB_='BI') then 1 when H.TB_='AM' then -1 else 0 end)*OriAmount_ as OutAmount_,");
        f.add("(case when (H.TB_='AE' or H.TB_='AD' or H.TB_='AO') then 1 else 0 end)*Num_ as Num_,pi.EnDesc_,pi.EnSpec_,h.UpdateDate_,H.RDCode_");
        // When the plugin handles AD, it receives the builder after the last select column and
        // before "from". This code then adds no OriAmount_ or OriUP_ column of its own.
        if(pluginsOne.isPresent() && tb.equals(TBType.AD.name())){
            // 仅AD单据由插件决定金额及单价字段
            pluginsOne.get().tranc2b_changeSearch(f);
        }else{
            // Leading comma continues the select list; OriAmount_ keeps its value only for
            // AE/AD/AO and is 0 for other types.
            f.add(",(case when (H.TB_='AE' or H.TB_='AD' or H.TB_='AO') then 1 else 0 end)*OriAmount_ as OriAmount_,B.OriUP_");
        }
        
        f.add("from %s H ", "TranC2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Left join: a line without a department record stays, with ShortName_ and Name_ null.
        f.add("left join %s s on s.CorpNo_='%s' and H.CorpNo_=s.CorpNo_ and s.Code_=H.DeptCode_ ", "dept",
                corpNo);

        MysqlQuery cdsTmp = f.openReadonly();
        copyToDataOut(cdsTmp, headIn.hasValue("SalesCode_"));
        // AE, AD, AO, BO and BI rows go through clearInUP, which zeroes OriAmount_. Every other
        // type goes through clearOutUP, which zeroes OutAmount_.
        if (tb.equals(TBType.AE.name()) || tb.equals(TBType.AD.name()) || tb.equals(TBType.AO.name())
                || tb.equals(TBType.BO.name()) || tb.equals(TBType.BI.name())) {
            clearInUP(showUP);
        } else {
            clearOutUP(showUP);
        }
    }

    /**
     * 盘点数据跟踪
     * 
     */
    private void search_tranhae() { // 调整明细
        // Lists stock-count adjustment lines from TranHAE joined to PartInfo. Dates filter on
        // AppDate_, and no Final_ or Status_ filter is applied.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.AppDate_", headIn.getFastDate("TBDate_From"),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.AppDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.AppDate_", initDate, new FastDate());
        }
        f.byParam("h.Type_=1"); // 盘点单
        f.byParam("h.TBNo_ is null"); // 审查未生成实盘单的资料
        if (headIn.hasValue("SearchText_")) {
            // Unlike the other searches, the text is never split on spaces; it always goes to
            // byLink over these columns.
            f.byLink(
                    new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "h.Desc_",
                            "h.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_" },
                    headIn.getString("SearchText_"));
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("h.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("h.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        // 产品类别1-3
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }

        // 指定仓库
        if (headIn.hasValue("CWCode_")) {
            f.byField("h.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("SearchText2_")) {
            // The second search box is taken as an exact warehouse code; if CWCode_ is also given,
            // both must match.
            f.byField("h.CWCode_", headIn.getString("SearchText2_"));
        }
        // 必须按用户授权控制(产品类别)
        if (enableUserAccredit)
        	f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));

        // AppDate_ is returned as TBDate_ and CWCode_ as SupCode_, so these rows sort and display
        // beside the other types.
        f.add("select h.AppDate_ as TBDate_,h.TBNo_,h.It_,h.CWCode_ as SupCode_,h.Remark_,h.CWCode_,pi.EnDesc_,pi.EnSpec_,");
        f.add("h.Desc_,h.Spec_,pi.Unit_,h.Num_,h.PartCode_,pi.PartType_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.Brand_");
        f.add("from %s h ", "TranHAE");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and h.PartCode_=pi.Code_", "PartInfo");

        // Own loop: no SalesName_ lookup and no price clearing for these rows.
        MysqlQuery cdsTmp = f.openReadonly();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            if (FMaxRecord > -1) {
                FRecordCount++;
                if (FRecordCount > FMaxRecord) {
                    return;
                }
            }
            dataOut().append().current().copyValues(cdsTmp.current());
            // TBNo_ is filtered to null above, so each row is given a localized label in its
            // place.
            dataOut().setValue("TBNo_", Lang.as("盘点调整单"));
		}
    }

    /**
     * Lists AL lines. Type_ 0 moves stock out of the header's WHCode0_ and Type_ 1 moves it into
     * WHCode1_.
     */
    private void search_trand2b(boolean showInUP, boolean showOutUP) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", corpNo);
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", TBType.AL.name());
        f.byField("h.Final_", headIn.getBoolean("Final_"));
        f.byParam("h.Status_ > -1");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(B.Desc_,B.Spec_) like '%%%s%%'", Utils.replace(sqlText(searchText), " ", "%")));
            } else {
                f.byLink(
                        new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "B.Desc_",
                                "B.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_", "B.Remark_" },
                        searchText);
            }
        }
        // 配件名称
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlText(headIn.getString("Desc_"))));
        }
        // 配件规格
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlText(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        // 产品类别1-3
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }

        // 历史数据隐藏服务及界面
        if (hideHistoryData) 
        	f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));

        if (headIn.hasValue("SearchText2_")) {
            // Second search box matches warehouse list fields or the document number.
            f.byLink(new String[] { "cw.It_", "cw.CWCode_", "cw.Remark_", "cw.InUse_", "cw.OutUse_", "H.TBNo_" },
                    headIn.getString("SearchText2_"));
        }
        // 指定仓库
        if (headIn.hasValue("CWCode_")) {
            // Keeps documents with the given warehouse on either header side.
            f.byParam(String.format("(h.WHCode0_='%s' or H.WHCode1_='%s')", sqlText(headIn.getString("CWCode_")),
                    sqlText(headIn.getString("CWCode_"))));
        }

		// 必须按用户授权控制(产品类别)
		if (enableUserAccredit)
			f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", corpNo, getUserCode()));

        // h.* brings in every header column, including AppUser_, which is also returned as
        // SalesCode_. distinct collapses the duplicates the warehouse join produces when both
        // header warehouses match.
        f.add("select distinct b.TBNo_,b.It_,b.Type_,b.PartCode_,B.Desc_,B.Spec_,pi.Unit_,b.OriUP_,h.*,pi.PartType_,pi.Brand_,");
        f.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,B.Remark_ as RemarkB,pi.EnDesc_,pi.EnSpec_,h.AppUser_ as SalesCode_,");
        // Example: a Type_ 0 line of 5 units gives CWCode_ WHCode0_, OutNum_ 5, Num_ 0, and its
        // amount in OutAmount_.
        f.add("(case when b.Type_=0 then H.WHCode0_ else H.WHCode1_ end) as SupCode_,");
        f.add("(case when b.Type_=0 then H.WHCode0_ else H.WHCode1_ end) as CWCode_,");
        f.add(
                "(case when b.Type_=0 then b.Num_ else 0 end) as OutNum_,(case when b.Type_=1 then b.Num_ else 0 end) as Num_,");
        f.add("(case when b.Type_=0 then b.OriAmount_ else 0 end) as OutAmount_,(case when b.Type_=1 then b.OriAmount_ else 0 end) as OriAmount_,h.UpdateDate_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H", "TranD2B");
		// Only enabled warehouses join, so a document whose two warehouses are both disabled drops
		// out.
		f.add("inner join %s cw on cw.CorpNo_=H.CorpNo_ and cw.Disable_=0 ", "stockcwlist");
		f.add(" and (h.WHCode0_=cw.CWCode_ or H.WHCode1_=cw.CWCode_) ");
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

		MysqlQuery cdsTmp = f.openReadonly();
		copyToDataOut(cdsTmp, headIn.hasValue("SalesCode_"));
		// Both clears run because rows of either Type_ appear, and each clear zeroes its own
		// amount column on the same appended rows.
		clearOutUP(showOutUP);
		clearInUP(showInUP);
    }

    /**
     * 从查询中拷贝数据，附加SalesName_，若存在LendCorpNo_，附加ShortName_及Name_
     * 
     * @param cdsTmp
     */
    private void copyToDataOut(MysqlQuery cdsTmp, boolean isSalesCode) throws DataValidateException {
        // Copies query rows into dataOut under the shared cap, then adds names: SalesName_ from
        // the user list, and corp names when LendCorpNo_ is set. For some corps it also adds
        // order-header data.
        UserList userList = SpringBean.get(UserList.class);
        // One query object reused by getManageNo for every row, rather than one per row.
        MysqlQuery ds = new MysqlQuery(this);
        // Marks where this call's rows begin, so the clear call that follows touches only them. It
        // is set before the cap check, so it is correct even when the loop returns early.
        FCopyStart = dataOut().size();
		cdsTmp.first();
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        while (cdsTmp.fetch()) {
            // Counted before the skip below, so a skipped row still uses up the cap.
            if (FMaxRecord > -1) {
                FRecordCount++;
                if (FRecordCount > FMaxRecord) {
                    return;
                }
            }
            if (isSalesCode) {
                if ("".equals(cdsTmp.getString("SalesCode_"))) {
                    continue;
                }
            }
            // Appends a row, copies all fields, and moves the cursor there; the setValue calls
            // below write to this new row.
            dataOut().append().current().copyValues(cdsTmp.current());

            String salesCode = dataOut().getString("SalesCode_");
            // Name of the user whose code is in SalesCode_, taken from the UserList cache.
            dataOut().setValue("SalesName_", userList.getName(salesCode));

            // A non-empty LendCorpNo_ replaces ShortName_ and Name_ with that corp's names from
            // OurInfoList.
            if (!"".equals(cdsTmp.getString("LendCorpNo_"))) {
                String corpNo = cdsTmp.getString("LendCorpNo_");
                dataOut().setValue("ShortName_", ourInfoList.getShortName(corpNo));
                dataOut().setValue("Name_", ourInfoList.getName(corpNo));
            }

            // 指定帐套附加订单单头备注
            if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo()) || PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // For the listed corp numbers, or when the CustomerList plugin is enabled,
                // ODRemark gets the order header's Remark_. This costs one query per row that has
                // an OrdNo_.
                if (!"".equals(dataOut().getString("OrdNo_"))) {
                    dataOut().setValue("ODRemark", getODHRemark(dataOut().getString("OrdNo_")));
                }
            }

            // 指定帐套取订单的管理编号
            if ("194005".equals(getCorpNo())) {
                // For this corp, ManageNo_ is replaced with the order header's ManageNo_. It ends
                // up empty when OrdNo_ is empty or no order matches.
                dataOut().setValue("ManageNo_", getManageNo(ds, dataOut().getString("OrdNo_")));
            }
        }
    }

    /* 获取订单的ManageNo_ */
    private String getManageNo(MysqlQuery ds, String OrdNo) {
        // Returns "" without querying when there is no order number.
        if ("".equals(OrdNo)) {
            return "";
        }

        // Needed because ds is reused across rows; without clear, the new SQL would be added to
        // the previous row's.
        ds.clear();
        ds.add("select ManageNo_ from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), OrdNo);
        ds.openReadonly();
        // No matching order header in this corp gives "".
        if (ds.eof()) {
            return "";
        } else {
            return ds.getString("ManageNo_");
        }
    }

    /**
     * 获取该订单的单头备注
     * 
     * @param tbNo
     * @return
     */
    private String getODHRemark(String tbNo) {
        // Same empty-number shortcut as getManageNo, but this method opens a fresh query on every
        // call.
        if ("".equals(tbNo)) {
            return "";
        }
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select Remark_ from %s ", "OrdH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTranH.openReadonly();
        // No matching order header gives "".
        if (cdsTranH.eof()) {
            return "";
        }
        return cdsTranH.getString("Remark_");
    }

    /**
     * This rewrites only the rows appended by the latest copyToDataOut call. Rows of earlier
     * document types keep their prices.
     */
    private void clearInUP(boolean FShowInUP) {
        // Steps the cursor past FCopyStart rows, then zeroes every row through eof. Example: 30
        // rows before the copy and 20 appended means rows 31 to 50 are zeroed.
        if (!FShowInUP) {
            dataOut().first();
            for (int i = 0; i < FCopyStart; i++)
                dataOut().next();
            while (!dataOut().eof()) {
                dataOut().setValue("OriUP_", 0);
                dataOut().setValue("OriAmount_", 0);
                dataOut().setValue("SpareAmount_", 0);
                dataOut().next();
            }
        }
    }

    /**
     * Like clearInUP, this walks only the rows appended by the latest copyToDataOut call. It
     * blanks OutAmount_ where clearInUP blanks OriAmount_. search_trand2b calls both
     * because one of its rows can carry either quantity.
     */
    private void clearOutUP(boolean FShowOutUP) {
        // Same walk from FCopyStart to eof as clearInUP; zeroes OriUP_, OutAmount_ and
        // SpareAmount_.
        if (!FShowOutUP) {
            dataOut().first();
            for (int i = 0; i < FCopyStart; i++)
                dataOut().next();
            while (!dataOut().eof()) {
                dataOut().setValue("OriUP_", 0);
                dataOut().setValue("OutAmount_", 0);
                dataOut().setValue("SpareAmount_", 0);
                dataOut().next();
            }
        }
    }

    // 转义拼入SQL字符串常量的用户输入
    private static String sqlText(String text) {
        // null becomes an empty string, so callers' LIKE patterns reduce to '%%'.
        if (text == null) {
            return "";
        }
        // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
        // added before each quote would be doubled too. Example: O'B becomes O\'B.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Plugin hook through which a corp-specific plugin writes the tail of the select list for AD
     * documents in search_tranc2b.
     */
    public interface Plugin_SearchTranDetail_tranc2b extends Plugin {
        void tranc2b_changeSearch(BuildQuery f);
    }

}
