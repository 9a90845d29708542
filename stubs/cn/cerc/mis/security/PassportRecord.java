// Stand-in for the host framework's rights of the signed-in user on one permission code. The
// stand-in sign-in holds every permission, so every right is granted.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;

    public PassportRecord(IHandle handle, String code) {
        this.handle = handle;
    }

    private boolean signedIn() {
        return handle.getSession() != null && handle.getUserCode() != null;
    }

    /** May the user finish (confirm) documents under this permission: yes for a signed-in user. */
    public boolean isFinish() {
        return signedIn();
    }

    /** May the user add documents. */
    public boolean isAppend() {
        return signedIn();
    }

    /** May the user cancel a confirmation. */
    public boolean isCancel() {
        return signedIn();
    }

    /** May the user void documents. */
    public boolean isRecycle() {
        return signedIn();
    }

    /** May the user print and export. */
    public boolean isOutput() {
        return signedIn();
    }

    /** May the user run the work. */
    public boolean isExecute() {
        return signedIn();
    }
}
