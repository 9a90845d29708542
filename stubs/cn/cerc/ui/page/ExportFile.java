// Stand-in for the host's UI component library: what an export or print runs again: the service
// and the key of its input in the user's export buffer.
package cn.cerc.ui.page;

public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
