// Stand-in for the host's UI component library: a block of a search form: how it shows, and the
// options of a drop-down (toMap); a child of its form, as the form's other components.
package cn.cerc.ui.ssr.core;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.UIComponent;

public abstract class SsrBlock extends UIComponent {
    private final Map<String, String> options = new LinkedHashMap<>();
    private int display = 1;

    protected SsrBlock() {
        super(null);
    }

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
