package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Base of the program's screens: a form of the host whose methods (execute, append, ...) build
 * the pages; the signed-in corp and user come from its session (getCorpNo, getUserCode).
 */
public abstract class CustomForm extends AbstractForm {

    /** The page of one record of the screen; a screen that has one overrides this. */
    public IPage modify() throws Exception {
        // Throws rather than returning a page, so a screen without this override reports the
        // unsupported action under its own id.
        throw new WorkingException(getId() + " 不支持修改");
    }

    /** Exports the screen's list to Excel; a screen that offers it overrides this. */
    public IPage export() throws WorkingException {
        // Same rule as modify: a screen without an export reports it by id.
        throw new WorkingException(getId() + " 不支持导出");
    }
}
