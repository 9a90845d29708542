package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;

/**
 * Checks of customers with their own behaviour, by the corp of the handle.
 */
public class StdCommon {

    /** True for the corps of the setting customer.hengWang, whose picking lists also show the products of each document. */
    public static boolean CUSTOMER_HengWang(IHandle handle) {
        // The setting is read and split on every call, and the corp number must match exactly.
        return CustomerList.corps("customer.hengWang").contains(handle.getCorpNo());
    }
}
