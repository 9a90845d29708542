// Stand-in for the host framework's permission check. The stand-in sign-in holds every
// permission, so a signed-in user passes every check.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class SecurityPolice {

    /** May the user use the right (e.g. "finish") of the permission code. */
    public static boolean check(IHandle handle, String permission, String right) {
        return handle.getSession() != null && handle.getUserCode() != null;
    }
}
