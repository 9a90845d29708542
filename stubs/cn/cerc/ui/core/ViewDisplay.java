// Stand-in for the host's UI component library: how a block of a search form shows (its ordinal
// is the block's display mode).
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示
}
