/*
 * Runs the pages for packing the goods of one stock order into numbered boxes, and for editing,
 * printing and exporting those boxes. scanning is the entry point: it stores the order number in
 * per-user buffers and redirects to the box list (execute) or to the given page. scanBCEnroll
 * shows one box with a scan input. scanGoods, appendBody and updateNum all route into packingBox
 * or packingBoxSerialNumber. Each of those reloads the box detail with download, checks the new
 * total against the order quantity from Search_ScanBCUtils, and writes the box back through
 * modify. MemoryBuffer entries keyed by user code and a form name carry sbNo, boxNo, msg and the
 * sound flags from each action to the page it redirects to, so the packing actions work on the
 * order and box held in the scanBCEnroll buffer.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.PrintSNBoxReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CustomServices;

/**
 * Registers the form in its module menu and requires the stock-out scanner permission; prototype
 * scope makes Spring create a new instance on each lookup of the bean.
 */
@Webform(module = "TStock", name = "扫描及装箱", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmPacking extends CustomForm {

    /**
     * Builds the box list for one order: an optional add-box form, order and customer panels,
     * print and export links, and a grid with one row per box and per-row actions. If the area
     * lookup or the order search fails, the method returns early with only a message, and the grid
     * is never built.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmPacking.updateWight')");
        footer.setCheckAllTargetId("checkboxName");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // appendScan, deleteScan, updateWight and sendPrintALL write msg and sbNo into this same
        // buffer (user code plus "TFrmPacking") before redirecting here, which is how their
        // messages reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/sn/TFrmPacking-3.js");
            jspPage.addScriptCode((html) -> {
                html.println("initSite();");
                html.println("trCheck();");
            });

            // 页面参数
            String sbNo = jspPage.getValue(buff, "sbNo");
            header.addLeftMenu("TFrmStockProgress?sbNo=" + sbNo, Lang.as("商品汇总"));
            header.setPageTitle(Lang.as("扫描及装箱"));
            String scanStatus = jspPage.getValue(buff, "scanStatus");
            // When scanStatus is "4" the add-box form is left out, so no box can be added from
            // this page; any other value, including an empty one, shows the form.
            if (!"4".equals(scanStatus)) {
                UIFormHorizontal search = jspPage.createSearch(buff);
                // The form posts to appendScan and carries sbNo and scanStatus as hidden fields,
                // so that action can redirect back with the same two values.
                search.setAction("TFrmPacking.appendScan");
                search.addHidden("sbNo", sbNo);
                search.addHidden("scanStatus", scanStatus);

                // 备货区域
                List<String> items;
                try {
                    // getArreaCode throws a RuntimeException when its service fails; catching it
                    // here turns the failure into a page message and skips the rest of the page.
                    items = getArreaCode();
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                OptionField fdSite = new OptionField(search, Lang.as("备货区域"), "Site_");
                for (String item : items)
                    fdSite.put(item, item);
                // 装箱数量
                StringField num = new StringField(search, Lang.as("装箱数量"), "Num_");
                // 颗粒度为1个箱
                num.setPlaceholder(Lang.as("请输入数字"));
                // Seeds the box-count field with 1; appendScan rejects non-numeric input, and
                // appendBoxNo falls back to "1" when the parameter is empty.
                search.current().setValue(num.getField(), 1);

                new ButtonField(search.getButtons(), Lang.as("增加箱号"), "submit", "search");
                search.readAll();
            }

            // Search_TranSN3 returns the order summary in its head and one row per packing box;
            // appendBoxNo reuses it to find the highest box number in an area, and scanning reuses
            // it to pick a box to open.
            LocalService svr = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
            svr.dataIn().head().setValue("SBNo", sbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow headOut = svr.dataOut().head();
            {
                // 备货信息
                UISheetHelp section = new UISheetHelp(toolbar);
                section.setCaption(Lang.as("备货信息"));
                section.addLine(Lang.as("备货单号：%s"), headOut.getString("TBNo_"));
                section.addLine(Lang.as("物流公司：%s"), headOut.getString("Logistics_"));
                section.addLine(Lang.as("出货备注：%s"), headOut.getString("Remark_"));
                section.addLine(Lang.as("重量合计：%s"), headOut.getDouble("TotalWight_"));

                UISheetHelp section2 = new UISheetHelp(toolbar);
                section2.setCaption(Lang.as("客户信息"));
                section2.addLine(Lang.as("客户简称：%s"), headOut.getString("ShortName_"));
                section2.addLine(Lang.as("联络人：%s"), headOut.getString("Contact_"));
                section2.addLine(Lang.as("手机号码：%s"), headOut.getString("Mobile_"));
                section2.addLine(Lang.as("联系电话：%s"), headOut.getString("Tel1_"));
                section2.addLine(Lang.as("客户全称：%s"), headOut.getString("Name_"));
                section2.addLine(Lang.as("客户地址：%s"), headOut.getString("Address_"));
            }
            {
                // 打印单据
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("批次打印"));
                // The order number is escaped with jsString because it sits inside a single-quoted
                // JavaScript argument. submitForm posts form2 with the checked checkboxName
                // values, and sendPrintALL reads this number back from the opera parameter.
                url.setSite(String.format("javascript:submitForm('form2','%s','TFrmPacking.sendPrintALL')", jsString(sbNo)));
            }

            // The XLS export link is added only for corporation number 224005; it carries the
            // search service name and this call's export key as URL parameters.
            if ("224005".equals(this.getCorpNo())) {
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("导出到XLS"));
                url.setSite("TFrmPacking.export224005");
                url.putParam("service", "TAppTranScanBC.export224005");
                url.putParam("exportKey", svr.getExportKey());
            }

            DataSet dataOut = svr.dataOut();
            // Keeps the whole box list as JSON under "packingScan" in the same buffer that holds
            // sbNo and msg.
            buff.setValue("packingScan", dataOut.json());

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            // Each checkbox holds the box number; the footer's check-all targets this name, and
            // sendPrintALL reads the checked values as checkboxName.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s\"/>",
                    record.getString("BoxNo_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("包装箱号"), "BoxNo_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("总件数"), "TNum_", 4);

            DoubleField col3 = new DoubleField(grid, Lang.as("重量"), "Wight_", 4);
            // Weight is the only editable column; the footer Save button calls updateData with the
            // updateWight action, and that action reads BoxNo_ and Wight_ pairs from its data
            // parameter.
            col3.setReadonly(false);
            StringField col4 = new StringField(grid, Lang.as("打包人员"), "WightUser_", 4);
            StringField col5 = new StringField(grid, Lang.as("备货人员"), "ScanUser_", 4);
            StringField col6 = new StringField(grid, Lang.as("备货时间"), "ScanDate_", 6);
            col6.setAlign("center");
            OperaField opera1 = new OperaField(grid);
            opera1.setValue(Lang.as("装箱扫描"));
            // Opens the scan page for this row's box; scanBCEnroll reads sbNo and boxNo from the
            // link.
            opera1.createUrl((record, url) -> {
                url.setSite("TFrmPacking.scanBCEnroll");
                url.putParam("sbNo", sbNo);
                url.putParam("boxNo", record.getString("BoxNo_"));
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setValue(Lang.as("打印明细"));
            opera2.createUrl((record, url) -> {
                UrlRecord url1 = new UrlRecord();
                url1.setSite("TFrmPacking.sendPrint");
                url1.putParam("sbNo", sbNo);
                url1.putParam("boxNo", record.getString("BoxNo_"));
                url1.putParam("printClassName", "TRptScanBCList");
                url1.putParam("lastUrl", "TFrmPacking");
                url.setSite(url1.getUrl());
            });

            OperaField opera3 = new OperaField(grid);
            opera3.setValue(Lang.as("删除"));
            opera3.setShortName("");
            opera3.createUrl((record, url) -> {
                // A box with scanned pieces (TNum_ above zero) gets a script alert instead of a
                // link, so from this grid deleteScan is linked only for boxes whose TNum_ is zero
                // or less.
                if (record.getDouble("TNum_") > 0) {
                    url.setSite("javascript:showMsg('已存在扫描明细，不允许删除箱号，请先删除扫描明细在删除箱号！');");
                } else {
                    url.setSite("TFrmPacking.deleteScan");
                    url.putParam("BoxNo_", record.getString("BoxNo_"));
                }
            });

            // Only phone clients get this explicit four-line arrangement of the row's columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera3);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(opera1, opera2).setTable(true);
            }

            // The message left by the last action is shown once and then blanked, so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles the add-box form. It checks that Num_ is numeric, requires an area, creates one box
     * through appendBoxNo, and redirects back to the list with a message in the buffer.
     */
    public IPage appendScan() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            String site = getRequest().getParameter("Site_");
            String sbNo = getRequest().getParameter("sbNo");
            String num = getRequest().getParameter("Num_");
            String scanStatus = getRequest().getParameter("scanStatus");

            // For example, "abc" sets a format message and redirects back with sbNo and scanStatus
            // kept; no box is created.
            if (Utils.isNotNumeric(num)) {
                buff.setValue("msg", Lang.as("请输入数字格式"));
                return new RedirectPage(this,"TFrmPacking").put("sbNo", sbNo).put("scanStatus", scanStatus);
            }

            // The chosen area is written to the buffer before the empty check, so an empty
            // selection is stored as well.
            buff.setValue("Site_", site);
            if (site == null || "".equals(site)) {
                buff.setValue("msg", Lang.as("请先选择扫描区域！"));
                return new RedirectPage(this, "TFrmPacking");
            }

            // appendBoxNo reads Num_ from the request again and throws DataValidateException if
            // the order search or the append fails; this method does not catch it, so no success
            // message is set on that path.
            this.appendBoxNo(sbNo, site);
            buff.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this,"TFrmPacking").put("sbNo", sbNo).put("scanStatus", scanStatus);
        }
    }

    /**
     * Creates a new box from the scan page's "new box" link and redirects straight to that box's
     * scan page; messages go to the scanBCEnroll buffer instead of the list buffer.
     */
    public IPage appendScanAndModify() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String site = getRequest().getParameter("Site_");
            String sbNo = getRequest().getParameter("sbNo");
            buff.setValue("Site_", site);
            if (site == null || "".equals(site)) {
                buff.setValue("msg", Lang.as("请先选择扫描区域！"));
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            String boxNo = this.appendBoxNo(sbNo, site);
            // The generated number has the form area-NNN, for example "A-004", and goes straight
            // into the redirect query together with sbNo.
            String url = String.format("TFrmPacking.scanBCEnroll?sbNo=%s&boxNo=%s", sbNo, boxNo);
            buff.setValue("msg", Lang.as("新增成功！"));
            return new RedirectPage(this, url);
        }
    }

    /**
     * Deletes one box through DeleteScanList. The order number comes from the list buffer rather
     * than the request, so the call targets the order that scanning last stored there.
     */
    public IPage deleteScan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            String boxNo = getRequest().getParameter("BoxNo_");
            // TNum_ becomes 0 when the parameter is missing or not numeric; the grid's delete link
            // sends only BoxNo_, so it is 0 from there.
            double tnum = Utils.strToDoubleDef(getRequest().getParameter("TNum_"), 0);

            if (boxNo == null || "".equals(boxNo)) {
                buff.setValue("msg", Lang.as("箱号不允许为空！"));
                return new RedirectPage(this, "TFrmPacking");
            }

            LocalService svr = new LocalService(this, "TAppTranScanBC.DeleteScanList");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SBNo_", buff.getString("sbNo"));
            headIn.setValue("BoxNo_", boxNo);
            headIn.setValue("TNum_", tnum);

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("箱号【%s】删除成功！"), boxNo));
            }
            return new RedirectPage(this, "TFrmPacking");
        }
    }

    /**
     * Saves the box header edited on the scan page and returns a JSON result. The posted DataSet
     * head holds the header fields, and its rows hold It_ and CartonNo_. The steps run in order:
     * validate, rename the box if its number changed, reload the detail under the new number, then
     * write everything with modify. Any failure returns the service message with the result left
     * false.
     */
    public IPage saveData() {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String sbNo = buff.getString("sbNo");
            // sbNo is read from the scanBCEnroll buffer; an empty value means no order has been
            // stored there for this user.
            if ("".equals(sbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return new JsonPage(this).setData(rm);
            }

            String boxNo = dataSet.head().getString("BoxNo_");

            String wight = dataSet.head().getString("Wight_");

            String newBoxNo = dataSet.head().getString("NewBoxNo_");
            String remark = dataSet.head().getString("Remark_");
            String wightUser = dataSet.head().getString("WightUser_");
            String netWeight = dataSet.head().getString("NetWeight_");
            String grossWeight = dataSet.head().getString("GrossWeight_");

            String length = dataSet.head().getString("Length_");

            String width = dataSet.head().getString("Width_");

            String height = dataSet.head().getString("Height_");

            String pNum = dataSet.head().getString("PNum_");

            if (newBoxNo == null || "".equals(newBoxNo)) {
                rm.setMessage(Lang.as("请输入正确的包装箱号！"));
                return new JsonPage(this).setData(rm);
            }

            // Only the weight is checked for a number; net weight, gross weight, dimensions and
            // PNum_ are passed on unchecked.
            if (wight == null || "".equals(wight) || Utils.isNotNumeric(wight)) {
                rm.setMessage(Lang.as("请输入正确的重量！"));
                return new JsonPage(this).setData(rm);
            }

            // The first character of a box number is its area, because appendBoxNo builds "A-004"
            // for area "A". A rename may change the sequence but not the area: "A-004" to "A-010"
            // passes, while "A-004" to "B-004" is refused.
            if (!newBoxNo.substring(0, 1).equals(boxNo.substring(0, 1))) {
                rm.setMessage(Lang.as("您输入的包装箱号与当前的包装箱号不处于同一备货区域!"));
                return new JsonPage(this).setData(rm);
            }

            if (remark == null || "".equals(remark)) {
                rm.setMessage(Lang.as("备注说明不允许为空！"));
                return new JsonPage(this).setData(rm);
            }

            if (wightUser == null || "".equals(wightUser)) {
                rm.setMessage(Lang.as("打包人员不允许为空！"));
                return new JsonPage(this).setData(rm);
            }

            // The rename runs before the reload so that download finds the detail under newBoxNo.
            // scanBCEnroll prefills NewBoxNo_ with the current number, so a form where the box
            // number was not changed skips this call.
            if (!newBoxNo.equals(boxNo)) {
                // 修改箱号
                LocalService svr1 = new LocalService(this, "TAppTranScanBC.ModifyScanBoxNo");
                DataRow headIn1 = svr1.dataIn().head();
                headIn1.setValue("SBNo_", sbNo);
                headIn1.setValue("BoxNo_", boxNo);
                headIn1.setValue("NewBoxNo_", newBoxNo);
                if (!svr1.exec()) {
                    rm.setMessage(svr1.message());
                    return new JsonPage(this).setData(rm);
                }
            }

            // 获取最新的箱号明细
            LocalService svr2 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SBNo_", sbNo);
            headIn2.setValue("BoxNo_", newBoxNo);
            if (!svr2.exec()) {
                rm.setMessage(svr2.message());
                return new JsonPage(this).setData(rm);
            }

            LocalService svr = new LocalService(this, "TAppTranScanBC.modify");
            DataRow record = svr.dataIn().head();
            // The stored head of the box is copied first and then overwritten field by field, so
            // fields the form does not send keep their stored values.
            record.copyValues(svr2.dataOut().head());
            record.setValue("ScanSite_", dataSet.head().getString("ScanSite_"));
            record.setValue("Wight_", wight);
            record.setValue("WightUser_", wightUser);
            record.setValue("ScanUser_", dataSet.head().getString("ScanUser_"));
            record.setValue("Remark_", remark);
            // IsList_ is set from whether the posted head has an IsList_ field at all, not from
            // that field's value.
            record.setValue("IsList_", dataSet.head().exists("IsList_"));
            // 仅指定账套保存包装尺寸与重量信息
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                record.setValue("NetWeight_", netWeight);
                record.setValue("GrossWeight_", grossWeight);
                record.setValue("Length_", length);
                record.setValue("Width_", width);
                record.setValue("Height_", height);
                record.setValue("PNum_", pNum);
            }

            // Posted rows are matched to detail rows by It_. A posted It_ that is not in the
            // detail is ignored, and detail rows without a posted match keep their CartonNo_.
            while (dataSet.fetch()) {
                if (svr2.dataOut().locate("It_", dataSet.getString("It_"))) {
                    svr2.dataOut().setValue("CartonNo_", dataSet.getString("CartonNo_"));
                }
            }
            // modify receives the updated head plus every detail row of the box.
            svr.dataIn().appendDataSet(svr2.dataOut());

            if (!svr.exec()) {
                rm.setMessage(svr.message());
                return new JsonPage(this).setData(rm);
            }

            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Builds the scan page for one box. It loads the box with download, shows an editable header
     * bound to the box head and a grid of its lines, and adds toolbar links for related pages,
     * printing and new boxes. It also replays the message and the warn or success sound that
     * scanGoods left in the buffer.
     */
    public IPage scanBCEnroll() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        header.addLeftMenu("TFrmStockProgress", Lang.as("商品汇总"));
        header.addLeftMenu("TFrmPacking", Lang.as("扫描及装箱"));
        header.setPageTitle(Lang.as("装箱扫描作业"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            jspPage.addScriptFile("js/stock/sn/TFrmPacking-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(js -> {
                js.println("page_main();");
                js.println("trPosition();");
                // 设定自动保存时间
                js.println("initTran('%s');", TranAutoSave.getSecond(this));
                // 启动异步扫描
                js.println("asyncSacn('footer form');");
            });

            // 用来设定页面的有效期（单位秒）
            buff.setExpires(60 * 60 * 12);

            // 读取页面参数
            String barcode = jspPage.getValue(buff, "barcode");
            String sbNo = jspPage.getValue(buff, "sbNo");

            // 读取备货单头内容
            LocalService svr1 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn2 = svr1.dataIn().head();
            headIn2.setValue("SBNo_", sbNo);
            // The box number is read through the same buffer that packingBox,
            // packingBoxSerialNumber and updateDescSpec later query for "boxNo".
            headIn2.setValue("BoxNo_", jspPage.getValue(buff, "boxNo"));
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            // 获取备货单扫描状态，若为已完成状态，则隐藏输入框，不能再输入，保持数据有效性
            DataSet dataOut = svr1.dataOut();
            // num, the box's area and barcode are escaped with jsString because loadBottom
            // receives them as single-quoted JavaScript arguments.
            if (dataOut.head().getInt("ScanStatus") != 4) {
                String num = jspPage.getValue(buff, "num");
                String scanSite = dataOut.head().getString("ScanSite_");
                jspPage.addScriptCode(js -> {
                    js.print("loadBottom('%s','%s','%s');", jsString(num), jsString(scanSite), jsString(barcode));
                });
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Binding the form to the downloaded head makes every field below show the box's
            // stored value.
            search.setRecord(dataOut.head());

            String boxNo = search.current().getString("BoxNo_");
            // NewBoxNo_ starts out equal to BoxNo_, and the hidden BoxNo_ field keeps the
            // original, so saveData can tell whether the user changed the number.
            search.current().setValue("NewBoxNo_", boxNo);
            StringField fdSBNo = new StringField(search, Lang.as("销售单号"), "SBNo_");
            fdSBNo.setReadonly(true);
            new StringField(search, Lang.as("备货人员"), "ScanUser_");
            new StringField(search, Lang.as("备货时间"), "ScanDate_").setReadonly(true);
            new StringField(search, Lang.as("备货区域"), "ScanSite_").setReadonly(true);
            new StringField(search, Lang.as("包装箱号"), "BoxNo_").setHidden(true);

            new StringField(search, Lang.as("包装箱号"), "NewBoxNo_");

            new StringField(search, Lang.as("件数"), "TNum_").setReadonly(true);
            new StringField(search, Lang.as("重量"), "Wight_");
            AbstractField fdWightUser = new StringField(search, Lang.as("打包人员"), "WightUser_");
            fdWightUser.setDialog("selectWightUserNet");
            // An empty packing user defaults to the session user's name on screen; saveData still
            // rejects an empty value if the user clears it.
            if (Utils.isEmpty(dataOut.head().getString("WightUser_"))) {
                search.current().setValue(fdWightUser.getField(), getSession().getUserName());
            }
            new StringField(search, Lang.as("备注说明"), "Remark_");
            new BooleanField(search, Lang.as("附清单"), "IsList_");

            // 仅指定账套显示包装尺寸与重量信息
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                new StringField(search, Lang.as("净重"), "NetWeight_");
                new StringField(search, Lang.as("毛重"), "GrossWeight_");
                new StringField(search, Lang.as("长"), "Length_");
                new StringField(search, Lang.as("宽"), "Width_");
                new StringField(search, Lang.as("高"), "Height_");
                new StringField(search, Lang.as("大包数量"), "PNum_");
            }

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button that calls saveTranNet with the saveData action instead of
            // submitting the form.
            bt0.setType("button").setOnclick("saveTranNet('TFrmPacking.saveData',this)");
            // The Delete button appears only when the box has no detail rows; it submits to
            // deleteScan, which takes the order number from the list buffer.
            if (svr1.dataOut().eof()) {
                ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("删除"), "status", "delete");
                String delete = String.format("submitForm('%s','delete','TFrmPacking.deleteScan')", search.getId());
                bt1.setType("button").setOnclick(delete);
            }

            search.readAll();

            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 shows up to that many detail rows on a single page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                StringField col5 = new StringField(grid, Lang.as("箱号"), "CartonNo_", 3);
                col5.setReadonly(false);
            }
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            OperaField opera = null;
            // The quantity-edit link is left out for corporations 171005 and 201006, which scan
            // through packingBoxSerialNumber; the link passes the row's Num_ and PartCode_ to the
            // page's updateNum script.
            if (!"171005".equals(getCorpNo()) && !"201006".equals(getCorpNo())) {
                opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.createText((record, html) -> html.print(String.format("<a href=\"javascript:updateNum(%s,'%s')\">修改数量</a>",
                        record.getDouble("Num_"), record.getString("PartCode_"))));
            }

            OperaField opera2 = null;
            // Only corporation 204017 gets a link that opens the stock progress details for the
            // row's part in a new window.
            if ("204017".equals(getCorpNo())) {
                opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("").setValue(Lang.as("修改出货数量"));
                opera2.createUrl((ds, url) -> {
                    url.setSite("TFrmStockProgress.details");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("sbNo", sbNo);
                    url.setTarget("_blank");
                });
            }

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera, opera2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("装箱扫描作业"));

            UISheetUrl section0 = new UISheetUrl(toolbar);
            UrlRecord url0 = section0.addUrl();
            url0.setName(Lang.as("只显示未扫描商品"));
            url0.setSite("javascript:getNotScanProduct()");

            UrlRecord url1 = section0.addUrl();
            url1.setName(Lang.as("销售单"));
            url1.setSite("TFrmTranBC");

            UrlRecord url = section0.addUrl();
            url.setName(Lang.as("商品汇总及扫描"));
            url.setSite("TFrmStockProgress");

            UrlRecord url2 = section0.addUrl();
            url2.setName(Lang.as("备货单内容"));
            url2.setSite("TFrmTranSN.modify");
            url2.putParam("sbNo", sbNo);

            UrlRecord url3 = section0.addUrl();
            url3.setName(Lang.as("更新品名规格"));
            url3.setSite("TFrmPacking.updateDescSpec");
            url3.putParam("sbNo", sbNo);
            url3.putParam("boxNo", boxNo);

            UISheetUrl section6 = new UISheetUrl(toolbar);
            section6.setCaption(Lang.as("打印报表"));
            UrlRecord url4 = section6.addUrl();
            url4.setName(Lang.as("打印内部条码"));
            url4.setSite("TFrmTranSN.printPartBarCode");
            url4.putParam("sbNo", sbNo);
            url4.setTarget("_blank");

            // url5 is built as a separate record and then added; it prints this box's detail
            // through sendPrint, with lastUrl pointing back to this page.
            UrlRecord url5 = new UrlRecord();
            url5.setName(Lang.as("打印装箱明细"));
            url5.setSite("TFrmPacking.sendPrint");
            url5.putParam("sbNo", sbNo);
            url5.putParam("boxNo", dataOut.head().getString("BoxNo_"));
            url5.putParam("printClassName", "TRptScanBCList");
            url5.putParam("lastUrl", "TFrmPacking.scanBCEnroll");
            section6.addUrl(url5);

            UrlRecord url6 = section6.addUrl();
            url6.setName(Lang.as("新增箱号"));
            url6.setSite("TFrmPacking.appendScanAndModify");
            url6.putParam("sbNo", sbNo);
            // The new-box link passes this box's area as Site_, so appendScanAndModify creates the
            // next number in the same area.
            url6.putParam("Site_", dataOut.head().getString("ScanSite_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // scanGoods sets warn or success before redirecting here; each flag plays its sound
            // once and is then reset.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(js -> {
                    js.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }

            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(js -> {
                    js.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }

            return jspPage;
        }
    }

    /**
     * Handles one scan from the page's input and always redirects back to the scan page. num
     * defaults to 1 when absent or non-numeric, and a negative num unpacks. Any exception becomes
     * the page message with the warn flag set, so the scan page shows the error and plays the
     * warning sound.
     */
    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);

            try {
                String barcode = jspPage.getValue(buff, "barcode");
                if (barcode == null || "".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }

                // 指定账套按条码追溯方式装箱
                if ("171005".equals(this.getCorpNo()) || "201006".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo())) {
                    // For these corporations the barcode is first treated as a trace code;
                    // packingBoxSerialNumber handles the fallbacks itself.
                    packingBoxSerialNumber(barcode, num);
                } else {
                    packingBox(barcode, num);
                }
                // The message depends on the sign of the requested num before any box conversion:
                // 2 gives the packed message, while 0 or -1 gives the unpacked one.
                buff.setValue("msg", num > 0 ? Lang.as("装箱成功！") : Lang.as("退箱成功！"));

                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }

            return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
        }

    }

    /**
     * Lists the order's items that can be packed without scanning; the rows the user selects post
     * to appendBody. The order number comes from the scanBCEnroll buffer.
     */
    public IPage withoutScan() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
        header.addLeftMenu("TFrmTranSN.modify", Lang.as("备货单内容"));
        header.addLeftMenu("TFrmStockProgress", Lang.as("商品汇总"));
        header.addLeftMenu("TFrmPacking", Lang.as("扫描及装箱"));
        header.addLeftMenu("TFrmPacking.scanBCEnroll", Lang.as("装箱扫描作业"));
        header.setPageTitle(Lang.as("免扫描商品"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("idCode");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("免扫描商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            jspPage.addScriptFile("js/stock/sn/TFrmPacking-3.js");
            jspPage.addScriptCode(js -> {
                js.println("trCheck();");
                js.println("trPosition();");
            });
            jspPage.addScriptFunction(js -> {
                // updateIDCode rewrites the row's checkbox value whenever the wait-quantity cell
                // changes; for example, code "P01" edited to 3 becomes "P01`3", so appendBody
                // receives the edited amount.
                js.println("function updateIDCode(self){");
                js.println("  var row = new GridRow($(self).closest('tr'));");
                js.println("  var value = '{0}`{1}'.format(row.get('IDCode_'),$(self).val());");
                js.println("  row.getCell('select').find('input').val(value);");
                js.println("}");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);

            new StringField(search, Lang.as("备货单号"), "sbNo").setReadonly(true);
            new StringField(search, Lang.as("备货区域"), "scanSite").setReadonly(true);
            search.getButtons();
            search.readAll();

            LocalService svr = new LocalService(this, "TAppTranB1H.Search_TranWithoutScan");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SBNo_", buff.getString("sbNo"));
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("TFrmPacking.appendBody");
            // The second submitForm argument arrives in appendBody as the opera parameter: "true"
            // packs the selected rows and "false" unpacks them.
            footer.addButton(Lang.as("装箱"), String.format("javascript:submitForm('%s','true')", form.getId()));
            footer.addButton(Lang.as("退箱"), String.format("javascript:submitForm('%s','false')", form.getId()));

            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // The checkbox starts out holding the full WaitNum_ amount, in the same
            // "code`quantity" form that appendBody splits.
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"idCode\" value=\"%s`%s\"/>",
                    record.getString("IDCode_"), record.getDouble("WaitNum_"))).setField("select");
            ItField it = new ItField(grid);
            StringField col7 = new StringField(grid, Lang.as("箱号"), "BoxNo_", 3);

            StringField col1 = new StringField(grid, Lang.as("条码"), "IDCode_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "descSpec");
            col3.setShortName("");

            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            DoubleField col8 = new DoubleField(grid, Lang.as("待扫数量"), "WaitNum_", 2);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("updateIDCode(self)");

            AbstractField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 2).setAlign("center");

            AbstractField col6 = new StringField(grid, Lang.as("商品类别"), "Class1_", 8);
            // Joins up to three category levels with "-" and skips empty ones; for example, "A",
            // "" and "C" give "A-C".
            col6.createText((record, html) -> {
                // 商品一级分类
                if (!"".equals(record.getString("class1_")))
                    html.print(record.getString("class1_"));
                // 商品二级分类
                if (!"".equals(record.getString("class2_")))
                    html.print("-" + record.getString("class2_"));
                // 商品三级分类
                if (!"".equals(record.getString("class3_")))
                    html.print("-" + record.getString("class3_"));
            });
            if (this.getClient().isPhone()) {
                // On phones the wait quantity becomes a text input whose oninput handler calls
                // updateIDCode_phone; the row's IDCode_ is passed in a data attribute as JSON.
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='WaitNum_' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='updateIDCode_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("IDCode_", record.getString("IDCode_"));
                    html.println(input, record.getDouble(col8.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col8).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;

        }
    }

    /**
     * Packs or unpacks every selected row through packingBox, one call per row. A row that fails
     * does not stop the others, so some rows can be saved while others fail. The method always
     * returns to the scan page with a combined message.
     */
    public IPage appendBody() {
        String[] idCodes = getRequest().getParameterValues("idCode");
        // true:装箱，false:退箱
        boolean type = Boolean.parseBoolean(getRequest().getParameter("opera"));
        StringBuilder msg = new StringBuilder();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            if (idCodes == null || idCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择商品！"));
                return new RedirectPage(this, "TFrmPacking.withoutScan");
            }

            for (String item : idCodes) {
                try {
                    String[] items = item.split("`");
                    // items[1] falls back to 0 when not numeric; for example, "P01`3" with opera
                    // "false" calls packingBox("P01", -3).
                    double num = Utils.strToDoubleDef(items[1], 0);
                    if (!type)
                        num = -num;
                    this.packingBox(items[0], num);

                    // barcode is stored only after a row succeeds, so it ends up holding the last
                    // successfully processed code.
                    buff.setValue("barcode", items[0]);
                } catch (Exception e) {
                    msg.append("<br/>").append(e.getMessage());
                }
            }

            // substring(5) removes the leading five-character "<br/>": "<br/>E1<br/>E2" becomes
            // "E1<br/>E2".
            if ("".equals(msg.toString()))
                buff.setValue("msg", type ? Lang.as("装箱成功！") : Lang.as("退箱成功！"));
            else
                buff.setValue("msg", msg.substring(5));
            return new RedirectPage(this, "TFrmPacking.scanBCEnroll");

        }
    }

    // 备货记录清空
    public IPage cleanRecord() {
        // For every box of the order, this reloads the box and writes its head back with Wight_
        // set to 0, then deletes the order's trace-code records. It stops at the first failure,
        // and boxes already written keep their reset.
        String sbNo = getRequest().getParameter("sbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            if (sbNo == null || "".equals(sbNo)) {
                buff.setValue("msg", Lang.as("备货单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
            if (!svr1.exec("SBNo", sbNo)) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            DataSet dataOut = svr1.dataOut();
            while (dataOut.fetch()) {
                LocalService svr2 = new LocalService(this, "TAppTranScanBC.download");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("SBNo_", sbNo);
                headIn2.setValue("BoxNo_", dataOut.getString("BoxNo_"));
                if (!svr2.exec()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranSN.modify");
                }

                LocalService svr = new LocalService(this, "TAppTranScanBC.modify");
                DataRow headIn3 = svr.dataIn().head();
                // Only the head goes into modify here; no detail rows are appended, unlike in
                // saveData and updateWight.
                headIn3.copyValues(svr2.dataOut().head());
                headIn3.setValue("Wight_", 0);
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranSN.modify");
                }
            }

            // 调用其他服务，清空条码扫描记录
            ServiceSign svr4 = CustomServices.TApp171005Barcode.deleteBarcode.callLocal(this, DataRow.of("TBNo_", sbNo));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            buff.setValue("msg", Lang.as("清除所有扫描记录成功！"));
            return new RedirectPage(this, "TFrmTranSN.modify");
        }
    }

    /**
     * Changes a line's packed quantity by sending the difference to packingBox. For example, old 5
     * and new 3 send -2, which unpacks two pieces, and new 8 sends +3. The part code is passed
     * where packingBox expects a barcode.
     */
    public IPage updateNum() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String partCode = getRequest().getParameter("partCode");
            String oldNum = getRequest().getParameter("oldNum");
            String newNum = getRequest().getParameter("newNum");

            if (partCode == null || "".equals(partCode)) {
                buff.setValue("msg", Lang.as("商品编号不允许为空！"));
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            if (oldNum == null || "".equals(oldNum)) {
                buff.setValue("msg", Lang.as("旧数量不允许为空！"));
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            if (newNum == null || "".equals(newNum)) {
                buff.setValue("msg", Lang.as("数量不允许为空！"));
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            // A non-numeric old or new value counts as 0, so old 5 with new "x" sends -5.
            double num = Utils.strToDoubleDef(newNum, 0) - Utils.strToDoubleDef(oldNum, 0);
            try {
                packingBox(partCode, num);
                buff.setValue("msg", Lang.as("数量修改成功！"));
            } catch (DataValidateException e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
        }
    }

    /**
     * Saves the weights edited in the box list grid. Each posted row names a box and its new
     * Wight_; for each box the method downloads its data and writes it back through modify with
     * only the weight replaced.
     */
    public IPage updateWight() {
        ResultMessage rm = new ResultMessage();
        rm.setResult(true);

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            String sbNo = buff.getString("sbNo");
            StringBuilder strBuffer = new StringBuilder();
            // Boxes are handled independently. If one of three boxes fails, the other two are
            // still saved, the result becomes false, and the message lists only the failures.
            while (dataSet.fetch()) {
                String boxNo = dataSet.getString("BoxNo_");

                LocalService svr1 = new LocalService(this, "TAppTranScanBC.download");
                DataRow headIn2 = svr1.dataIn().head();
                headIn2.setValue("SBNo_", sbNo);
                headIn2.setValue("BoxNo_", boxNo);
                if (!svr1.exec()) {
                    rm.setResult(false);
                    strBuffer.append(svr1.message()).append("<br/>");
                    continue;
                }

                LocalService svr2 = new LocalService(this, "TAppTranScanBC.modify");
                DataRow record = svr2.dataIn().head();
                record.copyValues(svr1.dataOut().head());
                record.setValue("Wight_", dataSet.getDouble("Wight_"));
                // The unchanged detail rows are appended so modify receives the full box together
                // with the new head.
                svr2.dataIn().appendDataSet(svr1.dataOut());

                if (!svr2.exec()) {
                    rm.setResult(false);
                    strBuffer.append(String.format("箱号 %s 重量更新失败，原因：%s<br/>", boxNo, svr2.message()));
                }
            }

            if (rm.isResult())
                rm.setMessage(Lang.as("保存成功！"));
            else
                rm.setMessage(strBuffer.toString());
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Entry from the order edit page. It requires at least one area and copies the order number
     * into the packing and stock-progress buffers. It then picks or creates a box and redirects to
     * the requested page with sbNo and boxNo.
     */
    public IPage scanning() throws DataValidateException {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStockProgress")) {
            List<String> items = getArreaCode();
            // Without an area appendBoxNo cannot build a box number, so an empty area list stops
            // here with a link to the area setup page.
            if (items.size() == 0) {
                buff1.setValue("msg", "操作失败，备货区域为空，请设置<a href='TFrmTranScanBCSite'>备货区域</a>再进行操作！");
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            String sbNo = buff1.getString("sbNo");
            buff2.setValue("sbNo", sbNo);
            buff2.setValue("scanStatus", getRequest().getParameter("scanStatus"));
            buff3.setValue("sbNo", sbNo);

            LocalService svr = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
            svr.dataIn().head().setValue("SBNo", sbNo);

            if (!svr.exec()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            String msg = "";
            String boxNo;
            // An order without boxes gets a new one in the first area, for example "A-001" when
            // the areas are [A, B]; otherwise the current row's box number is used.
            if (svr.dataOut().eof()) {
                boxNo = this.appendBoxNo(sbNo, items.get(0));
            } else {
                boxNo = svr.dataOut().getString("BoxNo_");
            }

            if (boxNo == null) {
                buff1.setValue("msg", msg);
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            String target = getRequest().getParameter("url");
            // The url parameter is the redirect target and must pass isLocalPath before it goes
            // into the redirect.
            if (!isLocalPath(target)) {
                buff1.setValue("msg", Lang.as("页面地址不正确！"));
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            // For example, "TFrmPacking.scanBCEnroll" becomes
            // "TFrmPacking.scanBCEnroll?sbNo=S1&boxNo=A-001".
            String url = String.format("%s?sbNo=%s&boxNo=%s", target, sbNo, boxNo);
            return new RedirectPage(this, url);
        }
    }

    // 判断跳转地址是否为本站内的相对路径
    private static boolean isLocalPath(String url) {
        // Accepts only relative paths within the site. Null, empty and protocol-relative "//host"
        // values are refused outright.
        if (url == null || url.isEmpty() || url.startsWith("//"))
            return false;
        int end = url.length();
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            // Any space, control character or backslash anywhere rejects the value. end marks the
            // first '/', '?' or '#', which is where a scheme could no longer appear.
            if (ch <= 0x20 || ch == '\\')
                return false;
            if (end == url.length() && (ch == '/' || ch == '?' || ch == '#'))
                end = i;
        }
        // A colon counts only before end: "javascript:alert(1)" has its colon before any '/', '?'
        // or '#' and is refused, while "page?a=b:c" has end at 4 and its colon at 8, so it passes.
        int colon = url.indexOf(':');
        return colon < 0 || colon > end;
    }

    // 转换为 JavaScript 字符串字面量内容
    private static String jsString(String value) {
        // A null value becomes an empty string, so callers can pass buffer values unchecked.
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20
                    || ch == (char) 0x2028 || ch == (char) 0x2029)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    // 获取备货单内所有的未扫描商品
    public IPage getNotScanProduct() {
        // Returns, as JSON, the order's rows from ModifyByBC_dg1 for the scan page's "unscanned
        // only" link, with a descSpec link added to each row; on failure only the message is set
        // and the result stays false.
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            LocalService svr = new LocalService(this, "TAppTranSN.ModifyByBC_dg1");
            if (!svr.exec("SBNo_", buff.getString("sbNo"))) {
                rm.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                while (dataOut.fetch()) {
                    // descSpec links to the part's info page in a new window and shows
                    // "description,spec" as its text.
                    String descSpec = String.format("<a href='PartInfo?code=%s' target='_blank'>%s,%s</a>", dataOut.getString("PartCode_"), dataOut.getString("Desc_"), dataOut.getString("Spec_"));
                    dataOut.setValue("descSpec", descSpec);
                }
                rm.setData(dataOut.json());
                rm.setResult(true);
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 装箱作业
    private void packingBox(String barcode, double num) throws DataValidateException {
        // Packs (positive num) or unpacks (negative num) one scanned code into the box held in the
        // scanBCEnroll buffer. It resolves the code to a part, checks the part against the order,
        // applies the box multiplier, updates or adds the detail line within the order quantity,
        // and saves the box. Every failure is thrown as DataValidateException.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_ScanBCEnroll");
            svr1.dataIn().head().setValue("Code_", barcode);
            if (!svr1.exec()) {
                throw new DataValidateException(svr1.message());
            }
            DataSet dsBCEnroll = svr1.dataOut();

            LocalService svr2 = new LocalService(this, "TAppTranScanBC.Search_ScanBCUtils");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SBNo_", buff.getString("sbNo"));
            headIn2.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr2.exec()) {
                throw new DataValidateException(svr2.message());
            }
            DataSet dsBCUtils = svr2.dataOut();
            // The part must be one of the order's lines; locate also leaves dsBCUtils on that
            // line, so maxNum below is that part's order quantity.
            if (!dsBCUtils.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                throw new DataValidateException(String.format(Lang.as("商品【%s,%s】的条码 %s 不在当前销售单中！"), dsBCEnroll.getString("Desc_"), dsBCEnroll.getString("Spec_"), barcode));
            }

            // 如果条码与箱条码一样时，数量按箱数量换算
            if (barcode.equals(dsBCEnroll.getString("BoxCode_"))) {
                // For example, scanning the box code of a part with BoxNum_ 12 and num 1 counts as
                // 12 pieces; with num -1 it removes 12.
                num *= dsBCEnroll.getDouble("BoxNum_");
            }
            double maxNum = dsBCUtils.getDouble("Num_");

            LocalService svr3 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("SBNo_", buff.getString("sbNo"));
            headIn3.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr3.exec()) {
                throw new DataValidateException(svr3.message());
            }

            DataSet dataOut = svr3.dataOut();
            // An existing line adds num to its current quantity: 30 already packed plus 12 against
            // an order quantity of 48 gives 42, which is allowed, while 40 plus 12 gives 52 and is
            // rejected by stopRun.
            if (dataOut.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                String msg = String.format(Lang.as("条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！"), barcode);
                num += dataOut.getDouble("Num_");
                DataValidateException.stopRun(msg, num > maxNum);
                dataOut.setValue("Num_", num);
            } else {
                String msg = String.format(Lang.as("条码 %s 在扫描清单中不存在,不得进行退箱扫描作业！"), barcode);
                // A part not yet in the box cannot be unpacked, and a first pack may not exceed
                // the order quantity either.
                DataValidateException.stopRun(msg, num < 0);
                msg = String.format(Lang.as("条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！"), barcode);
                DataValidateException.stopRun(msg, num > maxNum);

                dataOut.append();
                dataOut.copyRecord(dsBCEnroll.current(), "Brand_", "Desc_", "Spec_", "Unit_");
                dataOut.setValue("PartCode_", dsBCEnroll.getString("Code_"));
                dataOut.setValue("CorpNo_", this.getCorpNo());
                dataOut.setValue("SBNo_", buff.getString("sbNo"));
                // It_ is the appended row's record number, so a fourth detail row gets 4.
                dataOut.setValue("It_", dataOut.recNo());
                dataOut.setValue("Num_", num);
                dataOut.setValue("BoxNo_", buff.getString("boxNo"));
                dataOut.setValue("UpdateKey_", Utils.newGuid());
                dataOut.setValue("Final_", false);
                dataOut.post();
            }

            // 数量不大于0则删除该明细
            if (dataOut.getDouble("Num_") <= 0) {
                // Either branch leaves the changed line as the current row; for example, unpacking
                // 2 from a line holding 2 gives 0, and the line is removed before saving.
                dataOut.delete();
            }

            LocalService svr4 = new LocalService(this, "TAppTranScanBC.modify");
            DataRow headIn4 = svr4.dataIn().head();
            // The box head and the whole remaining detail set are sent to modify, which saves the
            // box as a unit.
            headIn4.copyValues(dataOut.head());

            svr4.dataIn().appendDataSet(dataOut);
            if (!svr4.exec()) {
                throw new DataValidateException(svr4.message());
            }
        }
    }

    // 装箱作业，同时保存条码追溯记录
    private void packingBoxSerialNumber(String barcode, double num) throws DataValidateException {
        // Packing for trace-code corporations. The scanned barcode is resolved to a part through
        // searchSerialNumber, checked against the box's existing trace records, and then packed
        // like packingBox does. Afterwards the barcode's trace record is saved on packing or
        // deleted on unpacking. A failed lookup falls back to packingBox only for 204017; other
        // corporations get an exception.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String partCode;
            double oldNum;

            // 查询条码（追溯码）对应的商品
            ServiceSign svr5 = CustomServices.TApp171005Barcode.searchSerialNumber.callLocal(this, DataRow.of("Barcode_", barcode));
            if (svr5.isFail()) {
                // 204017 沿用普通装箱逻辑，其余账套不允许装箱
                if ("204017".equals(this.getCorpNo())) {
                    packingBox(barcode, num);
                    return;
                } else {
                    throw new DataValidateException(svr5.message());
                }
            }

            partCode = svr5.dataOut().getString("PartCode_");
            // oldNum keeps the signed amount requested by the caller, before any accumulation;
            // later it chooses both the record check and whether to save or delete the trace
            // record.
            oldNum = num;
            LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_ScanBCEnroll");
            svr1.dataIn().head().setValue("Code_", partCode);
            if (!svr1.exec()) {
                throw new DataValidateException(svr1.message());
            }
            DataSet dsBCEnroll = svr1.dataOut();

            String despSpec = String.format(Lang.as("商品【%s,%s】的"), dsBCEnroll.getString("Desc_"), dsBCEnroll.getString("Spec_"));

            // 校验条码扫描记录：装箱时校验失败则不允许装箱，退箱时须已存在扫描记录
            ServiceSign svr6 = CustomServices.TApp171005Barcode.inspectBarcode.callLocal(this, DataRow.of("Barcode_", barcode));
            // When packing, a failed inspection stops the operation; when unpacking, a successful
            // inspection stops it with the "no scan record" message. With oldNum 0 neither branch
            // throws.
            if (svr6.isFail()) {
                if (oldNum > 0) {
                    throw new DataValidateException(svr6.message());
                }
            } else if (oldNum < 0) {
                throw new DataValidateException(String.format(Lang.as("%s条码 %s 没有扫描记录，不允许退箱操作！"), despSpec, barcode));
            }

            LocalService svr2 = new LocalService(this, "TAppTranScanBC.Search_ScanBCUtils");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SBNo_", buff.getString("sbNo"));
            headIn2.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr2.exec()) {
                throw new DataValidateException(svr2.message());
            }
            DataSet dsBCUtils = svr2.dataOut();
            if (!dsBCUtils.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                throw new DataValidateException(String.format(Lang.as("%s条码 %s 不在当前销售单中！"), despSpec, barcode));
            }
            // maxNum is the order quantity of the line that locate just found in dsBCUtils.
            double maxNum = dsBCUtils.getDouble("Num_");

            LocalService svr3 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("SBNo_", buff.getString("sbNo"));
            headIn3.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr3.exec()) {
                throw new DataValidateException(svr3.message());
            }

            // 若存在仅判断数量是否相符
            DataSet dataOut = svr3.dataOut();
            if (dataOut.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                String msg = String.format(Lang.as("%s条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！"), despSpec, barcode);
                num += dataOut.getDouble("Num_");
                DataValidateException.stopRun(msg, num > maxNum);
                dataOut.setValue("Num_", num);
            } else {
                // 若不存在验证是否已扫描计划数量
                String msg = String.format(Lang.as("%s条码 %s 在扫描清单中不存在,不得进行退箱扫描作业！"), despSpec, barcode);
                DataValidateException.stopRun(msg, num < 0);

                msg = String.format(Lang.as("%s条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！"), despSpec, barcode);
                // No box-code multiplier applies here; each scan counts num pieces of the resolved
                // part.
                DataValidateException.stopRun(msg, num > maxNum);

                dataOut.append();
                dataOut.copyRecord(dsBCEnroll.current(), "Brand_", "Desc_", "Spec_", "Unit_");
                dataOut.setValue("PartCode_", dsBCEnroll.getString("Code_"));
                dataOut.setValue("CorpNo_", this.getCorpNo());
                dataOut.setValue("SBNo_", buff.getString("sbNo"));
                dataOut.setValue("It_", dataOut.recNo());
                dataOut.setValue("Num_", num);
                dataOut.setValue("BoxNo_", buff.getString("boxNo"));
                dataOut.setValue("UpdateKey_", Utils.newGuid());
                dataOut.setValue("Final_", false);
                dataOut.post();
            }

            int it = dataOut.getInt("It_");
            if (dataOut.getInt("Num_") <= 0) {
                it = dataOut.getInt("It_");
                dataOut.delete();
            }

            LocalService svr4 = new LocalService(this, "TAppTranScanBC.modify");
            DataRow headIn4 = svr4.dataIn().head();
            headIn4.copyValues(dataOut.head());
            svr4.dataIn().appendDataSet(dataOut);
            if (!svr4.exec()) {
                throw new DataValidateException(svr4.message());
            }

            // The order number for the trace record comes from the head of the saved box.
            String tbNo = dataOut.head().getString("SBNo_");
            // 保存条码追溯扫描记录
            ServiceSign svr7 = null;
            // A positive request saves the trace record; zero or a negative request deletes it.
            // Both calls are keyed by barcode, order, line and box.
            if (oldNum > 0) {
                svr7 = CustomServices.TApp171005Barcode.saveBarcode.callLocal(
                        this,
                        DataRow.of("Barcode_", barcode, "TBNo_", tbNo, "It_", it, "BoxNo_", buff.getString("boxNo"))
                );
            } else {
                svr7 = CustomServices.TApp171005Barcode.deleteBarcode.callLocal(
                        this,
                        DataRow.of("Barcode_", barcode, "TBNo_", tbNo, "It_", it, "BoxNo_", buff.getString("boxNo"))
                );
            }

            if (svr7.isFail()) {
                throw new DataValidateException(svr7.message());
            }
        }
    }

    // 获取备货区域
    private List<String> getArreaCode() throws RuntimeException {
        // Returns every area code in the order Get_Code returns them; the list may be empty. A
        // service failure is thrown as a RuntimeException, which execute catches and which
        // scanning lets propagate.
        List<String> items = new ArrayList<>();
        LocalService svr = new LocalService(this, "TAppTranScanBC.Get_Code");
        if (!svr.exec()) {
            throw new RuntimeException(svr.message());
        }

        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch())
            items.add(dataOut.getString("Code_"));
        return items;
    }

    // 增加装箱号（区域-序号）
    private String appendBoxNo(String sbNo, String site) throws DataValidateException {
        // 装箱数量默认为1个箱
        String num = "1";
        // Num_ is passed on to the service as the raw request string; only appendScan checks it
        // for a number beforehand.
        if (!Utils.isEmpty(getRequest().getParameter("Num_")))
            num = getRequest().getParameter("Num_");

        // 新增箱号
        String newBoxNo = "000";
        int no = 0;
        // 打开备货单
        LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
        svr1.dataIn().head().setValue("SBNo", sbNo);
        if (!svr1.exec()) {
            throw new DataValidateException(svr1.message());
        }

        DataSet dataSet = svr1.dataOut();
        while (dataSet.fetch()) {
            String boxNo = dataSet.getString("BoxNo_");
            // Box numbers look like "A-003": the first character is compared with site, and the
            // text after the hyphen is the sequence, with a non-numeric sequence counting as 1.
            // For site "A" and boxes A-001, A-003 and B-002, no ends at 3.
            if (!"".equals(boxNo) && boxNo.substring(0, 1).equals(site) && Utils.strToIntDef(boxNo.substring(2), 1) > no) {
                no = Utils.strToIntDef(boxNo.substring(2), 1);
            }
        }
        // "000" plus the next number keeps at least three digits: 4 gives "0004", whose last three
        // characters are "004", so the new box is "A-004". After 999, the next number gives
        // "0001000" and therefore "A-000".
        newBoxNo += no + 1;
        newBoxNo = String.format("%s-%s", site, newBoxNo.substring(newBoxNo.length() - 3));

        LocalService svr2 = new LocalService(this, "TAppTranScanBC.AppendOrUpdate_ScanList");
        DataRow record = svr2.dataIn().head();
        // The new box starts with zero weight and zero pieces, not final and without list, stamped
        // with the session user and the current time; mode "Append" is sent to
        // AppendOrUpdate_ScanList.
        record.setValue("Num_", num);
        record.setValue("SBNo_", sbNo);
        record.setValue("CorpNo_", this.getCorpNo());
        record.setValue("BoxNo_", newBoxNo);
        record.setValue("ScanSite_", site);
        record.setValue("ScanUser_", this.getSession().getUserName());
        record.setValue("ScanDate_", new Datetime());
        record.setValue("Wight_", 0);
        record.setValue("TNum_", 0);
        record.setValue("Final_", false);
        record.setValue("IsList_", false);
        record.setValue("mode", "Append");
        if (!svr2.exec()) {
            throw new DataValidateException(svr2.message());
        }
        return newBoxNo;
    }

    //生成PDF
    public void printBoxPdf() throws IOException, DocumentException {
        String sbNo = getRequest().getParameter("sbNo");
        String boxNo = getRequest().getParameter("boxNo");
        LocalService svr = new LocalService(this, "TAppTranSN.getReportData");

        // Writes a box report PDF straight to the response. On success, the rows are padded up to
        // 14 lines; on failure, a PDF containing the service message is written instead.
        if (svr.exec("SBNo_", sbNo, "BoxNo_", boxNo)) {
            PrintSNBoxReport export = new PrintSNBoxReport(getResponse());
            int size = svr.dataOut().size();
            svr.dataOut().head().setValue("TotalSize", size);
            // TotalSize keeps the real row count. For example, with 10 rows, blank rows 11 to 14
            // are appended with ShowNull true; with 14 or more rows, nothing is appended.
            if (size < 14) {
                for (int i = size + 1; i <= 14; i++) {
                    svr.dataOut().append();
                    svr.dataOut().setValue("It_", i);
                    svr.dataOut().setValue("Desc_", "");
                    svr.dataOut().setValue("Spec_", "");
                    svr.dataOut().setValue("Num_", "");
                    svr.dataOut().setValue("ShowNull", true);
                }
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Hands one box to the shared print form through the FrmSendPrint buffer and redirects there;
     * printClassName and lastUrl come from the caller's link.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String sbNo = getRequest().getParameter("sbNo");
            String boxNo = getRequest().getParameter("boxNo");

            buff.setValue("sbNo", sbNo);
            buff.setValue("boxNo", boxNo);
            // The print key joins the box and order numbers with a backquote, for example
            // "A-001`S1".
            buff.setValue("tbNo", boxNo + "`" + sbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.SN.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", getRequest().getParameter("lastUrl"));
            return new RedirectPage(this, "FrmSendPrint");
        }
    }

    //批次打印
    public IPage sendPrintALL() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buffP = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {

            // Batch-prints the checked boxes. The order number arrives in the opera parameter from
            // the list page's batch-print link, and an empty selection returns to the list with a
            // message.
            String[] items = getRequest().getParameterValues("checkboxName");
            String sbNo = getRequest().getParameter("opera");

            if (items == null || items.length == 0) {
                buffP.setValue("msg", Lang.as("请勾选需要打印的明细"));
                return new RedirectPage(this, "TFrmPacking");
            }

            String sbNos = "";
            for (String item : items) {
                // Keys are joined with commas and the leading comma is cut off below: boxes A-001
                // and A-002 of order S1 give "A-001`S1,A-002`S1".
                sbNos = sbNos + "," + item + "`" + sbNo;
            }

            buff.setValue("tbNo", sbNos.substring(1));
            buff.setValue("printClassName", "TRptScanBCList");
            buff.setValue("tb", TBType.SN.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", "TFrmPacking");
            return new RedirectPage(this, "FrmSendPrint");
        }
    }

    public IPage export224005() throws WorkingException {
        // Queues an Excel export through ExportExcelQueue, naming this form and the export224005
        // action.
        return new ExportExcelQueue(this).export("TFrmPacking", "TFrmPacking.export224005");
    }

    /**
     * Refreshes the description and spec of the lines in the current box through TAppTranScanBC,
     * using the order and box read through the scanBCEnroll buffer, then returns to the scan page
     * with the result as the message.
     */
    public IPage updateDescSpec() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String sbNo = jspPage.getValue(buff, "sbNo");

            if ("".equals(sbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的销售单！"));
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }
            // The service is fetched as a Spring bean and called directly; its DataSet result
            // carries the failure state and message.
            TAppTranScanBC svr = SpringBean.get(TAppTranScanBC.class);
            DataSet descSpec = svr.updateDescSpec(this, DataRow.of("SBNo_", sbNo, "BoxNo_", jspPage.getValue(buff, "boxNo")));
            if (descSpec.isFail()) {
                buff.setValue("msg", descSpec.message());
            } else {
                buff.setValue("msg", Lang.as("更新品名规格完成！"));
            }

            return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
        }
    }

    /**
     * Routes calls by function code to the base form's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
