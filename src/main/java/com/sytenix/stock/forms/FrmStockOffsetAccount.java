/*
 * Maintains the mapping from a receive/dispatch category and a department to an account code, with
 * storage left to the SvrStockOffsetAccount service. execute builds a search form and calls the
 * search service with its values. It shows the rows in a grid that has a delete link on each row
 * and an add button in the footer. append shows an entry form and calls the append service only
 * after a submission. delete calls the delete service with the three codes from the request.
 * append and delete store their result in a per-user buffer under the key "msg" and then redirect
 * to execute, which shows that message once.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/** 存货类别对应的科目设置 */
@Webform(module = "TStock", name = "存货对方科目维护", group = MenuGroupEnum.基本设置)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class FrmStockOffsetAccount extends CustomForm {

    /**
     * Builds the list page: the search form, the service query, the grid, the footer and any
     * message left by append or delete.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 此处建议调用一段描述性文字
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过收发类别，部门关联科目代码！"));
        // Uses the same user and class-name buffer that append and delete write to, which is how
        // their "msg" reaches this page; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockOffsetAccount.class.getSimpleName());) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Posts the search back to this form, so each query runs execute again with the new
            // field values.
            search.setAction(FrmStockOffsetAccount.class.getSimpleName());// 客户端直接提交至此URL
            search.setId(FrmStockOffsetAccount.class.getSimpleName());
            // 收发类别
            CodeNameField rdCodeField = new CodeNameField(search, Lang.as("收发类别代码"), "rd_code_");
            rdCodeField.setNameField("rd_name_");
            rdCodeField.setDialog("showReceiveDispatchDialog");
            // 部门
            CodeNameField deptCodeField = new CodeNameField(search, Lang.as("部门名称"), "dept_code_");
            deptCodeField.setNameField("dept_name_");
            deptCodeField.setDialog("showDepartmentDialog");
            // 科目
            CodeNameField accCodeField = new CodeNameField(search, Lang.as("科目名称"), "acc_code_");
            accCodeField.setNameField("acc_name_");
            accCodeField.setDialog("showAccountEditDialog");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "submit");
            // 获取前台传来的信息
            search.readAll();
            // 调用后台服务并传递变量
            ServiceSign svr = FinanceServices.SvrStockOffsetAccount.search.callLocal(this, search.current());
            // 根据服务返回值判断执行状态，异常则提示异常内容
            if (svr.isFail()) {
                // On a failed search the grid is never built; the page shows only the service's
                // message.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 获取服务返回的数据
            DataSet dataOut = svr.dataOut();
            // 创建table显示组件
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 编号格栏
            ItField it = new ItField(grid);

            // 收发类别代码
            StringField col1 = new StringField(grid, Lang.as("收发类别代码"), "rd_code_", 6);
            // 收发类别名称
            StringField col2 = new StringField(grid, Lang.as("收发类别名称"), "rd_name_", 6);
            // 部门代码
            StringField col3 = new StringField(grid, Lang.as("部门代码"), "dept_code_", 6);
            // 部门名称
            StringField col4 = new StringField(grid, Lang.as("部门名称"), "dept_name_", 6);
            // 科目代码
            StringField col5 = new StringField(grid, Lang.as("科目代码"), "acc_code_", 6);
            // 科目名称
            StringField col6 = new StringField(grid, Lang.as("科目名称"), "acc_name_", 6);

            // 删除
            OperaField col8 = new OperaField(grid);
            // fdDelete is the action column; its short name is cleared just below.
            col8.setField("fdDelete").setValue(Lang.as("删除"));
            // Each row's link carries all three codes, and delete reads them back as its key; for
            // example a row with rd_code_ A, dept_code_ D1 and acc_code_ 1405 links to
            // FrmStockOffsetAccount.delete with exactly those parameters.
            col8.setShortName("").createUrl((record, url) -> {
                url.setSite(FrmStockOffsetAccount.class.getSimpleName() + ".delete");
                url.putParam("rd_code_", record.getString("rd_code_"));
                url.putParam("dept_code_", record.getString("dept_code_"));
                url.putParam("acc_code_", record.getString("acc_code_"));
            });

            // 底部工具条
            UIFooter footer = jspPage.getFooter();
            // Opens the append page, which redirects back here after a successful add.
            footer.addButton(Lang.as("增加"), FrmStockOffsetAccount.class.getSimpleName() + ".append");
            // 手机版不同的显示
            if (getClient().isPhone()) {
                // On phones the grid is regrouped into four lines: the row number with the delete
                // link, then the category, department and account code/name pairs, each laid out
                // as a table.
                grid.addLine().addItem(it, col8);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            // 消息返回
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown only when it is non-empty, then blanked in the buffer so a page
            // refresh does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加：增加科目对应信息
     *
     * @return 页面
     * @throws Exception 异常
     */
    public IPage append() throws Exception {
        // Serves both the blank entry form and its submission; the request parameter "opera" tells
        // the two apart.
        UICustomPage jspPage = new UICustomPage(this);
        // 浏览器标题栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockOffsetAccount.class.getSimpleName());) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            // The form posts back to append itself rather than to the list page.
            search.setAction(FrmStockOffsetAccount.class.getSimpleName() + ".append");// 客户端直接提交至此URL
            search.setId(FrmStockOffsetAccount.class.getSimpleName());
            // 收发类别
            CodeNameField rdCodeField = new CodeNameField(search, Lang.as("收发类别代码"), "rd_code_");
            rdCodeField.setNameField("rd_name_");
            rdCodeField.setDialog("showReceiveDispatchDialog");
            // 部门
            CodeNameField deptCodeField = new CodeNameField(search, Lang.as("部门名称"), "dept_code_");
            deptCodeField.setNameField("dept_name_");
            deptCodeField.setDialog("showDepartmentDialog");
            // 科目
            CodeNameField accCodeField = new CodeNameField(search, Lang.as("科目名称"), "acc_code_");
            accCodeField.setNameField("acc_name_");
            accCodeField.setDialog("showAccountEditDialog");
            // 获取前台传来的信息
            search.readAll();
            // 底栏
            UIFooter footer = jspPage.getFooter();
            // The footer button submits this form through the client-side submitForm function,
            // passing the form id and 'add'.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            // With no "opera" value the request is a first display, so the blank form is returned
            // and no service is called.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // 调用后台服务并传递变量
            ServiceSign svr = FinanceServices.SvrStockOffsetAccount.append.callLocal(header, search.current());
            // On failure the page keeps the values already read into the form and shows the
            // service message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The success message goes into the shared buffer so the list page can show it after
            // the redirect.
            buff.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, FrmStockOffsetAccount.class.getSimpleName());
        }
    }

    // 删除某条记录
    public IPage delete() throws TBNotSupportException {
        // Both success and failure end in a redirect to the list, and the outcome reaches it only
        // through "msg" in this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockOffsetAccount.class.getSimpleName());) {
            String rdCode = this.getRequest().getParameter("rd_code_");
            String deptCode = this.getRequest().getParameter("dept_code_");
            String accCode = this.getRequest().getParameter("acc_code_");
            ServiceSign svr = FinanceServices.SvrStockOffsetAccount.delete.callLocal(this,
                    DataRow.of("rd_code_", rdCode, "dept_code_", deptCode, "acc_code_", accCode));
            if (svr.isFail()) {
                // A failure message is taken from the service itself, not from its output data as
                // in execute and append.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, FrmStockOffsetAccount.class.getSimpleName());
        }
    }

    /**
     * Forwards a function code to the base form's default dispatch.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
