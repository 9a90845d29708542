/*
 * Holds the header and body of a production material-requisition document (type BA) as TranC2H and
 * TranC2B queries in batch-save mode, so posted changes reach the database only in save(). A
 * caller either opens an existing number, or calls appendHead, which generates a number and opens
 * it when nothing is open yet, and then adds rows with appendBody. save() first recomputes the
 * header total from the body's OriAmount_ and then writes both tables in one transaction. open may
 * run only once per instance.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Description("生产领料单")
@Component
@Scope("prototype")
public class TranBAStore extends Handle {
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    /**
     * open adds the header and then the body query, so indexes 0 and 1 are those two when nothing
     * was added before.
     */
    private List<MysqlQuery> querys = new ArrayList<>();

    public MysqlQuery getQuery(int index) {
        return this.querys.get(index);
    }

    public TranBAStore addQuery(MysqlQuery item) {
        this.querys.add(item);
        return this;
    }

    /**
     * Returns the number of header rows found: 0 when the number does not exist, 1 when it does.
     */
    public int open(String tbNo) {
        if (cdsTranH != null)
            throw new RuntimeException(Lang.as("不允许打开多次！"));

        cdsTranH = new MysqlQuery(this);
        // Batch save keeps posted rows pending until save() writes them.
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);

        // 载入单据
        this.cdsTranH.add("select * from %s ", "TranC2H");
        this.cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        this.cdsTranH.open();
        cdsTranB.add("select * from %s ", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();

        this.addQuery(cdsTranH).addQuery(cdsTranB);
        return cdsTranH.size();
    }

    public void save() {
        try (Transaction tx = new Transaction(this)) {
            // The header total is rebuilt from the body rows; for example, rows with 20 and 30
            // give TOriAmount_ 50.
            SumRecord sum = new SumRecord(cdsTranB);
            sum.addField("OriAmount_").run();
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", sum.getDouble("OriAmount_"));
            cdsTranH.post();

            // Both saves run inside the same transaction, and commit is reached only after both
            // finish.
            this.cdsTranH.save();
            this.cdsTranB.save();
            tx.commit();
        }
    }

    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }

    public String appendHead() {
        // A header that already has a row, whether opened or appended, blocks a second header.
        if (this.cdsTranH != null && this.cdsTranH.size() > 0)
            throw new RuntimeException(Lang.as("单头已经创建，不允许重新创建！"));
        // A new number is generated even when queries are already open for another number; only a
        // header with no rows gets past the check above.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BA);

        // 如果没有打开
        if (this.cdsTranH == null)
            this.open(tbNo);

        this.cdsTranH.append();
        this.cdsTranH.setValue("ID_", Utils.newGuid());
        this.cdsTranH.setValue("AppUser_", this.getUserCode());
        this.cdsTranH.setValue("AppDate_", new Datetime());
        this.cdsTranH.setValue("CorpNo_", this.getCorpNo());
        this.cdsTranH.setValue("Status_", 0);
        this.cdsTranH.setValue("ExRate_", 1);
        this.cdsTranH.setValue("TOriAmount_", 0);
        this.cdsTranH.setValue("CashAmount_", 0);
        this.cdsTranH.setValue("Final_", false);
        this.cdsTranH.setValue("Tax_", 0);
        this.cdsTranH.setValue("PayType_", 1);
        this.cdsTranH.setValue("PrintTimes_", 0);
        this.cdsTranH.setValue("TB_", TBType.BA.name());
        this.cdsTranH.setValue("TBNo_", tbNo);
        this.cdsTranH.setValue("UpdateUser_", this.getUserCode());
        this.cdsTranH.setValue("UpdateDate_", new Datetime());
        this.cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        this.cdsTranH.setValue("Currency_", "CNY");
        this.cdsTranH.post();
        return tbNo;
    }

    public void appendBody() {
        if (this.cdsTranH.size() == 0)
            throw new RuntimeException(Lang.as("单头为空，不允许创建单身！"));
        this.cdsTranB.append();
        this.cdsTranB.setValue("CorpNo_", this.getCorpNo());
        this.cdsTranB.setValue("TBNo_", this.cdsTranH.getString("TBNo_"));
        // The row count read after append includes the new row, so the third body row gets It_ 3.
        this.cdsTranB.setValue("It_", this.cdsTranB.size());
        this.cdsTranB.setValue("Final_", false);
        this.cdsTranB.setValue("SpareNum_", 0);
        this.cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        this.cdsTranB.post();
    }

}
