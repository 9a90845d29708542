package site.diteng.common.stock.lotNo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * Lot numbers of an inbound document whose lots are given by the document itself (its number, its
 * order or its boxes) rather than chosen on a page.
 */
public interface ILotNoImplSon {

    /** True when the product is managed by lot numbers. */
    default boolean isUseLotNo(IHandle handle, String partCode) {
        return EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .map(PartinfoEntity::getUseLotNumber_)
                .orElse(false);
    }

    /** Refuses when some of what the document took in of the product's lots has been issued already. */
    default void isCheckOutNum(IHandle handle, String partCode, String tbNo) throws DataValidateException {
        double used = JdbcTools.queryDouble(handle, "select ifnull(sum(UsedNum_),0) from t_lotno_detail"
                + " where CorpNo_=? and TBNo_=? and PartCode_=? and Type_=0", handle.getCorpNo(), tbNo, partCode);
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 在单据 %s 中的批号已出库 %s，不允许撤销！"), partCode,
                tbNo, used), used > 0);
    }

    /** Removes the document's lot lines that are not booked (Final_ off). */
    default void delete(IHandle handle, String tbNo) {
        JdbcTools.execute(handle, "delete from t_lotno_detail where CorpNo_=? and TBNo_=? and Final_=0",
                handle.getCorpNo(), tbNo);
    }
}
