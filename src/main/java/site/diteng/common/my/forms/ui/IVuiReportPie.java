package site.diteng.common.my.forms.ui;

/**
 * A card whose rows (key_, value_) are drawn as a pie.
 */
public interface IVuiReportPie {
}
