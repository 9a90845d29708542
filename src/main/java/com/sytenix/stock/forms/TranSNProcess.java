/*
 * Changes the scan-stocking status of one stocking document. process loads its ScanBCT header and
 * the TranB1H sales headers linked to it through SBNo_. It refuses the change unless every linked
 * sale is final, then writes the status to each sale and to the header, along with the joined
 * ManageNo_ values. checkDetail compares the per-part totals of the linked sale details with the
 * scanned ScanBCB totals. Problems that are not thrown become rows added to dataOut, each holding
 * SBNo_ and ErrInfo_.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.crm.other.CusNotFindException;

public class TranSNProcess extends CustomService {

    public TranSNProcess(CustomService owner) {
        super.init(owner, true);
    }

    public void process(String snNo, ScanStatus status)
            throws CusNotFindException, ServiceExecuteException, DataException {

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "ScanBCT");
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_=N'%s'", getCorpNo(), snNo);
        cdsTranH.open();
        // A missing header throws, while an empty set of linked sales below only adds an error row
        // and returns with nothing changed.
        if (cdsTranH.eof())
            throw new DataQueryException(String.format(Lang.as("备货单号 %s 找不到！"), snNo));

        MysqlQuery cdsBCH = new MysqlQuery(this);
        cdsBCH.add("select * from %s ", "TranB1H");
        cdsBCH.add("where CorpNo_=N'%s' and SBNo_=N'%s'", getCorpNo(), snNo);
        cdsBCH.open();
        if (cdsBCH.eof()) {
            appendError(snNo, Lang.as("该备货单为空，或所包含的销售单不存在！"));
            return;
        }
        // All sales are checked in their own pass before any is edited, so one unconfirmed sale
        // stops the whole change before anything is written.
        while (cdsBCH.fetch()) {
            if (!cdsBCH.getBoolean("Final_"))
                throw new DataValidateException(String.format(
                        Lang.as("销售单号 %s 还没有确认生效，不能更改扫描备货状态！"),
                        cdsBCH.getString("TBNo_")));
        }

        StringBuilder manageNo = new StringBuilder();
        cdsBCH.first();
        while (cdsBCH.fetch()) {
            if (!Utils.isEmpty(cdsBCH.getString("ManageNo_")))
                manageNo.append(cdsBCH.getString("ManageNo_")).append(",");
            cdsBCH.edit();
            // The status is stored as the enum ordinal, so reordering the ScanStatus constants
            // changes what stored values mean.
            cdsBCH.setValue("ScanStatus_", status.ordinal());
            cdsBCH.post();
        }

        cdsTranH.edit();
        // Non-empty ManageNo_ values were collected with a trailing comma, which is cut here, so
        // "M1,M2," becomes "M1,M2". When none were found, the header keeps its old ManageNo_.
        if (!Utils.isEmpty(manageNo.toString()))
            cdsTranH.setValue("ManageNo_",
                    manageNo.toString().substring(0, manageNo.toString().length() - 1));
        cdsTranH.setValue("ScanStatus_", status.ordinal());
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
    }

    private void appendError(String tbNo, String errInfo) {
        dataOut().append();
        dataOut().setValue("SBNo_", tbNo);
        dataOut().setValue("ErrInfo_", errInfo);
    }

    public boolean checkDetail(String snNo) {
        MysqlQuery cdsSrc = new MysqlQuery(this);
        MysqlQuery cdsTag = new MysqlQuery(this);
        cdsSrc.add("select b.PartCode_,sum(b.Num_) as TNum");
        cdsSrc.add("from %s h", "TranB1H");
        cdsSrc.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        cdsSrc.add("where h.CorpNo_=N'%s' and h.SBNo_=N'%s' and b.UPControl_>-1 ", getCorpNo(), snNo);
        cdsSrc.add("group by b.PartCode_ order by 1");
        cdsSrc.open();
        cdsTag.add("select PartCode_,sum(Num_) as TNum");
        cdsTag.add("from %s", "ScanBCB");
        cdsTag.add("where CorpNo_=N'%s' and SBNo_=N'%s'", getCorpNo(), snNo);
        cdsTag.add("group by PartCode_ order by 1");
        cdsTag.open();
        // Both queries are grouped and ordered by PartCode_, so equal row counts let the rows be
        // paired by position. Only sale lines with UPControl_ above -1 are counted.
        if (cdsSrc.size() != cdsTag.size()) {
            appendError(snNo, Lang.as("本次扫描备货还有商品没有装箱！"));
            return false;
        }
        boolean result = true;
        // The loop stops at the first mismatch, so at most one error row is added. Quantities are
        // compared as exact doubles.
        for (int i = 1; i <= cdsSrc.size(); i++) {
            cdsSrc.setRecNo(i);
            cdsTag.setRecNo(i);
            if (!cdsSrc.getString("PartCode_").equals(cdsTag.getString("PartCode_"))) {
                appendError(snNo, Lang.as("扫描备货的品种与本次要出货的品种不同！"));
                result = false;
                break;
            }
            if (cdsSrc.getDouble("TNum") != cdsTag.getDouble("TNum")) {
                appendError(snNo, Lang.as("扫描备货的数量与本次要出货的数量不一致！"));
                result = false;
                break;
            }
        }
        return result;
    }
}
