package site.diteng.common.admin.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The corp's options of each document type (table TBOptions; a type without a row has every
 * option off).
 */
@Component
public class TAppTBOptions implements IService {

    /** The options row of the document type named by "tb" or "TB_". */
    private static DataRow options(IHandle handle, DataRow headIn) {
        // "tb" wins when both are given; TB_ is read only when "tb" has no value.
        String tb = headIn.hasValue("tb") ? headIn.getString("tb") : headIn.getString("TB_");
        MysqlQuery query = new MysqlQuery(handle);
        // The corp comes from the handle, so each corp reads only its own options.
        query.sql().addParams("select * from TBOptions where CorpNo_=? and TB_=?", List.of(handle.getCorpNo(), tb));
        query.openReadonly();
        // A type without a row gets an empty row, so every option below reads its field as unset.
        return query.eof() ? new DataRow() : query.current();
    }

    /** WorkFlowEnabled_: documents of the type are approved before they are confirmed. */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Callers read this head field by this exact name.
        dataOut.head().setValue("WorkFlowEnabled_", options(handle, headIn).getBoolean("WorkFlowEnabled_"));
        return dataOut.setOk();
    }

    /** AllowDraftPrint_: drafts of the type may be printed. */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", options(handle, headIn).getBoolean("AllowDraftPrint_"));
        return dataOut.setOk();
    }

    /** DeptCode_: the department new documents of the type take. */
    public DataSet DeptDefault(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("DeptCode_", options(handle, headIn).getString("DeptCode_"));
        return dataOut.setOk();
    }

    /** LotNoSource_: where lot numbers come from (0 entered, 1 by product, 2 order number, 3 manage number). */
    public DataSet getLotNoSource(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Read as an int, so a type without a row gives 0.
        dataOut.head().setValue("LotNoSource_", options(handle, headIn).getInt("LotNoSource_"));
        return dataOut.setOk();
    }
}
