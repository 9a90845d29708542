package site.diteng.common.accounting.entity;

/**
 * A document handed to the finance module for its voucher.
 */
public class AcSourceDataEntity {

    /** The state of the document when it was handed on. */
    public enum TbStateEnum {
        /**
         * Draft, in force, voided, in this order, so a constant's ordinal follows this order.
         */
        草稿, 生效, 作废
    }
}
