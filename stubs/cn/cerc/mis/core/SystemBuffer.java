// Stand-in for the host framework's kinds of system buffers; the name is part of the buffer's key.
package cn.cerc.mis.core;

public class SystemBuffer {

    public enum User {
        /** The dataIn of a service call, kept under its export key for an export or a print. */
        ExportKey
    }
}
