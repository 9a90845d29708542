// Stand-in for the host framework's date value (a Datetime with no time of day).
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class FastDate extends Datetime {

    public FastDate() {
        super(LocalDate.now().atStartOfDay());
    }

    public FastDate(LocalDateTime value) {
        super(value.toLocalDate().atStartOfDay());
    }

    public FastDate(Date date) {
        this(new Datetime(date).asLocalDateTime());
    }

    public FastDate(String text) {
        super(parse(text).toLocalDate().atStartOfDay());
    }

    @Override
    protected Datetime create(LocalDateTime v) {
        return new FastDate(v);
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return (FastDate) super.inc(type, offset);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toMonthEof() {
        return (FastDate) super.toMonthEof();
    }

    @Override
    public String toString() {
        return getDate();
    }
}
