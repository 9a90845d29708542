package site.diteng.common.crm.entity;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.scm.other.SupNotFindException;

/**
 * The corps behind a corp's suppliers (VineCorp_ of the supplier table).
 */
public class MySupCorpInfo {

    /** The corp number of the corp's supplier; refused when the supplier is not in its table. */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode) throws SupNotFindException {
        // The supplier table searched is corpNo's, which need not be the handle's corp. No value
        // found throws SupNotFindException.
        return JdbcTools.queryValue(handle, "select VineCorp_ from supinfo where CorpNo_=? and Code_=?", corpNo, supCode)
                .map(Object::toString).orElseThrow(() -> new SupNotFindException(supCode));
    }
}
