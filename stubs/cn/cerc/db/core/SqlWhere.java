// Stand-in for the host framework's where-clause builder: conditions joined by "and" (or "or"
// after or(): a run of them is one term), groups in parentheses (AND()), values passed as '?'
// parameters; build() adds the clause to its SqlText.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlWhere {
    private final SqlWhere parent;
    private final SqlText sqlText;
    private final List<Item> items = new ArrayList<>();
    private String nextJoin = "and";
    private DataRow dataRow;

    /** Where a like pattern may have more text: left of the value, right of it, or both. */
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private record Item(String join, String text, List<Object> params, SqlWhere group) {
    }

    /** A where clause for the given command. */
    public SqlWhere(SqlText sqlText) {
        this.parent = null;
        this.sqlText = sqlText;
    }

    private SqlWhere(SqlWhere parent) {
        this.parent = parent;
        this.sqlText = null;
    }

    /**
     * "select * from" the entity's table, with the condition CorpNo_ = the handle's corp when the
     * entity has that column.
     */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        SqlWhere where = create(entityClass);
        String corpColumn = EntityHelper.get(entityClass).corpColumn();
        if (corpColumn != null)
            where.eq(corpColumn, handle.getCorpNo());
        return where;
    }

    /** As create(handle, entityClass), the values matching the entity's key columns after the corp, in order. */
    public static SqlWhere create(IHandle handle, Class<?> entityClass, String... values) {
        SqlWhere where = create(handle, entityClass);
        EntityHelper<?> helper = EntityHelper.get(entityClass);
        List<String> keys = new ArrayList<>(helper.keys());
        keys.remove(helper.corpColumn());
        for (int i = 0; i < values.length; i++)
            where.eq(keys.get(i), values[i]);
        return where;
    }

    /** "select * from" the entity's table, with no condition yet. */
    public static SqlWhere create(Class<?> entityClass) {
        return new SqlWhere(new SqlText().add("select * from " + EntityHelper.get(entityClass).table()));
    }

    private SqlWhere addItem(String text, List<Object> params) {
        items.add(new Item(nextJoin, text, params, null));
        nextJoin = "and";
        return this;
    }

    private SqlWhere compare(String field, String operator, Object value) {
        List<Object> params = new ArrayList<>();
        params.add(value);
        return addItem(field + operator + "?", params);
    }

    /** field = value; field is null when the value is null. */
    public SqlWhere eq(String field, Object value) {
        if (value == null)
            return isNull(field, true);
        return compare(field, "=", value);
    }

    /**
     * field = the row's value of the field (its name after any "alias."), added only when the
     * row holds a value for it.
     */
    public SqlWhere eq(String field) {
        DataRow row = root().dataRow;
        String name = field.substring(field.indexOf('.') + 1);
        if (row != null && row.hasValue(name))
            eq(field, row.getValue(name));
        return this;
    }

    /** The row the one-argument conditions read. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    private SqlWhere root() {
        return parent == null ? this : parent.root();
    }

    public SqlWhere gt(String field, Object value) {
        return compare(field, ">", value);
    }

    public SqlWhere gte(String field, Object value) {
        return compare(field, ">=", value);
    }

    public SqlWhere lte(String field, Object value) {
        return compare(field, "<=", value);
    }

    public SqlWhere lt(String field, Object value) {
        return compare(field, "<", value);
    }

    /** field between the two values (dates: from the first day to the end of the last). */
    public SqlWhere between(String field, Object from, Object to) {
        List<Object> params = new ArrayList<>();
        params.add(from instanceof FastDate d ? d.getDate() : from);
        params.add(to instanceof FastDate d ? d.getDate() + " 23:59:59" : to);
        return addItem(field + " between ? and ?", params);
    }

    /** The command the clause is added to. */
    public SqlText sqlText() {
        return root().sqlText;
    }

    /** field <> value; field is not null when the value is null. */
    public SqlWhere neq(String field, Object value) {
        if (value == null)
            return isNull(field, false);
        return compare(field, "<>", value);
    }

    /** field in (values...); no row matches an empty list. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return addItem("1=0", List.of());
        StringBuilder sb = new StringBuilder(field).append(" in (");
        List<Object> params = new ArrayList<>();
        for (Object value : values) {
            if (!params.isEmpty())
                sb.append(",");
            sb.append("?");
            params.add(value);
        }
        return addItem(sb.append(")").toString(), params);
    }

    /** field like the value, with "%" on the sides the option opens. */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String pattern = switch (option) {
        case All -> "%" + value + "%";
        case Left -> "%" + value;
        case Right -> value + "%";
        };
        return compare(field, " like ", pattern);
    }

    /** field in (the list as written, e.g. 'A','B'). */
    public SqlWhere in(String field, String values) {
        return addItem(field + " in (" + values + ")", List.of());
    }

    /** field is null (true) or field is not null (false). */
    public SqlWhere isNull(String field, boolean value) {
        return addItem(field + (value ? " is null" : " is not null"), List.of());
    }

    /** Joins the next condition with "or" instead of "and". */
    public SqlWhere or() {
        nextJoin = "or";
        return this;
    }

    /** Joins the next condition with "and" (the default). */
    public SqlWhere and() {
        nextJoin = "and";
        return this;
    }

    /** Opens a group in parentheses, joined to this clause with "and"; conditions go into the group. */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(this);
        items.add(new Item(nextJoin, null, null, group));
        nextJoin = "and";
        return group;
    }

    private boolean isEmpty() {
        return items.stream().allMatch(item -> item.group() != null && item.group().isEmpty());
    }

    private void write(StringBuilder sb, List<Object> params) {
        // the conditions joined by "or" make one term, in parentheses beside others ("and" binds first)
        List<List<Item>> terms = new ArrayList<>();
        for (Item item : items) {
            if (item.group() != null && item.group().isEmpty())
                continue;
            if (terms.isEmpty() || !"or".equals(item.join()))
                terms.add(new ArrayList<>());
            terms.get(terms.size() - 1).add(item);
        }
        for (int i = 0; i < terms.size(); i++) {
            List<Item> term = terms.get(i);
            boolean wrap = term.size() > 1 && terms.size() > 1;
            sb.append(i > 0 ? " and " : "").append(wrap ? "(" : "");
            for (int j = 0; j < term.size(); j++) {
                Item item = term.get(j);
                sb.append(j > 0 ? " or " : "");
                if (item.group() != null) {
                    sb.append("(");
                    item.group().write(sb, params);
                    sb.append(")");
                } else {
                    sb.append(item.text());
                    params.addAll(item.params());
                }
            }
            sb.append(wrap ? ")" : "");
        }
    }

    /** Adds "where ..." (when there is a condition) to the command, and returns the command. */
    public SqlText build() {
        if (parent != null)
            return parent.build();
        if (!isEmpty()) {
            StringBuilder sb = new StringBuilder("where ");
            List<Object> params = new ArrayList<>();
            write(sb, params);
            sqlText.addParams(sb.toString(), params);
        }
        return sqlText;
    }

    @Override
    public String toString() {
        if (parent != null)
            return parent.toString();
        StringBuilder sb = new StringBuilder();
        write(sb, new ArrayList<>());
        return sb.toString();
    }
}
