package site.diteng.common.admin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.options.corp.CorpOption;
import site.diteng.common.my.forms.ui.UICustomPage;

public class DitengCommon {

    /** True when the warehouse is a cloud warehouse (IsCsm_ of the warehouse list): its stock is the cloud's to manage. */
    public static boolean checkCwCodeRepair(IHandle handle, String cwCode) {
        // A warehouse that is not in the list reads as false.
        return JdbcTools.queryBoolean(handle, "select IsCsm_ from stockcwlist where CorpNo_=? and CWCode_=?",
                handle.getCorpNo(), cwCode);
    }

    /**
     * Refuses while the corp's month-end closing is not finished (corp option MRNotFinishLock on):
     * documents may not change status then.
     */
    public static void mrNotFinishLock(IHandle handle) throws DataValidateException {
        DataValidateException.stopRun("月结尚未完成，暂不允许变更单据状态！",
                CorpOption.readOn(handle, "MRNotFinishLock"));
    }

    /**
     * After a document was signed (the buffer's work_flow_ set by the form's check), tells the user
     * so on the page and clears the mark; the page goes on (null).
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        // The mark is cleared at once, so the message shows only on the first page after signing.
        if (buff.getBoolean("work_flow_")) {
            buff.setValue("work_flow_", false);
            page.setMessage(Lang.as("签核成功！"));
        }
        // Always null, so the caller carries on with its own page.
        return null;
    }

    /** True when the handle's corp is verified for cloud warehouses (CsmVerify_ in the corp info table). */
    public static boolean checkCsmVerify(IHandle handle) {
        // A corp without a row reads as not verified.
        return JdbcTools.queryBoolean(handle, "select CsmVerify_ from ourinfo where CorpNo_=?", handle.getCorpNo());
    }

    /**
     * The supplier of the order's product when it is made outside: SupCode_ of a live outsourcing
     * pre-apply (PurH, TB_ DB) that names the order (ManageNo_) and holds the product; empty when none.
     */
    public static Optional<String> checkDBSupCode(IHandle handle, String ordNo, String partCode) {
        // limit 1 takes any one match when several pre-applies name the same order and product.
        String supCode = JdbcTools.queryString(handle, "select h.SupCode_ from PurH h inner join PurB b "
                + "on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=? and h.TB_='DB' and h.Status_<>-1 "
                + "and h.ManageNo_=? and b.PartCode_=? limit 1", handle.getCorpNo(), ordNo, partCode);
        // Empty text, from no row or a null supplier, becomes an empty Optional.
        return supCode.isEmpty() ? Optional.empty() : Optional.of(supCode);
    }

    /** The codes of a JSON list of texts (["A","B"]); an empty list for any other text. */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        // Plain text such as "A,B" is not parsed and gives an empty list.
        if (text == null || !text.trim().startsWith("["))
            return items;
        try {
            // Entries that are not text are skipped: [1,"A"] gives ["A"].
            for (JsonNode node : new ObjectMapper().readTree(text))
                if (node.isTextual())
                    items.add(node.asText());
        } catch (Exception e) {
            // Unparsable text gives an empty list, never a partial one.
            items.clear();
        }
        return items;
    }

    /** The decimal places a quantity of the unit keeps (table unitinfo); 4 for a unit not listed. */
    public static int getPoint(IHandle handle, String unit) {
        // A unit missing from unitinfo, or one with a null Point_, gets 4; a Point_ that is
        // present must be numeric.
        return JdbcTools.queryValue(handle, "select Point_ from unitinfo where CorpNo_=? and Name_=?",
                handle.getCorpNo(), unit).map(v -> ((Number) v).intValue()).orElse(4);
    }
}
