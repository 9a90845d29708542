// Stand-in for the host framework's check of a service's input: the field must hold a value, else
// the call fails with the message.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    /** The field of the head that must hold a value. */
    String value();

    /** The field's caption in the refusal; empty: the field. */
    String name() default "";

    /** The message of the refusal; empty: "&lt;name&gt; 不允许为空！". */
    String message() default "";
}
