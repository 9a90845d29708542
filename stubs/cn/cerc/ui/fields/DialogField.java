// Stand-in for the host's UI component library: the link that opens a picker (a page script
// function) filling the input of that id.
package cn.cerc.ui.fields;

public class DialogField {
    private final String dialog;
    private String inputId;

    public DialogField(String dialog) {
        this.dialog = dialog;
    }

    public DialogField setInputId(String inputId) {
        this.inputId = inputId;
        return this;
    }

    /** javascript:&lt;dialog&gt;('&lt;inputId&gt;') */
    public String getUrl() {
        return String.format("javascript:%s('%s')", dialog, inputId == null ? "" : inputId);
    }
}
