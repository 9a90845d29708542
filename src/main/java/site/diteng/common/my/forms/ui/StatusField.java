package site.diteng.common.my.forms.ui;

import cn.cerc.ui.ssr.form.FormStringField;

/**
 * The search block of a document status: all valid documents (-2), drafts (0), confirmed (1),
 * void (-1).
 */
public class StatusField {

    /**
     * -2 is a search value only. TBNoField.statusName has no name for it and would show "-2".
     */
    public static FormStringField get(String field) {
        return new FormStringField("单据状态", field).toMap("-2", "所有有效单据").toMap("0", "草稿")
                .toMap("1", "已生效").toMap("-1", "已作废");
    }
}
