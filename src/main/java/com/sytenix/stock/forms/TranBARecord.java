/*
 * Returns, for each operation of the picking record set, the name of the service that performs it,
 * as overrides of TbDataSet; the constructor only passes the form on.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

/**
 * Service names for picking (production picking) records. Delete goes through the modify service.
 */
public class TranBARecord extends TbDataSet {

    public TranBARecord(AbstractForm form) {
        super(form);
    }

    @Override
    public String getAppendService() {
        return "TAppTranBA_append.execute";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranBA_modify.execute";
    }

    @Override
    public String getModifyService() {
        return "TAppTranBA_modify.execute";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranBA.download";
    }

    /**
     * Status changes go to the update_status name of the TAppTranBA service rather than to its
     * modify service.
     */
    @Override
    public String getUpdateStatusService() {
        return "TAppTranBA.update_status";
    }

}
