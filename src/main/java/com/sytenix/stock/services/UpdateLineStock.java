/*
 * Records per-line stock movements in Linestock, keyed by date, part, department, line, document
 * number and item number. The same amounts are then rolled into the monthly department totals
 * through UpdateDeptStock. exec adds to an existing row or inserts one, delete removes one
 * document item and renumbers the items after it, and deleteAll removes every row of a document.
 * The keys and amounts are supplied through setters before any call.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.Linestock;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateLineStock extends CustomService {

	private FastDate date;
	private String partCode;
	private String deptCode;
	private String lineCode;
	private String tbNo;
	private int it;
	private double inNum, outNum, srcapNum;

	public UpdateLineStock() {
		this.inNum = 0;
		this.outNum = 0;
		this.srcapNum = 0;
	}

	public void exec() {
		// 更新产线库存量
		EntityOne<Linestock> lineStock = EntityOne.open(this, Linestock.class, (SqlWhere where) -> {
			where.eq("date_", date).eq("part_code_", partCode)
					.eq("dept_code_", deptCode)
					.eq("line_code_", lineCode)
					.eq("tb_no_", tbNo)
					.eq("tb_it_", it);
		});
		// If the keyed row exists its amounts are increased; otherwise orElseInsert creates it
		// with these amounts.
		lineStock.update(item -> {
			item.setIn_num_(item.getIn_num_() + inNum);
			item.setOut_num_(item.getOut_num_() + outNum);
			item.setSrcap_num_(item.getSrcap_num_() + srcapNum);
		}).orElseInsert(item -> {
			item.setDate_(date);
			item.setTb_it_(it);
			item.setTb_no_(tbNo);
			item.setDept_code_(deptCode);
			item.setLine_code_(lineCode);
			item.setPart_code_(partCode);
			item.setIn_num_(inNum);
			item.setOut_num_(outNum);
			item.setSrcap_num_(srcapNum);
		});

		// 更新部门总库存量
		UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
		upDept.setTBDate(date);
		upDept.setDeptCode(deptCode);
		upDept.setPartCode(partCode);
		upDept.setInNum(inNum);
		upDept.setOutNum(outNum);
		upDept.setSrcapNum(srcapNum);
		upDept.exec();
	}

	/**
	 * Needs tbNo and it. With items 1 to 4, deleting item 2 turns 3 into 2 and 4 into 3. Only
	 * Linestock changes; department totals are left as they are.
	 */
	public void delete() {
		EntityMany<Linestock> lineStock = EntityMany.open(this, Linestock.class, (SqlWhere where) -> {
			where.eq("tb_no_", tbNo);
		});
		lineStock.deleteIf(item -> item.getTb_it_() == it);
		lineStock.updateAll(item -> {
			if (item.getTb_it_() > it) {
				item.setTb_it_(item.getTb_it_() - 1);
			}
		});
	}

	public void deleteAll() {
		EntityMany.open(this, Linestock.class, (SqlWhere where) -> {
			where.eq("tb_no_", tbNo);
		}).deleteAll();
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
		return date;
	}

	/**
	 * Sets the same date field as setDate, so both setters affect the keys used by exec.
	 */
	public void setTBDate(FastDate TBDate) {
		this.date = TBDate;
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

	public FastDate getDate() {
		return date;
	}

	public void setDate(FastDate date) {
		this.date = date;
	}

	public String getLineCode() {
		return lineCode;
	}

	public void setLineCode(String lineCode) {
		this.lineCode = lineCode;
	}

	public String getTbNo() {
		return tbNo;
	}

	public void setTbNo(String tbNo) {
		this.tbNo = tbNo;
	}

	public int getIt() {
		return it;
	}

	public void setIt(int it) {
		this.it = it;
	}
}
