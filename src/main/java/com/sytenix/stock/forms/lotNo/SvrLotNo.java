/*
 * Serves lot-number (batch) stock data, built mostly on the lot detail table t_lotno_detail joined
 * with PartInfo, plus the lot total table t_lotno_total and document header and body tables. Read
 * services list lots, their remaining stock, the documents that touched them and expiry dates.
 * Write services create opening lots from current stock, save the lots chosen for a document line,
 * and add transfer lines and lots. In the automatic path, autoSelectLotNo reads the document
 * lines, getSelectLotNo spreads each quantity over the available lots, and saveLotNo deletes the
 * saved rows and passes each chosen lot to a LotNoManager bean picked by the two-letter document
 * prefix. The option LotNoSource_ decides whether sales lots follow the order number (2), the
 * manage number (3) or the part alone (1); three plugin interfaces let extensions add columns,
 * joins and post-processing.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.entity.Tranb3b;
import site.diteng.common.stock.entity.Tranb3h;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

/**
 * @说明 批号管理相关服务
 */
@Description("批号管理相关服务")
@Component
@Scope("prototype")
public class SvrLotNo implements IService {

    /**
     * Only cusStockTotal uses this, to turn a salesperson code from an order header into a display
     * name.
     */
    @Autowired
    private UserList userList;

    // 货品编号对应的批号明细
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet searchLotNoByPartCode(IHandle handle, DataRow headIn) {
        // Returns every final detail row of one part in insertion order (UID_), optionally limited
        // to one exact LotNo_ and to lots whose number contains SearchText_. It adds two columns
        // computed in Java after the query: descSpec and Type_name_.
        String partCode = headIn.getString("PartCode_");
        String lotNo = headIn.getString("LotNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.PartCode_,p.Desc_,p.Spec_,d.TBDate_,d.TBNo_,d.Type_,d.Num_,d.UsedNum_,d.CWCode_,d.SrcNo_,");
        // RemainNum is non-zero only for inbound rows (Type_ 0) without a source document; those
        // are the rows whose stock later movements consume through UsedNum_. For example, Num_ 10
        // and UsedNum_ 4 give 6, while an outbound row or a row copied from a source gives 0.
        ds.add("(case when (d.Type_=0 and (d.SrcNo_='' or d.SrcNo_ is null)) then d.Num_-d.UsedNum_ else 0 end) as RemainNum");
        ds.add(",d.LotNo_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("d.CorpNo_", handle.getCorpNo()).eq("d.PartCode_", partCode);
        if (headIn.hasValue("LotNo_"))
            where.eq("d.LotNo_", lotNo);
        // SearchText_ opens its own AND group matching LotNo_ anywhere in the value
        // (LinkOptionEnum.All); the column carries no table alias here.
        if (headIn.hasValue("SearchText_"))
            where.AND().or().like("LotNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.eq("d.Final_", true);
        where.build();
        ds.add("order by d.UID_");
        ds.openReadonly();
        // descSpec is Desc_ alone when Spec_ is empty, otherwise both joined by a comma, so "Bolt"
        // and "M6" become "Bolt,M6". Type_name_ is the LotNoTypeEnum constant name that matches
        // the stored Type_.
        while (ds.fetch()) {
            String spec = ds.getString("Spec_");
            String desc = ds.getString("Desc_");
            if (Utils.isEmpty(spec))
                ds.setValue("descSpec", desc);
            else
                ds.setValue("descSpec", String.join(",", desc, spec));
            ds.setValue("Type_name_", ds.getEnum("Type_", LotNoDetailEntity.LotNoTypeEnum.class).name());
        }
        // State 1 marks success, and disableStorage keeps the computed columns from being written
        // back.
        return ds.setState(1).disableStorage();
    }

    // 批号明细查询
    public DataSet lotNodetailed(IHandle handle, DataRow headIn) throws WorkingException {
        // isCustom switches on extra columns and a join to t_proday_detail, and it changes how
        // TBNo_ is reported.
        boolean isCustom = PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class);
        MysqlQuery ds = new MysqlQuery(handle);
        SqlWhere sqlWhere = ds.addWhere();
        ds.add("select d.PartCode_,p.Desc_,p.Spec_,d.TBDate_,d.Type_,d.Num_,d.CWCode_,p.Unit_,d.LotNo_,");
        if (isCustom) {
            ds.add("t.JTS_,t.Reject_,t.Cause_,");
            // With the customer plugin, a row whose own number starts with AD reports the
            // production-day row's TBNo_ when one is joined and not empty. Other rows keep their
            // own number.
            ds.add("(case when (left(d.TBNo_,2)<>'AD' or t.TBNo_='' or t.TBNo_ is null) then d.TBNo_ else t.TBNo_ end) as TBNo_");
        } else {
            ds.add("d.TBNo_");
        }
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        if (isCustom) {
            ds.add("left join %s t on d.CorpNo_=t.CorpNo_", "t_proday_detail");
            ds.add("and d.PartCode_=t.PartCode_ and d.LotNo_=t.LotNo_");
        }
        sqlWhere.eq("d.CorpNo_", handle.getCorpNo());
        // The date range applies only when startDate_ is present, and endDate_ is read as the
        // upper bound without a check of its own.
        if (headIn.hasValue("startDate_"))
            sqlWhere.between("d.TBDate_", headIn.getDatetime("startDate_"),
                    headIn.getDatetime("endDate_"));
        if (headIn.hasValue("partClass1_"))
            sqlWhere.eq("p.Class1_", headIn.getString("partClass1_"));
        if (headIn.hasValue("partClass2_"))
            sqlWhere.eq("p.Class2_", headIn.getString("partClass2_"));
        if (headIn.hasValue("partClass3_"))
            sqlWhere.eq("p.Class3_", headIn.getString("partClass3_"));
        // tbList gathers the two-letter document prefixes that the active filters allow. The first
        // active filter seeds the list and each later one intersects it. For example, ShortName_
        // together with ManageNo_ gives {AB,BG,BC,AG} ∩ {BA,AD,BC} = {BC}. When the list ends up
        // empty, no prefix condition is added.
        List<String> tbList = new ArrayList<>();
        this.retainAll(headIn.hasValue("ShortName_"), tbList, "AB", "BG", "BC", "AG");
        this.retainAll(headIn.hasValue("ManageNo_"), tbList, "BA", "AD", "BC");
        String tb = headIn.getString("TB_");
        this.retainAll(!Utils.isEmpty(tb), tbList, tb);
        if (!tbList.isEmpty())
            sqlWhere.in("left(d.TBNo_,2)", tbList);
        // Alias t exists only when the customer-specific join above was added.
        if (headIn.hasValue("Reject_"))
            sqlWhere.eq("t.Reject_", headIn.getInt("Reject_"));
        if (headIn.hasValue("TBNo_"))
            sqlWhere.like("d.TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Desc_"))
            sqlWhere.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            sqlWhere.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("LotNo_"))
            sqlWhere.like("d.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("CWCode_"))
            sqlWhere.eq("d.CWCode_", headIn.getString("CWCode_"));
        sqlWhere.eq("d.Final_", true).build();
        ds.openReadonly();
        // An empty result returns at once, so the grouping below never runs on no rows and the
        // customer and supplier lookups are skipped.
        if (ds.eof()) {
            return ds.setOk();
        }
        // Groups the distinct document numbers by their first two characters into quoted,
        // comma-separated strings ready for an SQL IN. For example, AB001, AB002 and BC009 give AB
        // → 'AB001','AB002' and BC → 'BC009'. Every TBNo_ must have at least two characters, or
        // substring throws.
        Map<String, String> tbMap = ds.records().stream().map(i -> i.getString("TBNo_")).distinct().collect(
                Collectors.groupingBy(i -> i.substring(0, 2), Collectors.mapping(i -> "'" + i + "'", Collectors.joining(","))));
        // Maps customer code to short name for all customers, or only for those whose short name
        // contains ShortName_. Collectors.toMap throws IllegalStateException if a code appears
        // twice. The supplier map below is built the same way.
        Map<String, String> cusMap = EntityQuery.findMany(
                        handle, CusInfoEntity.class, where -> {
                            if (headIn.hasValue("ShortName_"))
                                where.like("ShortName_", headIn.getString("ShortName_"), SqlWhere.LinkOptionEnum.All);

                        })
                .stream().collect(Collectors.toMap(CusInfoEntity::getCode_, CusInfoEntity::getShortName_));
        Map<String, String> supMap = EntityQuery.findMany(
                        handle, SupInfoEntity.class, where -> {
                            if (headIn.hasValue("ShortName_"))
                                where.like("ShortName_", headIn.getString("ShortName_"), SqlWhere.LinkOptionEnum.All);

                        })
                .stream().collect(Collectors.toMap(SupInfoEntity::getCode_, SupInfoEntity::getShortName_));

        // This must run before the loop below because it rewrites tbMap in place. It leaves only
        // documents whose body lines point to an order with the requested ManageNo_, and it blanks
        // prefixes that have none.
        this.screenByOrdManageNo(handle, headIn.getString("ManageNo_"), tbMap);
        // dataH collects header rows (TBNo_, TBDate_ and, for party documents, ShortName_) from
        // every document table. query4 is reused, and searchTBData clears it before each table is
        // read.
        DataSet dataH = new DataSet();
        MysqlQuery query4 = new MysqlQuery(handle);
        for (String key : tbMap.keySet()) {
            // A prefix that screenByOrdManageNo emptied is skipped, so no header query with an
            // empty IN list is built.
            if (tbMap.get(key).isEmpty()) {
                continue;
            }
            // The prefix picks the header table and the party code field. Purchase-type prefixes
            // use suppliers, sales and sales-return prefixes use customers, and the rest have no
            // party.
            switch (TBType.of(key)) {
                case AB: // 进货单
                case BG:
                    // When no supplier matched the short-name filter, the supplier map is empty
                    // and the header query is not run.
                    if (!supMap.isEmpty()) {
                        this.searchTBData(query4, "TranA2H", tbMap.get(key), "SupCode_", supMap, headIn.hasValue("ShortName_"));
                    }
                    break;
                case BC: // 销货单
                    if (!cusMap.isEmpty()) {
                        this.searchTBData(query4, "TranB1H", tbMap.get(key), "CusCode_", cusMap, headIn.hasValue("ShortName_"));
                    }
                    break;
                case AG: // 销退单
                    if (!cusMap.isEmpty()) {
                        this.searchTBData(query4, "TranB2H", tbMap.get(key), "CusCode_", cusMap, headIn.hasValue("ShortName_"));
                    }
                    break;
                case BA: // 领套单
                case AE: // 补领单
                case AO: // 生产工单
                case BO: // 领料出库单
                case AD: // 返工单
                case OP: // 生产计划
                case AM: // 首检单
                    // Production-type documents have no customer or supplier, so any ShortName_
                    // filter leaves them out entirely.
                    if (headIn.hasValue("ShortName_")) {
                        break;
                    }
                    String tableName;
                    // With the customer plugin, OP documents take their headers from ProDayH
                    // instead of TranC2H.
                    if (isCustom && "OP".equals(key))
                        tableName = "ProDayH";
                    else
                        tableName = "TranC2H";
                    // Passing an empty map and false gives header rows without ShortName_, and
                    // searchTBData then skips its party filter and its fill-in loop.
                    this.searchTBData(query4, tableName, tbMap.get(key), "ManageNo_", Map.of(), false);
                    break;
                case AH: // 调库单
                    if (!headIn.hasValue("ShortName_")) {
                        this.searchTBData(query4, "TranB3H", tbMap.get(key), "", Map.of(), false);
                    }
                    break;
                case AL: // 成套转销售
                    if (!headIn.hasValue("ShortName_")) {
                        this.searchTBData(query4, "TranD2H", tbMap.get(key), "", Map.of(), false);
                    }
                    break;
                default:
                    break;
            }
            dataH.appendDataSet(query4);
        }
        // This is the second pass over the detail rows. A row whose document header is missing
        // from dataH is deleted; that happens when the header is not Status_ 1, its party did not
        // match, or the document was screened out. Surviving rows take TBDate_ and ShortName_ from
        // the header, so TBDate_ becomes the document date.
        ds.first();
        // The BatchCache loads transfer headers by TBNo_ only when the lookup below asks for them.
        BatchCache<Tranb3h> headList = EntityQuery.findBatch(handle, Tranb3h.class);
        while (ds.fetch()) {
            String tbNo = ds.getString("TBNo_");
            if (!dataH.locate("TBNo_", tbNo)) {
                ds.delete();
                continue;
            }
            ds.setValue("TBDate_", dataH.getString("TBDate_"));
            ds.setValue("ShortName_", dataH.getString("ShortName_"));
            // 显示调拨单的移出库与移入库
            if (headIn.hasValue("CWCode_") && headIn.hasValue("ShowCwCode") && tbNo.startsWith(TBType.AH.name())) {
                Optional<Tranb3h> optional = headList.get(tbNo);
                optional.ifPresent(item -> {
                    ds.setValue("CWCode_", String.join("->", item.getSrcWHCode_(), item.getTarWHCode_()));
                });
            }
        }
        // Plugins see the dataset after rows were deleted and dates and names were filled in, and
        // before the result is marked OK.
        PluginFactory.getPlugins(handle, Plugin_SvrLotNo_lotNodetailed.class)
                .forEach(item -> item.lotNodetailed_afterPost(handle, headIn, ds));
        return ds.setOk();
    }

