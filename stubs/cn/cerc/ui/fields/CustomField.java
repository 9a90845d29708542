// Stand-in for the host's UI component library: a grid column whose cell the screen writes itself
// (createText).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "_custom_", width);
    }
}
