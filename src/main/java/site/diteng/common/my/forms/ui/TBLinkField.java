package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.Application;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIUrl;
import site.diteng.common.admin.other.TBType;

/**
 * A document number.
 */
public class TBLinkField extends StringField {

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 6);
    }

    /**
     * Points the link at the page that opens a document of the type: FrmTran&lt;tb&gt; where the
     * program has that screen, else TFrmTran&lt;tb&gt; (none for an unknown type).
     */
    public static void buildUrl(UIUrl url, TBType tb) {
        if (tb == null)
            return;
        // A screen bean named FrmTran<tb> wins. Otherwise TFrmTran<tb> is used with no check that
        // it exists, so AB gives FrmTranAB.modify or TFrmTranAB.modify.
        String form = "FrmTran" + tb.name();
        if (!Application.getContext().containsBean(Application.getBeanIdOfClassCode(form)))
            form = "T" + form;
        url.setSite(form + ".modify");
    }

    /** The number with its line (itField) after a dash. */
    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 6);
        createText((row, html) -> html.text(row.getString(field) + "-" + row.getString(itField)));
    }
}
