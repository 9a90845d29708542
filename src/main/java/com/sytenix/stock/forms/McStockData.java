/*
 * Registers the stock data summary page as a KanbanForm under management reports, overriding
 * isManufacturing to return true.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.KanbanForm;

@Webform(module = "TStock", name = "库存数据汇总", group = MenuGroupEnum.管理报表)
@Permission
@Component
@Scope("prototype")
public class McStockData extends KanbanForm {

    @Override
    protected boolean isManufacturing() {
        return true;
    }

}
