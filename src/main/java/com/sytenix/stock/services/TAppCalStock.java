/*
 * Recalculates stock from a given month onward. It reads the start month and an optional part code
 * from the request head. The start month is raised to the corporation's initial accounting month
 * when the requested month is earlier. A ResetManager is then configured with document sources and
 * books, executed, and a history entry is written. When the industry setting is csm, five extra
 * sources and a task book are registered before the common detail book.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.CustomService;

import com.sytenix.stock.services.book.TranB2B;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.ord.services.book.TranB1B;
import site.diteng.common.pur.services.book.TranSourceIO;
import site.diteng.common.stock.bo.TranB3B;
import site.diteng.common.stock.bo.TranC2B;
import site.diteng.common.stock.bo.TranHAE;
import site.diteng.common.stock.services.book.CsmStockTaskDetail;
import site.diteng.common.stock.services.book.StockTaskDetailBook;
import site.diteng.common.stock.services.book.TranD2B;
import site.diteng.common.stock.services.book.TranSourceAQ;
import site.diteng.common.stock.services.book.TranSourceBQ;
import site.diteng.common.stock.services.book.TranSourceEH;
import site.diteng.common.stock.services.book.TranSourceIH;

@Scope("prototype")
@Component
public class TAppCalStock extends CustomService {
    @Autowired
    private ServerConfig serverConfig;

    public TAppCalStock() {

    }

    /**
     * Takes over the calling service's session, so a recalculation started from another service
     * runs under the same session and user.
     */
    public TAppCalStock(CustomService owner) {
        setSession(owner.getSession());
    }

    // 从指定年月起回算库存
    public boolean calStock() throws Exception {
        // 起始月
        String beginYM = dataIn().head().getString("YM");
        // 品号
        String partCode = dataIn().head().getString("PartCode_");
        // 判断是否传入了月份参数，年份
        if (beginYM == null || "".equals(beginYM)) {
            throw new WorkingException(Lang.as("初始回算年月不允许为空！"));
        }
        // 获取初始化年月 与用户输入比较 若大，则以初始化为准
        String initYM = AccInitYearMonth.getYearMonth(this);
        // Months compare as integers. For example, 202301 against an initial month of 202305
        // becomes 202305. A value that is not all digits makes parseInt throw
        // NumberFormatException.
        if (Integer.parseInt(beginYM) < Integer.parseInt(initYM)) {
            beginYM = initYM;
        }

        // 设置回算的期别或日期范围
        ResetManager bm = new ResetManager(this);
        // Without an Excute field in the head, the reset works by book month. With it, a date
        // range from the start month to the current time is used instead.
        if (!dataIn().head().exists("Excute")) {
            bm.setBookMonth(beginYM);
        } else {
            bm.setDateRange(new Datetime(beginYM), new Datetime(), true);
        }
        // 指定品号或库存回算到指定期别
        if (!"".equals(partCode))
            bm.setPartCode(partCode);
        bm.addSource(new TranHAE());// 入库单（盘盈、盘亏、生产完工）
        bm.addSource(new TranA2B());// 采购进货
        bm.addSource(new TranC2B());// 盘出单据
        bm.addSource(new TranD2B());// 盘亏单据
        bm.addSource(new TranB1B());// 销售出货
        bm.addSource(new TranB2B());// 销货退货
        bm.addSource(new TranB3B());// 出货异动
        // The industry-specific sources and the task book are registered only for csm. Every
        // source and book has to be added before execute runs.
        if ("csm".equals(serverConfig.getIndustry())) {
            bm.addSource(new TranSourceAQ()); // 采购退货申请
            bm.addSource(new TranSourceBQ()); // 销货申请单
            bm.addSource(new TranSourceIH()); // 采購入庫單
            bm.addSource(new TranSourceEH()); // 領料退料
            bm.addSource(new TranSourceIO()); // 銷貨退回入庫單
            bm.addBook(new CsmStockTaskDetail());// 计算任务单
        }
        bm.addBook(new StockTaskDetailBook());// 物料明细
        bm.execute();

        String tempStr = String.format(Lang.as("从 %s 开始回算库存回算成功,回算帐号  %s"), beginYM, getSession().getUserName());
        // The log line records the effective start month, so it shows the initial month whenever
        // the input month was earlier.
        HistoryLevel.Month3.append(this, tempStr);

        // Failures surface as exceptions, so a normal return is always true.
        return true;
    }

}
