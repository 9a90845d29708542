// Stand-in for the host framework's rights of the signed-in user on one permission code. The
// stand-in sign-in holds every permission, so SecurityPolice grants every right.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;
    private final String code;

    public PassportRecord(IHandle handle, String code) {
        this.handle = handle;
        this.code = code;
    }

    /** May the user finish (confirm) documents under this permission: yes for a signed-in user. */
    public boolean isFinish() {
        return SecurityPolice.check(handle, code, "finish");
    }

    /** May the user add documents. */
    public boolean isAppend() {
        return SecurityPolice.check(handle, code, "append");
    }

    /** May the user cancel a confirmation. */
    public boolean isCancel() {
        return SecurityPolice.check(handle, code, "cancel");
    }

    /** May the user void documents. */
    public boolean isRecycle() {
        return SecurityPolice.check(handle, code, "recycle");
    }

    /** May the user print and export. */
    public boolean isOutput() {
        return SecurityPolice.check(handle, code, "output");
    }

    /** May the user run the work. */
    public boolean isExecute() {
        return SecurityPolice.check(handle, code, "execute");
    }
}
