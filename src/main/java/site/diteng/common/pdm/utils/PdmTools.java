package site.diteng.common.pdm.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.corp.CorpOption;

/**
 * Product rules of the corp.
 */
public class PdmTools {

    /** On (corp option EnableUserAccredit): a user sees only the product classes granted to him. */
    public static boolean enableUserAccredit(IHandle handle) {
        // The option is read on every call; nothing is kept here.
        return CorpOption.readOn(handle, "EnableUserAccredit");
    }
}
