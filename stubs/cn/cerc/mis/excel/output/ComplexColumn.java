// Stand-in for the host framework's report column of several fields in one cell (name and
// specification): their non-empty values joined by a space.
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;

public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join(",", fields), name, width);
        this.fields = fields;
    }

    @Override
    public String getText(DataRow record) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            String value = record.getString(field).trim();
            if (!value.isEmpty())
                values.add(value);
        }
        return String.join(" ", values);
    }
}
