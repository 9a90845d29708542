package site.diteng.common.admin.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * The print screen that a document's sendPrint leads to. sendPrint leaves in the user's buffer
 * "FrmSendPrint" the report class (printClassName), the document (tbNo), the print's parameters
 * (params, a JSON object) and the way back (lastUrl, lastName). This screen runs the IRemotePrinter
 * bean of that report class with TBNo_ and those parameters (and RptCode_ when the request names a
 * layout), counts the print on the document's header when the printer keeps a count, and shows the
 * report's name and the rows the printer returned. The remote print server that lays those rows out
 * on paper is not rebuilt, so the rows are shown as a grid.
 */
@Webform(module = "TAdmin", name = "打印", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("打印"));
        // Try-with-resources closes the buffer on every return below, the early ones included.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String lastUrl = buff.getString("lastUrl");
            if (!Utils.isEmpty(lastUrl)) {
                String lastName = buff.getString("lastName");
                header.addLeftMenu(lastUrl, Utils.isEmpty(lastName) ? Lang.as("返回") : lastName);
            }
            String printClassName = buff.getString("printClassName");
            // Takes the first IRemotePrinter bean whose getRptClass equals the buffered class
            // name. If no class name was buffered, no bean matches and the message below is shown.
            IRemotePrinter printer = Application.getContext().getBeansOfType(IRemotePrinter.class).values().stream()
                    .filter(item -> item.getRptClass().equals(printClassName))
                    .findFirst()
                    .orElse(null);
            if (printer == null) {
                jspPage.setMessage(String.format(Lang.as("找不到打印报表 %s"), printClassName));
                return jspPage;
            }
            header.setPageTitle(printer.getRptName());

            String tbNo = buff.getString("tbNo");
            DataSet dataOut;
            try {
                DataRow record = new DataRow();
                String params = buff.getString("params");
                // The keys of params are copied first, so TBNo_ and RptCode_, set after them,
                // replace any value of the same name in params. Empty keys are skipped.
                if (!Utils.isEmpty(params)) {
                    Map<String, Object> items = new ObjectMapper().readValue(params,
                            new TypeReference<LinkedHashMap<String, Object>>() {
                            });
                    items.forEach((key, value) -> {
                        if (!Utils.isEmpty(key))
                            record.setValue(key, value);
                    });
                }
                record.setValue("TBNo_", tbNo);
                String rptCode = getRequest().getParameter("RptCode_");
                // Passed on only when the request carries RptCode_; an empty value is still
                // passed.
                if (rptCode != null)
                    record.setValue("RptCode_", rptCode);
                dataOut = printer.getPrintData(this, record);
                // The print is counted only after the print data came back, and only when there is
                // a document number.
                if (printer instanceof UpdateReportPrintTimes counter && !Utils.isEmpty(tbNo))
                    counter.updatePrintTimes(this, tbNo);
            } catch (Exception e) {
                // Any failure ends here, bad params JSON included. getMessage may be null, so the
                // exception's own text is shown in that case.
                jspPage.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                return jspPage;
            }

            UISheetHelp help = new UISheetHelp(jspPage.getToolBar(this));
            help.addLine(Lang.as("%s：%s，共 %d 行"), printer.getRptName(), tbNo, dataOut.size());
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            // One column for each returned field, headed by its code, because the fields differ
            // from report to report.
            for (FieldMeta meta : dataOut.fields())
                new StringField(grid, meta.code(), meta.code(), 4);
        }
        return jspPage;
    }
}
