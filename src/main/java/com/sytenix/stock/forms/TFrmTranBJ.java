/*
 * Implements the outsourced material requisition form as a subclass of the generic requisition
 * form. It also registers itself as that form's plugin so it can adjust the shared search form.
 * Adding a document first stores the user's default outbound warehouse and the department
 * selection settings in session buffers, then redirects to the department selection page in
 * outsourcing mode. Lot number selection is delegated to the LotNo_BJ bean.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.stock.forms.lotNo.LotNo_BJ;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.my.forms.ui.config.DialogConfig;

@Webform(module = "TOut", name = "委外领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
public class TFrmTranBJ extends TFrmTranBA implements TFrmTranBA.Plugin_TFrmTranBA {

    @Override
    public IPage appendStep1() {
        // The buffer is keyed by user code and the appendHead URL and is closed at the end of the
        // try block, after the default warehouse has been set.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                getTranBAUrl("appendHead"))) {
            LocalDefaultWHOut localWHOut = Application.getBean(LocalDefaultWHOut.class);
            String localWHCode = localWHOut.getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // The selection page reads its title, the page to return to and the page to continue to
        // from this per-user buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记生产领料"));
            buff.setValue("proirPage", this.getId());
            buff.setValue("selectTarget", getTranBAUrl("appendHead"));
        }
        return new RedirectPage(this, "SelectDeptInfo?dePute=true");
    }

    @Override
    public IPage modifySelectLotNo() {
        // Integer.valueOf throws NumberFormatException when the status parameter is missing or not
        // numeric.
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BJ lotNoBJ = Application.getBean(this, LotNo_BJ.class);
        return lotNoBJ.selectLotNo(this, tbNo, status);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public List<String> getSupportCorpList() {
        return null;
    }

    @Override
    public boolean setOwner(Object owner) {
        return true;
    }

    @Override
    public void execute_search(IHandle handle, VuiForm component, boolean isPhone) {
        // The plugin acts only when the handle is a TFrmTranBJ, leaving the search form unchanged
        // for any other handle.
        if (!(handle instanceof TFrmTranBJ)) {
            return;
        }
        SsrFormStyleDefault table = component.defaultStyle();
        // Depute_ is forced to true and shown only as a hidden field, so searches on this form are
        // always filtered to outsourced documents.
        component.dataRow().setValue("Depute_", true);
        component.addBlock(table.getHiddenField(Lang.as("委外"), "Depute_"));
        // 寻找部门字段，并增加选择按钮
        for (UIComponent item : component.getComponents()) {
            // Only the first code-name field bound to DeptCode_ gets the department dialog, and
            // the loop stops once it is found.
            if (item instanceof FormCodeNameField field) {
                if (field.codeField().equals("DeptCode_")) {
                    field.block().option("_dialog",
                            String.format("javascript:%s('DeptCode_,DeptCode__name','','','true')",
                                    DialogConfig.showDepartmentDialog()));
                    break;
                }
            }
        }
    }

    @Override
    public String getName() {
        // The base name is passed through Lang.as so the menu title is localized.
        return Lang.as(super.getName());
    }
}
