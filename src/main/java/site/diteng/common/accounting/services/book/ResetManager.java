package site.diteng.common.accounting.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

/**
 * Builds books again from their sources (the documents) over a range of months, in one
 * transaction: the books are cleared, then month by month every source gives the data of its
 * documents of the month and each book resets its month and books that data; a range not taken
 * month by month is booked as one piece into its first month.
 */
public class ResetManager extends BatchManager {
    private final List<IBookSource> sources = new ArrayList<>();
    private final List<IResetBook> books = new ArrayList<>();
    private Datetime dateFrom;
    private Datetime dateTo;
    private boolean monthly = true;

    public ResetManager(IHandle handle) {
        super(handle);
    }

    /** Builds from the start of the month (yyyyMM) up to now, month by month. */
    public void setBookMonth(String bookMonth) {
        setDateRange(new Datetime(bookMonth).toMonthBof(), new Datetime(), true);
    }

    /** Builds the range; month by month when monthly, else as one piece. */
    public void setDateRange(Datetime dateFrom, Datetime dateTo, boolean monthly) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.monthly = monthly;
    }

    public void addSource(IBookSource source) {
        sources.add(source);
    }

    public void addBook(IResetBook book) {
        books.add(book);
    }

    public void execute() throws DataException {
        // setBookMonth or setDateRange must come before execute.
        if (dateFrom == null)
            throw new IllegalStateException("the range to book is not set");
        // All months share one transaction, and commit comes only after every month and every
        // finish.
        try (Transaction tx = new Transaction(this)) {
            for (IResetBook book : books)
                book.begin(this);
            Datetime month = dateFrom.toMonthBof();
            do {
                // The first month starts at dateFrom, and later months at their first day.
                Datetime from = month.compareTo(dateFrom) < 0 ? dateFrom : month;
                // A month ends at its month end, but the last ends at dateTo. For example, from
                // the 15th of one month to the 10th two months on gives three pieces: the 15th to
                // month end, the whole middle month, and the 1st to the 10th. When not monthly,
                // one piece runs from dateFrom to dateTo.
                Datetime to = monthly && month.toMonthEof().compareTo(dateTo) < 0 ? month.toMonthEof() : dateTo;
                setBooking(month.getYearMonth(), from, to);
                BookDataList list = new BookDataList();
                for (IBookSource source : sources) {
                    // Each source queries again for the month the manager now books.
                    source.open(this);
                    source.output(list);
                }
                for (IResetBook book : books) {
                    // reset comes before update, so a book clears the month's values before
                    // booking the month's data.
                    book.reset(this);
                    book.update(this, getBookMonth(), list.items());
                }
                month = month.inc(Datetime.DateType.Month, 1);
            } while (monthly && month.compareTo(dateTo) <= 0);
            for (IResetBook book : books)
                book.finish(this);
            tx.commit();
        }
    }
}
