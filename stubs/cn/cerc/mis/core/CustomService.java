// Stand-in for the host framework's old-style service base: methods read dataIn() and write dataOut().
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

public class CustomService extends Handle implements IService {
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    /** Takes the owner's session, and with refData its dataIn and dataOut as well (a helper that works for it). */
    public void init(CustomService owner, boolean refData) {
        setSession(owner.getSession());
        if (refData) {
            this.dataIn = owner.dataIn();
            this.dataOut = owner.dataOut();
        }
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** Sets the message of the failed call; returns false. */
    public boolean fail(String message) {
        dataOut.setMessage(message);
        return false;
    }

    /** The search of the service's records; a service that searches overrides it. */
    public boolean search() throws cn.cerc.mis.client.ServiceExecuteException {
        return fail(getClass().getSimpleName() + ".search is not offered");
    }

    /** True when the query finds at least one row. */
    public boolean DBExists(String sql) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(sql);
        ds.openReadonly();
        return !ds.eof();
    }
}
