package com.sytenix.stock.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@Permission("stock.tran.ah")
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public IPage arrival() {
        // 调拨到货查询
        UICustomPage page = new UICustomPage(this);
        // 头部
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("调拨到货查询"));
        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("调拨到货查询"));
        // footer部
        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAH.saveArrivalDate')");
        footer.addButton(Lang.as("结案"), "javascript:submitForm('form2', '2');");
        footer.addButton(Lang.as("反结案"), "javascript:submitForm('form2', '0');");
        // 加载js
        page.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
        // Rows are checked by the id "checkBoxName" used on the grid checkboxes, so the check-all
        // control and the row inputs must keep the same id.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.arrival")) {
            // buff:自定义数据存贮
            page.addScriptCode(html -> {
                html.print("trCheck();");
            });
            
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmTranAH.arrival");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first and last day of the current month.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            
            // 商品编码
            new StringField(search, Lang.as("商品查询"), "SearchPart_");
            // 查询条件
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new StringField(search, Lang.as("管理编号"), "SearchManage_");
            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("搜索客户"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setReadonly(true);
            // 运输方式
            StringField fdCWCode1 = new StringField(search, Lang.as("运输方式"), "TarCWCode_");
            fdCWCode1.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode1.setPlaceholder(Lang.as("请点击选择获取运输方式"));
            // 终点仓
            StringField fdCWCode0 = new StringField(search, Lang.as("终点仓"), "EndWHCode_");
            fdCWCode0.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode0.setPlaceholder(Lang.as("请点击选择获取终点仓"));
            // 完成标识
            OptionField fdStatus = new OptionField(search, Lang.as("在途状态"), "arrivalStatus");
            fdStatus.put("0", Lang.as("全部")).put("1", Lang.as("在途"))
                    .put("2", Lang.as("完成")).put("3", Lang.as("结案"));
            search.current().setValue(fdStatus.getField(), 0);
            new StringField(search, Lang.as("商品类型"), "PartType_");
            StringField fdMaxRcord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // Defaults to loading at most 500 records.
            search.current().setValue(fdMaxRcord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // 查询数据
            search.readAll();
            // 调用本地业务服务
            ServiceSign svr = StockServices.TAppTranAH.searchArrival.callLocal(this, search.current());
            // On failure the page returns with the message and no grid, footer lost button or
            // export links.
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            // 取出 service 的返回值
            DataSet dataOut = svr.dataOut();
            // 设置批量操作
            if (svr.dataIn().head().getInt("arrivalStatus") == 1) {
                footer.addButton(Lang.as("遗失"), "javascript:submitForm('form2','1','TFrmTranAH.lost')");
            }
            // 表单
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAH.finishArrival");
            // 设置表格
            DataGrid grid = page.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox carries "TBNo`It" joined by a backtick; lost() and finishArrival()
            // split on that backtick, so both sides must change together.
            select.createText((dataRow, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            dataRow.getString("TBNo_"), dataRow.getString("It_")));
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("调拨日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("调拨单号"), "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col6 = new StringField(grid, Lang.as("调出仓"), "SrcCWCode_", 4);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("运输方式"), "TarCWCode_", 4);
            col7.setAlign("center");
            StringField col12 = new StringField(grid, Lang.as("终点仓"), "EndWHCode_", 4);
            col12.setAlign("center");
            DoubleField col8 = new DoubleField(grid, Lang.as("调入"), "Num_", 3);
            DoubleField col9 = new DoubleField(grid, Lang.as("到货"), "ArrivalNum_", 3);
            StringField col17 = new StringField(grid, Lang.as("到货时间"), "ArrivalDate", 5);
            col17.createText((dataRow,
                              html) -> html.print(dataRow.getFastDate("ArrivalDate").getDate())).setReadonly(false);
            StringField col10 = new StringField(grid, Lang.as("状态"), "arrivalStatus", 3);
            col10.setAlign("center");
            col10.createText((dataRow,
                              html) -> {
                // Row status codes differ from the search filter codes: here 0 is in transit, 1 is
                // done and anything else is closed.
                int val = dataRow.getInt("arrivalStatus");
                if (val == 0)
                    html.print(Lang.as("在途"));
                else if (val == 1)
                    html.print("<font color=\"red\">%s</font>", Lang.as("完成"));
                else
                    html.print(Lang.as("已结案"));
            });
            StringField col13 = new StringField(grid, Lang.as("物流单号"), "Logistics_", 5);
            StringField col14 = new StringField(grid, Lang.as("追踪单号"), "TrackNo_", 5);
            StringField col15 = new StringField(grid, Lang.as("目的地仓"), "DestinationCWCode_", 4);
            CusField col16 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
            col16.setWidth(3);
            StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 5);
            col11.setReadonly(false);
            // 批量上传
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            sheetUrl.addUrl().setSite("TFrmTranAH.importArrivalData").setName(Lang.as("从Excel导入到货数据"));
            sheetUrl.addUrl().setSite("TFrmTranAH.importOutStockData").setName(Lang.as("从Excel导入移出库存数据"));
            sheetUrl.addUrl().setSite("TFrmTranAH.importInventoryData").setName(Lang.as("导入盘点单"));
            sheetUrl.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAH.setArrivalCustomerGrid");
            // 导出数据
            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            sheetExport.addUrl().setSite("TFrmTranAH.exportArrival")
                    .setName(Lang.as("导出调拨到货明细"))
                    .putParam("exportKey", svr.getExportKey())
                    .putParam("service", svr.id());
            if (getClient().isPhone()) { // 手机版
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11);
            } else {
                // These columns go to the column manager as extra columns; the phone layout leaves
                // them out.
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAH.arrival",
                        items, grid.dataSet().size() > 0);
            }
            // lost() and finishArrival() store their result under "msg" in the same buffer key
            // before redirecting here; it is cleared after display so it shows only once.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Marks the checked arrival lines as lost, reports the transfer orders the service returns,
     * and always redirects back to the arrival page.
     */
    public IPage lost() {
        // 生成调拨新单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.arrival")) {
            // buff:自定义数据存贮
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked the service is not called and only a prompt is stored.
            if (items == null || items.length == 0) {
                buff.setValue("msg",
                        Lang.as("请先勾选需要操作的记录！"));
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }
            // 组织数据
            DataSet dataIn = new DataSet();
            // Each checked value becomes one row, with the order-number part in TBNo_ and the line
            // part in It_.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            // 调用本地业务服务
            ServiceSign svr = StockServices.TAppTranAH.lost.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder str = new StringBuilder();
                // TBNos is a comma-separated list of order numbers; each becomes a link to its
                // modify page.
                String strTbNos = svr.dataOut().head().getString("TBNos");
                String[] tbNos = strTbNos.split(",");
                for (String tbNo : tbNos) {
                    str.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
                }
                // Drops the trailing full-width comma added after every link, e.g. "A，B，" becomes
                // "A，B".
                String tmp = str.toString().substring(0, str.toString().length() - 1);
                
                buff.setValue("msg", Lang.as("标识遗失完成！并生成调拨单：") + tmp);
            }
            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    /**
     * Closes or reopens the checked arrival lines depending on the button that posted form2, then
     * redirects back to the arrival page.
     */
    public IPage finishArrival() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.arrival")) {
            // buff:自定义数据存贮
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked the service is not called and only a prompt is stored.
            if (items == null || items.length == 0) {
                buff.setValue("msg",
                        Lang.as("请先勾选需要操作的记录！"));
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }
            // 获取模式
            String mode = getRequest().getParameter("opera");
            // 组织数据
            DataSet dataIn = new DataSet();
            // IsFinish_ is true only for opera "2" (the close button); "0" from the reopen button
            // and any other value send false.
            dataIn.head().setValue("IsFinish_", "2".equals(mode));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            // 调用本地业务服务
            ServiceSign svr = StockServices.TAppTranAH.finishArrival.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("执行完成！"));
            }
            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    /**
     * Column-layout page for the arrival grid; it returns to TFrmTranAH.arrival when done.
     */
    public IPage setArrivalCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", Lang.as("库存管理"));
        page.addMenuPath("TFrmTranAH", Lang.as("库别调拨单"));
        page.addMenuPath("TFrmTranAH.arrival", Lang.as("调拨到货查询"));
        //设置返回页
        page.setOwnerPage("TFrmTranAH.arrival");
        page.setAction("TFrmTranAH.setArrivalCustomerGrid");
        page.call();
        return page;
    }

}
