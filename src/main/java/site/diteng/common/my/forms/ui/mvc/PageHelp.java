package site.diteng.common.my.forms.ui.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Help of a page: the lines of the resource help/&lt;pageCode&gt;.txt (UTF-8) when there is one.
 */
public class PageHelp {

    /** Adds the page's help section to the toolbar (it shows nothing when the page has no help). */
    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("页面帮助");
        // The try closes the stream, on success and on failure alike.
        try (InputStream in = PageHelp.class.getClassLoader().getResourceAsStream("help/" + pageCode + ".txt")) {
            // With no help resource, the section is returned with no lines.
            if (in == null)
                return section;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped and the rest are trimmed, so a file of only blank lines
                // gives an empty section.
                if (!line.isBlank())
                    section.addLine(line.trim());
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so get declares no checked exception.
            throw new UncheckedIOException(e);
        }
        return section;
    }
}
