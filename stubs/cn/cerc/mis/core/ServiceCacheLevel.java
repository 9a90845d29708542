// Stand-in for the host framework's scope of a service's cached answer.
package cn.cerc.mis.core;

public enum ServiceCacheLevel {
    /** One answer per corp. */
    corp,
    /** One answer per user of a corp. */
    user;
}
