package site.diteng.common.pur.entity;

/**
 * Kinds of the data collector's projects.
 */
public class CollectorProjectEntity {

    /** What the collector does. */
    public enum CollectorTypeEnum {
        /**
         * The ordinal goes out as the collector's type, so keep this order and add new kinds at
         * the end.
         */
        采集, 复核
    }

    /** The kind of document it works on. */
    public enum CollectorObjTypeEnum {
        /**
         * The ordinal goes out as objType, so the order must not change.
         */
        进货单, 销售单, 盘点单, 调拨单
    }
}
