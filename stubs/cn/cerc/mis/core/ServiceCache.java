// Stand-in for the host framework's mark of a service whose answer is cached: it is kept in the
// cache server for expire seconds, per corp or per user (CustomEntityService honours it).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceCache {
    /** Seconds the answer is kept. */
    int expire();

    ServiceCacheLevel level() default ServiceCacheLevel.user;
}
