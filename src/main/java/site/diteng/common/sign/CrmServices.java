package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the customer module's services, one nested class per service. */
public class CrmServices {

    /**
     * The text, not the field name, picks the service; it must match the service's class and
     * method.
     */
    public static class TAppCusInfo {
        public static final ServiceSign CusMKDefault = new ServiceSign("TAppCusInfo.CusMKDefault");
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo.Download");
    }
}
