package site.diteng.common.admin.other;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

/**
 * A handle for calling another corp's services: the caller's session, addressed to the target corp.
 */
public class RemoteToken extends Handle {
    private final String corpNo;

    public RemoteToken(IHandle owner, String corpNo) {
        // Session and user come from owner; only getCorpNo is replaced.
        super(owner);
        this.corpNo = corpNo;
    }

    /** The target corp. */
    @Override
    public String getCorpNo() {
        return corpNo;
    }
}
