package site.diteng.common.my.forms.ui.page;

import java.io.IOException;
import java.io.PrintWriter;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A page that writes its whole HTML itself (writeHtml) to the form's response.
 */
public abstract class UIPage implements IPage {
    private final IForm form;

    public UIPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** Writes the page. */
    protected abstract void writeHtml(PrintWriter out);

    /** Writes the head's character set, viewport and title (the form's id). */
    protected void writeHead(PrintWriter out) {
        out.println("<meta charset=\"UTF-8\">");
        out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        out.println(String.format("<title>%s</title>", form.getId()));
    }

    /** Opens the page's script with the application's settings (the form, corp and user); the page closes it. */
    protected String getApplication() {
        return String.format("<script>var Application = {form: '%s', corpNo: '%s', userCode: '%s'};",
                form.getId(), form.getCorpNo(), form.getUserCode());
    }

    @Override
    public String execute() throws IOException {
        HttpServletResponse response = form.getResponse();
        // Set before getWriter, because the writer's character set is fixed once the writer is
        // taken.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        writeHtml(out);
        // Flushed so the whole page reaches the response before execute returns.
        out.flush();
        // Returns null because the page is already written to the response.
        return null;
    }
}
