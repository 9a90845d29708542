// Stand-in for the host's UI component library: the grid column of a record's action link
// (caption "内容" unless set).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        super(owner, "操作", "_opera_", 3);
        setValue("内容");
        setAlign("center");
    }
}
