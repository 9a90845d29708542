package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.sign.StockServices;

/**
 * The cloud warehouse's loss slips: the print data of one slip.
 */
@Component
public class SvrTranBR implements IService {

    /** The head and lines of the loss slip tbNo, as the stock module prints them. */
    public DataSet GetReportData(IHandle handle, DataRow headIn) {
        // The caller sends the number as tbNo; the stock service reads it as TBNo_, so the key is
        // renamed here.
        return StockServices.TAppTranBR.getDetailData1.callLocal(handle, DataRow.of("TBNo_", headIn.getString("tbNo")))
                .dataOut();
    }
}
