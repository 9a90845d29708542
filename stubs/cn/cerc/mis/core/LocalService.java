// Stand-in for the host framework's in-process service call: finds the service bean by the name
// before the dot and runs the method after it.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public class LocalService {
    private final IHandle handle;
    private final String service;
    private final DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut.message();
    }

    /** Sets the head's name/value pairs, then runs the service. */
    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue((String) args[i], args[i + 1]);
        return exec();
    }

    /** Runs the service; it gets a copy of dataIn, as over the wire, with its cursor before the first record. */
    public boolean exec() {
        dataOut = call(handle, service, new DataSet().setJson(dataIn.json()));
        return dataOut.isOk();
    }

    /**
     * Runs "Service.method" with dataIn for the handle's session: old style {@code boolean Name()}
     * over dataIn()/dataOut(), or new style {@code DataSet|boolean name(IHandle, DataRow head)}
     * or {@code name(IHandle, DataSet dataIn)}. Returns
     * dataOut with state 1 on success, or state 0 and the message on failure (an exception's
     * message included).
     */
    public static DataSet call(IHandle handle, String service, DataSet dataIn) {
        if (service != null && !service.isEmpty() && service.indexOf('.') < 0)
            service = service + ".execute"; // a service of one method is named by its class alone
        int dot = service.indexOf('.');
        if (dot <= 0 || dot == service.length() - 1)
            return fail(String.format("service name %s is not Service.method", service));
        String beanName = service.substring(0, dot);
        String methodName = service.substring(dot + 1);
        Object bean = Application.getBean(beanName);
        if (!(bean instanceof IService))
            return fail(String.format("service %s not found", beanName));
        if (bean instanceof IHandle owner)
            owner.setSession(handle.getSession());
        try {
            Method method = findMethod(bean.getClass(), methodName, IHandle.class, DataRow.class);
            Object arg = dataIn.head();
            if (method == null) {
                method = findMethod(bean.getClass(), methodName, IHandle.class, DataSet.class);
                arg = dataIn;
            }
            if (method != null && (DataSet.class.isAssignableFrom(method.getReturnType())
                    || method.getReturnType() == boolean.class)) {
                DataRow headIn = dataIn.head();
                for (DataValidate check : method.getAnnotationsByType(DataValidate.class)) {
                    if (!headIn.hasValue(check.value()))
                        return fail(check.message().isEmpty() ? (check.name().isEmpty() ? check.value() : check.name()) + " 不允许为空！" : check.message());
                }
                Object result = method.invoke(bean, handle, arg);
                if (result instanceof Boolean ok)
                    return ok ? new DataSet().setOk() : fail(String.format("service %s failed", service));
                if (result == null)
                    return fail(String.format("service %s gave no result", service));
                ((DataSet) result).first(); // as over the wire: the caller visits the rows from the first
                return (DataSet) result;
            }
            method = findMethod(bean.getClass(), methodName);
            if (method == null || method.getReturnType() != boolean.class || !(bean instanceof CustomService))
                return fail(String.format("service %s not found", service));
            CustomService custom = (CustomService) bean;
            custom.setDataIn(dataIn);
            boolean ok = (Boolean) method.invoke(bean);
            // a service that reads its date range in pieces (SegmentQuery) runs again for each further piece
            while (SegmentQuery.nextPiece(dataIn, ok))
                ok = (Boolean) method.invoke(bean);
            DataSet result = custom.dataOut();
            result.first(); // as over the wire: the caller visits the rows from the first
            if (ok)
                return result.setOk();
            String message = result.message();
            return result.setError().setMessage(message == null || message.isEmpty()
                    ? String.format("service %s failed", service) : message);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return fail(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        } catch (IllegalAccessException e) {
            return fail(e.getMessage());
        }
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static DataSet fail(String message) {
        return new DataSet().setError().setMessage(message);
    }

    /** The service's name ("Service.method"). */
    public String service() {
        return service;
    }

    /** Keeps the call's input in the user's export buffer and returns its key. */
    public String getExportKey() {
        return cn.cerc.mis.client.ServiceSign.saveExportKey(handle, dataIn);
    }
}
