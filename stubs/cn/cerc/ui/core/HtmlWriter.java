// Stand-in for the host's UI component library: collects the HTML that components write.
package cn.cerc.ui.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    /** Writes the text as given (it is HTML); with args the text is a String.format pattern. */
    public HtmlWriter print(String text, Object... args) {
        builder.append(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    /** Like print, then a line break. */
    public HtmlWriter println(String text, Object... args) {
        print(text, args);
        builder.append("\n");
        return this;
    }

    /** Writes a value as text: HTML special characters are escaped. */
    public HtmlWriter text(Object value) {
        builder.append(escape(value));
        return this;
    }

    /** The value as HTML text (null gives ""), safe in element content and quoted attributes. */
    public static String escape(Object value) {
        if (value == null)
            return "";
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
