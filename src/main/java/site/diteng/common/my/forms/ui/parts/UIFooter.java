package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Bottom of a page: its buttons, each a link (an address, or javascript: code such as
 * submitForm('form1','append')).
 */
public class UIFooter extends UIComponent {
    private final List<UrlRecord> buttons = new ArrayList<>();
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new UrlRecord().setSite(url).setName(caption));
        return this;
    }

    /** A button whose caption and address are set next. */
    public UrlRecord addButton() {
        // The record is added empty, and output writes whatever caption and address are set on it
        // later.
        UrlRecord button = new UrlRecord();
        buttons.add(button);
        return button;
    }

    /** The part of the footer that holds its operation controls, written before its buttons. */
    public UIComponent getOperation() {
        // The footer itself holds the controls, so anything added here is written by super.output.
        return this;
    }

    /** Adds a box that checks or clears every checkbox of that name. */
    public UIFooter setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<footer>");
        // The box passes itself as this to forEach, so every element of the target name copies its
        // checked state.
        if (checkAllTargetId != null)
            html.print("<label><input type=\"checkbox\" onclick=\"document.getElementsByName('%s').forEach("
                    + "function (box) { box.checked = this.checked; }, this)\">全选</label> ",
                    HtmlWriter.escape(checkAllTargetId));
        // Writes the children (the operation controls) after the check-all box and before the
        // buttons.
        super.output(html);
        for (UrlRecord button : buttons)
            html.print("<a class=\"button\" href=\"%s\">", HtmlWriter.escape(button.getUrl())).text(button.getName())
                    .print("</a> ");
        html.println("</footer>");
    }
}
