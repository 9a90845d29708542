// Stand-in for the host framework's JSON page: writes the data it holds to the form's response as
// JSON (a ResultMessage or DataSet as its own text, any other value through the JSON library).
package cn.cerc.mis.core;

import java.io.IOException;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.ui.page.ResultMessage;

public class JsonPage implements IPage {
    private final IForm form;
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String execute() throws IOException {
        String text = data instanceof ResultMessage || data instanceof DataSet ? data.toString()
                : JsonTool.toJson(data);
        form.getResponse().setContentType("application/json;charset=utf-8");
        form.getResponse().getWriter().write(text);
        return null;
    }
}
