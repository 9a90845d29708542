// Stand-in for the host framework's date-time value, over java.time.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class Datetime implements Comparable<Datetime> {
    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    protected LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(LocalDateTime value) {
        this.value = value.withNano(0);
    }

    public Datetime(Date date) {
        this(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    public Datetime(long millis) {
        this(new Date(millis));
    }

    /** Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss]", "yyyy/MM/dd", "yyyyMMdd" or "yyyyMM". */
    public Datetime(String text) {
        this.value = parse(text);
    }

    protected static LocalDateTime parse(String text) {
        String s = text == null ? "" : text.trim().replace('/', '-').replace('T', ' ');
        if (s.isEmpty())
            throw new IllegalArgumentException("empty date");
        if (s.length() == 6 && s.chars().allMatch(Character::isDigit))
            s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-01";
        else if (s.length() == 8 && s.chars().allMatch(Character::isDigit))
            s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
        int dot = s.indexOf('.');
        if (dot > 0)
            s = s.substring(0, dot);
        String[] parts = s.split(" ");
        String[] d = parts[0].split("-");
        LocalDate date = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
        LocalTime time = LocalTime.MIDNIGHT;
        if (parts.length > 1) {
            String[] t = parts[1].split(":");
            time = LocalTime.of(Integer.parseInt(t[0]), t.length > 1 ? Integer.parseInt(t[1]) : 0,
                    t.length > 2 ? Integer.parseInt(t[2]) : 0);
        }
        return LocalDateTime.of(date, time);
    }

    /** True for the empty date (1970-01-01 00:00:00), which stands for "no date". */
    public boolean isEmpty() {
        return value.equals(LocalDateTime.of(1970, 1, 1, 0, 0));
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public Datetime inc(DateType type, int offset) {
        LocalDateTime v = switch (type) {
        case Year -> value.plusYears(offset);
        case Month -> value.plusMonths(offset);
        case Day -> value.plusDays(offset);
        case Hour -> value.plusHours(offset);
        case Minute -> value.plusMinutes(offset);
        case Second -> value.plusSeconds(offset);
        };
        return create(v);
    }

    /** A new value of this class, so that FastDate stays a FastDate. */
    protected Datetime create(LocalDateTime v) {
        return new Datetime(v);
    }

    public Datetime toMonthBof() {
        return create(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        LocalDate d = value.toLocalDate();
        return create(d.withDayOfMonth(d.lengthOfMonth()).atTime(23, 59, 59));
    }

    /** The first moment of the day. */
    public Datetime toDayStart() {
        return create(value.toLocalDate().atStartOfDay());
    }

    /** The value cut down to the unit (Day: midnight, Month: the first of the month...). */
    public Datetime cut(DateType type) {
        LocalDateTime v = switch (type) {
        case Year -> value.toLocalDate().withDayOfYear(1).atStartOfDay();
        case Month -> value.toLocalDate().withDayOfMonth(1).atStartOfDay();
        case Day -> value.toLocalDate().atStartOfDay();
        case Hour -> value.withMinute(0).withSecond(0);
        case Minute -> value.withSecond(0);
        case Second -> value;
        };
        return create(v);
    }

    /** The last second of the day. */
    public Datetime toDayEnd() {
        return create(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return new FastDate(value);
    }

    public String getYearMonth() {
        return format("yyyyMM");
    }

    public String getDate() {
        return format("yyyy-MM-dd");
    }

    public int getYear() {
        return value.getYear();
    }

    /** This value less the other, in whole units of the type (days, months...). */
    public int subtract(DateType type, Datetime other) {
        return (int) switch (type) {
        case Year -> java.time.temporal.ChronoUnit.YEARS.between(other.value, value);
        case Month -> (value.getYear() * 12L + value.getMonthValue()) - (other.value.getYear() * 12L + other.value.getMonthValue());
        case Day -> value.toLocalDate().toEpochDay() - other.value.toLocalDate().toEpochDay();
        case Hour -> java.time.temporal.ChronoUnit.HOURS.between(other.value, value);
        case Minute -> java.time.temporal.ChronoUnit.MINUTES.between(other.value, value);
        case Second -> java.time.temporal.ChronoUnit.SECONDS.between(other.value, value);
        };
    }

    /** The part of the value: the year, the month (1-12), the day of the month, the hour... */
    public int get(DateType type) {
        return switch (type) {
        case Year -> value.getYear();
        case Month -> value.getMonthValue();
        case Day -> value.getDayOfMonth();
        case Hour -> value.getHour();
        case Minute -> value.getMinute();
        case Second -> value.getSecond();
        };
    }

    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public boolean before(Datetime other) {
        return compareTo(other) < 0;
    }

    public boolean after(Datetime other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Datetime other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return format("yyyy-MM-dd HH:mm:ss");
    }
}
