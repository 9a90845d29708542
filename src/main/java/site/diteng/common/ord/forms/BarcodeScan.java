package site.diteng.common.ord.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The input a barcode scanner types into (id "barcode"), sent with the page's form.
 */
public class BarcodeScan extends UIComponent {

    public BarcodeScan() {
        super(null);
        // id and name are both "barcode", so the scanned text is sent as the parameter barcode.
        setId("barcode");
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" placeholder=\"", getId(), getId())
                .text(Lang.as("请扫描条码")).println("\">");
    }
}
