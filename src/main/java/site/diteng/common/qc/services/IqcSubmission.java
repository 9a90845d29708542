package site.diteng.common.qc.services;

import org.springframework.stereotype.Component;

import com.sytenix.stock.forms.IqcCreateTB;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Sends a stock document's lines (TranC2B) to the quality check (t_iqc_submission, Status_ 0 waiting);
 * a document goes once.
 */
@Component
public class IqcSubmission implements IqcCreateTB {

    /** Sends the document and shows the outcome, with the way back to the form's document (formId.modify). */
    @Override
    public IPage frmSubmission(IForm form, String formId, String tbNo) throws DataException {
        // The form serves as the handle for the database work.
        String refusal = submit(form, tbNo);
        // Stops the page with the reason whenever submit refuses.
        DataValidateException.stopRun(refusal, refusal != null);
        UICustomPage page = new UICustomPage(form);
        // The left menu leads back to the document in the form it came from.
        page.getHeader().addLeftMenu(formId + ".modify?tbNo=" + tbNo, tbNo);
        page.getHeader().setPageTitle(Lang.as("送检"));
        page.setMessage(String.format(Lang.as("单据 %s 已送检"), tbNo));
        return page;
    }

    @Override
    public void svrSubmission(IHandle handle, String tbNo) {
        // Services get an IllegalStateException where pages get a message.
        String refusal = submit(handle, tbNo);
        if (refusal != null)
            throw new IllegalStateException(refusal);
    }

    /** Sends the document; the reason when it cannot go, else null. */
    private String submit(IHandle handle, String tbNo) {
        // A document already in t_iqc_submission is refused, so it is never sent twice.
        if (JdbcTools.queryValue(handle, "select TBNo_ from t_iqc_submission where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo).isPresent())
            return String.format(Lang.as("单据 %s 已送检，不可重复送检！"), tbNo);
        // Copies every TranC2B line of the document, each waiting (Status_ 0), with the current
        // user and time.
        int lines = JdbcTools.execute(handle, "insert into t_iqc_submission (CorpNo_,TBNo_,It_,PartCode_,Num_,Status_,AppUser_,AppDate_)"
                + " select CorpNo_,TBNo_,It_,PartCode_,Num_,0,?,? from TranC2B where CorpNo_=? and TBNo_=?",
                handle.getUserCode(), new Datetime(), handle.getCorpNo(), tbNo);
        // No lines copied means nothing was recorded, so the document may be sent later.
        return lines == 0 ? String.format(Lang.as("单据 %s 没有可送检的明细！"), tbNo) : null;
    }
}
