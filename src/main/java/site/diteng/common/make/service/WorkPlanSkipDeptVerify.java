package site.diteng.common.make.service;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.corp.CorpOption;

/**
 * Corp option WorkPlanSkipDeptVerify: on, work plans may be dispatched to any department, not only
 * to a production line (a department code of 12 characters) when work plans are scanned.
 */
public class WorkPlanSkipDeptVerify {

    public static boolean check(IHandle handle) {
        // The option key is this class's simple name, so renaming the class changes which option
        // is read.
        return CorpOption.readOn(handle, WorkPlanSkipDeptVerify.class.getSimpleName());
    }
}
