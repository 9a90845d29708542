// Stand-in for the host framework's rights of the signed-in user on one permission code. The
// stand-in sign-in holds every permission, so every right is granted.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;

    public PassportRecord(IHandle handle, String code) {
        this.handle = handle;
    }

    /** May the user finish (confirm) documents under this permission: yes for a signed-in user. */
    public boolean isFinish() {
        return handle.getSession() != null && handle.getUserCode() != null;
    }
}
