package site.diteng.common.make.other;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

/**
 * A production order (订单 OrdH with its lines OrdB) opened for change: query 0 is the head, query 1
 * the lines; save writes both in one transaction.
 */
@Component
@Scope("prototype")
public class TranMKStore extends Handle {
    /**
     * Prototype scope gives each user a fresh instance, since an instance holds the queries of the
     * one order it opened.
     */
    private MysqlQuery cdsOrdH;
    private MysqlQuery cdsOrdB;

    /**
     * open must run before getQuery or save; until then both queries are null.
     */
    public void open(String ordNo) {
        cdsOrdH = new MysqlQuery(this);
        cdsOrdH.add("select * from %s where CorpNo_=? and TBNo_=?", "OrdH");
        cdsOrdH.sql().params().add(getCorpNo());
        cdsOrdH.sql().params().add(ordNo);
        cdsOrdH.open();
        cdsOrdB = new MysqlQuery(this);
        cdsOrdB.add("select * from %s where CorpNo_=? and TBNo_=? order by It_", "OrdB");
        cdsOrdB.sql().params().add(getCorpNo());
        cdsOrdB.sql().params().add(ordNo);
        cdsOrdB.open();
    }

    public MysqlQuery getQuery(int index) {
        // Any index other than 0 returns the lines.
        return index == 0 ? cdsOrdH : cdsOrdB;
    }

    public void save() {
        // The commit comes only after both saves; if either throws, the transaction closes without
        // it.
        try (Transaction tx = new Transaction(this)) {
            cdsOrdH.save();
            cdsOrdB.save();
            tx.commit();
        }
    }
}
