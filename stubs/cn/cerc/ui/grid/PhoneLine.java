// Stand-in for the host's UI component library: a line of a grid's phone layout (DataGrid.addLine).
package cn.cerc.ui.grid;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.lines.ChildGridLine;

public class PhoneLine extends ChildGridLine {

    public PhoneLine(UIComponent owner) {
        super(owner);
    }
}
