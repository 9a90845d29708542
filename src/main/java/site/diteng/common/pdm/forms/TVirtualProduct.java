package site.diteng.common.pdm.forms;

import java.util.HashSet;
import java.util.Set;

import site.diteng.common.admin.config.CustomerList;

/**
 * Virtual products: codes that stand for charges (freight, fees ...) and hold no stock. They are the
 * comma separated codes of the setting product.virtualCodes.
 */
public class TVirtualProduct {
    private final Set<String> codes;

    public TVirtualProduct() {
        // The setting is read once, at construction; later changes are not seen by this object.
        this.codes = new HashSet<>(CustomerList.corps("product.virtualCodes"));
    }

    public boolean IsVirtual(String partCode) {
        // A null code is never virtual. Codes must match exactly.
        return partCode != null && codes.contains(partCode);
    }
}
