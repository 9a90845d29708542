/*
 * Callers set the month, register books and add items before execute, which hands every book the
 * same shared item list; books and items accumulate across calls and are never cleared here.
 */
package site.diteng.common.accounting.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

/**
 * Collects the data of a posting and the books it goes to, then updates every book with it.
 */
public class UpdateManager {
    private final IHandle handle;
    private final List<IBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(IBook book) {
        books.add(book);
    }

    /**
     * Returns its argument so a caller can build and register an item in one expression.
     */
    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() throws DataException {
        if (bookMonth == null)
            throw new IllegalStateException("bookMonth is not set");
        for (IBook book : books)
            book.update(handle, bookMonth, items);
    }
}
