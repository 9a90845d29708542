package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.stock.services.TranAERecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * 库存盘点单：从购物处理追加商品，查询历史盘点单及其明细，并从历史盘点单复制商品。
 */
@Component
@Scope("prototype")
@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // The target sheet number is read from the buffer that the modify page keeps, not from the
        // request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.modify");
             TranAERecord obj = new TranAERecord(this)) {
            StringBuffer msg = new StringBuffer();
            String tbNo = buff.getString("tbNo");
            String remark = getRequest().getParameter("remark");
            DataSet dataAE = obj.open(tbNo);
            DataRow headAE = dataAE.head();
            String WHCode = headAE.getString("WHCode_");
            for (ShopRecord item : items) {
                // 读取商品信息
                String partCode = item.getPartCode();
                double num = item.getNum();
                DataRow headIn = new DataRow();
                headIn.setValue("TB_", TBType.AE.name());
                headIn.setValue("CWCode_", WHCode);
                headIn.setValue("PartCode_", partCode);
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    // One failed lookup ends the whole call before modify(), so none of the items
                    // processed so far are saved.
                    return;
                }
                DataSet dataSource = svr.dataOut();

                // locate moves the current record to the matching part, so the setValue calls
                // below write that existing row rather than appending a duplicate.
                if (dataAE.locate("PartCode_", partCode)) {
                    // 是否需要修改数量，否则为追加
                    if (Boolean.valueOf(getRequest().getParameter("modifyNum"))) {
                        dataAE.setValue("NewStock_", num);
                        dataAE.setValue("Remark_", remark);
                    } else {
                        dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + num);
                    }
                } else {
                    // copyRecord fills the new row from the service's current record, mapping
                    // Code_ to PartCode_ and Stock_ to CurStock_, so book stock comes from the
                    // product lookup.
                    dataAE.append();
                    dataAE.copyRecord(dataSource.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_", "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "Remark_"});
                    // It_ takes the record number after append, so a new line is numbered by its
                    // position in the dataset.
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0);
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("NewStock_", num);
                    dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
                // Num_ is always recomputed as counted minus book stock, on both the update and
                // append paths, so it stays consistent after NewStock_ changes. Example: CurStock_
                // 10 and NewStock_ 7 give Num_ -3; with OriUP_ 5, OriAmount_ becomes -15.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }

            // 返回错误
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            // msg is never appended to in this method, so this branch always falls through to the
            // success message.
            if (msg.length() > 0) {
                sh.addMessage(msg.toString());
            } else {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            }

            // 处理完毕
            sh.setResult(true);
            sh.setNum(dataAE.size());
            // The shopping record stores the line count of the sheet after the save, not the
            // number of items added.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
        } catch (Exception e) {
            // Any exception, including one thrown by the buffers or TranAERecord on close, is
            // reported as a message instead of propagating; sh then keeps its default result.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 查询历史盘点单
     *
     * @return 历史盘点单查询页面
     */
    public IPage searchHistory() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改库存盘点单"));
        header.setPageTitle(Lang.as("选择历史盘点单添加商品"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可选择历史盘点单添加商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.searchHistory")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 构建搜索块
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults search from the first day of the current month to today, for sheet numbers
            // matching AE*, with at most 500 rows; submitted values from readAll replace these.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("TBNo_", "AE*")
                    .setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.searchHistory").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchHistory_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("盘点单号"), "TBNo_").autofocus(true),
                    "MaxRecord_"));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName(Lang.as("部门代码"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击选择部门名称")));
            search.loadConfig(this);
            // 读取搜索块数据
            search.readAll(getRequest(), "submit");
            // 调用服务读取数据
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 构建数据展示块
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            it.setWidth(1);
            StringField col1 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 2);
            col1.setAlign("center");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("部门名称 "), "DeptName", 2);
            col2.setAlign("center");
            DateField col3 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col3.setWidth(3);
            col3.setShortName("");
            TBLinkField col4 = new TBLinkField(grid, Lang.as("单据编号 "), "TBNo_");
            col4.setAlign("center");
            col4.setShortName(Lang.as("盘点单号 "));
            DoubleField col5 = new DoubleField(grid, Lang.as("单据金额 "), "TOriAmount_", 2);
            UserField col6 = new UserField(grid, Lang.as("更新人员 "), "UpdateUser_", "UpdateName");
            col6.setWidth(3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("更新日期 "), "UpdateDate_", 3);
            col7.setAlign("center");
            UserField col8 = new UserField(grid, Lang.as("建档人员 "), "UpdateUser_", "UpdateName");
            col8.setWidth(3);
            col8.setAlign("center");
            StringField col9 = new StringField(grid, Lang.as("建档日期 "), "UpdateDate_", 3);
            col9.setAlign("center");

            // 操作列
            OperaField opera = new OperaField(grid);
            opera.setWidth(1);
            opera.setValue(Lang.as("明细"));
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAE.searchHistoryDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // 手机端数据展示
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col2, col1, opera);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col4, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 查询历史盘点单明细
     *
     * @return 历史盘点单明细页面
     */
    public IPage searchHistoryDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改库存盘点单"));
        header.addLeftMenu("TFrmTranAE.searchHistory", Lang.as("历史盘点单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.searchHistoryDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty sheet number stops the page with this message instead of calling the detail
            // service.
            DataValidateException.stopRun(Lang.as("历史盘点单号未找到，请确认是否存在！"), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("历史盘点单【%s】明细"), tbNo));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("历史盘点单【%s】明细。"), tbNo));

            // 调用服务读取数据
            ServiceSign svr = StockServices.TAppTranAE.Download_AEDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 构建数据展示块
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("单序"), "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("账面库存 "), "CurStock_", 2);
            DoubleField col3 = new DoubleField(grid, Lang.as("实际库存 "), "NewStock_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("盈亏数量 "), "Num_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("成本单价 "), "OriUP_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("成本金额 "), "OriAmount_", 2);
            StringField col7 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_", 6);
            StringField col9 = new StringField(grid.getExpender(), Lang.as("单据编号 "), "PartCode_");

            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AE.name());
            params.put("toTB", TBType.AE.name());
            params.put("tbNo", tbNo);
            // The object literal is built by hand so that every key and value goes through
            // toScriptLiteral; HashMap order is unspecified, but key order does not matter to the
            // resulting object.
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A length above 1 means at least one pair follows the opening brace, so a comma
                // is needed before the next pair.
                if (json.length() > 1) {
                    json.append(",");
                }
                json.append(toScriptLiteral(entry.getKey())).append(":").append(toScriptLiteral(entry.getValue()));
            }
            json.append("}");
            // The button passes source type, target type and sheet number to the client script,
            // which copies this historical sheet's lines.
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

            // 手机端数据展示
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    private static String toScriptLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        if (value != null) {
            for (char c : value.toCharArray()) {
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                        || c == '.') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
        }
        return sb.append("'").toString();
    }

    /**
     * 复制历史单据的商品至当前盘点单，结果以 JSON 写入响应
     * @return 总是 null
     * @throws IOException
     */
    public String copyHistory() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.searchHistory");
             TranAERecord obj = new TranAERecord(this);
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAE.modify")) {
            Map<String, Object> map = new HashMap<>();
            String tbNoCopy = getRequest().getParameter("tbNo");

            // The target is the sheet open in the modify buffer; without one, a message is
            // returned and nothing is loaded.
            String tbNoAE = buffModify.getString("tbNo");
            if (tbNoAE == null || tbNoAE.trim().isEmpty()) {
                map.put("msg", Lang.as("要添加的盘点单不存在，请您确认！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            DataSet dataAE = obj.open(tbNoAE);
            DataRow headAE = dataAE.head();
            String deptCode = headAE.getString("DeptCode_");
            String CWCode = headAE.getString("WHCode_");

            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CWCode_", CWCode);
            headIn.setValue("TBNo_", tbNoCopy);
            // Department and warehouse come from the target sheet's head, so the service is called
            // with the current sheet's context along with the historical sheet number.
            ServiceSign svr = StockServices.TAppTranAE.CopyFromHistoryAE.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            DataSet dataHistory = svr.dataOut();
            StringBuilder strBuff = new StringBuilder();
            while (dataHistory.fetch()) {
                // A part already on the sheet is skipped and named in the reply; existing counts
                // are never overwritten by the history copy.
                if (dataAE.locate("PartCode_", dataHistory.getString("Code_"))) {
                    String desc = dataAE.getString("Desc_");
                    String spec = dataAE.getString("Spec_");
                    // The spec is joined with a full-width comma only when non-blank, so a blank
                    // spec adds no trailing separator.
                    if (!spec.trim().isEmpty()) {
                        desc += "，" + spec;
                    }

                    strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加") + "<br>", desc));
                } else {
                    dataAE.append();
                    // Unlike appendBody, NewStock_ is copied from the historical sheet, so Num_
                    // below reflects the old count against the copied book stock.
                    dataAE.copyRecord(dataHistory.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "NewStock_", "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "NewStock_", "Remark_"});
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0);
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                    // Remark_ is copied above and then cleared here, so copied lines always start
                    // with an empty remark.
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
            }

            // 返回错误
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            // 响应成功
            if (strBuff.length() > 0) {
                map.put("msg", strBuff.toString());
            } else {
                map.put("msg", Lang.as("添加成功！"));
            }
            // The shopping count and the returned num are the total lines after the save,
            // including lines that were already present.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNoAE, dataAE.size());
            map.put("num", dataAE.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
        return null;
    }
}
