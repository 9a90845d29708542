package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * The corp's default warehouse code (the value is the code).
 */
@Component
public class DefaultCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("默认仓别");
    }

    /** The code of the corp's default warehouse; empty when not set. */
    public static String getString(IHandle handle) {
        // The key is this class's simple name, so renaming the class loses what corps have stored.
        return readValue(handle, DefaultCWCode.class.getSimpleName());
    }

    /**
     * Lets the Spring bean return the same value as the static reader.
     */
    public String getValue(IHandle handle) {
        return getString(handle);
    }
}
