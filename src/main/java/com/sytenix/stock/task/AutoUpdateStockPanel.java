/*
 * Every 15 minutes, queues a stock-panel summary job for each corp listed in the kanban config for
 * SvrStockPanel. The product type is read once before the loop, so one corp can be left out for
 * the Product4PLC product. All messages go through a single producer handle.
 */
package com.sytenix.stock.task;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.CustomSingleTask;

import com.sytenix.stock.services.SvrStockPanel;

import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.Product4PLC;
import site.diteng.common.admin.config.ProductImpl;
import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.task.ProducerHandle;

@Component
@Description("库存看板数据汇总定时器")
public class AutoUpdateStockPanel extends CustomSingleTask {

    @Scheduled(cron = "0 0/15 * * * ?")
    @Override
    public void execute() {
        // 15 * 60 = 900 seconds, which matches the 15-minute cron interval.
        super.execute(15 * 60);
    }

    @Override
    public void run() {
        ProductImpl product = MyConfig.product();
        boolean isChain = product instanceof Product4PLC;
        try (ProducerHandle handle = new ProducerHandle()) {
            // The config key is the class's simple name, so renaming SvrStockPanel changes which
            // corp list gets loaded.
            KanbanConfig.load(SvrStockPanel.class.getSimpleName()).forEach(corpNo -> {
                // the chain product skips this corp
                if (isChain && "222023".equals(corpNo)) {
                    return;
                }
                // The queue bean is looked up again for every corp, and all appends share the
                // handle opened above.
                SpringBean.get(QueueStockPanel.class).appendToLocal(handle, new KanbanQueueData(corpNo));
            });
        }
    }
}
