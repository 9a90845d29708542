// Stand-in for the host framework's pickers (the dialogs that fields name with data-dialog): gives,
// as JSON, the code and name rows of the picker's kind from the program's own tables, those that
// hold the searched text; the page's picker lists them and fills the inputs its caller names.
package cn.cerc.ui.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;

@Webform(module = "TAdmin", name = "选择", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
public class SelectDialog extends AbstractForm {
    /** Each picker's rows (code, name): of the corp (the first parameter), by the kind's filter (arg) after. */
    private static final Map<String, String> ROWS = Map.ofEntries(
            Map.entry("showPartStockDialog", "select CWCode_ code,Remark_ name from stockcwlist where CorpNo_=? and Disable_=0"),
            Map.entry("showStorageRegionDialog", "select st_code_ code,cw_code_ name from t_storage_region where corp_no_=?"),
            Map.entry("showDepartmentDialog", "select Code_ code,Name_ name from dept where CorpNo_=?"),
            Map.entry("showProductDialog", "select Code_ code,concat(Desc_,' ',Spec_) name from PartInfo where CorpNo_=?"),
            Map.entry("showProductClassDialog", "select distinct concat_ws('->',nullif(Class1_,''),nullif(Class2_,''),"
                    + "nullif(Class3_,'')) code,'' name from PartInfo where CorpNo_=? and Class1_<>''"),
            Map.entry("showBrandDialog", "select distinct Brand_ code,'' name from PartInfo where CorpNo_=? and Brand_<>''"),
            Map.entry("showCusDialog", "select Code_ code,ShortName_ name from cusinfo where CorpNo_=? and Disable_=0"),
            Map.entry("showEntrustCusDialog", "select Code_ code,ShortName_ name from cusinfo where CorpNo_=? and Disable_=0"),
            Map.entry("showSupDialog", "select Code_ code,ShortName_ name from supinfo where CorpNo_=? and Disable_=0"),
            Map.entry("showUserDialog", "select Code_ code,Name_ name from userinfo where CorpNo_=?"),
            Map.entry("selectWightUserNet", "select Code_ code,Name_ name from userinfo where CorpNo_=?"),
            Map.entry("showReceiveDispatchDialog", "select code_ code,name_ name from t_receive_dispatch where corp_no_=?"
                    + " and (?='' or type_=?)"),
            Map.entry("showAccountEditDialog", "select Code_ code,Name_ name from t_accounting_item where CorpNo_=?"),
            Map.entry("showBOMProcessDialogDialog", "select Code_ code,Name_ name from BOMProcess where CorpNo_=?"),
            Map.entry("showCusBOMProcessDialogDialog", "select Code_ code,Name_ name from BOMProcess where CorpNo_=?"),
            Map.entry("showLogisticsDialog", "select distinct Logistics_ code,'' name from TranB1H where CorpNo_=?"
                    + " and Logistics_<>''"),
            Map.entry("selectCsmCorpNo", "select CorpNo_ code,ShortName_ name from ourinfo where CsmVerify_=1"),
            // the lots of a product that have stock left (arg: the product)
            Map.entry("selectLotNo", "select LotNo_ code,InNum_-OutNum_ name from t_lotno_total where CorpNo_=?"
                    + " and PartCode_=? and InNum_>OutNum_"));

    /** dialog: the picker; arg: its kind's filter; search: text the code or name holds. */
    @Override
    public IPage execute() {
        String sql = ROWS.get(getRequest().getParameter("dialog"));
        if (sql == null)
            return new JsonPage(this).setData(List.of());
        String arg = getRequest().getParameter("arg") == null ? "" : getRequest().getParameter("arg");
        String search = getRequest().getParameter("search") == null ? "" : getRequest().getParameter("search");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < sql.chars().filter(c -> c == '?').count(); i++)
            params.add(i == 0 ? getCorpNo() : arg);
        params.add("%" + search + "%");
        params.add("%" + search + "%");
        MysqlQuery query = new MysqlQuery(this);
        query.sql().addParams("select * from (" + sql + ") t where code like ? or name like ? order by code limit 200",
                params);
        query.openReadonly();
        return new JsonPage(this).setData(query);
    }
}
