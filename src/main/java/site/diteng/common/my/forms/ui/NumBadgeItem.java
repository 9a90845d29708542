package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.services.MyOss;

/**
 * A menu link with the number of the document's attached files beside its caption.
 */
public class NumBadgeItem {

    /** The link to the url for the document, captioned with its number of files, e.g. "夹带附档(2)". */
    public static UrlRecord get(UICustomPage page, String caption, String url, String tbNo) {
        // Counts the document's files on every call.
        int count = new MyOss(page.getForm()).getFileLinkList(tbNo, false).size();
        UrlRecord result = new UrlRecord();
        // With no files the caption stays bare rather than showing "(0)".
        result.setName(count > 0 ? String.format("%s(%d)", caption, count) : caption);
        result.setSite(url);
        result.putParam("tbNo", tbNo);
        return result;
    }
}
