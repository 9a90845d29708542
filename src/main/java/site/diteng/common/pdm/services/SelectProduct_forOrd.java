package site.diteng.common.pdm.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.Utils;

/**
 * Products chosen for an order; a model product (Classify_ 1) keeps its items in Option_, a JSON
 * list of rows with their prices.
 */
public class SelectProduct_forOrd {

    /**
     * The range of the price field over the model's items, "low~high" (one price when all are
     * equal, empty when it has none).
     */
    public static String buildRangePrice(String option, String field) {
        // These start inverted so that after zero items low > high still holds and marks "no
        // prices".
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        try {
            if (option != null && !option.isBlank())
                for (JsonNode item : new ObjectMapper().readTree(option)) {
                    // An item without the field counts as price 0, as Jackson's asDouble gives 0
                    // for a missing node.
                    double price = item.path(field).asDouble();
                    low = Math.min(low, price);
                    high = Math.max(high, price);
                }
        } catch (Exception e) {
            // Option_ that is not valid JSON gives an empty range.
            return "";
        }
        if (low > high)
            return "";
        if (low == high)
            return String.valueOf(Utils.roundTo(low, -4));
        // For example, item prices 8, 12.5 and 8 give low 8 and high 12.5, joined by "~".
        return Utils.roundTo(low, -4) + "~" + Utils.roundTo(high, -4);
    }
}
