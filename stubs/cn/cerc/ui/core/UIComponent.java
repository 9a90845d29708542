// Stand-in for the host's UI component library: a piece of a page that holds child components
// and writes itself as HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;

public class UIComponent {
    private final List<UIComponent> components = new ArrayList<>();
    private UIComponent owner;
    private String id;

    /** Creates the component as the last child of owner (none when owner is null). */
    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
        return this;
    }

    public UIComponent getOwner() {
        return owner;
    }

    /** Makes the component the last child of this one. */
    public UIComponent addComponent(UIComponent child) {
        child.setOwner(this);
        return this;
    }

    /** Takes the child out of this component. */
    public UIComponent remove(UIComponent child) {
        if (components.remove(child))
            child.owner = null;
        return this;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    /** Writes the component; by default its children in order. */
    public void output(HtmlWriter html) {
        for (UIComponent child : components)
            child.output(html);
    }

    /** The component's HTML. */
    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
