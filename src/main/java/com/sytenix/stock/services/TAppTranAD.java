/*
 * Handles completion-into-stock documents of type AD, whose header sits in TranC2H and whose lines
 * sit in TranC2B. The public service methods wrap their work in a Transaction and commit only when
 * the result is true; modify and append hand the edit itself to TranADSave. A status change goes
 * through update_status, which takes a lock and dispatches to UpdateStatus1 (confirm),
 * UpdateStatus0 (revert) or UpdateStatus3 (void). Each of these reloads the document through
 * OpenTranDetail, queues stock, lot, work-order and supplier amounts on one UpdateManager and
 * executes it once. AppendTranAD builds and confirms a document from a source, and DeleteAD
 * reverts and voids one. calculateMonth compares BOM material standards of AD quantities against
 * BA quantities.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_AD;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableUpdateCWByBill;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.UpdateInUPFromAA;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

/**
 * Prototype scope makes every Application.getBean call return a new object, so the helper instance
 * used by the static methods keeps its own dataIn and dataOut, apart from the caller's.
 */
@Component
@Scope("prototype")
public class TAppTranAD extends CustomService {

    /**
     * Read only in update_status, where a beta server allows the external ERP sync plugin to run
     * after a status change.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Turns user codes into display names for the application and update users in download, and
     * for the application user in GetReportData1.
     */
    @Autowired
    private UserList userList;

    @Description("增加完工入库单")
    public boolean modify() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            TranADSave app = new TranADSave(this);
            boolean result = app.modify();
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Removes one body line by its It_, then saves the rest through modify. The remaining lines
     * are reloaded with download, the header total is rebuilt from their OriAmount_, and the
     * caller's NotReceive_ is carried over. Example: lines with amounts 100, 50 and 30, deleting
     * the second, leave TOriAmount_ 130.
     */
    public boolean deleteBody() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataOut;
            String it = dataIn().head().getString("It_");
            // An empty line number would match no line yet still rewrite the whole document, so it
            // is rejected before any load.
            if ("".equals(it)) {
                return fail(Lang.as("完工入库单单序不允许为空！"));
            }

            // download reads TBNo_ from dataIn's head and fills dataOut with the stored header and
            // all lines, which become the base of the rebuilt request.
            download();

