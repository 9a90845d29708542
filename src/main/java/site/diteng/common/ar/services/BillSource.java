package site.diteng.common.ar.services;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.TBType;

/**
 * A kind of document whose confirmation is carried on to the finance bills; the bean of each kind
 * is named billSource&lt;TB&gt;.
 */
public interface BillSource {

    /** The project under which the queue messages that transfer the document are grouped. */
    default String getProject(IHandle handle, String tbNo, TBType tb) {
        // For example, corp 000001 and AD document AD001 give ToBill.000001.AD.AD001, one project
        // per document.
        return String.join(".", "ToBill", handle.getCorpNo(), tb.name(), tbNo);
    }
}
