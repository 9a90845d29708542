/*
 * Builds the page for one document and runs any status change requested through its own address.
 * execute reads tbNo and applies a status or withdraw request through changeStatus before it
 * downloads the document with serviceDownload, so the page shows the state after the change. It
 * then lays out the head form, the line grid, footer buttons chosen by Status_, and the toolbar
 * sections, calling each init hook in a fixed order for the subclass to fill. The per-user buffer
 * keyed formId.modify carries tbNo and a one-time message, which is joined to the status message
 * and shown once. formId and the service names must be set before execute.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The page of one document (&lt;formId&gt;.modify): its head in a form, its lines in a grid, the
 * buttons that save it (saveTran posts head and lines to &lt;formId&gt;.saveData) and change its
 * status (confirm 1, cancel 0, void -1, through the status service), its totals, links, exports and
 * prints. The document's number (tbNo) comes from the request or the user's buffer of the page; a
 * subclass fills in the parts with the init methods.
 */
public abstract class CustomModifyDocument extends Handle {
    protected final IForm form;
    protected final UICustomPage jspPage;
    private String formId;
    private String formName = "";
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    private String downloadExportKey;
    /**
     * Starts empty and is replaced by the download result in execute; before execute, or after a
     * failed download, dataOut() returns this empty set.
     */
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(IForm form, UICustomPage jspPage) {
        super(form);
        this.form = form;
        this.jspPage = jspPage;
    }

    public void initScript(UIFormHorizontal search) {
    }

    public void initHeadFields(UIFormHorizontal search) {
    }

