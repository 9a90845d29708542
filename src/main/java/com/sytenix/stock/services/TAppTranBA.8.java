package com.sytenix.stock.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    @Autowired
    private UserList userList;

    /**
     * 获取派工单打印报表内容
     *
     * @return 是否成功
     */
    public boolean getWPData() throws DataValidateException, ServiceExecuteException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String manageNo = headIn.getString("ManageNo_");
        // Stops when the management number is null or empty.
        DataValidateException.stopRun("", Utils.isEmpty(manageNo));
        // 派工单号
        String tbNos = headIn.getString("WKNos_");
        // Only an exactly empty string is rejected here. A null value would fail at the split
        // below.
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(tbNos));
        // Duplicates and blank entries in the comma list are kept as given. byRange then matches
        // any of them.
        String[] items = tbNos.split(",");
        List<String> tbNo = new ArrayList<>(Arrays.asList(items));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.Desc_,b.Spec_,b.Num_,b.PartCode_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.TB_='%s'", this.getCorpNo(), escapeSqlText(manageNo), TBType.OD.name());
        ds.openReadonly();

        // With no matching sales order, the method ends before any output is written. Only the
        // first row of ds feeds the head and the part code below.
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("管理编号 %s 不存在对应的销售订单"), manageNo));
        }

        dataOut().head().setValue("ManageNo_", manageNo);
        dataOut().head().setValue("Desc_", ds.getString("Desc_"));
        dataOut().head().setValue("Spec_", ds.getString("Spec_"));
        dataOut().head().setValue("Num_", ds.getDouble("Num_"));
        dataOut().head().setValue("PrintUser_", this.userList.getName(this.getUserCode()));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        String partCode = ds.getString("PartCode_");
        cdsTmp.add("select l1.* from %s b", "BOMB");
        cdsTmp.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        // Reads the final BOM of the order's part once, so each work-plan row can look up its own
        // quantity in memory without another query.
        cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), escapeSqlText(partCode));
        // An empty BomType_ is treated the same as MBOM, and every BOM query in this class uses
        // this rule.
        cdsTmp.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        cdsTmp.openReadonly();

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byRange("p.TBNo_", tbNo.toArray(new String[0]));
        f.add("select p.*,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,ps.Stock_ from %s p", "WorkPlan");
        f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.setOrderText("order by p.TBDate_,p.OrdNo_,p.OrdIt_");
        DataSet dataOut = f.openReadonly();

        Map<String, Double> mapMaterial = new HashMap<>();
        Map<String, Double> mapTonerNo = new HashMap<>();

        while (dataOut.fetch()) {
            // 重设数量
            if (cdsTmp.locate("PartCode_", dataOut.getString("PartCode_"))) {
                dataOut.setValue("Num_", cdsTmp.getDouble("AssNum_"));
            }
            setBomL1(ds, dataOut.current());
            // 设置合计用料
            dataOut.setValue("UseMaterial", Utils.formatFloat("#.#", dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 1000));
            // AssNum uses the same product divided by 25000, so 2000 pieces at 12.5 give 1.0. This
            // is the per-row quantity summed into the toner totals.
            dataOut.setValue("AssNum", Utils.formatFloat("#.#", dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 25000));
            dataOut.setValue("It", dataOut.recNo());

            // Totals are keyed by material description. Rows without a material all go under
            // whatever MaterialDesc reads as when unset.
            if (mapMaterial.containsKey(dataOut.getString("MaterialDesc"))) {
                mapMaterial.put(dataOut.getString("MaterialDesc"), mapMaterial.get(dataOut.getString("MaterialDesc")) + dataOut.getDouble("UseMaterial"));
            } else {
                mapMaterial.put(dataOut.getString("MaterialDesc"), dataOut.getDouble("UseMaterial"));
            }

            // 设置合计色粉
            if (!Utils.isEmpty(dataOut.getString("TonerNo"))) {
                if (mapTonerNo.containsKey(dataOut.getString("TonerNo"))) {
                    mapTonerNo.put(dataOut.getString("TonerNo"), mapTonerNo.get(dataOut.getString("TonerNo")) + dataOut.getDouble("AssNum"));
                } else {
                    mapTonerNo.put(dataOut.getString("TonerNo"), dataOut.getDouble("AssNum"));
                }
            }
        }

        // HashMap iteration order is unspecified, so the order of entries in the total strings can
        // differ from run to run.
        StringBuilder materials = new StringBuilder();
        for (String material : mapMaterial.keySet()) {
            materials.append(String.format(Lang.as("%s 合计用料 %s KG"), material, Utils.formatFloat("#.#", mapMaterial.get(material)))).append("；");
        }
        StringBuilder tonerNos = new StringBuilder();
        for (String tonerNo : mapTonerNo.keySet()) {
            tonerNos.append(String.format(Lang.as("%s 合计用量 %s 份"), tonerNo, Utils.formatFloat("#.#", mapTonerNo.get(tonerNo)))).append("；");
        }
        dataOut().head().setValue("TotalMaterial", materials.toString());
        dataOut().head().setValue("TotalTonerNo", tonerNos.toString());

        // Puts the work-plan rows, with the fields added above, into the output body next to the
        // head fields set earlier.
        dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * 查询第一层用料情况，查询原料及色粉
     *
     * @param ds      数据查询
     * @param current 当前行
     */
    private void setBomL1(MysqlQuery ds, DataRow current) {
        String partCode = current.getString("PartCode_");
        // Reuses the caller's query object, so the caller loses its earlier result set.
        ds.clear();
        ds.add("select p.Desc_,l1.AssNum_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='注塑原料'", this.getCorpNo(), escapeSqlText(partCode));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        ds.openReadonly();
        // Only the first matching material row is used. Any further matches are ignored.
        if (!ds.eof()) {
            current.setValue("MaterialDesc", ds.getString("Desc_"));
            current.setValue("MaterialWeight", ds.getDouble("AssNum_"));
        }

        ds.clear();
        ds.add("select p.Desc_,p.Spec_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='色粉编号'", this.getCorpNo(), escapeSqlText(partCode));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        ds.openReadonly();
        if (!ds.eof()) {
            // The toner value is Desc_ and Spec_ joined by a comma, and this string is also the
            // key of the toner totals.
            current.setValue("TonerNo", ds.getString("Desc_") + "," + ds.getString("Spec_"));
        }
    }

    /**
     * 设置生产工单信息
     *
     * @param cdsTranB 领料单身
     * @param partCode 半成品
     * @param ordNo    销售订单
     * @param ordIt    销售订序
     * @param ds       数据查询
     * @param num      齐套数量
     */
    private void setProductInfo(DataSet cdsTranB, String partCode, String ordNo, int ordIt, MysqlQuery ds, double num) throws DataQueryException {
        ds.clear();
        ds.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
        ds.add("inner join %s pi on ob.CorpNo_=pi.CorpNo_ and ob.PartCode_=pi.Code_", "PartInfo");
        ds.add("where l1.CorpNo_='%s' and l1.PartCode_='%s' and (l1.BomType_='' or l1.BomType_='%s')", this.getCorpNo(), escapeSqlText(partCode), "MBOM");
        ds.add("and ob.TBNo_='%s' and ob.It_=%s", escapeSqlText(ordNo), ordIt);
        ds.open();

        // A missing BOM line for the order item is an error, not a zero quantity.
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s 序 %s 对应BOM表不存在材料 %s"), ordNo, ordIt, partCode));
        }
        cdsTranB.setValue("Desc_", ds.getString("Desc_"));
        cdsTranB.setValue("Spec_", ds.getString("Spec_"));
        cdsTranB.setValue("Unit_", ds.getString("Unit_"));
        double assNum = ds.getDouble("AssNum_");
        double baseNum = ds.getDouble("BaseNum_");
        double loseRate = ds.getDouble("LoseRate_");
        // Converts a kit quantity back to a make count: num times BaseNum_, divided by AssNum_,
        // divided by (1 + LoseRate_), then floored. For example, num 105, base 1, ass 1, rate 0.05
        // gives 100. An AssNum_ of zero makes the division yield Infinity or NaN, not an
        // exception.
        double makeNum = Math.floor(num * baseNum / assNum / (1 + loseRate));
        cdsTranB.setValue("Num_", makeNum);
    }

    /**
     * 根据生产料品 获取已领料数量
     *
     * @param partCode 生产料品
     * @return 已领料数量
     */
    private double getTakeNum(String partCode, String tbNo, MysqlQuery dsBA) {
        dsBA.clear();
        dsBA.add("select sum(b.Num_) as Num_ from %s b", "TranC2B");
        // Only final lines of type-BA documents, whose OrdNo_ equals the given number, count as
        // already taken.
        dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
        dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.OrdNo_='%s' and b.Final_=1", this.getCorpNo(), escapeSqlText(partCode), escapeSqlText(tbNo));
        dsBA.openReadonly();
        // The query sums over a join, so it returns one row even when nothing matches. An empty
        // sum comes back as SQL NULL and is read through getDouble.
        return dsBA.getDouble("Num_");
    }

    /**
     * 展开物料
     *
     * @param partCode 半成品
     * @param makeNum  生产数量
     * @param headIn   headIn
     * @param dsBom    数据查询
     * @return 物料数据
     */
    private DataSet expendBom(String partCode, double makeNum, DataRow headIn, MysqlQuery dsBom) {
        dsBom.clear();
        dsBom.add("select pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,pi.CWCode_,pi.InUP_,pi.CostUP_,pi.BoxNum_,");
        dsBom.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_");
        dsBom.add("from %s b", "BOMB");
        dsBom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        dsBom.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        dsBom.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
        dsBom.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), escapeSqlText(partCode));
        dsBom.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        // Each optional filter from the request head narrows the BOM rows, and they are joined
        // with AND. With none set, every final MBOM or untyped line is returned.
        if (headIn.hasValue("ProcCode_"))
            dsBom.add("and l1.ProcCode_='%s'", escapeSqlText(headIn.getString("ProcCode_")));
        if (headIn.hasValue("Class1_"))
            dsBom.add("and pi.Class1_='%s'", escapeSqlText(headIn.getString("Class1_")));
        if (headIn.hasValue("Class2_"))
            dsBom.add("and pi.Class2_='%s'", escapeSqlText(headIn.getString("Class2_")));
        if (headIn.hasValue("Class3_"))
            dsBom.add("and pi.Class3_='%s'", escapeSqlText(headIn.getString("Class3_")));
        if (headIn.hasValue("SearchText_")) {
            String searchText = escapeSqlText(headIn.getString("SearchText_"));
            // The %% pairs survive String.format as literal %, giving a contains match on
            // description, spec or code.
            dsBom.add("and (pi.Desc_ like '%%%s%%' or pi.Spec_ like '%%%s%%' or pi.Code_ like '%%%s%%')", searchText, searchText, searchText);
        }
        dsBom.openReadonly();

        DataSet dataSet = new DataSet();
        while (dsBom.fetch()) {
            // Required quantity is makeNum times AssNum_, divided by BaseNum_, times (1 +
            // LoseRate_), plus FixedLoss_, rounded to 4 decimals. For example, 100 × 2 / 1 × 1.05
            // + 0.5 gives 210.5.
            double num = Utils.roundTo(makeNum * dsBom.getDouble("AssNum_") / dsBom.getDouble("BaseNum_") * (1 + dsBom.getDouble("LoseRate_")) + dsBom.getDouble("FixedLoss_"), -4);
            dataSet.append();
            dataSet.setValue("PartCode_", dsBom.getString("PartCode_"));
            dataSet.setValue("ProcCode_", dsBom.getString("ProcCode_"));
            dataSet.setValue("Desc_", dsBom.getString("Desc_"));
            dataSet.setValue("Spec_", dsBom.getString("Spec_"));
            dataSet.setValue("Unit_", dsBom.getString("Unit_"));
            dataSet.setValue("Remark_", dsBom.getString("Remark_"));
            dataSet.setValue("Num_", num);
            dataSet.setValue("Stock_", dsBom.getDouble("Stock_"));
            dataSet.setValue("CWCode_", dsBom.getString("CWCode_"));
        }
        return dataSet;
    }

    /**
     * 获取订单中的物料编码
     *
     * @param tbNo 订单编号
     * @return 物料编号描述规格串
     */
    private String getProducts(String tbNo) {
        StringBuilder result = new StringBuilder();
        BuildQuery f = new BuildQuery(this);
        // Only the first three order lines are read, so the summary lists at most three products.
        f.setMaximum(3);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
        f.add("from %s b", "OrdB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.openReadonly();
        while (!f.dataSet().eof()) {
            String str = buildDescSpec(f.dataSet());
            result.append(str).append(";");
            f.dataSet().next();
        }
        if (!"".equals(result.toString())) {
            // Utils.copy is 1-based here, so this drops the trailing ";" left by the loop. When no
            // rows are found, the string stays empty.
            result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
        }
        // Caps the summary at 50 characters by keeping the first 47 and adding "...", for 50 in
        // total.
        if (result.length() > 50)
            result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");

        return result.toString();
    }

    private String buildDescSpec(MysqlQuery dataSet) {
        // Spec_ is appended only when it is not empty, so there is no dangling comma.
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        }
        return dataSet.getString("Desc_");
    }

    /**
     * 单据打印时，设置销售订单数据
     *
     * @param dataOut 领料单头
     * @param ordNo   订单编号
     * @param ordIt   订单序号
     */
    private void setProductInfo(DataSet dataOut, String ordNo, String ordIt) throws DataQueryException {

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Desc_,Spec_,Remark_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSqlText(ordNo), escapeSqlText(ordIt));
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单号 %s 订序 %s 不存在！"), ordNo, ordIt));
        }
        dataOut.head().setValue("RemarkB", ds.getString("Remark_"));
        dataOut.head().setValue("DescSpec", ds.getString("Desc_") + "," + ds.getString("Spec_"));
    }

    /**
     * 根据 partCode 取料品中的品类信息
     *
     * @param dataOut  领料单头
     * @param partCode 料品编码
     */
    private void setPartClass(DataSet dataOut, String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class1_,Class2_,Class3_,Desc_,Spec_ from %s ", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), escapeSqlText(partCode));
        ds.open();
        if (!ds.eof()) {
            dataOut.setValue("Class1_", ds.getString("Class1_"));
            dataOut.setValue("Class2_", ds.getString("Class2_"));
            dataOut.setValue("Class3_", ds.getString("Class3_"));
        }
    }

    /**
     * 获取制程名称
     */
    private String getProcName(String procCode) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s ", "BOMProcess");
        ds.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), escapeSqlText(procCode));
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("制程代码 %s 不存在！"), procCode));
        }
        return ds.getString("Name_");
    }

    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        // Doubles backslashes and single quotes so values can sit inside the '...' literals of the
        // SQL text. Backslashes go first, so the quote step cannot be re-escaped. Null passes
        // through unchanged.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
