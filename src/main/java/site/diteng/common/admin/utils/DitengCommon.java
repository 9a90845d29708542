package site.diteng.common.admin.utils;

import cn.cerc.db.core.IHandle;

public class DitengCommon {

    /** True when the handle's corp is verified for cloud warehouses (CsmVerify_ in the corp info table). */
    public static boolean checkCsmVerify(IHandle handle) {
        return JdbcTools.queryBoolean(handle, "select CsmVerify_ from ourinfo where CorpNo_=?", handle.getCorpNo());
    }
}
