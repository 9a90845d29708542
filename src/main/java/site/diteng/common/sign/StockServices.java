/*
 * Holds the stock module's ServiceSign constants. Each public static nested class groups the signs
 * of one service, and each constant is built from text of the form service name, dot, method name.
 * Apart from TAppTranAD.searchOP, the text before the dot in every constant equals the name of the
 * nested class holding it, so a reference such as StockServices.TAppTranAE.append reads like the
 * string it holds. The JVM initializes a nested class the first time one of its fields is read, so
 * its signs are created once at that point and then shared by every caller.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the stock module's services, one nested class per service. */
public class StockServices {

    /**
     * Seven signs whose method parts all start with a capital. Java strings are case-sensitive, so
     * a lower-case "download" here would be a different value from Download. TAppStockCWT further
     * down is a separate nested class with a prefix one letter longer.
     */
    public static class TAppStockCW {
        public static final ServiceSign Download = new ServiceSign("TAppStockCW.Download");
        public static final ServiceSign Append = new ServiceSign("TAppStockCW.Append");
        public static final ServiceSign Modify = new ServiceSign("TAppStockCW.Modify");
        public static final ServiceSign Delete = new ServiceSign("TAppStockCW.Delete");
        public static final ServiceSign Display = new ServiceSign("TAppStockCW.Display");
        /**
         * This is a separate string from TAppPartStock.GetDfPartCWList below, because both the
         * prefix and the method part differ.
         */
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
        /**
         * This is a separate string from TAppStockCWT.UpdateNum_SafeCWT. The underscore and the
         * casing are part of the text.
         */
        public static final ServiceSign UpdateNum_WHCode = new ServiceSign("TAppStockCW.UpdateNum_WHCode");
    }

    /**
     * Casings are mixed inside this class: GetStockNum and SelectProduct start upper-case, while
     * download, getAvaiStock and getStockNumLog start lower-case. Each field name copies its
     * method part exactly, so the field's case shows the case of its text.
     */
    public static class TAppPartStock {
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
        public static final ServiceSign GetStockNum = new ServiceSign("TAppPartStock.GetStockNum");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign getAvaiStock = new ServiceSign("TAppPartStock.getAvaiStock");
        public static final ServiceSign getStockNumLog = new ServiceSign("TAppPartStock.getStockNumLog");
        public static final ServiceSign SearchStockUpdate = new ServiceSign("TAppPartStock.SearchStockUpdate");
        public static final ServiceSign SearchSafeStockSet = new ServiceSign("TAppPartStock.SearchSafeStockSet");
        public static final ServiceSign SetSafeStock = new ServiceSign("TAppPartStock.SetSafeStock");
    }

    /**
     * This is the largest group here, with 23 signs. update_status, updateStatus0, updateStatus1
     * and updateStatus3 are four distinct strings, and modify and importModify are two more. Each
     * constant is a separate ServiceSign built from its own text, so none of them stands in for
     * another.
     */
    public static class TAppTranAE {
        public static final ServiceSign update_status = new ServiceSign("TAppTranAE.update_status");
        public static final ServiceSign appendInventory = new ServiceSign("TAppTranAE.appendInventory");
        public static final ServiceSign search = new ServiceSign("TAppTranAE.search");
        public static final ServiceSign download = new ServiceSign("TAppTranAE.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranAE.modify");
        public static final ServiceSign append = new ServiceSign("TAppTranAE.append");
        public static final ServiceSign delete = new ServiceSign("TAppTranAE.delete");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranAE.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranAE.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranAE.updateStatus3");
        /**
         * The same method part also appears under TAppTranAH and TAppTranAD. Only the prefixes
         * keep the three strings apart, so the nested class named in a reference decides which one
         * is meant.
         */
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranAE.GetReportData1");
        /**
         * This is a separate string from TAppTranAH.appendWHList further down, which differs in
         * prefix, casing and ending.
         */
        public static final ServiceSign AppendWHCodeAE = new ServiceSign("TAppTranAE.AppendWHCodeAE");
        public static final ServiceSign CopyFromHistoryAE = new ServiceSign("TAppTranAE.CopyFromHistoryAE");
        public static final ServiceSign Download_AEDetail = new ServiceSign("TAppTranAE.Download_AEDetail");
        public static final ServiceSign ReGetCurStock = new ServiceSign("TAppTranAE.ReGetCurStock");
        /**
         * The underscore and the upper-case OriUP are part of the text. This string is also
         * separate from TAppTranAL.RepairAL.
         */
        public static final ServiceSign RepairTranAE_OriUP = new ServiceSign("TAppTranAE.RepairTranAE_OriUP");
        /**
         * UpdateStock here, updateReaStock below and TAppTranAL.updateStock further down are three
         * separate strings. Only their exact text, case included, tells them apart.
         */
        public static final ServiceSign UpdateStock = new ServiceSign("TAppTranAE.UpdateStock");
        public static final ServiceSign importModify = new ServiceSign("TAppTranAE.importModify");
        public static final ServiceSign appendReport = new ServiceSign("TAppTranAE.appendReport");
        public static final ServiceSign createAE = new ServiceSign("TAppTranAE.createAE");
        public static final ServiceSign searchReport = new ServiceSign("TAppTranAE.searchReport");
        public static final ServiceSign searchStockChangeDetail = new ServiceSign("TAppTranAE.searchStockChangeDetail");
        public static final ServiceSign updateReaStock = new ServiceSign("TAppTranAE.updateReaStock");
    }

