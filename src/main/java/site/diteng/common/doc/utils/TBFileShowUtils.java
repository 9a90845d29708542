package site.diteng.common.doc.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Shows on a document's page the files attached to it (MyOss.getFileLinkList), each with the link
 * that removes it (formId.deleteFile).
 */
public class TBFileShowUtils {
    private final UICustomPage page;
    private final String formId;

    public TBFileShowUtils(IForm form, UICustomPage page, String formId) {
        this.page = page;
        this.formId = formId;
    }

    /** Adds the list of the files to the page; nothing when there are none. */
    public void fileShow(boolean isPhone, DataSet files) {
        // With no files, no component is added, so the page shows no empty attachment box.
        if (files.size() == 0)
            return;
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                // isPhone only adds the class phone; the markup is otherwise the same.
                html.print(isPhone ? "<div class=\"annexList phone\">" : "<div class=\"annexList\">");
                html.print("<span>").text(Lang.as("附档：")).print("</span><ul>");
                for (DataRow row : files) {
                    html.print("<li>").text(row.getString("Name_"));
                    // formId and UID_ go into the href escaped, since both are placed inside an
                    // attribute; UID_ picks the file deleteFile removes.
                    html.print(" <a href=\"%s.deleteFile?uid=%s\">", HtmlWriter.escape(formId),
                            HtmlWriter.escape(row.getString("UID_"))).text(Lang.as("删除")).print("</a></li>");
                }
                html.println("</ul></div>");
            }
        };
    }
}
