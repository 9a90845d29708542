package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;

/**
 * The warehouse the user's documents take by default (empty: the corp's default warehouse).
 */
@Component
public class LocalDefaultWHOut extends UserOption {

    public String getValue(IHandle handle) {
        // Returns only the user's stored value; no fallback is applied here.
        return readValue(handle, LocalDefaultWHOut.class.getSimpleName());
    }
}
