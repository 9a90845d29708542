package site.diteng.common.stock.utils;

/**
 * Names the lock group of the MRP runs (its simple name): a corp's MRP counting and the runs that
 * must not overlap it lock its keys in this group.
 */
public final class MRPAutoLocker {

    /**
     * Never instantiated; only the class itself is used.
     */
    private MRPAutoLocker() {
    }
}
