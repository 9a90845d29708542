// Stand-in for the host framework's error of a service call that did not succeed.
package cn.cerc.mis.client;

public class ServiceExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
