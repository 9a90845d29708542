// Stand-in for the remote cloud server's client: gives the API of that class, which here runs in
// this process.
package site.diteng.csp.api;

public class CspServer {

    public static <T> T target(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no API " + clazz.getName(), e);
        }
    }
}
