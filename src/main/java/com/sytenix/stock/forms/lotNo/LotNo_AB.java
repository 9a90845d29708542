/*
 * Keeps lot-number records for purchase receipts. save adds a received quantity to the document's
 * lot detail row and to the lot total. updateNum_Status takes a quantity back out of both,
 * re-points the total's first-receipt fields, then sets the final flag on the document's detail
 * rows. Detail rows are keyed by part, lot and document, and totals by part and lot. The class is
 * a prototype-scoped Spring bean that acts as its own handle.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.ILotNoImplSon;

@Description("进货单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AB extends Handle implements ILotNoImplSon {

	@Override
	public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
			String srcNo, FastDate productionDate) {
		// The short overload stores an empty STCode_.
		this.save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, productionDate, "");
	}

	@Override
	public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
			String srcNo, FastDate productionDate, String stCode) {
		// 生成批号交易明细单
		var entityOneD = EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo);
		var entity = entityOneD.get();
		// A new detail row starts as inbound with zero quantities, so the addition below works the
		// same for new and existing rows: two saves of 5 give Num_ 10.
		if (entityOneD.isEmpty()) {
			entity = new LotNoDetailEntity();
			entity.setCorpNo_(this.getCorpNo());
			entity.setPartCode_(partCode);
			entity.setLotNo_(lotNo);
			entity.setTBNo_(tbNo);
			entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
			entity.setNum_(0.0d);
			entity.setUsedNum_(0.0d);
		}

		entity.setNum_(entity.getNum_() + num);
		entity.setFinal_(true);
		entity.setCWCode_(cwCode);
		entity.setSTCode_(stCode);
		entity.setTBDate_(tbDate);
		entity.setSTCode_(stCode);
		entityOneD.post(entity);

		// 标识交易的商品和数量是否存在批号管理
		// 1.先查询交易商品的批号管理数量
		var entityOneT = EntityOne.open(this, LotNoTotalEntity.class, partCode, lotNo);
		// A new total takes this receipt as its first one. An existing total adds to InNum_ and
		// fills the first-receipt date and number only when they are empty. The production date is
		// replaced in both cases.
		if (entityOneT.isEmpty()) {
			LotNoTotalEntity totalEntity = new LotNoTotalEntity();
			totalEntity.setCorpNo_(this.getCorpNo());
			totalEntity.setPartCode_(partCode);
			totalEntity.setLotNo_(lotNo);
			// 第一次入库就固定的，后期入库不更改时间
			totalEntity.setFirstInDate_(tbDate);
			totalEntity.setFirstInNo_(tbNo);
			totalEntity.setInNum_(num);
			totalEntity.setProductionDate_(productionDate);
			entityOneT.post(totalEntity);
		} else {
			// 3.进行累加存在的交易单
			var totalEntity = entityOneT.get();
			// 如果本来就存在，更新一下入库时间和入库单号
			// 2.数量累加
			totalEntity.setInNum_(totalEntity.getInNum_() + num);
			// 如果原本入库日期没有有效日期，做进货生成绑定日期和单号
			if (totalEntity.getFirstInDate_().isEmpty()) {
				totalEntity.setFirstInDate_(tbDate);
			}
			// 如果入库单号还是空的，尝试去绑定单号
			if (Utils.isEmpty(totalEntity.getFirstInNo_())) {
				totalEntity.setFirstInNo_(tbNo);
			}
			// 更新生产日期
			totalEntity.setProductionDate_(productionDate);
			totalEntity.post();
		}
	}

	/*
	 * 扣减进货单批号的明细与汇总数量，并回写明细状态
	 */
	@Override
	public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status)
			throws WorkingException {
		EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo)
				.isEmptyThrow(() -> new WorkingException(Lang.as("批号明细不存在，无法回写！")));
		// The detail may not drop below what is already used: Num_ 10, UsedNum_ 3 and num 8 give
		// -1, which is refused.
		var lotDetail = entityD.get();
		// 保留4位小数，防止出现浮点数运算错误
		if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0)
			throw new WorkingException(
					String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, num));
		// 扣减批号相关的数量
		lotDetail.setNum_(lotDetail.getNum_() - num);
		// The detail is posted before the total is checked, so a failing total check leaves the
		// detail already reduced.
		lotDetail.post();

		// 再修改批号数据的交易表
		var entityT = EntityOne.open(this, LotNoTotalEntity.class, partCode, lotNo)
				.isEmptyThrow(() -> new WorkingException(Lang.as("批号汇总不存在，无法回写！")));
		// The same rule applies to the total: InNum_ minus num minus OutNum_ must stay at or above
		// zero.
		var total = entityT.get();
		// 保留4位小数，防止出现浮点数运算错误
		if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0)
			throw new WorkingException(
					String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, num));
		// 考虑此时的入库日期和入库单号
		var sql = SqlWhere.create(this, LotNoDetailEntity.class)
				.eq("PartCode_", partCode).eq("LotNo_", lotNo).neq("TBNo_", tbNo)
				.eq("Type_", 0).AND()
				.isNull("SrcNo_", true).or().eq("SrcNo_", "").build();
		// Takes the newest other receipt for this part and lot (highest UID_, one row) that
		// matches the Type_ and SrcNo_ conditions as the new first receipt. The fields are cleared
		// when there is none.
		sql.add("order by UID_ desc");
		sql.setMaximum(1);
		var detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
		if (detail == null) {
			total.setFirstInDate_(null);
			total.setFirstInNo_("");
		} else {
			total.setFirstInDate_(detail.getTBDate_());
			total.setFirstInNo_(detail.getTBNo_());
		}
		// 扣减总数量
		total.setInNum_(total.getInNum_() - num);
		// The production date is cleared rather than recomputed.
		total.setProductionDate_(null);
		total.post();
		// 回写单身
		this.updateNum_Status(tbNo, partCode, status);
	}

	/*
	 * 批号管理只对明细表进行操作，修改明细的生效状态
	 */
	public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
		// 整张单据回写时，先回写单身
		var entityMay = EntityMany.open(this, LotNoDetailEntity.class,
				where -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo));
		// 对单身进行修改状态
		entityMay.updateAll(item -> {
			// Every detail row of this part on the document becomes final when status is positive,
			// and not final when it is zero or negative.
			item.setFinal_(status > 0);
		});
	}

}
