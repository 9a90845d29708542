package com.sytenix.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * 领料单批增（按所选仓库）: makes the picking documents of the work plans as
 * TAppTranBA_batchAppendNoCWCode does, then puts every one of them, head and lines, in the
 * warehouse chosen (CWCode_ of the head).
 */
@Component
@Scope("prototype")
public class TAppTranBA_batchAppend extends TAppTranBA_batchAppendNoCWCode {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        String cwCode = dataIn.head().getString("CWCode_");
        DataSet dataOut = super.execute(handle, dataIn);
        for (var row : dataOut) {
            JdbcTools.execute(this, "update TranC2H set WHCode_=? where CorpNo_=? and TBNo_=?", cwCode, getCorpNo(),
                    row.getString("TBNo_"));
            JdbcTools.execute(this, "update TranC2B set CWCode_=? where CorpNo_=? and TBNo_=?", cwCode, getCorpNo(),
                    row.getString("TBNo_"));
        }
        return dataOut;
    }
}
