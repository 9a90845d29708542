package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Counts a product's quantity in making again (PartStock.MakeNum_, PartCode_ of the message): what
 * its open order lines (MKFinish_ 0) are still to take in. A message without PartCode_ counts every
 * product of the corp again: in making, on order (OrdNum_, what its confirmed open order lines are
 * still to ship) and on purchase (PurNum_, what its confirmed open purchase lines are still to
 * receive).
 */
@Component
public class QueueCallMRPStock extends AbstractObjectQueue<DataRow> {

    @Override
    public Class<DataRow> getClazz() {
        return DataRow.class;
    }

    @Override
    public boolean execute(IHandle handle, DataRow data, MessageProps props) {
        String partCode = data.getString("PartCode_");
        // An empty part code means a full recount of the corp instead of one product.
        if (partCode.isEmpty())
            return countAll(handle);
        double makeNum = JdbcTools.queryDouble(handle, "select ifnull(sum(MakeNum_-InNum_),0) from OrdB"
                + " where CorpNo_=? and PartCode_=? and Final_=1 and MKFinish_=0 and MakeNum_>InNum_",
                handle.getCorpNo(), partCode);
        // Creates the stock row when it is missing; an existing row keeps its other columns, and
        // only MakeNum_ is replaced.
        JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_,MakeNum_) values (?,?,?)"
                + " on duplicate key update MakeNum_=values(MakeNum_)", handle.getCorpNo(), partCode, makeNum);
        return true;
    }

    private boolean countAll(IHandle handle) {
        String corpNo = handle.getCorpNo();
        // Every product gets a stock row first, so the update below also reaches products that had
        // none; the no-op update keeps existing rows.
        JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_) select CorpNo_,Code_ from PartInfo"
                + " where CorpNo_=? on duplicate key update Code_=values(Code_)", corpNo);
        // ifnull resets a product with no open lines to 0 instead of keeping an old count.
        JdbcTools.execute(handle, "update PartStock ps set"
                + " ps.MakeNum_=(select ifnull(sum(b.MakeNum_-b.InNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                + " and b.PartCode_=ps.Code_ and b.Final_=1 and b.MKFinish_=0 and b.MakeNum_>b.InNum_),"
                + " ps.OrdNum_=(select ifnull(sum(b.Num_-b.OutNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                + " and b.PartCode_=ps.Code_ and b.Final_=1 and b.Finish_=0 and b.Num_>b.OutNum_),"
                + " ps.PurNum_=(select ifnull(sum(b.Num_-b.InNum_),0) from PurB b where b.CorpNo_=ps.CorpNo_"
                + " and b.PartCode_=ps.Code_ and b.Final_=1 and b.Finish_=0 and b.Num_>b.InNum_)"
                + " where ps.CorpNo_=?", corpNo);
        return true;
    }
}
