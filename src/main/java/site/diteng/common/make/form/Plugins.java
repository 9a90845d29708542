package site.diteng.common.make.form;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * The corp's plug-ins that add links to the menus of a form's pages.
 */
public class Plugins {

    /** A plug-in that adds links to the menu of a page (the form's method name). */
    public interface Plugin_AttachMenu extends Plugin {
        void attachMenu(IForm form, UISheetUrl menu, String page);
    }

    /** Lets each plug-in add its links to the page's menu. */
    public static void attachMenu(IForm form, UISheetUrl menu, String page) {
        for (Plugin_AttachMenu plugin : PluginFactory.getPlugins(form, Plugin_AttachMenu.class))
            plugin.attachMenu(form, menu, page);
    }

    /** Lets each plug-in add its links to the page's menu; the plug-ins add the same links on phones. */
    public static void attachMenu(IForm form, UISheetUrl menu, String page, boolean isPhone) {
        attachMenu(form, menu, page);
    }
}
