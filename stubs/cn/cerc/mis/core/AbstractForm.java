// Stand-in for the host framework's form base: holds the request, response and session, and runs
// a form method by its name.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;
    private String id;
    private String name;

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public String getId() {
        return id == null ? getClass().getSimpleName() : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The screen's caption: the name set, else the name its @Webform gives (its class name when none). */
    public String getName() {
        if (name != null)
            return name;
        cn.cerc.mis.security.Webform webform = getClass().getAnnotation(cn.cerc.mis.security.Webform.class);
        return webform != null ? webform.name() : getClass().getSimpleName();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isPhone() {
        return getClient().isPhone();
    }

    /** The screen's default page. */
    public abstract IPage execute() throws Exception;

    /** Runs the method of that name; a page it returns is executed. */
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    public String callDefault(String funcId) throws Exception {
        Method method = getClass().getMethod(funcId);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause)
                throw cause;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return result instanceof String text ? text : null;
    }
}
