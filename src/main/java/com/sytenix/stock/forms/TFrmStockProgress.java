/*
 * Builds three web pages for one stocking order: a per-item summary with a totals row, the
 * shipment lines behind one item, and the serial numbers scanned for one item. All three open the
 * same per-user MemoryBuffer named "TFrmStockProgress", so an order number that reaches this
 * buffer on the summary page is visible to the other two. Links in the summary grid carry partCode
 * to the detail and serial-number pages. Each page calls one local service, stops with its message
 * on failure, and otherwise renders a DataGrid. On phones, each grid regroups its columns into
 * stacked lines.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes Spring hand out a fresh form for each lookup, so per-request state is
 * never shared between users.
 */
@Webform(module = "TStock", name = "商品汇总", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmStockProgress extends CustomForm {
    /**
     * Summary page: reads sbNo, loads the order head, adds links to packing and barcode printing,
     * then loads the per-item rows and appends a computed totals row before building the grid.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 标头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        header.setPageTitle(Lang.as("商品汇总及扫描"));

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 单头信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品汇总及扫描"));
        section1.addLine(Lang.as("点击备货数量可查看该商品已扫描的序列号"));

        // Try-with-resources closes the buffer on every return path, including the early error
        // returns below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockProgress")) {
            String sbNo = jspPage.getValue(buff, "sbNo");
            // An empty order number stops the page here, before any service is called, and only
            // the help lines are shown.
            if (Utils.isEmpty(sbNo)) {
                jspPage.setMessage(Lang.as("备货单号不允许为空"));
                return jspPage;
            }

            // 查询单头
            ServiceSign svrSearch = StockServices.TAppTranSN.FrmTranSN_search.callLocal(this,
                    DataRow.of("TBNo_", sbNo));
            // A failed head lookup ends the page with the service message, so nothing below runs
            // with missing head data.
            if (svrSearch.isFail()) {
                jspPage.setMessage(svrSearch.message());
                return jspPage;
            }

            DataSet searchOut = svrSearch.dataOut();
            section1.addLine(Lang.as("备货单号：%s"), sbNo);

            // 单据日期
            FastDate tbDate = searchOut.getFastDate("TBDate_");
            section1.addLine(Lang.as("单据日期：%s"), tbDate);

            String cusCode = searchOut.getString("CusCode_");
            // The customer code is written into the shared buffer under "cusCode"; this page
            // itself does not read it back.
            buff.setValue("cusCode", cusCode);
            // 客户简称
            String cusName = searchOut.getString("CusName_");
            section1.addLine(Lang.as("出货客户：%s"), cusName);

            // 按钮栏位
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 按钮-扫码
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("扫描及装箱"));
            url1.setSite("TFrmPacking");
            url1.putParam("sbNo", sbNo);
            // The same scan status goes both to the packing link and to the print plugin, so the
            // two actions see one value.
            String scanStatus = searchOut.getString("ScanStatus_");
            url1.putParam("scanStatus", scanStatus);

            // 条码打印
            Plugins.attachPrint(this, section2, sbNo, null, scanStatus, "execute");

            // 备货单商品
            ServiceSign svrModify = StockServices.TAppTranSN.ModifyByBC_dg1.callLocal(this,
                    DataRow.of("SBNo_", sbNo));
            if (svrModify.isFail()) {
                jspPage.setMessage(svrModify.message());
                return jspPage;
            }
            DataSet modifyOut = svrModify.dataOut();

            // 合计行
            SumRecord sum = new SumRecord(modifyOut);
            // Only these three quantity columns are summed; other columns of the appended row stay
            // unset.
            sum.addField("BCNum_", "SNNum_", "NotNum_");
            sum.run();
            // The totals row is appended last, so it is the record whose recNo equals the dataset
            // size. With 3 items it becomes record 4 of 4, and the lambdas below use this test to
            // tell it apart from item rows.
            modifyOut.append();
            modifyOut.setValue("BCNum_", sum.getDouble("BCNum_"));
            modifyOut.setValue("SNNum_", sum.getDouble("SNNum_"));
            modifyOut.setValue("NotNum_", sum.getDouble("NotNum_"));

            // 表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), modifyOut);
            // 行号栏
            AbstractField it = new StringField(grid, Lang.as("序"), "_it_", 2).setShortName("");
            it.createText((record, html) -> {
                // Item rows print their record number; only the last row prints the totals label.
                // Example: with 3 items plus the totals row, rows 1 to 3 show 1, 2, 3 and row 4
                // shows the label.
                if (record.dataSet().recNo() != record.dataSet().size()) {
                    html.print(record.dataSet().recNo() + "");
                } else {
                    html.print(Lang.as("合计："));
                }
            }).setAlign("center");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("出货数量"), "BCNum_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("备货数量"), "SNNum_", 4);
            col3.createUrl((record, url) -> {
                // The quantity becomes a link only for item rows with a positive scanned count.
                // Zero-scan rows and the totals row stay plain text, because there is no serial
                // number to list.
                if (record.getDouble("SNNum_") > 0 && record.dataSet().recNo() != record.dataSet().size()) {
                    url.setSite("TFrmStockProgress.serialNumberList");
                    url.putParam("partCode", record.getString("PartCode_"));
                }
            });

            DoubleField col4 = new DoubleField(grid, Lang.as("未扫数量"), "NotNum_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                // The operation field is one object shared by all rows, so its caption is set
                // again for each record. Clearing it on the totals row keeps that row from showing
                // a caption left over from the previous row.
                if (record.dataSet().recNo() != record.dataSet().size()) {
                    url.setSite("TFrmStockProgress.details");
                    url.putParam("partCode", record.getString("PartCode_"));
                    opera.setValue(Lang.as("内容"));
                } else {
                    opera.setValue("");
                }
            });

            // Phone layout: name and action on one line, then quantities in two small tables;
            // other clients use the default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    // 商品汇总详情
    public IPage details() {
        // Detail page for one item of the order: lists the sales document lines, with number,
        // quantity and unit, that make up the summarised quantity.
        UICustomPage jspPage = new UICustomPage(this);
        // 标头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        header.addLeftMenu("TFrmStockProgress", Lang.as("商品汇总"));
        header.setPageTitle(Lang.as("商品汇总详情"));

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 单头信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品汇总详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockProgress")) {
            String sbNo = jspPage.getValue(buff, "sbNo");
            // partCode normally arrives from the link built on the summary grid; sbNo is looked up
            // through the same buffer.
            String partCode = jspPage.getValue(buff, "partCode");

            DataRow headIn = new DataRow();
            headIn.setValue("SBNo_", sbNo);
            headIn.setValue("PartCode_", partCode);

            // Both keys go to the service together, so the result is limited to one item within
            // one order.
            ServiceSign svrDetail = StockServices.TAppTranSN.ModifyByBC_dg2.callLocal(this, headIn);
            if (svrDetail.isFail()) {
                jspPage.setMessage(svrDetail.message());
                return jspPage;
            }

            DataSet detailOut = svrDetail.dataOut();

            // The grid sits inside a form whose action points back to this same page.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.setAction("TFrmStockProgress.details");

            DataGrid grid = jspPage.createGrid(acform, detailOut);

            // 列
            StringField col1 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col1.setAlign("center");
            StringField col2 = new StringField(grid, Lang.as("销售单号"), "BCNo_", 6);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("出货数量"), "Num_", 2);
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            if (getClient().isPhone()) {
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            // A message left in the buffer is shown once and then blanked, so it does not appear
            // again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 商品序列号列表
    public IPage serialNumberList() {
        // Serial-number page: shows the item's name and spec read-only above a list of its scanned
        // serial numbers.
        UICustomPage jspPage = new UICustomPage(this);
        // 标头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        header.addLeftMenu("TFrmStockProgress", Lang.as("商品汇总"));
        header.setPageTitle(Lang.as("商品序列号"));

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 单头信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品序列号"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockProgress")) {
            // sbNo is read directly from the buffer here, so the page relies on an earlier page
            // having stored it there.
            String sbNo = buff.getString("sbNo");
            String partCode = jspPage.getValue(buff, "partCode");

            DataRow headIn = new DataRow();
            headIn.setValue("SBNo_", sbNo);
            headIn.setValue("PartCode_", partCode);

            // Serial numbers come from a different service group than the other two pages, keyed
            // by the same order and part pair.
            ServiceSign svr = CustomServices.TApp171005Barcode.getSerialNumberList.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 单头显示
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 品名
            StringField col0 = new StringField(search, Lang.as("品名"), "Desc_");
            col0.setReadonly(true);
            StringField col1 = new StringField(search, Lang.as("规格"), "Spec_");
            col1.setReadonly(true);
            // The read-only name and spec fields take their values from the result's head record,
            // not from its rows.
            search.setRecord(dataOut.head());
            search.getButtons();
            search.readAll();

            // An empty result sets a notice but still builds the empty grid and the header fields.
            if (dataOut.size() == 0) {
                jspPage.setMessage(Lang.as("没有找到商品序列号！"));
            }

            // 表标头
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 行号栏
            boolean isPhone = getClient().isPhone();
            ItField it = new ItField(grid);
            // 列
            AbstractField col = new StringField(grid, Lang.as("序列号"), "SerialNumber_", 6);
            if (isPhone) {
                grid.addLine().addItem(it, col);
            }
            // The grid is also registered on the page under the name "grid".
            jspPage.add("grid", grid);

            return jspPage;
        }
    }

    /**
     * Passes every function id unchanged to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
