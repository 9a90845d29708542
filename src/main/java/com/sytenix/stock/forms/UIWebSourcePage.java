/*
 * Renders a full HTML page that shows the rows of a given DataSet as a table, with columns taken
 * from a WebDataSource bean. The bean id is derived from the data source class name. A per-project
 * column configuration downloaded from SvrWebSourceConfig decides which columns appear, and if
 * that download fails, only its message is printed.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.WebDataSource;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;

import java.io.PrintWriter;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.services.SvrWebSourceConfig;

public class UIWebSourcePage extends UIPage {
    private String project;
    private DataSet dataSet;

    public UIWebSourcePage(IForm owner, Class<? extends WebDataSource> dataSourceClass, DataSet dataSet) {
        super(owner);
        // project is both the key for the configuration download and the bean name looked up when
        // rendering.
        this.project = Application.getBeanIdOfClassCode(dataSourceClass.getSimpleName());
        this.dataSet = dataSet;
    }

    @Override
    protected void writeHtml(PrintWriter out) {
        // 获取
        DataSet dataOut = SpringBean.get(SvrWebSourceConfig.class).download(this.getForm(), project);

        // 导出
        out.println("<!DOCTYPE html>");
        out.println("<html>");
        out.println("<head>");
        this.writeHead(out);
        out.println(this.getApplication());
        out.println("</script>");
        out.println("</head>");
        out.println("<body>");
        if (dataOut.isFail()) {
            out.print(String.format("<p>%s</p>", dataOut.message()));
        } else {
            var webDataSource = SpringBean.get(this.project, WebDataSource.class);
            // locate moves the configuration cursor to the row whose column_name_ equals the
            // column's name, so getBoolean then reads display_ from that row. Columns with no
            // matching row, or with display_ false, are dropped, and the bean's column order is
            // kept.
            List<FieldMeta> columns = webDataSource.getColumns(this.getForm()).stream().filter(
                            column -> dataOut.locate("column_name_", column.name()) && dataOut.getBoolean("display_"))
                    .toList();
            out.print("<table>");
            out.print("<tr>");
            for (var field : columns) {
                out.print("<th>");
                // Falls back to the field code when the column has no name.
                out.print(Utils.isEmpty(field.name()) ? field.code() : field.name());
                out.print("</th>");
            }
            out.print("</tr>");
            for (var data : this.dataSet) {
                out.print("<tr>");
                for (var field : columns) {
                    out.print("<td>");
                    // Cell text comes from the field's getText and is HTML-escaped before output.
                    out.print(HtmlUtils.htmlEscape(String.valueOf(field.getText(data))));
                    out.print("</td>");
                }
                out.print("</tr>");
            }
            out.print("</table>");
        }
        out.println("</body>");
        out.println("</html>");
    }

}
