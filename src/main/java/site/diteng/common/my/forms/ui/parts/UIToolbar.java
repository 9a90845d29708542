package site.diteng.common.my.forms.ui.parts;

import java.lang.reflect.Constructor;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Side bar of a page holding its sections (help lines, related links); on a phone it is written
 * below the content.
 */
public class UIToolbar extends UIComponent {
    private boolean phone;

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    public boolean isPhone() {
        return phone;
    }

    public UIToolbar setPhone(boolean phone) {
        this.phone = phone;
        return this;
    }

    /** The toolbar's first section of that class; a new one is added when it has none. */
    public UIComponent getSheet(Class<? extends UIComponent> clazz) {
        for (UIComponent item : getComponents())
            if (clazz.isInstance(item))
                return item;
        try {
            for (Constructor<?> constructor : clazz.getConstructors())
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(this))
                    return clazz.cast(constructor.newInstance(this));
            return clazz.getConstructor(UIToolbar.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " is no section of a toolbar", e);
        }
    }

    @Override
    public void output(HtmlWriter html) {
        if (getComponents().isEmpty())
            return;
        html.println("<aside class=\"toolbar\">");
        super.output(html);
        html.println("</aside>");
    }
}
