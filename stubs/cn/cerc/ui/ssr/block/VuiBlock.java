// Stand-in for the host's UI component library: one line of a chunk, made of slots that each show
// one item of the record.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class VuiBlock extends UIComponent {
    private final VuiBlockItem[] slots;
    private int[] ratio;

    protected VuiBlock(VuiChunk owner, int slotCount) {
        super(owner);
        this.slots = new VuiBlockItem[slotCount];
    }

    protected void slot(int index, VuiBlockItem item) {
        slots[index] = item;
    }

    /** The slots' shares of the line's width. */
    protected void setRatio(int... ratio) {
        this.ratio = ratio;
    }

    /** Puts the item into the first free slot. */
    public VuiBlock addBlock(VuiBlockItem item) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return this;
            }
        }
        throw new IllegalStateException("chunk line: no free slot");
    }

    /** Writes the line for one record; recNo counts from 1. */
    public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
        html.print("<div class=\"line\">");
        for (int i = 0; i < slots.length; i++) {
            VuiBlockItem item = slots[i];
            if (item == null)
                continue;
            if (ratio != null && i < ratio.length)
                html.print("<span class=\"slot\" style=\"flex:%d\">", ratio[i]);
            else
                html.print("<span class=\"slot\">");
            item.output(html, row, recNo, strict);
            html.print("</span> ");
        }
        html.println("</div>");
    }
}
