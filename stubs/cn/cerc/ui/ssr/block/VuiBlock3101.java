// Stand-in for the host's UI component library: a chunk line of three slots (the middle one wide).
package cn.cerc.ui.ssr.block;

public class VuiBlock3101 extends VuiBlock {

    public VuiBlock3101(VuiChunk owner) {
        super(owner, 3);
    }

    public VuiBlock3101 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock3101 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }

    public VuiBlock3101 slot2(VuiBlockItem item) {
        slot(2, item);
        return this;
    }
}
