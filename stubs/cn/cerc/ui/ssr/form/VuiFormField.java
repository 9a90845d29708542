// Stand-in for the host's UI component library: a block of a search form, bound to one field of
// the form's data row.
package cn.cerc.ui.ssr.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.ui.ssr.core.SsrBlock;

import cn.cerc.ui.core.HtmlWriter;

public abstract class VuiFormField extends SsrBlock {
    private final String title;
    private String field;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    protected VuiFormField(String title, String field) {
        this.title = title;
        this.field = field;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    /** The fields the block sends: its own by default. */
    public List<String> getFields() {
        return List.of(field);
    }

    /** The block always shows, whatever the user's settings of the form: none are kept, every block shows. */
    public VuiFormField fixed(VuiForm form) {
        return this;
    }

    /** Sets an attribute of the block's input (pattern, required; _dialog: its picker). */
    public VuiFormField option(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** An attribute set on the block (e.g. "_submitField", the submit button's name, for the page script). */
    public String option(String key) {
        return attributes.get(key);
    }

    protected void setField(String field) {
        this.field = field;
    }

    /** Writes the block with the form's value of its field. */
    public abstract void output(HtmlWriter html, VuiForm form);
}
