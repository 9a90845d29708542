package site.diteng.common.stock.lotNo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Lot numbers of an inbound document whose lots are given by the document itself (its number, its
 * order or its boxes) rather than chosen on a page. Such a lot manager is found by its document
 * type like the others ("lotNo_AB"); what it saves is booked at once.
 */
public interface ILotNoImplSon extends LotNoManager {

    /** Books the quantity of the lot for the document, made on productionDate. */
    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo,
            FastDate productionDate);

    /** As save, with the stock code of the lot's place. */
    default void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo, FastDate productionDate, String stCode) {
        // The stock code is dropped here, so an implementation that needs it overrides this
        // overload.
        save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, productionDate);
    }

    /** A lot chosen without a production date is taken as made on the document's date. */
    @Override
    default void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // The document date is passed twice so it also becomes the production date.
        save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, tbDate);
    }

    /** Takes num of the lot back off the document's books, then sets the status of its lot lines. */
    void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws DataException;

    /** Refuses when some of what the document took in of the product's lots has been issued already. */
    default void isCheckOutNum(IHandle handle, String partCode, String tbNo) throws DataValidateException {
        // Only lot lines of Type_ 0 are summed, and ifnull gives 0 when the document has none, so
        // such a document passes.
        double used = JdbcTools.queryDouble(handle, "select ifnull(sum(UsedNum_),0) from t_lotno_detail"
                + " where CorpNo_=? and TBNo_=? and PartCode_=? and Type_=0", handle.getCorpNo(), tbNo, partCode);
        // Stops only when used is above zero, and the used quantity is shown in the message.
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 在单据 %s 中的批号已出库 %s，不允许撤销！"), partCode,
                tbNo, used), used > 0);
    }
}
