/*
 * Serves the web pages for the miscellaneous material requisition document (type BI): a searchable
 * list, creation after picking a department, a head-and-lines edit page, imports from ML demand
 * lines, FA purchase request lines and the shopping cart, line saving and deletion, and printing.
 * Each write path downloads the whole document through SvrTranBI.download, changes that DataSet in
 * memory and sends it back whole through SvrTranBI.modify. The handlers pass state through
 * per-user MemoryBuffer entries keyed by page name. saveData, copyMLToBI, deleteBody and
 * appendBody read tbNo from the buffer named FrmTranBI.modify, and modify also stores the header
 * warehouse there under cwCode. One-shot messages travel under the key "msg" and are cleared once
 * shown.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.stock.forms.lotNo.LotNo_BI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.entity.TranFABEntity;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Registered as a web form under the TStock module and guarded by the stock.tran.ba permission.
 * Prototype scope means Spring creates a new instance for each lookup, so instance state is not
 * shared between requests. The class also implements ShoppingForm, so the shopping cart can call
 * appendBody to add items to a document.
 */
@Webform(module = "TStock", name = "杂项领料单", group = MenuGroupEnum.选购菜单)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
public class FrmTranBI extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page. It sets up a search form whose criteria persist in the user's
     * FrmTranBI buffer, then runs SvrTranBI.search with those criteria. The result is shown as
     * stacked blocks on phones or as a grid elsewhere. Last, it shows any message that appendHead
     * left in the same buffer.
     */
    @Override
    public IPage execute() throws Exception {
        // 以下为进入首页的内容
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("杂项领料单"));

        // 底栏按钮
        UIFooter footer = jspPage.getFooter();
        // The "add document" button appears only when the passport for stock.tran.ba grants append
        // rights. Users without that right can still search and open documents.
        var ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "FrmTranBI.appendStep1");
        }

        // 帮助连接
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("杂项领料单"));

        // This buffer name is the one appendHead writes its failure message to. It is also bound
        // to the search form below, so the form's criteria live under the same name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI")) {

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 查询条件
            DataRow dataRow = new DataRow();
            // These are defaults only; readAll below replaces them with whatever the request or
            // buffer supplies. With no input, the search covers numbers matching "BI*" dated
            // today, with at most 500 rows.
            dataRow.setValue("TBNo_", "BI*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            int display;
            // 创建表格
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmTranBI.class.getSimpleName());
            // On phones the department and creator filters start hidden. Other clients use a
            // selectable display and a separate template id, so phone and PC layouts are
            // configured independently.
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("领料单号"), "TBNo_"), "MaxRecord_"));

            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);

            search.addBlock(style.getCodeName(Lang.as("部门名称"), "DeptCode_", "showDepartmentDialog"))
                    .display(display);

            // The creator filter is offered only when the ShowAllCus user option is on. Without
            // it, the form gives no way to pick another user's documents.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.loadConfig(this);

            search.strict(false);
            // readAll must come before the service call because it fills dataRow from the
            // submitted form. The service receives the dataRow object that readAll has just
            // updated.
            search.readAll(getRequest(), "submit");

            // 查询单据
            ServiceSign svr = StockServices.SvrTranBI.search.callLocal(this, dataRow);
            // On failure the page is returned with the service message and no result table. The
            // buffered message check at the end is then skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The lambda reads dataOut's current record each time it is called. That is how
                // each rendered row links to FrmTranBI.modify with its own TBNo_.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranBI.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
                block11.slot1(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                block11.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                // The short name is set to empty, and the link is built from each record's TBNo_,
                // so a click opens the edit page for that row.
                AbstractField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranBI.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
            }

            // The message is a one-shot value: it is shown once and then blanked in the buffer, so
            // a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }

    }

    // 增加单据第一步
    public IPage appendStep1() {
        // 设置存储key
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            // Tells the shared department picker what to show and where to go next. Its title is
            // "step 1", and after selection it forwards to FrmTranBI.appendHead. proirPage names
            // this form as the page to return to.
            buff.setValue("selectTitle", Lang.as("第1步：选择部门"));
            buff.setValue("proirPage", "FrmTranBI");
            buff.setValue("selectTarget", "FrmTranBI.appendHead");
        }
        // The picker page reads the three values just written to its own SelectDeptInfo buffer, so
        // they must be set before this redirect.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 增加单头
    public IPage appendHead() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI")) {

            // deptCode comes straight from the request that the department picker sends to
            // appendHead. If it is missing, the null is passed on and the append service decides
            // whether to accept it.
            String deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrTranBI.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            // On failure the message goes into the FrmTranBI buffer, and execute shows it after
            // the redirect back to the list.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBI");
            }
            // The service returns the new document number in its output head. The browser is then
            // sent to the edit page with that number.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranBI.modify?tbNo=" + tbNo);
        }
    }

    // 修改单据-抬头页面
    public IPage modify() {
        // Renders one document for editing or viewing. It may first apply a status change sent by
        // the effect or revoke button, then reloads the document. Buttons, editable columns,
        // import links and cart state all follow Status_: 0 means an editable draft, and any other
        // value means read-only. The page also stores the document's warehouse as cwCode for
        // selectProduct.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBI", Lang.as("杂项领料单"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            // getValue is given the FrmTranBI.modify buffer, which the later handlers read tbNo
            // from. An empty number stops the page with a message before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");

            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // 单据头部
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            StringField field1 = new StringField(search, Lang.as("单据编号"), "TBNo_");
            field1.setReadonly(true);

            DateField date = new DateField(search, Lang.as("单据日期"), "TBDate_");
            date.setDialog(DialogConfig.showDateDialog());
            date.setPlaceholder("yyyy-MM-dd");
            date.setPattern("\\d{4}-\\d{2}-\\d{2}");
            date.setRequired(true);

            CodeNameField codeField = new CodeNameField(search, Lang.as("领料部门"), "DeptCode_");
            codeField.setNameField("DeptName_");
            codeField.setDialog("showDepartmentDialog");
            codeField.setReadonly(true);

            StringField code = new StringField(search, Lang.as("领料仓别"), "WHCode_");
            code.setDialog(DialogConfig.showPartStockDialog());
            code.setReadonly(true);

            StringField field = new StringField(search, Lang.as("管理编号"), "ManageNo_");

            StringField remark = new StringField(search, Lang.as("备注"), "Remark_");

            UserField userUpdate = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
            userUpdate.setReadonly(true);

            UserField userApp = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
            userApp.setReadonly(true);

            // All four buttons share the field name "status" and carry the values save, 1, -1 and
            // 0. The save and void buttons are plain "button" elements that run JavaScript. Effect
            // and revoke have no type set, and their onclick calls updateStatus(); readAll below
            // reads their value back from the request.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button");
            bt0.setOnclick("saveTran('FrmTranBI.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button");
            bt2.setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 读取单据
            LocalService svr = new LocalService(this, "SvrTranBI.download");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 修改单据状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr1 = new LocalService(this, "SvrTranBI.update_status");
                DataRow headIn1 = svr1.dataIn().head();
                headIn1.setValue("Status_", updateStatus);
                headIn1.setValue("TBNo_", tbNo);
                if (!svr1.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr1.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // 重新生效Status_
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新读取
            LocalService svr2 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("TBNo_", tbNo);
            if (!svr2.exec()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            dataOut = svr2.dataOut();

            search.setRecord(dataOut.head());
            // Worked cases: status 0 removes only revoke, status 1 leaves only revoke, and status
            // -1 removes all four buttons.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/bi/FrmTranBI_modify.js");
            jspPage.addScriptCode(html -> {
                // The status and the user's auto-save interval from TranAutoSave are handed to the
                // page's JavaScript when it starts.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            if (status == 0) {
                header.setPageTitle(Lang.as("修改领料单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看领料单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The lines sit inside a form whose action is FrmTranBI.deleteBody, which is the
            // handler the per-line delete links also call.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranBI.deleteBody");

            // 创建表格
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block1.slot1(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
                block1.slot2(chunkStyle.getNumber(Lang.as("仓存量"), "CurStock_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                block2.slot1(chunkStyle.getString(Lang.as("需求单号"), "OrdNo_"));
                block2.slot2(chunkStyle.getString(Lang.as("单序"), "OrdIt_"));

            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The page size of 10000 shows all lines of a document on one page. The sum and
                // save logic expect every line to be visible.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                // 保存原始字段
                StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                // 简短品名规格字段
                AbstractField col1_1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1_1.setShortName("");

                StringField col2_1 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                col3.setOnclick("selectCWCode(this)");
                // The warehouse editor also carries PartCode_ in its data fields, so selectCWCode
                // can work with the row's part as well as its warehouse.
                col3.getEditor().getDataField().add("PartCode_");
                // Warehouse, quantity and remark are editable only while Status_ is 0, which
                // matches the buttons left for drafts.
                col3.setReadonly(status != 0);

                DoubleField col4 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0);
                StringField col6 = new StringField(grid, Lang.as("需求单号"), "OrdNo_", 6);
                StringField col7 = new StringField(grid, Lang.as("单序"), "OrdIt_", 3);

                if (status == 0) {
                    OperaField fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    // The delete link calls deleteAlter with the row's It_, which deleteBody
                    // receives as an "it" parameter.
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranBI.deleteBody',%s)",
                                record.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // The remark toggle targets the element id tr{recNo}_1, which is the row's
                    // second grid line that holds the remark.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // The second line starts with an empty cell; its text callback writes nothing. The
                // remark cell that follows then spans as many columns as the master line has
                // fields.
                StringField blank = new StringField(grid.getLine(1), "", "");
                blank.createText((record, html) -> {
                });
                StringField col8 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                col8.setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The callback sets a line visible only when the row's Remark_ is non-empty, so
                // rows without a remark show no extra line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // 配置表格
                List<AbstractField> items = new ArrayList<>();
                items.add(col1);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The column layout is loaded under the key FrmTranBI.modify, which is the same
                // owner page setCustomGrid edits. The flag tells the manager whether the grid has
                // any rows.
                gcm.loadFromMongo("FrmTranBI.modify", items, grid.dataSet().size() > 0);
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护杂项领料单的内容"));

            UISheetUrl section = new UISheetUrl(toolbar);
            // Both import links and the add button appear only for drafts. The ML import carries
            // the document's DeptCode_ so its search starts on that department. The FA import
            // carries tbNo.
            if (status == 0) {
                // 如果时新建状态则可新增明细，否则无法新增
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("从杂项需求单导入"));
                url.setSite("FrmTranBI.selectMLToBI").putParam("deptCode", dataOut.head().getString("DeptCode_"));
                footer.addButton(Lang.as("增加"), "FrmTranBI.selectProduct");
                section.addUrl().setName(Lang.as("从料品请购单导入")).setSite("FrmTranBI.selectFAToBI")
                        .putParam("tbNo", tbNo);
            }

            // 批号管理
            if (status != 1) {
                section.addUrl().setName(Lang.as("批号管理")).setSite("FrmTranBI.selectLotNo")
                        .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            }

            section.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranBI.setCustomGrid");

            // 数量汇总
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
            }

            // 报表内容
            if (dataOut.size() > 0) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("打印报表"));
                // The export uses the service and export key of the first download, svr, not the
                // reload. The print link is added only when the document has lines.
                initPrintReport(section2, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                //写入购物车
                shop.write(TBType.BI, tbNo, dataOut.size());
            } else {
                //清除购物车
                shop.delete(TBType.BI, tbNo);
            }

            // The header warehouse is kept in the modify buffer as cwCode. selectProduct reads it
            // from its owner page's buffer.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return jspPage;
        }

    }

    // 设置自定义表格
    public IPage setCustomGrid() {
        // Opens the shared column-customising page for the grid stored under FrmTranBI.modify,
        // with a breadcrumb back to that page.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranBI.modify", Lang.as("单据内容"));
        page.setOwnerPage("FrmTranBI.modify");
        page.setAction("FrmTranBI.setCustomGrid");
        page.call();
        return page;
    }

    // 批号管理
    public IPage selectLotNo() {
        // Integer.valueOf throws NumberFormatException if the status parameter is missing or not
        // numeric. The link built in modify always supplies both status and tbNo.
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BI lotNo_BI = Application.getBean(this, LotNo_BI.class);
        return lotNo_BI.selectLotNo(this, tbNo, status);
    }

    // 从杂项需求单导入-列表选择页面
    public IPage selectMLToBI() {
        // Shows open ML demand lines for selection. No query runs until the form is submitted or
        // paged. The footer button passes the checked chkPartCode values, with the types ML and
        // BI, to the page script shop_addTBNo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBI", Lang.as("杂项领料单"));
        header.addLeftMenu("FrmTranBI.modify", Lang.as("修改杂项领料单"));
        header.setPageTitle(Lang.as("从杂项需求单导入"));

        // 底栏按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.ML.name(),
                        TBType.BI.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从杂项需求单导入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranBI.selectMLToBI")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // 获取部门信息
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            // 创建表格
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranBI.selectMLToBI").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectMLToBI_search");

            // 查询条件
            var formStyle = search.defaultStyle();
            // By default the search covers "ML*" numbers dated within the current month, with at
            // most 500 rows.
            dataIn.setValue("MaxRecord_", 500).setValue("TBNo_", "ML*")
                    .setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));

            search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击获取部门"))).display(0);

            // The code and name go into both the data row and the search buffer, before readAll
            // runs, so the form opens already filtered to the document's department.
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deplName);
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deplName);

            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));

            search.addBlock(formStyle.getString(Lang.as("需求单号"), "TBNo_"));
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // A first visit, with neither submit nor pageno in the request, returns only the
            // search form and skips the service call.
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno)))
                return jspPage;

            // 查询杂项需求单，MLFinish_ 传 0
            ServiceSign svr = StockServices.SvrTranBI.searchML.callLocal(this,
                    search.dataRow().setValue("MLFinish_", 0));

            if (!svr.isFail()) {
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                ItField it = new ItField(grid);
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    // Each checkbox value is "TBNo`It", the same backtick format that copyMLToBI
                    // splits its products values on.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"));
                });
                StringField col1 = new StringField(grid, Lang.as("需求单号"), "TBNo_", 6);
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                AbstractField col4 = new DoubleField(grid, Lang.as("需求数量"), "Num_");
                AbstractField col5 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_");
                AbstractField col6 = new DoubleField(grid, Lang.as("未领数量"), "DiffNum");

                AbstractGridLine line1 = grid.getLine(1);
                StringField field1 = new StringField(line1, "", "blank");

                StringField col7 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get the same grid re-laid into four lines, plus a no-data notice when the
                // result is empty. The early return skips the remark visibility callback below.
                if (getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());
                    grid.addLine().addItem(it, select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    return jspPage;
                }
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            } else {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            return jspPage;
        }
    }

    // 从料品请购单导入-列表选择页面
    public IPage selectFAToBI() {
        // Shows FA purchase request lines, using snake_case field names, in a form that posts the
        // chosen lines to postFAToBI. The requisition is downloaded first only to take its
        // department as the default filter. Messages left by postFAToBI under the same buffer name
        // are shown at the end.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranBI.modify", Lang.as("修改杂项领料单"));
        header.setPageTitle(Lang.as("从料品请购单导入"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从料品请购单导入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranBI.selectFAToBI")) {
            // tbNo is read through getValue with this page's own buffer. postFAToBI redirects back
            // here without a tbNo parameter, so the page depends on that buffer to keep the
            // number.
            String tbNo = page.getValue(buff, "tbNo");
            // 读取单据部门信息
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                page.setMessage(svr1.message());
                return page;
            }
            DataSet dataOut = svr1.dataOut();
            // 获取部门代码和名称
            String deptCode = dataOut.head().getString("DeptCode_");
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            // 创建表格
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmTranBI.selectFAToBI");
            DataRow dataIn = new DataRow();
            // stock_ starts true, so the "stock not zero" filter is checked until the user clears
            // it.
            dataIn.setValue("stock_", true);
            search.buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.选择显示.ordinal();

            if (isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_selectFAToBI_search");
                display = ViewDisplay.默认隐藏.ordinal();
            } else {
                search.templateId(this.getClass().getSimpleName() + "_selectFAToBI_pc_search");
            }
            // 查询条件
            var formStyle = search.defaultStyle();

            // The default filter is the current month with up to 500 rows. Manage number and
            // request number are hidden by default on phones.
            dataIn.setValue("max_record_", 500).setValue("date_from_", new Datetime().toMonthBof().getDate())
                    .setValue("date_to_", new Datetime().toMonthEof().getDate());
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "search_text_").autofocus(true), "max_record_"));
            // 设置默认部门
            search.addBlock(formStyle
                    .getCodeName(Lang.as("部门名称"), "dept_code_", DialogConfig.showDepartmentDialog())
                    .field("dept_code_,dept_name_").placeholder(Lang.as("请点击获取部门"))).display(ViewDisplay.强制显示.ordinal());
            dataIn.setValue("dept_code_", deptCode);
            dataIn.setValue("dept_name_", deplName);
            search.buffer().setValue("dept_code_", deptCode);
            search.buffer().setValue("dept_name_", deplName);

            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "date_from_", "date_to_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "manage_no_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("请购单号"), "tb_no_")).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("库存不为0"), "stock_"));
            search.loadConfig(this);

            // Both "submit" and "search" are passed to readAll as submit names. Unlike
            // selectMLToBI, this page always runs the query, even on a first visit.
            search.readAll(getRequest(), "submit", "search");
            // 查询料品请购单
            ServiceSign svr = StockServices.SvrTranBI.searchFA.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }

            UIForm form1 = new UIForm(page.getContent());
            form1.setId("gridForm");
            // The hidden tbNo field tells postFAToBI which requisition receives the chosen lines.
            form1.addHidden("tbNo", tbNo);
            form1.setAction("FrmTranBI.postFAToBI"); // 设置表單提交的URL

            DataSet dataSet = svr.dataOut();

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataSet);
                chunk.strict(false);
                // Phones page the chunk 50 rows at a time with ScrollMutiPage instead of rendering
                // every row at once.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                var line1 = new VuiBlock2101(chunk);
                // The checkbox name tbNoIt and its "tb_no_`it_" value form the exact input that
                // postFAToBI reads and splits.
                line1.slot0(style.getCheckboxIt("tbNoIt", () -> {
                    return String.join("`", dataSet.getString("tb_no_"), dataSet.getString("it_"));
                }));
                line1.slot1(styleCommon.getDescSpecField(dataSet,"part_code_").descField("desc_").specField("spec_") );

                var line2 = new VuiBlock3201(chunk);
                line2.slot0(style.getString(Lang.as("管理编号"), "manage_no_"));
                line2.slot1(style.getString(Lang.as("请购单号"), "tb_no_").url(()-> {
                    return String.format("FrmTranFA.modify?tbNo=%s", dataSet.getString("tb_no_"));
                }));
                line2.slot2(style.getString(Lang.as("请购部门"), "dept_name_"));

                var line3 = new VuiBlock3201(chunk);
                line3.slot0(style.getString(Lang.as("料号"), "part_code_"));
                line3.slot1(style.getString(Lang.as("单序"), "it_"));
                line3.slot2(styleCommon.getDescSpecField(dataSet,"part_code_").descField("desc_").specField("spec_") );

                var line4 = new VuiBlock3201(chunk);
                line4.slot0(style.getString(Lang.as("单位"), "unit_"));
                line4.slot1(style.getString(Lang.as("仓别"), "cw_code_"));
                line4.slot2(style.getString(Lang.as("主供应商"), "sup_name_"));

                var line5 = new VuiBlock3201(chunk);
                line5.slot0(style.getNumber(Lang.as("数量"), "num_"));
                line5.slot1(style.getNumber(Lang.as("单价"), "ori_up_"));
                line5.slot2(style.getNumber(Lang.as("金额"), "ori_amount_"));

                var line6 = new VuiBlock2201(chunk);
                // obj_type_ is displayed through the FABObjTypeEnum values instead of as a raw
                // number.
                line6.slot0(style.getNumber(Lang.as("类型"), "obj_type_").toList(TranFABEntity.FABObjTypeEnum.values()));
                line6.slot1(style.getString(Lang.as("库存"), "stock_"));
                line6.ratio(1, 2);

                var line7 = new VuiBlock1101(chunk);
                line7.slot0(style.getRowString(Lang.as("备注"), "remark_"));

            } else {
                VuiGrid grid = new VuiGrid(form1);
                grid.dataSet(dataSet);

                var gridStyle = grid.defaultStyle();
                var gridStyleCommon = new SsrGridStyleCommon();
                grid.templateId(this.getClass().getSimpleName() + "selectFAToBI_grid");
                // The select column uses the same tbNoIt name and value format as the phone
                // checkbox. It always shows and offers check-all.
                grid.addBlock(gridStyle.getBoolean(Lang.as("选择"), "tbNoIt", 2).value(()-> {
                            return String.join("`", dataSet.getString("tb_no_"), dataSet.getString("it_"));
                        }).allowCheckedAll(true).readonly(false))
                        .display(ViewDisplay.强制显示.ordinal());
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("管理编号"), "manage_no_", 5));
                grid.addBlock(gridStyle.getString(Lang.as("请购单号"), "tb_no_", 5).url(()-> {
                    return String.format("FrmTranFA.modify?tbNo=%s", dataSet.getString("tb_no_"));
                }));
                grid.addBlock(gridStyle.getString(Lang.as("请购部门"), "dept_name_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("单序"), "it_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyle.getString(Lang.as("料号"), "part_code_", 5)).display(ViewDisplay.默认隐藏.ordinal());
                grid.addBlock(gridStyleCommon.getDescSpecField(dataSet, Lang.as("品名规格"), "part_code_")
                        .setDescField("desc_").setSpecField("spec_"));
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "unit_", 3));
                grid.addBlock(gridStyle.getString(Lang.as("仓别"), "cw_code_", 3));
                grid.addBlock(gridStyle.getString(Lang.as("主供应商"), "sup_name_", 5));
                grid.addBlock(gridStyle.getNumber(Lang.as("数量"), "num_", 3));
                grid.addBlock(gridStyle.getNumber(Lang.as("单价"), "ori_up_", 3));
                grid.addBlock(gridStyle.getNumber(Lang.as("金额"), "ori_amount_", 3));
                grid.addBlock(gridStyle.getNumber(Lang.as("类型"), "obj_type_", 3).toList(
                        TranFABEntity.FABObjTypeEnum.values()));
                grid.addBlock(gridStyle.getString(Lang.as("库存"), "stock_", 3));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "remark_", 6));

                grid.loadConfig(this);
            }

            // The footer button submits form1, which posts the checked tbNoIt values and the
            // hidden tbNo to postFAToBI.
            page.getFooter().addButton(Lang.as("加入单据明细"),
                    String.format("javascript:submitForm('%s')", form1.getId()));
            String msg = buff.getString("msg");
            if (Utils.isNotEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    // 从料品请购单导入-复制入领料单明细
    public IPage postFAToBI() {
        // Merges the chosen FA lines into the requisition and saves it in one modify call. Every
        // outcome redirects back to selectFAToBI with a message in that page's buffer.
        String[] tbNoIts = getRequest().getParameterValues("tbNoIt");
        String tbNo = getRequest().getParameter("tbNo");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.selectFAToBI")) {
            // With no box checked, the browser sends no tbNoIt values at all. The user then gets a
            // prompt instead of an empty save.
            if (tbNoIts == null) {
                buff.setValue("msg", Lang.as("请选择要添加的数据明细再执行此操作！"));
                return new RedirectPage(this, "FrmTranBI.selectFAToBI");
            }
            // 获取领料单数据集
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranBI.selectFAToBI");
            }
            DataSet dsBI = svr1.dataOut();
            // 循环插入每条数据明细
            for (String tbNoIt : tbNoIts) {
                // Each value must contain a backtick; index 1 is the request line number. A value
                // without one makes split return a single element, and reading index 1 then
                // throws.
                String FANo = tbNoIt.split("`")[0];
                String it = tbNoIt.split("`")[1];
                DataRow headIn = new DataRow();
                headIn.setValue("tb_no_", FANo);
                headIn.setValue("it_", it);
                // 获取当前参数的料品请购单
                ServiceSign svr2 = StockServices.SvrTranBI.searchFA.callLocal(this, headIn);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "FrmTranBI.selectFAToBI");
                }

                DataSet data = svr2.dataOut();
                // 检查数据明细中是否已存在该商品
                if (dsBI.locate("PartCode_;OrdNo_;OrdIt_", new Object[]{data.getString("part_code_"), null, null})) {
                    // 存在合并，直接更新数量
                    dsBI.setValue("Num_", dsBI.getDouble("Num_") + data.getDouble("num_"));
                } else {
                    // The arrays pair up by position. ori_up_ appears twice, so the request price
                    // fills both OriUP_ and Price_, and stock_ fills CurStock_.
                    String[] sourceFields = new String[]{"part_code_", "desc_", "spec_", "cw_code_",
                            "unit_", "ori_up_", "stock_", "num_", "ori_up_", "rate1_", "final_", "remark_"};
                    String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_",
                            "CWCode_", "Unit_", "OriUP_", "CurStock_", "Num_", "Price_", "Rate1_", "Final_", "Remark_"};
                    dsBI.append();
                    dsBI.copyRecord(data.current(), sourceFields, targetFields);
                    dsBI.setValue("CorpNo_", getCorpNo());
                    dsBI.setValue("TBNo_", tbNo);
                    // After append the new row is current, so It_ takes its position from recNo.
                    // For example, a document with 3 lines gives the new line It_ 4.
                    dsBI.setValue("It_", dsBI.recNo());
                    dsBI.setValue("SpareNum_", 0);
                    dsBI.setValue("OrdNo_", "");
                    dsBI.setValue("OrdIt_", "");
                    dsBI.setValue("CostUP_", 0);
                }
                // 重算Num1
                dsBI.setValue("Num1_", dsBI.getDouble("Num_") / dsBI.getDouble("Rate1_"));
                // 重算OriAmount
                dsBI.setValue("OriAmount_", dsBI.getDouble("Num_") * dsBI.getDouble("Price_"));
            }

            // The whole document is saved once after the loop. An earlier failure returns before
            // this point, so none of the chosen lines are saved.
            ServiceSign svr3 = StockServices.SvrTranBI.modify.callLocal(this, dsBI);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "FrmTranBI.selectFAToBI");
            }

            // 重置购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart entry is rewritten with the new line count so the cart shows the document's
            // size.
            shop.write(TBType.BI, tbNo, dsBI.size());
            buff.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmTranBI.selectFAToBI");
        }
    }

    // 从杂项需求单导入-复制入领料单明细
    public IPage copyMLToBI() throws IOException {
        // Handles an AJAX request and writes a JSON object with msg straight to the response,
        // returning null so no page renders. A document line is created for each "TBNo`It" value
        // in products. One failure or duplicate ends the request before saving, so nothing from
        // that batch is kept.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            // tbNo is read directly from the FrmTranBI.modify buffer. An empty value reaches the
            // download service unchecked.
            String tbNo = buff.getString("tbNo");
            // 读取当前领料单
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                map.put("msg", svr1.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            DataSet dsBI = svr1.dataOut();
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            // 循环插入每条数据明细
            for (String item : products) {
                String tbNoML = item.split("`")[0];
                String tbNoML_it = item.split("`")[1];
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNoML);
                headIn.setValue("It_", tbNoML_it);
                // 获取当前参数的杂项需求单
                ServiceSign svr = StockServices.SvrTranBI.searchML.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                DataSet data = svr.dataOut();
                String[] sourceFields = new String[]{"PartCode_", "Desc_", "Spec_", "CWCode_",
                        "Unit_", "OriUP_", "Stock_", "UPControl_", "Remark_"};
                String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_",
                        "CWCode_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Remark_"};
                // 需求单号与单序已存在时不再导入
                if (dsBI.locate("OrdNo_;OrdIt_", new Object[]{tbNoML, tbNoML_it})) {
                    map.put("msg",
                            String.format(Lang.as("需求单号%s 序 %s 已存在！"), tbNoML, tbNoML_it));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                dsBI.append();
                dsBI.copyRecord(data.current(), sourceFields, targetFields);
                dsBI.setValue("CorpNo_", getCorpNo());
                dsBI.setValue("TBNo_", tbNo);
                dsBI.setValue("It_", dsBI.recNo());
                // The requisition quantity is the demand line's remaining quantity, DiffNum, not
                // its full quantity.
                dsBI.setValue("Num_", data.getDouble("DiffNum"));
                dsBI.setValue("SpareNum_", 0);
                dsBI.setValue("OrdNo_", tbNoML);
                dsBI.setValue("OrdIt_", tbNoML_it);
                // Price_ takes the unit price of the ML line.
                dsBI.setValue("Price_", data.getDouble("OriUP_"));
                dsBI.setValue("OriAmount_", dsBI.getDouble("Num_") * dsBI.getDouble("Price_"));
                dsBI.setValue("Final_", false);
                dsBI.setValue("CostUP_", 0);
                // Rate1_ is fixed at 1, so Num1_ equals Num_. For example, 7 outstanding gives
                // Num1_ 7 and, at a price of 2, OriAmount_ 14.
                dsBI.setValue("Rate1_", 1);
                dsBI.setValue("Num1_", dsBI.getDouble("Num_") / dsBI.getDouble("Rate1_"));
            }

            ServiceSign svr2 = StockServices.SvrTranBI.modify.callLocal(this, dsBI);
            if (svr2.isFail()) {
                map.put("msg", svr2.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            // 重置购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BI, tbNo, dsBI.size());

            map.put("msg", Lang.as("添加成功！"));
            // The success reply also carries the new line count and a rebuilt menu bar for the
            // page to use.
            map.put("num", dsBI.size());
            IMenuBar menuBar = Application.getBean(this, IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
            return null;
        }
    }

    // 保存明细
    public Object saveData() throws IOException {
        // Applies edits posted as JSON in the data parameter to the stored document. The head
        // values are copied over the downloaded head. Each posted line is matched by It_, and only
        // Num_, Remark_, CurStock_ and, with warehouse control on, CWCode_ are copied. Lines
        // cannot be added or removed here.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // 仓别明细管控开关
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            String tbNo = buff.getString("tbNo");
            // Errors found before the save are written straight to the response and return null. A
            // completed save returns a JsonPage instead.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 保存时，先读出当前单号的单据
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 将值复制进待保存单据
            DataSet dataOut = svr1.dataOut();
            // Head fields sent by the page overwrite the downloaded head, so any head field in the
            // posted data takes effect, not only those shown as editable.
            dataOut.head().copyValues(dataSet.head());
            // These fields are the only ones copyRecord takes from each posted line. Other posted
            // fields, such as price, are ignored.
            List<String> list = Arrays.asList("Num_", "Remark_", "CurStock_");
            FieldDefs defs = new FieldDefs();
            for (String code : list) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // An It_ missing from the stored document aborts the whole save with its number in
                // the message. Nothing is saved in that case.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // A per-line warehouse is accepted only when the EnableTranDetailCW corp option is
                // on and the posted data has a CWCode_ field.
                if (cwctrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
            }
            ServiceSign svr = StockServices.SvrTranBI.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 增加-选择商品页面
    public IPage selectProduct() throws TBNotSupportException {
        // Opens the shared product picker set up for FrmTranBI.selectProduct. The picker is told
        // the warehouse to use and the document type BI.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranBI.selectProduct");
        // 获取单据仓别
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BI.name());
    }

    // 删除明细
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            // Deletes every line whose It_ is listed in the request's "it" values, then saves the
            // document. Unknown numbers are skipped, and the remaining lines keep their original
            // It_ values.
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = StockServices.SvrTranBI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsAF = svr1.dataOut();

            // With no "it" values the loop is skipped, and the unchanged document is still sent
            // through modify.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            ServiceSign svr2 = StockServices.SvrTranBI.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 加入杂项领料单 （购物车的内容）
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Called by the shopping cart with the chosen items. An empty list returns at once with no
        // message and no service calls.
        if (items.size() == 0)
            return;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            // 先获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Step 2-1，检查单号是否已被清空
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到您的领料单号！"));
                return;
            }
            // Step 2-2，读取当前单据
            ServiceSign svr = StockServices.SvrTranBI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            DataSet dsBI = svr.dataOut();
            // 领料单的出库仓别
            DataRow headBI = dsBI.head();
            String WHCode = headBI.getString("WHCode_");
            // 检查出库仓别的合法性
            ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            if (!svr1.dataOut().locate("CWCode_", headBI.getString("WHCode_"))) {
                sh.addMessage(Lang.as("出库仓别仓别不存在"));
                return;
            }

            // 仓别明细管控开关
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            String[] sourceFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_"};
            String[] targetFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_"};
            // Step 2，遍歷选购商品
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                // 增加单据从交易台账号选购料品
                DataRow headIn2 = new DataRow();
                headIn2.setValue("TB_", TBType.BI.name());
                headIn2.setValue("CWCode_", WHCode);
                headIn2.setValue("PartCode_", partCode);

                // Each product is looked up with type BI and the header warehouse. The current
                // record of the result provides description, spec, unit, price, stock and, with
                // warehouse control on, the line's warehouse.
                ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }

                double num = item.getNum();
                // 从单据中选出料品
                DataSet data = svr2.dataOut();
                // Matching is on PartCode_ alone, so a product already on any line adds to that
                // line's Num_ instead of creating a second line.
                if (dsBI.locate("PartCode_", partCode)) {
                    dsBI.setValue("Num_", dsBI.getDouble("Num_") + num);
                } else {
                    dsBI.append();
                    dsBI.copyRecord(data.current(), sourceFields, targetFields);
                    dsBI.setValue("Num_", num);
                    dsBI.setValue("SpareNum_", 0);
                    dsBI.setValue("CorpNo_", dsBI.head().getString("CorpNo_"));
                    dsBI.setValue("It_", dsBI.recNo());
                    dsBI.setValue("TBNo_", tbNo);
                    dsBI.setValue("PartCode_", partCode);
                    // With EnableTranDetailCW on, a new line takes the warehouse returned by
                    // SelectProduct. Otherwise it takes the header's WHCode_.
                    if (cwctrl) {
                        dsBI.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsBI.setValue("CWCode_", WHCode);
                    }

                    dsBI.setValue("CostUP_", 0);
                    dsBI.setValue("Final_", false);
                    dsBI.setValue("Rate1_", 1);
                    // Num1_ is set only for new lines, where Rate1_ is 1. A merged line keeps the
                    // Num1_ it already had.
                    dsBI.setValue("Num1_", dsBI.getDouble("Num_") / dsBI.getDouble("Rate1_"));
                }

                // OriAmount_ is recomputed on both paths from the looked-up OriUP_ and the line's
                // total quantity. For example, 4 already on the line plus 2 added at 3.0 gives 18.
                dsBI.setValue("OriAmount_", data.getDouble("OriUP_") * dsBI.getDouble("Num_"));

            }
            // Step 3：保存单据
            ServiceSign svr2 = StockServices.SvrTranBI.modify.callLocal(this, dsBI);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            // 通知购物车
            sh.setResult(true);
            // The cart is told the result and new line count, and its stored entry for this
            // document is rewritten to match.
            sh.setNum(dsBI.size());
            //写入购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BI, tbNo, dsBI.size());
        } catch (Exception e) {
            // Any exception, including one from a buffer or service call, becomes a cart message
            // instead of propagating to the caller.
            sh.addMessage(e.getMessage());
        }
    }

    // 抬头页面右侧报表内容
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        // Builds the print link for sendPrint. It carries the export service and key from modify's
        // first download, the document status, the number, and the export and report class names.
        String status = head.getString("Status_");
        UrlRecord url2 = section.addUrl();
        url2.setName(Lang.as("打印杂项领料单"));
        url2.setSite("FrmTranBI.sendPrint");
        // 上传服务与关键字
        url2.putParam("service", export.getService());
        // 传入 status
        url2.putParam("status", status);
        url2.putParam("key", export.getKey());
        // 传入类名、打印类名
        url2.putParam("tbNo", tbNo);
        url2.putParam("class", "TExportTranBI");
        url2.putParam("printClassName", "TRptTranBI");
    }

    public IPage sendPrint() {
        // Prepares the shared print page by storing the print command, document, table name and a
        // return URL to this document's edit page in the FrmSendPrint buffer, then redirects
        // there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranBI.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BI.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The report class name passed in the request becomes a key with an empty value in the
            // params JSON, next to the service, export key, number and export class.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Passes the function id to the base class's default dispatch.
        return super.callDefault(funcId);
    }

}
