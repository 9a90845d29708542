package site.diteng.common.crm.other;

import cn.cerc.db.core.Lang;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * The customer code is not in the corp's customer table.
 */
public class CusNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        // The message names the missing code, and Lang.as gives the translated text.
        super(String.format(Lang.as("客户代码 %s 不存在！"), cusCode));
    }
}