    /**
     * Keeps, for each prefix in tbMap, only the documents whose body lines reference an order
     * (OrdH) carrying the given ManageNo_. It does nothing when manageNo or the map is empty. A
     * prefix with no order references, or no matching orders, ends up as an empty string that the
     * caller skips.
     */
    private void screenByOrdManageNo(IHandle handle, String manageNo, Map<String, String> tbMap) {
        if (Utils.isEmpty(manageNo)) {
            return;
        }
        if (tbMap.isEmpty()) {
            return;
        }
        String table;
        MysqlQuery query = new MysqlQuery(handle);
        for (String key : tbMap.keySet()) {
            // BC document bodies are read from TranB1B, and every other prefix is read from
            // TranC2B.
            switch (key) {
                case "BC":
                    table = "TranB1B";
                    break;
                default:
                    table = "TranC2B";
                    break;
            }
            query.clear();
            // The values passed to the IN condition below are the quoted, comma-separated strings
            // built in lotNodetailed.
            query.add("select distinct TBNo_,OrdNo_ from %s", table);
            SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
            where.in("TBNo_", tbMap.get(key));
            where.neq("OrdNo_", "").and().isNull("OrdNo_", false).build();
            query.openReadonly();
            // Maps each order number to a quoted list of the documents whose lines reference it.
            // For example, lines (BC1,O1), (BC2,O1) and (BC3,O2) give O1 → 'BC1','BC2' and O2 →
            // 'BC3'. Lines with an empty or null OrdNo_ were excluded in SQL.
            var ordNos = query.records().stream().collect(
                    Collectors.groupingBy(i -> i.getString("OrdNo_"), Collectors.mapping(item -> "'" + item.getString("TBNo_") + "'", Collectors.joining(","))));
            if (ordNos.isEmpty()) {
                // No document of this prefix references an order, so the prefix is blanked and the
                // order lookup is skipped.
                tbMap.put(key, "");
                continue;
            }
            query.clear();
            query.add("select * from %s", "OrdH");
            where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
            where.in("TBNo_", ordNos.keySet()).eq("ManageNo_", manageNo).build();
            query.openReadonly();
            // Rebuilds the entry from the orders that matched ManageNo_. If only O1 from the
            // example matches, the entry becomes 'BC1','BC2'. A document referenced by two
            // matching orders appears twice, which does not change an IN result. Replacing the
            // value of an existing key is not a structural change, so the keySet iteration goes
            // on.
            tbMap.put(key, query.records().stream().filter(i -> ordNos.containsKey(i.getString("TBNo_")))
                    .map(i -> ordNos.get(i.getString("TBNo_")))
                    .collect(Collectors.joining(",")));
        }
    }

    /**
     * Returns the table name unchanged after checking that it holds only ASCII letters, digits and
     * underscores; null or any other character raises IllegalArgumentException. Callers append b
     * and h to it to get the body and header tables, so TranB1 reads TranB1b and TranB1h.
     */
    private static String tablePrefix(String table) {
        if (table == null || !table.matches("[A-Za-z0-9_]+"))
            throw new IllegalArgumentException("Table: " + table);
        return table;
    }

    /**
     * Does nothing when the condition is false. Otherwise an empty list is seeded with the given
     * prefixes and a non-empty list keeps only the prefixes it shares with them.
     */
    private void retainAll(boolean conditions, List<String> list, String... val) {
        if (!conditions)
            return;
        List<String> valList = Arrays.asList(val);
        if (list.isEmpty())
            list.addAll(valList);
        else
            list.retainAll(valList);
    }

