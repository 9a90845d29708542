/*
 * A service behind a line chart card that places each month's stock-in total beside its stock-out
 * total. Both monthly series come from SvrStockInOutStatis, called with an empty filter row. The
 * in series drives the loop, and each month's out value is found by locating the same date_ in the
 * out series. Results are cached per user for ten minutes and need the stock.report.inout
 * permission.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.stock.services.SvrStockInOutStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

@Description("最近一年每月进出库数据汇总")
@Component
@Permission("stock.report.inout")
@CardGroup("TStock")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardStockInOutTotal extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockInOutTotal.BodyOutEntity> implements IVuiReportLine {
    public static final String title = "最近一年每月进出库数据汇总";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "进库")
        double value1_;
        @Column(length = 20, name = "出库")
        double value2_;
    }
    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        var inOutStatis = new SvrStockInOutStatis();
        var inStatis = inOutStatis.getStockInTotal(handle, DataRow.of());
        var outStatis = inOutStatis.getStockOutTotal(handle, DataRow.of());
        var dataOut = new DataSet();
        // Only months present in the in series produce output rows. A month with stock out but no
        // stock in is skipped.
        while (inStatis.fetch()) {
            var date = inStatis.getString("date_");
            var inValue = inStatis.getDouble("stock_in_total_",0);
            // The out value defaults to 0 when no matching month is found. For example, an in
            // total of 120.5 with no out row for that month yields 120.5 and 0.
            var outValue = 0.0D;
            // locate moves outStatis to the row whose date_ matches, so the getDouble below reads
            // that month's total. A missing value reads as 0.
            if (outStatis.locate("date_",date)) {
                outValue = outStatis.getDouble("stock_out_total_",0);
            }
            // key_ holds the month string, while the two value columns are named by the Lang.as
            // translations of the in and out labels.
            dataOut.append()
                    .setValue("key_",date)
                    .setValue(Lang.as("进库"),inValue)
                    .setValue(Lang.as("出库"),outValue);
        }
        return dataOut.setOk();
    }

}
