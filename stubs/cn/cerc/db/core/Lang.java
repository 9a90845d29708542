// Stand-in for the host framework's translation lookup: the module runs in its own language, so
// a text is returned as given.
package cn.cerc.db.core;

public class Lang {

    public static String as(String text) {
        return text;
    }
}