    // 补充单据的日期与简称
    private void searchTBData(MysqlQuery query, String tableName, String tbNos, String objField,
                              Map<String, String> objMap, boolean hasName) {
        // Reads the Status_ 1 headers of the given table for a quoted list of document numbers,
        // leaving the rows in query for the caller to append. When objField is set, it also
        // selects that party code and fills ShortName_ from objMap.
        query.clear();
        // With no party field, the statement starts as "select TBNo_,TBDate_", with no leading
        // comma.
        query.add("select %s", Utils.isEmpty(objField) ? "" : objField + ",");
        query.add("TBNo_,TBDate_ from %s", tableName);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", query.getCorpNo()).in("TBNo_", tbNos);
        // The party condition is added only while a short-name filter is active, so headers whose
        // party's short name did not match are not returned.
        if (hasName && !objMap.isEmpty()) {
            where.in(objField, objMap.keySet());
        }
        where.eq("Status_", 1).build();
        query.openReadonly();
        // An empty map skips the fill-in. A code missing from the map gets a null ShortName_
        // through Map.get.
        while (!objMap.isEmpty() && query.fetch()) {
            query.setValue("ShortName_", objMap.get(query.getString(objField)));
        }
    }

    //初始化批号信息
    @DataValidate("PartCode_")
    public DataSet init(IHandle handle, DataRow headIn) throws WorkingException, DataQueryException {
        // Opens lot tracking for one part from this month's StockNum rows that have positive
        // stock. Each warehouse row gets one new lot, which becomes a final inbound detail row and
        // a total row. With no such rows, nothing is created and the call still reports success.
        String partCode = headIn.getString("PartCode_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CWCode_,Stock_ from %s", "StockNum");
        // YM_ is the current year and month, so only the current period's balances become opening
        // lots.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", new Datetime().getYearMonth())
                .eq("PartCode_", partCode).gt("Stock_", 0).build();
        ds.openReadonly();
        if (ds.eof()) {
            return new DataSet().setState(1);
        }
        List<LotNoDetailEntity> items = new ArrayList<>();
        String prefix = "INIT" + new Datetime().format("yyMMdd");
        while (ds.fetch()) {
            // Builds the lot number as the INIT prefix plus the last five characters of the
            // part code plus the stock row's record number. With prefix "INIT" + yyMMdd and part
            // code "AB12345", the first warehouse row gives INIT<yyMMdd>123451. A part code
            // shorter than five characters is used whole.
            String lotNo = prefix + partCode.substring(Math.max(0, partCode.length() - 5), partCode.length()) + ds.recNo();
            // The total row is keyed by part and lot number. Because the number is built from
            // today's date and the row number, a second run on the same day finds it and throws.
            // The detail rows are only collected here and inserted after the loop, so this
            // exception leaves no detail rows from the call.
            EntityOne<LotNoTotalEntity> entityOne = EntityOne.open(handle, LotNoTotalEntity.class,
                    new String[]{partCode, lotNo});
            if (entityOne.isPresent()) {
                throw new DataQueryException(String.format(Lang.as("料号 %s 同一天类只允许 启用 批号管理一次！"), partCode));
            }
            LotNoDetailEntity item = new LotNoDetailEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setTBDate_(new FastDate());
            // An opening lot has no source document, so its lot number also serves as its document
            // number.
            item.setTBNo_(lotNo);
            item.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
            item.setNum_(ds.getDouble("Stock_"));
            item.setUsedNum_(0.0);
            item.setFinal_(true);
            item.setCWCode_(ds.getString("CWCode_"));
            items.add(item);
            // The total row is created with the whole warehouse stock as InNum_ and nothing issued
            // yet.
            entityOne.orElseInsert(obj -> {
                obj.setCorpNo_(handle.getCorpNo());
                obj.setPartCode_(partCode);
                obj.setLotNo_(lotNo);
                obj.setFirstInDate_(new FastDate());
                obj.setFirstInNo_(lotNo);
                obj.setInNum_(ds.getDouble("Stock_"));
                obj.setOutNum_(0.0);
            });
        }
        // All detail rows are inserted in one batch, only after every warehouse row has passed the
        // duplicate check.
        EntityMany.open(handle, LotNoDetailEntity.class).insert(items);
        return new DataSet().setState(1);
    }

