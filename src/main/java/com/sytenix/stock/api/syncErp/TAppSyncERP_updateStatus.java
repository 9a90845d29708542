/*
 * Sets a SyncERP message row, found by company and UID, to status 1 or 2 and records the remark,
 * time and user. When the caller also sends an ERP document number, it then writes that number
 * into ManageNo_ of the local document named by VineTBNo_. The target table is chosen by the
 * document-type code copied from that number. Bad input, a missing row or an unchanged status
 * raises DataValidateException before anything is written.
 */
package com.sytenix.stock.api.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * 更新同步消息状态，并回写ERP单号到对应单据
 *
 */
@Component
public class TAppSyncERP_updateStatus implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow head = dataIn.head();
        int uid = head.getInt("UID_");
        int status = head.getInt("Status_");
        String remark = head.getString("Remark_");
        String corpNo = head.getString("CorpNo_");
        if (Utils.isEmpty(corpNo))
            throw new DataValidateException(Lang.as("公司别不允许为空！"));

        // Only 1 and 2 are accepted; for example 0 or 3 is rejected here with the UID in the
        // message.
        if (status < 1 || status > 2)
            throw new DataValidateException(String.format(Lang.as("UID(%d)状态不允许被变更为 %d"), uid, status));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select * from %s ", "SyncERP");
        ds.add("where CorpNo_=N'%s' and UID_=%d", escapeSql(corpNo), uid);
        ds.open();
        if (ds.eof())
            throw new DataValidateException(String.format(Lang.as("没有找到需要同步的消息ID(%d)"), uid));

        // Rejects setting the status the row already has, so sending status 2 twice fails the
        // second time, while a change from 1 to 2 is allowed.
        if (ds.getInt("Status_") == status)
            throw new DataValidateException(String.format(Lang.as("UID(%d)状态已被变更，不允许再做修改！"), uid));

        ds.edit();
        ds.setValue("Status_", status);
        ds.setValue("Remark_", remark);
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.post();

        //有ERP单号时才回写到对应单据
        if(head.exists("ERPTBNo_")){
            // The status row is already posted here, so a document type with no matching table
            // still keeps the status change and only skips the write-back.
            updateErpTBNo(handle,head.getString("VineTBNo_"),head.getString("ERPTBNo_"),corpNo);
        }

        return new DataSet().setState(1);
    }

    /**
     * Builds one UPDATE for the table that holds the document's header and runs it with
     * BatchScript. Most types set ManageNo_ on the row whose CorpNo_ and TBNo_ match; several
     * types can share one table.
     */
    private void updateErpTBNo(IHandle handle,String tbNo,String erpTbNo ,String corpNo){

        // A two-character code copied from the document number; it is looked up as a TBType to
        // pick the table below.
        String tb = Utils.copy(tbNo, 1, 2);

        // 拼入SQL前先转义引号与反斜杠
        String safeTbNo = escapeSql(tbNo);
        String safeErpTbNo = escapeSql(erpTbNo);
        String safeCorpNo = escapeSql(corpNo);

        String sql = "";
        switch (TBType.of(tb)) {
            case OD://报单
            case MK: //报单改单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "OrdH", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case BC://进销存销货单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranB1H", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AG://盘点单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranB2H", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case RA://借支单
            case RB://归还单
            case PA://楼宇管理费单
            case PB://费用收款单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "APDeptH", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AO:// 外购入库
            case BO: // 出货绑定条码
            case BI: // 成品入库
            case ML: // 重工单检验
            case AE: // 完工入库
            case BA: // 生产退料
            case AM: // 投料单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranC2H", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AD://领料单
                // For a picking slip, the number goes to the linked ProDayH header rather than the
                // TranC2H row: the join finds the ProDayH whose TBNo_ equals the ManageNo_ of the
                // TranC2H row numbered tbNo.
                sql = String.format("update %s ph inner join %s ch on ph.CorpNo_=ch.CorpNo_ and ph.TBNo_=ch.ManageNo_ set ph.ManageNo_='%s' where ch.CorpNo_='%s' and ch.TBNo_='%s'", "ProDayH", "TranC2H", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AH://库存转换单回
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranB3H", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AB://入库单
            case BG://调拨入库
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranA2H", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case DA://P/O单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "PurH", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AR://收款单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "ARCashH", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            case AP://付款单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "APCashH", safeErpTbNo, safeCorpNo, safeTbNo);
                break;
            default:
                // 未处理的单据
        }

        // Types that reach the default case leave sql empty, so nothing is executed for them.
        if (!Utils.isEmpty(sql)) {
            BatchScript bs = new BatchScript(handle);
            bs.add(sql);
            bs.exec();
        }
    }

    /**
     * Makes a value fit inside a single-quoted SQL literal by doubling backslashes and single
     * quotes, so O'Neil becomes O''Neil and a\b becomes a\\b. A null input is returned as null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
