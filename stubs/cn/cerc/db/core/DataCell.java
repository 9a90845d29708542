// Stand-in for the host framework's cell: one field of a row.
package cn.cerc.db.core;

public record DataCell(DataRow source, String key) {

    public String getString() {
        return source.getString(key);
    }
}
