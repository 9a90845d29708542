// Stand-in for the host's UI component library: a chunk line of 2 slots, their widths in a ratio.
package cn.cerc.ui.ssr.block;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(VuiChunk owner) {
        super(owner, 2);
    }

    public VuiBlock2201 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2201 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }

    /** The slots' shares of the line's width. */
    public VuiBlock2201 ratio(int... ratio) {
        setRatio(ratio);
        return this;
    }
}
