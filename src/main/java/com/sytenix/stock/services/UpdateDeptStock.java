/*
 * Keeps one DeptStock row per company, year-month, part and department. The caller sets the date,
 * part, department and the in, out and scrap amounts through setters, then calls exec. exec either
 * creates the month's row, seeding its opening stock from the previous month's closing stock, or
 * adds the amounts to the existing row. The prototype scope gives each lookup a fresh instance
 * with all amounts at zero.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateDeptStock extends CustomService {

	private FastDate TBDate;
	private String partCode;
	private String deptCode;
	private double inNum, outNum, srcapNum;

	public UpdateDeptStock() {
		this.inNum = 0;
		this.outNum = 0;
		this.srcapNum = 0;
	}

	/**
	 * TBDate, partCode and deptCode must be set first; the date is reduced to its yyyyMM month for
	 * the key.
	 */
	public void exec() {
		BuildQuery f = new BuildQuery(this);
		double InitStock = 0;
		//当月期初初始化数据
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("YM_", TBDate.format("yyyyMM"));
		f.byField("PartCode_", partCode);
		f.byField("DeptCode_", deptCode);
		f.add("select * from %s", "DeptStock");
		f.open();
		DataSet ds = f.dataSet();
		// No row exists for this month, so one is inserted. This is the only place getInitStock is
		// called, so later changes to the prior month do not reach an existing row.
		if (ds.eof()) {
			ds.append();
			ds.setValue("CorpNo_", getCorpNo());//帐套编号
			ds.setValue("YM_", Integer.parseInt(TBDate.format("yyyyMM")));//产生期份
			ds.setValue("PartCode_", partCode);//料件编号
			ds.setValue("DeptCode_", deptCode);//部门编号
			InitStock = getInitStock();
			ds.setValue("Init_", InitStock);//期初数量
			ds.setValue("InNum_", inNum);
			ds.setValue("OutNum_", outNum);
			ds.setValue("SrcapNum_", srcapNum);//报损数量
			// Closing stock equals opening plus in minus out, and scrap is recorded but not
			// subtracted; for example Init_ 50, in 20, out 5 gives 65.
			ds.setValue("Stock_", InitStock + inNum - outNum);//期末库存
		} else {
			ds.edit();
			ds.setValue("InNum_", ds.getDouble("InNum_") + inNum);
			ds.setValue("OutNum_", ds.getDouble("OutNum_") + outNum);
			ds.setValue("SrcapNum_", ds.getDouble("SrcapNum_") + srcapNum);
			// The change is added to the stored Stock_ rather than recomputed from Init_, so Init_
			// stays as it was when the row was created.
			ds.setValue("Stock_", ds.getDouble("Stock_") + inNum - outNum);//期末库存
		}
		// Stamped on both insert and update before post writes the row.
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();
	}

	//只对当月期初进行初始化
	public double getInitStock() {
		double InitStock = 0;
		//计算上月期末库存为本期期初库存
		String priorMonth = TBDate.inc(Datetime.DateType.Month, -1).getYearMonth();
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("YM_", Integer.parseInt(priorMonth));
		f.byField("PartCode_", partCode);
		f.byField("DeptCode_", deptCode);
		f.add("select * from %s", "DeptStock");
		f.open();

		DataSet ds = f.dataSet();
		// With no prior-month row, opening stock is 0.
		if (!ds.eof()) {
			InitStock = ds.getDouble("Stock_");
		}
		return InitStock;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getPartCode() {
		return partCode;
	}

	public void setPartCode(String partCode) {
		this.partCode = partCode;
	}

	public Datetime getTBDate() {
		return TBDate;
	}

	public void setTBDate(FastDate TBDate) {
		this.TBDate = TBDate;
	}

	public double getInNum() {
		return inNum;
	}

	public void setInNum(double inNum) {
		this.inNum = inNum;
	}

	public double getOutNum() {
		return outNum;
	}

	public void setOutNum(double outNum) {
		this.outNum = outNum;
	}

	public double getSrcapNum() {
		return srcapNum;
	}

	public void setSrcapNum(double srcapNum) {
		this.srcapNum = srcapNum;
	}
}
