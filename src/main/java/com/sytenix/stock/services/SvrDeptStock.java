/*
 * Recalculates department work-in-progress stock from a requested year-month up to the current
 * time, optionally for a single part. A ResetManager is given the date range and optional part
 * filter, fed with two sources and one DeptStockBook, then executed. A success message is then
 * written to the history log.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.stock.bo.TranC2B;
import site.diteng.common.stock.services.book.DeptStockBook;
import site.diteng.common.stock.services.book.ProDayHB;

@Component
@Scope("prototype")
public class SvrDeptStock extends CustomService {

    public boolean callDeptStock() throws Exception {
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM");
        String partCode = headIn.getString("PartCode_");

        // 早于初始年月时，从初始年月开始回算
        String initYM = AccInitYearMonth.getYearMonth(this);
        // Year-months are compared as numbers, e.g. a request for 202301 with an initial month of
        // 202306 starts from 202306; a non-numeric YM makes parseInt throw NumberFormatException.
        if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
            ym = initYM;
        }

        // 回算在制库存
        ResetManager bm = new ResetManager(this);
        bm.setDateRange(new Datetime(ym), new Datetime(), true);
        // An empty PartCode_ sets no part filter, so the recalculation is not limited to one part.
        if (!"".equals(partCode)) {
            bm.setPartCode(partCode);
        }
        bm.addSource(new ProDayHB());
        bm.addSource(new TranC2B());
        bm.addBook(new DeptStockBook());
        bm.execute();

        // The history entry is appended only after execute() returns; an exception from the
        // recalculation skips it.
        String message = Lang.as("在制库存回算执行成功");
        HistoryLevel.Month3.append(this, message);
        return true;
    }

}
