/*
 * Saves a completion stock-in document (type AD) from the service input into the TranC2H header
 * and TranC2B body tables. append creates a new document under a generated number, and modify
 * rewrites an existing unconfirmed one. Both validate the header, write it through saveHead, and
 * then pass each input row through saveBody. saveBody registers work-order stock quantities on an
 * UpdateManager, which is executed only after every row is posted. When work-order QR scanning is
 * on, rows carrying a source document also switch that source line's receive flag through a local
 * manufacture service call.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;

/**
 * 完工入库单保存
 */
public class TranADSave extends CustomService {
    /**
     * Resolves the head warehouse and each row's warehouse from the input.
     */
    private TWHControl whs;
    /**
     * Header of the incoming data, read once in the constructor; both save paths and saveHead
     * validate and copy from it.
     */
    private DataRow headIn;
    private DataSet dataIn;

    public TranADSave(CustomService owner) {
        super.init(owner, true);
        whs = TWHControl.getWHControl(this);
        headIn = dataIn().head();
        dataIn = dataIn();
    }

    // 先新增一张入库单证号
    // 在循环新增单据的单身数据
    public boolean append() throws DataException {
        // 禁止 已生成的数据不允许重新修改
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));

        // 判断结付方式，只支持 1=月结
        DataValidateException.stopRun(Lang.as("收款方式错误，系统只支持月结收款方式！"), headIn.getInt("PayType_") != 1);

        // 首先判断部门是否存在
        String deptCode = headIn.getString("DeptCode_");
        // The department code is used directly as the DeptEntity key, so any code without a
        // matching entity stops the save.
        DataValidateException.stopRun(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！"), !this.existsDept(deptCode));

        // 取得传入的单号，如果有单号的话就报错
        String tbNo = headIn.getString("TBNo_");
        // Numbers are always generated here, so any non-empty incoming TBNo_ is rejected rather
        // than honoured.
        DataValidateException.stopRun(Lang.as("系统不支持自定义单号！"), !"".equals(tbNo));

        // 生成新单号
        tbNo = BuildTBNo.CreateOfTB(this, TBType.AD);

        // 取仓库信息是否允许为空
        String whCode = whs.getHeadWH(headIn);
        // An empty head warehouse stops the save before anything is written.
        DataValidateException.stopRun(Lang.as("仓别不允许为空"), "".equals(whCode));

        // 判断完毕，开始生成单据
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 查出入库单数据
        cdsTranH.add("select * from %s ", "TranC2H");
        // 重复的话，不允许入库
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        // The query is opened for the freshly generated number, so finding a row means that number
        // is already taken in TranC2H.
        DataValidateException.stopRun(String.format(Lang.as("自动生成的单据 %s 已存在，请退出系统！"), tbNo), !cdsTranH.eof());

        // 查出入库单单身数据
        cdsTranB.add("select * from %s ", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        // For a new number this opens an empty body set, which saveBody appends into; its locate
        // on It_ can still hit a row appended earlier in the same loop.
        cdsTranB.open();

        // 主档
        cdsTranH.append();
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("AppUser_", getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        this.saveHead(cdsTranH, tbNo, whCode);
        // The header is posted first so that its stored TBDate_ can set the book month and be
        // passed as the date of every body row.
        cdsTranH.post();

        // 在用 UpdateManager 生成库存流水及库存汇总
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        // 如果单身记录超过500笔要提示分多张单据保存
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        // The row limit is checked after the header is posted: 500 rows pass, and 501 rows stop
        // the save.
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);
        dataIn().first();
        // saveBody reads the input row under the cursor, so each fetch must be followed by one
        // saveBody and one post of the body row it touched.
        while (dataIn().fetch()) {
            this.saveBody(um, cdsTranB, tbNo, whCode, cdsTranH.getFastDate("TBDate_"), scanQrcode);
            cdsTranB.post();
        }

        // 并由 UpdateManager 更新入库流水及库存汇总
        um.execute();
        // The caller gets back the saved header, including the generated TBNo_, together with all
        // body rows.
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /*
     * 先找回要修改的入库单证号
     * 根据单证号取出单身数据，删除传入数据中已没有的单身，并同步处理关联工单
     * 如果有新加的单身记录，需要增加
     */
    public boolean modify() throws DataException {
        // 禁止 已生成的数据不允许重新修改
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));

        // 判断结付方式，只支持 1=月结
        DataValidateException.stopRun(Lang.as("收款方式错误，系统只支持月结收款方式！"), headIn.getInt("PayType_") != 1);

        // 首先判断部门是否存在
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！"), !this.existsDept(deptCode));

        // 取得传入的单号，如果没有的话就报错
        String tbNo = headIn.getString("TBNo_");
        // Unlike append, modify needs the number of an existing document.
        DataValidateException.stopRun(Lang.as("完工入库单号不允许为空！"), "".equals(tbNo));

        // 取仓库信息是否允许为空
        String whCode = whs.getHeadWH(headIn);
        DataValidateException.stopRun(Lang.as("仓别不允许为空"), "".equals(whCode));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 查出入库单数据
        cdsTranH.add("select * from %s ", "TranC2H");
        // 单据不存在或已确认的话，不允许保存
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("传入完工入库单号 %s 不存在！"), tbNo), cdsTranH.eof());
        // Status_ 1 marks a confirmed document; saveHead resets Status_ to 0 and Final_ to false
        // for every document it saves.
        DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), cdsTranH.getInt("Status_") == 1);

        // 查出入库单单身数据
        cdsTranB.add("select * from %s ", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();

        // 保存主档
        cdsTranH.edit();
        this.saveHead(cdsTranH, tbNo, whCode);
        cdsTranH.post();

        // 在用 UpdateManager 生成库存流水及库存汇总
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        boolean scanQrcode = EnableScanWPQRCode.isOn(this);

        // 处理单身数据
        cdsTranB.first();
        // Each stored row without OrdNo_ first has its quantity reversed; saveBody adds it back
        // for rows that are kept. For example, stored Num_ 10 resaved as 8 nets -10 + 8 = -2, and
        // a deleted row nets -10.
        while (cdsTranB.fetch()) {
            // 这里老数据没有订单号或工单号时，需要反写回工单未入库量
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setMakeNum(cdsTranB.getDouble("Num_") * -1);
            }

            // 传入数据中找不到的单身记录，则删除
            if (!dataIn.locate("TBNo_;It_", cdsTranB.getString("TBNo_"), cdsTranB.getInt("It_"))) {
                // 记录单身没有了，需要取消对应来源单身的接收
                if (scanQrcode && cdsTranB.current().hasValue("SrcNo_") && !headIn.hasValue("NotReceive_")) {
                    ManufactureServices.TAppODToTB.receiveBody.callLocal(this, DataRow.of("TBNo_",
                            cdsTranB.getString("SrcNo_"), "It_", cdsTranB.getInt("SrcIt_"), "IsReceive_", false,
                            "ADOpera_", true)).elseThrow();
                }
                cdsTranB.delete();
            }
        }

        // 如果单身记录超过500笔要提示分多张单据保存
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);

        // 统计本批次录入的合计金额，并保存
        double toriAmount = 0;
        double tNum = 0;
        dataIn().first();
        // Totals come from the values just posted to the body rows. For example, rows with Num_ 3
        // and 5 give TNum_ 8; stored rows that were not matched were already deleted, so they add
        // nothing.
        while (dataIn().fetch()) {
            // 保存单身
            this.saveBody(um, cdsTranB, tbNo, whCode, cdsTranH.getFastDate("TBDate_"), scanQrcode);
            cdsTranB.post();

            toriAmount += cdsTranB.getDouble("OriAmount_");
            tNum += cdsTranB.getDouble("Num_");
        }
        // 并由 UpdateManager 更新入库流水及库存汇总
        um.execute();

        // The header is edited again to replace the TOriAmount_ that saveHead copied from the
        // input with the computed sum.
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", toriAmount); // 统计本次金额
        cdsTranH.setValue("TNum_", tNum);
        cdsTranH.post();

        // 将单身的It_递增
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }

        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    // 保存单身
    private void saveBody(UpdateManager um, MysqlQuery cdsTranB, String tbNo, String defaultWH, FastDate tbDate,
                          boolean scanQrcode) throws DataValidateException, ServiceExecuteException {
        // The head warehouse is passed as the default for the row's warehouse; an empty result
        // stops the save.
        String cwCode = whs.getBodyWH(this.dataIn(), defaultWH);
        DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(cwCode));
        // Input rows are matched to body rows by It_ alone. A match is edited in place, and no
        // match appends a new row.
        if (!cdsTranB.locate("It_", dataIn.getInt("It_"))) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            // A new row with It_ 0 takes its position in the input; for example, the third input
            // row gets It_ 3 from recNo().
            if (dataIn.getInt("It_") == 0) {
                cdsTranB.setValue("It_", dataIn.recNo());
            } else {
                cdsTranB.setValue("It_", dataIn.getInt("It_"));
            }
            // Only newly appended rows mark their source line as received, so resaving an existing
            // row does not call the service again.
            if (scanQrcode && (!dataIn.isNull("SrcNo_"))) {
                ManufactureServices.TAppODToTB.receiveBody.callLocal(this, DataRow.of("TBNo_", dataIn.getString("SrcNo_"),
                        "It_", dataIn.getInt("SrcIt_"), "IsReceive_", true, "ADOpera_", true)).elseThrow();
            }
        } else {
            cdsTranB.edit();
        }
        cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
        cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
        cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
        cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
        cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
        cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
        cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
        cdsTranB.setValue("CostUP_", dataIn.getDouble("CostUP_"));
        cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
        cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
        cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
        cdsTranB.setValue("Final_", false);
        // The order fields are written only when the input has those columns; otherwise an edited
        // row keeps its stored values.
        if (dataIn.fields().exists("OrdNo_")) {
            cdsTranB.setValue("OrdNo_", dataIn.getString("OrdNo_"));
        }
        if (dataIn.fields().exists("OrdIt_")) {
            cdsTranB.setValue("OrdIt_", dataIn.getInt("OrdIt_"));
        }
        // With no unit rate given, the rate defaults to 1 and Num1_ mirrors Num_; for example,
        // Num_ 12 gives Num1_ 12.
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }
        cdsTranB.setValue("CWCode_", cwCode);
        cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        cdsTranB.setValue("SrcNo_", dataIn.getString("SrcNo_"));
        cdsTranB.setValue("SrcIt_", dataIn.getInt("SrcIt_"));
        cdsTranB.setValue("WKNo_", dataIn.getString("WKNo_"));
        // 这里老数据没有订单号或工单号时，需要反写回工单未入库量
        if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tbDate);
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setMakeNum(cdsTranB.getDouble("Num_"));
        }
    }

    // 保存主档（总单），写入前需要完成对单头日期、币别及汇率的检查
    private void saveHead(MysqlQuery cdsTranH, String tbNo, String whCode) throws DataValidateException {
        // These checks run before any field is written, so a failed check leaves the header record
        // untouched.
        DataValidateException.stopRun(Lang.as("单据日期不允许为空"), !headIn.hasValue("TBDate_"));
        // Only CNY passes; a missing currency fails the same test.
        DataValidateException.stopRun(Lang.as("币别不允许为空，且暂只支持人民币(CNY)币别！"),
                !"CNY".equals(headIn.getString("Currency_")));
        DataValidateException.stopRun(Lang.as("汇率不允许为零"), headIn.getDouble("ExRate_") == 0);

        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "DeptCode_", "SalesCode_", "ManageNo_", "Remark_",
                "PayType_", "OrdNo_"});

        cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
        cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("TB_", TBType.AD.name());
        // The header number is always set from the caller's tbNo, never taken from the input.
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("LineCode_", headIn.getString("LineCode_"));
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
    }

    // 判断是否存在部门
    private boolean existsDept(String deptCode) {
        // Existence is decided only by whether the entity lookup returns a value.
        return EntityQuery.findOne(this, DeptEntity.class, deptCode).isPresent();
    }
}
