package site.diteng.common.my.other;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a card service as one of a module's cards: the module's page (ModuleForm) runs it and
 * shows its rows.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CardGroup {
    /** The module (its screen's @Webform module). */
    String value();
}
