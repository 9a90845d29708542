/*
 * Runs once a day at 04:00 and queues a stock-count check for each of a fixed list of thirteen
 * codes. The scheduled execute hands over to the inherited task runner, which is expected to call
 * run; run only appends messages through one shared producer handle.
 */
package com.sytenix.stock.task;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.CustomSingleTask;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.task.ProducerHandle;
import site.diteng.common.stock.queue.QueueCheckStockNum;
import site.diteng.common.stock.queue.data.CheckStockData;

@Component
public class AutoCheckStockNum extends CustomSingleTask {

    @Scheduled(cron = "0 0 4 * * ?")
    @Override
    public void execute() {
        // The argument is one day in seconds: 24 * 60 * 60 = 86400.
        super.execute(24 * 60 * 60);
    }

    @Override
    public void run() {
        // try-with-resources closes the handle after the last append, even if one of the appends
        // throws.
        try (ProducerHandle handle = new ProducerHandle()) {
            QueueCheckStockNum queue = SpringBean.get(QueueCheckStockNum.class);
            // Codes are queued one by one in this order, and each gets its own CheckStockData
            // message.
            queue.appendToLocal(handle, new CheckStockData("224005"));
            queue.appendToLocal(handle, new CheckStockData("224023"));
            queue.appendToLocal(handle, new CheckStockData("240375"));
            queue.appendToLocal(handle, new CheckStockData("194005"));
            queue.appendToLocal(handle, new CheckStockData("201002"));
            queue.appendToLocal(handle, new CheckStockData("142003"));
            queue.appendToLocal(handle, new CheckStockData("171005"));
            queue.appendToLocal(handle, new CheckStockData("184016"));
            queue.appendToLocal(handle, new CheckStockData("184019"));
            queue.appendToLocal(handle, new CheckStockData("184020"));
            queue.appendToLocal(handle, new CheckStockData("224021"));
            queue.appendToLocal(handle, new CheckStockData("224025"));
            queue.appendToLocal(handle, new CheckStockData("230425"));
        }
    }
}
