package site.diteng.common.stock.lotNo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.StockServices;

/**
 * Lot numbers of one document type: the page to choose them, and saving them to the lot books.
 */
public interface LotNoManager extends IHandle {

    /** Adds the document's menus and title to the lot selection page. */
    default void setHeader(UIHeader header) {
        header.setPageTitle(Lang.as("选择批号"));
    }

    /** The form that modifies the document; null for a document type without a lot selection page. */
    default String getFormId() {
        return null;
    }

    /** The service that changes the document's status; null as getFormId. */
    default ServiceSign getServiceSign() {
        return null;
    }

    /** The table of the document's head; null as getFormId. */
    default String getTable() {
        return null;
    }

    /** Books (status 1) or takes back (status -1) the document's lot quantities of a product. */
    void updateNum_Status(String tbNo, String partCode, int status) throws DataException;

    /** Adds the help lines of the lot selection page. */
    default void setSheetHelp(UIToolbar toolbar) {
        new UISheetHelp(toolbar).addLine(Lang.as("启用批号管理的商品，选择对应的批号"));
    }

    /** The page listing the document's lines with their lot numbers. */
    default IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        // Header and help are filled through the overridable setHeader and setSheetHelp, so each
        // document type adds its own menus and lines.
        setHeader(jspPage.getHeader());
        setSheetHelp(jspPage.getToolBar(form));
        // The lot lines are read through the local service, with the head table from getTable sent
        // along with the document number.
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Table", getTable())).dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
        new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        new StringField(grid, Lang.as("单位"), "Unit_", 3);
        new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        new StringField(grid, Lang.as("批号"), "LotNo_", 5);
        return jspPage;
    }

    /** Books a quantity of a product lot for the document; srcNo names the inbound document an issue draws from. */
    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo)
            throws WorkingException;

    /** The current web request, kept in the session under "request". */
    default HttpServletRequest getRequest() {
        return (HttpServletRequest) getSession().getProperty("request");
    }

    /** Removes the document's lot lines that are not booked (Final_ off). */
    default void delete(IHandle handle, String tbNo) {
        // Lines with Final_ set are kept, so calling this again never touches booked lots.
        JdbcTools.execute(handle, "delete from t_lotno_detail where CorpNo_=? and TBNo_=? and Final_=0",
                handle.getCorpNo(), tbNo);
    }

    /** True when the lot quantities of the document's product add up to num. */
    default boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num) throws DataException {
        // ifnull makes a document with no lot lines total 0, so it passes only when num rounds to
        // 0.
        double total = JdbcTools.queryDouble(handle, "select ifnull(sum(Num_),0) from t_lotno_detail"
                + " where CorpNo_=? and TBNo_=? and PartCode_=?", handle.getCorpNo(), tbNo, partCode);
        // Both sides are rounded at the fourth decimal before comparing, so a sum such as
        // 2.99999999 still matches a num of 3.
        return Utils.roundTo(total, -4) == Utils.roundTo(num, -4);
    }

    /** True when the product is managed by lot numbers. */
    default boolean isUseLotNo(IHandle handle, String partCode) {
        // A product code that is not found counts as not lot-managed rather than failing.
        return EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .map(PartinfoEntity::getUseLotNumber_)
                .orElse(false);
    }
}
