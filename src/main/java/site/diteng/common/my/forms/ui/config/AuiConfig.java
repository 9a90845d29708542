package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * The client-side report apps of the pages (UIVersionReact), by page.
 */
@Component
public class AuiConfig {
    /** 进出库汇总: its page script draws the totals of TAppStockInOut.getStockInOut. */
    public final String TSchProductInOutAnalysis = "TSchProductInOutAnalysis";
}
