package site.diteng.common.stock.entity;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWHManage;

/**
 * Where a document names its warehouse: nowhere (one warehouse only), in its header, or on each
 * line.
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    /** The corp's: none without multi-warehouse management, lines with line warehouses on, else the header. */
    public static TWHControl getWHControl(IHandle handle) {
        if (!EnableWHManage.isOn(handle))
            return whcNone;
        return EnableTranDetailCW.isOn(handle) ? whcBody : whcHead;
    }
}
