package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public void saveLogistics() throws IOException {
        var rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // tbNo comes from the modify page's buffer, not from the request, so this save always
        // targets the document the user last opened for editing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return;
            }
            // 获取原单据
            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return;
            }
            // 将提交的物流信息反写到单据
            DataSet dataOut = svr1.dataOut();
            // Submitted head values are laid over the freshly downloaded head, so fields the
            // client did not send keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Weight_", "OriUP_", "Volume_", "BoxGauge_", "BoxNumber_",
                    "PostCode_", "ArrivalCWCode_")) {
                defs.add(code);
            }
            // Rows are matched to the stored document by It_; a row whose It_ is absent there
            // aborts the whole save before anything is written, so a partial update is never
            // submitted.
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return;
                }
                // Only the fields listed in defs are copied from the submitted row, so logistics
                // edits cannot overwrite quantities, rates or any other body column of the stored
                // document.
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // 提交数据
            var svr = StockServices.TAppTranAH.modifyLogistics.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
        }
    }

    public IPage setCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAH", Lang.as("库别调拨单"));
        page.addMenuPath("TFrmTranAH.modify", Lang.as("修改调拨单"));
        page.setOwnerPage("TFrmTranAH.modify");
        page.setAction("TFrmTranAH.setCustomerGrid");
        page.call();
        return page;
    }

    public String saveData() throws IOException {
        var rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            // Unlike saveLogistics, the document number here is taken from the submitted JSON head
            // rather than from the modify buffer.
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 获取原单据
            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 将最新提交的修改内容反写到单据
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("It_", dataSet.getString("It_"));
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                // A blank or non-numeric Rate1_ from the client keeps the stored package rate
                // instead of overwriting it with a parsed zero.
                if (Utils.isNumeric(dataSet.getString("Rate1_"))) {
                    dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                } else {
                    dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                }

                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // The optional columns are copied only when the client actually sent them, so a
                // form that omits them leaves the stored values untouched.
                if (dataSet.fields().exists("SrcCWCode_"))
                    dataOut.setValue("SrcCWCode_", dataSet.getString("SrcCWCode_"));
                if (dataSet.fields().exists("TarCWCode_"))
                    dataOut.setValue("TarCWCode_", dataSet.getString("TarCWCode_"));
                if (dataSet.fields().exists("Stock_"))
                    dataOut.setValue("Stock_", dataSet.getString("Stock_"));
                if (dataSet.fields().exists("ManageNo_"))
                    dataOut.setValue("ManageNo_", dataSet.getString("ManageNo_"));
                if (dataSet.fields().exists("WayDays_"))
                    dataOut.setValue("WayDays_", dataSet.getString("WayDays_"));
                if (dataSet.fields().exists("LotNo_"))
                    dataOut.setValue("LotNo_", dataSet.getString("LotNo_"));
            }
            // 提交数据
            var svr = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                // The "reload" payload lets the caller refresh the page after a successful save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The source warehouse is stored in the modify buffer even when the save fails;
            // selectProduct reads it as the CWCode_ filter for product selection.
            buff.setValue("srcWHCode", dataOut.head().getString("SrcWHCode_"));
            return null;
        }
    }

    /**
     * Deletes one body row, identified by the it parameter, and resubmits the whole document; the
     * reply is written to the response and null is returned.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            {
                // 获取原单据
                var svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    rm.setMessage(svr1.message());
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }
                DataSet dataOut = svr1.dataOut();
                String it = getRequest().getParameter("it");
                // If no row carries the given It_, nothing is deleted, but the unchanged document
                // is still submitted through modify.
                if (dataOut.locate("It_", it)) {
                    // The part-security link for this row is released before the row is removed;
                    // isOkElseThrow aborts the delete if that call fails.
                    if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                        PdmServices.SvrPartSecurity.changeSecurityIt
                                .callLocal(this,
                                        DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name()))
                                .isOkElseThrow();
                    }
                    dataOut.delete();
                }
                // 提交数据
                var svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    rm.setMessage(svr2.message());
                } else {
                    rm.setMessage(Lang.as("删除成功！"));
                }
            }
        }
        // The result is set to true even when modify failed; only the message tells success from
        // failure.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    @SuppressWarnings("deprecation")
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);

        // 前台工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单 "));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("修改库别调拨单单身"));

        // When package-number input is enabled, the Num1_ field is shown read-only.
        final boolean showNum1 = EnablePackageNumInput.isOn(this);
        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent form, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modifyBody.js");
                jspPage.addScriptCode((html) -> {
                    // Rate1_ and Status_ are printed unquoted into the script, so they must be
                    // valid JavaScript literals.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) {
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec = descSpec + "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new StringField(form, Lang.as("调出仓别"), "SrcCWCode_", 4).setReadonly(true);
                new DoubleField(form, Lang.as("调出仓库存"), "Stock_", 4).setReadonly(true);
                new StringField(form, Lang.as("调入仓别"), "TarCWCode_", 4).setReadonly(true);
                new StringField(form, Lang.as("调入件数"), "Num1_", 4).setReadonly(showNum1);
                new StringField(form, Lang.as("包装量"), "Rate1_", 4).setReadonly(true);
                new DoubleField(form, Lang.as("调入数量"), "Num_", 4).setOninput("Num_oninput()").setOnclick("this.select()")
                        .setAutofocus(true);
                new StringField(form, Lang.as("备注"), "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("请依照实际情况填写"));
            }
        }.build(jspPage, this, "TFrmTranAH", "TAppTranAH.download", "TAppTranAH.modify");
    }

    /**
     * Page variant of deleteBody: the outcome goes into the modify buffer's msg and the user is
     * always redirected back to the modify page.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 获取原单据
            {
                var svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                DataSet dataOut = svr1.dataOut();
                String it = getRequest().getParameter("it");
                // An unknown It_ still leads to a modify call with the unchanged document.
                if (dataOut.locate("It_", it)) {
                    if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                        PdmServices.SvrPartSecurity.changeSecurityIt
                                .callLocal(this,
                                        DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name()))
                                .isOkElseThrow();
                    }
                    dataOut.delete();
                }
                var svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                } else {
                    buff.setValue("msg", Lang.as("删除成功！"));
                }
            }
        }
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * 新增第一步：清空单头缓存，转到选择调出仓别
     */
    public IPage appendStep1() {
        // The head buffer is cleared so that a source warehouse left over from an earlier append
        // cannot leak into this new document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.appendHead")) {
            buff.clear();
        }
        // The warehouse selection page is shared by both steps; selectTitle, proirPage and
        // selectTarget tell it which step it is serving and where a chosen CWCode is sent.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectStockCW")) {
            buff.setValue("selectTitle", Lang.as("第一步：选择调出仓别"));
            buff.setValue("proirPage", "TFrmTranAH");
            buff.setValue("selectTarget", "TFrmTranAH.appendStep2");
        }
        return new RedirectPage(this, "TFrmTranAH.selectStockCW");
    }

    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectStockCW");
                MemoryBuffer tranAHbuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAH.appendHead")) {
            // The CWCode picked in step one is kept as the source warehouse before the selection
            // page is reused to choose the target.
            tranAHbuff.setValue("srcCWCode", getRequest().getParameter("CWCode"));
            buff.setValue("selectTitle", Lang.as("第二步：选择调入仓别"));
            buff.setValue("proirPage", "TFrmTranAH.appendStep1");
            // After the target warehouse is picked, the selection link goes straight to
            // appendHead, with the chosen warehouse as the CWCode request parameter.
            buff.setValue("selectTarget", "TFrmTranAH.appendHead");
        }
        return new RedirectPage(this, "TFrmTranAH.selectStockCW");
    }

    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.appendHead");
                MemoryBuffer buffCW = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAH.selectStockCW")) {

            DataRow headIn = new DataRow();
            headIn.setValue("Status_", "0");
            // jspPage.getValue reads the buffered value. For CWCode it presumably takes the value
            // from the request when one is present, which is how the warehouse picked in step two
            // arrives.
            headIn.setValue("SrcWHCode_", jspPage.getValue(buff, "srcCWCode"));
            headIn.setValue("TarWHCode_", jspPage.getValue(buff, "CWCode"));
            headIn.setValue("Final_", false);
            headIn.setValue("TBDate_", new FastDate());

            // The new document starts at Status_ 0, not final, and dated today; the TBNo_ assigned
            // by the service is then used to open the modify page.
            var svr = StockServices.TAppTranAH.append.callLocal(this, headIn);
            if (svr.isFail()) {
                // On failure the message is left in the selection page's buffer, so the selection
                // page shows it after the redirect.
                buffCW.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAH.selectStockCW");
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranAH.modify?tbNo=%s", tbNo));
            }
        }
    }

    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        // 前台工具栏
        UIHeader header = jspPage.getHeader();
        // 侧滑工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url = section.addUrl();
        url.setName(Lang.as("商品库别维护"));
        url.setSite("TFrmStockCW");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectStockCW")) {
            header.setPageTitle(buff.getString("selectTitle"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectStockCW");
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = search.current();

            // Only enabled warehouses are offered for selection.
            headIn.setValue("OnlyEnabled", true);

            var svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, Lang.as("排序"), "It_", 2).setShortName("").setAlign("center");
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> {
                String CWCode = record.getString("CWCode_");
                // CWCode is URL-encoded so that warehouse codes containing reserved characters
                // survive as a query parameter.
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget,
                        Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });
            AbstractField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 10);
            AbstractField col3 = new BooleanField(grid, Lang.as("默认仓别"), "Default_", 4);
            RadioField col4 = new RadioField(grid, Lang.as("负数管控"), "StockState_", 6);
            col4.add(new String[] { Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数") });
            AbstractField col5 = new BooleanField(grid, Lang.as("停用否"), "Disable_", 4);
            AbstractField col6 = new BooleanField(grid, Lang.as("免扫描"), "NotScan_", 4);
            // On phones the columns are grouped into three lines; otherwise the grid uses its
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // The message is shown once and then cleared, so it does not reappear when the page is
            // reloaded.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAH.selectProduct");
        // This reads the buffer of the selector's owner page directly from Redis to get the
        // srcWHCode stored by saveData, which limits products to the source warehouse.
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("srcWHCode"), "TB_", "AH");
    }

}
