package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.stock.entity.WPProcDetailEntity;
import com.sytenix.stock.forms.lotNo.LotNo_BA;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTranBA.class);

    @Autowired
    private UserList userList;

    private void process(MysqlQuery cdsTranB, String tbNo, String it) throws DataQueryException {
        if ("".equals(tbNo) || "".equals(it) || "0".equals(it)) {
            return;
        }

        MysqlQuery cdsOrd = new MysqlQuery(this);
        cdsOrd.add("select PartCode_ from %s ", "OrdB");
        cdsOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' ", getCorpNo(), tbNo, it);
        cdsOrd.open();
        if (cdsOrd.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s，订序 %s，不存在！"), tbNo, it));
        }

        String partCode = cdsOrd.getString("PartCode_");
        // 主料部份
        MysqlQuery cdsBOM = new MysqlQuery(this);
        cdsBOM.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_ from %s b ", "BOMB");
        cdsBOM.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ ", "BOML1");
        cdsBOM.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 ", getCorpNo(), partCode);
        cdsBOM.add("and l1.MainMaterial_=1 and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        cdsBOM.open();
        if (!cdsBOM.eof()) {
            if (cdsTranB.locate("PartCode_;OrdNo_;OrdIt_", cdsBOM.getString("PartCode_"), tbNo, it)) {
                double num = cdsTranB.getDouble("Num_");
                double assNum = cdsBOM.getDouble("AssNum_");
                double baseNum = cdsBOM.getDouble("BaseNum_");
                double loseRate = cdsBOM.getDouble("LoseRate_");
                double makeNum = 0;
                if (assNum != 0) {
                    makeNum = (num * baseNum / assNum) / (1 + loseRate);
                }
                cdsTranB.edit();
                cdsTranB.setValue("ProductCode_", partCode);
                cdsTranB.setValue("MakeNum_", Utils.roundTo(makeNum, 0));
                cdsTranB.post();
            }
        }
    }

    //作废领料单
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有生产领料单作废权限，不允许作废！"), !ps.isRecycle());

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        Set<String> wkNos = new HashSet<>();
        Set<String> procCodes = new HashSet<>();
        while (cdsTranB.fetch()) {
            var data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_") * -1);
            // 非工单执行时更新
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                data.setPlanNum(cdsTranB.getDouble("Num_") * -1);
            }
            if (!"".equals(cdsTranB.getString("WKNo_"))) {
                wkNos.add(cdsTranB.getString("WKNo_"));
            }
            //派工状态更新
            if (!"".equals(cdsTranB.getString("WKNo_")) && !"".equals(cdsTranB.getString("ProcCode_"))) {
                procCodes.add(cdsTranB.getString("WKNo_") + "`" + cdsTranB.getString("ProcCode_"));
            }
        }

        // 启用扫码派工时，单据取消后，派工状态变更为“已派工” 若不启用扫码派工，不变更派工状态
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        if (procCodes.size() > 0 && scanQrCode) {
            for (var item : procCodes) {
                var arr = item.split("`");
                EntityOne.open(this, WPProcDetailEntity.class, arr[0], arr[1]).update(obj -> {
                    obj.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                });
            }
        }

        //删除线边仓库存
        UpdateLineStock updateStock = Application.getBean(this, UpdateLineStock.class);
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();

        // 提交更新库存
        um.execute();

        // 标志领料单为作废
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 重置调度标志（但若同单号有其它调度所产生的领料单时不重置标志位）
        if (wkNos.size() > 0) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.* from %s h", "TranC2H");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            query.addWhere().eq("h.CorpNo_", getCorpNo())
                    .eq("h.TB_", TBType.BA.name())
                    .in("b.WKNo_", wkNos)
                    .gt("h.Status_", -1)
                    .build();
            query.add("group by h.tbno_");
            query.open();
            if (query.eof()) {
                BuildQuery f = new BuildQuery(this);
                f.byField("CorpNo_", getCorpNo());
                f.byRange("TBNo_", wkNos.toArray(new String[]{}));
                f.add("select * from %s", "WorkPlan");
                MysqlQuery work = f.open();
                while (work.fetch()) {
                    work.edit();
                    work.setValue("ToBA_", 0);
                    work.post();
                }
            }
        }

        //流水号处理
        Application.getBean(this, LotNo_BA.class).delete(this, tbNo);

        // 记录历史轨迹
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的生产领料单 %s"), getSession().getUserName(),
                tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 数据处理
    public boolean update_status() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case 0: // 重新打开
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确认
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                case -1: // 作废
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }

            if (result) {
                tx.commit();
            }
        }

        // 流程审核中不上传数据
        if (result && !dataOut().head().getBoolean("WorkFlow_")) {
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9BA(this, tbNo, status, cdsTranB);
            }
        }

        return true;
    }

    /**
     * 详细数据处理
     */
    public boolean getDetailData1() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("194005".equals(getCorpNo())) {
            if ("".equals(tbNo)) return true;
        }
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        ReportOptions app = new ReportOptions(this);
        // 生成单头
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,"
                + "TOriAmount_,WHCode_,QRCode_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), tbNo);
        cdsTmp.open();
        String qrcode = "";
        if (!cdsTmp.eof()) {
            qrcode = cdsTmp.getString("QRCode_");
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("LineName", "");
        }
        // 生成单身
        double totalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.AxleNum_,b.SingleWeight_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_,p.Brand_,");
        cdsTmp.add("b.SingleLength_,p.DefaultCW_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' order by b.It_", getCorpNo(), tbNo);
        cdsTmp.open();
        String ordNo = "";
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_", "Remark_", "CurStock_",
                    "OrdNo_", "OrdIt_", "CWCode_", "OriUP_", "OriAmount_", "Brand_", "AxleNum_", "SingleWeight_",
                    "SingleLength_", "DefaultCW_");
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                    && !Utils.isEmpty(cdsTmp.getString("OrdNo_"))) {
                MysqlQuery query9 = new MysqlQuery(this);
                query9.add("select Remark_");
                query9.add("from %s where CorpNo_='%s'", "OrdB", getCorpNo());
                query9.add("and TBNo_='%s' and It_='%s'", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"));
                query9.open();
                cdsTranB.setValue("BRemark_", !query9.eof() ? query9.getString("Remark_") : "");
            }

            cdsTranB.setValue("ManageNo_", "");
            setODManageNo(cdsTranB, cdsTranB.getString("OrdNo_"));
            if (app.getShowInUP() == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }

            totalNum += cdsTmp.getDouble("Num_");
            if ("".equals(ordNo)) {
                ordNo = cdsTmp.getString("OrdNo_");
            }
            // 生产物料清单增加套数字段
            if ("214007".equals(getCorpNo())) {
                setBomAssNum(cdsTranB, cdsTranB.getString("PartCode_"), cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
            }

            // 备注显示仓别
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("CWCode_"));
            }

            if ("194005".equals(getCorpNo()) && !Utils.isEmpty(cdsTranB.getString("OrdNo_"))) {
                this.setMakeListBInfo(cdsTranB, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), cdsTranB.getString("PartCode_"));
            }

            // 显示现存量计算
            cdsTranB.setValue("RemainStock", cdsTmp.getDouble("CurStock_") - cdsTranB.getDouble("Num_"));
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", totalNum);
        if (!"".equals(ordNo)) {
            MysqlQuery cdsTranOD = new MysqlQuery(this);
            cdsTranOD.add("select * from %s", "OrdH");
            cdsTranOD.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), ordNo);
            cdsTranOD.open();
            if (!cdsTranOD.eof()) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String remark = cdsTranH.getString("Remark_");
                if ("".equals(remark)) {
                    remark = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                } else {
                    remark += ";" + cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                }
                cdsTranH.setValue("Remark_", remark);
            }
        }

        //获取二维码
        String qrUrl = createQRCode(this, qrcode, tbNo, "TFrmTranBA.modify");
        cdsTranH.setValue("QRCode_", qrUrl);

        return true;
    }

    // 生成二维码
    private String createQRCode(IHandle handle, String qrcode, String tbNo, String tranUrl) {
        if (Utils.isEmpty(qrcode)) {
            //尝试生成二维码，并写入到对应的领料单中
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(getCorpNo());
            qrEntity.setData_(DataRow.of(
                    "corp_no_", getCorpNo(),
                    "tb_no_", tbNo,
                    "tran_url_", tranUrl).json());
            qrEntity.setName_(Lang.as("生产领料单二维码"));
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmSpecialDecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
            if (svrQR.isFail()) {
                log.error("领料单二维码生成失败 {}", svrQR.message(), new KnowallException().add("headIn", qrHeadIn.json()));
            } else {
                String value = svrQR.getString("code_");
                MysqlQuery cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select * from %s", "TranC2H");
                cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                cdsTmp.open();
                cdsTmp.edit();
                cdsTmp.setValue("QRCode_", value);
                cdsTmp.post();
                qrcode = value;
            }
        }

        //最终展示的二维码
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    // 取订单的管理编号及品名描述
    private void setODManageNo(DataSet dataOut, String ordNo) {
        if (Utils.isEmpty(ordNo)) {
            return;
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select h.ManageNo_,b.Desc_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), ordNo);
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut.setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut.setValue("ProductDesc", ds.getString("Desc_"));

            dataOut.head().setValue("ODManageNo", ds.getString("ManageNo_"));
            dataOut.head().setValue("ProductDesc", ds.getString("Desc_"));
        }
    }

}
