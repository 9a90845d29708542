package site.diteng.common.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletRequest;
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

    /** True when the product is managed by lot numbers. */
    default boolean isUseLotNo(IHandle handle, String partCode) {
        return EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .map(PartinfoEntity::getUseLotNumber_)
                .orElse(false);
    }
}