    /**
     * Eight signs whose method parts all start lower-case. lotNodetailed keeps its lower-case "d"
     * as written. Renaming the field alone leaves the string unchanged, but editing the string
     * changes the value.
     */
    public static class SvrLotNo {
        public static final ServiceSign getLotData = new ServiceSign("SvrLotNo.getLotData");
        public static final ServiceSign importLotNo = new ServiceSign("SvrLotNo.importLotNo");
        public static final ServiceSign autoSelectLotNo = new ServiceSign("SvrLotNo.autoSelectLotNo");
        public static final ServiceSign commodityValidity = new ServiceSign("SvrLotNo.commodityValidity");
        public static final ServiceSign cusStockTotal = new ServiceSign("SvrLotNo.cusStockTotal");
        public static final ServiceSign lotNodetailed = new ServiceSign("SvrLotNo.lotNodetailed");
        public static final ServiceSign searchLotNoDetail = new ServiceSign("SvrLotNo.searchLotNoDetail");
        public static final ServiceSign searchLotNoTotal = new ServiceSign("SvrLotNo.searchLotNoTotal");
    }

    /**
     * Ten signs whose method parts spell out their subject in full, such as downloadStorageRegion.
     * countStorageRegion and countParentRegion are two distinct strings, and so are
     * searchRegionDetail and searchRegionSummary.
     */
    public static class SvrStorageRegion {
        public static final ServiceSign searchStorageRegion = new ServiceSign("SvrStorageRegion.searchStorageRegion");
        public static final ServiceSign downloadStorageRegion = new ServiceSign("SvrStorageRegion.downloadStorageRegion");
        public static final ServiceSign appendStorageRegion = new ServiceSign("SvrStorageRegion.appendStorageRegion");
        public static final ServiceSign modifyStorageRegion = new ServiceSign("SvrStorageRegion.modifyStorageRegion");
        public static final ServiceSign deleteStorageRegion = new ServiceSign("SvrStorageRegion.deleteStorageRegion");
        public static final ServiceSign searchStoragePart = new ServiceSign("SvrStorageRegion.searchStoragePart");
        public static final ServiceSign countStorageRegion = new ServiceSign("SvrStorageRegion.countStorageRegion");
        public static final ServiceSign searchRegionDetail = new ServiceSign("SvrStorageRegion.searchRegionDetail");
        public static final ServiceSign countParentRegion = new ServiceSign("SvrStorageRegion.countParentRegion");
        public static final ServiceSign searchRegionSummary = new ServiceSign("SvrStorageRegion.searchRegionSummary");
    }

