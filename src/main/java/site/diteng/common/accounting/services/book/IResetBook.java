package site.diteng.common.accounting.services.book;

import cn.cerc.mis.book.BatchManager;

/**
 * A book that ResetManager builds again from its sources: it is cleared before the run (begin),
 * each month's values before that month's data are booked (reset, then update), and it may settle
 * its totals after the last month (finish). The manager tells the month and the one product (empty
 * for all) being built.
 */
public interface IResetBook extends IBook {

    /**
     * The defaults do nothing, so a book overrides only the steps it needs; update is the one step
     * every book must write.
     */
    default void begin(BatchManager manage) {
    }

    default void reset(BatchManager manage) {
    }

    default void finish(BatchManager manage) {
    }
}
