package site.diteng.common.admin.entity;

/**
 * A document's state as the services take it in Status_ (its ordinal): draft, in force, voided.
 */
public enum TBStatusEnum {
    /**
     * Status_ stores the ordinal, so keep this order: 0, 1, 2.
     */
    未生效, 已生效, 已作废;
}
