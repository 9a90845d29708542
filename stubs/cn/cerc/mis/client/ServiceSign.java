// Stand-in for the host framework's service name ("TAppStockCW.Download") and the result of a call
// to it, run in this process (callLocal) or posted to a server's /services endpoint (callRemote).
package cn.cerc.mis.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

public class ServiceSign {
    private final String id;
    private DataSet dataOut;
    private IHandle handle;
    private DataSet dataIn;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Prints the signs of the service's methods (public, taking the handle first), as a sign class holds them. */
    public static void buildSourceCode(Class<?> clazz) {
        System.out.printf("public static class %s {%n", clazz.getSimpleName());
        java.util.Arrays.stream(clazz.getDeclaredMethods())
                .filter(m -> java.lang.reflect.Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 2
                        && m.getParameterTypes()[0] == IHandle.class)
                .map(java.lang.reflect.Method::getName).sorted().distinct()
                .forEach(name -> System.out.printf("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        name, clazz.getSimpleName(), name));
        System.out.println("}");
    }

    /** The input of the call. */
    public DataSet dataIn() {
        return dataIn;
    }

    /** Runs the service in this process with the handle's session; returns the result. */
    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        return callLocal(handle, buildDataIn(headIn));
    }

    /** Runs the service with no input. */
    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    /**
     * Runs the service with the whole data set (head and records) as its input; the service gets a
     * copy, as over the wire, with its cursor before the first record.
     */
    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = LocalService.call(handle, id, new DataSet().setJson(dataIn.json()));
        return result;
    }

    /**
     * Keeps the call's input in the user's export buffer and returns its key, so that an export
     * or a print can run the same call again.
     */
    public String getExportKey() {
        return saveExportKey(handle, dataIn);
    }

    /** Keeps a call's input in the user's export buffer; its key. */
    public static String saveExportKey(IHandle handle, DataSet dataIn) {
        String key = Utils.newGuid();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", dataIn.json());
        }
        return key;
    }

    /** Posts the call as JSON to &lt;remote.url&gt;/services/&lt;id&gt; and reads the answer. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callRemote(token, buildDataIn(headIn));
    }

    /** Posts the whole data set (head and records) as the call's input. */
    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = token;
        result.dataIn = dataIn;
        String site = ServerConfig.getProperty("remote.url", "");
        if (site.isEmpty())
            site = "http://127.0.0.1:" + ServerConfig.getProperty("app.port", "8080");
        HttpRequest request = HttpRequest.newBuilder(URI.create(site + "/services/" + id))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(dataIn.json(), StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200)
                result.dataOut = new DataSet().setError()
                        .setMessage(String.format("service %s answered HTTP %d", id, response.statusCode()));
            else
                result.dataOut = new DataSet().setJson(response.body());
        } catch (IOException e) {
            result.dataOut = new DataSet().setError().setMessage(String.format("service %s: %s", id, e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.dataOut = new DataSet().setError().setMessage(String.format("service %s interrupted", id));
        }
        return result;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isOk() {
        return dataOut != null && dataOut.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    /** When the call failed, hands its message to onFail; returns isFail(). */
    public boolean isFail(Consumer<String> onFail) {
        if (isFail())
            onFail.accept(message());
        return isFail();
    }

    public String message() {
        return dataOut == null ? String.format("service %s was not called", id) : dataOut.message();
    }

    /** The result; throws its message when the call failed. */
    public DataSet elseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut;
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return this;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut.head();
    }

    private static DataSet buildDataIn(DataRow headIn) {
        DataSet dataIn = new DataSet();
        if (headIn != null)
            dataIn.head().copyValues(headIn);
        return dataIn;
    }
}
