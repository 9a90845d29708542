package site.diteng.common.my.other.workflow;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The approval of a document before it is confirmed: one step, kept in t_workflow (Status_ 0
 * waiting, 1 agreed, -1 refused).
 */
@Component
@Scope("prototype")
public class WorkflowImpl extends Handle {

    /**
     * True when the document (its head) was agreed and may be confirmed; else it waits for
     * approval (a waiting approval is opened) and false is returned.
     */
    public boolean check(DataRow head) {
        MysqlQuery flow = new MysqlQuery(this);
        // Only the first row read for the document counts.
        flow.sql().addParams("select * from t_workflow where CorpNo_=? and TBNo_=?",
                List.of(getCorpNo(), head.getString("TBNo_")));
        flow.open();
        // Already agreed: the row is left as it is and confirmation may go ahead.
        if (!flow.eof() && flow.getInt("Status_") == 1)
            return true;
        // No row yet: a new one is made as step 1 with the current user and time. A waiting or
        // refused row is reopened instead and keeps its creator and date.
        if (flow.eof()) {
            flow.append();
            flow.setValue("CorpNo_", getCorpNo());
            flow.setValue("TB_", head.getString("TB_"));
            flow.setValue("TBNo_", head.getString("TBNo_"));
            flow.setValue("It_", 1);
            flow.setValue("AppUser_", getUserCode());
            flow.setValue("AppDate_", new Datetime());
        } else
            flow.edit();
        // New or reopened, the row goes back to waiting with the document's current data and
        // remark, so the approver sees what is now to be confirmed.
        flow.setValue("Status_", 0);
        flow.setValue("Subject_", String.format("单据 %s 待签核", head.getString("TBNo_")));
        flow.setValue("Data_", head.json());
        flow.setValue("Remark_", head.getString("Remark_"));
        flow.post();
        return false;
    }
}
