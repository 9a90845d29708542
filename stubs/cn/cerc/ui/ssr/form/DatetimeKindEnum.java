// Stand-in for the host's UI component library: what a date-time block of a search form asks for.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    /** A date, yyyy-MM-dd. */
    Date,
    /** A year and month, yyyyMM. */
    YearMonth;
}
