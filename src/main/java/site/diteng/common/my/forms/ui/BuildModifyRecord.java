/*
 * Builds the edit page for one line of a document and, when the request carries opera, saves it.
 * build reads the whole document through downloadService and locates the line by It_. It shows the
 * line in a vertical form filled by the subclass's initFields, initScript and initRight, then
 * copies the posted editable fields into that line. The whole document, not only the line, goes to
 * beforePost and then to modifyService. On success a message is left in the buffer shared with
 * formId.modify, and the user is redirected there.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The page of one line of a document (&lt;formId&gt;.modifyBody?it=): the line in a form; saved,
 * the line's values go into the document, which is written back through its modify service, and
 * the user returns to the document's page.
 */
public abstract class BuildModifyRecord {

    public abstract void initScript(UIComponent document, UIFormVertical search);

    public abstract void initFields(UIFormVertical form, DataRow record);

    /** Runs on the whole document before it is written back. */
    public void beforePost(DataSet dataIn) {
    }

    public abstract void initRight(UIToolbar toolbar);

    public IPage build(UICustomPage jspPage, IForm form, String formId, String downloadService, String modifyService) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            ServiceSign svr = new ServiceSign(downloadService).callLocal(form, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            // locate moves the data set's cursor to the matching line, so current() below is that
            // line.
            if (!dataSet.locate("It_", it)) {
                jspPage.setMessage(String.format(Lang.as("找不到单据 %s 序号为 %s 的记录"), tbNo, it));
                return jspPage;
            }
            int status = dataSet.head().getInt("Status_");
            UIFormVertical record = jspPage.createForm();
            record.setAction(formId + ".modifyBody");
            record.setRecord(dataSet.current());
            // The head's Status_ is written into the form's current record, so the line's fields
            // can see the document's status.
            record.current().setValue("Status_", status);
            initFields(record, dataSet.current());
            initScript(jspPage.getContent(), record);
            initRight(jspPage.getToolBar(form));
            // Only a draft (status 0) gets the save button; a post for any other status is still
            // refused below.
            if (status == 0)
                jspPage.getFooter().addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s','save')", record.getId()));
            record.readAll();
            String opera = form.getRequest().getParameter("opera");
            if (opera == null || opera.isEmpty())
                return jspPage;
            if (status != 0) {
                jspPage.setMessage(Lang.as("单据不是草稿状态，不允许修改！"));
                return jspPage;
            }
            // Copies only fields that are editable and actually present in the request, so a field
            // left out of the post keeps its stored value.
            for (UIComponent child : record.getComponents())
                if (child instanceof AbstractField field && !field.isReadonly(false)
                        && form.getRequest().getParameter(field.getField()) != null)
                    dataSet.setValue(field.getField(), record.current().getValue(field.getField()));
            beforePost(dataSet);
            ServiceSign save = new ServiceSign(modifyService).callLocal(form, dataSet);
            if (save.isFail()) {
                jspPage.setMessage(save.message());
                return jspPage;
            }
            // Stored in the formId.modify buffer, which the document page shows once after the
            // redirect.
            buff.setValue("msg", Lang.as("保存成功！"));
            return new RedirectPage(form, formId + ".modify");
        }
    }
}
