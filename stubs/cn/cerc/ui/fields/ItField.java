// Stand-in for the host's UI component library: the grid column of the record's number (from 1).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
        setAlign("center");
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row, int recNo) {
        html.print(String.valueOf(recNo));
    }
}
