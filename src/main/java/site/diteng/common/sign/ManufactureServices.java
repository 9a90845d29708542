/*
 * Declares constant ServiceSign objects for manufacturing operations, each a static final field
 * created once when its nested class loads and shared by every caller. Each sign's string is its
 * nested class's name, a dot and its field's name. Two fields with the same name in different
 * groups, such as deleteBody or update_status, are therefore different signs. Nested classes and
 * their fields are kept in plain character-code order, with capitals before the underscore and the
 * underscore before lower case, which shows where a new entry goes.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the manufacture module's services (the picking documents among them), one nested class per service. */
public class ManufactureServices {

    /**
     * SvrTranAM shares append, deleteBody, getReportData, modify, updateFlowH_B and update_status
     * with SvrTranEO below. The strings differ only in their prefix, so taking the wrong group
     * names the other group's operation of the same name.
     */
    public static class SvrTranAM {
        public static final ServiceSign append = new ServiceSign("SvrTranAM.append");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranAM.deleteBody");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranAM.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrTranAM.modify");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranAM.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrTranAM.update_status");
    }

    /**
     * Beyond the six shared names, SvrTranEO adds appendBABody, download, importBAToEO,
     * importWKToEO, search, searchNumber and updateNumber. The last two also appear in TAppTranBA
     * as separate signs.
     */
    public static class SvrTranEO {
        public static final ServiceSign append = new ServiceSign("SvrTranEO.append");
        public static final ServiceSign appendBABody = new ServiceSign("SvrTranEO.appendBABody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranEO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranEO.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranEO.getReportData");
        public static final ServiceSign importBAToEO = new ServiceSign("SvrTranEO.importBAToEO");
        public static final ServiceSign importWKToEO = new ServiceSign("SvrTranEO.importWKToEO");
        public static final ServiceSign modify = new ServiceSign("SvrTranEO.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranEO.search");
        public static final ServiceSign searchNumber = new ServiceSign("SvrTranEO.searchNumber");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranEO.updateFlowH_B");
        public static final ServiceSign updateNumber = new ServiceSign("SvrTranEO.updateNumber");
        public static final ServiceSign update_status = new ServiceSign("SvrTranEO.update_status");
    }

    /**
     * SearchODToAD starts with a capital in both field and string, so it sorts ahead of
     * receiveBody and callers must spell it that way.
     */
    public static class TAppODToTB {
        public static final ServiceSign SearchODToAD = new ServiceSign("TAppODToTB.SearchODToAD");
        public static final ServiceSign receiveBody = new ServiceSign("TAppODToTB.receiveBody");
        public static final ServiceSign updateReject = new ServiceSign("TAppODToTB.updateReject");
    }

    /**
     * The largest group, with 33 signs. It has no plain append, modify or search: those are the
     * execute signs of TAppTranBA_append, TAppTranBA_modify and TAppTranBA_search further down,
     * while names such as appendByOD or searchOD belong to this group.
     */
    public static class TAppTranBA {
        public static final ServiceSign BAToBackBA = new ServiceSign("TAppTranBA.BAToBackBA");
        public static final ServiceSign appendByOD = new ServiceSign("TAppTranBA.appendByOD");
        public static final ServiceSign appendLotNoDetail = new ServiceSign("TAppTranBA.appendLotNoDetail");
        public static final ServiceSign createAH = new ServiceSign("TAppTranBA.createAH");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranBA.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranBA.download");
        public static final ServiceSign downloadLotNo = new ServiceSign("TAppTranBA.downloadLotNo");
        public static final ServiceSign getBAData = new ServiceSign("TAppTranBA.getBAData");
        /**
         * The trailing 1 is part of each string, here, in getDetailSumData1 and in searchODBoml1,
         * so it must stay when the field is used or copied.
         */
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBA.getDetailData1");
        public static final ServiceSign getDetailSumData1 = new ServiceSign("TAppTranBA.getDetailSumData1");
        public static final ServiceSign getMergePrintData = new ServiceSign("TAppTranBA.getMergePrintData");
        public static final ServiceSign getPartCodeReplace = new ServiceSign("TAppTranBA.getPartCodeReplace");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBA.getSortData");
        public static final ServiceSign mergeBA = new ServiceSign("TAppTranBA.mergeBA");
        public static final ServiceSign notScanLotNo = new ServiceSign("TAppTranBA.notScanLotNo");
        public static final ServiceSign saveLotNoDetail = new ServiceSign("TAppTranBA.saveLotNoDetail");
        public static final ServiceSign saveWorkDetailBA = new ServiceSign("TAppTranBA.saveWorkDetailBA");
        public static final ServiceSign scanLotNo = new ServiceSign("TAppTranBA.scanLotNo");
        public static final ServiceSign searchExportData = new ServiceSign("TAppTranBA.searchExportData");
        public static final ServiceSign searchNumber = new ServiceSign("TAppTranBA.searchNumber");
        public static final ServiceSign searchOD = new ServiceSign("TAppTranBA.searchOD");
        public static final ServiceSign searchODBoml1 = new ServiceSign("TAppTranBA.searchODBoml1");
        public static final ServiceSign searchPartBOMDetail = new ServiceSign("TAppTranBA.searchPartBOMDetail");
        public static final ServiceSign searchTakeDetail = new ServiceSign("TAppTranBA.searchTakeDetail");
        public static final ServiceSign splitBADetail = new ServiceSign("TAppTranBA.splitBADetail");
        public static final ServiceSign transferOrder = new ServiceSign("TAppTranBA.transferOrder");
        public static final ServiceSign updateCWCode = new ServiceSign("TAppTranBA.updateCWCode");
        public static final ServiceSign updateNumber = new ServiceSign("TAppTranBA.updateNumber");
        /**
         * updateStatusAll and update_status are separate signs; the underscore form is the one
         * whose name is shared with SvrTranAM and SvrTranEO.
         */
        public static final ServiceSign updateStatusAll = new ServiceSign("TAppTranBA.updateStatusAll");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
        public static final ServiceSign workAppendLotNoBA = new ServiceSign("TAppTranBA.workAppendLotNoBA");
        public static final ServiceSign workDeleteLotNoDetail = new ServiceSign("TAppTranBA.workDeleteLotNoDetail");
        public static final ServiceSign workPlanDetailBA = new ServiceSign("TAppTranBA.workPlanDetailBA");
    }

    /**
     * TAppTranBA_WKToBA, TAppTranBA_WKToBackBA, TAppTranBA_append, TAppTranBA_batchAppendNoCWCode
     * and TAppTranBA_modify each hold just execute, so the class name alone tells them apart.
     */
    public static class TAppTranBA_WKToBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBA.execute");
    }

    public static class TAppTranBA_WKToBackBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBackBA.execute");
    }

    public static class TAppTranBA_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_append.execute");
    }

    public static class TAppTranBA_batchAppendNoCWCode {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppendNoCWCode.execute");
    }

    public static class TAppTranBA_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_modify.execute");
    }

    /**
     * Of the underscore-named groups, only this one holds a second sign, backPicking, beside
     * execute.
     */
    public static class TAppTranBA_search {
        public static final ServiceSign backPicking = new ServiceSign("TAppTranBA_search.backPicking");
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_search.execute");
    }

    /**
     * Named like the TAppTranBA_ groups but with its own prefix, so its execute is a different
     * sign from TAppTranBA_search.execute.
     */
    public static class TAppWorkPlan_search {
        public static final ServiceSign execute = new ServiceSign("TAppWorkPlan_search.execute");
    }
}
