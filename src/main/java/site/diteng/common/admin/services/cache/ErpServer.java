package site.diteng.common.admin.services.cache;

import org.springframework.aop.framework.ProxyFactory;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.other.RemoteToken;

/**
 * Another corp's ERP services: all corps' data is in this database, so the service bean answers
 * here, with the caller's handle turned into one of the target corp.
 */
public class ErpServer {

    /** The service bean of the class, working for the corp. */
    public static <T> T target(Class<T> clazz, String corpNo) {
        // Each call wraps the shared bean in a new proxy; the bean itself is not changed.
        ProxyFactory factory = new ProxyFactory(Application.getBean(clazz));
        // A class-based proxy lets callers hold the result as the concrete service class, not only
        // as an interface.
        factory.setProxyTargetClass(true);
        factory.addAdvice((org.aopalliance.intercept.MethodInterceptor) invocation -> {
            Object[] args = invocation.getArguments();
            for (int i = 0; i < args.length; i++)
                if (args[i] instanceof IHandle handle)
                    args[i] = new RemoteToken(handle, corpNo);
            return invocation.proceed();
        });
        @SuppressWarnings("unchecked")
        T result = (T) factory.getProxy(clazz.getClassLoader());
        return result;
    }
}
