package site.diteng.common.admin.other.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Exports to an Excel file (.xlsx) the rows of a search: the request names the service
 * ("service") and the key of the input it was called with ("exportKey"); the service is run again
 * with that input and its rows, one column per field, are sent to the user as a download.
 */
public class ExportExcelQueue {
    private final IForm form;
    private ServiceSign downloadService;
    private final java.util.Map<String, Object> headIn = new java.util.LinkedHashMap<>();
    private String fileName;
    private DataSet dataIn;

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    /** An export of the rows of that service. */
    public ExportExcelQueue(IForm form, ServiceSign downloadService) {
        this.form = form;
        this.downloadService = downloadService;
    }

    /** The service's input, instead of the one kept under the request's export key. */
    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    /** The service run for the rows instead of the one the request names. */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    /** A value added to the head of the service's input. */
    public ExportExcelQueue headIn(String field, Object value) {
        headIn.put(field, value);
        return this;
    }

    /** The name of the file (without .xlsx) instead of the template's. */
    public ExportExcelQueue setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** The file of the rows, named after the template; action is the form method that asked for it. */
    public IPage export(String templateId, String action) throws WorkingException {
        // A service set on this object wins over the request's "service".
        String service = downloadService != null ? downloadService.id() : form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        // exportKey is needed only when no input was set. Without a service there is nothing to
        // run at all.
        if (service == null || service.isEmpty() || (this.dataIn == null && (exportKey == null || exportKey.isEmpty())))
            throw new WorkingException("导出参数不完整：" + action);
        DataSet dataIn = this.dataIn;
        if (dataIn == null) {
            String data;
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
                data = buff.getString("data");
            }
            // An empty buffer means the kept input is gone, so the user has to search again.
            if (data.isEmpty())
                throw new WorkingException("导出数据已失效，请重新查询后再导出！");
            dataIn = new DataSet().setJson(data);
        }
        // headIn values are set after the input is loaded, so they replace head values of the same
        // name.
        headIn.forEach(dataIn.head()::setValue);
        // Runs the service locally with the form as handle. A failure is thrown on with the
        // service's own message.
        ServiceSign svr = new ServiceSign(service).callLocal(form, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // When set, fileName replaces templateId as both the file name and the sheet name.
        return new ExcelPage(form, fileName != null ? fileName : templateId, svr.dataOut());
    }

    /**
     * As export(templateId, action), for a search page (url) whose rows the request's service and
     * exportKey give again.
     */
    public IPage export(String url, String templateId, String action) throws WorkingException {
        return export(templateId, action);
    }

    /** The rows written as an .xlsx download. */
    private record ExcelPage(IForm form, String templateId, DataSet rows) implements IPage {

        @Override
        public IForm getForm() {
            return form;
        }

        @Override
        public String execute() throws IOException {
            HttpServletResponse response = form.getResponse();
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // filename* with UTF-8 percent-encoding keeps non-ASCII names intact.
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(templateId + ".xlsx", StandardCharsets.UTF_8));
            try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = response.getOutputStream()) {
                // POI refuses sheet names longer than 31 characters or containing characters such
                // as / or :, so the name must fit those rules.
                Sheet sheet = workbook.createSheet(templateId);
                // Row 0 holds the field codes; data starts at row 1.
                Row title = sheet.createRow(0);
                int col = 0;
                for (FieldMeta meta : rows.fields())
                    title.createCell(col++).setCellValue(meta.code());
                int line = 1;
                for (var record : rows) {
                    Row row = sheet.createRow(line++);
                    col = 0;
                    for (FieldMeta meta : rows.fields()) {
                        Object value = record.getValue(meta.code());
                        // Numbers become numeric cells as a double, so long values above 2^53 lose
                        // digits. Anything else is written as its text, and null as an empty cell.
                        if (value instanceof Number number)
                            row.createCell(col++).setCellValue(number.doubleValue());
                        else
                            row.createCell(col++).setCellValue(value == null ? "" : value.toString());
                    }
                }
                workbook.write(out);
            }
            // The body has already been written to the response here.
            return null;
        }
    }
}
