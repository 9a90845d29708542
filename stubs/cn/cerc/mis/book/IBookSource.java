// Stand-in for the host framework's source of a book run: it reads the documents of the manager's
// month (and product) and puts their data on the list the books are updated with.
package cn.cerc.mis.book;

import cn.cerc.mis.core.DataValidateException;

public interface IBookSource {

    /** Reads the source's rows of the manager's month, date range and product. */
    void open(BatchManager manage);

    /** Puts the data of the rows read on the list. */
    void output(BookDataList list) throws DataValidateException;
}
