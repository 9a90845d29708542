package site.diteng.common.accounting.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure.ExpenditureEnum;

/**
 * Links into the finance module.
 */
public class FinanceTools2 {

    /** The link to the finance module's page of the source records of a document. */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, Datetime dateFrom, Datetime dateTo) {
        UrlRecord url = new UrlRecord();
        url.setName("查看来源记录").setSite("FrmSourceRecords");
        // Only the date part of each end is passed, and the time is dropped.
        url.putParam("tb", tb).putParam("tbNo", tbNo).putParam("dateFrom", dateFrom.getDate())
                .putParam("dateTo", dateTo.getDate());
        return url;
    }

    /** When the supplier's goods become an expense: the corp's choice (RecognitionExpenditure). */
    public static ExpenditureEnum getSupIncome(IHandle handle, String supCode) {
        // supCode is not used: every supplier gets the corp's one choice.
        return RecognitionExpenditure.getValue(handle);
    }
}
