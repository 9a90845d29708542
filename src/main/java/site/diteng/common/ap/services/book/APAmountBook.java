/*
 * Adds payable changes into table APTotal: update walks the items, skips any that is not
 * APAmountData or has a zero amount, and upserts one row per corp, month, supplier and currency.
 */
package site.diteng.common.ap.services.book;

import java.util.List;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * What the corp owes each supplier per month and currency (table APTotal): the month's additions
 * and its closing amount.
 */
public class APAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        for (Object item : items) {
            if (!(item instanceof APAmountData data) || data.getAddAmount() == 0)
                continue;
            // The same amount feeds both AddAmount_ and EndAmount_, and on a duplicate key both
            // grow by it, so items of 100 and then 50 for one supplier, currency and month leave
            // 150 in each; bookMonth must be all digits or parseInt throws NumberFormatException.
            JdbcTools.execute(handle, "insert into APTotal (CorpNo_,YM_,SupCode_,Currency_,AddAmount_,EndAmount_)"
                    + " values (?,?,?,?,?,?) on duplicate key update AddAmount_=AddAmount_+values(AddAmount_),"
                    + "EndAmount_=EndAmount_+values(EndAmount_)", handle.getCorpNo(), Integer.parseInt(bookMonth),
                    data.getObjCode(), data.getCurrency(), data.getAddAmount(), data.getAddAmount());
        }
    }
}
