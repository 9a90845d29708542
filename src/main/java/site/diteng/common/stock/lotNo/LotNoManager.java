package site.diteng.common.stock.lotNo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * Lot numbers of one document type: the page to choose them, and saving them to the lot books.
 */
public interface LotNoManager extends IHandle {

    /** Adds the help lines of the lot selection page. */
    void setSheetHelp(UIToolbar toolbar);

    /** The page listing the document's lines to choose or enter their lot numbers. */
    IPage selectLotNo(AbstractForm form, String tbNo, int status);

    /** Books a quantity of a product lot for the document; srcNo names the inbound document an issue draws from. */
    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo);

    /** The current web request, kept in the session under "request". */
    default HttpServletRequest getRequest() {
        return (HttpServletRequest) getSession().getProperty("request");
    }

    /** Removes the document's lot lines that are not booked (Final_ off). */
    default void delete(IHandle handle, String tbNo) {
        JdbcTools.execute(handle, "delete from t_lotno_detail where CorpNo_=? and TBNo_=? and Final_=0",
                handle.getCorpNo(), tbNo);
    }

    /** True when the lot quantities of the document's product add up to num. */
    default boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num) throws DataException {
        double total = JdbcTools.queryDouble(handle, "select ifnull(sum(Num_),0) from t_lotno_detail"
                + " where CorpNo_=? and TBNo_=? and PartCode_=?", handle.getCorpNo(), tbNo, partCode);
        return Utils.roundTo(total, -4) == Utils.roundTo(num, -4);
    }

    /** True when the product is managed by lot numbers. */
    default boolean isUseLotNo(IHandle handle, String partCode) {
        return EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .map(PartinfoEntity::getUseLotNumber_)
                .orElse(false);
    }
}
