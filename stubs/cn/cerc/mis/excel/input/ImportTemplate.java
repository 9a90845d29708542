// Stand-in for the host framework's Excel import template: the columns a screen's upload must
// hold (code, title, kind, required) and the name of the blank template it hands out. Templates
// are read from excel-import-templates.properties on the class path.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class ImportTemplate {
    private static final String RESOURCE = "/excel-import-templates.properties";
    private static final Properties settings = load();

    enum Kind {
        string, number
    }

    /**
     * One column: the field code it fills and its titles (the blank template shows the first; any
     * of them, or the code, names the column in an uploaded title row).
     */
    record Column(String code, List<String> titles, Kind kind, boolean required) {
        public String title() {
            return titles.get(0);
        }
    }

    private final List<Column> columns;
    private String fileName;

    private ImportTemplate(String fileName, List<Column> columns) {
        this.fileName = fileName;
        this.columns = columns;
    }

    /** A fresh copy of the template of that id, so a screen may rename it for its own download. */
    static ImportTemplate of(String id) {
        String text = id == null ? null : settings.getProperty(id + ".columns");
        if (text == null || text.isBlank())
            throw new IllegalArgumentException(String.format("Excel导入模版 %s 未定义", id));
        List<Column> columns = new ArrayList<>();
        for (String item : text.split(";")) {
            if (item.isBlank())
                continue;
            // code | title[/other title...] | string or number [| required]
            String[] parts = item.split("\\|");
            List<String> titles = parts.length < 2 ? List.of()
                    : Arrays.stream(parts[1].split("/")).map(String::trim).filter(s -> !s.isEmpty()).toList();
            boolean ok = parts.length >= 3 && parts.length <= 4 && !parts[0].isBlank() && !titles.isEmpty()
                    && Arrays.stream(Kind.values()).anyMatch(k -> k.name().equals(parts[2].trim()))
                    && (parts.length == 3 || "required".equals(parts[3].trim()));
            if (!ok)
                throw new IllegalArgumentException(String.format("Excel导入模版 %s 的栏位有误：%s", id, item.trim()));
            Kind kind = Kind.valueOf(parts[2].trim());
            boolean required = parts.length == 4;
            columns.add(new Column(parts[0].trim(), titles, kind, required));
        }
        String fileName = settings.getProperty(id + ".fileName", id).trim();
        return new ImportTemplate(fileName, Collections.unmodifiableList(columns));
    }

    private static Properties load() {
        Properties result = new Properties();
        try (InputStream in = ImportTemplate.class.getResourceAsStream(RESOURCE)) {
            if (in != null)
                result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    List<Column> getColumns() {
        return columns;
    }

    /** The name of the downloaded blank template, without the .xlsx extension. */
    String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
