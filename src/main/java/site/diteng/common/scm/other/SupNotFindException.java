package site.diteng.common.scm.other;

import cn.cerc.db.core.Lang;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * The supplier code is not in the corp's supplier table.
 */
public class SupNotFindException extends WorkingException {
    /**
     * Fixed, so serialised instances stay readable while the class keeps its form.
     */
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        // The text is translated first; then the code goes into %s.
        super(String.format(Lang.as("供应商代码 %s 不存在！"), supCode));
    }
}
