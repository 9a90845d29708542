// Stand-in for the host framework's session: the signed-in corp and user, and named properties
// (the database connection among them).
package cn.cerc.db.core;

public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    @SuppressWarnings("unchecked")
    default <T> T getProperty(String key, Class<T> clazz) {
        return (T) getProperty(key);
    }

    @Override
    default void close() {
    }
}
