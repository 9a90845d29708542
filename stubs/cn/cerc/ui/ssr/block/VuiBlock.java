// Stand-in for the host's UI component library: one line of a chunk, made of slots that each show
// one item of the record.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class VuiBlock extends UIComponent {
    private final VuiBlockItem[] slots;

    protected VuiBlock(VuiChunk owner, int slotCount) {
        super(owner);
        this.slots = new VuiBlockItem[slotCount];
    }

    protected void slot(int index, VuiBlockItem item) {
        slots[index] = item;
    }

    /** Writes the line for one record; recNo counts from 1. */
    public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
        html.print("<div class=\"line\">");
        for (VuiBlockItem item : slots) {
            if (item == null)
                continue;
            html.print("<span class=\"slot\">");
            item.output(html, row, recNo, strict);
            html.print("</span> ");
        }
        html.println("</div>");
    }
}
