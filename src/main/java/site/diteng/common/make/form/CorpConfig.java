package site.diteng.common.make.form;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.admin.services.options.corp.CorpOption;

/**
 * Corp settings kept as corp options (vineoptions rows).
 */
public class CorpConfig {

    /** On: users may only post stock to warehouses they are registered for (table WHAccess). */
    public static boolean enableWHAccess(IHandle handle) {
        // Each option key is read exactly as written; a key changed here reads a different option,
        // not the corp's saved setting.
        return CorpOption.readOn(handle, "EnableWHAccess");
    }

    /** On: the cost shown in stock lists is the supplier's latest purchase price instead of InUP_. */
    public static boolean changeInUPToCDPrice(IHandle handle) {
        return CorpOption.readOn(handle, "ChangeInUPToCDPrice");
    }

    /** On: printed documents list their lines in the order of each product's default warehouse. */
    public static boolean showPartDefaultCW(IHandle handle) {
        return CorpOption.readOn(handle, "ShowPartDefaultCW");
    }

    /** On: a document's date is checked when its stock is booked (TbUtils.ValidityDate). */
    public static boolean validityDate(IHandle handle) {
        return CorpOption.readOn(handle, "ValidityDate");
    }

    /** On: a picking document made from an order's process can only be cancelled while that process has not gone on. */
    public static boolean cancelBAValidateOP(IHandle handle) {
        return CorpOption.readOn(handle, "CancelBAValidateOP");
    }

    /** Implemented by the bean of corps whose picking documents made from work plans without a warehouse are merged into one per warehouse. */
    public interface BatchAppendBANoCWCode_Merge extends Plugin {
    }

    /** Implemented by the bean of corps whose picking documents made from work plans carry the work plan's number as management number. */
    public interface WorkPlanToBA_ManageNo extends Plugin {
    }

    /** On: product lists show each product's picture. */
    public static boolean showPartImage(IHandle handle) {
        return CorpOption.readOn(handle, "ShowPartImage");
    }

    /** On: an order line whose made quantity is all taken in is closed (MKFinish_ 2) instead of only finished. */
    public static boolean mkAutoFinish(IHandle handle) {
        // MKFinish_ 2 is the closed state; TAppODToTB.SearchODToAD can filter order lines by
        // MKFinish_.
        return CorpOption.readOn(handle, "MKAutoFinish");
    }

    /** On: a confirmed completion receipt makes the sales documents of the orders it finished. */
    public static boolean opToADAutoCreateBC(IHandle handle) {
        // This option reads the corp option OPToADAutoCreateBC.
        return CorpOption.readOn(handle, "OPToADAutoCreateBC");
    }
}
