// Stand-in for the host framework's access to the program's Spring beans.
package cn.cerc.db.core;

import cn.cerc.mis.core.Application;

public class SpringBean {

    public static <T> T get(Class<T> clazz) {
        return Application.getBean(clazz);
    }

    /** The bean of that name, of the given type. */
    public static <T> T get(String beanName, Class<T> clazz) {
        return clazz.cast(Application.getBean(beanName));
    }
}
