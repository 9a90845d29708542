package site.diteng.common.ap.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Makes the draft payable bill (table t_ap_bill) of a confirmed document of a supplier: the
 * document's amount (TOriAmount_ of its head, TBNo_ in table TranC2H) owed to SupCode_.
 */
@Component
public class QueueCreateCP extends AbstractObjectQueue<DataRow> {

    @Override
    public Class<DataRow> getClazz() {
        return DataRow.class;
    }

    public void append(IHandle handle, DataRow data) {
        appendToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow data, MessageProps props) {
        // The amount is read when the message runs. The bill therefore carries the head's
        // TOriAmount_ at that moment, not the amount it had when the message was appended.
        double amount = JdbcTools.queryDouble(handle, "select TOriAmount_ from TranC2H where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), data.getString("TBNo_"));
        // On a duplicate key only SupCode_ and Amount_ are refreshed. Status_, SrcNo_, SrcDate_
        // and CreateType_ keep their stored values, so a rerun does not reset the bill's status.
        JdbcTools.execute(handle, "insert into t_ap_bill (CorpNo_,SupCode_,SrcTB_,SrcNo_,SrcDate_,Amount_,Status_,"
                + "CreateType_) values (?,?,?,?,?,?,0,?) on duplicate key update SupCode_=values(SupCode_),"
                + "Amount_=values(Amount_)", handle.getCorpNo(), data.getString("SupCode_"), data.getString("TB_"),
                data.getString("TBNo_"), data.getFastDate("TBDate_"), amount, CreateBillEnum.随单生成.ordinal());
        return true;
    }
}
