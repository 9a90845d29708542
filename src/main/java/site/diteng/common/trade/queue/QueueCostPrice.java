package site.diteng.common.trade.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Moving weighted average cost: after a document changes stock, each of its products (from the
 * stock change log) takes as cost price its stock value this month over its stock.
 */
@Component
public class QueueCostPrice extends AbstractObjectQueue<CostPriceData> {

    @Override
    public Class<CostPriceData> getClazz() {
        return CostPriceData.class;
    }

    @Override
    public boolean execute(IHandle handle, CostPriceData data, MessageProps props) {
        // Cost is (opening stock × CostUP_ + InAmount_ + AdjuAmount_) divided by (opening stock +
        // InNum_ + AdjuNum_), summed over the product's rows of the month. For example, 10 at 2
        // plus 5 bought for 20 gives 40 / 15 ≈ 2.67. Only products in the document's stocknumlog
        // rows are touched. The having clause skips zero or negative totals, so there is never a
        // division by zero. The month is the current one, not the document's.
        JdbcTools.execute(handle, "update PartInfo pi join (select sn.PartCode_,"
                + "sum(sn.InitStock_*sn.CostUP_+sn.InAmount_+sn.AdjuAmount_)/sum(sn.InitStock_+sn.InNum_+sn.AdjuNum_) as Cost"
                + " from StockNum sn where sn.CorpNo_=? and sn.YM_=? and sn.PartCode_ in"
                + " (select PartCode_ from stocknumlog where CorpNo_=? and TBNo_=?) group by sn.PartCode_"
                + " having sum(sn.InitStock_+sn.InNum_+sn.AdjuNum_)>0) c on c.PartCode_=pi.Code_"
                + " set pi.CostUP_=c.Cost where pi.CorpNo_=?", handle.getCorpNo(),
                Integer.parseInt(new Datetime().getYearMonth()), handle.getCorpNo(), data.getTbNo(), handle.getCorpNo());
        return true;
    }
}
