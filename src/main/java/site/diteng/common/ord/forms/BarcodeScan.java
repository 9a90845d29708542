package site.diteng.common.ord.forms;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The barcode box of a scanning page, placed by setOwner: a scanner (or a typed code and Enter)
 * fills it and the page's form posts it as "barcode".
 */
public class BarcodeScan extends UIComponent {

    public BarcodeScan() {
        super(null);
        setId("barcode");
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"barcode\" autofocus>", HtmlWriter.escape(getId()));
    }
}
