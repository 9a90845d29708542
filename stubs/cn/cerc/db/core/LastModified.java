// Stand-in for the host framework's mark of a class's last change: its owner, the last editor and
// the day of the change.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LastModified {
    /** The class's owner. */
    String main();

    /** Who changed it last. */
    String name();

    /** The day of the last change, yyyy-MM-dd. */
    String date();
}
