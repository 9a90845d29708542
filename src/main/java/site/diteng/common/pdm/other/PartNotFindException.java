package site.diteng.common.pdm.other;

import cn.cerc.db.core.Lang;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * The product code is not in the corp's product table.
 */
public class PartNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String partCode) {
        // The template is translated first, then the code is put in its %s.
        super(String.format(Lang.as("商品编号 %s 不存在！"), partCode));
    }
}
