package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Primary
@Component
@Scope("prototype")
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    @Autowired
    private ImageConfig imageConfig;

    // 从订单导入
    public IPage searchODToBA() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置左上角菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("从订单导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击明细可选择具体材料添加领料单"));
        // The search buffer is keyed by user and URL. odAppendBody writes error messages into this
        // same buffer so this page can show them after a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("searchODToBA"))) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trPosition();"));
            jspPage.appendContent(html -> {
                html.println("<div id='appendBA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("%s<input id='newProcName' name='newProcName'", Lang.as("制程："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("点击选择制程(不选导入全部材料)"));
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick=\"submitBA('%s')\">%s</button>", getFormId(), Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            var search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            search.action(getTranBAUrl("searchODToBA")).buffer(buff).dataRow(dataIn).strict(false);

            // On phones the optional filters start collapsed. On PC they use selectable display
            // and a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToBA_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToBA_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // These are defaults only: readAll below replaces them with submitted or buffered
            // values. The date range starts at the first day of the current month and ends today.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("maxRecord", 500)
                    .setValue("MKFinish_", true);
            // 订单单号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("订单单号"), "TBNo_"),
                    "maxRecord"
            ));
            // 单号日期
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // 商品类别
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true)).display(display);
            // 适用客户
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请选择适用客户"))).display(display);
            // 管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            // 未完成单据
            search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_")).display(display);
            search.loadConfig(this);
            // The form is read only after every block is registered, so each field can pick up its
            // request or buffered value.
            search.readAll(getRequest(), "submit");

            // split on an empty string yields one empty element, so Class1_ is set to "" when no
            // class is chosen. A path like "A->B->C" fills Class1_ to Class3_, and levels beyond
            // the third are ignored.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // A blank maxRecord falls back to 500, matching the default written into dataIn before
            // the form was read.
            headIn.setValue("MaxRecord_", Utils.isEmpty(headIn.getString("maxRecord")) ? 500 : headIn.getInt("maxRecord"));
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.searchOD.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // These hidden fields are filled by the page script before submitBA posts form2 to
            // odAppendBody.
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");
            aform.addHidden("tbNo", "");

            DataGrid grid = jspPage.createGrid(aform, dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户名称 "), "CusCode_", "CusName_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据时间"), "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_");
            DateField col4 = new DateField(grid, Lang.as("交期 "), "OutDate_");
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            OperaField opera1 = new OperaField(grid);
            opera1.setWidth(6).setShortName("")
                    .setValue(Lang.as("加入领料单"))
                    .createUrl((record, url) -> {
                        // This only opens the process-selection panel in the browser; nothing is
                        // added until the user confirms.
                        url.setSite("javascript:appendBA('%s')", record.getString("TBNo_"));
                    });
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("").setValue(Lang.as("明细")).createUrl((record, url) -> {
                url.setSite(this.getTranBAUrl("odDetail"));
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, Lang.as("成品"), "Products");
            // The second line's product cell spans every master column except the first, blank
            // one. Because of this, the column count depends on all master fields being created
            // before this point.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // 手机版的表格总体设定
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // The message left by a failed odAppendBody is shown once and then cleared, so a
            // refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 订单加入领料单身为制程dialog的回传action
    public IPage odAppendBody() {
        // The modify buffer holds the picking document number chosen when editing began and
        // receives the success message. The search buffer only carries error text back to the
        // order search page.
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("modify"))) {
            try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("searchODToBA"))) {
                // 传递action的参数
                String ordNo = this.getRequest().getParameter("tbNo");
                // procCode may be empty; the dialog text says leaving the process unselected
                // imports all materials of the order.
                String procCode = this.getRequest().getParameter("procCode");
                // 提取启动时指定的领料单号
                String baNo = modifyBuff.getString("tbNo");
                // 向服务请求
                ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this,
                        DataRow.of("TBNo_", baNo, "OrdNo_", ordNo, "ProcCode_", procCode));
                if (svr.isFail()) {
                    // On failure the message goes to the search page's buffer and the user returns
                    // to the order list. On success the message goes to the modify page instead.
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, getTranBAUrl("searchODToBA"));
                }
                modifyBuff.setValue("msg", Lang.as("添加成功！"));
                return new RedirectPage(this, getTranBAUrl("modify"));
            }
        }
    }

    // 选定订单后显示的订单材料明细
    public IPage odDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置左上角菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改"));
        header.addLeftMenu(this.getTranBAUrl("searchODToBA"), Lang.as("从订单导入"));
        header.setPageTitle(Lang.as("订单材料明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("勾选需要加入领料单的材料进行添加"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入领料单"), String.format("javascript:appendBAByDetail('%s');", this.getFormId()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("odDetail"))) {
            // The order number for this page comes from the odDetail buffer, filled from the tbNo
            // URL parameter that the detail link passes. It is then embedded in every checkbox
            // value.
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            search.action(getTranBAUrl("odDetail")).buffer(buff).dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_odDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "SearchText_")
            ));
            // 制程名称
            search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_", DialogConfig.showBOMProcessDialogDialog()).field("ProcCode_,ProcName_"));
            // 商品类别
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // Same class-path splitting as in searchODToBA: "A->B" sets Class1_=A and Class2_=B.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("TBNo_", tbNo);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.searchODBoml1.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The backtick separator must match the split in odDetailAppendBody.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("PartCode_"), tbNo);
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("库存"), "Stock_");
            DoubleField col5 = new DoubleField(grid, Lang.as("需求数量 "), "NeedNum_");
            DoubleField col6 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
            // 未领数量
            DoubleField col7 = new DoubleField(grid, Lang.as("未领数量"), "NotTNum");
            // 手机版的表格总体设定
            if (this.getClient().isPhone()) {
                // The empty-data notice is added only for phones. On PC the grid is left to show
                // the empty result itself.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // This shows, then clears, any error left by odDetailAppendBody, so it appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 订单明细加入领料单传递过来的action
    public IPage odDetailAppendBody() {
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("modify"))) {
            try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), getTranBAUrl("odDetail"))) {
                String[] items = this.getRequest().getParameterValues("checkBoxName");
                // The browser sends no checkboxName parameter when nothing is checked, so null and
                // empty both mean no selection. The message is parked in the odDetail buffer so
                // the redirected page can show it once.
                if (items == null || items.length == 0) {
                    searchBuff.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                    return new RedirectPage(this, getTranBAUrl("odDetail"));
                }
                // 提取启动时指定的领料单号
                String baNo = modifyBuff.getString("tbNo");
                // 传递action的参数
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("TBNo_", baNo);
                // Each checkbox value is "PartCode`TBNo" as written by odDetail, so arr[0] is the
                // part code and arr[1] the order number. A value without a backtick would throw on
                // arr[1].
                for(String item : items){
                    String[] arr = item.split("`");
                    // Each checked item becomes one body row carrying only PartCode_; TBNo_ and
                    // OrdNo_ travel in the head.
                    dataIn.append();
                    // 传递领料物料明细的PartCode_
                    dataIn.setValue("PartCode_", arr[0]);
                    // 传递需求订单单号
                    dataIn.head().setValue("OrdNo_", arr[1]);
                }
                // 向服务请求
                ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this, dataIn);
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, getTranBAUrl("odDetail"));
                }
                modifyBuff.setValue("msg", Lang.as("添加成功！"));
            }
        }
        // The redirect happens only after both buffers are closed by try-with-resources, so the
        // success message is already stored when the modify page reads it.
        return new RedirectPage(this, getTranBAUrl("modify"));
    }
}
