// Stand-in for the host framework's screen: a handle that holds the web request and response.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    /** The form's name, as it stands in the URL: /forms/&lt;id&gt;.&lt;method&gt;. */
    String getId();

    boolean isPhone();

    /** The browser or device of the request. */
    default AppClient getClient() {
        return new AppClient(getRequest());
    }
}
