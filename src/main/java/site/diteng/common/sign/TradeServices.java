package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the trade module's services, one nested class per service. */
public class TradeServices {

    public static class TAppTranOD {
        public static final ServiceSign getCusOweAmount = new ServiceSign("TAppTranOD.getCusOweAmount");
        public static final ServiceSign SearchODInfo = new ServiceSign("TAppTranOD.SearchODInfo");
        public static final ServiceSign ODCopyToBC_1 = new ServiceSign("TAppTranOD.ODCopyToBC_1");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }

    public static class TAppTranBC {
        public static final ServiceSign searchBCInfo = new ServiceSign("TAppTranBC.searchBCInfo");
        public static final ServiceSign append = new ServiceSign("TAppTranBC.append");
        public static final ServiceSign recycle = new ServiceSign("TAppTranBC.recycle");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
    }

    public static class TAppTranBE {
        public static final ServiceSign SearchBEInfo = new ServiceSign("TAppTranBE.SearchBEInfo");
    }

    public static class TAppInspection {
        public static final ServiceSign download = new ServiceSign("TAppInspection.download");
        public static final ServiceSign save = new ServiceSign("TAppInspection.save");
        public static final ServiceSign search = new ServiceSign("TAppInspection.search");
        public static final ServiceSign update = new ServiceSign("TAppInspection.update");
    }

    public static class TAppTranDA {
        public static final ServiceSign append = new ServiceSign("TAppTranDA.append");
    }
}