    /**
     * Six signs, all with method parts that start with a capital: Search, Append, Modify, Download
     * and Delete, plus UpdateIsReturn.
     */
    public static class TAppCLProduct {
        public static final ServiceSign Search = new ServiceSign("TAppCLProduct.Search");
        public static final ServiceSign Append = new ServiceSign("TAppCLProduct.Append");
        public static final ServiceSign Modify = new ServiceSign("TAppCLProduct.Modify");
        public static final ServiceSign Download = new ServiceSign("TAppCLProduct.Download");
        public static final ServiceSign Delete = new ServiceSign("TAppCLProduct.Delete");
        public static final ServiceSign UpdateIsReturn = new ServiceSign("TAppCLProduct.UpdateIsReturn");
    }

    /**
     * Search, append, modify and delete signs for ScanBCSite, plus FinishScanBC. Their prefix is
     * TAppTranScanBC, not the TAppTranBC used in the trade module's signs, so the two sets never
     * share a prefix.
     */
    public static class TAppTranScanBC {
        public static final ServiceSign SearchScanBCSite = new ServiceSign("TAppTranScanBC.SearchScanBCSite");
        public static final ServiceSign AppendScanBCSite = new ServiceSign("TAppTranScanBC.AppendScanBCSite");
        public static final ServiceSign ModifyScanBCSite = new ServiceSign("TAppTranScanBC.ModifyScanBCSite");
        public static final ServiceSign DeleteScanBCSite = new ServiceSign("TAppTranScanBC.DeleteScanBCSite");
        public static final ServiceSign FinishScanBC = new ServiceSign("TAppTranScanBC.FinishScanBC");
    }

    /**
     * Only two signs, download and save, and both method parts are lower-case.
     */
    public static class TAppWHAccess {
        public static final ServiceSign download = new ServiceSign("TAppWHAccess.download");
        public static final ServiceSign save = new ServiceSign("TAppWHAccess.save");
    }

    /**
     * Two signs whose method parts both end in WithoutScan and begin with a capital.
     */
    public static class TAppPartWithoutScan {
        public static final ServiceSign SaveWithoutScan = new ServiceSign("TAppPartWithoutScan.SaveWithoutScan");
        public static final ServiceSign SearchWithoutScan = new ServiceSign("TAppPartWithoutScan.SearchWithoutScan");
    }

    /**
     * Search is capitalised while searchEndStock is not, so the two strings differ in more than
     * their ending.
     */
    public static class TAppStockInOut {
        public static final ServiceSign Search = new ServiceSign("TAppStockInOut.Search");
        public static final ServiceSign searchEndStock = new ServiceSign("TAppStockInOut.searchEndStock");
    }

    /**
     * Download and DownloadDetail are separate strings. One is a prefix of the other, but as
     * ServiceSign text they are two different values.
     */
    public static class TAppTranHA {
        public static final ServiceSign Download = new ServiceSign("TAppTranHA.Download");
        public static final ServiceSign DownloadDetail = new ServiceSign("TAppTranHA.DownloadDetail");
        public static final ServiceSign searchRejectNumTotal = new ServiceSign("TAppTranHA.searchRejectNumTotal");
    }

    /**
     * Nine signs, among them the pair appendSecurityBR and deleteSecurityBR. TAppTranAL.createBR
     * further down ends in BR but has a different prefix, so it is not among these strings.
     */
    public static class TAppTranBR {
        public static final ServiceSign append = new ServiceSign("TAppTranBR.append");
        public static final ServiceSign appendSecurityBR = new ServiceSign("TAppTranBR.appendSecurityBR");
        public static final ServiceSign deleteSecurityBR = new ServiceSign("TAppTranBR.deleteSecurityBR");
        public static final ServiceSign download = new ServiceSign("TAppTranBR.download");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBR.getDetailData1");
        public static final ServiceSign modify = new ServiceSign("TAppTranBR.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranBR.search");
        public static final ServiceSign updateCurStock = new ServiceSign("TAppTranBR.updateCurStock");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBR.update_status");
    }

