/*
 * Holds constant ServiceSign objects, each made once when its class loads and named by its nested
 * class's name, a dot and its field's name.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the admin module's services, one nested class per service. */
public class AdminServices {

    public static class SvrSalaryFuncColDefine {
        public static final ServiceSign getEnableFields = new ServiceSign("SvrSalaryFuncColDefine.getEnableFields");
    }

    /**
     * First letters mix lower and upper case (workflowEnabled, GetAllowDraftPrint), and each
     * string keeps its field's case exactly.
     */
    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint");
        public static final ServiceSign DeptDefault = new ServiceSign("TAppTBOptions.DeptDefault");
        public static final ServiceSign getLotNoSource = new ServiceSign("TAppTBOptions.getLotNoSource");
    }
}
