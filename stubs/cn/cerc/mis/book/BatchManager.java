// Stand-in for the host framework's book run: a handle of the signed-in corp that knows the month
// being booked, its date range and the one product booked (empty for all); a run sets them.
package cn.cerc.mis.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

public class BatchManager extends Handle {
    private String bookMonth;
    private Datetime dateFrom;
    private Datetime dateTo;
    private String partCode = "";

    public BatchManager(IHandle handle) {
        super(handle);
    }

    /** The month (yyyyMM) being booked. */
    public String getBookMonth() {
        return bookMonth;
    }

    /** The first moment of the range being booked. */
    public Datetime getDateFrom() {
        return dateFrom;
    }

    /** The last moment of the range being booked. */
    public Datetime getDateTo() {
        return dateTo;
    }

    /** The product booked; empty for all. */
    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode == null ? "" : partCode;
    }

    protected void setBooking(String bookMonth, Datetime dateFrom, Datetime dateTo) {
        this.bookMonth = bookMonth;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }
}
