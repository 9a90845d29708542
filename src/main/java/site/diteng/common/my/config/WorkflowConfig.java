package site.diteng.common.my.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.my.forms.ui.parts.UIFooter;

/**
 * The approval of documents (t_workflow): what the documents' screens and services do with it.
 */
public class WorkflowConfig {

    /** The document's confirmation was cancelled: its approval is dropped, so confirming again asks for a new one. */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        // Removes every approval row of the document in the signed-in corp, whatever its step.
        // Finding no row is not an error.
        JdbcTools.execute(handle, "delete from t_workflow where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }

    /** The document goes back to draft: its approval is dropped. */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        updateFlowStatus(handle, tbNo);
    }

    /**
     * Adds the buttons that agree to or refuse (with a remark) the approval step flowIt of the
     * document; both go to the action with flowTBNo, flowIt and isAgree.
     */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIForm acForm,
            String action) {
        // A null or empty step becomes step 1.
        String it = flowIt == null || flowIt.isEmpty() ? "1" : flowIt;
        String url = String.format("%s?flowTBNo=%s&flowIt=%s", action, tbNo, it);
        footer.addButton("同意", url + "&isAgree=1");
        // The refusal asks for a remark in the browser. If the prompt is cancelled or left empty,
        // nothing is sent. The remark is URL-encoded so any text survives the query string.
        footer.addButton("拒绝", String.format("javascript:(function(){var r=prompt('拒签备注');"
                + "if(r)location.href='%s&isAgree=0&flowRemark='+encodeURIComponent(r);})()", url));
    }
}
