/*
 * Serves safe-stock maintenance and lookups over the part master (PartInfo), the monthly
 * per-warehouse StockNum rows, the product-wide PartStock totals and the t_safestock_compute cycle
 * table. Read methods build a BuildQuery from head fields, optionally limit parts to the user's
 * UserAccredit prefixes, and append the rows to dataOut or return a DataSet with state 1. Write
 * methods set warehouse bounds through UpdateSafeNum, keep part_cus/part_sup mapping rows in step
 * with a remote call to the other corp, and upsert cycle settings. AutoSafestockCompute turns 90
 * days of document quantities into bounds in t_safestock_compute and this month's StockNum, then
 * partStock rolls those up into PartStock within the same transaction.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;

import com.sytenix.stock.entity.SafestockComputeEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.UpdateSafeNum;
import site.diteng.trade.api.ApiPartInfo;

/**
 * Prototype scope gives each lookup of this service a fresh instance, which the per-call
 * dataIn()/dataOut() state used by every method relies on.
 */
@WebService(describe = "储位库存总表管理")
@Scope("prototype")
public class TAppStockCWT extends CustomService {

    /**
     * Resolves stored user codes into display names for the UpdateName and AppName columns added
     * by Download, DownloadHints and autoCountStockDownload.
     */
    @Autowired
    private UserList userList;

