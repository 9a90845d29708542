package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.sign.StockServices;

/**
 * The cloud warehouses' receipt requests (云仓入库单, t_csm_tran_aq) that the corp takes into its
 * other receipts (AO).
 */
@Component
public class SvrTranAQ implements IService {
    /**
     * The table name is fixed here, and CsmApplyLines formats it into its SQL.
     */
    private final CsmApplyLines lines = new CsmApplyLines("t_csm_tran_aq");

    /** The request lines not yet taken (see CsmApplyLines.search). */
    public DataSet searchAQ(IHandle handle, DataRow headIn) {
        return lines.search(handle, headIn);
    }

    /** Adds the request lines (AQNo_, AQIt_) to the other receipt head TBNo_; head Size_ its lines. */
    public DataSet appendAOFromAQ(IHandle handle, DataSet dataIn) throws DataValidateException {
        // AQNo_ and AQIt_ are the input's request keys. Lines are added through the SvrTranAO
        // download and modify services.
        return lines.append(handle, dataIn, "AQNo_", "AQIt_", StockServices.SvrTranAO.download,
                StockServices.SvrTranAO.modify);
    }
}
