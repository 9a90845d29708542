// Stand-in for the host framework's settings: application.properties on the class path,
// overridden by a system property or environment variable of the same name (dots become
// underscores, upper case, for the environment).
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class ServerConfig {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String getProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value == null)
            value = System.getenv(key.replace('.', '_').toUpperCase());
        if (value == null)
            value = properties.getProperty(key);
        return value == null ? def : value;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /** The trade of the corps this server runs for (setting app.industry; "" when absent, "csm" for the cloud warehouse). */
    public String getIndustry() {
        return getProperty("app.industry", "");
    }

    /** True on a beta (test) server (setting server.beta, false when absent). */
    public boolean isServerBeta() {
        return Boolean.parseBoolean(getProperty("server.beta", "false"));
    }

    /** True when this server is the cloud warehouse's own (setting csm.original, false when absent). */
    public boolean isCsmOriginal() {
        return Boolean.parseBoolean(getProperty("csm.original", "false"));
    }

}
