// Stand-in for the host framework's export key of a service call's input: kept in the user's
// export buffer so that an export can run the same call again.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public class ServiceExport {
    private final IHandle handle;
    private final DataSet dataIn;

    public ServiceExport(IHandle handle, DataSet dataIn) {
        this.handle = handle;
        this.dataIn = dataIn;
    }

    /** Keeps the input and returns its key. */
    public String getExportKey() {
        return ServiceSign.saveExportKey(handle, dataIn == null ? new DataSet() : dataIn);
    }
}
