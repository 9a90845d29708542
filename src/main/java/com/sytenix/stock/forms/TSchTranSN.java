/*
 * Builds a search page for packing records. A filter form keeps its values in a per-user memory
 * buffer, and its row is passed to a local stock service. The returned dataset fills a grid in
 * which each record links to its edit page. Warehouse choices for the filter come from a second
 * service call. An export link carries the first call's id and export key, so exportList can queue
 * an Excel job for the same query. A one-time message stored in the buffer is shown and then
 * cleared.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "扫描装箱查询", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TSchTranSN extends CustomForm {

    /**
     * The buffer is opened with try-with-resources, so it is closed on every exit from the block,
     * including the early return on a failed search and any exception thrown by getAllCW.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("扫描装箱查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("扫描装箱查询"));
        section.addLine(Lang.as("销售单号，收货地址，物流信息等请点击展开显示"));

        // 缓冲对象，memoryBuffer
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchTranSN")) {
            // 脚本函数
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // dataIn is seeded with the number prefix SN* and with the first and last day of the
            // current month. These seeds are set before loadConfig and readAll fill the row from
            // the request.
            DataRow dataIn = new DataRow();
            search.action("TSchTranSN").buffer(buff).dataRow(dataIn)
                    .strict(false) // 关闭必填字段
            ;

            // std is the display mode given to the customer, warehouse and status blocks. Phones
            // use the hidden-by-default mode and other clients the selectable mode, and each case
            // also picks its own template id.
            int std = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 模板类型
            if (!isPhone()) {
                std = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault def = search.defaultStyle();

            // 默认显示
            dataIn.setValue("TBNo_", "SN*") //
                    .setValue("TBDate_From", new Datetime().toMonthBof().getDate()) //
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    def.getString(Lang.as("备货单号"), "TBNo_").autofocus(true))); // 备货单号
            search.addBlock(
                    def.getDateRange(Lang.as("单号起始"), "TBDate_From", "TBDate_To") //
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}") //
            );// 单号日期
            search.addBlock(def.getString(Lang.as("销售单号"), "BCNo_")); // 销售单号
            search.addBlock(def.getCodeName(Lang.as("客户简称"), "CusCode_",
                    new String[]{DialogConfig.showCusDialog()}) //
                    .placeholder(Lang.as("请点击获取客户")) //
            ).display(std); // 出货客户
            search.addBlock(def.getString(Lang.as("管理编号"), "ManageNo_"));// 管理编号
            // Each option's key and label are both the warehouse code. The empty key is added
            // first and stands for all warehouses, and the LinkedHashMap keeps that order. A
            // duplicate code from the service overwrites its earlier entry instead of adding a
            // second one.
            LinkedHashMap<String, String> map = new LinkedHashMap<>(); // 发货仓库
            map.put("", Lang.as("所有仓别"));
            for (var item : getAllCW()) {
                map.put(item, item);
            }
            search.addBlock(def.getString(Lang.as("发货仓别"), "WHCode_").toMap(map)).display(std);
            // 状态
            LinkedHashMap<String, String> list = new LinkedHashMap<>();
            // Keys 0 to 4 follow the same order as the five labels given to the status column col5
            // below. Keep both lists aligned when a state is added or renamed.
            list.put("", Lang.as("所有状态"));
            list.put("0", Lang.as("不需备货"));
            list.put("1", Lang.as("待备货"));
            list.put("2", Lang.as("备货中"));
            list.put("3", Lang.as("备货完成"));
            list.put("4", Lang.as("备货结案"));
            search.addBlock(def.getString(Lang.as("备货状态"), "ScanStatus_") //
                    .toMap(list) //
            ).display(std);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // search.dataRow() holds the filters after readAll. On failure the page shows only the
            // service message, with no grid and no export link.
            ServiceSign callLocal = StockServices.TAppTranSN.SchTranSN_search.callLocal(this, search.dataRow());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("装箱单号"), "TBNo_", 6);
            // Each row links to the modify page of the edit form, passing that row's own TBNo_ as
            // sbNo.
            col1.createUrl((record, url) -> {
                // 点击链接
                url.setSite("TFrmTranSN.modify");
                url.putParam("sbNo", record.getString("TBNo_"));
            });
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("备货日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
            // Columns built on grid.getExpender() are placed in the expandable detail area, which
            // is where the help text sends users for sales number, address and logistics.
            StringField col4 = new StringField(grid.getExpender(), Lang.as("销售单号"), "BCNo_", 6);
            RadioField col5 = new RadioField(grid, Lang.as("备货状态"), "ScanStatus_", 4);
            col5.add( //
                    Lang.as("不需备货") //
                    , Lang.as("待备货") //
                    , Lang.as("备货中") //
                    , Lang.as("备货完成") //
                    , Lang.as("备货结案") //
            );

            StringField col6 = new StringField(grid, Lang.as("收货人"), "SendUser_", 12);
            StringField col7 = new StringField(grid.getExpender(), Lang.as("收货地址"), "SendAddress_", 12);
            StringField col8 = new StringField(grid, Lang.as("手机号码"), "SendMobile_", 6);
            StringField col9 = new StringField(grid.getExpender(), Lang.as("物流公司"), "Logistics_", 6);
            StringField col10 = new StringField(grid.getExpender(), Lang.as("物流单号"), "FastMail_", 6);
            DoubleField col11 = new DoubleField(grid, Lang.as("总件数"), "TNum_", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("总金额"), "TAmount_", 4);
            DoubleField col13 = new DoubleField(grid, Lang.as("总重量"), "TWight_", 4);
            StringField col14 = new StringField(grid.getExpender(), Lang.as("备货开始时间"), "ScanBeginDate_", 6);
            StringField col15 = new StringField(grid.getExpender(), Lang.as("备货结束时间"), "ScanEndDate_", 6);
            StringField col19 = new StringField(grid.getExpender(), Lang.as("各仓库出货件数"), "SendCWCode_", 6);
            StringField col16 = new StringField(grid.getExpender(), Lang.as("管理编号"), "ManageNo_", 6);
            StringField col17 = new StringField(grid.getExpender(), Lang.as("备注"), "Remark_", 6);
            StringField col18 = new StringField(grid.getExpender(), Lang.as("清单列表"), "IsListRmark_", 6);
            ExpendField expender = new ExpendField(grid);
            // Phones get an explicit layout. The first line holds the row marker, the number link
            // and the expand toggle. Each later line holds one field, except one line that pairs
            // count with amount. Lines marked with setExpender show only when expanded. The
            // no-data notice is added only here, and for other clients no lines are added in this
            // method.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col10).setTable(true).setExpender(expender);
                grid.addLine().addItem(col11, col12).setTable(true).setExpender(expender);
                grid.addLine().addItem(col13).setTable(true).setExpender(expender);
                grid.addLine().addItem(col14).setTable(true).setExpender(expender);
                grid.addLine().addItem(col15).setTable(true).setExpender(expender);
                grid.addLine().addItem(col19).setTable(true).setExpender(expender);
                grid.addLine().addItem(col16).setTable(true).setExpender(expender);
                grid.addLine().addItem(col17).setTable(true).setExpender(expender);
                grid.addLine().addItem(col18).setTable(true).setExpender(expender);
            }

            // The link carries this query's service id and export key, so the export can refer to
            // the query just run.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出出货扫描装箱清单")).setSite("TSchTranSN.exportList");
            url.putParam("service", callLocal.id());
            url.putParam("exportKey", callLocal.getExportKey());

            // 显示提示文本
            final String name = "msg";
            // The message is cleared in the buffer right after it is shown, so a stored message
            // appears only once.
            String msg = jspPage.getValue(buff, name);
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清除提示语
                buff.setValue(name, "");
            }
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Queues an Excel export under this class's simple name and its exportList path. The
        // service and exportKey values come from the link built in execute.
        return new ExportExcelQueue(this).export(TSchTranSN.class.getSimpleName(), TSchTranSN.class.getSimpleName() + ".exportList");
    }

    /**
     * Collects CWCode_ from every row of the warehouse list service, in the order returned. A
     * failed call throws DataValidateException, which execute does not catch, so the whole page
     * aborts.
     */
    private List<String> getAllCW() throws DataValidateException {
        ServiceSign callLocal = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (callLocal.isFail()) {
            throw new DataValidateException(callLocal.message());
        }
        DataSet ds = callLocal.dataOut();
        List<String> items = new ArrayList<>();
        while (ds.fetch()) {
            items.add(ds.getString("CWCode_"));
        }
        return items;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Leaves function-code dispatch to the base class's default handling.
        return super.callDefault(funcCode);
    }
}
