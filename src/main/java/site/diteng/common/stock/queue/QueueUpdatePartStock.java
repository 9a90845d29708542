/*
 * Consumes RemoteSyncQueueData messages. Each line of the carried DataSet becomes a StockData
 * entry on one UpdateManager holding a total book and a detail book, and the manager is then run
 * once for all lines.
 */
package site.diteng.common.stock.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Books the stock of a cloud warehouse's document later: its lines' Num_ (taken off again when the
 * document was cancelled) into its month.
 */
@Component
public class QueueUpdatePartStock extends AbstractObjectQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        DataSet lines = data.getData();
        // A cancel message negates every line, e.g. Num_ 5 is booked as -5.
        int sign = data.getConsumerType() == RemoteSyncQueueData.ConsumerType.Cancel ? -1 : 1;
        UpdateManager um = new UpdateManager(handle);
        // Both the book month and each line's date come from the head's TBDate_, so every line
        // lands in that one month.
        um.setBookMonth(lines.head().getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        for (DataRow line : lines) {
            StockData stock = um.add(new StockData());
            stock.setDate(lines.head().getFastDate("TBDate_"));
            stock.setPartCode(line.getString("PartCode_"));
            stock.setCwCode(line.getString("CWCode_"));
            stock.setStock(sign * line.getDouble("Num_"));
        }
        try {
            um.execute();
            return true;
        } catch (DataException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
