package site.diteng.common.accounting.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * What the finance documents share (a head table and a line table keyed by CorpNo_, TBNo_): saving a
 * draft, searching, changing the state (Status_ 0 draft, 1 in force, -1 voided), deleting a draft and
 * locking. Each document names its tables, type and the columns its head and lines keep.
 */
public abstract class FinanceTranService implements IService {
    private final String headTable;
    private final String bodyTable;
    private final TBType tb;
    /**
     * Only these columns are copied from dataIn, and other values are dropped. They go into the
     * SQL text as names, so each must be a plain column name.
     */
    private final List<String> headFields;
    private final List<String> bodyFields;

    protected FinanceTranService(String headTable, String bodyTable, TBType tb, List<String> headFields,
            List<String> bodyFields) {
        this.headTable = headTable;
        this.bodyTable = bodyTable;
        this.tb = tb;
        this.headFields = headFields;
        this.bodyFields = bodyFields;
    }

    /**
     * Saves the draft of dataIn: a new one, or the draft TBNo_ replaced by it; its type is the head's
     * TB_ when given. Answers TBNo_.
     */
    protected DataSet saveTran(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        String tbNo = head.getString("TBNo_");
        // A TB_ in the head overrides the service's own type for the number and the row.
        TBType type = head.hasValue("TB_") ? TBType.ofElseThrow(head.getString("TB_")) : tb;
        if (Utils.isEmpty(tbNo)) {
            tbNo = BuildTBNo.CreateOfTB(handle, type);
        } else {
            // Only a draft may be saved over. Its head and lines are deleted and then written
            // afresh under the same TBNo_, so AppUser_ and AppDate_ become this save's user and
            // time.
            DataSet refused = refuseUnlessDraft(handle, tbNo);
            if (refused != null)
                return refused;
            remove(handle, tbNo);
        }
        List<String> columns = new ArrayList<>(List.of("CorpNo_", "TBNo_", "TB_", "Status_", "AppUser_", "AppDate_",
                "UpdateUser_", "UpdateDate_"));
        // Status_ is written as 0, so a save always leaves a draft whatever dataIn holds.
        List<Object> values = new ArrayList<>(List.of(handle.getCorpNo(), tbNo, type.name(), 0, handle.getUserCode(),
                new Datetime(), handle.getUserCode(), new Datetime()));
        for (String field : headFields) {
            // A head field without a value is left out of the insert, so the table's default
            // applies to it.
            if (head.hasValue(field)) {
                columns.add(field);
                values.add(head.getValue(field));
            }
        }
        insert(handle, headTable, columns, values);
        int it = 0;
        for (DataRow line : dataIn.records()) {
            columns = new ArrayList<>(List.of("CorpNo_", "TBNo_", "It_"));
            // Lines are renumbered 1, 2, 3… in the order of dataIn, whatever It_ they carried. For
            // example, three lines get 1, 2 and 3.
            values = new ArrayList<>(List.of(handle.getCorpNo(), tbNo, ++it));
            for (String field : bodyFields) {
                // Unlike the head, a line keeps any field whose value is not null.
                if (line.getValue(field) != null) {
                    columns.add(field);
                    values.add(line.getValue(field));
                }
            }
            insert(handle, bodyTable, columns, values);
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        // The caller learns the number here when the document is new.
        return dataOut.setOk();
    }

    /**
     * The documents not voided: of TBNo_, of type TB_, and whose ManageNo_ is, or Remark_ holds, the
     * text of Remark_ or SearchText_.
     */
    protected DataSet searchTran(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Status_>-1 leaves out voided documents, so drafts and documents in force are both found.
        query.add("select * from %s where CorpNo_=? and Status_>-1", headTable);
        query.sql().params().add(handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            query.add("and TBNo_=?");
            query.sql().params().add(headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TB_")) {
            query.add("and TB_=?");
            query.sql().params().add(headIn.getString("TB_"));
        }
        // Remark_ and SearchText_ each add their own condition, so when both are given a document
        // must match both. ManageNo_ must match whole, while Remark_ needs only to contain the
        // text. A % or _ in the text acts as a LIKE wildcard.
        for (String field : List.of("Remark_", "SearchText_")) {
            if (headIn.hasValue(field)) {
                query.add("and (ManageNo_=? or Remark_ like ?)");
                query.sql().params().add(headIn.getString(field));
                query.sql().params().add("%" + headIn.getString(field) + "%");
            }
        }
        query.add("order by TBNo_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Changes the document TBNo_ to Status_ (a {@link TBStatusEnum}): a draft comes into force or is
     * voided, a document in force goes back to draft.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        Optional<Integer> found = status(handle, tbNo);
        if (found.isEmpty())
            return new DataSet().setError().setMessage(String.format(Lang.as("单据 %s 不存在"), tbNo));
        int current = found.get();
        // Going back to 未生效 (draft) must start from in force (1), and every other change must
        // start from draft (0). So a document in force cannot be voided until it is back in draft.
        int from = status == TBStatusEnum.未生效 ? 1 : 0;
        if (current != from)
            return new DataSet().setError()
                    .setMessage(String.format(Lang.as("单据 %s 当前状态为 %d，不允许变更为%s"), tbNo, current, status.name()));
        // 已作废 is written as -1, and any other state as its ordinal, which must match Status_ (0
        // draft, 1 in force).
        JdbcTools.execute(handle, String.format("update %s set Status_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                headTable), status == TBStatusEnum.已作废 ? -1 : status.ordinal(), handle.getUserCode(), new Datetime(),
                handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }

    /** Deletes the draft TBNo_ with its lines. */
    protected DataSet deleteTran(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // A missing document or one not in draft is refused with a message, and nothing is
        // deleted.
        DataSet refused = refuseUnlessDraft(handle, tbNo);
        if (refused != null)
            return refused;
        remove(handle, tbNo);
        return new DataSet().setOk();
    }

    /** Locks (head Status_ true) or unlocks the documents of the lines' TBNo_ of the corp CorpNo_. */
    public DataSet updateLock(IHandle handle, DataSet dataIn) {
        return TbUtils.updateLock(handle, headTable, dataIn);
    }

    /**
     * Null when TBNo_ is a draft; otherwise the refusal to answer, for a missing document or one
     * not in draft.
     */
    private DataSet refuseUnlessDraft(IHandle handle, String tbNo) {
        Optional<Integer> found = status(handle, tbNo);
        if (found.isEmpty())
            return new DataSet().setError().setMessage(String.format(Lang.as("单据 %s 不存在"), tbNo));
        if (found.get() != 0)
            return new DataSet().setError().setMessage(String.format(Lang.as("单据 %s 不是草稿，不允许修改"), tbNo));
        return null;
    }

    /** The Status_ of the document; empty when there is none. */
    private Optional<Integer> status(IHandle handle, String tbNo) {
        // Status_ must be numeric, and it is narrowed to int.
        return JdbcTools.queryValue(handle, String.format("select Status_ from %s where CorpNo_=? and TBNo_=?", headTable),
                handle.getCorpNo(), tbNo).map(value -> ((Number) value).intValue());
    }

    /**
     * Lines and head are deleted by CorpNo_ and TBNo_, so only this corp's document is touched.
     */
    private void remove(IHandle handle, String tbNo) {
        JdbcTools.execute(handle, String.format("delete from %s where CorpNo_=? and TBNo_=?", bodyTable),
                handle.getCorpNo(), tbNo);
        JdbcTools.execute(handle, String.format("delete from %s where CorpNo_=? and TBNo_=?", headTable),
                handle.getCorpNo(), tbNo);
    }

    private static void insert(IHandle handle, String table, List<String> columns, List<Object> values) {
        // One ? per column, so values must follow the order of columns. Table and column names
        // enter the SQL text, and values go only as parameters.
        JdbcTools.execute(handle, String.format("insert into %s (%s) values (%s)", table, String.join(",", columns),
                String.join(",", Collections.nCopies(columns.size(), "?"))), values.toArray());
    }
}
