package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the admin module's services, one nested class per service. */
public class AdminServices {

    public static class SvrSalaryFuncColDefine {
        public static final ServiceSign getEnableFields = new ServiceSign("SvrSalaryFuncColDefine.getEnableFields");
    }
}
