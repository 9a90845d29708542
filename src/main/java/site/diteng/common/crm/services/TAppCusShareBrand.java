package site.diteng.common.crm.services;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.crm.other.CusNotFindException;

/**
 * The corps behind a corp's customers (VineCorp_ of the customer table).
 */
public class TAppCusShareBrand {

    /** The corp number of the handle's customer; refused when the customer is not in its table. */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        // A customer row with no value throws CusNotFindException.
        return JdbcTools.queryValue(handle, "select VineCorp_ from cusinfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), cusCode).map(Object::toString).orElseThrow(() -> new CusNotFindException(cusCode));
    }

    /** The handle's corp's customer code in the other corp's customer table; empty when it is none. */
    public static String GetMyCusCode(IHandle handle, String vineCorp) {
        // The parameters go vineCorp first, then the handle's corp. This searches the other corp's
        // table for the row that points back at this corp.
        return JdbcTools.queryString(handle, "select Code_ from cusinfo where CorpNo_=? and VineCorp_=?", vineCorp,
                handle.getCorpNo());
    }
}
