// Stand-in for the host framework's plugin: an interface that Spring beans implement to add to a
// screen or service; a plugin may name the corps it serves and refuse an owner.
package cn.cerc.mis.plugins;

import java.util.List;

public interface Plugin {

    /** The corps the plugin serves; null: every corp. */
    default List<String> getSupportCorpList() {
        return null;
    }

    /** Takes the screen or service asking for it; false when the plugin does not serve it. */
    default boolean setOwner(Object owner) {
        return true;
    }
}
