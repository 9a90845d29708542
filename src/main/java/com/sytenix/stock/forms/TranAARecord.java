package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

/**
 * Points TbDataSet at the TAppTranAA services for the material outsourcing receipt.
 */
public class TranAARecord extends TbDataSet {

    public TranAARecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAA.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAA.append";
    }

    /**
     * Deletion goes through the modify service, the same as edits.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranAA.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAA.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAA.update_status";
    }

}
