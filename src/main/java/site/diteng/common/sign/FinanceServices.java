/*
 * Collects constant ServiceSign objects for finance operations, one per static final field inside
 * a nested class, each created once at class load and shared by all callers. Every string is the
 * nested class's name, a dot and the field's name, so finding a sign by its string leads straight
 * to its declaration.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the finance module's services, one nested class per service. */
public class FinanceServices {

    /**
     * Offers search, append, modify and delete; SvrStockOffsetAccount below has the same set
     * without modify.
     */
    public static class SvrReceiveDispatch {
        public static final ServiceSign search = new ServiceSign("SvrReceiveDispatch.search");
        public static final ServiceSign append = new ServiceSign("SvrReceiveDispatch.append");
        public static final ServiceSign modify = new ServiceSign("SvrReceiveDispatch.modify");
        public static final ServiceSign delete = new ServiceSign("SvrReceiveDispatch.delete");
    }

    public static class SvrStockOffsetAccount {
        public static final ServiceSign search = new ServiceSign("SvrStockOffsetAccount.search");
        public static final ServiceSign append = new ServiceSign("SvrStockOffsetAccount.append");
        public static final ServiceSign delete = new ServiceSign("SvrStockOffsetAccount.delete");
    }

    /**
     * TAppTranAP and TAppTranAR carry the same four operations under the same names, with Search
     * keeping its capital S in both the field and the string.
     */
    public static class TAppTranAP {
        public static final ServiceSign Search = new ServiceSign("TAppTranAP.Search");
        public static final ServiceSign save = new ServiceSign("TAppTranAP.save");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAP.update_status");
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAP.updateLock");
    }

    public static class TAppTranAR {
        public static final ServiceSign Search = new ServiceSign("TAppTranAR.Search");
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAR.updateLock");
    }

    /**
     * The search here is named search_FY in lower case, not Search, so callers must use the exact
     * field name of each group.
     */
    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign delete = new ServiceSign("TAppTranFY.delete");
        public static final ServiceSign search_FY = new ServiceSign("TAppTranFY.search_FY");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
        public static final ServiceSign updateLock = new ServiceSign("TAppTranFY.updateLock");
    }
}
