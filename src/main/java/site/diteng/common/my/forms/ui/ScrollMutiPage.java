package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.DataGrid;

/**
 * The records a phone list shows at once; the list grows by that many as the user scrolls.
 */
public class ScrollMutiPage extends DataGrid.Pages {
}
