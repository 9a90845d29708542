package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A document number with the name of its status (the status field) after it.
 */
public class TBNoField extends StringField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, 6);
        this.statusField = statusField;
    }

    /** The name of a document status: 0 draft, 1 confirmed, 2 in sign-off, -1 void. */
    public static String statusName(int status) {
        return switch (status) {
        case 0 -> "草稿";
        case 1 -> "已生效";
        case 2 -> "签核中";
        case -1 -> "已作废";
        // Any other status shows as its number, so 5 shows "5".
        default -> String.valueOf(status);
        };
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row, int recNo) {
        super.outputCell(html, row, recNo);
        // The status name follows the number in the same cell and is escaped by text(). The number
        // itself is written by StringField.
        html.print(" <span class=\"status\">").text(statusName(row.getInt(statusField))).print("</span>");
    }
}