    /**
     * Twelve signs under the TAppStockCWT prefix, which is one letter longer than TAppStockCW
     * above. autoCountStockDownload, SearchAutoCountStock, UpdateAutoCountStock and
     * UpdateSetAutoCountStock start with different cases. UpdateSafeStock and UpdateNum_SafeCWT
     * are two separate strings.
     */
    public static class TAppStockCWT {
        public static final ServiceSign Search2 = new ServiceSign("TAppStockCWT.Search2");
        public static final ServiceSign Download = new ServiceSign("TAppStockCWT.Download");
        public static final ServiceSign DownloadHints = new ServiceSign("TAppStockCWT.DownloadHints");
        public static final ServiceSign UpdateSafeStock = new ServiceSign("TAppStockCWT.UpdateSafeStock");
        public static final ServiceSign UpdateNum_SafeCWT = new ServiceSign("TAppStockCWT.UpdateNum_SafeCWT");
        public static final ServiceSign autoCountStockDownload = new ServiceSign("TAppStockCWT.autoCountStockDownload");
        public static final ServiceSign SearchAutoCountStock = new ServiceSign("TAppStockCWT.SearchAutoCountStock");
        public static final ServiceSign UpdateAutoCountStock = new ServiceSign("TAppStockCWT.UpdateAutoCountStock");
        public static final ServiceSign UpdateSetAutoCountStock = new ServiceSign("TAppStockCWT.UpdateSetAutoCountStock");
        public static final ServiceSign appendAutoSafestock = new ServiceSign("TAppStockCWT.appendAutoSafestock");
        public static final ServiceSign AutoSafestockCompute = new ServiceSign("TAppStockCWT.AutoSafestockCompute");
        /**
         * The method part createPur is kept exactly as written, lower-case "c" included.
         */
        public static final ServiceSign createPur = new ServiceSign("TAppStockCWT.createPur");
    }

    /**
     * Nineteen signs. appendSecurityAH and appendSecurityAHAll are distinct texts even though one
     * begins with the other. The capitalised Search sits beside the lower-case searchArrival.
     */
    public static class TAppTranAH {
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranAH.GetReportData1");
        public static final ServiceSign Search = new ServiceSign("TAppTranAH.Search");
        public static final ServiceSign append = new ServiceSign("TAppTranAH.append");
        public static final ServiceSign appendSecurityAH = new ServiceSign("TAppTranAH.appendSecurityAH");
        public static final ServiceSign appendSecurityAHAll = new ServiceSign("TAppTranAH.appendSecurityAHAll");
        public static final ServiceSign appendWHList = new ServiceSign("TAppTranAH.appendWHList");
        public static final ServiceSign copyItem = new ServiceSign("TAppTranAH.copyItem");
        public static final ServiceSign deleteSecurityAH = new ServiceSign("TAppTranAH.deleteSecurityAH");
        public static final ServiceSign download = new ServiceSign("TAppTranAH.download");
        public static final ServiceSign finishArrival = new ServiceSign("TAppTranAH.finishArrival");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranAH.getDetailData");
        public static final ServiceSign importOutStock = new ServiceSign("TAppTranAH.importOutStock");
        public static final ServiceSign lost = new ServiceSign("TAppTranAH.lost");
        public static final ServiceSign modify = new ServiceSign("TAppTranAH.modify");
        public static final ServiceSign modifyLogistics = new ServiceSign("TAppTranAH.modifyLogistics");
        public static final ServiceSign saveArrivalDate = new ServiceSign("TAppTranAH.saveArrivalDate");
        public static final ServiceSign searchArrival = new ServiceSign("TAppTranAH.searchArrival");
        public static final ServiceSign updateAHBStock = new ServiceSign("TAppTranAH.updateAHBStock");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAH.update_status");
    }

    /**
     * Five signs. search and searchPartinfo, with a lower-case "info", are separate texts, as are
     * appendReplacePartCode and replacePartBA.
     */
    public static class SvrPartReplace {
        public static final ServiceSign appendReplacePartCode = new ServiceSign("SvrPartReplace.appendReplacePartCode");
        public static final ServiceSign logSearch = new ServiceSign("SvrPartReplace.logSearch");
        public static final ServiceSign replacePartBA = new ServiceSign("SvrPartReplace.replacePartBA");
        public static final ServiceSign search = new ServiceSign("SvrPartReplace.search");
        public static final ServiceSign searchPartinfo = new ServiceSign("SvrPartReplace.searchPartinfo");
    }

