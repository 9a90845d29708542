package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

/**
 * The settings of the product this server runs.
 */
@Component
public class MyConfig {
    private static final ProductImpl product = new ProductImpl();

    /** The product: its names as printed on documents. */
    public static ProductImpl product() {
        return product;
    }
}
