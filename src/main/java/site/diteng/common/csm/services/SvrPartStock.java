package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.task.QueueCallMRPStock;

/**
 * The cloud warehouse's view of the corp's product stock.
 */
@Component
public class SvrPartStock implements IService {

    /**
     * Asks for the corp's MRP quantities (in making, on order, on purchase) to be counted again from
     * their open documents; the count runs on the queue.
     */
    public DataSet syncCsmMRP(IHandle handle, DataRow headIn) {
        // The empty row is all the queue receives besides the handle. The call returns before the
        // count has run.
        SpringBean.get(QueueCallMRPStock.class).appendToLocal(handle, DataRow.of());
        return new DataSet().setOk();
    }
}