    /**
     * Sixteen signs. saveLotNo, searchLotNo and appendLotNoDetail are separate from SvrLotNo's
     * strings above because the prefixes differ. GetPrintReport1 and RepairAL start upper-case
     * while the rest start lower-case.
     */
    public static class TAppTranAL {
        public static final ServiceSign GetPrintReport1 = new ServiceSign("TAppTranAL.GetPrintReport1");
        public static final ServiceSign RepairAL = new ServiceSign("TAppTranAL.RepairAL");
        public static final ServiceSign append = new ServiceSign("TAppTranAL.append");
        public static final ServiceSign appendALBody = new ServiceSign("TAppTranAL.appendALBody");
        public static final ServiceSign appendLotNoDetail = new ServiceSign("TAppTranAL.appendLotNoDetail");
        public static final ServiceSign appendSecurityAL = new ServiceSign("TAppTranAL.appendSecurityAL");
        public static final ServiceSign copyTBNo = new ServiceSign("TAppTranAL.copyTBNo");
        public static final ServiceSign createBR = new ServiceSign("TAppTranAL.createBR");
        public static final ServiceSign deleteSecurityAL = new ServiceSign("TAppTranAL.deleteSecurityAL");
        public static final ServiceSign download = new ServiceSign("TAppTranAL.download");
        public static final ServiceSign findDownload = new ServiceSign("TAppTranAL.findDownload");
        public static final ServiceSign modify = new ServiceSign("TAppTranAL.modify");
        public static final ServiceSign saveLotNo = new ServiceSign("TAppTranAL.saveLotNo");
        public static final ServiceSign searchLotNo = new ServiceSign("TAppTranAL.searchLotNo");
        public static final ServiceSign updateStock = new ServiceSign("TAppTranAL.updateStock");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAL.update_status");
    }

    /**
     * Ten fields. searchOP is the only one in this file whose string names a class other than the
     * one holding it, and whose field name differs from its method part, so a reference to
     * TAppTranAD.searchOP carries the TAppODToTB text.
     */
    public static class TAppTranAD {
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranAD.GetReportData1");
        public static final ServiceSign append = new ServiceSign("TAppTranAD.append");
        public static final ServiceSign calculateMonth = new ServiceSign("TAppTranAD.calculateMonth");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranAD.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranAD.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranAD.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAD.search");
        /** The production report lines not yet taken in: served by the manufacture module's TAppODToTB. */
        public static final ServiceSign searchOP = new ServiceSign("TAppODToTB.SearchOPToAD");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAD.update_status");
        /**
         * updateLock also appears under TAppTranAB here and under TAppTranBC and TAppTranAG in the
         * trade module's signs. Each is a separate string set apart by its prefix.
         */
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAD.updateLock");
    }

    /**
     * Ten signs, including four method parts ending in ProdayDetail (copy, delete, save and
     * search). updateFlowH_B and update_status also appear under SvrTranBO with that class's own
     * prefix.
     */
    public static class SvrTranAO {
        public static final ServiceSign copyProdayDetail = new ServiceSign("SvrTranAO.copyProdayDetail");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("SvrTranAO.deleteProdayDetail");
        public static final ServiceSign download = new ServiceSign("SvrTranAO.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranAO.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrTranAO.modify");
        public static final ServiceSign saveProdayDetail = new ServiceSign("SvrTranAO.saveProdayDetail");
        public static final ServiceSign search = new ServiceSign("SvrTranAO.search");
        public static final ServiceSign searchProdayDetail = new ServiceSign("SvrTranAO.searchProdayDetail");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranAO.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrTranAO.update_status");
    }

    /**
     * All six of its method parts are also found under SvrTranAO. Only the prefix separates, for
     * example, SvrTranBO.modify from SvrTranAO.modify.
     */
    public static class SvrTranBO {
        public static final ServiceSign download = new ServiceSign("SvrTranBO.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranBO.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrTranBO.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranBO.search");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranBO.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrTranBO.update_status");
    }

