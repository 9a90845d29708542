package site.diteng.common.stock.other;

/**
 * A warehouse choice for a selection list: code, shown name, and whether it is selected.
 */
public class CWCode_Recoder {
    private String code;
    private String name;
    /**
     * selected starts false and changes only through setSelected.
     */
    private boolean selected;

    /**
     * Leaves code and name null.
     */
    public CWCode_Recoder() {
    }

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
