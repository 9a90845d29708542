// Stand-in for the host's UI component library: a chunk line of two slots.
package cn.cerc.ui.ssr.block;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk owner) {
        super(owner, 2);
    }

    public VuiBlock2101 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2101 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }
}
