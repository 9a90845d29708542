// Stand-in for the host framework's access to the Spring context.
package cn.cerc.mis.core;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;

public class Application {
    private static ApplicationContext context;

    public static ApplicationContext getContext() {
        return context;
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    /** The bean of that class, sharing the handle's session when it is a handle itself. */
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = getBean(clazz);
        if (bean instanceof IHandle owner)
            owner.setSession(handle.getSession());
        return bean;
    }

    /** The bean of that name, sharing the handle's session when it is a handle itself. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String name) {
        Object bean = getBean(name);
        if (bean instanceof IHandle owner)
            owner.setSession(handle.getSession());
        return (T) bean;
    }

    /** The name of the bean of the class (its simple name): as given when the context has it, else starting lower case. */
    public static String getBeanIdOfClassCode(String classCode) {
        if (context.containsBean(classCode))
            return classCode;
        return classCode.isEmpty() ? classCode : Character.toLowerCase(classCode.charAt(0)) + classCode.substring(1);
    }

    /** The bean of that name when it is of that type; null otherwise. */
    public static <T> T getBean(String name, Class<T> clazz) {
        Object bean = getBean(name);
        return clazz.isInstance(bean) ? clazz.cast(bean) : null;
    }

    /** The bean of that name (as given, else starting lower case as Spring names it); null when none. */
    public static Object getBean(String name) {
        String id = getBeanIdOfClassCode(name);
        return context.containsBean(id) ? context.getBean(id) : null;
    }
}