    public boolean Download() {
        // The current year-month is placed in the StockNum join so each part is matched only to
        // this month's stock record.
        String ym = new Datetime().getYearMonth();

        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1"); // 排除型号
        // Brand is tested with exists while the class filters use hasValue, so the two tests
        // differ for a key that is present but empty.
        if (headIn.exists("BrandText_")) {
            f.byField("pi.Brand_", headIn.getString("BrandText_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}, headIn.getString("SearchText_"));
        }
        // The null alternative keeps parts that have no StockNum row this month, so the list shows
        // the chosen warehouse's rows alongside unstocked parts.
        if (headIn.exists("CWCode_")) {
            f.byParam(String.format("(st.CWCode_=N'%s' or st.CWCode_ is null)", escapeSql(headIn.getString("CWCode_"))));
        }
        // Values 1 to 4 pick lower or upper bound, ascending or descending, with UpdateDate_
        // breaking ties; any other number orders by UpdateDate_ alone, and an absent Index_ leaves
        // the builder's default order.
        if (headIn.exists("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by st.SafeStock_, st.UpdateDate_ "); // 下限升序
                    break;
                case 2:
                    f.setOrderText("order by st.SafeStock_ desc, st.UpdateDate_ "); // 下限降序
                    break;
                case 3:
                    f.setOrderText("order by st.UpSafeStock_, st.UpdateDate_ "); // 上限升序
                    break;
                case 4:
                    f.setOrderText("order by st.UpSafeStock_ desc, st.UpdateDate_ "); // 上限降序
                    break;
                default:
                    f.setOrderText("order by st.UpdateDate_ ");
                    break;
            }
        }
        // With accreditation on, a part stays only if the user owns a UserAccredit row whose
        // ObjCode_ is a prefix of the part's ObjType_; for example ObjCode_ 01 admits ObjType_
        // 0102 but not 0201.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                    + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select st.CorpNo_,st.SafeStock_,st.UpSafeStock_,");
        f.add("pi.Code_ as PartCode_,st.CWCode_,st.Stock_,st.UpdateUser_,st.UpdateDate_,");
        f.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_ ");
        f.add("from %s pi ", "PartInfo");
        // Corp, part and month sit in the ON clause rather than in WHERE, so parts lacking a
        // matching stock row still come back with null stock columns instead of being dropped.
        f.add("left join %s st on st.CorpNo_=N'%s' ", "StockNum", this.getCorpNo());
        f.add("and st.PartCode_=pi.Code_ and st.YM_=%s", ym);
        MysqlQuery ds = f.open();
        // Adds an UpdateName column to every row by resolving UpdateUser_; rows from the left join
        // without a stock record pass an empty user code.
        while (ds.fetch()) {
            String updaeUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updaeUser));
        }
        this.dataOut().appendDataSet(ds);
        return true;
    }


    /**
     * Looks up the other corp's number from CusCode, reading it as a supplier when IsCus_ is true
     * and as a customer otherwise, then returns that corp's PartInfo row for CusPart; a missing
     * part yields an empty result, while lookup failures propagate as the declared exceptions.
     */
    public boolean Download_PartInfo() throws CusNotFindException, SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String CusCode = headIn.getString("CusCode");
        String VineCorp;
        if (headIn.getBoolean("IsCus_")) {
            VineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), CusCode);
        } else {
            VineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        }

        String CusPart = headIn.getString("CusPart");
        cdsTmp.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_" +
                " from %s pi where pi.CorpNo_=N'%s' and pi.Code_=N'%s'", "PartInfo", escapeSql(VineCorp), escapeSql(CusPart));
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean getCWCodeStock() {
        DataRow headIn = this.dataIn().head();
        String WHCode = headIn.getString("WHCode_");
        String PartCode = headIn.getString("PartCode_");
        // The corp option decides whether CurStock_ reports available quantity or physical stock
        // for the part in the given warehouse; both come back in the output head.
        if (AvailableStockOption.isOn(this)) {
            this.dataOut().head().setValue("CurStock_", GetStockDetail.getAvaiNum(this, PartCode, WHCode));
        } else {
            this.dataOut().head().setValue("CurStock_", GetStockDetail.getStockNum(this, PartCode, WHCode));
        }
        return true;
    }

    /**
     * Plain part search without any stock join or Used_/Classify_ condition; each filter is
     * applied only when its key exists, and it returns true whatever the row count.
     */
    public boolean Search() {
        DataRow headIn = this.dataIn().head();
        boolean Result = false;

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        if (headIn.exists("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.exists("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.exists("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.exists("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_","pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"},headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_ ");
        f.add("from %s pi", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    public boolean Search2() {
        DataRow headIn = this.dataIn().head();
        String CWCode = headIn.getString("CWCode_");
        // Only the empty string is rejected; CWCode_ limits the query to that warehouse's stock
        // for the current month.
        if ("".equals(CWCode)) {
            return this.fail(Lang.as("源头存储仓别不允许为空！"));
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        // The month and warehouse conditions act on the inner-joined StockNum rows, so only parts
        // with a current-month record in this warehouse qualify.
        f.byField("ps.YM_", new Datetime().getYearMonth());
        f.byField("ps.CWCode_", CWCode);
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(p.ObjType_,length(ObjCode_))=ObjCode_)", new Object[]{"UserAccredit", this.getCorpNo(), this.getUserCode()}));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Num_ repeats Stock_ so each returned row starts with its full stock as the proposed
        // quantity, and OriUP_ carries the part's InUP_ price.
        f.add("select p.Code_ as PartCode_,p.InUP_ as OriUP_,p.Desc_,p.Spec_,p.Unit_,ps.Stock_,ps.Stock_ as Num_");
        f.add("from %s p ", new Object[]{"PartInfo"});
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.PartCode_", "StockNum");
        MysqlQuery cdsTmp = f.open();
        // An empty result is reported as a failure naming the warehouse rather than as success
        // with no rows.
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            return true;
        } else {
            return this.fail(String.format(Lang.as("源头存储仓别 %s 没有库存，请检查！"), CWCode));
        }
    }

    public boolean UpdateNum_SafeCWT() throws DataValidateException {
        // Applies one head warehouse to every body row, each giving a part and its lower and upper
        // bounds, and commits only after all rows passed; a throw leaves the transaction
        // uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            String cwCode = this.dataIn().head().getString("CWCode_");
            dataIn.first();

            // 修改库存总表的上下限
            UpdateSafeNum obj = new UpdateSafeNum();
            obj.init(this);
            while (dataIn.fetch()) {
                // 修改数据
                String partCode = dataIn.getString("PartCode_");
                double safeStock = dataIn.getDouble("SafeStock_");
                double upSafeStock = dataIn.getDouble("UpSafeStock_");
                // Equal bounds pass, so lower 10 with upper 10 is accepted while lower 10 with
                // upper 5 stops the whole batch with the part and warehouse named.
                if (upSafeStock < safeStock)
                    throw new DataValidateException(String.format(Lang.as("商品 %s，仓别 %s，安全库存上限必须大于等于安全库存下限！"), partCode, cwCode));
                // One UpdateSafeNum instance is reused for all rows, so the part code has to be
                // reset on it before each update call.
                obj.setPartCode(partCode);
                obj.update(cwCode, safeStock, upSafeStock);
            }

            // 提交事务
            tx.commit();
            return true;
        }
    }

    public boolean ResetStockCWT() {
        return true;
    }

    /**
     * Makes a value fit inside single-quoted SQL text by doubling backslashes and single quotes;
     * for example a'b\c becomes a''b\\c, and null stays null so the format call renders it as the
     * word null.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 删除商品和客户的对照关系
    public boolean DeletePartCodeCompare() throws SupNotFindException, DataValidateException {
        // Rejects an empty customer part, upstream part or supplier code, resolves the supplier's
        // corp number, removes the mapping remotely and locally, then commits; only the empty
        // string is rejected by these checks.
        try (Transaction tx = new Transaction(this)) {
            // 服务返回值
            boolean Result = false;
            // 读取数据
            DataRow headIn = this.dataIn().head();
            String cusPart = headIn.getString("CusPart_");
            if ("".equals(cusPart)) {
                throw new DataValidateException(Lang.as("错误的调用方式：商品料号不允许为空！"));
            }
            String partCode = headIn.getString("PartCode_");
            if ("".equals(partCode)) {
                throw new DataValidateException(Lang.as("错误的调用方式：上游商品料号不允许为空！"));
            }
            String supCode = headIn.getString("SupCode_");
            if ("".equals(supCode)) {
                throw new DataValidateException(Lang.as("错误的调用方式：供应商代码不允许为空！"));
            }
            String vineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
            deletePartCus_Sup(vineCorp, partCode, cusPart);
            Result = true;

            if (Result) {
                tx.commit();
            }
            return Result;
        }
    }

        private void deletePartCus_Sup(String vineCorp, String partCode, String cusPart) throws DataValidateException {
        // The upstream corp deletes its part_cus mapping first; if it reports failure the
        // exception is thrown before the local part_sup row is touched.
        ServiceSign svr = PdmServices.ApiCusPart.deletePart_Cus.callRemote(
                new RemoteToken(this, vineCorp),
                DataRow.of("SupCorpNo_", vineCorp,
                        "CusCorpNo_", this.getCorpNo(),
                        "PartCode_", partCode,
                        "CusPart_", cusPart));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        // Locally the roles swap: part_sup.PartCode_ holds our part (cusPart) and SupPart_ holds
        // the upstream code (partCode); only the current row after open, the first match, is
        // deleted.
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s ", new Object[]{"part_sup"});
        dsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' ", new Object[]{this.getCorpNo(), escapeSql(vineCorp)});
        dsSup.add("and PartCode_='%s' and SupPart_='%s' ", new Object[]{escapeSql(cusPart), escapeSql(partCode)});
        dsSup.open();
        if (!dsSup.eof()) {
            dsSup.delete();
        }
    }

    // 修改商品和客户的对照关系
    public boolean ModifyPartCodeCompare() throws SupNotFindException, DataValidateException {
        // The CorpNo head value is a supplier code of ours, resolved to that supplier's corp
        // number; our part must exist and both our part and the upstream part must not be
        // Classify_ 1 before the mapping is written.
        try (Transaction tx = new Transaction(this)) {
            // 读取数据
            DataRow headIn = this.dataIn().head();
            String corpNo = headIn.getString("CorpNo");
            String vineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), corpNo);
            String partCode = headIn.getString("PartCode");
            String cusPart = headIn.getString("CusPart");
            String cusCode = TAppCusShareBrand.GetMyCusCode(this, vineCorp);

            MysqlQuery cdsPart = new MysqlQuery(this);
            cdsPart.add("select Brand_,Classify_ from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", this.getCorpNo(), escapeSql(cusPart));
            cdsPart.open();
            if (cdsPart.eof()) {
                throw new DataValidateException(Lang.as("商品品牌不存在，请确认！"));
            }
            if (cdsPart.getInt("Classify_") == 1)
                throw new DataValidateException(String.format(Lang.as("商品编号 %s 为型号商品，不允许设置对照关系"), cusPart));

            // 从上游读取商品资料
            DataSet cdsTmp = ErpServer.target(ApiPartInfo.class, vineCorp).openSinglePart(this, DataRow.of("PartCode_", partCode));
            if (cdsTmp.isFail()) {
                throw new DataValidateException(cdsTmp.message());
            }
            if (cdsTmp.eof()) {
                throw new DataValidateException(Lang.as("商品品牌不存在，请确认！"));
            }

            if (cdsTmp.getInt("Classify_") == 1)
                throw new DataValidateException(String.format(Lang.as("上游料号 %s 为型号商品，不允许设置对照关系"), partCode));

            // 更新本地库表，包括客户资料及供应商资料
            modifyPartCus_Sup2(vineCorp, cusCode, partCode, cusPart, corpNo);

            tx.commit();
            return true;
        }
    }

    /**
     * 通过上游服务同步对照关系，再更新本地 part_sup 表
     */
    private void modifyPartCus_Sup2(String vineCorp, String cusCode, String partCode, String cusPart, String supCode) throws DataValidateException {
        // Sends our customer code, corp number and both part codes to the upstream corp, then
        // upserts our part_sup row keyed by supplier and our part code; a remote failure throws
        // before any local write.
        DataRow headIn = new DataRow();
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("CusCorpNo_", this.getCorpNo());
        headIn.setValue("PartCode_", partCode);
        headIn.setValue("CusPartCode_", cusPart);

        ServiceSign svr = PdmServices.ApiCusPart.appendPart_CusBySync.callRemote(new RemoteToken(this, vineCorp), headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        // 修改本地库
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s ", new Object[]{"part_sup"});
        dsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' and SupCode_='%s' ", new Object[]{this.getCorpNo(), escapeSql(vineCorp), escapeSql(supCode)});
        dsSup.add("and PartCode_='%s' ", new Object[]{escapeSql(cusPart)});
        dsSup.open();
        if (!dsSup.eof()) {
            dsSup.edit();
        } else {
            dsSup.append();
            dsSup.setValue("CorpNo_", this.getCorpNo());
            dsSup.setValue("SupCode_", supCode);
            dsSup.setValue("SupCorpNo_", vineCorp);
            dsSup.setValue("PartCode_", cusPart);
        }
        // SupPart_ and the update and app stamps are written on both paths, so editing an existing
        // row moves it to the new upstream code and overwrites AppUser_ and AppDate_.
        dsSup.setValue("SupPart_", partCode);
        dsSup.setValue("UpdateUser_", this.getUserCode());
        dsSup.setValue("UpdateDate_", new Datetime());
        dsSup.setValue("AppUser_", this.getUserCode());
        dsSup.setValue("AppDate_", new Datetime());
        dsSup.post();
    }

    /**
     * Differs from ModifyPartCodeCompare: both model-part checks read PartInfo locally, including
     * the upstream corp's rows, they return fail instead of throwing, and no remote call is made
     * before writing part_cus and part_sup.
     */
    public boolean ModifyCusPartCompare() throws SupNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // 读取数据
            DataRow headIn = this.dataIn().head();
            String corpNo = headIn.getString("CorpNo");
            String vineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), corpNo);
            String partCode = headIn.getString("PartCode");
            String cusPart = headIn.getString("CusPart");
            String cusCode = TAppCusShareBrand.GetMyCusCode(this, vineCorp);

            MysqlQuery dsPrior = new MysqlQuery(this);
            dsPrior.add("select * from %s ", "PartInfo");
            dsPrior.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", escapeSql(vineCorp), escapeSql(partCode));
            dsPrior.open();
            if (!dsPrior.eof()) {
                // Returning fail here leaves the transaction uncommitted, so nothing of this call
                // is written.
                return this.fail(String.format(Lang.as("上游料号 %s 为型号商品，不允许设置对照关系"), partCode));
            }

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "PartInfo");
            ds.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", this.getCorpNo(), escapeSql(cusPart));
            ds.open();
            if (!ds.eof()) {
                return this.fail(String.format(Lang.as("商品料号 %s 为型号商品，不允许设置对照关系"), cusPart));
            }
            modifyPartCus_Sup1(vineCorp, cusCode, partCode, cusPart, corpNo);
            tx.commit();
            return true;
        }
    }

    /**
     * Writes both sides locally: a part_cus row owned by the upstream corp mapping its part to our
     * code, and our part_sup row mapping back.
     */
    private void modifyPartCus_Sup1(String vineCorp, String cusCode, String partCode, String cusPart, String supCode) {
        // 修改本地库
        MysqlQuery dsCus = new MysqlQuery(this);
        dsCus.add("select * from %s ", "part_cus");
        dsCus.add("where CorpNo_='%s' and CusCode_='%s' and CusCorpNo_='%s'", escapeSql(vineCorp), escapeSql(cusCode), this.getCorpNo());
        dsCus.add("and PartCode_='%s' ", escapeSql(partCode));
        dsCus.open();
        if (!dsCus.eof()) {
            dsCus.edit();
        } else {
            dsCus.append();
            dsCus.setValue("CorpNo_", vineCorp);
            dsCus.setValue("CusCode_", cusCode);
            dsCus.setValue("CusCorpNo_", this.getCorpNo());
            dsCus.setValue("PartCode_", partCode);
        }
        dsCus.setValue("CusPart_", cusPart);
        dsCus.setValue("UpdateUser_", this.getUserCode());
        dsCus.setValue("UpdateDate_", new Datetime());
        dsCus.setValue("AppUser_", this.getUserCode());
        dsCus.setValue("AppDate_", new Datetime());
        dsCus.post();

        // This part_sup row is keyed by the upstream SupPart_, whereas modifyPartCus_Sup2 keys by
        // our PartCode_, so here re-mapping one upstream part replaces our part on the same row.
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s ", "part_sup");
        dsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' and SupCode_='%s' ", this.getCorpNo(), escapeSql(vineCorp), escapeSql(supCode));
        dsSup.add("and SupPart_='%s' ", escapeSql(partCode));
        dsSup.open();
        if (!dsSup.eof()) {
            dsSup.edit();
        } else {
            dsSup.append();
            dsSup.setValue("CorpNo_", this.getCorpNo());
            dsSup.setValue("SupCode_", supCode);
            dsSup.setValue("SupCorpNo_", vineCorp);
            dsSup.setValue("SupPart_", partCode);
        }
        dsSup.setValue("PartCode_", cusPart);
        dsSup.setValue("UpdateUser_", this.getUserCode());
        dsSup.setValue("UpdateDate_", new Datetime());
        dsSup.setValue("AppUser_", this.getUserCode());
        dsSup.setValue("AppDate_", new Datetime());
        dsSup.post();
    }

    /**
     * 采购助手-安全库存下载
     */
    public boolean DownloadHints() throws DataValidateException {
        // Builds the purchasing hint list from product-wide PartStock rows, attaching a suggested
        // quantity from GetMrpNum and the supplier's short name to each row.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Keeps only parts whose available stock is under a nonzero WarnNum_ or over a nonzero
        // MaxStock_; a zero bound disables that side, so WarnNum_ 10 with AvaiStock_ 4 is kept but
        // WarnNum_ 0 never triggers.
        f.byParam("pi.Used_<2 and pi.UPControl_>=0 and ((ps.WarnNum_<>0 and ps.AvaiStock_<ps.WarnNum_) or (ps.MaxStock_<>0 and ps.AvaiStock_>ps.MaxStock_))");
        if (headIn.hasValue("BrandText_")) {
            f.byField("pi.Brand_", headIn.getString("BrandText_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("pi.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // A SearchText_ that parses into codes becomes an exact code range; otherwise it falls
            // back to the fuzzy match across the listed columns.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                // 采购明细铺货跳转高级查询时使用
                f.byRange("pi.Code_", items.toArray(new String[]{}));
            } else {
                f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_"//
                        , "pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}//
                        , headIn.getString("SearchText_"));
            }
        }
        // PartStock holds bounds that partStock sums over all warehouses, so a warehouse filter
        // has no matching column and the request is refused.
        if (headIn.hasValue("CWCode_")) {
            throw new DataValidateException(Lang.as("为保障准确性，安全库存预警不再支持按分仓查询！"));
        }
        if (headIn.hasValue("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by ps.WarnNum_, ps.UpdateDate_ ");
                    break;
                case 2:
                    f.setOrderText("order by ps.WarnNum_ desc, ps.UpdateDate_ ");
                    break;
                case 3:
                    f.setOrderText("order by ps.MaxStock_, ps.UpdateDate_ ");
                    break;
                case 4:
                    f.setOrderText("order by ps.MaxStock_ desc, ps.UpdateDate_ ");
                    break;
                default:
                    f.setOrderText("order by ps.UpdateDate_ ");
                    break;
            }
        }

        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                    + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select ps.WarnNum_,ps.MaxStock_,pi.BoxNum_,");
        f.add("pi.Code_ as PartCode_,ps.Stock_,ps.UpdateUser_,ps.UpdateDate_,ps.AvaiStock_,");
        f.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,pi.SupCode_,");
        f.add("ps.PurNum_,ps.MakeNum_,ps.OrdNum_,ps.PlanNum_ ");
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ ", "PartStock");
        // Replaces the MaxRecord_ limit set above so the query returns every candidate; the loop
        // below applies MaxRecord_ after the daNum filter, counting only rows that pass it.
        f.setMaximum(-1);
        MysqlQuery cdsTmp = f.open();

        GetMrpNum mrp = new GetMrpNum(this);
        DataSet dataOut = this.dataOut();
        int i = 1;
        cdsTmp.first();
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (cdsTmp.fetch()) {
            // The suggested quantity comes from GetMrpNum for the current row, not from getAdvNum
            // in this class.
            double advNum = mrp.getReqNum(cdsTmp.current());
            // With daNum given, rows whose suggestion is at or below it are skipped without
            // advancing the counter; daNum 0 keeps only positive suggestions.
            if (headIn.hasValue("daNum")) {
                if (advNum <= headIn.getDouble("daNum")) {
                    continue;
                }
            }
            // i counts appended rows, so the loop stops once MaxRecord_ rows have been output even
            // if more candidates remain.
            if (i <= headIn.getInt("MaxRecord_")) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current(), new String[]{});
                // SafeStock_ and UpSafeStock_ repeat WarnNum_ and MaxStock_ under the column names
                // Download uses.
                dataOut.setValue("SafeStock_", cdsTmp.getDouble("WarnNum_"));
                dataOut.setValue("UpSafeStock_", cdsTmp.getDouble("MaxStock_"));
                String updateUser = cdsTmp.getString("UpdateUser_");
                dataOut.setValue("UpdateName", userList.getName(updateUser));
                dataOut.setValue("AdvNum", advNum);
                // SupName_ is set only when the cached supplier exists; otherwise the column is
                // left unset for that row.
                supBatch.get(cdsTmp.getString("SupCode_")).ifPresent(item -> {
                    dataOut.setValue("SupName_", item.getShortName_());
                });
                i++;
            } else {
                break;
            }
        }
        return true;
    }


    // 查询指定料号与仓别下未完成生产的订单明细
    public boolean makingNumDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // stopRun throws when its condition is true; these exists checks test only key presence,
        // so an empty part or warehouse value still runs the query.
        DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), !headIn.exists("PartCode_"));
        DataValidateException.stopRun(Lang.as("商品库别不允许为空！"), !headIn.exists("CWCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        // MakeNum_ and InNum_ are both returned so callers can see planned against received
        // quantity per order line.
        ds.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,MakeNum_,InNum_");
        ds.add("from %s ", "OrdB");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), escapeSql(headIn.getString("PartCode_")));
        ds.add("and Final_=1 and MKFinish_=0 and CWCode_='%s'", escapeSql(headIn.getString("CWCode_")));
        ds.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }


    // 取得建议购买数
    protected double getAdvNum(DataSet ds) {
        // 最高安全库存
        double maxSafeStock = ds.getDouble("UpSafeStock_");
        // 最低安全库存
        double minSafeStock = ds.getDouble("SafeStock_");
        // 有效库存
        double avaiStock = ds.getDouble("AvaiStock_");
        // 已采购量
        double purNum = ds.getDouble("PurNum_");
        // 已生产量
        double makeNum = ds.getDouble("MakeNum_");
        // 未设置最低安全库存时不建议补货
        if (minSafeStock == 0) {
            // Example: max 100, min 20, available 10, purchased 5, making 0 passes these checks,
            // since 10 is not above 20.
            return 0;
        }
        // 未设置最高安全库存时不建议补货
        if (maxSafeStock == 0) {
            return 0;
        }
        // 有效库存大于最低安全库存，不用补货
        if (avaiStock > minSafeStock) {
            return 0;
        }
        // 基础补货算法，需要考虑库存、采购量、生产量，外加安全库存
        double result = maxSafeStock - avaiStock - purNum - makeNum;
        // 预估库存只要大于或等于最低安全库存，就不需要再采购
        double mixAdvNum = minSafeStock - avaiStock - purNum - makeNum;
        // With those numbers the gap to the minimum is 20-10-5-0=5, so a suggestion is made; had
        // purchases been 15 the gap would be -5 and the result 0 although stock is under the
        // minimum.
        if (mixAdvNum <= 0) {
            return 0;
        }
        // 采购片数（单位：箱），最终结果最小单位为一箱，因此，需要把result转化成最后的一箱量
        int boxNum = ds.getInt("BoxNum_");
        if (boxNum > 1) {
            // The result 100-10-5-0=85 is rounded up to whole boxes: with BoxNum_ 12,
            // ceil(85/12)=8 boxes gives 96; a box size of 0 or 1 returns 85 unchanged.
            return Utils.ceil(result / boxNum) * boxNum;
        } else {
            return result;
        }
    }

    // 更新安全库存上下限
    public boolean UpdateSafeStock() throws DataValidateException {
        // Single-row counterpart of UpdateNum_SafeCWT: part, warehouse and both bounds come from
        // the head and go straight to UpdateSafeNum.
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String cwCode = headIn.getString("CWCode_");
        double safeStock = headIn.getDouble("SafeStock_");
        double upSafeStock = headIn.getDouble("UpSafeStock_");
        UpdateSafeNum obj = new UpdateSafeNum();
        obj.init(this);
        obj.setPartCode(partCode);
        obj.update(cwCode, safeStock, upSafeStock);
        return true;
    }

    /**
     * 获取安全库存表的条数
     */
    public boolean count() {
        // Runs Download-style filters over PartInfo left-joined to this month's StockNum, but
        // selects count(*) and writes it to the head as countNum.
        String ym = new Datetime().getYearMonth();

        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2 and pi.UPControl_>=0");
        if (headIn.exists("BrandText_")) {
            f.byField("pi.Brand_", headIn.getString("BrandText_"));
        }
        if (headIn.exists("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.exists("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.exists("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_" //
                    , "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}//
                    , headIn.getString("SearchText_"));
        }
        if (headIn.exists("CWCode_")) {
            f.byParam(String.format("(st.CWCode_=N'%s' or st.CWCode_ is null)", escapeSql(headIn.getString("CWCode_"))));
        }
        if (headIn.exists("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by st.SafeStock_, st.UpdateDate_ "); // 下限升序
                    break;
                case 2:
                    f.setOrderText("order by st.SafeStock_ desc, st.UpdateDate_ "); // 下限降序
                    break;
                case 3:
                    f.setOrderText("order by st.UpSafeStock_, st.UpdateDate_ "); // 上限升序
                    break;
                case 4:
                    f.setOrderText("order by st.UpSafeStock_ desc, st.UpdateDate_ "); // 上限降序
                    break;
                default:
                    f.setOrderText("order by st.UpdateDate_ ");
                    break;
            }
        }

        f.add("select count(*) as countNum ");
        f.add("from %s pi ", "PartInfo");
        f.add("left join %s st on st.CorpNo_=N'%s' ", "StockNum", this.getCorpNo());
        f.add("and st.PartCode_=pi.Code_ and st.YM_=%s", ym);
        f.open();
        // The count is read from the builder's own dataset after open, since open's returned query
        // is not kept.
        this.dataOut().head().setValue("countNum", f.dataSet().getValue("countNum"));
        return true;
    }

    /**
     * Hands the input dataset to SafeStock_toDA with the caller's handle and returns whatever it
     * produces.
     */
    @WebMethod("安全库存转采购单")
    public DataSet createPur(IHandle handle, DataSet dataIn) throws DataException {
        return new SafeStock_toDA(handle).execute(dataIn);
    }

    /**
     * 下载自动计算安全库存的周期设置
     */
    public DataSet autoCountStockDownload(IHandle handle, DataRow headIn) {
        // Lists active non-model parts left-joined to their t_safestock_compute cycle rows, with
        // no month condition; every filter here uses hasValue, and Index_ orders by the lower or
        // upper cycle.
        BuildQuery f = new BuildQuery(handle);
        f.byField("pi.CorpNo_", handle.getCorpNo());
        f.byParam("pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1"); // 排除型号
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("CWCode_")) {
            // As in Download, the null alternative keeps parts without a cycle row next to those
            // set for the chosen warehouse.
            f.byParam(String.format("(sac.CWCode_=N'%s' or sac.CWCode_ is null)", escapeSql(headIn.getString("CWCode_"))));
        }
        if (headIn.hasValue("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by sac.SafeCycle_, sac.UpdateDate_ "); // 下限升序
                    break;
                case 2:
                    f.setOrderText("order by sac.SafeCycle_ desc, sac.UpdateDate_ "); // 下限降序
                    break;
                case 3:
                    f.setOrderText("order by sac.UpSafeCycle_, sac.UpdateDate_ "); // 上限升序
                    break;
                case 4:
                    f.setOrderText("order by sac.UpSafeCycle_ desc, sac.UpdateDate_ "); // 上限降序
                    break;
                default:
                    f.setOrderText("order by sac.UpdateDate_ ");
                    break;
            }
        }
        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                    + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), this.getUserCode()));
        }
        f.add("select sac.CorpNo_,sac.SafeCycle_,sac.UpSafeCycle_,sac.DayAvgSaleNum_,");
        f.add("pi.Code_ as PartCode_,sac.CWCode_,sac.UpdateUser_,sac.UpdateDate_,sac.AppUser_,sac.AppDate_,");
        f.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_");
        f.add("from %s pi ", "PartInfo");
        f.add("left join %s sac on sac.CorpNo_=N'%s' ", "t_safestock_compute", handle.getCorpNo());
        f.add("and sac.PartCode_=pi.Code_");
        MysqlQuery ds = f.open();
        // Both AppName and UpdateName are resolved per row, so records created and later edited by
        // different users show both names.
        while (ds.fetch()) {
            ds.setValue("AppName", userList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", userList.getName(ds.getString("UpdateUser_")));
        }
        return ds.setState(1);
    }

    /**
     * For one existing part, lists every enabled warehouse with that part's cycles; the left join
     * leaves warehouses without a setting with null cycles.
     */
    public DataSet SearchAutoCountStock(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new WorkingException(Lang.as("该商品料号不存在")));
        // 查询各启用仓别的安全周期
        BuildQuery f = new BuildQuery(handle);
        f.byField("C.CorpNo_", handle.getCorpNo());
        f.byParam("C.Disable_=0");
        f.add("select C.CWCode_,S.SafeCycle_,S.UpSafeCycle_");
        f.add("from %s C", "stockcwlist");
        f.add("left join %s S", "t_safestock_compute");
        f.add("on C.CorpNo_=S.CorpNo_ and C.CWCode_=S.CWCode_ and PartCode_='%s'", escapeSql(partCode));
        MysqlQuery ds = f.open();
        // An empty result here means no enabled warehouse exists at all, since the left join keeps
        // every enabled warehouse even without cycles.
        if (ds.eof()) {
            throw new WorkingException(Lang.as("未设置仓别代码表，请先维护仓别资料！"));
        }
        return ds.setState(1);
    }

    /**
     * One warehouse from the head applies to every body row, each carrying a part and its two
     * cycles, each handed to update.
     */
    public DataSet UpdateAutoCountStock(IHandle handle, DataSet dataIn) throws DataValidateException,
            WorkingException {
        String cwCode = dataIn.head().getString("CWCode_");
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            double safeCycle = dataIn.getDouble("SafeCycle_");
            double upSafeCycle = dataIn.getDouble("UpSafeCycle_");
            update(handle, partCode, cwCode, safeCycle, upSafeCycle);
        }
        return new DataSet().setState(1);
    }

    /**
     * Mirror of UpdateAutoCountStock: one part from the head, each body row naming a warehouse and
     * its two cycles.
     */
    public DataSet UpdateSetAutoCountStock(IHandle handle, DataSet dataIn) throws DataValidateException,
            WorkingException {
        String partCode = dataIn.head().getString("PartCode_");
        while (dataIn.fetch()) {
            String cwCode = dataIn.getString("CWCode_");
            double safeCycle = dataIn.getDouble("SafeCycle_");
            double upSafeCycle = dataIn.getDouble("UpSafeCycle_");
            update(handle, partCode, cwCode, safeCycle, upSafeCycle);
        }
        return new DataSet().setState(1);
    }

    /**
     * Checks the cycles and codes, requires the part to exist, then upserts the
     * t_safestock_compute row keyed by part and warehouse.
     */
    public void update(IHandle handle, String partCode, String cwCode, double safeCycle, double upSafeCycle)
            throws DataValidateException, WorkingException {
        // Equal cycles pass, so lower 7 with upper 7 is accepted; the bound check runs before the
        // empty-code checks.
        DataValidateException.stopRun(Lang.as("下限周期不允许大于上限周期！"), safeCycle > upSafeCycle);
        DataValidateException.stopRun(Lang.as("料号不允许为空！"), Utils.isEmpty(partCode));
        DataValidateException.stopRun(Lang.as("仓别不允许为空！"), Utils.isEmpty(cwCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new WorkingException(Lang.as("该商品料号不存在")));
        EntityOne<SafestockComputeEntity> entity = EntityOne.open(handle, SafestockComputeEntity.class,
                new String[]{partCode, cwCode});
        if (entity.isEmpty()) {
            // New rows start with zero daily average and zero bounds until AutoSafestockCompute
            // fills them in.
            entity.orElseInsert(item -> {
                item.setPartCode_(partCode);
                item.setCWCode_(cwCode);
                item.setDayAvgSaleNum_(0.0);
                item.setSafeStock_(0.0);
                item.setUpSafeStock_(0.0);
                item.setSafeCycle_(safeCycle);
                item.setUpSafeCycle_(upSafeCycle);
            });
        } else {
            // Existing rows change only their cycles, so previously computed averages and bounds
            // stay until the next computation.
            entity.update(item -> {
                item.setSafeCycle_(safeCycle);
                item.setUpSafeCycle_(upSafeCycle);
            });
        }
    }

    /**
     * 自动计算库存
     * 备注: 根据 t_safestock_compute 数据自动计算安全库存
     */
    public DataSet AutoSafestockCompute(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        // Recomputes every cycle row of the corp, mirrors changed bounds into this month's
        // StockNum, then rolls them into PartStock, all committed together.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery safestock = new MysqlQuery(handle);
            safestock.add("select * from %s where CorpNo_='%s'", "t_safestock_compute", handle.getCorpNo());
            safestock.open();
            Datetime date = new Datetime();
            // The window closes the day before today, so today's documents never count, and the
            // averages below always divide by 90.
            String endDate = date.inc(Datetime.DateType.Day,-1).getDate();
            String beginDate = date.inc(Datetime.DateType.Day, -90).getDate();
            while (safestock.fetch()) {
                PartinfoEntity partinfo = EntityOne.open(handle, PartinfoEntity.class, safestock.getString("PartCode_")).get();
                MysqlQuery query2 = new MysqlQuery(handle);
                MysqlQuery mq = new MysqlQuery(handle);

                String partCode = safestock.getString("PartCode_");
                String cwCode = safestock.getString("CWCode_");
                double num = 0;
                // Parts whose Class1_ contains the localized raw-material text sum TranC2B lines
                // of types BA and AM, BA counted positive and the other negative; all other parts
                // add TranB1B lines to TranB2B lines of type BE.
                if (partinfo.getClass1_().indexOf(Lang.as("原材料")) != -1) {
                    mq.add("select sum(case when h.TB_='BA' then b.Num_ else -b.Num_ end) as Num_ from %s b", "TranC2B");
                    mq.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
                    mq.add("where b.CorpNo_='%s' and b.PartCode_='%s'", handle.getCorpNo(), escapeSql(partCode));
                    mq.add("and h.Status_=1 and b.CWCode_='%s' and h.TB_ in ('%s','%s')", escapeSql(cwCode), TBType.BA.name(), TBType.AM.name());
                    mq.add("and h.TBDate_ between '%s' and '%s'", beginDate, endDate);
                    mq.add("group by b.PartCode_");
                    mq.openReadonly();
                    if (!mq.eof()) {
                        num = mq.getDouble("Num_");
                    }
                } else {
                    mq.add("select sum(b.Num_) as Num_ from %s b", "TranB1B");
                    mq.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
                    mq.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.Status_=1", handle.getCorpNo(), escapeSql(partCode));
                    mq.add("and b.CWCode_='%s' and h.TBDate_ between '%s' and '%s'", escapeSql(cwCode), beginDate, endDate);
                    mq.add("group by b.PartCode_");
                    mq.openReadonly();
                    if (!mq.eof()) {
                        num = mq.getDouble("Num_");
                    }
                    query2.add("select sum(b.Num_) as Num_ from %s b", "TranB2B");
                    query2.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H");
                    query2.add("where b.CorpNo_='%s' and b.PartCode_='%s'", handle.getCorpNo(), escapeSql(partCode));
                    query2.add("and h.Status_=1 and b.CWCode_='%s' and h.TB_='BE'", escapeSql(cwCode));
                    query2.add("and h.TBDate_ between '%s' and '%s'", beginDate, endDate);
                    query2.add("group by b.PartCode_");
                    query2.openReadonly();
                    if (!query2.eof()) {
                        num += query2.getDouble("Num_");
                    }
                }
                // A zero total leaves the row untouched, so earlier computed values remain in
                // place.
                if (num != 0) {
                    safestock.edit();
                    // Example: 100 units over 90 days is 1.11 a day, stored rounded up as 2; with
                    // SafeCycle_ 7 the lower bound is ceil(7.78)=8 and with UpSafeCycle_ 15 the
                    // upper is ceil(16.67)=17.
                    safestock.setValue("DayAvgSaleNum_", Utils.ceil(num / 90));
                    int safeStock = Utils.ceil(((num / 90) * safestock.getDouble("SafeCycle_")));
                    int upSafeStock = Utils.ceil(((num / 90) * safestock.getDouble("UpSafeCycle_")));
                    safestock.setValue("SafeStock_", safeStock);
                    safestock.setValue("UpSafeStock_", upSafeStock);
                    safestock.post();

                    // The same bounds go into this month's StockNum record for the part and
                    // warehouse, which Download and partStock read.
                    MysqlQuery stock = new MysqlQuery(handle);
                    stock.add("select * from %s", "StockNum");
                    stock.add("where CorpNo_='%s' and YM_=%s", handle.getCorpNo(), new Datetime().getYearMonth());
                    stock.add("and PartCode_='%s' and CWCode_='%s'", escapeSql(partCode), escapeSql(cwCode));
                    stock.open();
                    if (!stock.eof()) {
                        stock.edit();
                        stock.setValue("SafeStock_", safeStock);
                        stock.setValue("UpSafeStock_", upSafeStock);
                        stock.post();
                    } else {
                        // When no record exists a zeroed one is created for this month so the
                        // bounds have a place to live.
                        stock.append();
                        stock.setValue("CorpNo_", handle.getCorpNo());
                        stock.setValue("YM_", new Datetime().getYearMonth());
                        stock.setValue("PartCode_", partCode);
                        stock.setValue("CWCode_", cwCode);
                        stock.setValue("CostUP_", 0);
                        stock.setValue("InitStock_", 0);
                        stock.setValue("Stock_", 0);
                        stock.setValue("InNum_", 0);
                        stock.setValue("InAmount_", 0);
                        stock.setValue("InRetNum_", 0);
                        stock.setValue("InRetAmount_", 0);
                        stock.setValue("OutNum_", 0);
                        stock.setValue("OutAmount_", 0);
                        stock.setValue("OutRetNum_", 0);
                        stock.setValue("OutRetAmount_", 0);
                        stock.setValue("BRNum_", 0);
                        stock.setValue("BRAmount_", 0);
                        stock.setValue("AdjuNum_", 0);
                        stock.setValue("AdjuAmount_", 0);
                        stock.setValue("AHNum_", 0);
                        stock.setValue("AHAmount_", 0);
                        stock.setValue("ALNum_", 0);
                        stock.setValue("ALAmount_", 0);
                        stock.setValue("SafeStock_", safeStock);
                        stock.setValue("UpSafeStock_", upSafeStock);
                        stock.setValue("UpdateUser_", handle.getUserCode());
                        stock.setValue("UpdateDate_", new Datetime());
                        stock.post();
                    }
                }
            }
            // Runs after the loop and before commit so PartStock reflects the bounds just written
            // in this transaction.
            partStock(handle);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    public void partStock(IHandle handle) {
        // Sums each part's current-month StockNum bounds across warehouses into PartStock WarnNum_
        // and MaxStock_; warehouse A 8/30 and B 4/10 give 12/40, and parts without a StockNum row
        // this month keep their old values.
        BatchScript bs = new BatchScript(handle);

        // 按料号汇总各仓安全库存，回写商品库存表
        bs.add("update %s ps", "PartStock");
        bs.add("inner join (select sum(SafeStock_) as SafeStock,sum(UpSafeStock_) as UpSafeStock,PartCode_,CorpNo_");
        bs.add("from %s", "StockNum");
        bs.add("where CorpNo_='%s' and YM_=%s group by PartCode_) s", handle.getCorpNo(), new Datetime().getYearMonth());
        bs.add("on s.CorpNo_=ps.CorpNo_ and s.PartCode_=ps.Code_");
        bs.add("set ps.WarnNum_=s.SafeStock,ps.MaxStock_=s.UpSafeStock where ps.CorpNo_='%s'", handle.getCorpNo());
        bs.addSemicolon();
        bs.exec();
    }

    public DataSet appendAutoSafestock(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String partCode = headIn.getString("PartCode_");
        String cwCode = headIn.getString("CWCode_");
        double safeCycle = headIn.getDouble("SafeCycle_");
        double upSafeCycle = headIn.getDouble("UpSafeCycle_");

        // Same checks as update, followed by a test that the warehouse is in the enabled
        // stockcwlist before anything is written.
        DataValidateException.stopRun(Lang.as("下限周期不允许大于上限周期！"), safeCycle > upSafeCycle);
        DataValidateException.stopRun(Lang.as("料号不允许为空！"), Utils.isEmpty(partCode));
        DataValidateException.stopRun(Lang.as("仓别不允许为空！"), Utils.isEmpty(cwCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new WorkingException(Lang.as("该商品料号不存在")));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CWCode_ from %s where CorpNo_='%s' and Disable_=0", "stockcwlist",
                this.getCorpNo());
        ds.openReadonly();

        // A disabled or unknown warehouse code is not in the list just read and ends in the
        // exception below.
        if (ds.locate("CWCode_", cwCode)) {
            EntityOne<SafestockComputeEntity> entity = EntityOne.open(handle, SafestockComputeEntity.class,
                    new String[]{partCode, cwCode});
            if (entity.isEmpty()) {
                entity.orElseInsert(item -> {
                    item.setPartCode_(partCode);
                    item.setCWCode_(cwCode);
                    item.setDayAvgSaleNum_(0.0);
                    item.setSafeStock_(0.0);
                    item.setUpSafeStock_(0.0);
                    item.setSafeCycle_(safeCycle);
                    item.setUpSafeCycle_(upSafeCycle);
                });
            } else {
                entity.update(item -> {
                    item.setSafeCycle_(safeCycle);
                    item.setUpSafeCycle_(upSafeCycle);
                });
            }
            // Returns the upserted entity's dataset marked with state 1.
            return entity.dataSet().setState(1);
        } else {
            throw new WorkingException(Lang.as("该仓别不存在"));
        }
    }
}
