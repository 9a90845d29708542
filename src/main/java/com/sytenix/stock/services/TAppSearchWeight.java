/*
 * Reports goods weight per customer from final documents with status above -1, of types BC
 * (TranB1H/TranB1B) and BE (TranB2H/TranB2B), with each line joined to PartInfo. Each service
 * method builds one query per document type with the same filters: company, final flag, status, a
 * date range clipped to the account set's initial period, and optional part class values. The
 * summary method merges the two result sets into one row per customer. The detail method appends
 * BE lines after BC lines. Both then fill CusName from a CusInfoEntity batch cache keyed by each
 * row's CusCode_.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;

@Component
@Scope("prototype")
public class TAppSearchWeight extends CustomService {

    /**
     * Returns one row per customer with WeightTotal (sum of quantity times unit weight) and Total
     * (count of matching document lines), added together across BC and BE documents.
     */
    public boolean searchWeight() throws CusNotFindException, ParseException {
        DataRow headIn = this.dataIn().head();
        // Documents dated before this initial period are never reported, whatever range the caller
        // asks for.
        Datetime initDate = new Datetime(AccInitYearMonth.getYearMonth(this)); // 账套初始期
        BuildQuery bcQuery = new BuildQuery(this);
        bcQuery.byField("h.CorpNo_", this.getCorpNo());
        bcQuery.byField("h.Final_", true);
        bcQuery.byField("h.TB_", TBType.BC.name());
        bcQuery.byParam("h.Status_ > -1");
        // Placing the group-by in the order text keeps it after the generated where conditions,
        // which SQL requires.
        bcQuery.setOrderText("group by H.CusCode_");
        // Only TBDate_From is tested for presence, yet TBDate_To is then read too, so callers must
        // send both. With initDate 2023-01-01, a range of 2023-03-01..2023-03-31 is used
        // unchanged. A range of 2022-11-01..2023-02-28 is clipped to 2023-01-01..2023-02-28. A
        // range of 2022-05-01..2022-06-30 matches nothing.
        if (headIn.exists("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                bcQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                        this.dataIn().head().getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                bcQuery.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            } else {
                // Both dates fall before the initial period, so nothing is in range.
                bcQuery.byParam("1=0");
            }
        } else {
            // Without a range, the query covers the initial period through today.
            bcQuery.byBetween("h.TBDate_", initDate, new FastDate());
        }

        // The class filters test PartInfo columns, so they narrow which lines are counted, not
        // which documents. Each non-empty value is combined with AND.
        if (headIn.hasValue("Class1_"))
        {
            bcQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_"))
        {
            bcQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_"))
        {
            bcQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        // ifnull keeps a part without a weight from nulling its line. A customer whose parts all
        // lack weight gets WeightTotal 0 instead of NULL.
        bcQuery.add("select H.CusCode_,sum(b.num_*ifnull(pi.Weight_,0)) as WeightTotal,count(*) as Total");
        bcQuery.add("from %s H ", "TranB1H");
        bcQuery.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_","TranB1B");
        // The inner join drops lines whose part code has no PartInfo row, so such lines are left
        // out of both WeightTotal and Total.
        bcQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_","PartInfo");
        bcQuery.open();
        // The BC rows seed dataOut, and the BE totals below are merged into them.
        this.dataOut().appendDataSet(bcQuery.dataSet());

        // The BE query must keep the same filters as the BC query, or the merged totals would mix
        // different criteria.
        BuildQuery beQuery = new BuildQuery(this);
        beQuery.byField("h.CorpNo_", this.getCorpNo());
        beQuery.byField("h.Final_", true);
        beQuery.byField("h.TB_", TBType.BE.name());
        beQuery.byParam("h.Status_ > -1");
        beQuery.setOrderText("group by H.CusCode_");
        if (headIn.exists("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                beQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                        this.dataIn().head().getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                beQuery.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            } else {
                beQuery.byParam("1=0");
            }
        } else {
            beQuery.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("Class1_"))
        {
            beQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_"))
        {
            beQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_"))
        {
            beQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        beQuery.add("select H.CusCode_,sum(b.num_*ifnull(pi.Weight_,0)) as WeightTotal,count(*) as Total");
        beQuery.add("from %s H ", "TranB2H");
        beQuery.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_","TranB2B");
        beQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_","PartInfo");
        beQuery.open();

        // 合并统计数据
        DataSet dataIn = beQuery.dataSet();
        DataSet dataOut = this.dataOut();

        // The merge matches customers by CusCode_. For example, BC gives C1 weight 10 and total 2,
        // and BE gives C1 weight 5 and total 1, so C1 becomes 15 and 3. A customer found only in
        // BE is appended as is.
        while (dataIn.fetch()) {
            if (dataOut.locate("CusCode_", dataIn.getString("CusCode_"))) {
                dataOut.setValue("WeightTotal", dataOut.getDouble("WeightTotal") +  dataIn.getDouble("WeightTotal"));
                // Total is re-stored as a double, so after a merge the count is no longer an
                // integer type.
                dataOut.setValue("Total", dataOut.getDouble("Total") +  dataIn.getDouble("Total"));
            } else {
                dataOut.append().copyRecord(dataIn.current());
            }
        }

        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The locate and append calls have moved the cursor, so it is reset before every row is
        // visited to fill CusName.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("CusName", cusBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }

        return true;
    }

    /**
     * Returns one row per document line, with no grouping: document type, number and date, item,
     * part details, unit weight, line weight, OutNum_ (the line quantity), SpareNum_ and
     * UpdateDate_.
     */
    public boolean searchWeightDetail() throws CusNotFindException, ParseException {
        DataRow headIn = this.dataIn().head();
        Datetime initDate = new Datetime(AccInitYearMonth.getYearMonth(this)); // 账套初始期
        BuildQuery bcQuery = new BuildQuery(this);
        bcQuery.byField("h.CorpNo_", this.getCorpNo());
        bcQuery.byField("h.Final_", true);
        bcQuery.byField("h.TB_", TBType.BC.name());
        bcQuery.byParam("h.Status_ > -1");
        if (headIn.exists("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                bcQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                        this.dataIn().head().getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                bcQuery.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            } else {
                bcQuery.byParam("1=0");
            }
        } else {
            bcQuery.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("Class1_"))
        {
            bcQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_"))
        {
            bcQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_"))
        {
            bcQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        bcQuery.add("select H.TB_, H.CusCode_, H.TBNo_, H.TBDate_, B.It_,");
        // Unlike the summary, there is no ifnull here, so a part without a weight gives a NULL
        // line WeightTotal.
        bcQuery.add("B.PartCode_, B.Desc_, B.Spec_, pi.Unit_,pi.Weight_,(pi.Weight_*B.Num_) as WeightTotal,");
        bcQuery.add("B.Num_ as OutNum_,B.SpareNum_,h.UpdateDate_");
        bcQuery.add("from %s H ", "TranB1H");
        bcQuery.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_","TranB1B");
        bcQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_","PartInfo");

        bcQuery.open();
        this.dataOut().appendDataSet(bcQuery.dataSet());

        // This repeats the BC filters for BE documents. Both query pairs in this class must change
        // together to stay consistent.
        BuildQuery beQuery = new BuildQuery(this);
        beQuery.byField("h.CorpNo_", this.getCorpNo());
        beQuery.byField("h.Final_", true);
        beQuery.byField("h.TB_", TBType.BE.name());
        beQuery.byParam("h.Status_ > -1");
        if (headIn.exists("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(initDate) >= 0) {
                beQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                        this.dataIn().head().getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(initDate) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(initDate) >= 0) {
                beQuery.byBetween("h.TBDate_", initDate, headIn.getFastDate("TBDate_To"));
            } else {
                beQuery.byParam("1=0");
            }
        } else {
            beQuery.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("Class1_"))
        {
            beQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_"))
        {
            beQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_"))
        {
            beQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        beQuery.add("select H.TB_, H.CusCode_, H.TBNo_, H.TBDate_, B.It_,");
        beQuery.add("B.PartCode_, B.Desc_, B.Spec_, pi.Unit_,pi.Weight_,(pi.Weight_*B.Num_) as WeightTotal,");
        beQuery.add("B.Num_ as OutNum_,B.SpareNum_,h.UpdateDate_");
        beQuery.add("from %s H ", "TranB2H");
        beQuery.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_","TranB2B");
        beQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_","PartInfo");
        beQuery.open();

        // 合并统计数据
        DataSet dataOut = this.dataOut();
        // BE lines are appended after all BC lines rather than merged, so one customer can appear
        // in both blocks and rows are not sorted by customer.
        dataOut.appendDataSet(beQuery.dataSet());

        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        // This is the same customer-name fill as in the summary method, run over the combined BC
        // and BE rows.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("CusName", cusBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }

        return true;
    }
}
