package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.sign.StockServices;

/**
 * The cloud warehouses' issue requests (云仓出库单, t_csm_tran_bq) that the corp takes into its
 * other issues (BO).
 */
@Component
public class SvrTranBQ implements IService {
    /**
     * The table name is fixed here, and CsmApplyLines formats it into its SQL.
     */
    private final CsmApplyLines lines = new CsmApplyLines("t_csm_tran_bq");

    /** The request lines not yet taken (see CsmApplyLines.search). */
    public DataSet searchBQ(IHandle handle, DataRow headIn) {
        return lines.search(handle, headIn);
    }

    /** Adds the request lines (BQNo_, BQIt_) to the other issue head TBNo_; head Size_ its lines. */
    public DataSet appendBOFromBQ(IHandle handle, DataSet dataIn) throws DataValidateException {
        // BQNo_ and BQIt_ are the input's request keys. Lines are added through the SvrTranBO
        // download and modify services.
        return lines.append(handle, dataIn, "BQNo_", "BQIt_", StockServices.SvrTranBO.download,
                StockServices.SvrTranBO.modify);
    }
}
