package site.diteng.common.stock.utils;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.stock.entity.ContrastStockcwEntity;

/**
 * The pairing of local warehouses with cloud companies' warehouses (contrast_stockcw).
 */
public class CsmCommonTools {

    /** The cloud warehouse paired with the local warehouse cwCode. */
    public static Optional<ContrastStockcwEntity> getContrastCW(IHandle handle, String cwCode) {
        // A null from get() becomes an empty Optional when the warehouse has no pairing.
        return Optional.ofNullable(EntityOne.open(handle, ContrastStockcwEntity.class, cwCode).get());
    }

    /** True when both local warehouses are paired with warehouses of the same cloud company. */
    public static boolean checkCWCodeOrigin(IHandle handle, String srcCode, String tarCode) {
        Optional<String> src = getContrastCW(handle, srcCode).map(ContrastStockcwEntity::getNet_corp_no_);
        // Checking isPresent first matters: two unpaired warehouses give two empty Optionals,
        // which compare equal. A null cloud company number also maps to empty.
        return src.isPresent() && src.equals(getContrastCW(handle, tarCode).map(ContrastStockcwEntity::getNet_corp_no_));
    }

    /**
     * Refuses a document of type tb that books stock in a cloud warehouse while the corp is not verified
     * for cloud warehouses: the warehouse's kind and the corp's state must agree.
     */
    public static void checkCWCodeByTB(IHandle handle, String cwCode, String tb) throws DataValidateException {
        // Stops with the message only when both hold: the warehouse is a cloud warehouse
        // (checkCwCodeRepair) and the corp is not verified for cloud warehouses (checkCsmVerify).
        DataValidateException.stopRun(String.format(Lang.as("%s 单据的仓别 %s 是云仓，本公司尚未开通云仓，不允许过账！"), tb, cwCode),
                DitengCommon.checkCwCodeRepair(handle, cwCode) && !DitengCommon.checkCsmVerify(handle));
    }
}
