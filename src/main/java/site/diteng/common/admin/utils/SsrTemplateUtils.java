package site.diteng.common.admin.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

/**
 * HTML pieces that the phone lists of the screens share.
 */
public class SsrTemplateUtils {

    /** The document number of the field linked to its screen (TFrmTran + its type, e.g. TFrmTranAB.modify). */
    public static String getTBlinkField(DataRow row, String field) {
        String tbNo = row.getString(field);
        // Fewer than two characters cannot name a type, so the text is shown without a link.
        if (tbNo.length() < 2)
            return HtmlWriter.escape(tbNo);
        // Every piece is escaped, the type in the link target included: "AB0001" links to
        // TFrmTranAB.modify?tbNo=AB0001.
        return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", HtmlWriter.escape(tbNo.substring(0, 2)),
                HtmlWriter.escape(tbNo), HtmlWriter.escape(tbNo));
    }
}
