/*
 * Gathers constant ServiceSign objects for the cloud warehouse, one static final field per
 * operation, grouped in nested classes whose names match the first part of each sign's string.
 * Callers pick a sign by class and field and invoke it, as QueueAsyncTranIW does with
 * SvrTranIW.sync through callRemote.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the cloud warehouse's services, one nested class per service. */
public class CsmServices {

    /**
     * Download and Append start with capitals here, unlike download in SvrTranOW, and each string
     * keeps the same case.
     */
    public static class SvrStockCW {
        public static final ServiceSign Download = new ServiceSign("SvrStockCW.Download");
        public static final ServiceSign Append = new ServiceSign("SvrStockCW.Append");
    }

    public static class SvrTranAE {
        public static final ServiceSign update_status = new ServiceSign("SvrTranAE.update_status");
    }

    public static class SvrTranBR {
        public static final ServiceSign GetReportData = new ServiceSign("SvrTranBR.GetReportData");
        public static final ServiceSign update_status = new ServiceSign("SvrTranBR.update_status");
    }

    /**
     * QueueAsyncTranIW.execute calls sync with the document from RemoteSyncQueueData.getDocument,
     * whose head carries ConsumerType as Finish or Cancel. The isOk of the result decides what
     * execute returns for the message.
     */
    public static class SvrTranIW {
        public static final ServiceSign searchIwByAb = new ServiceSign("SvrTranIW.searchIwByAb");
        public static final ServiceSign sync = new ServiceSign("SvrTranIW.sync");
    }

    public static class SvrTranOW {
        public static final ServiceSign download = new ServiceSign("SvrTranOW.download");
        public static final ServiceSign sync = new ServiceSign("SvrTranOW.sync");
    }

    public static class SvrTranAQ {
        public static final ServiceSign appendAOFromAQ = new ServiceSign("SvrTranAQ.appendAOFromAQ");
        public static final ServiceSign searchAQ = new ServiceSign("SvrTranAQ.searchAQ");
    }

    public static class SvrTranBQ {
        public static final ServiceSign appendBOFromBQ = new ServiceSign("SvrTranBQ.appendBOFromBQ");
        public static final ServiceSign searchBQ = new ServiceSign("SvrTranBQ.searchBQ");
    }

    public static class SvrTranHP {
        public static final ServiceSign getReportData = new ServiceSign("SvrTranHP.getReportData");
    }

    public static class SvrPartStock {
        public static final ServiceSign syncCsmMRP = new ServiceSign("SvrPartStock.syncCsmMRP");
    }
}
