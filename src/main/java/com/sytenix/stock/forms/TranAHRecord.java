/*
 * Gives the TbDataSet base the TAppTranAH service names it calls for append, modify, delete,
 * download and status update.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranAHRecord extends TbDataSet {

    public TranAHRecord(AbstractForm form) {
        super(form);
    }

    @Override
    public String getAppendService() {
        return "TAppTranAH.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAH.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranAH.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAH.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAH.update_status";
    }

}
