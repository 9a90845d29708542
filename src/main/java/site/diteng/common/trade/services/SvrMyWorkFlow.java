package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The approvals of documents (t_workflow): sign one, read one.
 */
@Component
public class SvrMyWorkFlow implements IService {
    private final UserList userList;

    public SvrMyWorkFlow(UserList userList) {
        this.userList = userList;
    }

    /**
     * Callers read only the first row returned for the document.
     */
    private static MysqlQuery open(IHandle handle, String tbNo) {
        MysqlQuery flow = new MysqlQuery(handle);
        flow.sql().addParams("select * from t_workflow where CorpNo_=? and TBNo_=?", List.of(handle.getCorpNo(), tbNo));
        flow.open();
        return flow;
    }

    /**
     * Signs the waiting approvals of the records (TBNo_, It_): agreed (head IsAgree_) the document
     * is confirmed by its service TAppTran&lt;TB&gt; (or SvrTran&lt;TB&gt;).update_status, refused it goes
     * back to draft (updateFlowH_B); CheckRemark_ is kept.
     */
    public DataSet check(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        boolean agree = headIn.getBoolean("IsAgree_");
        // Records are signed one at a time; the first failing check throws, and later records are
        // not reached.
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            MysqlQuery flow = open(handle, tbNo);
            // Only a waiting record (Status_ 0) may be signed; a missing, agreed or refused one
            // stops the run.
            DataValidateException.stopRun(String.format("单据 %s 没有待签核的记录！", tbNo),
                    flow.eof() || flow.getInt("Status_") != 0);
            flow.edit();
            // 1 means agreed and -1 refused; record() shows any other value as still waiting.
            flow.setValue("Status_", agree ? 1 : -1);
            flow.setValue("CheckUser_", handle.getUserCode());
            flow.setValue("CheckRemark_", headIn.getString("CheckRemark_"));
            flow.setValue("CheckDate_", new Datetime());
            // The signature is saved before the document's service is called.
            flow.post();
            // the document's service: TAppTran<TB>, or SvrTran<TB> for the documents of the newer services
            String tb = flow.getString("TB_");
            // The service is found by bean name. For example, TB_ BC gives TAppTranBC when that
            // bean exists, and SvrTranBC otherwise.
            String owner = Application.getBean("TAppTran" + tb) != null ? "TAppTran" + tb : "SvrTran" + tb;
            String service = String.format("%s.%s", owner, agree ? "update_status" : "updateFlowH_B");
            // Status_ 1 is sent whether agreeing or refusing; only the method name tells the two
            // apart.
            ServiceSign svr = new ServiceSign(service).callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1));
            // A failing document service stops the loop with that service's message.
            DataValidateException.stopRun(svr.message(), svr.isFail());
        }
        return new DataSet().setOk();
    }

    /** The approval of the document TBNo_: Subject_, Data_, Remark_ and its record (Remark); an empty head when none. */
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        MysqlQuery flow = open(handle, headIn.getString("TBNo_"));
        // When there is no approval, the head stays empty and the answer is still ok.
        if (!flow.eof()) {
            DataRow head = dataOut.head();
            head.setValue("Subject_", flow.getString("Subject_"));
            head.setValue("Data_", flow.getString("Data_"));
            head.setValue("Remark_", flow.getString("Remark_"));
            head.setValue("Remark", record(flow));
        }
        return dataOut.setOk();
    }

    /** The record of the document's approval as one text (result). */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        MysqlQuery flow = open(handle, headIn.getString("TBNo_"));
        // An empty text when the document has no approval record.
        dataOut.head().setValue("result", flow.eof() ? "" : record(flow));
        return dataOut.setOk();
    }

    /**
     * Names come from the user cache. The date and remark follow a <br>, so the text is meant for
     * HTML display.
     */
    private String record(MysqlQuery flow) {
        return switch (flow.getInt("Status_")) {
        case 1 -> String.format("%s 同意 %s<br>%s", userList.getName(flow.getString("CheckUser_")),
                flow.getString("CheckDate_"), flow.getString("CheckRemark_"));
        case -1 -> String.format("%s 拒绝 %s<br>%s", userList.getName(flow.getString("CheckUser_")),
                flow.getString("CheckDate_"), flow.getString("CheckRemark_"));
        default -> String.format("%s 提交 %s，待签核", userList.getName(flow.getString("AppUser_")),
                flow.getString("AppDate_"));
        };
    }
}
