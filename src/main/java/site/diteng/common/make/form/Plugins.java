package site.diteng.common.make.form;

import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

/**
 * The corp's plug-ins that add links to the menus, buttons to the footers and prints to the print
 * menus of a form's pages.
 */
public class Plugins {

    /** A plug-in that adds links to the menu of a page (the form's method name). */
    public interface Plugin_AttachMenu extends Plugin {
        void attachMenu(IForm form, UISheetUrl menu, String page);
    }

    /** Lets each plug-in add its links to the page's menu. */
    public static void attachMenu(IForm form, UISheetUrl menu, String page) {
        // Plug-ins run in the order getPlugins returns them, each adding to the same menu; with
        // none, the menu stays as built.
        for (Plugin_AttachMenu plugin : PluginFactory.getPlugins(form, Plugin_AttachMenu.class))
            plugin.attachMenu(form, menu, page);
    }

    /** Lets each plug-in add its links to the page's menu; the plug-ins add the same links on phones. */
    public static void attachMenu(IForm form, UISheetUrl menu, String page, boolean isPhone) {
        // The phone flag is not handed to the plug-ins, which get the same arguments as on other
        // pages.
        attachMenu(form, menu, page);
    }

    /** A plug-in that adds buttons to the footer of a page (the form's method name). */
    public interface Plugin_AttachFooter extends Plugin {
        void attachFooter(IForm form, UIFooter footer, String page);
    }

    /** Lets each plug-in add its buttons to the page's footer. */
    public static void attachFooter(IForm form, UIFooter footer, String page) {
        // With no plug-in, the footer stays as built.
        for (Plugin_AttachFooter plugin : PluginFactory.getPlugins(form, Plugin_AttachFooter.class))
            plugin.attachFooter(form, footer, page);
    }

    /** A plug-in that adds its own exports of a search (the service called) to the export menu of a page. */
    public interface Plugin_AttachExport extends Plugin {
        /**
         * svr is the service whose search the page shows; a plug-in builds its export from it.
         */
        void attachExport(IForm form, UISheetExportUrl menu, ServiceSign svr, String page);
    }

    /** Lets each plug-in add its exports of the search to the page's export menu. */
    public static void attachExport(IForm form, UISheetExportUrl menu, ServiceSign svr, String page) {
        // Each plug-in adds its own entries; the ones already on the menu are left as they are.
        for (Plugin_AttachExport plugin : PluginFactory.getPlugins(form, Plugin_AttachExport.class))
            plugin.attachExport(form, menu, svr, page);
    }

    /** A plug-in that adds its own prints of a document to the print menu of a page. */
    public interface Plugin_AttachPrint extends Plugin {
        /**
         * tbNo, exportFile and printUrl are passed through as the page gives them; exportFile is
         * typed Object and its use is up to each plug-in.
         */
        void attachPrint(IForm form, UISheetUrl menu, String tbNo, Object exportFile, String printUrl, String page);
    }

    /** Lets each plug-in add its prints of the document to the page's print menu. */
    public static void attachPrint(IForm form, UISheetUrl menu, String tbNo, Object exportFile, String printUrl,
            String page) {
        for (Plugin_AttachPrint plugin : PluginFactory.getPlugins(form, Plugin_AttachPrint.class))
            plugin.attachPrint(form, menu, tbNo, exportFile, printUrl, page);
    }
}
