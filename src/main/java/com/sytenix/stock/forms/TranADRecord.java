package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

/**
 * Points TbDataSet at the TAppTranAD services for this document type.
 */
public class TranADRecord extends TbDataSet {

	public TranADRecord(AbstractForm owner) {
		super(owner);
	}

	@Override
	public String getAppendService() {
		return "TAppTranAD.append";
	}

	/**
	 * Deletion uses the modify service rather than a separate delete service.
	 */
	@Override
	public String getDeleteService() {
		return "TAppTranAD.modify";
	}

	@Override
	public String getModifyService() {
		return "TAppTranAD.modify";
	}

	@Override
	public String getDownloadService() {
		return "TAppTranAD.download";
	}

	@Override
	public String getUpdateStatusService() {
		return "TAppTranAD.update_status";
	}

}
