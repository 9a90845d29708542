// Stand-in for the host's UI component library: a field of a grid or a form; in a grid it shows
// the record's value, in a form it is an input holding the value.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;

public abstract class AbstractField extends UIComponent {
    private String name;
    private String shortName;
    private String field;
    private int width;
    private String align;
    private boolean required;
    private Boolean readonly;
    private String pattern;
    private String placeholder;
    private String dialog;
    private String value;
    private String cssClassPhone;
    private boolean hidden;
    private boolean autofocus;
    private String onclick;
    private String oninput;
    private String htmType = "text";
    private Editor editor;
    private String role;
    private UIComponent mark;

    /** How a grid cell edits the value: the fields its script reads and what runs on a change. */
    public static class Editor {
        private final List<String> dataField = new ArrayList<>();
        private String onUpdate;

        public List<String> getDataField() {
            return dataField;
        }

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }
    private BiConsumer<DataRow, HtmlWriter> textBuilder;
    private BiConsumer<DataRow, UrlRecord> urlBuilder;

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    /** width: the column's share of the grid's width, relative to the other columns; 0 keeps it out of view. */
    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    /** The title. */
    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    /** The title on phone lines; null means the title, "" means none. */
    public String getShortName() {
        return shortName;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    /** The field's value in the record of the form that holds it. */
    public String getString() {
        return getOwner() instanceof UIForm form ? form.current().getString(field) : "";
    }

    /** The field's value as a date text (yyyy-MM-dd) in the form's record; "" when empty. */
    public String getDate() {
        String value = getString();
        return value.isEmpty() ? "" : new cn.cerc.db.core.Datetime(value).getDate();
    }

    /** The field's value as a whole number in the form's record; def when empty or not a number. */
    public int getInt(int def) {
        try {
            return (int) Double.parseDouble(getString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A hidden field: a hidden input in a form, no column in a grid. */
    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    /** The input takes the focus when the page opens. */
    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    /** The editor of the grid cell (an input when the field is not read-only). */
    public Editor getEditor() {
        if (editor == null)
            editor = new Editor();
        return editor;
    }

    /** The type of the form's input: text (the default), radio, hidden... */
    public AbstractField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    /** The role the page scripts know the field by. */
    public AbstractField setRole(String role) {
        this.role = role;
        return this;
    }

    /** A note shown after the field's input. */
    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    public String getAlign() {
        return align;
    }

    /** Where a grid column stays when the row scrolls sideways. */
    public enum StickyRow {
        none, left, right;
    }

    private StickyRow stickyRow = StickyRow.none;

    public StickyRow getStickyRow() {
        return stickyRow;
    }

    public AbstractField setStickyRow(StickyRow stickyRow) {
        this.stickyRow = stickyRow;
        return this;
    }

    /** Text alignment in a grid cell: left, center or right. */
    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /** Readonly as set, else the owner's default (a grid shows values, a form takes input). */
    public boolean isReadonly(boolean ownerDefault) {
        return readonly != null ? readonly : ownerDefault;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** Regular expression the input must match. */
    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** Name of the page script function that opens a picker for this input, and its arguments. */
    public AbstractField setDialog(String dialog, String... args) {
        this.dialog = args.length == 0 ? dialog : dialog + "," + String.join(",", args);
        return this;
    }

    /** A fixed text shown instead of the record's value. */
    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getCSSClass_phone() {
        return cssClassPhone;
    }

    /** CSS class of the field's cell in phone lines. */
    public AbstractField setCSSClass_phone(String cssClass) {
        this.cssClassPhone = cssClass;
        return this;
    }

    /** The grid cell is written by the builder (raw HTML) instead of the value. */
    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        this.textBuilder = textBuilder;
        return this;
    }

    /** Whether the grid cell shows the record's value of the field (no text builder writes it). */
    public boolean showsValue() {
        return textBuilder == null;
    }

    /** The grid cell links to the address the builder sets (no link when it sets none). */
    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    /** The text shown for the record (not escaped). */
    public String getText(DataRow row) {
        if (value != null)
            return value;
        return row.getString(field);
    }

    /** Writes the grid cell of one record; recNo counts from 1. */
    public void outputCell(HtmlWriter html, DataRow row, int recNo) {
        if (textBuilder != null) {
            textBuilder.accept(row, html);
            return;
        }
        if (!isReadonly(true)) {
            html.print("<input type=\"text\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(field),
                    HtmlWriter.escape(row.getString(field)));
            outputAttributes(html);
            html.print(">");
            return;
        }
        // the url builder runs first: it may set the caption of this record
        UrlRecord url = new UrlRecord();
        if (urlBuilder != null)
            urlBuilder.accept(row, url);
        String text = getText(row);
        if (urlBuilder != null) {
            if (url.getSite() != null && !url.getSite().isEmpty()) {
                html.print("<a href=\"%s\"", HtmlWriter.escape(url.getUrl()));
                if (url.getTarget() != null)
                    html.print(" target=\"%s\"", HtmlWriter.escape(url.getTarget()));
                html.print(">").text(text).print("</a>");
                return;
            }
        }
        html.text(text);
    }

    /**
     * Writes the field as a form line: its title and its input holding the value of current (a
     * read-only field with a text builder shows the text it builds).
     */
    public void outputField(HtmlWriter html, DataRow current) {
        if (hidden) {
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(field),
                    HtmlWriter.escape(field), HtmlWriter.escape(current.getString(field)));
            return;
        }
        html.print("<div class=\"field\"><label for=\"%s\">", HtmlWriter.escape(field)).text(name);
        if (required)
            html.print("<span class=\"required\">*</span>");
        html.print("</label>");
        if (textBuilder != null && isReadonly(false))
            textBuilder.accept(current, html);
        else
            outputInput(html, current);
        if (mark != null)
            html.print("<div class=\"mark\">").print(mark.toString()).print("</div>");
        html.println("</div>");
    }

    /** Writes the form input; a text box by default. */
    protected void outputInput(HtmlWriter html, DataRow current) {
        String shown = value != null && !"text".equals(htmType) ? value : current.getString(field);
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(htmType),
                HtmlWriter.escape(field), HtmlWriter.escape(field), HtmlWriter.escape(shown));
        if (isReadonly(false))
            html.print(" readonly");
        outputAttributes(html);
        html.print(">");
    }

    /** Writes required, pattern, placeholder and dialog attributes of an input. */
    protected void outputAttributes(HtmlWriter html) {
        if (required)
            html.print(" required");
        if (pattern != null)
            html.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
        if (dialog != null)
            html.print(" data-dialog=\"%s\"", HtmlWriter.escape(dialog));
        if (autofocus)
            html.print(" autofocus");
        if (role != null)
            html.print(" role=\"%s\"", HtmlWriter.escape(role));
        if (onclick != null)
            html.print(" onclick=\"%s\"", HtmlWriter.escape(onclick));
        if (oninput != null)
            html.print(" oninput=\"%s\"", HtmlWriter.escape(oninput));
        if (editor != null) {
            if (editor.onUpdate != null)
                html.print(" onchange=\"%s\"", HtmlWriter.escape(editor.onUpdate));
            if (!editor.dataField.isEmpty())
                html.print(" data-fields=\"%s\"", HtmlWriter.escape(String.join(",", editor.dataField)));
        }
    }

    /**
     * Reads the field's request parameter into current; when absent the value is kept. submitted
     * says the request is a submit of the form (absent unchecked boxes then mean false).
     */
    public void readValue(HttpServletRequest request, DataRow current, boolean submitted) {
        String param = request.getParameter(field);
        if (param != null)
            current.setValue(field, param);
    }

    /** Writes the field in a form placed outside a form container: an input with no value. */
    @Override
    public void output(HtmlWriter html) {
        outputField(html, new DataRow());
    }
}
