/*
 * Handles lot numbers on material requisition lines, the outgoing side of the lot ledger. The
 * first methods supply the menu entries, page title, form id, service sign and detail table name
 * for the lot picker. save inserts a pending outgoing detail row once per part, lot, document and
 * source document. updateNum_Status then finalises the document's rows and charges each row's
 * quantity against the source row's UsedNum_ and the total's OutNum_. Registered plugins can
 * narrow the row query and add checks through the nested interface.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

/**
 * Spring builds a new instance for each lookup. When a LotNoManager is injected by type, this bean
 * is preferred over the others.
 */
@Description("领料单批号实现类")
@Component
@Scope("prototype")
@Primary // 标记为主要的
public class LotNo_BA extends Handle implements LotNoManager {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBA", Lang.as("生产领料单"));
        header.addLeftMenu("TFrmTranBA.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    public String getFormId() {
        return "TFrmTranBA.modify";
    }

    public ServiceSign getServiceSign() {
        return ManufactureServices.TAppTranBA.update_status;
    }

    public String getTable() {
        return "tranc2";// 单据明细表
    }

    /**
     * Inserts only when no row matches all five conditions. An existing row is left as it is, so a
     * repeated save never changes its quantity.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {
        // 进售存条码管理：记录批号
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_lotno_detail");
        // Values are placed straight into the SQL text, so each one passes through escapeLiteral
        // first.
        ds.add("where CorpNo_='%s' and PartCode_='%s' and LotNo_='%s'", escapeLiteral(getCorpNo()),
                escapeLiteral(partCode), escapeLiteral(lotNo));
        ds.add("and TBNo_='%s' and SrcNo_='%s'", escapeLiteral(tbNo), escapeLiteral(srcNo));
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("PartCode_", partCode);
            ds.setValue("LotNo_", lotNo);
            ds.setValue("TBDate_", tbDate);
            ds.setValue("TBNo_", tbNo);
            ds.setValue("Type_", LotNoTypeEnum.出库);
            ds.setValue("Num_", num);
            ds.setValue("UsedNum_", 0.0);
            ds.setValue("CWCode_", cwCode);
            ds.setValue("Final_", false);
            ds.setValue("SrcNo_", srcNo);
            // 执行到此，代表此单身没有在库存转报表批号表中插入过，需要添加：程序创建日期，程序创建人字段
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * Doubles backslashes and single quotes so a value stays inside its quoted literal, for
     * example a'b\c becomes a''b\\c. A null value comes back as null.
     */
    private static String escapeLiteral(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Multiplies each row's quantity by status, so status 1 consumes the quantity from the source
     * row and a negative status gives it back. A DataValidateException is raised when a source or
     * total balance would go negative.
     */
    public void updateNum_Status(String tbNo, String partCode, int status)
        throws WorkingException, DataQueryException, DataValidateException {
        // 获取本单据的所有批号记录
        List<Plugin_LotNo_BA_updateNum_Status> pluginsList =
            PluginFactory.getPlugins(this, Plugin_LotNo_BA_updateNum_Status.class);
        SqlWhere sqlWhere = SqlWhere.create(LotNoDetailEntity.class);
        sqlWhere.eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", partCode)
                .eq("TBNo_", tbNo);
        SqlText sqlText = sqlWhere.build();
        // 各插件实现此方法，实现独立的sql条件过滤
        pluginsList.forEach(item -> item.updateNum_Status_attachAfterBuild(this, sqlText, partCode, tbNo));
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this,
            LotNoDetailEntity.class, sqlText);
        // 依此检查批号是否合理
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            // 更新最终保存批号标志
            item.setFinal_(status > 0);
            item.post();
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this,
                LotNoDetailEntity.class, (SqlWhere where) -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                    where.eq("TBNo_", srcNo);
                    where.eq("Type_", 0);
                });
            // 由各插件追加校验
            for (Plugin_LotNo_BA_updateNum_Status plugin : pluginsList) {
                // Plugin checks run before the built-in balance check and can stop the loop by
                // throwing DataQueryException.
                plugin.updateNum_Status_attachValidate(this, entityOne, status);
            }
            // 校验：领出数量必须 >= 退回累积数量
            LotNoDetailEntity objdetail = entityOne.get();
            // Computes the source row's free quantity after this line. Num_ 10, UsedNum_ 6, item 5
            // and status 1 give 10 - 6 - 5 = -1, which is rejected. With item 4 the result is 0,
            // and UsedNum_ becomes 10.
            if (Utils.roundTo((objdetail.getNum_() - objdetail.getUsedNum_()) - (item.getNum_() * status), -4) < 0) {
                throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                        (item.getNum_() * status)));
            }
            // 如果入库数量合理，则写入当前已领出的数量
            entityOne.update(entity -> entity.setUsedNum_(entity.getUsedNum_() + (item.getNum_() * status)));
            // 更新总转料单批号记录
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this,
                    LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            // OutNum_ grows before the check. With InNum_ 20, OutNum_ 18 and a line of 3 the
            // balance is -1, so the call fails before the total is posted.
            obj.setOutNum_(obj.getOutNum_() + (item.getNum_() * status));
            // 校验 领出数量必须 >= 退回累积数量
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                        (item.getNum_() * status)));
            }
            // 更新最终出库单号
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // For any status other than 1, the latest other row with Type_ value 1 for this
                // part and lot (highest UID_) becomes the last outgoing reference. If there is
                // none, the fields are cleared.
                SqlText sql = SqlWhere
                        .create(this, LotNoDetailEntity.class).eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo).neq("TBNo_", tbNo).eq("Type_", 1).build();
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this,
                        LotNoDetailEntity.class, sql).get();
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            // 提交汇整
            obj.post();
        }
    }

    /**
     * These are the hooks a plugin implements. attachAfterBuild runs once per call on the built
     * query, and attachValidate runs once per row with the source row's entity.
     */
    public interface Plugin_LotNo_BA_updateNum_Status extends Plugin {
        void updateNum_Status_attachValidate(IHandle iHandle, EntityOne<LotNoDetailEntity> entityOne, int status)
            throws DataQueryException;

        void updateNum_Status_attachAfterBuild(IHandle iHandle, SqlText sqlText, String partCode, String tbNo);
    }
}
