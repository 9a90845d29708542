/*
 * Defines the columns, in display order, of a part stock listing served as a web data source. Each
 * of the four price columns is added only when the matching user price option is not upHide. Each
 * price column gets its text formatter from getText.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.WebDataSource;
import cn.cerc.db.editor.OnGetText;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;

@Component
public class WebPartStock implements WebDataSource {

    @Override
    public List<FieldMeta> getColumns(IHandle handle) {
        List<FieldMeta> list = new ArrayList<>();
        list.add(new FieldMeta("Brand_").setName(Lang.as("品牌")));
        list.add(new FieldMeta("Class1_").setName(Lang.as("商品类别")));
        list.add(new FieldMeta("Code_").setName(Lang.as("商品编号")));
        list.add(new FieldMeta("Desc_").setName(Lang.as("品名")));
        list.add(new FieldMeta("Spec_").setName(Lang.as("规格")));
        list.add(new FieldMeta("Unit_").setName(Lang.as("单位")));

        // 价格权限控制
        int hide = UserPriceControlEnum.upHide.ordinal();
        // Each option value is compared with the ordinal of upHide, so a user may see some prices
        // and not others.
        if (ShowOutUP.val(handle) != hide)
            list.add(new FieldMeta("ListUP_").setName(Lang.as("零售价")).onGetText(getText("ListUP_")));
        if (ShowWholesaleUP.val(handle) != hide)
            list.add(new FieldMeta("OutUP2_").setName(Lang.as("批发价")).onGetText(getText("OutUP2_")));
        if (ShowBottomUP.val(handle) != hide)
            list.add(new FieldMeta("OutUP_").setName(Lang.as("出厂价")).onGetText(getText("OutUP_")));
        if (ShowInUP.val(handle) != hide)
            list.add(new FieldMeta("InUP_").setName(Lang.as("进货价")).onGetText(getText("InUP_")));

        list.add(new FieldMeta("CWCode_").setName(Lang.as("默认仓别")));
        list.add(new FieldMeta("DefaultCW_").setName(Lang.as("储位")));
        list.add(new FieldMeta("Stock_").setName(Lang.as("账面库存")));
        list.add(new FieldMeta("OrdNum_").setName(Lang.as("待出货量")));
        list.add(new FieldMeta("PurNum_").setName(Lang.as("待进货量")));
        return list;
    }

    /**
     * Builds a formatter bound to one price field. Rows whose Classify_ is 1 show the stored
     * string as is. All other rows show the value read by getDouble with the -4 argument.
     */
    private OnGetText getText(String code) {
        return data -> {
            if (data.source().getInt("Classify_") == 1)
                return data.source().getString(code);
            else
                return String.valueOf(data.source().getDouble(code, -4));
        };
    }
}
