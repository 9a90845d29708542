// Stand-in for the host framework's totals of a data set: sums the named fields over all its
// records (0 for an empty data set or a field it lacks).
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;

public class SumRecord {
    private final DataSet dataSet;
    private final Map<String, Double> totals = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Names fields to total. */
    public SumRecord addField(String... fields) {
        for (String field : fields)
            totals.put(field, 0d);
        return this;
    }

    /** Totals the named fields over the records, leaving the cursor where it is. */
    public void run() {
        for (String field : totals.keySet())
            totals.put(field, dataSet.sum(field));
    }

    /** The field's total from the last run. */
    public double getDouble(String field) {
        return totals.getOrDefault(field, 0d);
    }
}
