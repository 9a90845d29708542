/*
 * Declares two ways to send a document number to inspection: a form step that shows a result page
 * and a plain service step.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

public interface IqcCreateTB {
    /**
     * 送检，并展示结果页
     */
    IPage frmSubmission(IForm form, String corpNo, String tbNo) throws DataException;

    /**
     * 送检
     */
    void svrSubmission(IHandle handle, String tbNo);
}
