// Stand-in for the host framework's plugin lookup: the Spring beans implementing an interface. A
// bean whose class name ends in "_<corp number>" serves only that corp.
package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

public class PluginFactory {

    /** The beans implementing clazz that serve the handle's corp, sharing its session. */
    public static <T> List<T> getPlugins(IHandle handle, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        for (T bean : Application.getContext().getBeansOfType(clazz).values()) {
            String name = bean.getClass().getSimpleName();
            int pos = name.lastIndexOf('_');
            if (pos > 0 && name.substring(pos + 1).matches("\\d+") && !name.substring(pos + 1).equals(handle.getCorpNo()))
                continue;
            if (bean instanceof IHandle owner)
                owner.setSession(handle.getSession());
            items.add(bean);
        }
        return items;
    }

    /** The first bean implementing clazz that serves the handle's corp. */
    public static <T> Optional<T> getPlugin(IHandle handle, Class<T> clazz) {
        return getPlugins(handle, clazz).stream().findFirst();
    }

    /** True when some bean implementing clazz serves the handle's corp. */
    public static boolean enabled(IHandle handle, Class<?> clazz) {
        return !getPlugins(handle, clazz).isEmpty();
    }
}
