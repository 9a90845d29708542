package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the supplier module's services, one nested class per service. */
public class ScmServices {

    public static class TAppSupInfo {
        /**
         * The capital D is part of the service name and is kept in the field name too.
         */
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
    }
}
