package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * A plain HTML page of a form: header (path and title), message, content (grids, forms, lists),
 * toolbar (sections of help and links), footer (buttons) and the page scripts. execute() writes it
 * to the form's response.
 */
public class UICustomPage implements IPage {
    /** A link the program writes into a message, kept as a link once the message is escaped. */
    private static final Pattern MESSAGE_LINK = Pattern.compile(
            "&lt;a href=(&#39;|&quot;)((?:(?!&#39;|&lt;|&gt;|&quot;).)*)\\1&gt;((?:(?!&lt;).)*)&lt;/a&gt;");
    private static final String SCRIPT = """
            function submitForm(formId, opera, action) {
                var form = document.getElementById(formId);
                if (!form)
                    return;
                if (action)
                    form.action = action;
                var input = form.querySelector('input[name="opera"]');
                if (!input) {
                    input = document.createElement('input');
                    input.type = 'hidden';
                    input.name = 'opera';
                    form.appendChild(input);
                }
                input.value = opera === undefined ? 'submit' : opera;
                if (form.requestSubmit)
                    form.requestSubmit();
                else
                    HTMLFormElement.prototype.submit.call(form);
            }
            """;
    private static final String STYLE = """
            body { font-family: sans-serif; margin: 0 1em; }
            header nav a { margin-right: 0.3em; }
            .message { border: 1px solid #c90; background: #ffe; padding: 0.5em; margin: 0.5em 0; }
            table.dbgrid { border-collapse: collapse; width: 100%; }
            table.dbgrid th, table.dbgrid td { border: 1px solid #ccc; padding: 0.2em 0.4em; }
            .field { margin: 0.4em 0; } .field label { display: inline-block; min-width: 8em; }
            .required { color: red; } .record { border-bottom: 1px solid #ccc; padding: 0.3em 0; }
            aside.toolbar { border-top: 1px solid #ccc; margin-top: 1em; }
            footer { margin: 1em 0; } footer a.button { border: 1px solid #888; padding: 0.2em 0.8em; }
            .line.expend { display: none; } .record.open .line.expend { display: block; }
            """;
    private final IForm form;
    private final UIHeader header = new UIHeader(null);
    private final UIComponent content;
    private final UIToolbar toolbar = new UIToolbar(null);
    private final UIFooter footer = new UIFooter(null);
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<String> cssFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private String message;
    private int formCount;
    private String searchWaitingId;

    /** The content of a page: knows the page's form. */
    private static class Content extends UIComponent {
        private final IForm form;

        Content(IForm form) {
            super(null);
            this.form = form;
        }
    }

    public UICustomPage(IForm form) {
        this.form = form;
        this.content = new Content(form);
        header.setSession(form.getSession());
        toolbar.setPhone(form.isPhone());
    }

