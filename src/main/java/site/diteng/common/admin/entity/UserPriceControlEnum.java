package site.diteng.common.admin.entity;

/**
 * Whether a user may see prices (stored as the ordinal in the user's PriceControl_).
 */
public enum UserPriceControlEnum {
    /**
     * Stored as the ordinal (0, 1, 2), so reordering changes every user's setting.
     */
    upShow,
    upHide,
    /** Sees prices and may change them. */
    upReadWrite;
}
