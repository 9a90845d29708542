// Stand-in for the host's UI component library: the menu bar of the pages (a bean).
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

public interface IMenuBar {

    /** The menu bar's content for the form's user. */
    Object buildMenusBar(IForm form);
}
