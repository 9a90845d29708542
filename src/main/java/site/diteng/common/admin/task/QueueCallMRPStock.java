package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Counts a product's quantity in making again (PartStock.MakeNum_, PartCode_ of the message): what
 * its open order lines (MKFinish_ 0) are still to take in.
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
        double makeNum = JdbcTools.queryDouble(handle, "select ifnull(sum(MakeNum_-InNum_),0) from OrdB"
                + " where CorpNo_=? and PartCode_=? and Final_=1 and MKFinish_=0 and MakeNum_>InNum_",
                handle.getCorpNo(), partCode);
        JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_,MakeNum_) values (?,?,?)"
                + " on duplicate key update MakeNum_=values(MakeNum_)", handle.getCorpNo(), partCode, makeNum);
        return true;
    }
}
