package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;

/**
 * Base of the program's screens: a form of the host whose methods (execute, append, ...) build
 * the pages; the signed-in corp and user come from its session (getCorpNo, getUserCode).
 */
public abstract class CustomForm extends AbstractForm {

}
