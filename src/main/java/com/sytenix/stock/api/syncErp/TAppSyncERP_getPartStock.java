/*
 * Returns stock quantities for a part within the caller's company, as rows of PartCode_, CWCode_
 * and Stock_ with zero-stock rows left out. A warehouse code of TOTAL reads one overall figure per
 * part from PartStock; any other code reads that warehouse's figures for the current year-month
 * from StockNum.
 */
package com.sytenix.stock.api.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

@Component
public class TAppSyncERP_getPartStock implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        String cwCode = "";
        String partCode = "";

        BuildQuery ds = new BuildQuery(handle);
        ds.dataSet().setMaximum(-1);
        ds.byField("CorpNo_", handle.getCorpNo());

        if (head.exists("CWCode_"))
            cwCode = head.getString("CWCode_");//仓别编码

        if (head.exists("PartCode_"))
            partCode = head.getString("PartCode_");//商品代号

        // Applies to both branches, so a part with no stock anywhere comes back as an empty data
        // set, not as a zero row.
        ds.byParam("Stock_<>0");

        // This branch selects the literal 'TOTAL' as CWCode_, so its rows have the same columns as
        // the per-warehouse branch and callers can read either the same way.
        if (!"".equals(cwCode) && "TOTAL".equals(cwCode)) {//不区分仓库
            ds.byField("Code_", partCode);
            ds.add("select trim(Code_) as PartCode_,'TOTAL' as CWCode_,Stock_ from %s ", "PartStock");
        } else {//过滤指定仓别
            ds.byField("PartCode_", partCode);
            ds.byField("CWCode_", cwCode);
            // StockNum is matched on the current year-month, so only this month's quantities are
            // returned.
            ds.byField("YM_", new Datetime().getYearMonth());
            ds.add("select trim(PartCode_) as PartCode_,CWCode_,Stock_ from %s", "StockNum");
        }

        ds.openReadonly();
        return ds.dataSet().setState(1).disableStorage();
    }
}
