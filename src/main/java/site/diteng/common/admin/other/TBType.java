package site.diteng.common.admin.other;

/**
 * Document types; the name is the document number's prefix.
 */
public enum TBType {
    /** 库存调整单（盘点） */
    AE,
    /** 销售单 */
    BC,
    /** 订单 */
    OD,
    /** 生产订单 */
    MK,
    /** 拆零单 */
    CL;
}
