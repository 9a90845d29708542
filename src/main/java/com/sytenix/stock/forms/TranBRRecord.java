/*
 * Binds this transaction data set to its TAppTranBR services by name: append, download and status
 * update each return their own service, while the delete and modify getters both return
 * TAppTranBR.modify.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranBRRecord extends TbDataSet {

    public TranBRRecord(AbstractForm form) {
        super(form);
    }

    @Override
    public String getAppendService() {
        return "TAppTranBR.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranBR.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranBR.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranBR.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranBR.update_status";
    }

}
