/*
 * Saves a whole draft picking document in one transaction. It updates the allowed header fields
 * and deletes stored lines that the request no longer contains. It then matches each request line
 * to a stored line by UID_ or It_, writes the line, renumbers It_ from 1 in request order, and
 * sets the warehouse and amount. The header's total and update fields are posted last. Matching is
 * done in a separate pass first, because renumbering while matching by It_ could make a later line
 * match a stored line that was already rewritten.
 */
package com.sytenix.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.TWHControl;

/**
 * 领料单修改: saves a draft picking document whole, its head and its lines (a line left out is
 * deleted with its lot records, the others are written in the order given).
 */
@Component
@Scope("prototype")
public class TAppTranBA_modify implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        // Requests with more than 500 lines are rejected before anything is read.
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            // The %s is replaced by the table name.
            cdsTranH.add("select * from %s where CorpNo_=? and TBNo_=?", "TranC2H");
            cdsTranH.sql().params().add(handle.getCorpNo());
            cdsTranH.sql().params().add(tbNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            if (cdsTranH.getInt("Status_") != 0)
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

            cdsTranH.edit();
            // Only the listed fields are copied, and only when both the request head and the table
            // have them. Other header columns keep their stored values.
            for (String field : new String[] { "TBDate_", "DeptCode_", "WHCode_", "SalesCode_", "ManageNo_",
                    "RDCode_", "OrdNo_", "Remark_", "ItemCode_", "LineCode_", "ProcCode_" })
                if (headIn.exists(field) && cdsTranH.fields().exists(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());

            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_=? and TBNo_=? order by It_", "TranC2B");
            cdsTranB.sql().params().add(handle.getCorpNo());
            cdsTranB.sql().params().add(tbNo);
            cdsTranB.open();
            // 删除已移除的单身及其批号记录
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // A stored line is kept when some request line shares its UID_ or its It_. Its lot
                // records are removed only when no request line still has that product, because
                // they are selected by product and document, not by line.
                if (!dataIn.locate("UID_", cdsTranB.getValue("UID_")) && !dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    String partCode = cdsTranB.getString("PartCode_");
                    if (!dataIn.locate("PartCode_", partCode))
                        EntityMany.open(handle, LotNoDetailEntity.class,
                            query -> query.eq("PartCode_", partCode).eq("TBNo_", tbNo)).deleteAll();
                    cdsTranB.delete();
                }
            }

            TWHControl whControl = TWHControl.getWHControl(handle);
            double total = 0;
            int it = 0;
            // found is indexed by the request row number (1-based, hence size + 1) and holds the
            // matched stored row number. A value of 0 means the line is new and gets appended.
            int[] found = new int[dataIn.size() + 1];
            dataIn.first();
            while (dataIn.fetch()) {
                DataRow line = dataIn.current();
                // UID_ takes precedence. It_ is used only when a line has no UID_.
                if (line.hasValue("UID_") ? cdsTranB.locate("UID_", line.getValue("UID_"))
                        : cdsTranB.locate("It_", line.getInt("It_")))
                    found[dataIn.recNo()] = cdsTranB.recNo();
            }
            dataIn.first();
            while (dataIn.fetch()) {
                DataRow line = dataIn.current();
                if (found[dataIn.recNo()] > 0) {
                    cdsTranB.setRecNo(found[dataIn.recNo()]);
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("Final_", false);
                }
                // Every request field the table has is copied except UID_, CorpNo_ and TBNo_. This
                // includes It_, which is overwritten on the next step.
                for (String field : line.fields().names())
                    if (!"UID_".equals(field) && !"CorpNo_".equals(field) && !"TBNo_".equals(field)
                            && cdsTranB.fields().exists(field))
                        cdsTranB.setValue(field, line.getValue(field));
                // Lines are renumbered 1, 2, 3 and so on, in the order the request gives them.
                cdsTranB.setValue("It_", ++it);
                // The line's warehouse comes from TWHControl, given the request and the head's
                // WHCode_. An empty result stops the save.
                String cwCode = whControl.getBodyWH(dataIn, cdsTranH.getString("WHCode_"));
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), cwCode, "");
                cdsTranB.setValue("CWCode_", cwCode);
                // The amount is always recomputed as price × quantity, so any OriAmount_ sent in
                // is replaced.
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                total += cdsTranB.getDouble("OriAmount_");
            }
            // The header total is the sum of the posted line amounts. The header is posted only
            // after all lines, so it carries this total.
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.post();
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
