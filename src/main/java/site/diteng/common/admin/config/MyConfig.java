package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;

/**
 * The settings of the product this server runs.
 */
@Component
public class MyConfig {
    /**
     * One instance shared by every caller, since it is static and not per bean.
     */
    private static final ProductImpl product = new ProductImpl();

    /** The product: its names as printed on documents. */
    public static ProductImpl product() {
        return product;
    }

    /** The address users reach this server at (setting app.external; this machine's port when unset). */
    public String external() {
        String external = ServerConfig.getProperty("app.external", "");
        // An empty app.external counts as unset. With no app.port either, the port is 8080.
        return external.isEmpty() ? "http://127.0.0.1:" + ServerConfig.getProperty("app.port", "8080") : external;
    }
}
