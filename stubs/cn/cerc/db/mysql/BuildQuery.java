// Stand-in for the host framework's query builder: select text, conditions (values as '?'
// parameters) joined by "and" into a where clause after the text, then the group and order texts.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;

public class BuildQuery {
    private final IHandle handle;
    private final SqlText select = new SqlText();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private String groupText;
    private String orderText;
    private int maximum = -1;
    private int offset;
    private MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    /** field = value; a text ending in "*" matches what starts with the text before it. */
    public BuildQuery byField(String field, Object value) {
        if (value instanceof String text && text.endsWith("*")) {
            conditions.add(field + " like ?");
            params.add(text.substring(0, text.length() - 1) + "%");
            return this;
        }
        conditions.add(field + "=?");
        params.add(value);
        return this;
    }

    /** Each word of the text (split at spaces) must appear in one of the fields. */
    public BuildQuery byLink(String[] fields, String text) {
        if (text == null || text.isBlank() || fields.length == 0)
            return this;
        for (String word : text.trim().split("\\s+")) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < fields.length; i++) {
                if (i > 0)
                    sb.append(" or ");
                sb.append(fields[i]).append(" like ?");
                params.add("%" + word + "%");
            }
            conditions.add(sb.append(")").toString());
        }
        return this;
    }

    /** field in (values...); no row matches when there is none. */
    public BuildQuery byRange(String field, String... values) {
        if (values.length == 0) {
            conditions.add("1=0");
            return this;
        }
        conditions.add(field + " in (" + String.join(",", java.util.Collections.nCopies(values.length, "?")) + ")");
        params.addAll(List.of(values));
        return this;
    }

    /** field between the two dates (the whole of the last day). */
    public BuildQuery byBetween(String field, Datetime from, Datetime to) {
        conditions.add(field + " between ? and ?");
        params.add(from.getDate());
        params.add(to.getDate() + " 23:59:59");
        return this;
    }

    /** field between the two dates written as text (yyyy-MM-dd...), the whole of the last day. */
    public BuildQuery byBetween(String field, String from, String to) {
        return byBetween(field, new FastDate(from), new FastDate(to));
    }

    /** A condition written as SQL text. */
    public BuildQuery byParam(String text) {
        if (text != null && !text.isBlank())
            conditions.add("(" + text + ")");
        return this;
    }

    /** Appends the text as written to the select text. */
    public BuildQuery add(String text) {
        select.add(text);
        return this;
    }

    /** Appends String.format(format, args) to the select text. */
    public BuildQuery add(String format, Object... args) {
        select.add(format, args);
        return this;
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    /** The "group by ..." text, put after the where clause. */
    public BuildQuery setGroup(String groupText) {
        this.groupText = groupText;
        return this;
    }

    /** The same as setOrderText. */
    public BuildQuery setOrder(String orderText) {
        return setOrderText(orderText);
    }

    /** The rows to skip before the first one read (with a maximum). */
    public BuildQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    /** The select text, "where" with the conditions, the group text and the order text. */
    public SqlText buildSql() {
        SqlText sql = new SqlText();
        sql.add(select.text());
        if (!conditions.isEmpty())
            sql.addParams("where " + String.join(" and ", conditions), params);
        if (groupText != null && !groupText.isBlank())
            sql.add(groupText);
        if (orderText != null && !orderText.isBlank())
            sql.add(orderText);
        sql.setMaximum(maximum);
        sql.setOffset(offset);
        return sql;
    }

    /** The built command as text, its values written in as quoted literals (to be used inside another command). */
    public String getCommandText() {
        SqlText sql = buildSql();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (char ch : sql.text().toCharArray()) {
            if (ch != '?') {
                text.append(ch);
                continue;
            }
            Object value = sql.params().get(next++);
            if (value instanceof Number)
                text.append(value);
            else
                text.append('\'').append(String.valueOf(value instanceof FastDate date ? date.getDate() : value)
                        .replace("\\", "\\\\").replace("'", "''")).append('\'');
        }
        return text.toString();
    }

    /** Runs the built command into dataSet(). */
    public MysqlQuery open() {
        MysqlQuery query = dataSet();
        query.clear();
        SqlText sql = buildSql();
        query.sql().addParams(sql.text(), sql.params());
        query.setMaximum(maximum);
        query.sql().setOffset(offset);
        dataSet = query.open();
        return dataSet;
    }

    /** Runs the built command; rows can't be added or changed, a row deleted is dropped from memory only. */
    public MysqlQuery openReadonly() {
        open();
        dataSet.setReadonly(true);
        return dataSet;
    }

    /** The data set the built command runs into (made at first use). */
    public MysqlQuery dataSet() {
        if (dataSet == null)
            dataSet = new MysqlQuery(handle);
        return dataSet;
    }
}
