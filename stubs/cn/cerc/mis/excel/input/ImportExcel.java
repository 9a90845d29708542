// Stand-in for the host framework's Excel import: reads the multipart post of a screen's import
// form (its plain fields into the head of dataSet(), each uploaded file a record), hands out the
// blank .xlsx of the screen's template, and reads an uploaded .xls/.xlsx (Apache POI) into one
// record per sheet row, each cell checked against its template column.
package cn.cerc.mis.excel.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.excel.input.ImportTemplate.Column;
import cn.cerc.mis.excel.input.ImportTemplate.Kind;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ImportExcel {
    /** The largest uploaded file that is read. */
    private static final int MAX_FILE_SIZE = 20 * 1024 * 1024;
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DataSet dataSet = new DataSet();
    private final List<byte[]> files = new ArrayList<>();
    private String templateId;
    private ImportTemplate template;
    private boolean initialized;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /** Names the template (excel-import-templates.properties) of the columns to read and hand out. */
    public void setTemplateId(String templateId) {
        if (!Objects.equals(this.templateId, templateId)) {
            this.templateId = templateId;
            this.template = null;
        }
    }

    /** This import's own copy of its template; an unknown template id is refused. */
    public ImportTemplate getTemplate() {
        if (template == null)
            template = ImportTemplate.of(templateId);
        return template;
    }

    /**
     * The posted form: the head holds the plain fields (the pressed button's name with its value,
     * hidden fields), and each uploaded file is a record with _FieldName, _FileName, _ContentType
     * and _FileSize. Empty until init has read a multipart post.
     */
    public DataSet dataSet() {
        return dataSet;
    }

    /**
     * Reads the request once: a multipart post fills dataSet(); any other request (a plain GET that
     * only shows the form) leaves it empty. A file input left empty gives no record.
     */
    public void init(IForm form) throws IOException {
        if (initialized)
            return;
        initialized = true;
        HttpServletRequest req = request != null ? request : form.getRequest();
        if (req == null || !JakartaServletFileUpload.isMultipartContent(req))
            return;
        Charset charset = req.getCharacterEncoding() == null ? StandardCharsets.UTF_8
                : Charset.forName(req.getCharacterEncoding());
        JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = new JakartaServletFileUpload<>();
        upload.setHeaderCharset(charset);
        FileItemInputIterator items = upload.getItemIterator(req);
        while (items.hasNext()) {
            FileItemInput item = items.next();
            try (InputStream in = item.getInputStream()) {
                if (item.isFormField()) {
                    dataSet.head().setValue(item.getFieldName(), new String(in.readAllBytes(), charset));
                    continue;
                }
                String fileName = baseName(item.getName());
                byte[] data = in.readNBytes(MAX_FILE_SIZE + 1);
                if (fileName.isEmpty() && data.length == 0)
                    continue;
                if (data.length > MAX_FILE_SIZE)
                    throw new IOException(String.format("文件 %s 超过 %dMB，请分多次导入", fileName, MAX_FILE_SIZE >> 20));
                files.add(data);
                dataSet.append();
                dataSet.setValue("_FieldName", item.getFieldName());
                dataSet.setValue("_FileName", fileName);
                dataSet.setValue("_ContentType", item.getContentType() == null ? "" : item.getContentType());
                dataSet.setValue("_FileSize", data.length);
                dataSet.setValue("_FileNo", files.size());
                dataSet.post();
            }
        }
        dataSet.first();
    }

    /** The file name without the folders some browsers send with it. */
    private static String baseName(String name) {
        if (name == null)
            return "";
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
    }

    /**
     * Writes to the response the blank template: an .xlsx whose first row holds the column titles
     * (required ones in red), named by the template's file name.
     */
    public void exportTemplate() throws IOException {
        ImportTemplate template = getTemplate();
        String fileName = template.getFileName() == null || template.getFileName().isBlank() ? templateId
                : template.getFileName().trim();
        byte[] content;
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(WorkbookUtil.createSafeSheetName(fileName));
            CellStyle titleStyle = titleStyle(book, IndexedColors.BLACK);
            CellStyle requiredStyle = titleStyle(book, IndexedColors.RED);
            // Codes typed under a text column stay text (a code 00123 keeps its zeros).
            CellStyle textStyle = book.createCellStyle();
            textStyle.setDataFormat(book.createDataFormat().getFormat("@"));
            Row row = sheet.createRow(0);
            List<Column> columns = template.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                Cell cell = row.createCell(i);
                cell.setCellValue(column.title());
                cell.setCellStyle(column.required() ? requiredStyle : titleStyle);
                sheet.setColumnWidth(i, Math.min(255, Math.max(12, displayWidth(column.title()) + 4)) * 256);
                if (column.kind() == Kind.string)
                    sheet.setDefaultColumnStyle(i, textStyle);
            }
            sheet.createFreezePane(0, 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            content = out.toByteArray();
        }
        String name = fileName + ".xlsx";
        String fallback = name.chars().allMatch(ch -> ch >= 0x20 && ch < 0x7f && ch != '"' && ch != '\\') ? name
                : "template.xlsx";
        response.setContentType(XLSX);
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"; filename*=UTF-8''%s",
                fallback, URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
        response.flushBuffer();
    }

    private static CellStyle titleStyle(Workbook book, IndexedColors color) {
        Font font = book.createFont();
        font.setBold(true);
        font.setColor(color.getIndex());
        CellStyle style = book.createCellStyle();
        style.setFont(font);
        return style;
    }

    /** Width in Excel character units: a CJK character takes two. */
    private static int displayWidth(String text) {
        return text.codePoints().map(ch -> ch < 0x1100 ? 1 : 2).sum();
    }

    /**
     * Reads the first sheet of an uploaded file (a record of dataSet()): its first row is the title
     * row, each later row that is not blank gives a record whose fields are the template's column
     * codes (strings trimmed; numbers as Double, an empty optional number as null). When the title
     * row names the template's columns (by title or code) they are found by name, else by
     * position. A cell that does not fit its column (text in a number column, a required column
     * empty) stops the read with its row and column in the sheet.
     */
    public DataSet readFileData(DataRow fileRecord) throws ColumnValidateException, IOException {
        int fileNo = fileRecord == null ? 0 : fileRecord.getInt("_FileNo");
        if (fileNo < 1 || fileNo > files.size())
            throw new IllegalArgumentException("该记录不是本次上传的文件");
        String fileName = fileRecord.getString("_FileName");
        byte[] data = files.get(fileNo - 1);
        if (data.length == 0)
            throw new IOException(String.format("文件 %s 是空文件", fileName));
        List<Column> columns = getTemplate().getColumns();
        Workbook book;
        try {
            book = WorkbookFactory.create(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            throw new IOException(String.format("文件 %s 不是可读取的Excel文件（.xls或.xlsx）", fileName), e);
        }
        try (book) {
            DataSet result = new DataSet();
            for (Column column : columns)
                result.fields().add(column.code());
            Sheet sheet = book.getNumberOfSheets() == 0 ? null : book.getSheetAt(0);
            if (sheet != null && sheet.getFirstRowNum() >= 0) {
                int titleRow = sheet.getFirstRowNum();
                int[] cols = mapColumns(sheet.getRow(titleRow), titleRow, columns);
                for (int r = titleRow + 1; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (isBlank(row, cols))
                        continue;
                    result.append();
                    for (int i = 0; i < columns.size(); i++) {
                        Cell cell = cols[i] < 0 ? null : row.getCell(cols[i]);
                        result.setValue(columns.get(i).code(), readCell(cell, columns.get(i), r, cols[i] < 0 ? i : cols[i]));
                    }
                    result.post();
                }
            }
            result.first();
            return result;
        }
    }

    /**
     * The sheet column of each template column: by the title row's names when any of them is a
     * column's title or code (a required column then missing is refused), else by position.
     */
    private static int[] mapColumns(Row titles, int rowIndex, List<Column> columns) throws ColumnValidateException {
        int[] result = new int[columns.size()];
        Arrays.fill(result, -1);
        boolean named = false;
        if (titles != null) {
            for (Cell cell : titles) {
                String title = normalize(text(cell));
                if (title.isEmpty())
                    continue;
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    if (result[i] < 0 && (title.equals(normalize(column.code()))
                            || column.titles().stream().anyMatch(t -> title.equals(normalize(t))))) {
                        result[i] = cell.getColumnIndex();
                        named = true;
                        break;
                    }
                }
            }
        }
        if (!named) {
            for (int i = 0; i < result.length; i++)
                result[i] = i;
            return result;
        }
        for (int i = 0; i < result.length; i++) {
            if (result[i] < 0 && columns.get(i).required())
                throw new ColumnValidateException(rowIndex, i,
                        String.format("缺少栏位【%s】，请按模版填写", columns.get(i).title()));
        }
        return result;
    }

    /** A title as compared: no spaces, no * marks, lower case. */
    private static String normalize(String title) {
        return title.replaceAll("[\\s\\u00a0\\u3000*]", "").toLowerCase(Locale.ROOT);
    }

    private static boolean isBlank(Row row, int[] cols) {
        if (row == null)
            return true;
        for (int col : cols) {
            if (col >= 0 && !text(row.getCell(col)).isEmpty())
                return false;
        }
        return true;
    }

    /** A cell as text, for titles and blank checks; errors and unreadable cells give "". */
    private static String text(Cell cell) {
        if (cell == null)
            return "";
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        return switch (type) {
        case STRING -> trim(cell.getStringCellValue());
        case NUMERIC -> plain(cell.getNumericCellValue());
        case BOOLEAN -> String.valueOf(cell.getBooleanCellValue());
        default -> "";
        };
    }

    /** A cell's value for its column, checked: a String for text, a Double (or null) for a number. */
    private static Object readCell(Cell cell, Column column, int row, int col) throws ColumnValidateException {
        CellType type = cell == null ? CellType.BLANK : cell.getCellType();
        if (type == CellType.FORMULA)
            type = cell.getCachedFormulaResultType();
        if (type == CellType.ERROR)
            throw new ColumnValidateException(row, col, String.format("【%s】的内容有误：%s", column.title(),
                    FormulaError.forInt(cell.getErrorCellValue()).getString()));
        Object value = switch (type) {
        case STRING -> trim(cell.getStringCellValue());
        case NUMERIC -> column.kind() == Kind.number ? (Object) cell.getNumericCellValue() : numericText(cell);
        case BOOLEAN -> cell.getBooleanCellValue();
        default -> "";
        };
        if ("".equals(value)) {
            if (column.required())
                throw new ColumnValidateException(row, col, String.format("【%s】不能为空", column.title()));
            return column.kind() == Kind.number ? null : "";
        }
        if (column.kind() == Kind.string)
            return value.toString();
        if (value instanceof Double)
            return value;
        String text = value.toString().replace(",", "").replace("，", "");
        if (!(value instanceof String) || !NUMBER.matcher(text).matches())
            throw new ColumnValidateException(row, col,
                    String.format("【%s】必须是数字，不能是“%s”", column.title(), value));
        return Double.valueOf(text);
    }

    /** A number cell read as text: a date as yyyy-MM-dd (with the time when it has one), else the plain number. */
    private static String numericText(Cell cell) {
        if (DateUtil.isCellDateFormatted(cell)) {
            Date date = cell.getDateCellValue();
            double day = cell.getNumericCellValue();
            String pattern = day == Math.floor(day) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(pattern).format(date);
        }
        return plain(cell.getNumericCellValue());
    }

    /** 1001.0 as "1001", 2.50 as "2.5", 6901234567890.0 without an exponent. */
    private static String plain(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return String.valueOf(value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String trim(String text) {
        return text == null ? "" : text.replace('\u00a0', ' ').strip();
    }
}
