/*
 * Keeps the lot-number handling of `LotNo_BA` as it is and only points the header menu and the
 * form id at the TFrmTranBJ pages.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Lang;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIHeader;

@Description("委外领料单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BJ extends LotNo_BA {

    @Override
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBJ", Lang.as("委外领料单"));
        header.addLeftMenu("TFrmTranBJ.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    @Override
    public String getFormId() {
        return "TFrmTranBJ.modify";
    }

}
