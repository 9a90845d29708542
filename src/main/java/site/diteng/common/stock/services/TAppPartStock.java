package site.diteng.common.stock.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

/**
 * Products with their stock.
 */
@Component
public class TAppPartStock implements IService {

    /**
     * The product PartCode_: name, specification, unit, list price (GoodUP_), purchase price
     * (OriUP_) and its stock this month in the warehouse CWCode_ (Stock_).
     */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.UPControl_,pi.Remark_,"
                + "pi.ListUP_ as GoodUP_,pi.InUP_ as OriUP_,ifnull(sn.Stock_,0) as Stock_ from PartInfo pi "
                + "left join StockNum sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.YM_=? and sn.CWCode_=? "
                + "where pi.CorpNo_=? and pi.Code_=?",
                List.of(new Datetime().getYearMonth(), headIn.getString("CWCode_"), handle.getCorpNo(),
                        headIn.getString("PartCode_")));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The stock this month of the product PartCode_ in the warehouse CWCode_ (head Stock_, 0 when none). */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    public DataSet GetStockNum(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select Stock_ from StockNum where CorpNo_=? and YM_=? and PartCode_=? and CWCode_=?",
                List.of(handle.getCorpNo(), new Datetime().getYearMonth(), headIn.getString("PartCode_"),
                        headIn.getString("CWCode_")));
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Stock_", query.eof() ? 0 : query.getDouble("Stock_"));
        return dataOut.setOk();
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
