// Stand-in for the host framework's cache that a user's data can flush.
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

public interface ICookieCache {

    /** Drops what this cache holds for the handle's corp or user. */
    void flush(IHandle handle);
}
