package com.sytenix.stock.services;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The stock of a product at a process (制程) of a department, per month (table ProcStock): picking
 * for a process brings material in, a return takes it out. Prototype scope: the values are held in
 * fields between the setters and update().
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateProcStock extends CustomService {
    private FastDate TBDate;
    private String deptCode;
    private String procCode;
    private String partCode;
    private double inNum;

    /** Adds the quantity to the month's row of the department, process and product (made when missing). */
    public void update() {
        // The first call for a month, department, process and product inserts InNum_ and Stock_
        // equal to inNum. A key collision adds inNum to both instead. TBDate must be set first,
        // and its year-month text is parsed as a number.
        JdbcTools.execute(this, "insert into ProcStock (CorpNo_,YM_,DeptCode_,ProcCode_,PartCode_,InNum_,Stock_,"
                + "UpdateDate_) values (?,?,?,?,?,?,?,?) on duplicate key update InNum_=InNum_+values(InNum_),"
                + "Stock_=Stock_+values(Stock_),UpdateDate_=values(UpdateDate_)", getCorpNo(),
                Integer.parseInt(TBDate.getYearMonth()), deptCode, procCode, partCode, inNum, inNum, new Datetime());
    }

    public void setTBDate(FastDate TBDate) {
        this.TBDate = TBDate;
    }

    public void setDetpCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public void setInNum(double inNum) {
        this.inNum = inNum;
    }
}
