package site.diteng.common.stock.utils;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.DitengCommon;
import cn.cerc.mis.ado.EntityOne;
import site.diteng.common.stock.entity.ContrastStockcwEntity;

/**
 * The pairing of local warehouses with cloud companies' warehouses (contrast_stockcw).
 */
public class CsmCommonTools {

    /** The cloud warehouse paired with the local warehouse cwCode. */
    public static Optional<ContrastStockcwEntity> getContrastCW(IHandle handle, String cwCode) {
        return Optional.ofNullable(EntityOne.open(handle, ContrastStockcwEntity.class, cwCode).get());
    }

    /**
     * Refuses a document of the type (AO, BO...) on a line of a cloud warehouse: the cloud manages
     * that stock, its documents come from the cloud.
     */
    public static void checkCWCodeByTB(IHandle handle, String cwCode, String tb) throws DataValidateException {
        DataValidateException.stopRun(String.format(Lang.as("仓别 %s 为云仓，不允许直接进行 %s 单据操作！"), cwCode, tb),
                DitengCommon.checkCwCodeRepair(handle, cwCode));
    }

    /** True when both local warehouses are paired with warehouses of the same cloud company. */
    public static boolean checkCWCodeOrigin(IHandle handle, String srcCode, String tarCode) {
        Optional<String> src = getContrastCW(handle, srcCode).map(ContrastStockcwEntity::getNet_corp_no_);
        return src.isPresent() && src.equals(getContrastCW(handle, tarCode).map(ContrastStockcwEntity::getNet_corp_no_));
    }
}
