// Stand-in for the host framework's call of a service to be run later from a queue: the service,
// its input and the subject the user is told of.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class AsyncServiceData {
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private ServiceSign service;
    private String subject = "";

    public AsyncServiceData(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public ServiceSign getService() {
        return service;
    }

    public AsyncServiceData setService(ServiceSign service) {
        this.service = service;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public AsyncServiceData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }
}
