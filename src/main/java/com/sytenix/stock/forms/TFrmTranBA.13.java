package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

//产品领料与退料
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage updateLotNo() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();

        // This buffer is keyed by user and the updateLotNo URL. The handlers for delete,
        // scan-append, save, select and import all read tbNo, partCode and whCode from this same
        // key, so those values must be set here before they run.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String partCode = jspPage.getValue(buff, "partCode");
            // The value is read only so getValue can load whCode into the buffer. Scan-append and
            // lot selection later read it back as the warehouse code.
            jspPage.getValue(buff, "whCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String wpNo = jspPage.getValue(buff, "wpNo");

            // 增加页面菜单
            String url = String.format("%s?wpNo=%s", getTranBAUrl("workPlanDetailBA"), wpNo);
            header.addLeftMenu(url, Lang.as("派工领料明细"));

            header.setPageTitle(Lang.as("批号修改"));

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            // 底部功能按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("选择批号"), getTranBAUrl("selectLotNo"));
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:saveTran_phone('%s',this)", getTranBAUrl("workSaveLotNoDetail")));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(getTranBAUrl("workScanAppendLotNo"));
            StringField string1 = new StringField(search, Lang.as("批号条码"), "barcode");
            string1.setPlaceholder(Lang.as("请使用采集器扫描批号条码"));
            string1.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            // 数据内容
            ServiceSign sign = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "PartCode_", partCode));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = sign.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // An empty short name hides the column caption in the phone layout.
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);
            StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            // Quantity is the only editable column. Its edits are sent by saveTran_phone to
            // workSaveLotNoDetail.
            col5.setReadonly(false);

            OperaField opera = new OperaField(grid);
            opera.setField("opera").setValue(Lang.as("删除"));
            opera.setName(Lang.as("操作")).setShortName("");
            // Each delete link carries the warehouse and lot of its row. The slip and part numbers
            // are taken from the buffer in workDeleteLotNoDetail.
            opera.createUrl((record, item) -> {
                item.setSite(this.getTranBAUrl("workDeleteLotNoDetail"));
                item.putParam("CWCode_", record.getString("CWCode_"));
                item.putParam("LotNo_", record.getString("LotNo_"));
            });

            // The grid lines are laid out only for phone clients, so a desktop client gets the
            // columns in the default grid layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                // The quantity input carries its row's stock, lot, warehouse and part as JSON in
                // data-num_. onGridEdit_phone uses this to build the rows that are saved.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("扫描批号，修改批号数量"));

            // 显示提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    //修改时扫描批号页面--删除
    public IPage workDeleteLotNoDetail() throws IOException {
        // The same buffer as updateLotNo is used, so the result message appears when the redirect
        // lands there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String lotNo = this.getRequest().getParameter("LotNo_");
            String cwCode = this.getRequest().getParameter("CWCode_");
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");

            ServiceSign callLocal = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this,
                    DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, getTranBAUrl("updateLotNo"));
    }

    //删除不需要的lotno
    public IPage deleteLotNoDetail() throws IOException {
        // The message is written to the scanLotNo buffer because the page redirects there. The
        // slip number is read from the modify buffer. The part code comes from the request, unlike
        // workDeleteLotNoDetail, which takes it from the updateLotNo buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("scanLotNo"));
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));) {
            String lotNo = this.getRequest().getParameter("LotNo_");
            String cwCode = this.getRequest().getParameter("CWCode_");
            String tbNo = buffM.getString("tbNo");
            String partCode = this.getRequest().getParameter("PartCode_");
            ServiceSign callLocal = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this,
                    DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, getTranBAUrl("scanLotNo"));
    }

    //明细页面直接添加批号
    public IPage workScanAppendLotNo() {
        // Slip, part and warehouse come from the buffer filled by updateLotNo. Only the barcode
        // comes from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");
            String barcode = this.getRequest().getParameter("barcode");
            String cwCode = buff.getString("whCode");
            if (barcode.contains("http")) {
                String lotNoStr = "lotNoInfo";
                int index = barcode.indexOf(lotNoStr);
                if (index != -1) {
                    int index2 = barcode.indexOf('=');
                    barcode = barcode.substring(index2 + 1, barcode.length());
                } else {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    return new RedirectPage(this, getTranBAUrl("updateLotNo"));
                }
            }
            // This also catches a URL that ends right after '=', because the substring is then
            // empty.
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("领料单号不允许为空"));
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            }
            ServiceSign callLocal = ManufactureServices.TAppTranBA.downloadLotNo
                    .callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            } else {
                DataSet dataLN = callLocal.dataOut();
                // The head holds the slip, lot and warehouse. Each appended row holds the part,
                // the source slip and its out quantity.
                DataSet data = new DataSet();
                data.head().setValue("TBNo_", tbNo);
                data.head().setValue("LotNo_", barcode);
                data.head().setValue("CWCode_", cwCode);
                // Only rows for both the warehouse and the part held in the buffer are kept. A lot
                // number can have rows in several warehouses or for several parts, and only these
                // two must be added to this pick slip.
                while (dataLN.fetch()) {
                    if (dataLN.getString("CWCode_").equals(cwCode) && dataLN.getString("PartCode_").equals(partCode)) {
                        data.append();
                        data.setValue("PartCode_", partCode);
                        data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                        data.setValue("Num_", dataLN.getDouble("OutNum_"));
                    }
                }
                // Nothing was appended when no row matched, so the cursor is still at eof. This
                // catches both an empty service result and a result with no matching rows.
                if (data.eof()) {
                    buff.setValue("msg", Lang.as("该商品批号不存在可以添加的明细！"));
                    return new RedirectPage(this, getTranBAUrl("updateLotNo"));
                }
                ServiceSign callLocal1 = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);
                if (callLocal1.isFail()) {
                    buff.setValue("msg", callLocal1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("添加批号明细成功"));
                }
                return new RedirectPage(this, getTranBAUrl("updateLotNo"));
            }
        }
    }

    //修改界面保存
    public void workSaveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();

        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        // An empty or missing JSON list leaves the set at eof, and the request is refused as
        // having no changes.
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"))) {
            String tbNo = buff.getString("tbNo");
            // Without a slip number in the buffer, the lines cannot be tied to a slip, so nothing
            // is saved.
            if (Utils.isEmpty(tbNo)) {
                result.setMessage(Lang.as("领料单号不能为空！"));
                this.getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // The cursor is rewound before the loop, because fetch moves to each record in turn
            // starting from the current position.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign sign = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (sign.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(sign.dataOut().message());

            }
        }
        this.getResponse().getWriter().print(result);
    }

    //选择批号在添加到该领料单
    public IPage selectLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu(getTranBAUrl("updateLotNo"), Lang.as("批号修改"));
        header.setPageTitle(Lang.as("批号选择"));

        // The selectLotNo buffer holds only this page's message. Part and warehouse are read from
        // the updateLotNo buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("selectLotNo"));) {
            try (MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    getTranBAUrl("updateLotNo"));) {
                jspPage.addScriptCode((html) -> html.print("trCheck();"));
                String partCode = buffU.getString("partCode");
                String cwCode = buffU.getString("whCode");

                // 底部功能按钮
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton(Lang.as("导入"), "javascript:submitForm('form2');");

                // The lots offered for selection are those in stock for the part and warehouse
                // chosen on the update page.
                ServiceSign signIn = StockServices.SvrLotNo.importLotNo
                        .callLocal(this, DataRow.of("PartCode_", partCode, "CWCode_", cwCode, "Stock", "Stock"));

                if (signIn.isFail()) {
                    jspPage.setMessage(signIn.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = signIn.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction(getTranBAUrl("appendLotNoBA"));

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField idField = new CustomField(grid, Lang.as("选择"), 1);
                idField.setShortName("");
                idField.setAlign("center");
                // Every checkbox shares the id and name "tbNos". The footer's check-all works on
                // that id, and appendLotNoBA reads the checked lot numbers under that name.
                idField.createText((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s\"/>",
                            record.getString("LotNo_"));
                });
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(idField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("选择批号"));

                // 显示提示讯息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    //在选择界面直接导入商品明细
    public IPage appendLotNoBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("selectLotNo"));
             MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("updateLotNo"));) {
            String[] items = this.getRequest().getParameterValues("tbNos");
            String partCode = buffU.getString("partCode");
            String cwCode = buffU.getString("whCode");
            String tbNo = buffU.getString("tbNo");
            // getParameterValues returns null when no checkbox was checked, so both null and an
            // empty array are treated as "nothing selected".
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                return new RedirectPage(this, getTranBAUrl("selectLotNo"));
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            dataIn.head().setValue("CWCode_", cwCode);
            dataIn.head().setValue("TBNo_", tbNo);
            // The same dataIn is sent once for each checked lot, with one more row appended each
            // time. The second call therefore gets rows for both the first and second lots. Only
            // the last call's message is kept in the buffer, so an earlier failure is overwritten
            // if a later call succeeds.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("LotNo_", item);
                ServiceSign callLocal = ManufactureServices.TAppTranBA.workAppendLotNoBA.callLocal(this, dataIn);
                if (callLocal.isFail()) {
                    buff.setValue("msg", callLocal.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("导入成功"));
                }
            }
        }
        return new RedirectPage(this, getTranBAUrl("selectLotNo"));
    }

    //派工领料明细save
    public void saveWorkDetailBA() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }
        // This buffer is opened but never read or written in this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            DataSet dataIn = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign sign = ManufactureServices.TAppTranBA.saveWorkDetailBA.callLocal(this, dataIn);
            if (sign.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(sign.dataOut().message());

            }
        }

        this.getResponse().getWriter().print(result);
    }

    //取消生效、生效功能
    public IPage batchActionOrCancel() {
        ServiceSign callLocal = null;
        // Messages go to this form's own buffer, because every path redirects back to getId().
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId());) {
            String[] items = this.getRequest().getParameterValues("items");
            String status = this.getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, getId());
            }

            DataSet dataSet = new DataSet();
            // Each item is a backtick-joined value, and only the first segment, the pick slip
            // number, is sent. A value with no backtick passes through whole.
            for (int i = 0; i < items.length; i++) {
                String[] tbNos = items[i].split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", tbNos[0]);
            }

            dataSet.head().setValue("status", status);
            // Only status "1" is reported as a successful activation. Any other value, including a
            // missing one, is reported as a revocation. On failure the service message replaces
            // this text.
            String msg = "1".equals(status) ? Lang.as("生效成功") : Lang.as("撤销成功");
            callLocal = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataSet);
            if (callLocal.isFail()) {
                msg = callLocal.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, getId());
        }
    }

}
