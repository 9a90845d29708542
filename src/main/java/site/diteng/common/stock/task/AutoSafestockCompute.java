package site.diteng.common.stock.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import site.diteng.common.admin.services.options.corp.EnableAutoCountStock;
import site.diteng.common.sign.StockServices;

/**
 * Each night, for a corp that computes its safety stock automatically, works out the daily issues
 * and the safety stock limits from the cycles kept on 安全库存维护 (TAppStockCWT.AutoSafestockCompute).
 */
@Component
public class AutoSafestockCompute {
    private static final Logger log = LoggerFactory.getLogger(AutoSafestockCompute.class);

    /**
     * Runs every day at 02:00 (Spring cron fields: second, minute, hour, day, month, weekday).
     */
    @Scheduled(cron = "0 0 2 * * ?")
    public void execute() {
        // Each run gets a new Session, which try-with-resources closes even when the service
        // throws.
        try (Session session = new Session()) {
            Handle handle = new Handle(session);
            // Without the option the run does nothing.
            if (!EnableAutoCountStock.isOn(handle))
                return;
            var svr = StockServices.TAppStockCWT.AutoSafestockCompute.callLocal(handle, new DataSet());
            // A failure is only logged, and this run does not retry.
            if (svr.isFail())
                log.warn("safety stock compute of {}: {}", handle.getCorpNo(), svr.message());
        }
    }
}
