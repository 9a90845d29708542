/*
 * Gives the TbDataSet base the TAppTranAL service names, with separate entries only for download
 * and status update.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranALRecord extends TbDataSet {

    public TranALRecord(AbstractForm form) {
        super(form);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAL.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAL.modify";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAL.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAL.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAL.update_status";
    }

}
