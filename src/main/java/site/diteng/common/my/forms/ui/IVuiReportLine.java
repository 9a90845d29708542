package site.diteng.common.my.forms.ui;

/**
 * A card whose rows (key_ and its series) are drawn as lines.
 */
public interface IVuiReportLine {
}
