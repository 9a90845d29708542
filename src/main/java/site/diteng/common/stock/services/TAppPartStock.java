package site.diteng.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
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
     * price (OriUP_) and the stock this month in the warehouse CWCode_, or in all (Stock_).
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>(List.of(new Datetime().getYearMonth()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,pi.UPControl_,pi.Remark_,"
                + "pi.ListUP_ as GoodUP_,pi.InUP_ as OriUP_,ifnull(sum(sn.Stock_),0) as Stock_ from PartInfo pi "
                + "left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=?");
        if (headIn.hasValue("CWCode_")) {
            query.add("and sn.CWCode_=?");
            params.add(headIn.getString("CWCode_"));
        }
        query.add("where pi.CorpNo_=?");
        params.add(handle.getCorpNo());
        if (headIn.exists("PartCode_")) {
            query.add("and pi.Code_=?");
            params.add(headIn.getString("PartCode_"));
        } else {
            if (headIn.hasValue("SearchText_")) {
                query.add("and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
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
        if (headIn.getBoolean("Stock_"))
            query.add("having Stock_<>0");
        query.sql().params().addAll(params);
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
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
     * The product whose code or barcode (Barcode_, IDCode_, BoxCode_ or OldBarcode_) is Barcode_:
     * code, name, specification, unit and its stock this month (Stock_).
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        String barcode = headIn.getString("Barcode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,ifnull(sum(sn.Stock_),0) as Stock_ from PartInfo pi"
                + " left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=?"
                + " where pi.CorpNo_=? and (pi.Code_=? or pi.Barcode_=? or pi.IDCode_=? or pi.BoxCode_=? or pi.OldBarcode_=?)"
                + " group by pi.Code_", List.of(new Datetime().getYearMonth(), handle.getCorpNo(), barcode, barcode,
                        barcode, barcode, barcode));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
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
        for (String word : text.trim().split("\\s+"))
            if (!word.isEmpty())
                items.add(String.format("(%1$s.Code_ like '%%%2$s%%' or %1$s.Desc_ like '%%%2$s%%' or %1$s.Spec_ like '%%%2$s%%')",
                        alias, word));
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
