package site.diteng.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.UpdateSafeNum;

/**
 * Products with their stock.
 */
@Component
public class TAppPartStock implements IService {

    /**
     * The product PartCode_, or when none is asked for the products like SearchText_ (code, name or
     * specification) of the classes Class1_..Class3_, with stock only when Stock_ is on, at most
     * MaxRecord_ (500): name, specification, unit, brand, classes, list price (GoodUP_), purchase
     * price (OriUP_) and the stock this month in the warehouse CWCode_, or in all (Stock_). A code
     * PartCode_ that is no product fails, naming it.
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        // The month is the first parameter because the first ? is in the join. Parameters are
        // gathered in the order of their ? and added after all clauses.
        List<Object> params = new ArrayList<>(List.of(new Datetime().getYearMonth()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,pi.UPControl_,pi.Remark_,"
                + "pi.ListUP_ as GoodUP_,pi.InUP_ as OriUP_,ifnull(sum(sn.Stock_),0) as Stock_ from PartInfo pi "
                + "left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=?");
        // The warehouse filter is part of the join, not the where, so a product with no stock
        // there still appears with Stock_ 0.
        if (headIn.hasValue("CWCode_")) {
            query.add("and sn.CWCode_=?");
            params.add(headIn.getString("CWCode_"));
        }
        query.add("where pi.CorpNo_=?");
        params.add(handle.getCorpNo());
        // PartCode_ only has to exist, even empty, to take the exact-code path, and the search
        // filters are then skipped.
        if (headIn.exists("PartCode_")) {
            query.add("and pi.Code_=?");
            params.add(headIn.getString("PartCode_"));
        } else {
            if (headIn.hasValue("SearchText_")) {
                query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
                // The same text fills the three placeholders of code, name and specification.
                for (int i = 0; i < 3; i++)
                    params.add("%" + headIn.getString("SearchText_") + "%");
            }
            for (String field : List.of("Class1_", "Class2_", "Class3_"))
                if (headIn.hasValue(field)) {
                    query.add("and pi.%s=?", field);
                    params.add(headIn.getString(field));
                }
        }
        query.add("group by pi.Code_");
        // Stock_ here is the summed alias, so only products with non-zero stock this month remain.
        if (headIn.getBoolean("Stock_"))
            query.add("having Stock_<>0");
        query.sql().params().addAll(params);
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        // Fails only when a code was asked for, nothing was found, and Stock_ is off. With Stock_
        // on, a product with zero stock gives an empty result without an error.
        if (query.eof() && headIn.exists("PartCode_") && !headIn.getBoolean("Stock_"))
            return new DataSet().setError().setMessage(String.format(Lang.as("商品编号 %s 不存在！"), headIn.getString("PartCode_")));
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The stock this month of the product PartCode_ in the warehouse CWCode_ (head Stock_, 0 when none). */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet GetStockNum(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Stock_",
                GetStockDetail.getStockNum(handle, headIn.getString("PartCode_"), headIn.getString("CWCode_")));
        return dataOut.setOk();
    }

    /**
     * With Barcode_: the product whose code or barcode (Barcode_, IDCode_, BoxCode_ or OldBarcode_)
     * is Barcode_: code, name, specification, unit and its stock this month (Stock_). Otherwise the
     * products searched ({@link #searchProducts}).
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        // Barcode_ only has to exist, even empty, to take the barcode path.
        if (!headIn.exists("Barcode_"))
            return searchProducts(handle, headIn);
        String barcode = headIn.getString("Barcode_");
        MysqlQuery query = new MysqlQuery(handle);
        // Grouping by Code_ returns each product that one barcode matches, with its stock summed
        // over warehouses.
        query.sql().addParams("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,ifnull(sum(sn.Stock_),0) as Stock_ from PartInfo pi"
                + " left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=?"
                + " where pi.CorpNo_=? and (pi.Code_=? or pi.Barcode_=? or pi.IDCode_=? or pi.BoxCode_=? or pi.OldBarcode_=?)"
                + " group by pi.Code_", List.of(new Datetime().getYearMonth(), handle.getCorpNo(), barcode, barcode,
                        barcode, barcode, barcode));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The product Code_ (all its fields), or the products in use like SearchText_ (code, name,
     * specification or bar code) and Desc_, Spec_, of the brand Brand_ ("*" or none: all), the
     * classes Class1_..Class3_, the default warehouse WHCode_, the kind Assortment (Classify_), the
     * month PushMonth_, the source PartSource_, the type ObjType_ (below the top type "1003"), the
     * list prices ListUP_From..ListUP_To, with stock Stock_From..Stock_To or, with Stock_ set, not
     * zero; at most MaxRecord_ (500). Each with its stock this month in the warehouse CWCode_ or in
     * all (Stock_), its opening stock this month (InitStock_, VirtualStock_), its available stock
     * (AvaiStock_) and what of the stock is taken (OccupyStock), the quantities to ship (OrdNum_)
     * and to receive (PurNum_) and its safety stock (WarnNum_, MaxStock_).
     */
    private DataSet searchProducts(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(new Datetime().getYearMonth()));
        MysqlQuery query = new MysqlQuery(handle);
        // VirtualStock_ repeats InitStock_. OccupyStock is this month's stock minus the available
        // stock, e.g. 50 - 35 = 15.
        query.add("select pi.*,ifnull(sum(sn.Stock_),0) as Stock_,ifnull(sum(sn.InitStock_),0) as InitStock_,"
                + "ifnull(sum(sn.InitStock_),0) as VirtualStock_,ifnull(ps.AvaiStock_,0) as AvaiStock_,"
                + "ifnull(sum(sn.Stock_),0)-ifnull(ps.AvaiStock_,0) as OccupyStock,ifnull(ps.OrdNum_,0) as OrdNum_,"
                + "ifnull(ps.PurNum_,0) as PurNum_,ifnull(ps.WarnNum_,0) as WarnNum_,ifnull(ps.MaxStock_,0) as MaxStock_,"
                + "false as IsType_ from PartInfo pi"
                + " left join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_"
                + " left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=?");
        if (headIn.hasValue("CWCode_")) {
            query.add("and sn.CWCode_=?");
            params.add(headIn.getString("CWCode_"));
        }
        query.add("where pi.CorpNo_=?");
        params.add(handle.getCorpNo());
        if (headIn.hasValue("Code_")) {
            query.add("and pi.Code_=?");
            params.add(headIn.getString("Code_"));
        } else {
            // Products with Used_ 2 are left out only when searching. An exact Code_ returns the
            // product whatever its Used_.
            query.add("and pi.Used_<>2");
            if (headIn.hasValue("SearchText_")) {
                // each word of the text is in the code, name, specification or bar code
                for (String word : headIn.getString("SearchText_").trim().split("\\s+")) {
                    // Every word must match. Each word fills four parameters: three like patterns
                    // and an exact barcode.
                    query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ? or pi.Barcode_=?)");
                    for (int i = 0; i < 3; i++)
                        params.add("%" + word + "%");
                    params.add(word);
                }
            }
            for (String field : List.of("Desc_", "Spec_"))
                if (headIn.hasValue(field)) {
                    query.add("and pi.%s like ?", field);
                    params.add("%" + headIn.getString(field) + "%");
                }
            if (headIn.hasValue("Brand_") && !"*".equals(headIn.getString("Brand_"))) {
                query.add("and pi.Brand_=?");
                params.add(headIn.getString("Brand_"));
            }
            // WHCode_ maps to the product's default warehouse pi.CWCode_, because CWCode_ in the
            // head already filters the stock join.
            String[][] equals = { { "Class1_", "pi.Class1_" }, { "Class2_", "pi.Class2_" },
                    { "Class3_", "pi.Class3_" }, { "WHCode_", "pi.CWCode_" }, { "Assortment", "pi.Classify_" },
                    { "PushMonth_", "pi.PushMonth_" }, { "PartSource_", "pi.PartSource_" } };
            for (String[] item : equals)
                if (headIn.hasValue(item[0])) {
                    query.add("and %s=?", item[1]);
                    params.add(headIn.getString(item[0]));
                }
            String objType = headIn.getString("ObjType_");
            // Only a type longer than the four-character top type filters, by prefix: "10030001"
            // matches "10030001%".
            if (objType.length() > 4) {
                query.add("and pi.ObjType_ like ?");
                params.add(objType + "%");
            }
            // ListUP_To is read only when ListUP_From is given.
            if (headIn.hasValue("ListUP_From")) {
                query.add("and pi.ListUP_ between ? and ?");
                params.add(headIn.getDouble("ListUP_From"));
                params.add(headIn.getDouble("ListUP_To"));
            }
        }
        query.add("group by pi.Code_");
        // Stock_From takes precedence. Otherwise the mere presence of Stock_, even false, keeps
        // only non-zero stock.
        if (headIn.hasValue("Stock_From")) {
            query.add("having Stock_ between ? and ?");
            params.add(headIn.getDouble("Stock_From"));
            params.add(headIn.getDouble("Stock_To"));
        } else if (headIn.exists("Stock_"))
            query.add("having Stock_<>0");
        query.add("order by pi.Class1_,pi.Desc_,pi.Spec_");
        query.sql().params().addAll(params);
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        // The message is set only for a search, not for a lookup by Code_.
        if (dataOut.eof() && !headIn.hasValue("Code_"))
            dataOut.head().setValue("message", Lang.as("没有找到符合条件的商品"));
        return dataOut.setOk();
    }

    /**
     * The changes of the product PartCode_'s stock (stocknumlog) dated TBDate_From..TBDate_To, of the
     * document TBNo_ ("*" or none: all) and the warehouse CWCode_, oldest first: the document, its
     * warehouse, the status it went to (Status_), what came in (InNum_) or went out (OutNum_), the
     * stock before (CurStock_) and after (NewStock_) counted back from the stock this month, and who
     * made the change when (AppName_, AppDate_).
     */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet getStockNumLog(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        String cwCode = headIn.getString("CWCode_");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), partCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,CWCode_,Num_,Type_ as Status_,AppUser_,AppDate_ from stocknumlog"
                + " where CorpNo_=? and PartCode_=?");
        if (!cwCode.isEmpty()) {
            query.add("and CWCode_=?");
            params.add(cwCode);
        }
        // Newest first so the stock can be counted back from this month's stock, one change at a
        // time.
        query.add("order by UID_ desc");
        query.sql().params().addAll(params);
        query.openReadonly();
        double stock = stockOf(handle, partCode, cwCode);
        String tbNo = headIn.getString("TBNo_");
        String dateFrom = headIn.hasValue("TBDate_From") ? headIn.getFastDate("TBDate_From").getDate() : "";
        // yyyy-MM-dd strings compare in date order. An empty lower bound and "9999-12-31" let
        // every date through.
        String dateTo = headIn.hasValue("TBDate_To") ? headIn.getFastDate("TBDate_To").getDate() : "9999-12-31";
        List<DataRow> rows = new ArrayList<>();
        UserList userList = SpringBean.get(UserList.class);
        for (DataRow row : query.records()) {
            double num = row.getDouble("Num_");
            double newStock = stock;
            // The stock before a change is the stock after it minus Num_. From 50, a latest +20
            // gives 30, then an older -5 gives 35. This runs before the filters below, so changes
            // left out of the result still count.
            stock = Utils.roundTo(stock - num, -4);
            String date = row.getFastDate("TBDate_").getDate();
            if (date.compareTo(dateFrom) < 0 || date.compareTo(dateTo) > 0)
                continue;
            // The document number matches by containment, not equality.
            if (!tbNo.isEmpty() && !"*".equals(tbNo) && !row.getString("TBNo_").contains(tbNo))
                continue;
            DataRow item = new DataRow().copyValues(row);
            item.setValue("InNum_", num > 0 ? num : 0);
            item.setValue("OutNum_", num < 0 ? -num : 0);
            item.setValue("CurStock_", stock);
            item.setValue("NewStock_", newStock);
            item.setValue("AppName_", userList.getName(row.getString("AppUser_")));
            // Inserting at the front turns newest-first into oldest-first.
            rows.add(0, item);
        }
        DataSet dataOut = new DataSet();
        rows.forEach(row -> dataOut.append().current().copyValues(row));
        return dataOut.setOk();
    }

    /**
     * The lines of draft sales documents (TranB1H Status_ 0) that take the product PartCode_'s
     * stock, oldest first: document, line, date, warehouse, quantity, and the stock still available
     * after it (AvaiStock_, from the product's stock this month).
     */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet getAvaiStock(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select h.TBNo_,b.It_,h.TBDate_,b.CWCode_,b.Num_ from TranB1H h"
                + " inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where h.CorpNo_=? and h.Status_=0 and b.PartCode_=? order by h.TBDate_,h.TBNo_,b.It_",
                List.of(handle.getCorpNo(), partCode));
        query.openReadonly();
        double stock = stockOf(handle, partCode, "");
        DataSet dataOut = new DataSet();
        for (DataRow row : query.records()) {
            // Lines take stock in date order and the balance may go negative: from 100, lines of
            // 30 and 80 leave 70, then -10.
            stock = Utils.roundTo(stock - row.getDouble("Num_"), -4);
            dataOut.append().current().copyValues(row);
            dataOut.setValue("AvaiStock_", stock);
        }
        return dataOut.setOk();
    }

    /** The product's stock this month in the warehouse, or in all when none is given. */
    private static double stockOf(IHandle handle, String partCode, String cwCode) {
        // An empty warehouse sums the product's stock this month over all warehouses.
        if (!cwCode.isEmpty())
            return GetStockDetail.getStockNum(handle, partCode, cwCode);
        return JdbcTools.queryDouble(handle, "select ifnull(sum(Stock_),0) from StockNum where CorpNo_=? and YM_=?"
                + " and PartCode_=?", handle.getCorpNo(), Integer.parseInt(new Datetime().getYearMonth()), partCode);
    }

    /** The warehouses in use (CWCode_), in their order. */
    public DataSet GetDfPartCWList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select CWCode_ from stockcwlist where CorpNo_=? and Disable_=0 order by It_,CWCode_",
                List.of(handle.getCorpNo()));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The where condition of a product search in the table alias: each word of the text (already
     * escaped for SQL) in the code, name or specification.
     */
    public static String AddSearch(String alias, String text) {
        List<String> items = new ArrayList<>();
        // Words go into the SQL text as given, so the caller escapes them first. Each "%%" becomes
        // a literal % in the pattern.
        for (String word : text.trim().split("\\s+"))
            if (!word.isEmpty())
                items.add(String.format("(%1$s.Code_ like '%%%2$s%%' or %1$s.Desc_ like '%%%2$s%%' or %1$s.Spec_ like '%%%2$s%%')",
                        alias, word));
        // With no words the condition is "1=1", so it can still follow an "and". "ab cd" gives two
        // groups joined by and.
        return items.isEmpty() ? "1=1" : "(" + String.join(" and ", items) + ")";
    }

    /**
     * The products (Brand_ "*" for all, Class1_..Class3_, SearchText_, at most MaxRecord_) with their
     * stock, the date their stock last changed (LastUpdate_) and the days since (KeepDays_), kept
     * between KeepDays_From and KeepDays_To when given; the longest idle first.
     */
    public DataSet SearchStockUpdate(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,concat_ws('-',nullif(pi.Class1_,''),"
                + "nullif(pi.Class2_,''),nullif(pi.Class3_,'')) as PartClass,pi.InUP_,pi.ListUP_ as OutUP2_,pi.ListUP_,"
                + "ps.Stock_,ps.LastDate_ as LastUpdate_,datediff(curdate(),ps.LastDate_) as KeepDays_ from PartInfo pi"
                + " inner join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_"
                + " where pi.CorpNo_=? and ps.LastDate_ is not null");
        if (headIn.hasValue("Brand_") && !"*".equals(headIn.getString("Brand_"))) {
            query.add("and pi.Brand_=?");
            params.add(headIn.getString("Brand_"));
        }
        for (String field : List.of("Class1_", "Class2_", "Class3_"))
            if (headIn.hasValue(field)) {
                query.add("and pi.%s=?", field);
                params.add(headIn.getString(field));
            }
        if (headIn.hasValue("SearchText_")) {
            query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            for (int i = 0; i < 3; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        if (headIn.hasValue("KeepDays_From")) {
            query.add("and datediff(curdate(),ps.LastDate_)>=?");
            params.add(headIn.getInt("KeepDays_From"));
        }
        if (headIn.hasValue("KeepDays_To")) {
            query.add("and datediff(curdate(),ps.LastDate_)<=?");
            params.add(headIn.getInt("KeepDays_To"));
        }
        // The oldest LastDate_ comes first, which puts the longest idle products at the top.
        query.add("order by ps.LastDate_,pi.Code_");
        query.sql().params().addAll(params);
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The safety stock of the product PartCode_ in each warehouse in use this month: CWCode_, its
     * stock (Stock_), lower (SafeStock_) and upper (UPSafeStock_) limits.
     */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet SearchSafeStockSet(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Starting from the warehouses in use, each one appears, with zeros when it has no
        // StockNum row this month.
        query.sql().addParams("select cw.CWCode_,ifnull(sn.Stock_,0) as Stock_,ifnull(sn.SafeStock_,0) as SafeStock_,"
                + "ifnull(sn.UpSafeStock_,0) as UPSafeStock_ from stockcwlist cw left join StockNum sn on"
                + " sn.CorpNo_=cw.CorpNo_ and sn.CWCode_=cw.CWCode_ and sn.YM_=? and sn.PartCode_=?"
                + " where cw.CorpNo_=? and cw.Disable_=0 order by cw.It_,cw.CWCode_",
                List.of(new Datetime().getYearMonth(), headIn.getString("PartCode_"), handle.getCorpNo()));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Sets the safety stock of the product PartCode_ (head) in the warehouses of the lines chosen
     * (Selected): CWCode_, SafeStock_ and UpSafeStock_, the upper not below the lower.
     */
    public DataSet SetSafeStock(IHandle handle, DataSet dataIn) {
        String partCode = dataIn.head().getString("PartCode_");
        if (partCode.isEmpty())
            return new DataSet().setMessage("商品编号不允许为空！");
        UpdateSafeNum obj = new UpdateSafeNum();
        obj.init(handle);
        obj.setPartCode(partCode);
        // Every chosen line is checked before any update, so one bad line leaves all the
        // warehouses unchanged.
        for (DataRow row : dataIn)
            if (row.getBoolean("Selected") && row.getDouble("UpSafeStock_") < row.getDouble("SafeStock_"))
                return new DataSet().setMessage(String.format("仓别 %s 的安全库存上限必须大于等于下限！",
                        row.getString("CWCode_")));
        for (DataRow row : dataIn)
            if (row.getBoolean("Selected"))
                obj.update(row.getString("CWCode_"), row.getDouble("SafeStock_"), row.getDouble("UpSafeStock_"));
        return new DataSet().setOk();
    }
}
