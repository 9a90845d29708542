package site.diteng.common.admin.other;

/**
 * Document types; the name is the document number's prefix.
 */
public enum TBType implements ITBConfig {
    AA, AB, AD,
    /** 付款单 */
    AP,
    /** 收款单 */
    AR,
    /** 库存调整单（盘点） */
    AE,
    AG, AH, AI, AL, AM, AO, AQ, BA,
    /** 销售单 */
    BC,
    BE, BG, BI, BO, BQ, BR, CE,
    /** 拆零单 */
    CL,
    DA, DB, EO, FA, IG, IW, LG,
    /** 生产订单 */
    MK,
    ML,
    /** 订单 */
    OD,
    OP, OW, PA, PB, RA, RB, SN, WK;

    /** The type of that name; null when there is none. */
    public static TBType of(String name) {
        // A linear scan that is case-sensitive, so "bc" finds nothing. A null name also returns
        // null.
        for (TBType item : values())
            if (item.name().equals(name))
                return item;
        return null;
    }

    /** The type of that name; throws when there is none. */
    public static TBType ofElseThrow(String name) {
        TBType result = of(name);
        if (result == null)
            throw new IllegalArgumentException("不支持的单别：" + name);
        return result;
    }
}
