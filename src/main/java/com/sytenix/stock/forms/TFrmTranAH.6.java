package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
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
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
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
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * 库别调拨单形式文件。
 *
 * 可依据销售单、零售单导入单身明细，并可重取账面库存。
 */
@Component
@Scope("prototype")
@Webform(module = "TStock", group = MenuGroupEnum.日常操作, name = "库别调拨单")
@Permission("stock.tran.ah")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    /**
     * 选择销售单明细，允许多选后加入库别调拨单明细。
     */
    public IPage selectBCToAH() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TStock", Lang.as("库存管理"));
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("销售单导入"));

        UIFooter footer = page.getFooter();
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("请选择销售单后再点击【加入单据明细】按钮哦"));

        // The buffer is shared with the modify page under the key "TFrmTranAH.modify". Search
        // criteria typed here persist there, and appendBCToAH reads them back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
            page.addScriptCode(t -> {
                t.print("clearNearHidden();" + "trCheck();");
            });

            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("TFrmTranAH.selectBCToAH");
            DateField beginDate = new DateField(form, Lang.as("起始日期"), "TBDate_From");
            beginDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            beginDate.setRequired(true);
            beginDate.setPlaceholder("yyyy-MM-dd");
            // 默认本月1日
            form.current().setValue(beginDate.getField(), new FastDate().toMonthBof());

            DateField endDate = new DateField(form, Lang.as("截止日期"), "TBDate_To");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            endDate.setRequired(true);
            endDate.setPlaceholder("yyyy-MM-dd");
            // 默认本日
            form.current().setValue(endDate.getField(), new FastDate());

            StringField fdNo = new StringField(form, Lang.as("单据编号"), "TBNo_");

            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder(Lang.as("请点击获取客户名称"));

            ButtonField btn = new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");

            form.readAll();

            // 组织查询条件调用查询栏位信息
            ServiceSign sign = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, form.current());
            if (sign.isFail()) {
                page.setMessage(sign.message());
            }

            // 填充查询结果
            DataSet dataOut = sign.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            CustomField fieldId = new CustomField(grid, Lang.as("选择"), 1);
            fieldId.setShortName("");
            fieldId.createText((row, html) -> {
                // 复选框的名字相同为一组，便于jquery产生全选效果
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                        row.getString("TBNo_"), row.getString("It_")));
            });

            TBLinkField col_1 = new TBLinkField(grid, Lang.as("销售单号 "), "TBNo_");
            col_1.setAlign("center");
            col_1.setShortName(Lang.as("销售单号 "));

            StringField col_2 = new StringField(grid, Lang.as("单序 "), "It_", 1);
            col_2.setAlign("center");

            DescSpecField col_3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col_3.setWidth(8);
            col_3.setShortName("");

            DoubleField col_4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            col_4.setShortName(Lang.as("可出货量 "));

            DoubleField col_4_1 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 2);

            StringField col_10 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 3);
            col_10.setAlign("center");

            StringField col_11 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col_11.setAlign("center");

            StringField col_12 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);

            // 添加“加入单据明细”按钮
            footer.setCheckAllTargetId("chkPartCode");
            // getParams collects the checked chkPartCode values. The BC and AH types tell
            // shop_addTBNo which source and target document kinds are involved.
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BC.name(), TBType.AH.name()));

            // 手机端添加可展开的栏位并重新排列
            if (this.getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col_5 = new DoubleField(expender, Lang.as("金额 "), "OriAmount_");
                DateField col_7 = new DateField(expender, Lang.as("单据日期 "), "TBDate_");
                DoubleField col_8 = new DoubleField(expender, Lang.as("标准价 "), "GoodUP_");
                DoubleField col_9 = new DoubleField(expender, Lang.as("折数 "), "Discount_");
                DoubleField col_10_2 = new DoubleField(expender, Lang.as("销售价 "), "OriUP_");
                DoubleField col_14 = new DoubleField(expender, Lang.as("赠品数量 "), "SpareNum_");

                // 整合成同一行
                grid.addLine().addItem(it, fieldId, col_3, expender);
                grid.addLine().addItem(col_1, col_2).setTable(true);
                grid.addLine().addItem(col_8, col_9).setTable(true);
                grid.addLine().addItem(col_10_2, col_5).setTable(true);
                grid.addLine().addItem(col_11, col_4).setTable(true);
                grid.addLine().addItem(col_10, col_12).setTable(true).setExpender(expender);
                grid.addLine().addItem(col_7, col_14).setTable(true).setExpender(expender);
            }
        }

        return page;
    }

    /**
     * 将选中的销售单明细加入库别调拨单。
     * 
     * 通过：{@link TFrmTranAH#selectBCToAH()}选择销售单多张进入；
     * 
     * 程序逻辑：
     * 1，若单身可以查到销售单对应商品，数量累加；
     * 2，若单身查不到销售单内商品则附加到新的行；
     * 
     * 从缓存读取：单据编号 tbNo_BC、起始日期 TBDate_From、截止日期 TBDate_To
     * 
     * 返回json信息，num则更新右上角shop num信息：
     * { "num": len, "msg": info }
     * 
     */
    public void appendBCToAH() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 回写给前端的结果
        Map<String, Object> json = new HashMap<>();
        // 打开库别调拨单
        try (TranAHRecord obj = new TranAHRecord(this)) {
            // 读取额外信息
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
                // 借用此缓存，继承searchBCInfo的查询条件
                String tbNo_BC = jspPage.getValue(buff, "tbNo_BC");
                // 从request获取选中的明细，所有情况都需要回写错误或者成功信息
                String[] products = this.getRequest().getParameterValues("products");

                StringBuilder sb = new StringBuilder();
                // getParameterValues returns null when no checkbox was sent, and the loop below
                // would then fail. The client always gets a JSON message back, even on early exit.
                if (products == null) {
                    json.put("msg", Lang.as("请选择要加入单据明细的订单"));
                    this.getResponse().getWriter().print(JsonTool.toJson(json));
                    return;
                }
                // 先载入库别调拨单
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");

                DataRow headIn = new DataRow();
                // The criteria last stored by selectBCToAH are reused, so the rows located here
                // match what the user saw. Without stored dates the search falls back to the first
                // day of this month through today, like the page default.
                if (!"".equals(jspPage.getValue(buff, "TBDate_From"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "TBDate_From"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "TBDate_To"));
                } else {
                    headIn.setValue("TBDate_From", new FastDate().toMonthBof());
                    headIn.setValue("TBDate_To", new FastDate());
                }
                if (!"".equals(tbNo_BC)) {
                    headIn.setValue("TBNo_", tbNo_BC);
                }

                // 查询栏位 ：每次加入都会触发查询。
                ServiceSign sign = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, headIn);
                if (sign.isFail()) {
                    json.put("msg", sign.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(json));
                    return;
                }
                DataSet dsBC = sign.dataOut();

                // 将选中的商品加入到调拨明细

                for (String product : products) {
                    // Each checkbox value is "TBNo_|It_", so index 0 is the source order number
                    // and index 1 is its line. A value with no "|" throws
                    // ArrayIndexOutOfBoundsException here and aborts the whole request before
                    // anything is saved.
                    String tbNo = product.split("\\|")[0];// 单号
                    String it = product.split("\\|")[1];// 项次
                    // 开始查询
                    if (dsBC.locate("TBNo_;It_", tbNo, it)) {// 确定有
                        // 注意：先定位dsAH，目的是为了保证单身商品的唯一
                        if (dsAH.locate("PartCode_", dsBC.getString("PartCode_"))) {
                            // 已找到则累加数量
                            dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsBC.getDouble("Num_"));
                        } else {
                            // 未找到则添加一行记录
                            dsAH.append();
                            // 复制字段
                            dsAH.copyRecord(dsBC.current(), new String[]{
                                    "PartCode_",
                                    "Desc_",
                                    "Spec_",
                                    "Unit_",
                                    "Num_",
                                    "Remark_",
                            });
                            // 补充字段
                            dsAH.setValue("It_", dsAH.recNo());
                            // Book stock is read from the source warehouse in the header at the
                            // moment of adding, not from the sales line.
                            dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode));
                            dsAH.setValue("Final_", false);
                            // Source and target warehouses always come from the document header,
                            // so every added line moves stock between the same pair of warehouses.
                            dsAH.setValue("SrcCWCode_", srcWHCode);
                            dsAH.setValue("TarCWCode_", tarWHCode);
                        }// end if 判断是否能查到相同商品
                    } else {
                        // 来源单号在查询结果之外
                        sb.append(String.format("销售单%s单序%s不存在。<br/>", tbNo, it));
                    }//end if 判断是否能定位到确定的行
                }//end for 遍历所有选中的行

                // 保存本次更变
                if (obj.modify() == false) {
                    json.put("msg", obj.getMessage());
                    json.put("num", dsAH.size());
                    this.getResponse().getWriter().print(JsonTool.toJson(json));
                    return;
                }
                // 处理结果成功
                if (!"".equals(sb.toString())) {
                    json.put("msg", sb.toString());
                } else {
                    json.put("msg", Lang.as("添加成功!"));
                }
                // 添加购物袋编号
                ShoppingImpl sdi = Application.getBean(this, ShoppingImpl.class);
                // The shopping bag entry is keyed by the sales number filter tbNo_BC, which may be
                // empty when no number was searched. Its count is the total number of transfer
                // lines, not the number added now.
                sdi.write(TBType.AH, tbNo_BC, dsAH.size());
                // 返回购物袋内数量
                json.put("num", dsAH.size());
                // 直接返回后台菜单栏，达到自动刷新目的
                IMenuBar menu = Application.getBean(this, IMenuBar.class);
                // The rebuilt menu bar goes back in the JSON so the page can refresh its header
                // count without a reload.
                json.put("menu", menu.buildMenusBar(this));
                // 写出
                this.getResponse().getWriter().print(JsonTool.toJson(json));
            }// 销毁buff
        }// 销毁obj
    }

    /**
     * 选择零售单明细，按调出仓别查询，允许多选后加入库别调拨单明细。
     */
    public IPage selectBEToAH() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改库别调拨单"));
        header.setPageTitle(Lang.as("零售单导入"));

        UIFooter footer = page.getFooter();
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("请选择订单后再点击【加入单据明细】按钮哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
            page.addScriptCode(t -> {
                t.print("clearNearHidden();" + "trCheck();");
            });

            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("TFrmTranAH.selectBEToAH");

            DateField beginDate = new DateField(form, Lang.as("起始日期"), "TBDate_From");
            beginDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            beginDate.setRequired(true);
            beginDate.setPlaceholder("yyyy-MM-dd");
            // 默认本月1日
            form.current().setValue(beginDate.getField(), new FastDate().toMonthBof());

            DateField endDate = new DateField(form, Lang.as("截止日期"), "TBDate_To");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            endDate.setRequired(true);
            endDate.setPlaceholder("yyyy-MM-dd");
            // 默认本日
            form.current().setValue(endDate.getField(), new FastDate());

            StringField fdNo = new StringField(form, Lang.as("单据编号"), "TBNo_");

            CodeNameField fdCusName = new CodeNameField(form, Lang.as("客户名称"), "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder(Lang.as("请点击获取客户名称"));

            ButtonField btn = new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");

            form.readAll();

            // Retail lines are limited to the transfer's source warehouse, read from the buffer
            // key srcWHCode that the modify page is expected to have written.
            ServiceSign sign = TradeServices.TAppTranBE.SearchBEInfo
                    .callLocal(this, form.current().setValue("WHCode_", buff.getString("srcWHCode")));
            if (sign.isFail()) {
                page.setMessage(sign.message());
                return page;
            }

            // 填充查询结果
            DataSet dataOut = sign.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            CustomField fieldId = new CustomField(grid, Lang.as("选择"), 1);
            fieldId.setShortName("");
            fieldId.createText((row, html) -> {
                // 复选框的名字相同为一组，便于jquery产生全选效果
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                        row.getString("TBNo_"), row.getString("It_")));
            });

            StringField col_1 = new StringField(grid, Lang.as("订货单号 "), "TBNo_", 3);
            col_1.setAlign("center");
            col_1.setShortName(Lang.as("订购单号 "));

            StringField col_2 = new StringField(grid, Lang.as("单序 "), "It_", 1);
            col_2.setAlign("center");

            DescSpecField col_3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col_3.setWidth(8);
            col_3.setShortName("");

            DoubleField col_4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            col_4.setShortName(Lang.as("可出货量 "));
            DoubleField col_4_1 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 2);
            StringField col_10 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 3);
            col_10.setAlign("center");

            StringField col_11 = new StringField(grid, Lang.as("单位 "), "Unit_", 1);
            col_11.setAlign("center");

            StringField col_12 = new StringField(grid, Lang.as("备注 "), "Remark_", 6);

            // 添加“加入单据明细”按钮
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BE.name(), TBType.AH.name()));

            // 手机端添加可展开的栏位并重新排列
            if (this.getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);

                // 隐藏字段的显示
                DoubleField col_5 = new DoubleField(expender, Lang.as("金额 "), "OriAmount_");
                DoubleField col_6 = new DoubleField(expender, Lang.as("已出货量 "), "OutNum_");
                DateField col_7 = new DateField(expender, Lang.as("订购日期 "), "TBDate_");
                DoubleField col_8 = new DoubleField(expender, Lang.as("可用库存 "), "Stock");
                BooleanField col_9 = new BooleanField(expender, Lang.as("赠品 "), "IsFree_");
                DoubleField col_10_1 = new DoubleField(expender, Lang.as("标准价 "), "GoodUP_");
                DoubleField col_11_1 = new DoubleField(expender, Lang.as("折数 "), "Discount_");
                DoubleField col_12_1 = new DoubleField(expender, Lang.as("销售价 "), "OriUP_");

                // 整合成同一行
                grid.addLine().addItem(it, fieldId, col_3, expender);
                grid.addLine().addItem(col_1, col_2).setTable(true);
                grid.addLine().addItem(col_7, col_8).setTable(true);
                grid.addLine().addItem(col_9, col_10_1).setTable(true);
                grid.addLine().addItem(col_11_1, col_12_1).setTable(true);
                grid.addLine().addItem(col_5, col_11).setTable(true);
                grid.addLine().addItem(col_6, col_4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col_10).setTable(true).setExpender(expender);
                grid.addLine().addItem(col_12).setTable(true).setExpender(expender);
            }
        }
        return page;
    }

    /**
     * 库别调拨：
     * 重取单身账面库存数，以调出仓别的库存为准。
     */
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 打开库别调拨单
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // 防止错误情况，缓存没有正常写入
                if ("".equals(tbNo)) {
                    buff.setValue("msg", Lang.as("缓存出错，找不到要修改的库别调拨单！"));
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                // 先载入单据内容：
                DataSet dsAH = obj.open(tbNo);

                // 组织查询最新库存的条件
                DataSet dataIn = new DataSet();
                // One query row per detail line, keyed by item and the line's own source warehouse
                // SrcCWCode_, not the header's.
                while (dsAH.fetch()) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dsAH.getString("PartCode_"));
                    dataIn.setValue("CWCode_", dsAH.getString("SrcCWCode_"));
                }
                // 获取到最新库存
                ServiceSign sign = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
                if (sign.isFail()) {
                    buff.setValue("msg", sign.message());
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                DataSet dataOut = sign.dataOut();

                // 表头单号 dataIn2 严格根据定义
                DataSet dataIn2 = new DataSet();
                dataIn2.head().setValue("TBNo_", tbNo);
                while (dataOut.fetch()) {
                    dataIn2.append();
                    dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                    dataIn2.setValue("Stock_", dataOut.getDouble("CurStock_"));
                }
                // Stock is written through the service, not through obj, so the data set loaded
                // into obj is left unchanged and never saved.
                sign = StockServices.TAppTranAH.updateAHBStock.callLocal(this, dataIn2);
                if (sign.isFail()) {
                    buff.setValue("msg", sign.message());
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                buff.setValue("msg", Lang.as("重取账面库存已完成！"));

            } // 销毁buff
        } // 销毁obj
        // Every path ends on the modify page, and the result text travels through the buffer's msg
        // value.
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

}
