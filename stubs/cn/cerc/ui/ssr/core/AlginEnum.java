// Stand-in for the host's UI component library: the alignment of a grid column.
package cn.cerc.ui.ssr.core;

public enum AlginEnum {
    left, center, right
}
