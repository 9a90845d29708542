// Stand-in for the remote cloud server's QR code API: keeps the codes in the local t_qrcode table,
// each under a new code of its own.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.utils.JdbcTools;

public class ApiQRCode {

    /** Keeps the QR code of headIn (CorpNo_, Name_, Data_, Class_, ExpirationTime_, IsLong_); answers its code_. */
    public DataSet create(IHandle handle, DataRow headIn) {
        String code = Utils.newGuid().replace("-", "").substring(0, 16);
        JdbcTools.execute(handle, "insert into t_qrcode (CorpNo_,Code_,Name_,Data_,Class_,ExpirationTime_,IsLong_) "
                + "values (?,?,?,?,?,?,?)", headIn.getString("CorpNo_"), code, headIn.getString("Name_"),
                headIn.getString("Data_"), headIn.getString("Class_"), headIn.getValue("ExpirationTime_"),
                headIn.getBoolean("IsLong_"));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("code_", code);
        return dataOut.setOk();
    }
}
