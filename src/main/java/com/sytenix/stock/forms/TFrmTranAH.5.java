package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.StockCWListEntity;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    //购物车补货
    @Override
    public void appendBody(JspPageDialog page, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify");
                    TranAHRecord obj = new TranAHRecord(this)) {
                String tbNo = buff.getString("tbNo");

                // 取得现有的数据
                DataSet dsAH = obj.open(tbNo);

                // 数据源与目标对应关系
                String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                // 查找调拨单目标仓库在途天数
                Optional<StockCWListEntity> tarWH = EntityQuery.findOne(this, StockCWListEntity.class, tarWHCode);
                // A missing target warehouse record gives 0 transit days.
                int wayDays = tarWH.map(entity -> entity.getWayDays_()).orElse(0);
                // 逐项加入调拨单明细，已存在的商品累加数量
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();

                    // A part code may carry a quantity after a comma, e.g. "P001,12" adds 12 of
                    // P001 instead of the cart quantity; an unparsable quantity becomes 0.
                    String[] safeStock = partCode.split(",");
                    if (safeStock.length > 1) {
                        // Overrides the cart quantity, so "P001,abc" adds nothing to Num_ for an
                        // existing line and creates a line with Num_ 0 for a new one.
                        num = Utils.strToDoubleDef(safeStock[1], 0);
                    }
                    if (safeStock.length > 0) {
                        partCode = safeStock[0];
                    }

                    // 取得商品资料
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this
                            , DataRow.of("PartCode_", partCode, "CWCode_", srcWHCode, "TB_", TBType.AH.name()));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        // Stops at the first part the service cannot supply; nothing is saved, so
                        // earlier items in the same call are dropped too.
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // Merging by part code keeps one detail line per part; a second cart entry for
                    // the same part only raises Num_.
                    if (dsAH.locate("PartCode_", partCode)) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + num);
                    } else {
                        dsAH.append();
                        // 复制原始资料
                        dsAH.copyRecord(dataSource.current(), sourceFields, targetFields);
                        dsAH.setValue("CorpNo_", getCorpNo());
                        dsAH.setValue("TBNo_", tbNo);
                        // The item number is the record's position, so it depends on the append
                        // order of this dataset.
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Num_", num);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                        dsAH.setValue("Remark_", "");
                        dsAH.setValue("Final_", false);

                        // A zero rate would make the Num1_ division below infinite or NaN, so it
                        // falls back to 1.
                        if (dsAH.getDouble("Rate1_") == 0) {
                            dsAH.setValue("Rate1_", 1);
                        }
                        dsAH.setValue("WayDays_", wayDays);
                    }
                    // Recomputed for both merged and new lines so Num1_ always follows the current
                    // Num_; e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2. A merged line with a stored
                    // Rate1_ of 0 is not reset here.
                    dsAH.setValue("Num1_", dsAH.getDouble("Num_") / dsAH.getDouble("Rate1_"));
                }
                // 保存调拨单
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAH.size());
                // Records the cart count for this document only after the save succeeded.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo, dsAH.size());
            }
        } catch (Exception e) {
            // Any failure, including opening the buffer or record, is reported through the
            // shopping handle rather than thrown.
            sh.addMessage(e.getMessage());
        }
    }

    // 从调出仓别中导入全部商品
    public IPage appendSrc() {
        JspPageDialog page = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = page.getValue(buff, "tbNo");

            // 判断单身是否存在其它数据
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataOut1 = svr1.dataOut();
            // Import is only allowed into an empty detail; any existing line blocks it so source
            // stock is never added twice.
            if (!dataOut1.eof()) {
                buff.setValue("msg", Lang.as("单身存在调拨记录，不允许直接导入调出仓别数据！"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // 找出源仓别的所有料品
            ServiceSign svr2 = StockServices.TAppStockCWT.Search2.callLocal(this,
                    DataRow.of("CWCode_", dataOut1.head().getString("SrcWHCode_"),
                            "MaxRecord_", 1000));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataSrc = svr2.dataOut();
            DataSet dataIn3 = new DataSet();
            DataRow headIn3 = dataIn3.head();
            // The new request reuses the downloaded head so document number and both warehouses
            // come from the saved document.
            headIn3.copyValues(dataOut1.head());

            // Rewinds before fetching so every source row is copied from the start.
            dataSrc.first();
            while (dataSrc.fetch()) {
                dataIn3.append();
                dataIn3.setValue("CorpNo_", this.getCorpNo());
                dataIn3.setValue("TBNo_", headIn3.getString("TBNo_"));
                dataIn3.setValue("It_", dataIn3.recNo());
                dataIn3.setValue("SrcCWCode_", headIn3.getString("SrcWHCode_"));
                dataIn3.setValue("Stock_", dataSrc.getDouble("Stock_"));
                dataIn3.setValue("TarCWCode_", headIn3.getString("TarWHCode_"));
                dataIn3.setValue("Num_", dataSrc.getDouble("Num_"));
                dataIn3.setValue("PartCode_", dataSrc.getString("PartCode_"));
                dataIn3.setValue("Desc_", dataSrc.getString("Desc_"));
                dataIn3.setValue("Spec_", dataSrc.getString("Spec_"));
                dataIn3.setValue("Unit_", dataSrc.getString("Unit_"));
                dataIn3.setValue("Remark_", "");
                dataIn3.setValue("Final_", false);
                dataIn3.post();
            }
            ServiceSign svr3 = StockServices.TAppTranAH.modify.callLocal(this, dataIn3);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", Lang.as("成功导入调出仓别数据！"));
            }
        }
        // Both success and failure end on the modify page; the outcome is passed through the "msg"
        // buffer value.
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    // 选择订单，导入库别调拨单
    public IPage selectODToAH() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("订货单导入"));

        UIFooter footer = page.getFooter();
        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp shelp = new UISheetHelp(toolbar);
        shelp.addLine(Lang.as("请选择订单后再点击【加入单据明细】按钮哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            page.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            // 构建查询表单
            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("TFrmTranAH.selectODToAH");
            //1、定义开始日期及获取日期
            DateField fdDateFrom = new DateField(form, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // Defaults the search to the start of the current month through today.
            form.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            //2、定义结束日期及获取日期
            DateField fdDateTo = new DateField(form, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            form.current().setValue(fdDateTo.getField(), new FastDate());
            //3、订单编号
            new StringField(form, Lang.as("单据编号"), "TBNo_");
            //4、客户名称
            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder(Lang.as("请点击获取客户名称"));
            //5、查询按钮
            new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");
            form.readAll();

            // The order search is limited to the source warehouse stored in the buffer under
            // "srcWHCode".
            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, form.current().setValue("WHCode_", buff.getString("srcWHCode")));
            if (svr.isFail()) {
                // A failed search still renders the page with the message and whatever dataset the
                // service returned.
                page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            CustomField select = new CustomField(grid, Lang.as("选择"), 1);
            select.setShortName("");
            select.createText((records, html) -> {
                // Each checkbox value is "document|item", which appendODToAH splits on the pipe to
                // find the order line.
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />", records.getString("TBNo_"), records.getString("It_")));
            });

            var col1 = new TBLinkField(grid, Lang.as("订货单号 "), "TBNo_");
            col1.setAlign("center");
            col1.setShortName(Lang.as("订购单号 "));
            StringField col2 = new StringField(grid, Lang.as("单序 "), "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            col4.setShortName(Lang.as("可出货量 "));
            new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 2);
            StringField col6 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 3);
            col6.setAlign("center");

            StringField col7 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);

            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OD.name(), TBType.AH.name()));

            // On phones the grid is rebuilt as multi-line cards; the later lines tied to the
            // expander stay collapsed until opened.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                // 第二行以下要移入展开类别中
                var it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, Lang.as("金额 "), "OriAmount_");
                DoubleField col10 = new DoubleField(expender, Lang.as("已出货量 "), "OutNum_");
                DoubleField col11 = new DoubleField(expender, Lang.as("订购数量 "), "OrdNum_");
                DateField col12 = new DateField(expender, Lang.as("计划交期 "), "OutDate_");
                DateField col13 = new DateField(expender, Lang.as("订购日期 "), "TBDate_");
                DoubleField col14 = new DoubleField(expender, Lang.as("可用库存 "), "Stock");
                BooleanField col15 = new BooleanField(expender, Lang.as("赠品 "), "IsFree_");
                DoubleField col16 = new DoubleField(expender, Lang.as("标准价 "), "GoodUP_");

                DoubleField col17 = new DoubleField(expender, Lang.as("折数 "), "Discount_");
                DoubleField col18 = new DoubleField(expender, Lang.as("销售价 "), "OriUP_");
                DoubleField col19 = new DoubleField(expender, Lang.as("赠品数量 "), "OrdSpareNum_");

                grid.addLine().addItem(it, select, col3, expender);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
                grid.addLine().addItem(col17, col18).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6, col11).setTable(true).setExpender(expender);
                grid.addLine().addItem(col12, col19).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return page;
    }

    // 将所选订单明细加入库别调拨单，结果以 JSON 返回
    public void appendODToAH() throws IOException, WorkingException {
        JspPageDialog page = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                String tbNo_OD = page.getValue(buff, "tbNo_OD");

                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                // The browser omits "products" entirely when no box is ticked, so null means
                // nothing was chosen.
                if (products == null) {
                    map.put("msg", Lang.as("请选择要加入单据明细的订单"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 取得现有的数据
                DataSet dsAH = obj.open(buff.getString("tbNo"));

                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");

                // 打开所选订单表
                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", srcWHCode);
                // The date range is sent only when a start date was stored; the end date is taken
                // with it unchecked.
                if (!"".equals(page.getValue(buff, "dateFrom"))) {
                    headIn.setValue("TBDate_From", page.getValue(buff, "dateFrom"));
                    headIn.setValue("TBDate_To", page.getValue(buff, "dateTo"));
                }
                if (!"".equals(tbNo_OD)) {
                    headIn.setValue("TBNo_", tbNo_OD);
                }
                // The orders are searched again with the same filters so each selected line can be
                // matched against current data.
                ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsOD = svr.dataOut();

                for (String item : products) {
                    // Expects "document|item"; an entry without a pipe throws
                    // ArrayIndexOutOfBoundsException.
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];

                    // Unknown lines are collected into the message and skipped, so the rest of the
                    // selection is still added.
                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        // Both parts come from the request, so they are escaped before being
                        // placed in the HTML message.
                        msg.append(String.format("销售订单%s单序%s不存在。<br/>", HtmlUtils.htmlEscape(tbNo),
                                HtmlUtils.htmlEscape(it)));
                        continue;
                    }

                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        // As with the cart path, an order line for a part already on the transfer
                        // only adds its quantity.
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        // Lines from orders take stock from the source warehouse at add time and
                        // get no Rate1_ or Num1_ here.
                        dsAH.copyRecord(dsOD.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_"});
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode));
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    // The current line count is returned even on save failure so the page can
                    // still show it.
                    map.put("num", dsAH.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Any skipped line replaces the success text, though the found lines were saved.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                } else {
                    map.put("msg", Lang.as("添加成功!"));
                }

                // The cart count is written under the order number filter, not the transfer
                // number.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo_OD, dsAH.size());
                map.put("num", dsAH.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }
}
