/*
 * A data exception whose message quotes the document number that matched no document.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * No document of that number.
 */
public class TBNoNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String tbNo) {
        super(String.format("单据 %s 不存在！", tbNo));
    }
}
