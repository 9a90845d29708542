// Stand-in for the host framework's mark of a service class: the class is a service bean, found by
// its class name ("TAppStockCWT.Search2").
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface WebService {
    /** What the service does. */
    String describe() default "";
}
