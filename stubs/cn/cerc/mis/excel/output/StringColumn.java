// Stand-in for the host framework's report column of a field's value as text.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class StringColumn extends Column {

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow record) {
        return record.getString(getCode());
    }
}
