package site.diteng.common.stock.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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
        // Line warehouses are checked only once multi-warehouse management is on, so
        // EnableTranDetailCW alone still gives whcNone.
        if (!EnableWHManage.isOn(handle))
            return whcNone;
        return EnableTranDetailCW.isOn(handle) ? whcBody : whcHead;
    }

    /** The warehouse of a document's header: the one warehouse "仓库" when none is kept, else the header's WHCode_. */
    public String getHeadWH(DataRow head) {
        // For whcNone the head row is not read at all.
        return this == whcNone ? Lang.as("仓库") : head.getString("WHCode_");
    }

    /** The warehouse of the current line: its own CWCode_ when lines name theirs and it is given, else the header's. */
    public String getBodyWH(DataSet body, String headWH) {
        // This reads the body's current row, so position the cursor first. An empty CWCode_ falls
        // back to headWH even under whcBody.
        if (this == whcBody && !"".equals(body.getString("CWCode_")))
            return body.getString("CWCode_");
        return headWH;
    }
}
