/*
 * Serves the attachments page of one document for a host screen. execute draws the file list and
 * an upload form, upload reads a multipart post and stores the file through MyOss, and deleteFile
 * removes one file by uid. All three share one per-user memory buffer keyed by formId plus
 * ".uploadFile". That buffer carries the document number and a one-time message from upload and
 * deleteFile across their redirect back to formId.uploadFile, where execute shows the message and
 * clears it. setFormId must be called first, because every address and buffer key is built from
 * formId.
 */
package site.diteng.common.my.forms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.services.MyOss;

/**
 * The attachments of a document, for the screen (formId) that owns it: the page listing the files
 * with an upload (formId.uploadFile, formId.upload) and their removal (formId.deleteFile). The
 * screen gets it as a bean and runs it within its own request.
 */
@Component
@Scope("prototype")
public class FrmUploadAnnex extends CustomForm {
    /** The largest file kept. */
    private static final int MAX_FILE_SIZE = 20 * 1024 * 1024;
    /**
     * Keeps insertion order, so header menus appear in the order addMenuPath was called; a
     * repeated url replaces its caption but keeps its first position.
     */
    private final Map<String, String> menus = new LinkedHashMap<>();
    private String formId;
    /**
     * On by default, but it matters only when isPhone() is true: then the file input is limited to
     * images and asks for the camera.
     */
    private boolean photograph = true;

    /** A menu of the page's header: its address and caption. */
    public FrmUploadAnnex addMenuPath(String url, String caption) {
        menus.put(url, caption);
        return this;
    }

    public FrmUploadAnnex setFormId(String formId) {
        this.formId = formId;
        return this;
    }

    /** Whether phones may take a photo as the file. */
    public FrmUploadAnnex setPhotograph(boolean photograph) {
        this.photograph = photograph;
        return this;
    }

    @Override
    public HttpServletRequest getRequest() {
        // Falls back to the request stored in the session under "request" when none was set on
        // this bean, so it still reaches the host screen's current request.
        return super.getRequest() != null ? super.getRequest()
                : (HttpServletRequest) getSession().getProperty("request");
    }

    @Override
    public HttpServletResponse getResponse() {
        // Same fallback as getRequest, using the session property "response".
        return super.getResponse() != null ? super.getResponse()
                : (HttpServletResponse) getSession().getProperty("response");
    }

    @Override
    public String getId() {
        // The id is the host's formId, not this class's own, so the page and its addresses are
        // those of the host screen.
        return formId;
    }

    /** The files of the document (tbNo) and the upload. */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        menus.forEach(header::addLeftMenu);
        header.setPageTitle(Lang.as("夹带附档"));
        new UISheetHelp(page.getToolBar(this)).addLine(Lang.as("上传或删除单据的附档"));
        // Uses the same buffer key that upload and deleteFile write, which is how their message
        // and tbNo reach this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            String tbNo = page.getValue(buff, "tbNo");
            // Without a document number there is nothing to list or attach to, so only the message
            // is shown.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return page;
            }
            DataSet files = new MyOss(this).getFileLinkList(tbNo, true);
            // Writes the upload form by hand; its action is formId.upload, and tbNo travels as a
            // hidden field so that upload can read it from the multipart body.
            new UIComponent(page.getContent()) {
                @Override
                public void output(HtmlWriter html) {
                    html.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s.upload\">",
                            HtmlWriter.escape(formId));
                    html.println("<input type=\"hidden\" name=\"tbNo\" value=\"%s\">", HtmlWriter.escape(tbNo));
                    html.println("<input type=\"file\" name=\"file1\"%s>",
                            photograph && isPhone() ? " accept=\"image/*\" capture" : "");
                    html.print("<button type=\"submit\">").text(Lang.as("上传")).println("</button></form>");
                }
            };
            new TBFileShowUtils(this, page, formId).fileShow(isPhone(), files);
            String msg = buff.getString("msg");
            // The message is cleared once shown, so a reload does not show it again.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /** Keeps the posted file (field file1) as attached to the posted document (tbNo). */
    public IPage upload() throws IOException, FileUploadException {
        // the form fields of a multipart post come in its body; a tbNo there is read below
        String tbNo = getRequest().getParameter("tbNo");
        // If no file part arrives, content stays null; that is how a missing file is detected
        // below.
        String name = "";
        byte[] content = null;
        JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = new JakartaServletFileUpload<>();
        upload.setHeaderCharset(StandardCharsets.UTF_8);
        // The streaming iterator gives each part only while it is current, so each stream is read
        // inside its own try block and closed before the next part.
        FileItemInputIterator items = upload.getItemIterator(getRequest());
        while (items.hasNext()) {
            FileItemInput item = items.next();
            try (InputStream in = item.getInputStream()) {
                // Only a file part with a non-blank name counts; if several are posted, the last
                // one is kept.
                if (!item.isFormField() && item.getName() != null && !item.getName().isBlank()) {
                    // Drops any client path by cutting after the last '/' or '\': "C:\docs\a.pdf"
                    // becomes "a.pdf", and a bare name gives index -1 + 1 = 0, which keeps it
                    // whole.
                    name = item.getName().substring(Math.max(item.getName().lastIndexOf('/'), item.getName().lastIndexOf('\\')) + 1);
                    // Reading at most one byte past the limit is enough to detect an oversized
                    // file (length MAX_FILE_SIZE + 1) without loading the rest.
                    content = in.readNBytes(MAX_FILE_SIZE + 1);
                } else if (item.isFormField() && "tbNo".equals(item.getFieldName())) {
                    // A tbNo field in the body replaces the value taken from the query.
                    tbNo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            if (Utils.isEmpty(tbNo))
                tbNo = buff.getString("tbNo");
            if (content == null)
                buff.setValue("msg", Lang.as("请选择要上传的文件"));
            else if (content.length > MAX_FILE_SIZE)
                buff.setValue("msg", String.format(Lang.as("文件 %s 超过 %dMB，不允许上传"), name, MAX_FILE_SIZE >> 20));
            else {
                new MyOss(this).upload(tbNo, name, content);
                buff.setValue("msg", String.format(Lang.as("文件 %s 上传成功"), name));
            }
        }
        // Redirects rather than rendering, so the list reloads with tbNo and the buffered message,
        // and a refresh does not post the file again.
        return new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
    }

    /** Removes the file (uid) and goes back to the document's files. */
    public IPage deleteFile() {
        String uid = getRequest().getParameter("uid");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            // An empty uid skips the MyOss call, and an empty uid and a failed delete both give
            // the same "not found" message.
            boolean done = !Utils.isEmpty(uid) && new MyOss(this).delete(uid);
            buff.setValue("msg", done ? Lang.as("附档已删除") : Lang.as("附档不存在"));
        }
        return new RedirectPage(this, formId + ".uploadFile");
    }
}
