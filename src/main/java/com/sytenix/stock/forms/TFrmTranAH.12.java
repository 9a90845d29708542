package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission(value = "stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm
        implements ShoppingForm {

    /**
     * Handles the approve or reject decision for one workflow step of a transfer order and always
     * redirects back to the modify page.
     */
    public IPage check() {
        // 取得前端传递的数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAH.class.getSimpleName() + ".modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // A rejection ("0") must carry a remark; the error goes into the user's form buffer
            // and the user is sent back to the modify page for the same order and flow step.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // 流程审核结果
            DataRow headIn = dataIn.head();
            // Any value other than "0", including a missing parameter, counts as approval.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The two-letter type code is taken as the first two characters of the order number,
            // so tbNo must not be null and must be at least two characters long, or this line
            // throws.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // Signature fields are read and checked only when the corporate workflow-signature
            // option is on; otherwise they are not sent to the service at all.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // Only an explicit "1" requires a signature, so a missing isAgree passes this
                // check yet is still sent as approval.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // On success the flag marks that the workflow step was completed, and the redirect
                // drops flowIt so the order reopens without the step context.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "TFrmTranAH.modify?tbNo=" + tbNo);
            }
        }
    }

    public String _call(String tag) throws Exception {
        return super.callDefault(tag);
    }

    public interface Plugin_TFrmTranAH_modify extends Plugin {
        void modify_attachUrl(UISheetUrl sheet, ExportFile export, String tbNo, String it);
    }

    public interface Plugin_TFrmTranAH_importLotNo extends Plugin {
        void importLotNo_attachColumn(DataGrid grid);
    }

    public interface Plugin_TFrmTranAH_searchOW extends Plugin {
        void searchOW_attachColumn(IHandle handle, UIComponent component);
    }
}
