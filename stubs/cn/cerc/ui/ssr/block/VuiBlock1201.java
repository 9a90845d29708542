// Stand-in for the host's UI component library: a chunk line of 1 slots, their widths in a ratio.
package cn.cerc.ui.ssr.block;

public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(VuiChunk owner) {
        super(owner, 1);
    }

    public VuiBlock1201 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    /** The slots' shares of the line's width. */
    public VuiBlock1201 ratio(int... ratio) {
        setRatio(ratio);
        return this;
    }
}
