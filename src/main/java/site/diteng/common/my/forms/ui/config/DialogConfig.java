package site.diteng.common.my.forms.ui.config;

/**
 * Names of the page script functions that open the pickers of form fields.
 */
public class DialogConfig {

    /** Picker of the corp's users (code and name). */
    public static String showUserDialog() {
        return "showUserDialog";
    }
}
