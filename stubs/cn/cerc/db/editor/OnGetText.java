// Stand-in for the host framework's field editor: the text a field shows for a row.
package cn.cerc.db.editor;

import cn.cerc.db.core.DataCell;

@FunctionalInterface
public interface OnGetText {

    String getText(DataCell data);
}
