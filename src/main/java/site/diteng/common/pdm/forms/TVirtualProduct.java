package site.diteng.common.pdm.forms;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import cn.cerc.db.core.ServerConfig;

/**
 * Virtual products: codes that stand for charges (freight, fees ...) and hold no stock. They are the
 * comma separated codes of the setting product.virtualCodes.
 */
public class TVirtualProduct {
    private final Set<String> codes;

    public TVirtualProduct() {
        String text = ServerConfig.getProperty("product.virtualCodes", "");
        this.codes = Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    public boolean IsVirtual(String partCode) {
        return partCode != null && codes.contains(partCode);
    }
}