    /**
     * Seven signs. searchFA and searchML keep their upper-case endings as written, and
     * getDetailData1 keeps its trailing digit.
     */
    public static class SvrTranBI {
        public static final ServiceSign download = new ServiceSign("SvrTranBI.download");
        public static final ServiceSign getDetailData1 = new ServiceSign("SvrTranBI.getDetailData1");
        public static final ServiceSign modify = new ServiceSign("SvrTranBI.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranBI.search");
        public static final ServiceSign searchFA = new ServiceSign("SvrTranBI.searchFA");
        public static final ServiceSign searchML = new ServiceSign("SvrTranBI.searchML");
        public static final ServiceSign update_status = new ServiceSign("SvrTranBI.update_status");
    }

    /**
     * Four signs. SearchABToBO starts upper-case while the other three start lower-case.
     */
    public static class TAppTranAB {
        public static final ServiceSign SearchABToBO = new ServiceSign("TAppTranAB.SearchABToBO");
        public static final ServiceSign append = new ServiceSign("TAppTranAB.append");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAB.update_status");
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAB.updateLock");
    }

    /**
     * Search and searchMaterial differ in the case of their first letter as well as in length.
     */
    public static class TAppStockBalance {
        public static final ServiceSign Search = new ServiceSign("TAppStockBalance.Search");
        public static final ServiceSign searchMaterial = new ServiceSign("TAppStockBalance.searchMaterial");
    }

    /**
     * Seven signs. ModifyByBC_dg1 and ModifyByBC_dg2 differ only in their last character, and
     * FrmTranSN_search and SchTranSN_search keep their underscores inside the method part.
     */
    public static class TAppTranSN {
        public static final ServiceSign FrmTranSN_search = new ServiceSign("TAppTranSN.FrmTranSN_search");
        public static final ServiceSign ModifyByBC_dg1 = new ServiceSign("TAppTranSN.ModifyByBC_dg1");
        public static final ServiceSign ModifyByBC_dg2 = new ServiceSign("TAppTranSN.ModifyByBC_dg2");
        public static final ServiceSign PrintSNCode = new ServiceSign("TAppTranSN.PrintSNCode");
        public static final ServiceSign SchTranSN_search = new ServiceSign("TAppTranSN.SchTranSN_search");
        public static final ServiceSign Search_TranSN2 = new ServiceSign("TAppTranSN.Search_TranSN2");
        public static final ServiceSign batchImportFastMail = new ServiceSign("TAppTranSN.batchImportFastMail");
    }

    /**
     * Nine signs. The SvrTaskPartPackingStock group below has a different prefix, so none of its
     * strings coincides with these.
     */
    public static class SvrPartPackingStock {
        public static final ServiceSign createAH = new ServiceSign("SvrPartPackingStock.createAH");
        public static final ServiceSign createDA = new ServiceSign("SvrPartPackingStock.createDA");
        public static final ServiceSign getGroups = new ServiceSign("SvrPartPackingStock.getGroups");
        public static final ServiceSign productSearch = new ServiceSign("SvrPartPackingStock.productSearch");
        public static final ServiceSign search = new ServiceSign("SvrPartPackingStock.search");
        public static final ServiceSign searchDADetail = new ServiceSign("SvrPartPackingStock.searchDADetail");
        public static final ServiceSign searchDetail = new ServiceSign("SvrPartPackingStock.searchDetail");
        public static final ServiceSign searchPartPurNum = new ServiceSign("SvrPartPackingStock.searchPartPurNum");
        public static final ServiceSign transferDetail = new ServiceSign("SvrPartPackingStock.transferDetail");
    }

    /**
     * A single sign under its own prefix. SvrExportBOM in the product module's signs also uses
     * execute, and the two are told apart only by prefix.
     */
    public static class SvrTaskPartPackingStock {
        public static final ServiceSign execute = new ServiceSign("SvrTaskPartPackingStock.execute");
    }

    /**
     * A single sign whose method part, searchWeight, repeats a word from the class name.
     */
    public static class TAppSearchWeight {
        public static final ServiceSign searchWeight = new ServiceSign("TAppSearchWeight.searchWeight");
    }
}