            dataOut = dataOut();
            dataOut.first();
            // Each pass lets locate search the whole set for the requested It_ and delete the row
            // it lands on, so a line number that occurs more than once is also removed more than
            // once.
            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it)) {
                    dataOut.delete();
                }
            }

            // The total is summed only after the deletion so that the removed line's amount is
            // left out.
            double total = 0d;
            dataOut.first();
            while (dataOut.fetch()) {
                total += dataOut.getDouble("OriAmount_");
            }
            DataSet dataIn = dataIn();
            // Saved before the clear because clearing dataIn would drop it; it is the only header
            // value taken from the caller rather than from the stored document.
            String notReceive = dataIn.head().getString("NotReceive_");
            dataIn().clear();
            // The header is copied from the reloaded document, so modify sees the stored values
            // plus the new total and not the fields the caller sent.
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().setValue("TOriAmount_", total);
            dataIn.head().setValue("NotReceive_", notReceive);
            dataIn.appendDataSet(dataOut);

            // modify opens its own Transaction and runs TranADSave on the rebuilt dataIn, which
            // now holds the full header and the remaining lines.
            boolean result = modify();
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Adds a new document through TranADSave; the transaction is committed only when append
     * returns true.
     */
    public boolean append() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            TranADSave app = new TranADSave(this);
            boolean result = app.append();
            if (result)
                tx.commit();
            return result;
        }
    }

    @Description("增加完工入库单并生效")
    public boolean appendTranAD() throws Exception {
        String tbNo = AppendTranAD(this, dataIn().head(), dataIn());
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 建立完工入库单
    public static String AppendTranAD(CustomService owner, DataRow cdsSeH, DataSet cdsSeB) throws Exception {
        // Creates an AD document from a source header and its lines, then confirms it at once
        // through UpdateStatus1, returning the new number. Hooks from
        // Plugin_TAppTranAD_AppendTranAD may change header fields. Each line takes its quantity
        // from OutNum_, its text and unit price from PartInfo, and its warehouse by a fixed
        // priority. No transaction is opened here, so the commit is left to the caller.
        List<Plugin_TAppTranAD_AppendTranAD> pluginList = PluginFactory.getPlugins(owner, Plugin_TAppTranAD_AppendTranAD.class);

        MysqlQuery cdsTranH = new MysqlQuery(owner);
        MysqlQuery cdsTranB = new MysqlQuery(owner);
        MysqlQuery cdsPartStock = new MysqlQuery(owner);
        // OpenTranDetail and UpdateStatus1 are instance methods, so a bean is fetched to run them;
        // with prototype scope this is a fresh object.
        TAppTranAD app = Application.getBean(owner, TAppTranAD.class);
        // The number is reserved before the queries are opened, so the empty header and body
        // queries are already bound to it.
        String tbNo = BuildTBNo.CreateOfTB(owner, TBType.AD);
        // AllowEof is true because the number has no rows yet; both queries open empty but keep
        // their table binding, so append and post write new rows.
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        cdsTranH.append();
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("AppUser_", owner.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("CorpNo_", owner.getCorpNo());
        cdsTranH.setValue("SalesCode_", owner.getUserCode());
        cdsTranH.setValue("TBDate_", cdsSeH.getFastDate("TBDate_"));
        cdsTranH.setValue("DeptCode_", cdsSeH.getString("DeptCode_"));
        if (cdsSeH.hasValue("LineCode_"))
            cdsTranH.setValue("LineCode_", cdsSeH.getString("LineCode_"));
        // The source document number goes into ManageNo_; DeleteAD later finds the AD by this
        // field, and UpdateStatus0 uses it to refuse a direct revert.
        cdsTranH.setValue("ManageNo_", cdsSeH.getString("TBNo_"));
        // Plugins run after the fields above and before the ones below, so any plugin value for
        // WHCode_, Remark_, Status_ or the later defaults is overwritten.
        pluginList.forEach((plugin) -> {
            plugin.AppendTranAD_setTranH(cdsSeH, cdsTranH);
        });
        cdsTranH.setValue("WHCode_", cdsSeH.getString("WHCode_"));
        //定制逻辑：从参数获取默认入库仓库，避免每次都要选择仓库
        if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)){
            String defaultCWCode = ((LocalDefaultWHIn)Application.getBean(LocalDefaultWHIn.class)).getValue(owner);
            if(!Utils.isEmpty(defaultCWCode))
                cdsTranH.setValue("WHCode_", defaultCWCode);
        }
        cdsTranH.setValue("Remark_", cdsSeH.getString("Remark_"));
        // The header starts as a draft (Status_ 0, Final_ false) and is only confirmed by the
        // UpdateStatus1 call at the end.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("ExRate_", 1);
        // Kept at 0 here and filled with the summed line amounts once all lines are written.
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("Tax_", 0);
        cdsTranH.setValue("PayType_", 1);
        cdsTranH.setValue("TB_", TBType.AD.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("UpdateUser_", owner.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.setValue("Currency_", "CNY");
        cdsTranH.post();

        // Sum of OriUP_ × Num_ over all lines, written to the header after the loop.
        double AAmount = 0;
        // When this option is on, a line without its own warehouse takes the part's CWCode_
        // instead of the source header's WHCode_.
        boolean cwctrl = EnableTranDetailCW.isOn(owner);
        cdsSeB.first();
        while (!cdsSeB.eof()) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", owner.getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", cdsSeB.getInt("It_"));
            cdsTranB.setValue("PartCode_", cdsSeB.getString("PartCode_"));
            // The source line's OutNum_ becomes the stocked quantity Num_; spare quantity always
            // starts at 0.
            cdsTranB.setValue("Num_", cdsSeB.getDouble("OutNum_"));
            cdsTranB.setValue("SpareNum_", 0);

            //仓别：来源单身有CWCode_则直接使用，否则按参数取商品默认仓别或单头仓别
            cdsPartStock.clear();
            // PartInfo supplies description, spec, unit, cost and inbound price for the part, plus
            // the part's own warehouse used below.
            cdsPartStock.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.CWCode_");
            cdsPartStock.add("from %s pi", "PartInfo");
            cdsPartStock.addWhere()
                    .eq("pi.CorpNo_", owner.getCorpNo())
                    .eq("pi.Code_", cdsSeB.getString("PartCode_"))
                    .build();
            cdsPartStock.open();
            cdsTranB.setValue("Desc_", cdsPartStock.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsPartStock.getString("Spec_"));
            cdsTranB.setValue("Unit_", cdsPartStock.getString("Unit_"));
            cdsTranB.setValue("CostUP_", cdsPartStock.getDouble("CostUP_"));
            // The part's InUP_ becomes the line's unit price, so the amount is priced from the
            // part file rather than from the source.
            cdsTranB.setValue("OriUP_", cdsPartStock.getDouble("InUP_"));
            // Warehouse priority: the source line's CWCode_; otherwise the part's CWCode_ when
            // per-line warehouses are on; otherwise the source header's WHCode_. The customer
            // override below wins over all three when it is set.
            if(Utils.isNotEmpty(cdsSeB.getString("CWCode_"))){
                cdsTranB.setValue("CWCode_", cdsSeB.getString("CWCode_"));
            }else{
                if (cwctrl) {
                    cdsTranB.setValue("CWCode_", cdsPartStock.getString("CWCode_"));
                } else {
                    cdsTranB.setValue("CWCode_", cdsSeH.getString("WHCode_"));
                }
            }

            //定制逻辑：从参数获取默认入库仓库，避免每次都要选择仓库
            if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)){
                String defaultCWCode = ((LocalDefaultWHIn)Application.getBean(LocalDefaultWHIn.class)).getValue(owner);
                if(!Utils.isEmpty(defaultCWCode))
                    cdsTranB.setValue("CWCode_", defaultCWCode);
            }

            // Example: InUP_ 2.5 and OutNum_ 4 give OriAmount_ 10, and 10 is added to AAmount.
            AAmount += cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_");
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.setValue("CurStock_", 0);
            cdsTranB.setValue("Remark_", cdsSeB.getString("Remark_"));
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("OrdNo_", cdsSeB.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", cdsSeB.getInt("OrdIt_"));
            cdsTranB.setValue("Rate1_", cdsSeB.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", cdsSeB.getDouble("Num1_"));
            // The source line's WPNo_ is stored as WKNo_, the field that download's WKNoNotNull
            // filter and calculateMonth test for.
            cdsTranB.setValue("WKNo_", cdsSeB.getString("WPNo_"));
            cdsTranB.setValue("DefaultCW_", cdsSeB.getString("DefaultCW_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
            cdsSeB.next();
        }

        // The header total is written only now that every line amount is known. UpdateStatus1
        // posts this stored total to the supplier book before it recomputes the total from the
        // lines.
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", AAmount);
        cdsTranH.post();
        // UpdateStatus1 reloads header and lines through OpenTranDetail into the same query
        // objects, so it works on what was just posted, then checks rights and moves stock.
        app.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
        return tbNo;
    }

    // 按客户分组生成 BC 单据，返回以逗号分隔的单号
    private static String createBCByOP(CustomService handle, DataRow cdsSeH) throws DataException {
        // Collects the order lines behind a source and makes one BC document per customer. Without
        // a ManageNo_ the lines are the AD's own TranC2B rows with Num_; otherwise they are the
        // ProDayB rows of that source with OutNum_. Two OrdB joins lead from the order line
        // through CusPurNo_/CusPurIt_ to the customer order line and its OrdH customer. Example:
        // rows for customers C1, C1 and C2 yield two BC numbers joined as "BC-a,BC-b".
        boolean bool = Utils.isEmpty(cdsSeH.getString("ManageNo_"));
        var opNo = bool ? cdsSeH.getString("TBNo_") : cdsSeH.getString("ManageNo_");
        String tbDate = cdsSeH.getFastDate("TBDate_").getDate();
        String whCode = cdsSeH.getString("WHCode_");
        MysqlQuery ds1 = new MysqlQuery(handle);
        if (bool)
            ds1.add("select b.Num_ as OutNum,ob2.*,oh.CusCode_,b.Remark_ as MKRemark from %s b", "TranC2B");
        else
            ds1.add("select b.OutNum_ as OutNum,ob2.*,oh.CusCode_,b.Remark_ as MKRemark from %s b", "ProDayB");
        ds1.add("inner join %s ob1 on b.CorpNo_=ob1.CorpNo_ and b.OrdNo_=ob1.TBNo_ and b.OrdIt_=ob1.It_", "OrdB");
        ds1.add("inner join %s ob2 on ob1.CorpNo_=ob2.CorpNo_ and ob1.CusPurNo_=ob2.TBNo_ and ob1.CusPurIt_=ob2.It_", "OrdB");
        ds1.add("inner join %s oh on ob2.CorpNo_=oh.CorpNo_ and ob2.TBNo_=oh.TBNo_", "OrdH");
        // Both branches filter on the same number that opNo resolved to, so the lines come from
        // the AD itself or from its source.
        ds1.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), opNo);
        ds1.add("order by oh.CusCode_");
        ds1.open();
        // A HashSet removes duplicate customers, so each customer gets one BC, but the order in
        // which BCs are created does not follow the SQL sort.
        Set<String> cusCodes = new HashSet<>();
        while (ds1.fetch()) {
            cusCodes.add(ds1.getString("CusCode_"));
        }
        String bcNo = "";
        for (var cusCode : cusCodes) {
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            // The full result is scanned again for each customer, so cost grows with customers ×
            // rows.
            ds1.first();
            while (ds1.fetch()) {
                if (cusCode.equals(ds1.getString("CusCode_"))) {
                    // The whole joined row, including ob2's fields and the OutNum and MKRemark
                    // aliases, is copied for createBCB to read.
                    dataSet.append().copyRecord(ds1.current());
                    // TBNo_ here comes from the customer order line ob2. When a customer's rows
                    // span several orders, the last one seen decides which order's header
                    // createBCH copies.
                    dataSet.head().setValue("TBNo_", ds1.getString("TBNo_"));
                }
            }
            bcNo += createBC(handle, dataSet, opNo, tbDate, whCode) + ",";
        }
        // Drops the trailing comma; with no customers found no BC is made and the result is empty.
        return !"".equals(bcNo) ? bcNo.substring(0, bcNo.length() - 1) : "";
    }

    /**
     * Makes and confirms one BC document. It builds header and lines into a DataSet, appends it
     * through the BC service, then sets Status_ 1 with isAsync. A failure of either call throws
     * DataValidateException carrying the service message, which stops the caller's confirmation.
     */
    private static String createBC(CustomService handle, DataSet dataSet, String opNo, String tbDate, String whCode) throws DataException {
        DataSet data = new DataSet();
        createBCH(handle, data, opNo, tbDate, whCode, dataSet.head().getString("CusCode_"), dataSet.head().getString("TBNo_"));
        createBCB(handle, data, dataSet);
        var svr1 = TradeServices.TAppTranBC.append.callLocal(handle, data);
        if (svr1.isFail())
            throw new DataValidateException(svr1.dataOut().message());
        String bcNo = svr1.dataOut().head().getString("TBNo_");

        var svr = TradeServices.TAppTranBC.updateStatus1.callLocal(handle, DataRow.of("TBNo_", bcNo,
                "Status_", 1, "isAsync", true));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());

        return bcNo;
    }

    private static void createBCH(CustomService handle, DataSet data, String opNo, String tbDate, String whCode, String cusCode, String tbNo) throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        // Fills the BC header from the customer order: ODCopyToBC_1 returns the order's header,
        // and getHeadOutElseThrow throws when that call fails.
        DataRow headIn = data.head();
        DataRow headOut = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(handle, DataRow.of("TBNo_", tbNo)).getHeadOutElseThrow();
        headIn.copyValues(headOut, "SalesCode_", "PayType_", "RecCode_", "FreightWay_",
                "Logistics_", "FastMail_", "RecName_", "FastName_", "Remark_", "SalesName_", "Area1_", "Area2_", "Area3_",
                "Area4_", "Area5_", "Address_", "Tel_", "Contact_");
        // The remaining fields are fixed defaults of a new draft BC; ManageNo_ = opNo links it
        // back, and UpdateStatus0 uses this link to find and recycle it.
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("TB_", TBType.BC.name());
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", 0);
        headIn.setValue("TOriAmount_", 0);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Final_", false);
        headIn.setValue("ManageNo_", opNo);
    }

    /**
     * Turns each source row into a BC line. It copies price and part fields, takes Num_ from
     * OutNum, links the line to the customer order line, and derives discount, secondary quantity
     * and amount.
     */
    private static void createBCB(CustomService handle, DataSet data, DataSet dataSet) {
        dataSet.first();
        while (dataSet.fetch()) {
            data.append();
            data.copyRecord(dataSet.current(), "GoodUP_", "Desc_", "Spec_", "OriUP_",
                    "Unit_", "Unit1_", "Rate1_", "UPControl_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_");
            // Discount is OriUP_ / GoodUP_ to at most two decimals, for example 8 / 10 gives 0.8;
            // it falls back to 1 when either price is 0, which also avoids dividing by zero.
            if (!(data.getDouble("OriUP_") == 0) && !(data.getDouble("GoodUP_") == 0)) {
                data.setValue("Discount_", Utils.formatFloat("0.##", data.getDouble("OriUP_") / data.getDouble("GoodUP_")));
            } else {
                data.setValue("Discount_", 1);
            }
            data.setValue("Num_", dataSet.getDouble("OutNum"));
            data.setValue("OrdNo_", dataSet.getString("TBNo_"));
            data.setValue("OrdIt_", dataSet.getInt("It_"));
            data.setValue("MakeNum_", 0);
            // recNo after append is the row's position, so lines are numbered 1, 2, 3 in source
            // order.
            data.setValue("It_", data.recNo());
            data.setValue("Final_", false);
            // Current stock is the part's total from GetStockTotal, not a per-warehouse figure.
            data.setValue("CurStock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), dataSet.getString("PartCode_")));
            // The planned out date is always three days after the current moment.
            data.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
            data.setValue("Remark_", dataSet.getString("MKRemark"));
            // A zero rate is changed to 1 before the division below; example: Num_ 12 with Rate1_
            // 6 gives Num1_ 2.
            if (data.getDouble("Rate1_") == 0) data.setValue("Rate1_", 1);
            data.setValue("Num1_", data.getDouble("Num_") / data.getDouble("Rate1_"));
            // Spare quantities carry no value, so their amount is 0; otherwise the amount is
            // OriUP_ × Num_.
            if (data.getDouble("SpareNum_") > 0) {
                data.setValue("OriAmount_", 0);
            } else {
                data.setValue("OriAmount_", data.getDouble("OriUP_") * data.getDouble("Num_"));
            }
        }
    }

    /**
     * Loads one document into dataOut: the header with user, department and line names added, then
     * every line with its work-order make and in quantities. Header flags in dataIn may drop
     * lines: Check drops lines whose in quantity plus this line does not exceed the make quantity,
     * and WKNoNotNull drops lines without WKNo_.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        // AllowEof is true, so a number with no header does not throw here; it is only checked for
        // being empty above.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        // 主档
        DataSet dataOut = dataOut();
        dataOut.head().copyValues(cdsTranH.current());

        String appUser = dataOut.head().getString("AppUser_");
        dataOut.head().setValue("AppName", userList.getName(appUser));
        String updateUser = dataOut.head().getString("UpdateUser_");
        dataOut.head().setValue("UpdateName", userList.getName(updateUser));

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // getOrDefault looks up the department name by code, and LineCode_ is looked up in the
        // same department cache.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut.head().setValue("DeptName", deptName);
        String lineCode = dataOut.head().getString("LineCode_");
        dataOut.head().setValue("LineName_", findDeptBatch.getOrDefault(DeptEntity::getName_, lineCode));

        // 单身另存
        dataOut.appendDataSet(cdsTranB);

        // 获取生产数量与已入库数量
        dataOut.first();
        // MakeInfo supplies, per order line, the quantity made and the quantity already stocked
        // in.
        MakeInfo mi = new MakeInfo(this);
        while (dataOut.fetch()) {
            String ordNo = dataOut.getString("OrdNo_");
            int ordIt = dataOut.getInt("OrdIt_");

            dataOut.setValue("MakeNum", mi.getMakeNum(ordNo, ordIt));
            dataOut.setValue("InNum", mi.getInNum(ordNo, ordIt));
            // NotFNum is MakeNum - InNum rounded to four decimals; example 100 and 60 give 40.
            dataOut.setValue("NotFNum", Utils.roundTo(dataOut.getDouble("MakeNum") - dataOut.getDouble("InNum"), -4));
            if (headIn.hasValue("Check")) {
                // Example: MakeNum 100, InNum 60 and Num_ 30 give -10, so the line is deleted;
                // with Num_ 50 the result is 10 and the line is kept.
                if ((dataOut.getDouble("InNum") + dataOut.getDouble("Num_") - dataOut.getDouble("MakeNum")) <= 0) {
                    dataOut.delete();
                }
            }
        }
        if (headIn.hasValue("WKNoNotNull")) {
            //去除 WKNo_ 为空的记录
            dataOut.first();
            // Removing from records() bypasses the cursor, dropping every line whose WKNo_ has no
            // value in one pass.
            dataOut.records().removeIf(item -> !item.hasValue("WKNo_"));
        }
        return true;
    }

    /**
     * Lists AD headers of the current corp from TranC2H, with optional filters from dataIn's head,
     * and adds department names. When ShowAllCus is off, only documents the current user applied
     * for are returned.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='AD'");
        // 限制部门
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 限制单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 查看本人作业上的单据
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            String userCode = this.getUserCode();
            f.byField("h.AppUser_", userCode);
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // 限制单据状态
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 filters on that exact status; -2 or less means every status except
            // voided (Status_ > -1), for example drafts and confirmed together.
            if (headIn.getInt("Status_") > -2)
                f.byField("h.Status_", headIn.getInt("Status_"));
            else
                f.byParam("h.Status_>-1");
        }
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is tested, but TBDate_To is also passed to the range.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The search text is trimmed and matched against both the document number and
            // ManageNo_.
            f.byLink(new String[]{"h.TBNo_", "h.ManageNo_"}, headIn.getString("SearchText_").trim());
        }

        // 隐藏历史单据
        Variant ADay = new Variant();
        // When the user hides history, ADay receives a day count, and only documents dated on or
        // after today minus that many days are shown; example 90 keeps the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        if (headIn.hasValue("MaxRecord_")) {
            // Caps the number of rows when the caller sets MaxRecord_.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.*");
        f.add("from %s h", "TranC2H");
        f.setOrderText("order by h.TBNo_,h.TBDate_");

        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);

        // 部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName", deptName);
        }
        return true;
    }

    /**
     * Reverts and voids the confirmed AD belonging to the work order number passed in TBNo_.
     */
    public boolean deleteAD() throws Exception {
        DeleteAD(this, dataIn().head().getString("TBNo_"));
        return true;
    }

    /**
     * Finds the confirmed AD (Final_ true) linked to a source number: by ManageNo_, or by OPNo_
     * when the OEM customer plugin is on. It then reverts it with UpdateStatus0 and voids it with
     * UpdateStatus3, in that order, because voiding rejects documents that are still final. When
     * nothing matches, nothing happens; when several match, only the first row is handled.
     */
    public static void DeleteAD(CustomService owner, String opNo) throws Exception {
        MysqlQuery cdsADH = new MysqlQuery(owner);
        MysqlQuery cdsADB = new MysqlQuery(owner);
        TAppTranAD app = Application.getBean(owner, TAppTranAD.class);

        MysqlQuery cdsAD = new MysqlQuery(owner);
        cdsAD.add("select * from %s", "TranC2H");
        SqlWhere where = cdsAD.addWhere();
        where.eq("CorpNo_", owner.getCorpNo());

        //定制客户按OPNo_工单号查找
        if (PluginFactory.enabled(owner, CustomerList.OEM_214021.class)){
            where.eq("OPNo_", opNo);
        }else{
            where.eq("ManageNo_", opNo);
        }

        where.eq("TB_", TBType.AD.name())
                .eq("Final_", true)
                .build();
        cdsAD.open();
        if (!cdsAD.eof()) {
            String adNo = cdsAD.getString("TBNo_");
            app.OpenTranDetail(cdsADH, cdsADB, adNo, false);

            // A ManageNo_ with the AA type prefix sets skipCheckAA on the helper's own dataIn;
            // UpdateStatus0 reads that flag and skips its checks on the source document.
            if (cdsADH.getString("ManageNo_").startsWith(TBType.AA.name())) {
                app.dataIn().head().setValue("skipCheckAA", true);
            }

            app.UpdateStatus0(cdsADH, cdsADB, adNo);
            app.UpdateStatus3(cdsADH, cdsADB, adNo);
        }
    }

    /**
     * True when ProDayH holds a confirmed (Final_=1) row with this number; UpdateStatus0 uses it
     * to refuse reverting an AD whose source report is still confirmed.
     */
    public boolean ExistsOPToAD(String ATBNo) {
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "ProDayH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof())
            Result = true;
        return Result;
    }

    /**
     * Changes a document's status: -1 voids, 0 reverts and 1 confirms. The work runs under a lock
     * keyed by corp and number and inside one transaction. After a successful commit, supplier
     * payable messages are queued for supplier departments, and the external ERP plugin is told on
     * beta servers.
     */
    public boolean update_status() throws Exception {
        DataRow headIn = dataIn().head();
        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        // Example: corp C1 and number AD001 give the key "C1.AD001", so two concurrent calls on
        // the same document contend for the same lock.
        String key = String.join(".", this.getCorpNo(), tbNo);
        boolean result;

        // Both checks throw before any lock or load, so a request without Status_ or with an empty
        // number changes nothing.
        DataValidateException.stopRun(Lang.as("错误的调用：状态值不允许为空！"), !headIn.exists("Status_"));
        DataValidateException.stopRun(Lang.as("错误的调用：单据编号不允许为空！"), "".equals(tbNo));

        // Declared outside the try so the header loaded by the chosen UpdateStatus method can
        // still be read after the transaction is closed.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        try (Locker lock = new Locker(Tranc2hEntity.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // If the lock cannot be had within the 3000 wait, the call fails with a
            // WorkingException and the status is left as it was.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            switch (status) {
                case -1: // 废弃
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤销
                    // Revert and confirm call mrNotFinishLock first; voiding does not.
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确认
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Each UpdateStatus method returns true or throws, and the transaction is committed
            // only on a true result.
            if (result)
                tx.commit();
        }
        // The queues run after the commit, so messages are sent only for a status change that was
        // stored.
        if (result) {
            String deptCode = cdsTranH.getString("DeptCode_");
            if (status == 1) {
                // Only supplier departments (codes starting with S) whose income setting confirms
                // expenditure at receipt get a CP creation message on confirm.
                if (deptCode.startsWith("S") && FinanceTools2.getSupIncome(this, deptCode) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出) {
                    {// 单据确认与AP互动
                        DataRow headOut = dataOut().head();
                        headOut.setValue("CorpNo_", this.getCorpNo());
                        headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_");
                        headOut.setValue("SupCode_", deptCode);

                        var queue = SpringBean.get(QueueCreateCP.class);
                        queue.append(this, headOut);
                    }
                }
            } else if (status == 0) {
                // UpdateStatus0 wrote createType into dataOut's head; it is only set to a value
                // when the department code starts with S and ApBook.verifyCP returned one.
                CreateBillEnum createBillEnum = dataOut().head().getEnum("createType", CreateBillEnum.class);
                if (createBillEnum != null) {
                    // On revert, a cancel message is queued only when the CP was generated with
                    // the document; dataOut's head carries BillNo_, SrcNo_, SupCode_ and TB_ for
                    // it.
                    if (createBillEnum == CreateBillEnum.随单生成 && deptCode.startsWith("S")) {
                        {
                            // 撤单与AP互动
                            var queue = SpringBean.get(QueueCancelCP.class);
                            queue.append(this, dataOut().head());
                        }
                    }
                }
            }
        }

        // 回传U9
        if (result && serverConfig.isServerBeta()) {
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, status);
            }
        }
        return true;
    }

    /**
     * Sets the lock_ flag of every ProDayH report linked, through TranC2H.ManageNo_, to the AD
     * numbers listed in dataIn's rows. The flag value is the head's Status_ and the corp is the
     * head's CorpNo_. One update per row is batched and executed in a single exec.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));

        BatchScript bs = new BatchScript(this);
        while (dataIn().fetch()) {
            bs.add("update %s ph inner join %s ch on ph.CorpNo_=ch.CorpNo_ and ph.TBNo_=ch.ManageNo_",
                    "ProDayH", "TranC2H");
            // Both string values go through escapeSql before being placed inside the quoted SQL
            // text.
            bs.add("set ph.lock_=%s where ch.CorpNo_='%s' and ch.TBNo_='%s'",
                    status, escapeSql(head.getString("CorpNo_")), escapeSql(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * Doubles backslashes, then single quotes, for use inside a quoted SQL literal; null becomes
     * an empty string. Example: O'Neil becomes O''Neil.
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds print data for one AD: header fields with names and the printing user, and lines with
     * current stock and a total quantity. When the user's price control hides prices, OriUP_ and
     * OriAmount_ are printed as 0.
     */
    public boolean GetReportData1() throws ServiceExecuteException, DataValidateException {
        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String tbNo = dataIn().head().getString("TBNo_");
        if ("".equals(tbNo))
            throw new DataValidateException(Lang.as("完工入库单号不允许为空!"));

        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s", "TranC2H");
        cdsTmp.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .build();
        cdsTmp.open();
        // An unknown number leaves the header empty but still runs the line query, which then
        // returns nothing.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));

            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            // AppUser_ is replaced by the user's display name rather than the code.
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,sn.Stock_ as CurStock_");
        cdsTmp.add("from %s b inner join %s sn on", "TranC2B", "StockNum");
        // The inner join with StockNum uses the current year-month, not the document's, and lines
        // with no StockNum row for that month and warehouse are not printed.
        cdsTmp.add("sn.CorpNo_=b.CorpNo_ and sn.YM_=%s and sn.PartCode_=b.PartCode_ and sn.CWCode_=b.CWCode_", new Datetime().getYearMonth());
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .build();
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        double totalNum = 0;
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_",
                            "OriUP_", "OriAmount_", "Remark_", "CurStock_", "CWCode_"});

            // 实发数量
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            // TNum sums every line's stored Num_; example lines of 5 and 3 print TNum 8.
            totalNum += cdsTmp.getDouble("Num_");

            if (!showInUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
            cdsTranB.post();
        }

        cdsTranH.setValue("TNum", totalNum);
        return true;
    }

    /**
     * Loads a document's header and lines by corp and number. Both queries are cleared first, so
     * the same objects can be reopened, as AppendTranAD does before confirming. With AllowEof
     * false, a missing header throws TBNoNotFindException before the lines are read.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s", "TranC2H");
        cdsTranH.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", ATBNo)
                .build();
        cdsTranH.open();
        if (!AllowEof) {
            if (cdsTranH.eof())
                throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * From %s", "TranC2B");
        cdsTranB.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", ATBNo)
                .build();
        cdsTranB.open();
    }

    // 完工入库后需要对部门的金额同步更新
    private void updateDeptAmount(String deptCode, double amount) throws DataQueryException {
        // Adds amount to the department's Amount_ and throws DataQueryException when the
        // department does not exist. Confirm passes minus the total and revert passes plus it;
        // example: Amount_ 500 becomes 380 after confirming 120 and returns to 500 on revert.
        EntityOne
                .open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 部门不存在"), deptCode)))
                .update(item -> item.setAmount_(item.getAmount_() + amount));
    }

    /**
     * Reverts a confirmed AD. Guards run first: transfer status, rights, document type, source
     * links, closed period, the external ERP check and status. Then linked BCs are recycled and
     * the supplier CP is checked, and every stock, lot, work-order and supplier amount added on
     * confirm is posted again with the opposite sign. Finally the header is reset to a draft, and
     * dataOut is filled for the cancel message in update_status.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A document still being transferred to bills cannot be reverted.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        DataValidateException.stopRun(Lang.as("您没有完工入库单撤销权限，不允许撤销单据！"), !ps.isCancel());
        if (!TBType.AD.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException(Lang.as("当前单据对应单别不是完工入库单，不允许撤销，请重新进入此单据！"));
        String manageNoH = cdsTranH.getString("ManageNo_");
        //定制客户使用OPNo_工单号
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)){
            // For the OEM customer plugin, the source link is OPNo_ instead of ManageNo_.
            manageNoH = cdsTranH.getString("OPNo_");
        }
        // With a source link, a revert is refused while the source report is confirmed or an AA
        // document with that number exists. DeleteAD skips both checks by setting skipCheckAA.
        if (!"".equals(manageNoH) && !dataIn().head().getBoolean("skipCheckAA")) {
            String msg = String.format(Lang.as("此单据由报工单自动生成，不允许直接撤销入库单，如有需要请撤销对应的报工单 %s "), manageNoH);
            DataValidateException.stopRun(msg, ExistsOPToAD(manageNoH));

            // 检查是否存在委外入库单从此单生成
            msg = String.format(Lang.as("此单据由委外入库单自动生成，不允许直接撤销入库单，如有需要请撤销对应的委外入库单 %s "), manageNoH);
            Optional<Trana2h> tranAA = EntityQuery.findOne(this, Trana2h.class, manageNoH);
            DataValidateException.stopRun(msg, tranAA.isPresent());
        }
        // Refuses a revert when the document's month, in yyyyMM form, is closed for business.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 用于检查是否已同步到U8
        var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            // The external ERP plugin is consulted with this number and the productin type before
            // anything is changed.
            u8.get().isSyncToU8(this, tbNo, List.of("productin"));
        }
        // A draft (0) and a voided document (-1) are both refused, and the message names who
        // voided it and when.
        DataValidateException.stopRun(Lang.as("不可以重复撤消单据！"), cdsTranH.getInt("Status_") == 0);
        DataValidateException.stopRun(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")), cdsTranH.getInt("Status_") == -1);

        // 单据撤销时，同步作废已自动生成的 BC 单据
        if (CorpConfig.opToADAutoCreateBC(this)) {
            String opNo = Utils.isEmpty(manageNoH) ? tbNo : manageNoH;
            MysqlQuery cdsBC = new MysqlQuery(this);
            cdsBC.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and Final_=1", "TranB1H", this.getCorpNo(), opNo);
            cdsBC.open();
            while (cdsBC.fetch()) {
                String bcNo = cdsBC.getString("TBNo_");
                TradeServices.TAppTranBC.recycle.callLocal(this, DataRow.of("tbNo", bcNo, "isADCreate", true)).isOkElseThrow();
            }
        }

        String billNo = cdsTranH.getString("BillNo_");
        String deptCode = cdsTranH.getString("DeptCode_");
        CreateBillEnum createBillEnum = null;
        // Only supplier departments (S prefix) check the linked CP; its return value later decides
        // whether update_status queues a cancel message.
        if (deptCode.startsWith("S")) {
            createBillEnum = ApBook.verifyCP(this, billNo, tbNo, false, cdsTranH.getString("DeptCode_"));
        }

        // 处理单据库存回冲
        UpdateInNum updateInNum = new UpdateInNum(this);
        // Every change below is only collected on the UpdateManager, booked in the document's
        // month, and applied together by execute.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook()
                .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        //批号
        LotNo_AD bean = Application.getBean(this, LotNo_AD.class);
        // Lot number source: 0 (not set) is treated as 1, the document number; 2 is the order
        // number; any other value is the order's ManageNo_. This is the same rule confirm uses, so
        // the revert reaches the lot that confirm wrote.
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AD.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_"); // 批号来源
        if (lotNoSource == 0) // 未设置时默认以单号作为批号
            lotNoSource = 1;

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            String partCode = cdsTranB.getString("PartCode_");
            // Quantities are negated so the same books undo confirm's increase. Example: Num_ 10,
            // SpareNum_ 2 and OriUP_ 5 give stock -10 and in amount (-10 - -2) × 5 = -40, matching
            // confirm's +40.
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            String ordNo = cdsTranB.getString("OrdNo_");
            String ordIt = cdsTranB.getString("OrdIt_");

            // 判断是否启用批号
            if (bean.isUseLotNo(this, partCode)) {
                bean.isCheckOutNum(this, partCode, tbNo);
                // In box-split mode, every box row recorded for the source, part and order line is
                // reversed through updateNum_Status; a missing box record aborts the revert.
                if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) { // 批分箱
                    String desc = cdsTranB.getString("Desc_");
                    String spec = cdsTranB.getString("Spec_");
                    String manageNo = cdsTranH.getString("ManageNo_");
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), manageNo, partCode);
                    cdsTmp.add("and OrdNo_='%s' and OrdIt_='%s'", ordNo, ordIt);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof())
                        throw new DataQueryException(String.format(Lang.as("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"), desc, spec));
                    while (cdsTmp.fetch()) {
                        bean.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"), partCode, cdsTmp.getDouble("Num_"), -1);
                    }
                } else {
                    String lotNo;
                    if (lotNoSource == 1) {
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) {
                        lotNo = cdsTranB.getString("OrdNo_");
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是订单号，订单号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    } else {
                        lotNo = getOrdManageNo(cdsTranB.getString("OrdNo_"));
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是订单管理编号，订单管理编号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    bean.updateNum_Status(tbNo, lotNo, partCode, cdsTranB.getDouble("Num_"), -1);
                }
            }

            // 用于更新库存
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(partCode);
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setInNum(num);
            stockData.setInAmount((num - spareNum) * oriUP);

            //用于生成库存批次异动表
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    partCode, cdsTranB.getString("CWCode_"), num, 0);

            // 调整工单入库数、在制数
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(partCode);
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            // The make quantity is added back as +Num_, reversing confirm's -Num_.
            data1.setMakeNum(cdsTranB.getDouble("Num_"));
            if (!(cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_")))) {
                // 调整工单入库数、在制数
                updateInNum.setOrd(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                // Lines tied to an order line reduce that order's in quantity by Num_.
                updateInNum.updateNum(um, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_") * -1);
            }
        }

        // 调整供应商在途、应付账款金额
        if (deptCode.startsWith("S")) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("TOriAmount_") * -1);
        }

        // Applies all collected stock, MRP and payable changes at once; an exception here stops
        // before the header is reset.
        um.execute();

        // 单据主体更新
        cdsTranH.edit();
        // The header returns to an unconfirmed draft, with its bill link cleared and its transfer
        // state set back to waiting.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        // 完工入库后部门的金额也需同步更新
        updateDeptAmount(cdsTranH.getString("DeptCode_"), cdsTranH.getDouble("TOriAmount_"));

        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        // The reverted header and lines are uploaded to the ERP sync as a TranAD set.
        sync.upload(dataIn(), "TranAD", ds);

        // 跨月调整需简易月结反算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("完工入库单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // These header values are what update_status passes to the CP cancel queue.
        DataSet dataOut = dataOut();
        dataOut.head().setValue("createType", createBillEnum);
        dataOut.head().setValue("BillNo_", billNo);
        dataOut.head().setValue("CorpNo_", this.getCorpNo());
        dataOut.head().setValue("SrcNo_", tbNo);
        dataOut.head().setValue("SupCode_", deptCode);
        dataOut.head().setValue("TB_", cdsTranH.getString("TB_"));

        String tempStr = String.format(Lang.as("%s 撤消了已生效的完工入库单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Confirms a draft AD. After rights, transfer, date, status, type and period checks, it may
     * set the date to today and fills the header warehouse. Each line gets its warehouse, cost and
     * amount, plus lot and box records when used, and stock, MRP and order in quantities are
     * raised. Supplier departments get a payable, the department amount is lowered, and the header
     * is marked final. Auto BCs may follow.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        TWHControl whs = TWHControl.getWHControl(this);
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        DataValidateException.stopRun(Lang.as("您没有完工入库单生效权限，不允许生效单据！"), !ps.isFinish());
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 单据日期不允许大于当月
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        if (!TBType.AD.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException(Lang.as("当前单据对应单别不是完工入库单，不允许生效，请重新进入此单据！"));
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        cdsTranH.edit();
        // The date is changed before setBookMonth below, so stock is booked in the month of the
        // new date.
        if (UpdateTBDateToEffectiveDate.isOn(this)) // 准备生效单据，将单据日期改为生效日期
            cdsTranH.setValue("TBDate_", new FastDate());
        // Without warehouse control the header gets the localised placeholder name, which also
        // passes the empty check below.
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        cdsTranH.post();

        String whCode = cdsTranH.getString("WHCode_");
        DataValidateException.stopRun(Lang.as("仓别不允许为空"), "".equals(whCode));

        double FOriAmount = 0;
        // Right after OpenTranDetail the cursor sits at the first line, so eof means there are no
        // lines.
        if (cdsTranB.eof())
            throw new DataQueryException(Lang.as("单身记录为空，不允许确认单据！"));

        UpdateInNum updateInNum = new UpdateInNum(this);
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook()
                .setUpdateLastDate(true)
                .setUpdateCostUP(UpdateInUPFromAA.isOn(this)));
        um.addBook(new StockDetailBook()
                .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        // 库存批次异动表
        StockNumLogAppend stockLog = new StockNumLogAppend();

        // 批号
        LotNo_AD bean = Application.getBean(this, LotNo_AD.class);
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AD.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_"); // 批号来源
        if (lotNoSource == 0) // 未设置时默认以单号作为批号
            lotNoSource = 1;

        // 分箱
        int lastNo = 0;
        String no = "000";
        String remark = "";
        String date = null;
        // A corp number equal to this literal takes its lot numbers from CustomerList.getLotNo and
        // stays out of the box numbering here.
        boolean is184022 = "184022".equals(this.getCorpNo());
        if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !is184022) {
            String deptCode = cdsTranH.getString("DeptCode_");
            // 批分箱，批号生成规则：部门备注（~之前部分）+ yyMMdd日期 + 三位递增箱号
            // 获取今日最大箱号
            MysqlQuery max = new MysqlQuery(this);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            // Only rows whose AppDate_ starts with today's date are considered, so box numbers
            // restart each day; the LotNo_ prefix is remark's value at this point.
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", this.getCorpNo(), new FastDate(), remark);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.openReadonly();
            // BoxNo_ must be numeric, as it is parsed; with no row today counting starts from 0.
            lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !Utils.isEmpty(deptCode)) {
                // 暂定为客户简称
                remark = EntityQuery.findOne(this, DeptEntity.class, deptCode)
                        .get()
                        .getRemark_();
                // Example: a department remark "AB~rest" gives the prefix "AB"; a remark without
                // "~" is used whole.
                int index = remark.indexOf("~");
                if (index != -1)
                    remark = remark.substring(0, index);
            }
            date = new Datetime().format("yyMMdd");
        }
        cdsTranB.first();
        double tNum = 0;
        while (cdsTranB.fetch()) {
            // getBodyWH picks the line's warehouse from warehouse control, with the header
            // warehouse as fallback; an empty result stops the confirm.
            String cwCode = whs.getBodyWH(cdsTranB, whCode);
            DataValidateException.stopRun(Lang.as("仓别不允许为空"), "".equals(cwCode));

            // Cost is PartInfo's CostUP_, falling back to InUP_ when that is 0, and 0 when the
            // part is missing; example: CostUP_ 0 and InUP_ 3.2 give 3.2.
            double costUP = this.getProductCostPrice(this, cdsTranB.getString("PartCode_"));
            String partCode = cdsTranB.getString("PartCode_");
            double num = cdsTranB.getDouble("Num_");
            String ordNo = cdsTranB.getString("OrdNo_");
            String ordIt = cdsTranB.getString("OrdIt_");

            tNum += num;
            cdsTranB.edit();
            cdsTranB.setValue("CWCode_", cwCode);
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", costUP);
            // The amount is recomputed from price and quantity, so FOriAmount and the header total
            // follow the lines at confirm time.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            // 判断是否启用批号
            if (bean.isUseLotNo(this, partCode)) {
                if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) { // 批分箱
                    String manageNo = cdsTranH.getString("ManageNo_");
                    FastDate tbDate = cdsTranH.getFastDate("TBDate_");
                    // Box records for this source, part and order line; when none exist, one box
                    // covering the whole quantity is created.
                    var open = EntityMany.open(this, ProdayDetailEntity.class, where -> {
                        where.eq("CorpNo_", this.getCorpNo())
                                .eq("TBNo_", manageNo)
                                .eq("PartCode_", partCode)
                                .eq("OrdNo_", ordNo)
                                .eq("OrdIt_", ordIt);
                    });

                    // 完工入明细数据，没有则自动创建
                    if (open.isEmpty()) {
                        String enDesc = EntityOne.open(this, PartinfoEntity.class, partCode).get().getEnDesc_();
                        String lotNo;
                        String boxNo;
                        if (is184022) {
                            lotNo = CustomerList.getLotNo(this, TBType.OP);
                            boxNo = null;
                        } else {
                            // Example: lastNo 11 becomes 12, "000" + 12 = "00012" keeps the last
                            // three characters "012", and the lot becomes prefix + yyMMdd + "012".
                            lastNo++;
                            String newBoxNo = no + lastNo;
                            boxNo = newBoxNo.substring(newBoxNo.length() - 3);
                            lotNo = remark + date + boxNo;
                        }
                        open.insert((entity) -> {
                            entity.setTBNo_(manageNo);
                            entity.setPartCode_(partCode);
                            entity.setEnDesc_(enDesc);
                            entity.setOrdNo_(ordNo);
                            // OrdIt_ must be numeric, because it is parsed into an Integer.
                            entity.setOrdIt_(Integer.valueOf(ordIt));
                            entity.setBoxNo_(boxNo);
                            entity.setLotNo_(lotNo);
                            entity.setNum_(num);
                            entity.setCompensateNum_(0D);
                            entity.setReject_(ProdayDetailEntity.RejectEnum.合格);
                        });
                    }

                    // 按分箱明细保存批号
                    DataSet cdsTmp = open.dataSet().disableStorage();
                    while (cdsTmp.fetch()) {
                        String lotNo = cdsTmp.getString("LotNo_");
                        if (is184022)
                            bean.save(tbNo, lotNo, tbDate, partCode, cdsTmp.getDouble("Num_"), cwCode, "", tbDate, new Datetime(), cdsTmp.getString("FK_"));
                        else
                            bean.save(tbNo, lotNo, tbDate, partCode, cdsTmp.getDouble("Num_"), cwCode, "", tbDate);
                    }
                } else {
                    // 同步批号档
                    String lotNo;
                    // Same lot number source rule as in revert: 1 the document number, 2 the order
                    // number, anything else the order's ManageNo_, and an empty source value stops
                    // the confirm.
                    if (lotNoSource == 1) {
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) {
                        lotNo = cdsTranB.getString("OrdNo_");
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是订单号，订单号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    } else {
                        lotNo = getOrdManageNo(cdsTranB.getString("OrdNo_"));
                        if (Utils.isEmpty(lotNo))
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是订单管理编号，订单管理编号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cdsTranB.getString("CWCode_"), "", cdsTranH.getFastDate("TBDate_"));
                }
            }

            // Summed line amounts replace the header's TOriAmount_ when the header is written
            // below.
            FOriAmount += cdsTranB.getDouble("OriAmount_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            //单据更新 +库存
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(partCode);
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setInNum(num);
            // The in amount leaves out spare quantity: Num_ 10, SpareNum_ 2 and OriUP_ 5 give (10
            // - 2) × 5 = 40.
            stockData.setInAmount((num - spareNum) * oriUP);

            //用于生成库存批次异动表
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    partCode, cdsTranB.getString("CWCode_"), num, 1);

            // 调整工单入库数、在制数
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(partCode);
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            // The make quantity is lowered by Num_, taking the stocked quantity out of production.
            data1.setMakeNum(cdsTranB.getDouble("Num_") * -1);
            if (!(cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_")))) {
                // 调整工单入库数、在制数
                updateInNum.setOrd(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                updateInNum.updateNum(um, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
            }

            // 更新商品档
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            String defalutCW = cdsTranB.getString("DefaultCW_");
            // The part's default warehouse is changed only when the option is on, the line carries
            // a DefaultCW_ and it differs from the stored value.
            if (partInfo.isPresent()
                    && cdsTranB.current().hasValue("DefaultCW_")
                    && !defalutCW.equals(partInfo.get().getDefaultCW_())
                    && EnableUpdateCWByBill.isOn(this)) {
                partInfo.update(item -> item.setDefaultCW_(defalutCW));
            }
        }

        // 调整供应商应付账款金额
        String deptCode = cdsTranH.getString("DeptCode_");
        // The payable uses the header total as it stood before the recomputed FOriAmount is
        // written below, for example the total set by AppendTranAD or the save.
        if (deptCode.startsWith("S")) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("DeptCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("TOriAmount_"));
        }

        // All collected changes are applied together here; any failure throws before the header is
        // marked final.
        um.execute();

        // 修改主档
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // From here on TOriAmount_ holds the recomputed line total, and TNum_ the summed quantity.
        cdsTranH.setValue("TOriAmount_", FOriAmount);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("TNum_", tNum);

        // 完工入库后部门的金额也需同步更新
        updateDeptAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));

        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAD", ds);

        // 跨月生效需简易月结反算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("完工入库单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        {
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的完工入库单 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // 单据确认后自动生成 BC 单据
            if (CorpConfig.opToADAutoCreateBC(this)) {
                // 由委外入库单生成的入库单不处理
                if (!cdsTranH.getString("ManageNo_").startsWith(TBType.AA.name())) {
                    String bcNo = createBCByOP(this, cdsTranH.current());
                    dataOut().head().setValue("BCNo_", bcNo);
                }
            }
        }
        return true;
    }

    /**
     * Looks up the order's ManageNo_; an empty order number returns "" without a query, and an
     * unknown order also gives "".
     */
    private String getOrdManageNo(String ordNo) {
        if (Utils.isEmpty(ordNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ManageNo_ from %s", "OrdH");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", ordNo)
                .build();
        ds.openReadonly();

        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * Returns the part's CostUP_, or InUP_ when CostUP_ is 0, or 0 when the part is not found.
     */
    private double getProductCostPrice(IHandle handle, String partCode) {
        double value = 0;
        PartinfoEntity item = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).orElse(null);
        if (item != null) {
            value = item.getCostUP_();
            if (value == 0)
                value = item.getInUP_();
        }
        return value;
    }

    /**
     * Voids a draft AD. After the rights check it rejects documents that are already void, still
     * final or being transferred, then sets Status_ -1. Lines without an order lower the make
     * quantity by Num_. With QR scanning on, the source line of each scanned line is marked as not
     * received, and the document's lot records are deleted. A confirmed document must be reverted
     * first, which is why DeleteAD calls UpdateStatus0 before this.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        DataValidateException.stopRun(Lang.as("您没有完工入库单作废权限，不允许作废单据！"), !ps.isRecycle());

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Only lines without an order number change the MRP make quantity here.
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setMakeNum(cdsTranB.getDouble("Num_") * -1);
            }
            // Runs only for lines that carry SrcNo_; elseThrow aborts the void when the source
            // update fails.
            if (scanQrcode && cdsTranB.current().hasValue("SrcNo_"))
                ManufactureServices.TAppODToTB.receiveBody.callLocal(this, DataRow.of(
                        "TBNo_", cdsTranB.getString("SrcNo_"),
                        "It_", cdsTranB.getInt("SrcIt_"),
                        "IsReceive_", false,
                        "ADOpera_", true
                )).elseThrow();
        }

        // Applies the collected MRP changes after the header has been marked void, both in the
        // caller's transaction.
        um.execute();

        // 删除当前单据在批号档中的信息
        Application.getBean(this, LotNo_AD.class).delete(this, tbNo);

        {
            String tempStr = String.format(Lang.as("%s 作废了草稿状态的完工入库单 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    @DataValidate(value = "ym", name = "年月")
    public DataSet calculateMonth(IHandle handle, DataRow headIn) {
        var date = new FastDate(headIn.getString("ym"));

        MysqlQuery query = new MysqlQuery(handle);
        // Rows are grouped by type, customer and part, so each row is one product's monthly total
        // for one customer.
        query.add("select ordh.CusCode_,p.Code_,h.TB_,sum(b.Num_) as Num_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.add("inner join %s ordh on b.CorpNo_=ordh.CorpNo_ and b.OrdNo_=ordh.TBNo_", "OrdH");
        query.add("inner join %s ordb on b.CorpNo_ = ordb.CorpNo_ and b.OrdNo_=ordb.TBNo_ and b.OrdIt_=ordb.It_", "OrdB");
        query.add("inner join %s p on ordb.CorpNo_=p.CorpNo_ and ordb.PartCode_=p.Code_", "PartInfo");
        var where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", date.toMonthBof(), date.toMonthEof())
                .in("h.TB_", List.of(TBType.AD.name(), TBType.BA.name()))
                .eq("h.Status_", 1)
                .isNull("b.WKNo_", false)
                .neq("b.WKNo_", "");
        if (headIn.hasValue("partCode"))
            where.eq("p.Code_", headIn.getString("partCode"));
        where.eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        where.build();

        query.add("group by h.TB_,ordh.CusCode_,b.PartCode_");
        // AD sorts before BA, so each material's standard quantity is complete before BA rows
        // compute profit against it.
        query.add("order by h.TB_");

        query.openReadonly();

        var dataOut = new DataSet();
        // Cache of filtered BOM lines keyed "part-customer", with the BOM that has no customer
        // kept under the bare part code for reuse.
        var map = new HashMap<String, DataSet>();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (query.fetch()) {
            String partCode = query.getString("Code_");
            String cusCode = query.getString("CusCode_");
            String key = String.join("-", partCode, cusCode);
            DataSet cdsBOM;
            if (!map.containsKey(key)) {
                BuildQuery f = new BuildQuery(handle);
                f.byField("a.CorpNo_", handle.getCorpNo());
                f.byField("a.PartCode_", partCode);
                f.byField("b.Final_", true);
                f.byField("h.CusCode_", cusCode);
                // Only BOM lines of type MBOM or with an empty type are used.
                f.byParam(String.format("(b.BomType_='' or b.BomType_='%s')", "MBOM"));

                f.add("select b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
                f.add("from %s a", "BOMB");
                f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
                f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
                cdsBOM = f.openReadonly();

                // BOM优先级: 指定客户的BOM > 不指定客户的BOM
                if (cdsBOM.eof()) {
                    if (!map.containsKey(partCode)) {
                        BuildQuery f2 = new BuildQuery(handle);
                        f2.byField("a.CorpNo_", handle.getCorpNo());
                        f2.byField("a.PartCode_", partCode);
                        f2.byField("b.Final_", true);
                        f2.byParam("ltrim(rtrim(h.CusCode_))=''");
                        f2.byParam(String.format("(b.BomType_='' or b.BomType_='%s')", "MBOM"));

                        f2.add("select b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
                        f2.add("from %s a", "BOMB");
                        f2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
                        f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
                        cdsBOM = f2.openReadonly();
                        map.put(partCode, cdsBOM);
                    } else {
                        cdsBOM = map.get(partCode);
                    }
                }
                map.put(key, cdsBOM);

                // BOM lines get descriptions and classes from the part cache and are dropped when
                // they fail any of the SubClass1_, SubClass2_, SubClass3_ or subCode filters, so
                // cached BOMs are already filtered.
                while (cdsBOM.fetch()) {
                    String materialPartCode = cdsBOM.getString("PartCode_");
                    var optional = partList.get(materialPartCode);
                    if (optional.isPresent()) {
                        PartinfoEntity item = optional.get();
                        cdsBOM.setValue("Desc_", item.getDesc_());
                        cdsBOM.setValue("Spec_", item.getSpec_());
                        cdsBOM.setValue("Class1_", item.getClass1_());
                        cdsBOM.setValue("Class2_", item.getClass2_());
                        cdsBOM.setValue("Class3_", item.getClass3_());
                        cdsBOM.setValue("Unit_", item.getUnit_());
                    }

                    // 过滤
                    if (headIn.hasValue("SubClass1_") && !Objects.equals(headIn.getString("SubClass1_"), cdsBOM.getString("Class1_"))) {
                        cdsBOM.delete();
                        continue;
                    }
                    if (headIn.hasValue("SubClass2_") && !Objects.equals(headIn.getString("SubClass2_"), cdsBOM.getString("Class2_"))) {
                        cdsBOM.delete();
                        continue;
                    }
                    if (headIn.hasValue("SubClass3_") && !Objects.equals(headIn.getString("SubClass3_"), cdsBOM.getString("Class3_"))) {
                        cdsBOM.delete();
                        continue;
                    }
                    if (headIn.hasValue("subCode") && !Objects.equals(headIn.getString("subCode"), cdsBOM.getString("PartCode_"))) {
                        cdsBOM.delete();
                        continue;
                    }
                }
            } else {
                // A part-customer pair seen before reuses its cached BOM; a part with neither
                // entry is skipped.
                if (map.containsKey(key)) {
                    cdsBOM = map.get(key);
                } else if (map.containsKey(partCode)) {
                    cdsBOM = map.get(partCode);
                } else {
                    continue;
                }
            }

            double num = query.getDouble("Num_");
            cdsBOM.first();
            while (cdsBOM.fetch()) {
                String materialCode = cdsBOM.getString("PartCode_");

                // 小数位数
                int point = DitengCommon.getPoint(handle, cdsBOM.getString("Unit_"));
                // Material quantity is num × AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_,
                // rounded to the unit's decimals; example: 100 × 2 / 1 × 1.05 + 1 = 211.
                double materialNum = Utils.roundTo(num * cdsBOM.getDouble("AssNum_") / cdsBOM.getDouble("BaseNum_") * (1 + cdsBOM.getDouble("LoseRate_")) + cdsBOM.getDouble("FixedLoss_"), -point);

                // Rows are merged per material code, so a material used by several products adds
                // up into one output row.
                if (!dataOut.locate("PartCode_", materialCode)) {
                    dataOut.append();
                    dataOut.setValue("Desc_", cdsBOM.getString("Desc_"));
                    dataOut.setValue("Spec_", cdsBOM.getString("Spec_"));
                    dataOut.setValue("PartCode_", cdsBOM.getString("PartCode_"));
                    dataOut.setValue("Unit_", cdsBOM.getString("Unit_"));
                    dataOut.setValue("Class1_", cdsBOM.getString("Class1_"));
                    dataOut.setValue("Class2_", cdsBOM.getString("Class2_"));
                    dataOut.setValue("Class3_", cdsBOM.getString("Class3_"));

                }
                String tb = query.getString("TB_");
                if (TBType.AD.name().equals(tb)) {
                    // AD rows only raise the standard quantity and skip the profit math.
                    dataOut.setValue("standard_num_", dataOut.getDouble("standard_num_") + materialNum);
                    continue;
                }

                double useNum = dataOut.getDouble("use_num_") + materialNum;
                dataOut.setValue("use_num_", useNum);
                double standardNum = dataOut.getDouble("standard_num_");
                double profitNum = standardNum - useNum;
                dataOut.setValue("profit_num_", profitNum);
                // Percent is the rounded ratio × 100, or 0 without a positive standard; example:
                // standard 211 and use 200 give profit 11 and 0.05 × 100 = 5.
                double profitPrecent = standardNum > 0 ? Utils.roundTo((profitNum / standardNum), -2) * 100 : 0;
                dataOut.setValue("profit_precent_", profitPrecent);
            }
        }
        // Output is ordered by material class, then description and spec.
        dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
        return dataOut.setOk();
    }

    public static void main(String[] args) {
        // Standalone entry point that runs ServiceSign.buildSourceCode for this class.
        ServiceSign.buildSourceCode(TAppTranAD.class);
    }

    /**
     * Hook called by AppendTranAD after the header defaults are set, letting plugins change the
     * new header from the source header.
     */
    public interface Plugin_TAppTranAD_AppendTranAD extends Plugin {
        void AppendTranAD_setTranH(DataRow cdsSeH, MysqlQuery cdsTranH);
    }
}
