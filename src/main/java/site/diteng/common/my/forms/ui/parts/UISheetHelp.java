package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Toolbar section of lines (help, record facts) under a caption.
 */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption = "操作提示";

    public UISheetHelp(UIToolbar owner) {
        super(owner);
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** Adds a line, written as given (it may hold markup); with args the text is a String.format pattern. */
    public UISheetHelp addLine(String text, Object... args) {
        // Without args the text is kept as it is, so "50% done" needs no escaping. With args
        // String.format applies, e.g. ("%d lines", 3) gives "3 lines"; a pattern that does not fit
        // its args throws.
        lines.add(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    /** The lines, to which more may be added. */
    public List<String> getLines() {
        return lines;
    }

    @Override
    public void output(HtmlWriter html) {
        // A section with no lines writes nothing, not even its caption.
        if (lines.isEmpty())
            return;
        html.print("<section><h3>").text(caption).print("</h3><ul>");
        for (String line : lines)
            html.print("<li>").print(line).print("</li>");
        html.println("</ul></section>");
    }
}
