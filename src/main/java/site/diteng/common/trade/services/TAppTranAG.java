package site.diteng.common.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TbUtils;

/**
 * Sales returns 销售退货单 (TranB2H of type AG).
 */
@Component
public class TAppTranAG implements IService {

    /** Locks (head Status_ true) or unlocks the returns of the lines' TBNo_ of the corp CorpNo_. */
    public DataSet updateLock(IHandle handle, DataSet dataIn) {
        // Same lock helper as the sales documents, applied to TranB2H, where the returns are kept.
        return TbUtils.updateLock(handle, "TranB2H", dataIn);
    }
}
