package site.diteng.common.my.forms.ui.parts;

/**
 * Toolbar section of the links that export the page's data.
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIToolbar owner) {
        super(owner);
        // Only the caption differs from a section of related links; links are added the same way.
        setCaption("数据导出");
    }
}
