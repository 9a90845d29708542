/*
 * Holds the product module's ServiceSign constants, grouped by public static nested class; each is
 * built from text of the form class name, dot, method name, where the part before the dot equals
 * the nested class holding it. Each group is created once, when one of its fields is first read.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the product module's services, one nested class per service. */
public class PdmServices {

    public static class SvrPartSecurity {
        public static final ServiceSign changeSecurityIt = new ServiceSign("SvrPartSecurity.changeSecurityIt");
    }

    public static class SvrPartDayTarget {
        public static final ServiceSign getArrivalAHData = new ServiceSign("SvrPartDayTarget.getArrivalAHData");
    }

    public static class ApiCusPart {
        public static final ServiceSign deletePart_Cus = new ServiceSign("ApiCusPart.deletePart_Cus");
        public static final ServiceSign appendPart_CusBySync = new ServiceSign("ApiCusPart.appendPart_CusBySync");
    }

    public static class SvrExportBOM {
        /**
         * SvrTaskPartPackingStock in the stock module's signs also has an execute method part, but
         * its prefix keeps that string separate from this one.
         */
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    public static class TAppBOM {
        public static final ServiceSign getBomByPartCode = new ServiceSign("TAppBOM.getBomByPartCode");
    }
}
