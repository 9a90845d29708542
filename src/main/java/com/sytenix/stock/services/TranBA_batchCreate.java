/*
 * For each row of a source order dataset, looks up the lines of finalized bills of materials for
 * that row's customer and part and merges them into an output dataset keyed by component part
 * code. Only components whose code starts with a given prefix and whose BOM type is blank or MBOM
 * are taken. When the customer has no matching BOM, a BOM whose customer code is blank after
 * trimming is used instead. Each component's required quantity comes from the row's production
 * quantity, the assembly ratio, the loss rate and the fixed loss, and is summed across rows.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public class TranBA_batchCreate extends Handle {

	/**
	 * The caller's session is reused, so getCorpNo and every query here run under the caller's
	 * company.
	 */
	public TranBA_batchCreate(IHandle sha) {
		super();
		this.setSession(sha.getSession());
	}

	/**
	 * Backslashes are doubled and single quotes are doubled so a value can sit inside a
	 * single-quoted SQL literal, for example a'b becomes a''b; null passes through as null.
	 */
	private static String quoteText(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * dataSet must carry CusCode_, PartCode_, TBDate_, TBNo_, It_, OutDate_, CusName_ and
	 * MakeNum_. Output rows are matched on PartCode_ alone, so their header fields come from the
	 * first source row that produced the component, and later rows only add to Num_.
	 */
	public void addBARecord(MysqlQuery dataSet, DataSet dataOut, String code){
		MysqlQuery cdsTmp = new MysqlQuery(this);
		// Rewinds the source so the fetch loop visits every row, whatever the cursor position left
		// by the caller.
		dataSet.first();
		while (dataSet.fetch()){
			String cusCode = dataSet.getString("CusCode_"), partCode = dataSet.getString("PartCode_");
			cdsTmp.clear();
			cdsTmp.add("select h.CorpNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,");
			cdsTmp.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_");
			cdsTmp.add("from %s h", "BOMH");
			cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
			cdsTmp.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
			cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
			cdsTmp.add("where h.CorpNo_='%s' and h.CusCode_='%s' and b.PartCode_='%s'", getCorpNo(), quoteText(cusCode),
					quoteText(partCode));
			// Appending % makes this a prefix match, so code A1 matches A1-001; quoteText leaves %
			// and _ unchanged.
			cdsTmp.add("and h.Final_=1 and l1.PartCode_ like '%s'", quoteText(code + "%"));
			cdsTmp.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
			cdsTmp.open();
			// An empty result means no customer-specific BOM line matched, and control falls to
			// the blank-customer query below.
			if (!cdsTmp.eof()){
				while (cdsTmp.fetch()){
					// When locate succeeds it leaves the cursor on the existing row, so the
					// setValue in the else branch updates that row.
					if (!dataOut.locate("PartCode_", cdsTmp.getString("PartCode_"))){
						dataOut.append();
						dataOut.setValue("TBDate_", dataSet.getFastDate("TBDate_"));
						dataOut.setValue("TBNo_", dataSet.getString("TBNo_"));
						dataOut.setValue("It_", dataSet.getInt("It_"));
						dataOut.setValue("OutDate_", dataSet.getFastDate("OutDate_"));
						dataOut.setValue("CusName_", dataSet.getString("CusName_"));
						dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
						dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
						dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
						dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));
						dataOut.setValue("OriUP_", cdsTmp.getDouble("InUP_"));
						dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
						
						// Worked example: MakeNum_ 100, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05,
						// FixedLoss_ 3 gives 200, then 210, then 213 after rounding to four
						// decimals.
						double num = dataSet.getDouble("MakeNum_") * cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_");
						
							num = num * (1 + cdsTmp.getDouble("LoseRate_"));
						dataOut.setValue("Num_", Utils.roundTo(num + cdsTmp.getDouble("FixedLoss_"), -4));
					}else{
						//num 表示一个序号的生产数量
						double num = dataSet.getDouble("MakeNum_") * cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_");
						
							num = num * (1 + cdsTmp.getDouble("LoseRate_"));
						// Each contribution is rounded on its own before it is added to the
						// running total.
						dataOut.setValue("Num_", dataOut.getDouble("Num_") + Utils.roundTo(num + cdsTmp.getDouble("FixedLoss_"), -4));
					}
				}
			} else {				
				// Same query as above, except that it matches a BOM whose customer code is blank
				// after trimming.
				cdsTmp.clear();
				cdsTmp.add("select h.CorpNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,");
				cdsTmp.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_");
				cdsTmp.add("from %s h", "BOMH");
				cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
				cdsTmp.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
				cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
				cdsTmp.add("where h.CorpNo_='%s' and ltrim(rtrim(h.CusCode_))='' and b.PartCode_='%s'", getCorpNo(),
						quoteText(partCode));
				cdsTmp.add("and h.Final_=1 and l1.PartCode_ like '%s'", quoteText(code + "%"));
				cdsTmp.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
				cdsTmp.open();
				// If this query is also empty, the source row adds nothing to dataOut.
				if (!cdsTmp.eof()){					
					while (cdsTmp.fetch()){
						if (!dataOut.locate("PartCode_", cdsTmp.getString("PartCode_"))){
							dataOut.append();
							dataOut.setValue("TBDate_", dataSet.getFastDate("TBDate_"));
							dataOut.setValue("TBNo_", dataSet.getString("TBNo_"));
							dataOut.setValue("It_", dataSet.getInt("It_"));
							dataOut.setValue("OutDate_", dataSet.getFastDate("OutDate_"));
							dataOut.setValue("CusName_", dataSet.getString("CusName_"));
							dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
							dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
							dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
							dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));
							dataOut.setValue("OriUP_", cdsTmp.getDouble("InUP_"));
							dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
							
							double num = dataSet.getDouble("MakeNum_") * cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_");
							
								num = num * (1 + cdsTmp.getDouble("LoseRate_"));
							dataOut.setValue("Num_", Utils.roundTo(num + cdsTmp.getDouble("FixedLoss_"), -4));
						}else{
							double num = dataSet.getDouble("MakeNum_") * cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_");
							
								num = num * (1 + cdsTmp.getDouble("LoseRate_"));
							dataOut.setValue("Num_", dataOut.getDouble("Num_") + Utils.roundTo(num + cdsTmp.getDouble("FixedLoss_"), -4));
						}
					}
				}
			}
		}
	}	
}
