// Stand-in for the host framework's plugin lookup: the Spring beans implementing an interface. A
// bean whose class name ends in "_<corp number>" serves only that corp, as does a plugin naming its
// corps; an owner that is no handle (a service bean) asks for the signed-in corp of the settings.
package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;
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
            if (bean instanceof Plugin plugin && (plugin.getSupportCorpList() != null
                    && !plugin.getSupportCorpList().contains(handle.getCorpNo()) || !plugin.setOwner(handle)))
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

    public static boolean enabled(Object owner, Class<?> clazz) {
        return enabled(asHandle(owner), clazz);
    }

    public static <T> Optional<T> getPlugin(Object owner, Class<T> clazz) {
        return getPlugin(asHandle(owner), clazz);
    }

    private static IHandle asHandle(Object owner) {
        return owner instanceof IHandle handle ? handle : new Handle(new Session());
    }
}
