package com.sytenix.stock.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * Shows the import form and, on post-back, either streams the template or reads the uploaded
     * sheet into the stocktaking sheet. A null return means the response is already written.
     */
    public IPage importLotNoExcel() throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("导入批号商品"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("注：导入盘点单一次不能超过1000笔！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo and cwCode from the request are carried as hidden fields so the post-back still
        // knows the target sheet.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("cwCode", getRequest().getParameter("cwCode"));

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });
        try {
            // 执行导入
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importLotNoExcel");
            imp.init(this);

            // 下载模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // Without the import flag this is the first visit, so only the empty form is shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            imp.setTemplateId("TFrmTranAE.importLotNoExcel");

            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String cwCode = "";
            // The warehouse code comes from the modify page's user buffer, not from the hidden
            // field. Try-with-resources closes the buffer before the import runs.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                cwCode = buff.getString("cwCode");
            }

            // With no rows in the dataset, no file was uploaded.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }

            DataSet data = imp.readFileData(dataSet.current());
            // 将导进去的商品添加到盘点单中
            excelAppendLotNo(data, tbNo, cwCode);
            return new RedirectPage(this, "TFrmTranAE.modify");
        } catch (ColumnValidateException err) {
            // Row and column from the exception are zero-based, so a failure at row 0, column 2
            // shows as row 1, column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }
}
