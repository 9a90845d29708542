// Stand-in for the host framework's menu entry of a screen shown under another screen.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Submenu {
    int order();

    /** The screen it stands under. */
    String parent();

    String subname();
}
