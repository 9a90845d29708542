// Stand-in for the host framework's report column of a number: up to four decimals, no trailing
// zeros; blank when the record has no value for it.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow record) {
        if (record.getString(getCode()).trim().isEmpty())
            return "";
        return Utils.formatFloat("0.####", record.getDouble(getCode()));
    }
}
