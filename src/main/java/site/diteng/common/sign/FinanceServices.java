package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the finance module's services, one nested class per service. */
public class FinanceServices {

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
}
