/*
 * Copies part data pushed from an external ERP into the local stock table, and exposes lookups and
 * updates on document tables whose name the caller supplies. synchro walks the input rows and
 * hands each one to SynchroRecord. SynchroRecord checks the row against PartInfo, creates or edits
 * the PartStock row, and calls SaveToTranAEH to log any stock difference before overwriting
 * Stock_. The document methods read Table_ and TBNo_ from the input head, pass the table name
 * through tableName and the values through safeValue before formatting them into SQL, and then
 * either copy matching rows out or edit ManageNo_ or ERPControl_.
 */
package com.sytenix.stock.api.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
@Scope("prototype")
public class TAppSynchroPartStock extends CustomService {
    /**
     * These three flags gate the price and stock blocks in SynchroRecord; when a flag is false,
     * those fields keep their stored values, or stay at zero on a newly created row.
     */
    boolean vStockReadFromERP; //是否同步库存自ERP系统
    boolean vOutUPReadFromERP; //是否同步销售单价自ERP系统
    boolean vInUPReadFromERP; //是否同步采购单价自ERP系统

    //转义SQL字符串常量中的引号与反斜杠
    private static String safeValue(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes so the two replacements do not interfere, e.g.
        // O'B\x becomes O''B\\x.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //表名只允许由字母、数字与下划线组成
    private static String tableName(String value) {
        // Only word characters pass, e.g. Tran_01 is accepted while a name containing a space, dot
        // or semicolon throws; a null name also throws.
        if (value == null || !value.matches("\\w+"))
            throw new IllegalArgumentException(Lang.as("错误的调用方式：表名不正确！"));
        return value;
    }

    /**
     * Processes one input row; an unknown part code becomes an output row carrying Error_, so one
     * bad item does not stop the rest of the batch.
     */
    private void SynchroRecord(DataRow Item) {
        String sql = "select Desc_,Spec_,Unit_,UPControl_,IDCode_ from %s where CorpNo_='%s' and Code_=N'%s'";
        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add(sql, "PartInfo", getCorpNo(), safeValue(Item.getString("PartCode_")));
        cdsPart.open();
        if (cdsPart.eof()) {
            dataOut().append();
            dataOut().setValue("PartCode_", Item.getString("PartCode_"));
            dataOut().setValue("Error_", Lang.as("系统中没有登记此商品编号，无法更新！"));
            return;
        }

        //更新商品资料
        sql = "select * from %s where CorpNo_='%s' and Code_='%s'";
        MysqlQuery cdsStock = new MysqlQuery(this);
        cdsStock.add(sql, "PartStock", getCorpNo(), safeValue(Item.getString("PartCode_")));
        cdsStock.open();
        if (cdsStock.eof()) {
            cdsStock.append();
            cdsStock.setValue("CorpNo_", getCorpNo());
            cdsStock.setValue("Code_", Item.getString("PartCode_"));
            // Only UPControl_ is taken over from the matching PartInfo row when the stock row is
            // first created.
            cdsStock.copyRecord(cdsPart.current(), new String[]{"UPControl_"});

            //初始化数据
            /* 近期进货成本 */
            cdsStock.setValue("InUP_", 0.0);
            /* 销售单价一 */
            cdsStock.setValue("OutUP_", 0.0);
            /* 销售单价二 */
            cdsStock.setValue("OutUP2_", 0.0);
            /* 标准加工成本 */
            cdsStock.setValue("ListUP_", 0.0);
            /* 重订警询量 */
            cdsStock.setValue("WarnNum_", 0.0);
            // All quantities start at zero, so the stock comparison below treats a new row as
            // holding nothing.
            cdsStock.setValue("InitStock_", 0.0);
            cdsStock.setValue("Surplus_", 0.0);
            cdsStock.setValue("Stock_", 0.0);
            cdsStock.setValue("PurNum_", 0.0);
            cdsStock.setValue("OrdNum_", 0.0);
            cdsStock.setValue("AppUser_", getUserCode());
            cdsStock.setValue("AppDate_", new Datetime());
            cdsStock.setValue("UpdateUser_", getUserCode());
            cdsStock.setValue("UpdateDate_", new Datetime());
            cdsStock.setValue("UpdateKey_", Utils.newGuid());
        } else
            //修改资料
            cdsStock.edit();

        if (vOutUPReadFromERP) { //同步销售单价
            cdsStock.setValue("OutUP_", Item.getDouble("SalesUPA_"));
            cdsStock.setValue("OutUP2_", Item.getDouble("SalesUPB_"));
            cdsStock.setValue("ListUP_", Item.getDouble("SalesUPC_"));
        }
        if (vInUPReadFromERP) //同步采购单价
            cdsStock.setValue("InUP_", Item.getDouble("Price_"));

        if (vStockReadFromERP) { //同步库存资料
            cdsStock.setValue("WarnNum_", Item.getDouble("SafeStock_"));
            // The stock difference is logged before Stock_ is overwritten, because the delta is
            // computed from the old value; e.g. stored 10 and incoming 7 logs -3, and a new row
            // with incoming 5 logs 5.
            if (cdsStock.getDouble("Stock_") != Item.getDouble("CurStock_")) {
                SaveToTranAEH(Item.getString("PartCode_"), cdsPart.getString("Desc_"), cdsPart.getString("Spec_"), cdsPart.getString("Unit_"), Item.getDouble("CurStock_") - cdsStock.getDouble("Stock_"));
                cdsStock.setValue("Stock_", Item.getDouble("CurStock_"));
            }
        }
        cdsStock.post();
    }

    public boolean GetVinePartNum() {
        // Exactly one output row is produced, and the count falls back to 0 when the query returns
        // no row.
        dataOut().fields().add("VinePartNum_");
        String SQL = "select count(Code_) as VinePartNum_ from %s where CorpNo_=N'%s'";

        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add(SQL, "PartStock", getCorpNo());
        cdsPart.open();

        dataOut().append();
        if (!cdsPart.eof())
            dataOut().setValue("VinePartNum_", cdsPart.getInt("VinePartNum_"));
        else
            dataOut().setValue("VinePartNum_", 0);
        return true;
    }

    //保存商品异动信息
    private void SaveToTranAEH(String APartCode, String ADesc, String ASpec, String AUnit, double AENum) {
        BuildQuery f = new BuildQuery(this);
        // A maximum of zero rows keeps the open from loading existing records; the dataset is used
        // only to append the new row.
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s", "TranHAE");
        f.open();

        f.dataSet().append();
        f.dataSet().setValue("CorpNo_", getCorpNo());
        f.dataSet().setValue("Type_", 2);
        /* 单据日期   */
        f.dataSet().setValue("TBDate_", new FastDate());
        /* 商品代码   */
        f.dataSet().setValue("PartCode_", APartCode);
        /* 品名规格   */
        f.dataSet().setValue("Desc_", ADesc);
        f.dataSet().setValue("Spec_", ASpec);
        /* 计量单位   */
        f.dataSet().setValue("Unit_", AUnit);
        /* 库存异动数量 */
        f.dataSet().setValue("Num_", AENum);
        /* 校对前库存 */
        f.dataSet().setValue("OldStock_", 0.0);
        f.dataSet().setValue("SalesCode_", getSession().getUserName());
        f.dataSet().setValue("Final_", true);
        f.dataSet().setValue("UpdateUser_", getUserCode());
        f.dataSet().setValue("UpdateDate_", new Datetime());
        f.dataSet().setValue("AppUser_", getUserCode());
        f.dataSet().setValue("AppDate_", new Datetime());
        f.dataSet().setValue("UpdateKey_", Utils.newGuid());
        f.dataSet().post();
    }

    //ERP中商品更新到本系统中，含库存与采购/销售单价
    public boolean synchro() {
        // These output fields are declared up front so that error rows added by SynchroRecord have
        // columns to fill.
        for (String code : Arrays.asList("PartCode_", "Error_"))
            dataOut().fields().add(code);

        // The row cursor is reset to the first row, so every input row is processed even if the
        // cursor was moved earlier.
        dataIn().first();
        while (!dataIn().eof()) {
            //单个记录更新
            SynchroRecord(dataIn().current());
            dataIn().next();
        }
        return true;
    }


    //获取一张单据
    public boolean SynchroTBNo() throws TBNoNotFindException {
        boolean Result = false;
        String TableName = dataIn().head().getString("Table_");
        String TBNo = dataIn().head().getString("TBNo_");
        String sql = "select * from %s where CorpNo_='%s' and TBNo_=N'%s' order by TBNo_";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.clear();
        cdsTmp.add(sql, tableName(TableName), getCorpNo(), safeValue(TBNo));
        cdsTmp.open();
        if (cdsTmp.eof())
            throw new TBNoNotFindException(TBNo);

        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    //获取单据 未同步的
    public boolean AllReadFromERP() {
        String TableName = dataIn().head().getString("Table_");
        if ("".equals(TableName))
            return this.fail(Lang.as("错误的调用方式：表名不允许为空"));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Only the presence of these keys matters, not their values; each check runs
        // independently, so more than one filter can be added.
        if (dataIn().head().exists("ERPControl_Read"))
            f.byParam("ERPControl_ in (3,4)");
        if (dataIn().head().exists("ERPControl_Write"))
            f.byParam("ERPControl_ in (1,2)");
        if (dataIn().head().exists("ERPControl_Check"))
            f.byParam("ERPControl_ in (2,3,4,5)");
        f.add("select * from %s ", tableName(TableName));
        f.setOrderText("order by TBNo_");
        MysqlQuery cdsTmp = f.open();
        // An empty result is reported through fail, which returns false to the caller instead of
        // throwing.
        if (cdsTmp.eof())
            return fail(Lang.as("不存在需要同步的单据，请确认！"));
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Only rows with ERPControl_ above 1 qualify, and only the first match is copied into the
     * output head.
     */
    public boolean SynchroTB() {
        String TableName = dataIn().head().getString("Table_");
        String TBNo = dataIn().head().getString("TBNo_");

        String sql = "select * from %s where CorpNo_='%s' and TBNo_='%s' and ERPControl_>1 order by TBNo_";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(sql, tableName(TableName), getCorpNo(), safeValue(TBNo));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return fail(Lang.as("没有找到同步单号，请确认！"));
        }
        dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * An empty TBNo_ and a missing document both throw WorkingException; on success, all matching
     * rows are appended to the output.
     */
    public boolean CheckTranDetail() throws WorkingException {
        boolean Result = false;
        String TableName = dataIn().head().getString("Table_");
        String TBNo = dataIn().head().getString("TBNo_");

        if ("".equals(TBNo))
            throw new WorkingException(Lang.as("单号不允许为空，请确认！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", tableName(TableName), getCorpNo(), safeValue(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            Result = true;
            return Result;
        }
        throw new WorkingException(Lang.as("传入的单号不存在，请确认!"));
    }

    /**
     * All three inputs must be non-empty; only the current row of the query, the first match, gets
     * the ERP document number in ManageNo_.
     */
    public boolean Update_ManageNo() throws WorkingException {
        boolean Result = false;
        String TableName = dataIn().head().getString("Table_");
        String TBNo = dataIn().head().getString("TBNo_");
        String ERPTBNo = dataIn().head().getString("ERPTBNo_");

        if ("".equals(TableName))
            throw new WorkingException(Lang.as("错误的调用方式：表名不允许为空！"));

        if ("".equals(TBNo))
            throw new WorkingException(Lang.as("传入的单号不允许为空，请确认！"));

        if ("".equals(ERPTBNo))
            throw new WorkingException(Lang.as("传入的ERP单号不运行为空，请确认！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", tableName(TableName), getCorpNo(), safeValue(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            cdsTmp.setValue("ManageNo_", ERPTBNo);
            cdsTmp.post();
            Result = true;
            return Result;
        }
        throw new WorkingException(Lang.as("传入的单号不存在，请确认！"));
    }

    /**
     * Writes the head's ERPControl_ value onto the first matching row; ERPControl_ itself is not
     * checked for emptiness, unlike the table name and document number.
     */
    public boolean Update_ERPControl() throws WorkingException {
        boolean Result = false;
        String TableName = dataIn().head().getString("Table_");
        String TBNo = dataIn().head().getString("TBNo_");
        Integer ERPControl = dataIn().head().getInt("ERPControl_");

        if ("".equals(TableName))
            throw new WorkingException(Lang.as("错误的调用方式：表名不允许为空！"));

        if ("".equals(TBNo))
            throw new WorkingException(Lang.as("错误的调用方式：单号不允许为空！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", tableName(TableName), getCorpNo(), safeValue(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            cdsTmp.setValue("ERPControl_", ERPControl);
            cdsTmp.post();
            Result = true;
            return Result;
        }
        throw new WorkingException(Lang.as("传入的单号不存在，请确认！"));
    }
}
