package site.diteng.common.my.forms.ui.config;

/**
 * Names of the page script functions that open the pickers of form fields.
 */
public class DialogConfig {

    /** Picker of the corp's users (code and name). */
    public static String showUserDialog() {
        // Each returned name must match a function that the page script defines, so renaming one
        // here alone breaks its picker.
        return "showUserDialog";
    }

    /** Picker of the corp's warehouses. */
    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    /** Picker of a warehouse's storage regions. */
    public static String showStorageRegionDialog() {
        return "showStorageRegionDialog";
    }

    /** Picker of product brands. */
    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    /** Picker of a supplier. */
    public static String showSupDialog() {
        return "showSupDialog";
    }

    /** Picker of a customer. */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    /** Picker of a month (yyyyMM). */
    public static String showYMDialog() {
        // The picked value is a month written as yyyyMM, for example 202401.
        return "showYMDialog";
    }

    /** Picker of a date. */
    public static String showDateDialog() {
        return "showDateDialog";
    }

    /** Picker of the corp's departments. */
    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    /** Picker of product classes. */
    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    /** Picker of the processes of the bills of materials. */
    public static String showBOMProcessDialogDialog() {
        return "showBOMProcessDialogDialog";
    }

    /** Picker of products. */
    public static String showProductDialog() {
        return "showProductDialog";
    }
}
