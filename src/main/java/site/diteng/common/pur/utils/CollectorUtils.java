package site.diteng.common.pur.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.pur.entity.CollectorProjectEntity;

/**
 * Links to the data collector (the device that scans for a document).
 */
public class CollectorUtils {

    /** Adds the link to the collector's QR code page for the document, which returns to backUrl. */
    public static void buildCollectorQRCode(IHandle handle, UISheetUrl section, DataSet dataOut,
            CollectorProjectEntity.CollectorTypeEnum type, CollectorProjectEntity.CollectorObjTypeEnum objType,
            String backUrl) {
        // The enums go as ordinals, for example 复核 sends type "1" and the link is named 采集器复核.
        // TBNo_ comes from the document head.
        section.addUrl().setName("采集器" + type.name()).setSite("FrmCollector.qrcode")
                .putParam("tbNo", dataOut.head().getString("TBNo_")).putParam("type", String.valueOf(type.ordinal()))
                .putParam("objType", String.valueOf(objType.ordinal())).putParam("leftUrl", backUrl);
    }
}