    /** Adds the grid's columns; fdDelete is the delete link of a line. A field returned goes on the grid, linked to its line's page (modifyBody). */
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        // Returns null by default, so no column links to a line's page.
        return null;
    }

    public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataOut) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    /**
     * Called last of all the hooks while the buffer is still open, so a subclass can store values
     * for later requests.
     */
    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    /** The key of the download's input, for exports that read the document again. */
    public String getServiceDownloadExportKey() {
        return downloadExportKey;
    }

    /** The screen the page is built for. */
    public IForm getForm() {
        return form;
    }

    /** The document read (head and lines). */
    public DataSet dataOut() {
        return dataOut;
    }

    /** Builds the page into jspPage; returns it. */
    public IPage execute() {
        HttpServletRequest request = form.getRequest();
        jspPage.getHeader().setPageTitle(String.format(Lang.as("修改%s"), formName));
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // The buffer stays open for the whole build, so initLinkOpera and updateBuffer can read
        // and write it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (tbNo.isEmpty()) {
                jspPage.setMessage(Lang.as("单号不允许为空！"));
                return jspPage;
            }
            // The status change runs before the download, so the page shows the new status; its
            // message is held and shown at the end.
            String message = changeStatus(request, tbNo);
            ServiceSign svr = new ServiceSign(serviceDownload).callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            // Kept so the ExportFile built below and getServiceDownloadExportKey refer to this
            // same download.
            downloadExportKey = svr.getExportKey();
            DataRow head = dataOut.head();
            // Status_ decides the buttons: 0 gets save, confirm and void; 1 gets cancel; 2 gets
            // withdraw; any other value, such as -1, gets none.
            int status = head.getInt("Status_");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("search");
            search.setAction(formId + ".modify");
            search.setRecord(head);
            initHeadFields(search);
            if (status == 0) {
                // setType("button") keeps the browser from submitting the head form on its own;
                // the click runs saveTran with formId.saveData instead.
                new ButtonField(search.getButtons(), Lang.as("保存"), "save", "save").setType("button")
                        .setOnclick(String.format("saveTran('%s.saveData',this)", formId));
            }
            initScript(search);

            UIForm gridForm = new UIForm(jspPage.getContent());
            gridForm.setId("grid");
            DataGrid grid = new DataGrid(gridForm);
            grid.setDataSet(dataOut);
            // The delete column is built here but appears only if initBodyFields places it; each
            // link goes to formId.contentDeleteBody with the line's It_.
            OperaField fdDelete = new OperaField(null);
            fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
            fdDelete.setShortName("").createUrl((record, url) -> {
                url.setSite(formId + ".contentDeleteBody");
                url.putParam("it", record.getString("It_"));
            });
            AbstractField field = initBodyFields(grid, status, fdDelete);
            // The returned field is added with a link to formId.modifyBody that carries tbNo and
            // the line's It_, so each row opens the page for that line.
            if (field != null)
                grid.addComponent(field.createUrl((record, url) -> {
                    url.setSite(formId + ".modifyBody");
                    url.putParam("tbNo", tbNo);
                    url.putParam("it", record.getString("It_"));
                }));

            UIFooter footer = jspPage.getFooter();
            // Each status button reloads this page with status or withdraw in the query, and
            // changeStatus acts on it in the next execute; for tbNo X1 in draft, confirm goes to
            // formId.modify?tbNo=X1&status=1.
            String page = formId + ".modify?tbNo=" + tbNo;
            switch (status) {
            case 0 -> {
                footer.addButton(Lang.as("生效"), page + "&status=1");
                footer.addButton(Lang.as("作废"), page + "&status=-1");
            }
            case 1 -> footer.addButton(Lang.as("撤销"), page + "&status=0");
            case 2 -> footer.addButton(Lang.as("撤回签核"), page + "&withdraw=1");
            default -> {
            }
            }
            initBottom(footer, status, dataOut);

            UIToolbar toolbar = jspPage.getToolBar(form);
            initHeadInfo(toolbar, dataOut);
            UISheetLine total = new UISheetLine(toolbar);
            total.setCaption(Lang.as("数据合计"));
            initDataTotal(total, dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            ExportFile export = new ExportFile(serviceDownload, downloadExportKey);
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            UISheetUrl print = new UISheetUrl(toolbar);
            print.setCaption(Lang.as("打印"));
            initPrintReport(print, head, tbNo, export);
            updateBuffer(buff, dataOut);

            // Both messages are kept: a status message "A" and a buffered "B" are shown as "A B".
            String msg = jspPage.getValue(buff, "msg");
            if (!msg.isEmpty()) {
                buff.setValue("msg", "");
                message = message.isEmpty() ? msg : message + " " + msg;
            }
            if (!message.isEmpty())
                jspPage.setMessage(message);
        }
        return jspPage;
    }

    /** Runs the change of status the request asks for (status, withdraw); returns its message. */
    private String changeStatus(HttpServletRequest request, String tbNo) {
        String status = request.getParameter("status");
        // status is checked first; when it is present, withdraw is ignored for that request.
        if (status != null && !status.isEmpty()) {
            ServiceSign svr = new ServiceSign(serviceUpdateStatus).callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", Integer.parseInt(status)));
            if (svr.isFail())
                return svr.message();
            // When the service reports WorkFlow_, the document was sent for approval rather than
            // changed, so that message replaces the status one.
            if (svr.dataOut().head().getBoolean("WorkFlow_"))
                return String.format(Lang.as("单据 %s 已送签核"), tbNo);
            // Any status other than "1" or "0", such as "-1", gets the void message.
            return switch (status) {
            case "1" -> String.format(Lang.as("单据 %s 已生效"), tbNo);
            case "0" -> String.format(Lang.as("单据 %s 已撤销"), tbNo);
            default -> String.format(Lang.as("单据 %s 已作废"), tbNo);
            };
        }
        // withdraw is acted on only when a workflow status service is set; otherwise it is ignored
        // and no message is returned.
        if (request.getParameter("withdraw") != null && serviceWorkFlowStatus != null) {
            ServiceSign svr = new ServiceSign(serviceWorkFlowStatus).callLocal(this, DataRow.of("TBNo_", tbNo));
            return svr.isFail() ? svr.message() : String.format(Lang.as("单据 %s 已撤回签核"), tbNo);
        }
        return "";
    }
}
