// Stand-in for the host framework's value holder: a value a method hands back through its
// parameter.
package cn.cerc.db.core;

public class Variant {
    private Object value;

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return value == null ? "" : value.toString();
    }

    public int getInt() {
        return value == null || "".equals(value) ? 0 : (int) Double.parseDouble(value.toString());
    }
}
