package site.diteng.common.accounting.services.book;

import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

/**
 * A book (a running total table) that UpdateManager updates with the data it collected.
 */
public interface IBook {

    /** Updates the book for the month (yyyyMM) with those of the items it keeps. */
    void update(IHandle handle, String bookMonth, List<Object> items) throws DataException;
}
