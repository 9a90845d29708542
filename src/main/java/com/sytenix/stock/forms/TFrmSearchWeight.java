/*
 * Builds a report of outbound goods weight per customer, filtered by a date range and an optional
 * three-level product class. execute reads the search fields through a per-user memory buffer and
 * packs them into a request row. It calls the local weight-search service and shows its rows in a
 * grid, with a weight total and an export link. The link carries the service id and export key.
 * exportExcel later uses that key to rebuild the request from the user's export buffer and queue a
 * detail export.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "进出库商品重量查询", group = MenuGroupEnum.管理报表)
@Permission("stock.report.inout")
@Component
@Scope("prototype")
public class TFrmSearchWeight extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchScmStockInOut", Lang.as("进出库查询"));
        header.setPageTitle(Lang.as("进出库商品重量查询"));
        // The buffer is keyed by user code and form name, so search values carry over between
        // visits by the same user; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSearchWeight")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmSearchWeight");

            // 记录日期范围
            StringField fdDateFrom = new StringField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // 日期字符格式校验
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setDialog(DialogConfig.showDateDialog());
            (search.current()).setValue(fdDateFrom.getField(), new FastDate().getDate());
            StringField fdDateTo = new StringField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            // 日期字符格式校验
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setDialog(DialogConfig.showDateDialog());
            (search.current()).setValue(fdDateTo.getField(), new FastDate().getDate());
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择类别"));
            // The field is read-only because its text comes from the class dialog as a "->"-joined
            // path, which is split after readAll.
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "maxRecord");
            (search.current()).setValue(fdMaxRecord.getField(), 500);

            // 条件按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // readAll loads the submitted or buffered values into the fields; a null return is
            // used further down to skip the no-data message.
            ButtonField button = search.readAll();
            // 类别1、2、3
            String[] partClass = fdPartClass.getString().split("->");


            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", fdDateFrom.getDate());
            headIn.setValue("TBDate_To", fdDateTo.getDate());
            headIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));

            if (partClass.length > 0) {
                // Each class level is written both to the buffer and to the request; levels past
                // the third are ignored.
                buff.setValue("Class1_", partClass[0]);
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                buff.setValue("Class2_", partClass[1]);
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                buff.setValue("Class3_", partClass[2]);
                headIn.setValue("Class3_", partClass[2]);
            }

            // callLocal runs the service in this process; on failure its message is shown and the
            // page returns without a grid, total or export link.
            var svr = StockServices.TAppSearchWeight.searchWeight.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (!dataOut.eof()) {
                // 建立资料列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                AbstractField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName").setShortName("");
                AbstractField col2 = new DoubleField(grid, Lang.as("出库总重量"), "WeightTotal", 6);
                AbstractField col3 = new DoubleField(grid, Lang.as("出库总笔数"), "Total", 6);
                // Only the phone layout places the columns into lines: row number with customer
                // first, then weight and count, each on its own table line.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
            } else {
                if (button != null)
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }
            double weightTotal = 0;
            // first() moves the cursor to the start before fetch walks the rows, so WeightTotal is
            // summed from the top of the result.
            dataOut.first();
            while (dataOut.fetch()) {
                weightTotal += dataOut.getDouble("WeightTotal");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmSearchWeight");
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("出库重量合计")).setValue(weightTotal);

            var section2 = new UISheetExportUrl(toolbar);
            // The link passes this call's service id and export key; exportExcel reads exportKey
            // to find the saved request data.
            section2.addUrl()
                    .setName(Lang.as("导出明细到文件"))
                    .setSite("TFrmSearchWeight.exportExcel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A message left in the buffer under "msg" is shown once and then cleared, so it does
            // not appear again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                (buff).setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Rebuilds the request from JSON stored under exportKey in the user's export buffer and queues
     * an export that runs the detail service with it; a missing or empty key throws
     * WorkingException before the buffer is opened.
     */
    public IPage exportExcel() throws WorkingException {
        String exportKey = getRequest().getParameter("exportKey");
        if (Utils.isEmpty(exportKey)) {
            throw new WorkingException(String.format(Lang.as("错误的调用：%s"), "exportKey is null"));
        }
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn = dataIn.setJson(buff.getString("data"));
        }

        return new ExportExcelQueue(this, new ServiceSign("TAppSearchWeight.searchWeightDetail"))
                .setDataIn(dataIn).export("TFrmSearchWeight", "TFrmSearchWeight.exportExcel");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