    /** The form of the page whose content holds the component. */
    public static IForm formOf(UIComponent component) {
        for (UIComponent item = component; item != null; item = item.getOwner())
            if (item instanceof Content page)
                return page.form;
        throw new IllegalArgumentException("the component is not in a page's content");
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** Puts a value into the request's attributes (read back with getRequest().getAttribute). */
    public UICustomPage put(String key, Object value) {
        form.getRequest().setAttribute(key, value);
        return this;
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIFooter getFooter() {
        return footer;
    }

    /** The toolbar of the page. */
    public UIToolbar getToolBar() {
        return toolbar;
    }

    /** The page itself, as the document that holds the content. */
    public UICustomPage getDocument() {
        return this;
    }

    /** Puts the component, with that id, at the end of the content. */
    public UICustomPage add(String id, UIComponent component) {
        component.setId(id);
        content.addComponent(component);
        return this;
    }

    /** Adds HTML written by the consumer at the end of the content. */
    public UICustomPage appendContent(Consumer<HtmlWriter> writer) {
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
        return this;
    }

    /** Adds a style sheet to load (its address as given). */
    public UICustomPage addCssFile(String file) {
        cssFiles.add(file);
        return this;
    }

    /** The toolbar of the page, laid out for the form's client (below the content on a phone). */
    public UIToolbar getToolBar(IForm form) {
        toolbar.setPhone(form.isPhone());
        return toolbar;
    }

    public UIComponent getContent() {
        return content;
    }

    /** A grid of the records of dataSet, placed in owner. */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    /**
     * A box (CSS class: kind and name) in owner of the rows a service gave, under its title: a
     * column for each field; the service's message instead when it failed.
     */
    public UIDiv createRowsBox(UIComponent owner, String kind, String name, String title, DataSet rows) {
        UIDiv box = new UIDiv(owner).setCssClass(kind + " " + name);
        new UIDiv(box).setCssClass(kind + "Title").setText(title);
        if (rows.state() <= 0) {
            new UIDiv(box).setCssClass(kind + "Message").setText(rows.message());
            return box;
        }
        DataGrid grid = createGrid(box, rows);
        for (String field : rows.fields().names())
            new StringField(grid, field, field, 4);
        return box;
    }

    /** A new edit form in the content, with an id of its own in the page (form1, form2, ...). */
    public UIFormVertical createForm() {
        UIFormVertical result = new UIFormVertical(content, form);
        result.setId("form" + (++formCount));
        return result;
    }

    /** A search form in the content; the values not sent are taken from the buffer. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal result = new UIFormHorizontal(content, form, buff);
        result.setId("form" + (++formCount));
        return result;
    }

    /** A search form in the content that keeps no values. */
    public UIFormHorizontal createSearch() {
        return createSearch(null);
    }

    /** The id of the search form the page waits on while it is sent. */
    public UICustomPage setSearchWaitingId(String searchWaitingId) {
        this.searchWaitingId = searchWaitingId;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public UICustomPage setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * The request parameter of that name when sent (then also kept in the buffer), else the
     * buffer's value ("" when none).
     */
    public String getValue(MemoryBuffer buff, String key) {
        String value = form.getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        String saved = buff.getString(key);
        return saved == null ? "" : saved;
    }

    /** Adds a script file to load (its address as given). */
    public UICustomPage addScriptFile(String file) {
        scriptFiles.add(file);
        return this;
    }

    /** Adds script code, run once the page is loaded. */
    public UICustomPage addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
        return this;
    }

    /** Adds script code run as the page is read, before its script files (functions, variables). */
    public UICustomPage addScriptFunction(Consumer<HtmlWriter> code) {
        scriptFunctions.add(code);
        return this;
    }

    /** Writes the page as HTML (UTF-8) to the form's response. */
    @Override
    public String execute() throws IOException {
        HttpServletResponse response = form.getResponse();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print(toString());
        return null;
    }

    /** The page's HTML. */
    @Override
    public String toString() {
        String title = pageTitle();
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"UTF-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.print("<title>").text(title).println("</title>");
        html.print("<style>").print(STYLE).println("</style>");
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"%s\">", HtmlWriter.escape(file));
        if (searchWaitingId == null)
            html.println("</head><body>");
        else
            html.println("</head><body data-search-waiting=\"%s\">", HtmlWriter.escape(searchWaitingId));
        if (header.getPageTitle() == null)
            header.setPageTitle(title);
        header.output(html);
        if (message != null && !message.isEmpty())
            html.print("<div class=\"message\">").print(messageHtml(message)).println("</div>");
        if (toolbar.isPhone()) {
            outputContent(html);
            toolbar.output(html);
        } else {
            toolbar.output(html);
            outputContent(html);
        }
        footer.output(html);
        html.println("<script src=\"webjars/jquery/3.7.1/jquery.min.js\"></script>");
        html.print("<script>").print(SCRIPT).println("</script>");
        if (!scriptFunctions.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> code : scriptFunctions)
                code.accept(html);
            html.println("</script>");
        }
        for (String file : scriptFiles)
            html.println("<script src=\"%s\"></script>", HtmlWriter.escape(file));
        if (!scriptCodes.isEmpty()) {
            html.println("<script>");
            html.println("window.addEventListener('DOMContentLoaded', function () {");
            for (Consumer<HtmlWriter> code : scriptCodes)
                code.accept(html);
            html.println("});");
            html.println("</script>");
        }
        html.println("</body></html>");
        return html.toString();
    }

    private void outputContent(HtmlWriter html) {
        html.println("<main>");
        content.output(html);
        html.println("</main>");
    }

    /** The header's title, else the form's menu name, else the form's id. */
    private String pageTitle() {
        if (header.getPageTitle() != null)
            return header.getPageTitle();
        Webform webform = form.getClass().getAnnotation(Webform.class);
        if (webform != null && !webform.name().isEmpty())
            return webform.name();
        return form.getId();
    }

    /**
     * The message as HTML: its text escaped, but the links the program writes into messages
     * (&lt;a href='address'&gt;caption&lt;/a&gt;, or with double quotes, address not javascript:) stay links.
     */
    static String messageHtml(String message) {
        String text = HtmlWriter.escape(message);
        Matcher matcher = MESSAGE_LINK.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String url = matcher.group(2);
            // only relative addresses and http(s) links: no script: scheme gets through
            boolean safe = !url.contains(":") || url.startsWith("http://") || url.startsWith("https://");
            String link = safe ? String.format("<a href=\"%s\">%s</a>", url, matcher.group(3)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(link));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
