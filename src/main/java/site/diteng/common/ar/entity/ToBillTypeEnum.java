package site.diteng.common.ar.entity;

/**
 * Where a document stands in its transfer to the finance bills (ToBill_).
 */
public enum ToBillTypeEnum {
    /**
     * If ToBill_ stores the ordinal, reordering these values changes what stored rows mean.
     */
    待抛转, 抛转中, 已抛转, 异常单据;
}
