// Stand-in for the host's menu bar (top right of the pages): the user's shopping bags, the draft
// of each document type that picked lines go to, with its number of lines (ShoppingImpl keeps them).
package cn.cerc.ui.mvc;

import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import site.diteng.common.admin.other.mall.ShoppingImpl;

@Component
public class MenuBar implements IMenuBar {

    /** The user's bags in the order of their document types: tb, tbNo, num. */
    @Override
    public Object buildMenusBar(IForm form) {
        return Application.getBean(form, ShoppingImpl.class).list();
    }
}
