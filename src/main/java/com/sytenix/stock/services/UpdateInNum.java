/*
 * Writes the received quantity back to a finalized production order line and keeps its completion
 * status MKFinish_ in step (0 open, 1 finished, 2 closed). The caller first calls setOrd, which
 * loads the OrdB lines of an order and re-queries only when the order number changes, then calls
 * updateNum for the line. On some status changes, depending on a customer plugin or one company
 * code, updateMakeListB adjusts the material-list rows and adds MRP planned-quantity records to
 * the given UpdateManager. For that company an MRP recompute message is also queued.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.task.QueueCallMRPStock;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.stock.bo.MrpNumStockData;

public class UpdateInNum extends CustomService {

	private MysqlQuery cdsOrd;
	/**
	 * An empty value means no order is set, and updateNum then returns without doing anything.
	 */
	private String ordNo = "";
	private int ordIt;

	public UpdateInNum(CustomService owner) {
		super();
		super.init(owner, true);
		cdsOrd = new MysqlQuery(this);
		ordNo = "";
	}

	//回写在产数量及备料状态
	public void updateNum(UpdateManager um, String partCode, double num) throws DataValidateException {
		if ("".equals(ordNo.trim()))
			return;
		// locate also positions cdsOrd on the line, which edit and the later setValue calls depend
		// on.
		if (!cdsOrd.locate("It_", ordIt)) {
			throw new DataValidateException(String.format(Lang.as("订单单号 %s-%d 不存在，无法回写待生产量！"), ordNo, ordIt));
		}
		if (cdsOrd.getInt("MKFinish_") == 2) { // 2.结案
			throw new DataValidateException(String.format(Lang.as("订单单号 %s-%s 已结案！"), ordNo, ordIt));
		}

		cdsOrd.edit();

		//在产数量
		double oldNum = cdsOrd.getDouble("MakeNum_") - cdsOrd.getDouble("InNum_");
		// oldNum is the quantity still to be produced before this receipt. For example MakeNum_
		// 100, InNum_ 70, num 15 gives oldNum 30, InNum_ 85 and newNum 15.
		cdsOrd.setValue("InNum_", Utils.roundTo(cdsOrd.getDouble("InNum_") + num, -4));
		double newNum = cdsOrd.getDouble("MakeNum_") - cdsOrd.getDouble("InNum_");
		boolean autoFinish = CorpConfig.mkAutoFinish(this); //自动结案
		int oldMKFinish = cdsOrd.getInt("MKFinish_");

		// Zero or negative remaining quantity, over-receipt included, counts as done: status 2
		// with a finish date when auto-finish is on, otherwise status 1.
		if (newNum <= 0) { //完工入库
			if (autoFinish) {
				cdsOrd.setValue("MKFinish_", 2);
				cdsOrd.setValue("FinishDate_", new FastDate());
			} else {
				cdsOrd.setValue("MKFinish_", 1);
			}
			// The material list is updated only on the move from open to done, not when an
			// already-finished line receives more.
			if (oldMKFinish == 0) {
				if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
					updateMakeListB(um, ordNo, partCode, cdsOrd.getString("CWCode_"), 0, 1);
				}
			}
		} else {
			// Status is reset to open first; the company branch below may raise it back to 1.
			cdsOrd.setValue("MKFinish_", 0);

			// With a threshold of 20% of MakeNum_ (20 for 100): oldNum 30 and newNum 15 crosses
			// it, so the line is set to 1, material demand is adjusted by -15 and MRP is queued.
			// oldNum 15 and newNum 10 only sets 1.
			if ("214011".equals(getCorpNo())) {
				//剩余待产量不超过生产量的20%时视为完工，并触发MRP回算
				if (newNum <= cdsOrd.getDouble("MakeNum_") * 0.2) {
					cdsOrd.setValue("MKFinish_", 1);
					if (oldNum > cdsOrd.getDouble("MakeNum_") * 0.2) {
						updateMakeListB(um, ordNo, cdsOrd.getString("PartCode_"), cdsOrd.getString("CWCode_"), -newNum, 2);
						QueueCallMRPStock queue3 = SpringBean.get(QueueCallMRPStock.class);
						MessageGroup group3 = new MessageGroup(this,
								String.format(Lang.as("自动MRP回算(部分完工入库更新生产状态引起)，料号：%s"), partCode));
						group3.addItem(queue3.getToLocal(this, DataRow.of("PartCode_", partCode)));
						group3.start();
					}
				} else if (oldNum > 0 && oldNum <= cdsOrd.getDouble("MakeNum_") * 0.2) {
					QueueCallMRPStock queue3 = SpringBean.get(QueueCallMRPStock.class);
					MessageGroup group3 = new MessageGroup(this,
							String.format(Lang.as("自动MRP回算(部分完工入库更新生产状态引起)，料号：%s"), partCode));
					group3.addItem(queue3.getToLocal(this, DataRow.of("PartCode_", partCode)));
					group3.start();
				}
			}

			// The line is open again, so any earlier auto-finish date is cleared.
			if (autoFinish)
				cdsOrd.setValue("FinishDate_", null);
			if (oldMKFinish != 0) { // 触发有备料变成没备料时，库存需求回退
				if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
					updateMakeListB(um, ordNo, partCode, cdsOrd.getString("CWCode_"), 0, 0);
				}
			}
		}
		// Nothing is written if a validation exception was thrown before this point.
		cdsOrd.post();
	}

	public void setOrd(String ordNo, int ordIt) {
		// ordNo must not be null because equals is called on it. Reusing the loaded rows for the
		// same order keeps earlier posted edits visible in cdsOrd.
		if (!ordNo.equals(this.ordNo)) {
			cdsOrd.clear();
			cdsOrd.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "OrdB", getCorpNo(),
					quoteText(ordNo));
			cdsOrd.open();
		}
		this.ordNo = ordNo;
		this.ordIt = ordIt;
	}

	private static String quoteText(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	//更新备料单完工状态并回写库存需求
	private void updateMakeListB(UpdateManager um, String tbNo, String partCode, String cwCode, double num, int finish)
			throws DataValidateException {
		BuildQuery f = new BuildQuery(this);
		if ("".equals(tbNo))
			throw new DataValidateException(Lang.as("错误的调用方式：单据编号不允许为空！"));
		if ("".equals(partCode))
			throw new DataValidateException(Lang.as("错误的调用方式：商品料号不允许为空！"));

		// Selects the BOM line rows (BOML1) of BOMs whose product part is partCode.
		f.byField("a.CorpNo_", getCorpNo());
		f.byField("a.PartCode_", partCode);
		f.byParam("b.Final_=1");
		f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
		f.add("select b.* from %s a", "BOMB");
		f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
		DataSet ds = f.open();
		// With no BOM lines, neither the material list nor MRP is touched.
		if (ds.eof())
			return;

		// Loads the material-list rows belonging to document tbNo.
		EntityMany<Makelistb> makeEntity = EntityMany.open(this, Makelistb.class, tbNo);
		for (Makelistb item : makeEntity) {
			// 未领数量
			double notNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
			// Only items that are in the BOM and still have an untaken quantity are changed;
			// locate leaves ds on the matching BOM line that the formula below reads.
			if (ds.locate("PartCode_", item.getPartCode_()) && notNum > 0) {
				double needNum = 0;
				if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
					// finish above 0 releases the outstanding demand and finish 0 restores it; for
					// example notNum 8 with finish 1 gives -8.
					needNum = finish > 0 ? notNum * -1.0 : notNum;
					item.setFinish_(finish); //把完工状态同步出去
				} else {
					// For example num -15, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.1 gives -33;
					// FixedLoss_ is added even when num is 0.
					needNum = Utils.roundTo(num * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds
							.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4);
					//仅当完工状态为0时才更新完工状态
					if (item.getFinish_() == 0)
						item.setFinish_(finish);
				}
				item.post();

				//回写mrp产品需求库存
				MrpNumStockData data = um.add(new MrpNumStockData());
				// Each record is registered with um and dated today, with the warehouse code taken
				// from the order line.
				data.setDate(new FastDate());
				data.setCwCode(cwCode);
				data.setPartCode(item.getPartCode_());
				data.setPlanNum(needNum);
			}
		}
	}
}
