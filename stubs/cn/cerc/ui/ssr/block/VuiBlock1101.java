// Stand-in for the host's UI component library: a chunk line of one slot.
package cn.cerc.ui.ssr.block;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk owner) {
        super(owner, 1);
    }

    public VuiBlock1101 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }
}
