/*
 * Registers the deprecated stock management module. It supplies the module's readme text and
 * appends its menu forms in display order after those from the base class.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 130, module = "TStock", name = "库存管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class TStock extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("对公司的材料与商品库存，执行进销存管理");
    }

    @Override
    public void loadMenuOrder(List<String> menuCodes) {
        // super runs first, so these codes follow whatever the base class adds, and list order is
        // menu order.
        super.loadMenuOrder(menuCodes);
        menuCodes.add("TFrmStockCW"); // 仓库档案预设值
        menuCodes.add("TFrmPartStock"); // 期初设置
        menuCodes.add("TFrmSafeStock"); // 设置安全库存
        menuCodes.add("TFrmTranAE"); // 调拨单
        menuCodes.add("FrmTranAO"); // 材料不良转仓调拨
        menuCodes.add("FrmTranBO"); // 商品不良转仓调拨
        menuCodes.add("TFrmTranAL"); // 电子面单打印
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatch stays with the base class default.
        return super.callDefault(funcCode);
    }
}
