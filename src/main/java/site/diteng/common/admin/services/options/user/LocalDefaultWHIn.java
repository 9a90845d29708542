package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;

/**
 * The warehouse the user's inbound documents (completion receipts, assembly) take by default (empty: the corp's default warehouse).
 */
@Component
public class LocalDefaultWHIn extends UserOption {

    public String getValue(IHandle handle) {
        // Gives the user's own value only; empty text is left for the caller to replace.
        return readValue(handle, LocalDefaultWHIn.class.getSimpleName());
    }
}
