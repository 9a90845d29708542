package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the stock module's services, one nested class per service. */
public class StockServices {

    public static class TAppStockCW {
        public static final ServiceSign Download = new ServiceSign("TAppStockCW.Download");
        public static final ServiceSign Append = new ServiceSign("TAppStockCW.Append");
        public static final ServiceSign Modify = new ServiceSign("TAppStockCW.Modify");
        public static final ServiceSign Delete = new ServiceSign("TAppStockCW.Delete");
    }

    public static class TAppPartStock {
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
    }

    public static class TAppTranAE {
        public static final ServiceSign update_status = new ServiceSign("TAppTranAE.update_status");
    }

    public static class SvrLotNo {
        public static final ServiceSign getLotData = new ServiceSign("SvrLotNo.getLotData");
    }
}