    // 进/销货/领套单获取相关的批号信息
    @DataValidates({@DataValidate("Table"), @DataValidate("TBNo_")})
    public DataSet getLotData(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Lists the lot-managed, non-zero lines of one document with their summed quantity per
        // part. For sales documents (BC) it groups by the lot source and adds s.Num, the quantity
        // already recorded in t_lotno_detail for this document.
        String tbNo = headIn.getString("TBNo_");
        // The table name is checked by tablePrefix and then used as the prefix of the body (b) and
        // header (h) tables.
        String table = tablePrefix(headIn.getString("Table"));
        // LotNoSource_ is always read for document type AB, whatever the prefix of TBNo_. The
        // value 1 groups sales lines by part only, 2 treats the order number as the lot, and 3
        // treats the manage number as the lot.
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource
                .callLocal(handle, DataRow.of("tb", TBType.AB.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_");

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select distinct b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.Num_) as Num_,h.TBDate_");
        //领料单 调拨转销售 不用把BC的分出来
        if (tbNo.startsWith(TBType.AL.name())) {
            // AL documents take the type and lot from the body and the warehouse from the header's
            // WHCode0_.
            ds.add(",b.Type_,b.LotNo_,h.WHCode0_ as CWCode_");
        } else {
            ds.add(",b.CWCode_");
        }
        // 调转销与调拨单商品在表体不允许重复
        if (tbNo.startsWith(TBType.AE.name()) || tbNo.startsWith(TBType.AH.name())) {
            ds.add(",b.LotNo_");
        }
        if (tbNo.startsWith(TBType.BC.name())) {
            // s.Num is the lot quantity already saved for this document, joined from the derived
            // table built below.
            ds.add(",s.Num");
            if (lotNoSource == 2) {
                ds.add(",b.OrdNo_ as LotNo_");
            } else if (lotNoSource == 3) {
                ds.add(",b.ManageNo_ as LotNo_");
            }
        }
        ds.add("from %sb b", table);
        ds.add("inner join %sh h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", table);
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        if (tbNo.startsWith(TBType.BC.name())) {
            // cdsTmp is never opened; its SQL text is only copied into the main query as the
            // derived table s.
            MysqlQuery cdsTmp = new MysqlQuery(handle); //t_lotno_detail 统计
            cdsTmp.add("select sum(Num_) as Num,CorpNo_,PartCode_,LotNo_ from %s", "t_lotno_detail");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            // Under source 1 the saved quantity is summed per part and joined by part. Under
            // source 2 or 3 it is summed per part and lot and joined on the order or manage number
            // that serves as the lot.
            if (lotNoSource != 1)
                cdsTmp.add("group by PartCode_,LotNo_");
            else
                cdsTmp.add("group by PartCode_");
            ds.add("left join(");
            ds.add(cdsTmp.sqlText());
            if (lotNoSource == 2) {
                ds.add(")s on s.CorpNo_='%s' and s.PartCode_=b.PartCode_ and s.LotNo_=b.OrdNo_", handle.getCorpNo());
            } else if (lotNoSource == 3) {
                ds.add(")s on s.CorpNo_='%s' and s.PartCode_=b.PartCode_ and s.LotNo_=b.ManageNo_", handle.getCorpNo());
            } else {
                ds.add(")s on s.CorpNo_='%s' and s.PartCode_=b.PartCode_", handle.getCorpNo());
            }
        }
        ds.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("p.UseLotNumber_", 1) //批号管理货品
                .neq("b.Num_", 0)
                .build();
        // The grouping must match the lot columns selected above, so sales documents under source
        // 2 or 3 return one row per part and order or manage number.
        if (tbNo.startsWith(TBType.BC.name())) {
            if (lotNoSource == 2) {
                ds.add("group by b.PartCode_,b.OrdNo_");
            } else if (lotNoSource == 3) {
                ds.add("group by b.PartCode_,b.ManageNo_");
            } else {
                ds.add("group by b.PartCode_");
            }
        } else {
            ds.add("group by b.PartCode_");
        }
        ds.openReadonly();
        // For one specific corporation number, each row also gets SumNum_, the total quantity of
        // its part over all returned rows, rounded to four decimals. Two rows of a part with 2.5
        // and 1.25 both show 3.75.
        if ("214021".equals(handle.getCorpNo())) {
            Map<String, Double> partCodes = ds.records().stream().collect(Collectors.groupingBy(g -> g.getString("PartCode_"), Collectors.summingDouble(s -> s.getDouble("Num_"))));
            ds.first();
            while (ds.fetch()) {
                ds.setValue("SumNum_", Utils.roundTo(partCodes.get(ds.getString("PartCode_")), -4));
            }
        }
        return ds.setState(1).disableStorage();
    }

    //获取批号
    @DataValidates({
            @DataValidate("PartCode_"),
            @DataValidate("Type_"),
            @DataValidate("Num_"),
            @DataValidate("TBNo_")
    })
    public DataSet getSelectLotNo(IHandle handle, DataRow headIn) {
        // Lists the lots of one part in one warehouse that can be picked, one row per lot, ordered
        // by LotNoFinalTime_, LotNo_ and TBDate_. It spreads the requested Num_ over them, setting
        // IsChecked and SelectNum, and then overlays any lots already saved for the document.
        String partCode = headIn.getString("PartCode_");
        // When Type_ is true, the quantity is taken from remaining stock (RemainNum_), and the
        // query returns only lots with stock left. When it is false, the quantity is spread over
        // UsedNum_.
        boolean type = headIn.getBoolean("Type_");
        double num = headIn.getDouble("Num_");
        String tbNo = headIn.getString("TBNo_");
        boolean appointLotNo = headIn.getBoolean("appointLotNo");
        boolean autoSelect = headIn.getBoolean("autoSelect");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ld.LotNo_,ld.TBDate_,ld.TBNo_ as SrcNo_,sum(ld.Num_) as Num_,sum(ld.UsedNum_) as UsedNum_,sum(ld.Num_-ld.UsedNum_) as RemainNum_,");
        ds.add("sum(ld.Num_-ld.UsedNum_) as SelectNum,ld.CWCode_");
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            ds.add(",pd.Reject_,pd.Cause_");
        }
        ds.add("from %s ld", "t_lotno_detail");
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            ds.add("left join %s pd on pd.CorpNo_=ld.CorpNo_ and pd.PartCode_=ld.PartCode_ and pd.LotNo_=ld.LotNo_",
                    "t_proday_detail");
        }
        // Binding headIn lets the bare eq on ld.CWCode_ take its value from the request's CWCode_.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("ld.CorpNo_", handle.getCorpNo()).eq("ld.PartCode_", partCode)
                .eq("ld.Type_", 0).eq("ld.Final_", 1);
        where.eq("ld.CWCode_");
        if (headIn.hasValue("LotNo_"))
            where.like("ld.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.Right);
        if (type)
            where.gt("ld.Num_-ld.UsedNum_", 0);
        where.AND().isNull("ld.SrcNo_", true).or().eq("ld.SrcNo_", "");
        where.build();
        ds.add("group by LotNo_");
        ds.add("order by LotNoFinalTime_,LotNo_,TBDate_");
        ds.openReadonly();
        double remainNum, usedNum;
        while (ds.fetch()) {
            // 若单不具有最终保存性，则就有局限性
            if (type) {
                remainNum = ds.getDouble("RemainNum_");
                // When a single lot is named in LotNo, only that lot is marked, with its whole
                // remaining stock, and the requested quantity is not spread.
                if (headIn.hasValue("LotNo")) {
                    if (headIn.getString("LotNo").equals(ds.getString("LotNo_"))) {
                        ds.setValue("IsChecked", autoSelect);
                        ds.setValue("SelectNum", remainNum);
                    }
                } else {
                    // The quantity is spread greedily in query order. For Num_ 10 and lots with 6,
                    // 5 and 3 remaining, the first gets 6 (num becomes 4), the second gets 4 (num
                    // becomes -1), and the third is not marked. A lot that is not reached keeps
                    // the SelectNum from SQL, its full remaining stock, without IsChecked.
                    if (num > 0) {
                        ds.setValue("IsChecked", autoSelect);
                        if (remainNum <= num)
                            ds.setValue("SelectNum", remainNum);
                        else
                            ds.setValue("SelectNum", num);
                    }
                    // Rounding to four decimals after each subtraction keeps floating-point
                    // leftovers from making num slightly positive.
                    num = Utils.roundTo(num - remainNum, -4);
                }
                // With appointLotNo set, every row's SelectNum is reset to 0 while IsChecked stays
                // as set, leaving the caller to enter the quantities.
                if (appointLotNo) {
                    ds.setValue("SelectNum", 0);
                }
            } else {
                // The false branch spreads Num_ over UsedNum_ in the same greedy way, but it never
                // sets IsChecked.
                usedNum = ds.getDouble("UsedNum_");
                if (num > 0) {
                    if (usedNum <= num)
                        ds.setValue("SelectNum", usedNum);
                    else
                        ds.setValue("SelectNum", num);
                }
                num = Utils.roundTo(num - usedNum, -4);
            }
        }
        //查询当前单据是否已保存过批号
        DataSet cdsTmp = EntityMany.open(handle, LotNoDetailEntity.class, sqlWhere -> {
            sqlWhere.eq("PartCode_", partCode);
            sqlWhere.eq("TBNo_", tbNo);
            if (headIn.hasValue("LotNo_")) {
                sqlWhere.eq("LotNo_", headIn.getString("LotNo_"));
            }
        }).dataSet().disableStorage();
        // Earlier choices are restored only for interactive calls; autoSelectLotNo sets
        // autoSelect, which keeps the fresh spread. With the customer plugin, rows match on lot
        // alone. Otherwise they match on source and lot, and at most Num_ rows are restored,
        // counted by i.
        if (!autoSelect && !cdsTmp.eof()) {
            ds.first();
            int i = 0;
            while (ds.fetch()) {
                if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                    if (cdsTmp.locate("LotNo_", ds.getString("LotNo_"))) {
                        ds.setValue("IsChecked", true);
                        ds.setValue("SelectNum", cdsTmp.getDouble("Num_"));
                    }
                } else {
                    if (cdsTmp.locate("SrcNo_;LotNo_", ds.getString("SrcNo_"), ds.getString("LotNo_"))) {
                        if (i < headIn.getDouble("Num_")) {
                            if (headIn.hasValue("LotNo")) {
                                if (headIn.getString("LotNo").equals(ds.getString("LotNo_"))) {
                                    ds.setValue("IsChecked", true);
                                    ds.setValue("SelectNum", cdsTmp.getDouble("Num_"));
                                    i++;
                                }
                            } else {
                                ds.setValue("IsChecked", true);
                                ds.setValue("SelectNum", cdsTmp.getDouble("Num_"));
                                i++;
                            }
                        }
                    }
                }
            }
        }
        // CorpNo_ is put in the result head so the caller knows which corporation the lots belong
        // to.
        ds.head().setValue("CorpNo_", handle.getCorpNo());
        return ds.setState(1).disableStorage();
    }

    // 保存当前单据所选批号信息
    public DataSet saveLotNo(IHandle handle, DataSet dataIn) throws DataException {
        // Replaces the saved lots of one part on one document inside a transaction. Existing rows
        // are deleted first, and each selected row is then passed to the LotNoManager bean for the
        // document prefix. A lot held in several source rows is split across them.
        DataRow headIn = dataIn.head();
        FastDate tbDate = headIn.getFastDate("TBDate_");
        String partCode = headIn.getString("PartCode_");
        String tbNo = headIn.getString("TBNo_");
        boolean appointLotNo = headIn.getBoolean("appointLotNo");
        // TBNo_ must have at least two characters; the prefix selects the bean named lotNo_ plus
        // the prefix, such as lotNo_BC.
        String tb = tbNo.substring(0, 2);

        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource
                .callLocal(handle, DataRow.of("tb", TBType.AB.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_");
        try (Transaction tx = new Transaction(handle)) {
            // 先清除再新增
            EntityMany.open(handle, LotNoDetailEntity.class, where -> {
                where
                        .eq("PartCode_", partCode)
                        .eq("TBNo_", tbNo);
                // Under source 2 or 3, when the head names a lot, only that lot's rows are
                // deleted, so rows saved for the part's other orders or manage numbers remain.
                if (headIn.hasValue("LotNo_") && lotNoSource != 1) {
                    where.eq("LotNo_", headIn.getString("LotNo_"));
                }
            }).deleteAll();

            LotNoManager bean = Application.getBean(handle, "lotNo_" + tb);
            dataIn.first();
            // For BA documents, every TranC2B line of this part takes the lot of the first
            // incoming row, because dataIn.first() has just placed the cursor there. It throws
            // when the document has no such line.
            if (tbNo.startsWith(TBType.BA.name())) {
                EntityMany.open(handle, Tranc2bEntity.class, where -> {
                            where.eq("TBNo_", tbNo).eq("PartCode_", partCode);
                        })
                        .isEmptyThrow(() -> new DataQueryException(
                                Lang.as("找不到单据编号：%s，商品编号：%s 的单身记录！"), tbNo, partCode))
                        .updateAll(item -> item.setLotNo_(dataIn.getString("LotNo_")));
            }
            String lotNo;
            double num = 0, total;
            while (dataIn.fetch()) {
                lotNo = dataIn.getString("LotNo_");
                String srcNo = dataIn.getString("SrcNo_");
                // With appointLotNo, SelectNum is never read and num stays at its starting 0 for
                // every save.
                if (!appointLotNo) {
                    num = dataIn.getDouble("SelectNum");
                }
                String cwCode = dataIn.getString("CWCode_");
                // 同一批号存在多笔来源明细时，按来源单据拆分保存
                DataSet data = searchSrcNo(handle, DataRow.of("PartCode_", partCode, "LotNo_", lotNo,
                        "CWCode_", cwCode));
                // When the lot sits in several source rows, the quantity is taken from the oldest
                // first. For a selection of 8 and sources with 5 and 6 remaining, 5 is saved
                // against the first, total drops to 3, and 3 is saved against the second before
                // the loop breaks.
                if (data.size() > 1) {
                    total = num;
                    while (data.fetch()) {
                        if (data.getDouble("Num_") >= total) {
                            bean.save(tbNo, lotNo, tbDate, partCode, total, cwCode, data.getString("TBNo_"));
                            break;
                        } else {
                            bean.save(tbNo, lotNo, tbDate, partCode, data.getDouble("Num_"), cwCode, data.getString("TBNo_"));
                            total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                        }
                    }
                } else {
                    // 根据前端传来的已选好的批号信息来进行保存
                    bean.save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo);
                }
            }
            // Nothing is committed until every row has been saved, so an exception part-way leaves
            // the transaction uncommitted.
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 根据货品编号，查对应有库存的批号
    public DataSet searchLotNoTotal(IHandle handle, DataRow headIn) {
        // Lists lots of batch-managed parts with first-in and last-out data and summed quantities,
        // one row per part and lot, at most 100 rows unless MaxRecord_ says otherwise. Plugins can
        // add selected columns and joins. When any plugin is present, FirstInNo_ is not selected.
        List<Plugin_SvrLotNo_searchLotNoTotal> plugins = PluginFactory.getPlugins(handle, Plugin_SvrLotNo_searchLotNoTotal.class);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.PartCode_,p.Desc_,p.Spec_,t.LotNo_,t.FirstInDate_,t.LastOutDate_,t.LastOutNo_,d.LotNoFinalTime_,");
        // Plugin column fragments must end with a comma, because the next line begins directly
        // with the InNum_ sum.
        plugins.forEach(item -> item.searchLotNoTotal_addSelect(ds));
        if (plugins.isEmpty()) {
            ds.add("t.FirstInNo_,");
        }
        // InNum_ counts origin inbound rows, OutNum_ counts outbound rows, and SurplusNum_ is what
        // is left of the origin rows. An origin row of 10 with 4 used, plus an outbound row of 4,
        // gives 10, 4 and 6.
        ds.add("sum(case when (d.Type_=0 and (d.SrcNo_='' or d.SrcNo_ is null)) then d.Num_ else 0 end) as InNum_,");
        ds.add("sum(case when d.Type_=1 then d.Num_ else 0 end) as OutNum_,");
        ds.add("sum(case when (d.Type_=0 and (d.SrcNo_='' or d.SrcNo_ is null)) then d.Num_-d.UsedNum_ else 0 end) as SurplusNum_");
        ds.add("from %s t", "t_lotno_total");
        ds.add("inner join %s d on d.CorpNo_=t.CorpNo_ and d.PartCode_=t.PartCode_ and d.LotNo_=t.LotNo_ and d.Final_=1",
                "t_lotno_detail");
        ds.add("inner join %s p on t.CorpNo_=p.CorpNo_ and t.PartCode_=p.Code_", "PartInfo");
        plugins.forEach(item -> item.searchLotNoTotal_joinTable(handle, ds));

        // setDataRow lets the bare eq calls on the three part class columns take their values from
        // the request fields of the same names.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("t.CorpNo_", handle.getCorpNo());
        where.eq("p.Class1_")
                .eq("p.Class2_")
                .eq("p.Class3_")
                .eq("p.UseLotNumber_", true);
        // likeSearch is a nested AND group. The text search is an OR over part code, description
        // and specification, and the Desc_, Spec_ and LotNo_ filters are joined to it with AND.
        SqlWhere likeSearch = where.AND();
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            likeSearch
                    .like("t.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Desc_")) {
            likeSearch.AND().like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            likeSearch.AND().like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("LotNo_")) {
            likeSearch.AND().like("t.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("CWCode_")) {
            where.eq("d.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("Reject_")) {
            where.eq("dd.Reject_", headIn.getString("Reject_"));
        }
        if (headIn.hasValue("STCode_")) {
            where.eq("d.STCode_", headIn.getString("STCode_"));
        }
        where.build();
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        else
            ds.setMaximum(100);
        ds.add("group by d.PartCode_,d.LotNo_");
        // Stock_ works as a flag: when present, lots whose SurplusNum_ is zero are dropped after
        // grouping.
        if (headIn.hasValue("Stock_"))
            ds.add("having sum(case when (d.Type_=0 and (d.SrcNo_='' or d.SrcNo_ is null)) then d.Num_-d.UsedNum_ else 0 end)<>0");

        // Lots sort by description and specification first, then by LotNoFinalTime_ and first-in
        // date within each part.
        ds.add("order by p.Desc_,p.Spec_,d.LotNoFinalTime_,t.FirstInDate_");
        ds.openReadonly();
        return ds.setState(1).disableStorage();
    }

    @DataValidates({
            @DataValidate(value = "PartCode_", message = "商品编号不允许为空！"),
            @DataValidate(value = "LotNo_", message = "批号不允许为空！")
    })
    // 批号明细查询
    public DataSet searchLotNoDetail(IHandle handle, DataRow headIn) {
        // Lists every final detail row of one exact lot of one part in insertion order, with the
        // same RemainNum rule as searchLotNoByPartCode plus LotNoFinalTime_.
        String partCode = headIn.getString("PartCode_");
        String lotNo = headIn.getString("LotNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.PartCode_,p.Desc_,p.Spec_,d.TBDate_,d.TBNo_,d.Type_,d.Num_,d.UsedNum_,d.CWCode_,d.SrcNo_,");
        ds.add("(case when (d.Type_=0 and (d.SrcNo_='' or d.SrcNo_ is null)) then d.Num_-d.UsedNum_ else 0 end) as RemainNum,");
        ds.add("d.LotNoFinalTime_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        ds.addWhere()
                .eq("d.CorpNo_", handle.getCorpNo())
                .eq("d.PartCode_", partCode)
                .eq("d.LotNo_", lotNo)
                .eq("d.Final_", true)
                .build();
        ds.add("order by d.UID_");
        ds.openReadonly();
        // With the customer plugin, each AD row's document number is replaced by the ManageNo_ of
        // its Status_ 1 TranC2H header when that is not empty. This runs one extra query per AD
        // row.
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            while (ds.fetch()) {
                if (ds.getString("TBNo_").startsWith(TBType.AD.name())) {
                    MysqlQuery mq = new MysqlQuery(handle);
                    mq.add("select ManageNo_ from %s", "TranC2H");
                    mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", ds.getString("TBNo_"))
                            .eq("Status_", 1).build();
                    mq.openReadonly();
                    if (!mq.eof() && !Utils.isEmpty(mq.getString("ManageNo_")))
                        ds.setValue("TBNo_", mq.getString("ManageNo_"));
                }
            }
        }
        return ds.setState(1).disableStorage();
    }

    // 根据单号，查对应的批号明细
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet searchTBNoLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        // TBNo_ may list several documents separated by commas, so "AB1,AB2" searches both. Unlike
        // the other detail queries here, rows are not limited to final ones.
        String[] tbNos = headIn.getString("TBNo_").split(",");
        List<String> tbNo = new ArrayList<>();
        Collections.addAll(tbNo, tbNos);
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.PartCode_,p.Desc_,p.Spec_,p.EnDesc_,d.LotNo_,d.Num_,d.CWCode_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        ds.addWhere()
                .eq("d.CorpNo_", handle.getCorpNo())
                .in("d.TBNo_", tbNo)
                .build();
        ds.add("order by d.PartCode_");
        ds.openReadonly();
        return ds.setState(1).disableStorage();
    }

    // 自动选择并保存单据的批号
    @DataValidates({@DataValidate("TBNo_"), @DataValidate("Type_"), @DataValidate("Table")})
    public DataSet autoSelectLotNo(IHandle handle, DataRow headIn) throws DataException {
        // For each lot-managed line group of a document, it asks getSelectLotNo for an automatic
        // spread and feeds the marked lots to saveLotNo. No transaction is opened here; each
        // saveLotNo call opens and commits its own.
        String tbNo = headIn.getString("TBNo_");
        boolean type = headIn.getBoolean("Type_");
        String table = tablePrefix(headIn.getString("Table"));
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource
                .callLocal(handle, DataRow.of("tb", TBType.AB.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_");
        //获取单据中所有商品信息
        MysqlQuery ds = new MysqlQuery(handle);
        // The left join to t_lotno_detail supplies SrcNo_, and it can repeat a body line once for
        // each lot row already saved for that part. Under source 2 or 3, sum(distinct) adds each
        // distinct line quantity once, so a line of 5 joined to two lot rows counts as 5 rather
        // than 10.
        ds.add("select distinct b.PartCode_,b.Desc_,b.Spec_,b.Unit_,h.TBDate_,d.SrcNo_,b.CWCode_");
        if (tbNo.startsWith(TBType.BC.name())) {
            if (lotNoSource == 2) {
                ds.add(",sum(distinct b.Num_) as Num_,b.OrdNo_ as LotNo_");
            } else if (lotNoSource == 3) {
                ds.add(",sum(distinct b.Num_) as Num_,b.ManageNo_ as LotNo_");
            } else {
                ds.add(",sum(b.Num_) as Num_,'' as LotNo_");
            }
        } else {
            ds.add(",sum(b.Num_) as Num_");
        }
        ds.add("from %sb b", table);
        ds.add("inner join %sh h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", table);
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("left join %s d on d.CorpNo_=b.CorpNo_ and d.PartCode_=b.PartCode_ and d.TBNo_=b.TBNo_", "t_lotno_detail");
        ds.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("p.UseLotNumber_", 1) //批号管理货品
                .neq("b.Num_", 0)
                .build();
        // The grouping matches getLotData, so a sales document under source 2 or 3 yields one
        // spread per part and order or manage number.
        if (tbNo.startsWith(TBType.BC.name())) {
            if (lotNoSource == 2) {
                ds.add("group by b.PartCode_,b.OrdNo_");
            } else if (lotNoSource == 3) {
                ds.add("group by b.PartCode_,b.ManageNo_");
            } else {
                ds.add("group by b.PartCode_");
            }
        } else {
            ds.add("group by b.PartCode_");
        }
        ds.openReadonly();
        String partCode;
        double num;
        while (ds.fetch()) {
            partCode = ds.getString("PartCode_");
            num = ds.getDouble("Num_");
            //获取可选批号
            DataRow record = new DataRow();
            record.setValue("PartCode_", partCode);
            record.setValue("Type_", type);
            record.setValue("Num_", num);
            record.setValue("TBNo_", tbNo);
            record.setValue("CWCode_", ds.getString("CWCode_"));
            // autoSelect stops getSelectLotNo from restoring earlier choices, so every row it
            // marks comes from the greedy spread.
            record.setValue("autoSelect", "true");
            // Under source 2 or 3, the sales line's order or manage number fixes the lot.
            // getSelectLotNo then filters by it, and saveLotNo deletes only that lot's rows.
            if (tbNo.startsWith(TBType.BC.name()) && lotNoSource != 1) {
                record.setValue("LotNo_", ds.getString("LotNo_"));
            }
            DataSet dataSet = getSelectLotNo(handle, record);

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBDate_", ds.getFastDate("TBDate_"));
            dataIn.head().setValue("PartCode_", partCode);
            dataIn.head().setValue("TBNo_", tbNo);
            if (tbNo.startsWith(TBType.BC.name()) && lotNoSource != 1) {
                dataIn.head().setValue("LotNo_", ds.getString("LotNo_"));
            }
            dataSet.first();
            // Only marked lots go to saveLotNo. appointLotNo is absent from this head, so
            // saveLotNo uses each SelectNum.
            while (dataSet.fetch()) {
                if (dataSet.getBoolean("IsChecked")) {
                    dataIn.append();
                    dataIn.setValue("LotNo_", dataSet.getString("LotNo_"));
                    dataIn.setValue("SrcNo_", dataSet.getString("SrcNo_"));
                    dataIn.setValue("SelectNum", dataSet.getDouble("SelectNum"));
                    dataIn.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            saveLotNo(handle, dataIn);
        }
        return new DataSet().setState(1);
    }

    // 商品保质期查询
    public DataSet commodityValidity(IHandle handle, DataRow headIn) throws DataException {
        // Lists lot totals that have a production date, adding ExpirationTime_ (production date
        // plus the part's WarrantyDay_ days) and length (SurplusNum_ divided by Volume_, rounded
        // to two decimals). When WarrantyDay is sent, only lots that expire within that many days
        // of today are kept.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select tlt.InNum_,tlt.OutNum_,tlt.SurplusNum_,tlt.LotNo_,tlt.PartCode_,p.Desc_,p.Spec_,");
        ds.add("p.Unit_,tlt.ProductionDate_,p.WarrantyDay_,p.Volume_");
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            ds.add(",d.Reject_,d.Cause_");
        }
        ds.add("from %s tlt", "t_lotno_total");
        ds.add("inner join %s p on tlt.CorpNo_=p.CorpNo_ and tlt.PartCode_=p.Code_", "PartInfo");
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            ds.add("left join %s d on d.CorpNo_=tlt.CorpNo_ and d.PartCode_=tlt.PartCode_ and d.LotNo_=tlt.LotNo_",
                    "t_proday_detail");
        }
        var where = ds.addWhere();
        where.eq("tlt.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("FirstInDate_From"))
            where.between("tlt.FirstInDate_", headIn.getFastDate("FirstInDate_From"),
                    headIn.getFastDate("FirstInDate_To"));
        if (headIn.hasValue("Class1_"))
            where.eq("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            where.eq("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            where.eq("p.Class3_", headIn.getString("Class3_"));
        var and = where.AND();
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            and
                    .like("tlt.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Desc_"))
            and.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            and.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("LotNo_"))
            and.like("tlt.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Stock_From") && headIn.hasValue("Stock_To"))
            and.between("tlt.SurplusNum_", headIn.getDouble("Stock_From"), headIn.getDouble("Stock_To"));
        // Requiring a non-null ProductionDate_ guarantees that the date arithmetic below always
        // has a date to work from.
        if (headIn.hasValue("Reject_")) and.eq("d.Reject_", headIn.getString("Reject_"));
        where.isNull("tlt.ProductionDate_", false);
        where.build();
        if (headIn.hasValue("CWCode_")) {
            // 转义引号与反斜杠，避免拼入 SQL 的仓别代码被注入
            String cwCode = headIn.getString("CWCode_").replace("\\", "\\\\").replace("'", "''");
            // The warehouse filter is added as raw SQL after build(): an EXISTS test for a detail
            // row of the same part and lot in the requested warehouse.
            ds.add("and exists(select d.PartCode_,d.LotNo_ from %s d where d.CorpNo_=tlt.CorpNo_", "t_lotno_detail");
            ds.add("and d.PartCode_=tlt.PartCode_ and d.LotNo_=tlt.LotNo_ and d.CWCode_='%s')", cwCode);
        }
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        ds.openReadonly().disableStorage();
        int day = 30;
        if (headIn.hasValue("WarrantyDay")) {
            day = headIn.getInt("WarrantyDay");
        }
        while (ds.fetch()) {
            // length is computed only for a non-zero volume, so SurplusNum_ 25 with Volume_ 4
            // gives 6.25.
            if (ds.getDouble("Volume_") != 0) {
                ds.setValue("length", Utils.roundTo(ds.getDouble("SurplusNum_") / ds.getDouble("Volume_"), -2));
            }
            Datetime productionDate = ds.getFastDate("ProductionDate_");
            Datetime inc = productionDate.inc(Datetime.DateType.Day, ds.getInt("WarrantyDay_"));
            if (headIn.hasValue("WarrantyDay")) {
                // 与当前时间对比，剩余天数超出范围的不显示
                if (inc.subtract(Datetime.DateType.Day, new FastDate()) > day) {
                    ds.delete();
                    continue;
                }
            }
            ds.setValue("ExpirationTime_", inc);
        }
        return ds.setState(1);
    }

    // 商品选择框-按批号 抓取
    public DataSet importLotNo(IHandle handle, DataRow headIn) throws DataException {
        // Supplies the part picker with one row per part and lot from final inbound detail rows of
        // batch-managed parts whose Used_ is not 2. Stock sums the remaining quantity of origin
        // rows only.
        List<Plugin_SvrLotNo_importLotNo> pluginsList = PluginFactory.getPlugins(handle, Plugin_SvrLotNo_importLotNo.class);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select tld.PartCode_,p.Code_,tld.LotNo_,p.Desc_,p.Spec_,p.Unit_,");
        ds.add("sum(case when (tld.SrcNo_='' or tld.SrcNo_ is null) then tld.Num_-tld.UsedNum_ else 0 end) as Stock,");
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            ds.add("d.Reject_,d.Cause_,");
        }
        // Plugin fields go between the Stock sum and p.UPControl_, so each fragment must end with
        // a comma.
        pluginsList.forEach(item -> item.importLotNo_attachField(ds));
        ds.add("p.UPControl_,p.BoxNum_ as Rate1_,p.BoxNum_,p.Remark_,p.CostUP_,p.Brand_,p.InUP_,");
        // TBNo_ shows the source document when SrcNo_ is not null, otherwise the row's own
        // document; an empty SrcNo_ is shown as it is.
        ds.add("ifnull(tld.SrcNo_,tld.TBNo_) as TBNo_ from %s tld", "t_lotno_detail");
        ds.add("inner join %s p on p.CorpNo_=tld.CorpNo_ and p.Code_=tld.PartCode_", "PartInfo");
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            ds.add("left join %s d on d.CorpNo_=tld.CorpNo_ and d.PartCode_=tld.PartCode_ and d.LotNo_=tld.LotNo_",
                    "t_proday_detail");
        }
        SqlWhere where = ds.addWhere();
        where.eq("tld.CorpNo_", handle.getCorpNo());
        SqlWhere likeSearch = where.AND();
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            likeSearch
                    .like("tld.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Brand_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("PartClass_")) {
            // PartClass_ holds up to three class levels separated by "->". "Tools->Hand" sets
            // Class1_ to Tools and Class2_ to Hand and leaves Class3_ open.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0)
                where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("CWCode_")) {
            where.eq("tld.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("Desc_")) {
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("LotNo_")) {
            where.like("tld.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.All);
        }
        // 查询明细使用
        if (headIn.hasValue("LotNo")) {
            where.eq("tld.LotNo_", headIn.getString("LotNo"));
        }
        if (headIn.hasValue("PartCode_")) {
            where.eq("tld.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Brand_")) {
            where.like("p.Brand_", headIn.getString("Brand_"), SqlWhere.LinkOptionEnum.All);
        }
        where.eq("tld.Final_", true)
                .eq("p.UseLotNumber_", true) //批号管理货品
                .eq("tld.Type_", 0)
                .neq("p.Used_", 2);
        // Stock works as a flag that drops fully used detail rows before grouping.
        if (headIn.hasValue("Stock")) {
            where.neq("tld.Num_-tld.UsedNum_", 0);
        }
        if (headIn.hasValue("Reject_") &&
                PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            where.eq("d.Reject_", headIn.getString("Reject_"));
        }
        where.build();
        ds.add("group by tld.PartCode_,tld.LotNo_");
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Returns the final inbound rows of one part, lot and warehouse that still have stock, oldest
     * first by UID_, with Num_ holding each row's remaining quantity. saveLotNo walks them in this
     * order when one lot spans several source documents.
     */
    public static DataSet searchSrcNo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select tld.TBNo_,tld.Num_-tld.UsedNum_ as Num_");
        ds.add("from %s tld", "t_lotno_detail");
        ds.add("inner join %s p on p.CorpNo_=tld.CorpNo_ and p.Code_=tld.PartCode_", "PartInfo");
        var where = ds.addWhere();
        where.eq("tld.CorpNo_", handle.getCorpNo());
        where.eq("tld.PartCode_", headIn.getString("PartCode_"));
        where.eq("tld.LotNo_", headIn.getString("LotNo_"));
        where.eq("tld.CWCode_", headIn.getString("CWCode_"));
        where.gt("tld.Num_-tld.UsedNum_ ", 0);
        where.eq("tld.Final_", true)
                .eq("tld.Type_", 0)
                .neq("p.Used_", 2);
        where.build();
        ds.add("order by tld.UID_");
        ds.openReadonly();
        return ds;
    }

    // 获取批号库存
    public static double getLotNoStock(IHandle handle, String cwCode, String partCode, String lotNo) {
        // An empty lot number returns 0 without a query.
        if (Utils.isEmpty(lotNo))
            return 0;
        MysqlQuery ds = new MysqlQuery(handle);
        // Stock is inbound minus outbound over every final row of the lot in the warehouse,
        // including rows with a SrcNo_. Inbound 10 and 5 with outbound 3 give 12.
        ds.add("select sum(case when tld.Type_=0 then tld.Num_ else -tld.Num_ end) as Stock");
        ds.add("from %s tld", "t_lotno_detail");
        ds.add("inner join %s p on p.CorpNo_=tld.CorpNo_ and p.Code_=tld.PartCode_", "PartInfo");
        ds.addWhere()
                .eq("tld.CorpNo_", handle.getCorpNo())
                .eq("tld.PartCode_", partCode)
                .eq("tld.LotNo_", lotNo)
                .eq("tld.CWCode_", cwCode)
                .eq("tld.Final_", true)
                .build();
        ds.openReadonly();
        return ds.getDouble("Stock");
    }

    /**
     * Returns the warehouse codes on the TranB2B lines of one document and part.
     */
    public DataSet searchCWCode(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CWCode_ from %s", "TranB2B");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("TBNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).build();
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Saves the lots of several parts of one document in one call. The head supplies the date,
     * document, source document and warehouse for every row. Each part's old rows are deleted
     * once, at its first row, so rows (P1,L1), (P1,L2) and (P2,L3) delete P1, save L1 and L2, then
     * delete P2 and save L3. No transaction is opened here.
     */
    public DataSet saveLotNoAll(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        FastDate tbDate = headIn.getFastDate("TBDate_");
        String tbNo = headIn.getString("TBNo_");
        String srcNo = headIn.getString("SrcNo_");
        String cwCode = headIn.getString("CWCode_");
        String tb = tbNo.substring(0, 2);
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource
                .callLocal(handle, DataRow.of("tb", TBType.AB.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_");
        LotNoManager bean = Application.getBean(handle, "lotNo_" + tb);
        dataIn.first();
        String lotNo;
        double num;
        List<String> cleared = new ArrayList<>();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            lotNo = dataIn.getString("LotNo_");
            num = dataIn.getDouble("Num_");
            // 先清除再新增
            if (!cleared.contains(partCode)) {
                cleared.add(partCode);
                EntityMany.open(handle, LotNoDetailEntity.class, where -> {
                    where.eq("PartCode_", partCode)
                            .eq("TBNo_", tbNo);
                    // The lot restriction comes from the head, not the row, so under source 2 or 3
                    // it limits the delete for every part in the call.
                    if (headIn.hasValue("LotNo_") && lotNoSource != 1) {
                        where.eq("LotNo_", headIn.getString("LotNo_"));
                    }
                }).deleteAll();
            }
            bean.save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo);
        }
        return new DataSet().setState(1);
    }

    //调拨确认时 插入表体部分 与 LotData信息
    public DataSet appendBodyAndLotNoDetail(IHandle handle, DataRow headIn) throws WorkingException,
            DataValidateException, DataQueryException {
        // When a transfer is confirmed, it adds body lines and lot rows for one lot moving from
        // the header's source warehouse to its target. For each origin row of the lot with stock
        // left in the source, it adds or increases a Tranb3b line, writes a non-final outbound row
        // that keeps its source, and creates or increases a non-final inbound row in the target.
        // It all runs in one transaction, and the updated body is returned.
        try (Transaction tx = new Transaction(handle)) {
            String lotNo = headIn.getString("LotNo_");
            String tbNo = headIn.getString("TBNo_");
            //获取单头信息
            MysqlQuery TranH = new MysqlQuery(handle);
            TranH.add("select TBDate_,SrcWHCode_,TarWHCode_ from %s", "TranB3H");
            TranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            TranH.openReadonly();
            if (TranH.eof()) {
                throw new DataQueryException(String.format(Lang.as("调拨单 %s 不存在!"), tbNo));
            }
            String srcWHCode = TranH.getString("SrcWHCode_");
            String tarWHCode = TranH.getString("TarWHCode_");
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select LotNo_,TBNo_,PartCode_,Final_,Num_,UsedNum_ from %s", "t_lotno_detail");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("LotNo_", lotNo).eq("CWCode_", srcWHCode).build();
            // Only final origin inbound rows with a non-zero balance are taken from the source
            // warehouse.
            ds.add("and Type_=%s and Final_=1 and Num_-UsedNum_<>0 and (SrcNo_='' or SrcNo_ is null)", 0);
            ds.openReadonly();
            DataValidateException.stopRun(String.format(Lang.as("批号 %s 不存在或批号库存为零!"), lotNo), ds.eof());
            // Totals the remaining stock per part, lot and source warehouse. Origin rows of 4 and
            // 6 for part P1, lot L in W01 give "P1;L;W01" → 10, and every body line of that part
            // and lot records 10 as Stock_.
            Map<String, Double> stocks = ds.records().stream().collect(Collectors.groupingBy(g -> String.join(";", g.getString("PartCode_"),
                    g.getString("LotNo_"), srcWHCode), Collectors.summingDouble(s -> s.getDouble("Num_") - s.getDouble("UsedNum_"))));
            //插入调拨单身
            EntityMany<Tranb3b> entityB = EntityMany.open(handle, Tranb3b.class, new String[]{tbNo});
            while (ds.fetch()) {
                String srcNo = ds.getString("TBNo_");
                String lotNo1 = ds.getString("LotNo_");
                String partCode = ds.getString("PartCode_");
                double num = ds.getDouble("Num_") - ds.getDouble("UsedNum_");
                double stock = stocks.get(String.join(";", partCode, lotNo1, srcWHCode));
                // The part must exist in PartInfo; its description, unit, box number and purchase
                // price fill the new body line.
                EntityOne<PartinfoEntity> entity = EntityOne.open(handle, PartinfoEntity.class, new String[]{partCode}).isEmptyThrow(() -> new DataQueryException(Lang.as("该批号明细的商品不存在！")));
                // The first origin row of a part and lot inserts a line numbered one above the
                // current count. Later rows add to it, so 4 and then 6 give Num_ 10.
                if (!entityB.dataSet().locate("PartCode_;LotNo_", partCode, lotNo1)) {
                    entityB.insert(tranb -> {
                        tranb.setTBNo_(tbNo);
                        tranb.setIt_(entityB.size() + 1);
                        tranb.setSrcCWCode_(srcWHCode);
                        tranb.setTarCWCode_(tarWHCode);
                        tranb.setPartCode_(partCode);
                        tranb.setDesc_(entity.get().getDesc_());
                        tranb.setSpec_(entity.get().getSpec_());
                        tranb.setUnit_(entity.get().getUnit_());
                        tranb.setNum_(num);
                        tranb.setFinal_(false);
                        tranb.setStock_(stock);
                        // A BoxNum_ of 0 becomes a rate of 1, so the Num1_ division below never
                        // divides by zero. Num_ 10 with BoxNum_ 4 gives Num1_ 2.5.
                        tranb.setRate1_(entity.get().getBoxNum_() == 0.0 ? 1.0 : entity.get().getBoxNum_());
                        tranb.setLotNo_(lotNo1);
                        tranb.setOriUP_(entity.get().getInUP_());
                        tranb.setBoxGauge_(lotNo1); //更新箱标
                        tranb.setOriAmount_(tranb.getNum_() * tranb.getOriUP_());
                        tranb.setNum1_(Utils.roundTo(tranb.getNum_() / tranb.getRate1_(), -4));
                    });
                } else {
                    // Updates only the body row of the matching part and lot.
                    entityB.updateAll(tranb -> {
                        if (!partCode.equals(tranb.getPartCode_()) || !lotNo1.equals(tranb.getLotNo_()))
                            return;
                        tranb.setNum_(Utils.roundTo(tranb.getNum_() + num, -4));
                        tranb.setNum1_(Utils.roundTo(tranb.getNum_() / tranb.getRate1_(), -4));
                        tranb.setOriAmount_(Utils.roundTo(tranb.getNum_() * tranb.getOriUP_(), -4));
                    });
                }

                //插入LotNoDetail
                EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(handle, LotNoDetailEntity.class, new String[]{partCode, lotNo1, tbNo, srcNo, srcWHCode});
                if (entityOne.isPresent()) {
                    throw new DataValidateException(String.format(Lang.as("批号 %s 的商品已存在!"), lotNo1));
                }
                //允转出的明细
                LotNoDetailEntity item = new LotNoDetailEntity();
                item.setCorpNo_(handle.getCorpNo());
                item.setPartCode_(partCode);
                item.setLotNo_(lotNo1);
                item.setTBDate_(TranH.getFastDate("TBDate_"));
                item.setTBNo_(tbNo);
                item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                item.setNum_(num);
                item.setUsedNum_(0.0);
                item.setCWCode_(srcWHCode);
                item.setFinal_(false);
                item.setSrcNo_(srcNo);
                entityOne.post(item);

                // There is one target inbound row per part, lot and transfer in the target
                // warehouse, and each origin row's quantity is added to it.
                EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(handle, LotNoDetailEntity.class, where -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                    where.eq("TBNo_", tbNo);
                    where.eq("CWCode_", tarWHCode);
                    where.eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal());
                });
                if (entityOneD.isEmpty()) {
                    //已转入库存的明细
                    LotNoDetailEntity item1 = new LotNoDetailEntity();
                    item1.setCorpNo_(handle.getCorpNo());
                    item1.setPartCode_(partCode);
                    item1.setLotNo_(lotNo1);
                    item1.setTBDate_(TranH.getFastDate("TBDate_"));
                    item1.setTBNo_(tbNo);
                    item1.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                    item1.setNum_(num);
                    item1.setUsedNum_(0.0);
                    item1.setCWCode_(tarWHCode);
                    item1.setFinal_(false);
                    entityOneD.post(item1);
                } else {
                    LotNoDetailEntity item1 = entityOneD.get();
                    // An existing target row of 4 receiving 6 becomes 10, rounded to four
                    // decimals, and stays non-final until the transfer is posted.
                    item1.setNum_(Utils.roundTo(item1.getNum_() + num, -4));
                    item1.setCWCode_(tarWHCode);
                    item1.setTBDate_(TranH.getFastDate("TBDate_"));
                    item1.setFinal_(false);
                    item1.post();
                }
            }
            // The commit comes only after every origin row has produced its body line and both lot
            // rows.
            tx.commit();
            return entityB.dataSet().setState(1);
        }
    }

    /**
     * Totals remaining lot stock per customer short name. It links a lot to a customer when the
     * lot number equals the ManageNo_ of a Status_ 1 order dated within the last year.
     */
    public DataSet cusStockTotal(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Each row's stock counts only for origin rows; rows copied from a source document
        // contribute 0.
        ds.add("select d.LotNo_,case when (d.SrcNo_='' or d.SrcNo_ is null) then d.Num_-d.UsedNum_ else 0 end as Stock_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("d.CorpNo_", handle.getCorpNo()).eq("d.Final_", true).eq("d.Type_", 0);
        where.eq("p.UseLotNumber_", true).neq("p.Used_", 2);
        where.neq("d.Num_-d.UsedNum_", 0);
        where.build();
        // There is no default row limit here; MaxRecord_ applies only when it is sent.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        List<String> lotNos = ds.records().stream().map(m -> m.getString("LotNo_")).collect(Collectors.toList());
        MysqlQuery mq = null;
        // When no lot rows are found, no order query runs and mq stays null, so no customer fields
        // are set.
        if (!Utils.isEmpty(lotNos)) {
            mq = new MysqlQuery(handle);
            mq.add("select ManageNo_,CusCode_,SalesCode_ from %s", "OrdH");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .between("TBDate_", new Datetime().inc(Datetime.DateType.Year, -1), new Datetime())
                    .eq("Status_", 1).in("ManageNo_", lotNos).build();
            mq.openReadonly();
        }
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        if (mq != null) {
            while (ds.fetch()) {
                if (mq.locate("ManageNo_", ds.getString("LotNo_"))) {
                    ds.setValue("CusCode_", mq.getString("CusCode_"));
                    // The short name comes from the cached customer entity for the order's
                    // customer code, and the salesperson name comes from userList.
                    ds.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, mq.getString("CusCode_")));
                    ds.setValue("SalesName_", userList.getName(mq.getString("SalesCode_")));
                }
            }
        }
        DataSet dataSet = new DataSet();
        ds.first();
        while (ds.fetch()) {
            // The customer filter is applied in memory after the lookup, so it compares against
            // the customer code taken from the order.
            if (headIn.hasValue("CusCode_") && !ds.getString("CusCode_").equals(headIn.getString("CusCode_"))) {
                continue;
            }
            // Rows are merged by customer short name. Three rows with 2, 3 and 5 for the same name
            // give Stock_ 10, and SalesName_ comes from the first of them.
            if (!dataSet.locate("CusName_", ds.getString("CusName_"))) {
                dataSet.append();
                dataSet.setValue("CusName_", ds.getString("CusName_"));
                dataSet.setValue("Stock_", ds.getDouble("Stock_"));
                dataSet.setValue("SalesName_", ds.getString("SalesName_"));
            } else {
                dataSet.setValue("Stock_", dataSet.getDouble("Stock_") + ds.getDouble("Stock_"));
            }
        }
        return dataSet.setState(1);
    }

    /**
     * Hooks for searchLotNoTotal. addSelect runs right after the opening select columns and before
     * the quantity sums. joinTable runs after the PartInfo join and before the where clause.
     * Registering any implementation removes FirstInNo_ from the select list.
     */
    public interface Plugin_SvrLotNo_searchLotNoTotal extends Plugin {
        void searchLotNoTotal_addSelect(MysqlQuery ds);

        void searchLotNoTotal_joinTable(IHandle handle, MysqlQuery ds);
    }

    /**
     * Called at the end of lotNodetailed with the filtered detail rows, before the result is
     * marked OK.
     */
    public interface Plugin_SvrLotNo_lotNodetailed extends Plugin {
        void lotNodetailed_afterPost(IHandle handle, DataRow headIn, DataSet ds);
    }

    /**
     * Called while importLotNo builds its select list, right after the Stock sum.
     */
    public interface Plugin_SvrLotNo_importLotNo extends Plugin {
        void importLotNo_attachField(MysqlQuery ds);
    }
}
