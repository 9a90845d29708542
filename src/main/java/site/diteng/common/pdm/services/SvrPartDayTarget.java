package site.diteng.common.pdm.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.stock.bo.GetStockDetail;

/**
 * The products' stock at the overseas warehouses, as the shop reports it.
 */
@Component
public class SvrPartDayTarget implements IService {

    /**
     * The arrivals of the shop's report (rows of ASIN, the product code, and the stock of each
     * overseas warehouse; an empty cell leaves that warehouse out): what a warehouse holds above its
     * book stock has arrived, and goes to the product's transfers still on the way to it (confirmed,
     * WayStatus_ 1, EndWHCode_ the warehouse), the oldest first. One row per transfer line: TBNo_,
     * ManageNo_, PartCode_, SrcWHCode_ (the transfer's in-transit warehouse), TarWHCode_ (its end
     * warehouse) and Num_ arrived.
     */
    public DataSet getArrivalAHData(IHandle handle, DataSet dataIn) {
        // Keys are the report's column headers, matched after Lang.as, so a report must use the
        // headers of the running language. Values are the warehouse codes.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put(Lang.as("UK总库存"), Lang.as("英国海外仓"));
        columns.put("EU", Lang.as("欧洲海外仓"));
        columns.put("US", Lang.as("美国海外仓"));
        columns.put(Lang.as("阿梅姐库存"), Lang.as("阿梅仓"));

        // the reported stock of each product in each warehouse, rows of one product added up
        Map<String, Map<String, Double>> reported = new LinkedHashMap<>();
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("ASIN");
            for (Map.Entry<String, String> column : columns.entrySet()) {
                // An empty cell is skipped, so a blank is not read as zero stock.
                if (!Utils.isEmpty(dataIn.getString(column.getKey())))
                    reported.computeIfAbsent(partCode, key -> new LinkedHashMap<>()).merge(column.getValue(),
                            dataIn.getDouble(column.getKey()), Double::sum);
            }
        }

        DataSet dataOut = new DataSet();
        reported.forEach((partCode, stocks) -> stocks.forEach((cwCode, stock) -> {
            // For example, a report of 120 against a book stock of 100 means 20 arrived.
            double arrived = stock - GetStockDetail.getStockNum(handle, partCode, cwCode);
            // At or below book stock nothing counts as arrived, and no query is run.
            if (arrived <= 0)
                return;
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select h.TBNo_,b.ManageNo_,b.PartCode_,h.TarWHCode_,h.EndWHCode_,sum(b.Num_-b.ArrivalNum_) as Remain_");
            ds.add("from TranB3H h inner join TranB3B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
            ds.add("where h.CorpNo_=? and h.Status_=1 and h.WayStatus_=1 and h.EndWHCode_=?");
            ds.add("and b.PartCode_=? and b.IsFinish_=0");
            // Remain_ is Num_ − ArrivalNum_ summed per transfer line. Lines with nothing left are
            // dropped.
            ds.add("group by h.TBNo_,b.ManageNo_,b.PartCode_,h.TarWHCode_,h.EndWHCode_ having Remain_>0");
            // The oldest transfer is served first, with TBNo_ breaking ties.
            ds.add("order by min(h.TBDate_),h.TBNo_");
            ds.sql().params().add(handle.getCorpNo());
            ds.sql().params().add(cwCode);
            ds.sql().params().add(partCode);
            ds.openReadonly();
            // For example, 20 arrived against remains 15 and 10 gives rows of 15 and 5. Whatever
            // is left after the last transfer produces no row.
            while (ds.fetch() && arrived > 0) {
                double num = Math.min(arrived, ds.getDouble("Remain_"));
                arrived -= num;
                dataOut.append();
                dataOut.setValue("TBNo_", ds.getString("TBNo_"));
                dataOut.setValue("ManageNo_", ds.getString("ManageNo_"));
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                // SrcWHCode_ is taken from the transfer's TarWHCode_, and TarWHCode_ from its
                // EndWHCode_.
                dataOut.setValue("SrcWHCode_", ds.getString("TarWHCode_"));
                dataOut.setValue("TarWHCode_", ds.getString("EndWHCode_"));
                dataOut.setValue("Num_", num);
                dataOut.post();
            }
        }));
        return dataOut.setState(1);
    }
}
