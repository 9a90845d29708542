// Stand-in for the host's UI component library: a block of a search form: how it shows, and the
// options of a drop-down (toMap).
package cn.cerc.ui.ssr.core;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SsrBlock {
    private final Map<String, String> options = new LinkedHashMap<>();
    private int display = 1;

    /** The display mode (a ViewDisplay ordinal). */
    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public int getDisplay() {
        return display;
    }

    /** Adds an option: the value and its caption. */
    public SsrBlock toMap(String key, String caption) {
        options.put(key, caption);
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
