// Stand-in for the host's UI component library: a chunk line of three slots.
package cn.cerc.ui.ssr.block;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk owner) {
        super(owner, 3);
    }

    public VuiBlock3201 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock3201 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }

    public VuiBlock3201 slot2(VuiBlockItem item) {
        slot(2, item);
        return this;
    }
}
