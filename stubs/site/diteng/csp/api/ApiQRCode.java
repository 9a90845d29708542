// Stand-in for the remote cloud server's QR code API: keeps the codes in the local t_qrcode table,
// each under a new code of its own, and gives them back by that code.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.utils.JdbcTools;

public class ApiQRCode {

    /** Keeps the QR code of headIn (CorpNo_, Name_, Data_, Class_, ExpirationTime_, IsLong_); answers its code_. */
    public DataSet create(IHandle handle, DataRow headIn) {
        String code = Utils.newGuid().replaceAll("[{}-]", "").substring(0, 16);
        JdbcTools.execute(handle, "insert into t_qrcode (CorpNo_,Code_,Name_,Data_,Class_,ExpirationTime_,IsLong_) "
                + "values (?,?,?,?,?,?,?)", headIn.getString("CorpNo_"), code, headIn.getString("Name_"),
                headIn.getString("Data_"), headIn.getString("Class_"), headIn.getValue("ExpirationTime_"),
                headIn.getBoolean("IsLong_"));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("code_", code);
        return dataOut.setOk();
    }

    /**
     * The QR code of headIn's code_: its corp_no_, name_, data_ (JSON), class_; refused when no
     * such code was issued, or when it has expired and is not long-lived.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from t_qrcode where Code_=?");
        query.sql().params().add(headIn.getString("code_"));
        query.openReadonly();
        DataSet dataOut = new DataSet();
        if (query.eof())
            return dataOut.setError().setMessage(String.format("二维码 %s 不存在", headIn.getString("code_")));
        if (!query.getBoolean("IsLong_") && query.current().hasValue("ExpirationTime_")
                && query.getDatetime("ExpirationTime_").before(new Datetime()))
            return dataOut.setError().setMessage(String.format("二维码 %s 已过期", headIn.getString("code_")));
        dataOut.append().setValue("code_", query.getString("Code_")).setValue("corp_no_", query.getString("CorpNo_"))
                .setValue("name_", query.getString("Name_")).setValue("data_", query.getString("Data_"))
                .setValue("class_", query.getString("Class_"));
        return dataOut.setOk();
    }
}
