/*
 * Serves both the first visit and the upload post from one call to show. The setters fill in the
 * menu code, function code, help lines and columns, and then show draws the header, the help and
 * the upload form. When no file was uploaded, show returns there. Otherwise it runs importBefore,
 * calls importExecute once per row, saves one import record, runs importAfter and adds a table of
 * results. The form must also implement IimportExcel, because it is cast to that type once a file
 * arrives.
 */
package site.diteng.common.admin.other.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * The import page of a screen (an IimportExcel): it lists the columns the file must hold and takes
 * the upload (a multipart post to the same method, field file1); an uploaded .xls/.xlsx is read by
 * the template menuCode.funcCode (excel-import-templates.properties) and each row goes to the
 * screen's importExecute; the page then shows each row's outcome.
 */
public class ImportExcelPage {
    private final IForm form;
    private final List<String> lines = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the columns in the order they were added, so the listed titles follow
     * that order. Adding a code again replaces its title but does not move it.
     */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String menuCode;
    private String funcCode;

    public ImportExcelPage(IForm form) {
        this.form = form;
    }

    public ImportExcelPage setMenuCode(String menuCode) {
        this.menuCode = menuCode;
        return this;
    }

    public ImportExcelPage setFuncCode(String funcCode) {
        this.funcCode = funcCode;
        return this;
    }

    /** A line of help above the upload. */
    public ImportExcelPage addLine(String text) {
        lines.add(text);
        return this;
    }

    /** A column of the file: its code and title. */
    public ImportExcelPage addColumn(String code, String title) {
        columns.put(code, title);
        return this;
    }

    public IPage show() throws Exception {
        UICustomPage page = new UICustomPage(form);
        UIHeader header = page.getHeader();
        header.addLeftMenu(menuCode, menuCode);
        header.setPageTitle(Lang.as("从Excel导入"));
        UISheetHelp help = new UISheetHelp(page.getToolBar(form));
        lines.forEach(help::addLine);
        // The same string is the form's post target and the reader's template id. For example,
        // menuCode FrmOrder and funcCode importExcel give FrmOrder.importExcel.
        String action = menuCode + "." + funcCode;
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<p>").text(Lang.as("文件栏位：") + String.join("、", columns.values())).println("</p>");
                html.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s\">",
                        HtmlWriter.escape(action));
                html.println("<input type=\"hidden\" name=\"importFile\" value=\"true\">");
                html.println("<input type=\"file\" name=\"file1\" accept=\".xls,.xlsx\">");
                html.print("<button type=\"submit\">").text(Lang.as("导入")).println("</button></form>");
            }
        };

        // The reader is set up on every call. An empty file list means this request carried no
        // upload, so the first visit and the post share one path.
        ImportExcel excel = new ImportExcel(form.getRequest(), form.getResponse());
        excel.setTemplateId(action);
        excel.init(form);
        DataSet files = excel.dataSet();
        if (files.eof())
            return page;
        IimportExcel target = (IimportExcel) form;
        IHandle handle = form;
        DataSet rows = excel.readFileData(files.current());
        DataSet results = new DataSet();
        // Counts the rows whose result is not ok. The count feeds Fail_ in the saved record and
        // the summary message.
        int fail = 0;
        // importBefore runs before the first row. importAfter runs only after the loop, once the
        // import record has been saved.
        target.importBefore(handle);
        while (rows.fetch()) {
            ImportResult result = target.importExecute(handle, rows.current());
            if (!result.ok())
                fail++;
            // a row's success message is the screen's own HTML (a link to the document); a failure is text
            results.append().setValue("It_", rows.recNo()).setValue("Result_", result.ok() ? Lang.as("成功") : Lang.as("失败"))
                    .setValue("Message_", result.ok() ? result.message() : HtmlWriter.escape(result.message()));
        }
        final int failed = fail;
        // The set is opened with UID_ equal to -1 and is used only to insert one import record for
        // this upload.
        ImportFileEntity file = EntityMany.open(handle, ImportFileEntity.class, (SqlWhere where) -> where.eq("UID_", -1))
                .insert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setMenuCode_(menuCode);
                    item.setFuncCode_(funcCode);
                    item.setFileName_(files.getString("_FileName"));
                    // Total_ counts every row read, whether it succeeded or failed. For example,
                    // 10 rows with 3 failures store Total_ 10 and Fail_ 3.
                    item.setTotal_(rows.size());
                    item.setFail_(failed);
                    item.setAppUser_(handle.getUserCode());
                    item.setAppDate_(new Datetime());
                });
        // The result is true only when no row failed. For 10 rows with 3 failures, the message
        // reads 共导入 10 笔，失败 3 笔.
        ResultMessage rm = new ResultMessage().setResult(fail == 0)
                .setMessage(String.format(Lang.as("共导入 %d 笔，失败 %d 笔"), rows.size(), fail));
        // importAfter receives the message object before it is shown, so a change the screen makes
        // to it there appears on the page.
        target.importAfter(handle, rows, file, rm);
        page.setMessage(rm.getMessage());
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                // Message_ is printed unescaped because failure text was escaped when it was
                // stored, and success text is the screen's own HTML. It_ holds each row's record
                // number.
                html.println("<table class=\"dbgrid\"><tr><th>序</th><th>结果</th><th>说明</th></tr>");
                for (DataRow row : results)
                    html.print("<tr><td>%s</td><td>", row.getString("It_")).text(row.getString("Result_"))
                            .print("</td><td>%s</td></tr>", row.getString("Message_"));
                html.println("</table>");
            }
        };
        return page;
    }
}
