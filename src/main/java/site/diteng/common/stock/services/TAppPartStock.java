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
}
