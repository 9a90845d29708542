// Stand-in for the host framework's SQL command under construction: the text, the values of its
// '?' parameters, and an optional row limit. The command run writes each table alias as declared:
// the code was written for a server that compares aliases regardless of case ("from TranA2H H ...
// where h.CorpNo_"), MariaDB on Linux does not. For the same reason each table named after from,
// join, update or into is written as schema.sql declares it ("trand2b" runs as TranD2B).
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlText {
    private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bfrom\\s+`?(\\w+)`?");
    private static final Pattern LIMIT = Pattern.compile("(?i)\\blimit\\s+\\d+");
    private static final Pattern ALIAS = Pattern.compile("(?i)\\b(?:from|join)\\s+`?\\w+`?\\s+(?:as\\s+)?(\\w+)");
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(from|join|update|into)(\\s+`?)(\\w+)");
    private static final Pattern CREATE_TABLE = Pattern.compile("(?i)create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?`?(\\w+)");
    private static Map<String, String> tables;
    private static final Pattern LITERAL = Pattern.compile("'(?:[^'\\\\]|\\\\.|'')*'");
    private static final Set<String> KEYWORDS = Set.of("where", "on", "inner", "left", "right", "join", "cross",
            "natural", "straight_join", "group", "order", "limit", "union", "having", "using", "for", "lock", "use",
            "force", "ignore");
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private int maximum = -1;
    private int offset;
    /** The query whose command this is, if any. */
    SqlQuery owner;

    /** Appends the text as written. */
    public SqlText add(String sql) {
        if (text.length() > 0)
            text.append(" ");
        text.append(sql);
        return this;
    }

    /** Appends String.format(format, args). */
    public SqlText add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    /** Appends text holding '?' placeholders, with their values. */
    public SqlText addParams(String sql, List<Object> values) {
        add(sql);
        params.addAll(values);
        return this;
    }

    public String text() {
        return text.toString();
    }

    public List<Object> params() {
        return params;
    }

    public int maximum() {
        return maximum;
    }

    /** Limits the rows read to the given count; -1 for no limit. */
    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    /** The rows to skip before the first one read. */
    public SqlText setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The command to run: the text, with "limit [offset,]N" added when a maximum is set and none is written. */
    public String command() {
        String sql = matchTableCase(matchAliasCase(text.toString().trim()));
        if (maximum > -1 && !LIMIT.matcher(sql).find())
            sql = sql + " limit " + (offset > 0 ? offset + "," : "") + maximum;
        return sql;
    }

    /** The text with each reference to a table alias ("h.", "H.") written as the alias is declared, quoted text aside. */
    private static String matchAliasCase(String sql) {
        Map<String, String> aliases = new LinkedHashMap<>();
        Matcher m = ALIAS.matcher(sql);
        while (m.find())
            if (!KEYWORDS.contains(m.group(1).toLowerCase()))
                aliases.putIfAbsent(m.group(1).toLowerCase(), m.group(1));
        if (aliases.isEmpty())
            return sql;
        Pattern ref = Pattern.compile("(?i)(?<![\\w.`])(" + String.join("|", aliases.keySet()) + ")\\.");
        StringBuilder result = new StringBuilder();
        Matcher literal = LITERAL.matcher(sql);
        int pos = 0;
        while (true) {
            boolean found = literal.find();
            Matcher r = ref.matcher(sql.substring(pos, found ? literal.start() : sql.length()));
            result.append(r.replaceAll(x -> aliases.get(x.group(1).toLowerCase()) + "."));
            if (!found)
                return result.toString();
            result.append(literal.group());
            pos = literal.end();
        }
    }

    /** The text with each table named as schema.sql declares it, quoted text aside. */
    private static String matchTableCase(String sql) {
        Map<String, String> names = tables();
        StringBuilder result = new StringBuilder();
        Matcher literal = LITERAL.matcher(sql);
        int pos = 0;
        while (true) {
            boolean found = literal.find();
            Matcher t = TABLE.matcher(sql.substring(pos, found ? literal.start() : sql.length()));
            result.append(t.replaceAll(x -> Matcher.quoteReplacement(x.group(1) + x.group(2)
                    + names.getOrDefault(x.group(3).toLowerCase(), x.group(3)))));
            if (!found)
                return result.toString();
            result.append(literal.group());
            pos = literal.end();
        }
    }

    /** The tables of schema.sql by their names in lower case. */
    private static synchronized Map<String, String> tables() {
        if (tables == null) {
            tables = new LinkedHashMap<>();
            try (var in = SqlText.class.getResourceAsStream("/schema.sql")) {
                if (in != null) {
                    Matcher m = CREATE_TABLE.matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                    while (m.find())
                        tables.put(m.group(1).toLowerCase(), m.group(1));
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return tables;
    }

    /** The first table named after "from" (as schema.sql declares it), or null. */
    public String tableName() {
        Matcher m = FROM_TABLE.matcher(text);
        return m.find() ? tables().getOrDefault(m.group(1).toLowerCase(), m.group(1)) : null;
    }

    public SqlText clear() {
        text.setLength(0);
        params.clear();
        maximum = -1;
        offset = 0;
        return this;
    }

    @Override
    public String toString() {
        return command();
    }

    /** Runs the owning query's command read-only. */
    public SqlQuery openReadonly() {
        owner.openReadonly();
        return owner;
    }
}
