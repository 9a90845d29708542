// Stand-in for the host framework's split of a long query: a service asks for the date range of
// its request (two head fields) to be read in pieces of some days; the host runs the service once
// per piece (LocalService), each run finding its piece's dates in the head and adding its rows to the
// same dataOut, and gives the head its whole range back after the last piece. The state of the
// pieces is kept in the request head.
package cn.cerc.mis.core;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

@Component
@Scope("prototype")
public class SegmentQuery {
    private static final String FIELDS = "__segmentFields";
    private static final String FROM = "__segmentFrom";
    private static final String TO = "__segmentTo";
    private static final String DAYS = "__segmentDays";
    private DataRow head;

    /** Works on the service's request head. */
    public SegmentQuery init(CustomService owner) {
        this.head = owner.dataIn().head();
        return this;
    }

    /** The range of the two date fields is read in one piece. */
    public SegmentQuery enable(String fromField, String toField) {
        return enable(fromField, toField, 0);
    }

    /**
     * The range of the two date fields is read in pieces of that many days (0: one piece): the first
     * run of a request puts the first piece into the fields; a later run keeps the piece the host
     * moved on to.
     */
    public SegmentQuery enable(String fromField, String toField, int days) {
        if (head.hasValue(FIELDS))
            return this;
        head.setValue(FIELDS, fromField + ";" + toField);
        head.setValue(FROM, head.getValue(fromField));
        head.setValue(TO, head.getValue(toField));
        head.setValue(DAYS, days);
        if (days > 0)
            head.setValue(toField, pieceEnd(head.getFastDate(fromField), head.getFastDate(TO), days));
        return this;
    }

    /** True in the run of the first piece. */
    public boolean isFirstTime() {
        if (!head.hasValue(FIELDS))
            return true;
        String fromField = head.getString(FIELDS).split(";")[0];
        return head.getFastDate(fromField).equals(head.getFastDate(FROM));
    }

    private static FastDate pieceEnd(FastDate from, FastDate last, int days) {
        if (days <= 0)
            return last;
        FastDate end = from.inc(Datetime.DateType.Day, days - 1);
        return end.compareTo(last) < 0 ? end : last;
    }

    /**
     * After a run of the service: when it went well and a piece is left, puts the next piece into
     * the head and returns true; else gives the head its whole range back and returns false.
     */
    static boolean nextPiece(DataSet dataIn, boolean ok) {
        DataRow head = dataIn.head();
        if (!head.hasValue(FIELDS))
            return false;
        String[] fields = head.getString(FIELDS).split(";");
        FastDate last = head.getFastDate(TO);
        FastDate end = head.getFastDate(fields[1]);
        if (ok && end.compareTo(last) < 0) {
            FastDate from = end.inc(Datetime.DateType.Day, 1);
            head.setValue(fields[0], from);
            head.setValue(fields[1], pieceEnd(from, last, head.getInt(DAYS)));
            return true;
        }
        head.setValue(fields[0], head.getValue(FROM));
        head.setValue(fields[1], head.getValue(TO));
        for (String key : new String[] { FIELDS, FROM, TO, DAYS }) {
            head.items().remove(key);
            head.fields().delete(key);
        }
        return false;
    }
}
