package site.diteng.common.accounting.queue.transfer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.admin.other.TBType;

/**
 * The finance module's hand-over of documents of one type to its vouchers: a bean named
 * transferAcc_&lt;type&gt;; without the finance module there is none.
 */
public interface ITransferAcc {

    /** True when the document was already made into a voucher. */
    boolean isToAcc(DataSet body, String tbNo);

    /** True when the document was already made into a voucher. */
    boolean isToAcc(IHandle handle, String tbNo);

    /** Hands the document in its state on to the finance module. */
    void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb, AcSourceDataEntity.TbStateEnum state);

    /** The hand-over of the type; null when the finance module has none. */
    static ITransferAcc getBean(TBType tb) {
        return Application.getBean("transferAcc_" + tb.name()) instanceof ITransferAcc bean ? bean : null;
    }
}
