// Stand-in for the host framework's service: a bean whose public methods are called by name
// ("TAppStockCW.Download"), old style boolean Name() or new style DataSet name(IHandle, DataRow).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IService {

    /** The one method of a service called by its class name ("Service.execute"); others have none. */
    default DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no execute");
    }
}
