/*
 * Binds a document data set to the TAppTranAE service names for append, modify, download and
 * status update; delete is routed to the same TAppTranAE.modify service as modify.
 */
package com.sytenix.stock.services;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranAERecord extends TbDataSet {

    public TranAERecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranAE.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAE.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranAE.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAE.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAE.update_status";
    }
}
