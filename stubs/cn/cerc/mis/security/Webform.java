// Stand-in for the host framework's mark of a screen: its module, title and menu group; the start
// serves beans with this mark at /forms/<bean name>.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Webform {
    /** The screen's number in the menus (0 when none). */
    int id() default 0;

    String module();

    String name();

    MenuGroupEnum group();
}
