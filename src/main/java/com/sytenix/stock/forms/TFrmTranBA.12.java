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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage scanLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改领料单"));
        header.setPageTitle(Lang.as("扫描批号"));
        UIFooter footer = jspPage.getFooter();
        if (getClient().isPhone()) {
            footer.addButton(Lang.as("保存"), String.format("javascript:saveTran_phone('%s',this)", getTranBAUrl("saveLotNoDetail")));
        } else {
            footer.addButton(Lang.as("保存"), String.format("javascript:updateData('%s')", getTranBAUrl("saveLotNoDetail")));
        }
        footer.addButton(Lang.as("生效"), getTranBAUrl("modify") + "?submit=true");
        if (getClient().isPhone()) {
            footer.addButton(Lang.as("扫一扫"), String.format("javascript:scanAppendLotNo('%s');", getTranBAUrl("appendLotNoDetail")));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("scanLotNo"))) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.getValue(buff, "cwCode");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("领料单号不允许为空"));
                return jspPage;
            }
            if (getClient().isPhone()) {
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction(getTranBAUrl("appendLotNoDetail"));
                new StringField(search, Lang.as("批号条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描批号条码")).setAutofocus(true);
                new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
                search.readAll();
            } else {
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
            }
            String submit = getRequest().getParameter("submit");
            if (submit != null && "true".equals(submit)) {
                ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, getTranBAUrl("scanLotNo"));
                }
                buff.setValue("msg", Lang.as("单据生效成功！"));
                return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataSet);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            new StringField(grid, "", "CWCode_");
            new StringField(grid, "", "PartCode_");

            StringField col2 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock");
            DoubleField col4 = new DoubleField(grid, Lang.as("长度"), "length");
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col5.setReadonly(false);
            OperaField opera = new OperaField(grid);
            opera.setField("opera").setValue(Lang.as("删除"));
            opera.setName(Lang.as("操作")).setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite(getTranBAUrl("deleteLotNoDetail"));
                url.putParam("CWCode_", record.getString("CWCode_"));
                url.putParam("PartCode_", record.getString("PartCode_"));
                url.putParam("LotNo_", record.getString("LotNo_"));
            });
            if (getClient().isPhone()) {
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            if (!"".equals(buffS.getString("msg"))) {
                jspPage.setMessage(buffS.getString("msg"));
                buffS.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加一笔批号明细
    public IPage appendLotNoDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("scanLotNo"));
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = buffM.getString("tbNo");
            String barcode = getRequest().getParameter("barcode");
            if (barcode != null && barcode.contains("http")) {
                // 扫码带独立域名
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                    return new RedirectPage(this, getTranBAUrl("updateLotNo"));
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("领料单号不允许为空"));
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.notScanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            DataSet dataSet = svr.dataOut();
            ServiceSign svr1 = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            DataSet dataLN = svr1.dataOut();
            DataSet data = new DataSet();
            while (dataLN.fetch()) {
                String partCode = dataLN.getString("PartCode_");
                if (dataSet.locate("PartCode_", partCode)) {
                    data.head().setValue("TBNo_", tbNo);
                    data.head().setValue("LotNo_", barcode);
                    data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                    if (dataLN.getString("CWCode_").equals(dataSet.getString("CWCode_"))) {
                        data.append();
                        data.setValue("PartCode_", partCode);
                        data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                        data.setValue("Num_", dataLN.getDouble("OutNum_"));
                    }
                }
            }
            if (data.eof()) {
                buff.setValue("msg", Lang.as("该商品批号不存在可以添加的明细！"));
                return new RedirectPage(this, getTranBAUrl("scanLotNo"));
            }
            ServiceSign svr2 = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加批号明细成功"));
            }
            return new RedirectPage(this, getTranBAUrl("scanLotNo"));
        }
    }

    // 批号明细保存
    public void saveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                result.setMessage(Lang.as("领料单号不能为空！"));
                getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    public IPage workPlanDetailBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        header.setPageTitle(Lang.as("派工领料明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("workPlanDetailBA"))) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
                String wpNo = getRequest().getParameter("wpNo");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:saveTran_phone('%s',this)", getTranBAUrl("saveWorkDetailBA")));
                footer.addButton(Lang.as("生效"), String.format("%s?wpNo=%s&submit=true", getTranBAUrl("workPlanDetailBA"), encodeParam(wpNo)));
                footer.addButton(Lang.as("扫一扫"), "javascript:scanWorkPlan();");
                DataSet dataOut = new DataSet();
                if (!Utils.isEmpty(wpNo)) {
                    ServiceSign svr = ManufactureServices.TAppTranBA.workPlanDetailBA.callLocal(this, DataRow.of("wpNo", wpNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }
                String submit = getRequest().getParameter("submit");
                if (submit != null && "true".equals(submit)) {
                    ServiceSign svr = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataOut);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, getTranBAUrl("workPlanDetailBA")).put("wpNo", wpNo);
                    }
                    buffM.setValue("msg", Lang.as("所有单据生效成功！"));
                    return new RedirectPage(this, getId());
                }
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                TBLinkField col5 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_", "It_");
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
                StringField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(false);
                StringField col8 = new StringField(grid, Lang.as("订单号"), "OrdNo_", 6);
                StringField col9 = new StringField(grid, Lang.as("订单单序"), "OrdIt_", 6);
                DoubleField col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_");
                DoubleField col11 = new DoubleField(grid, Lang.as("单重"), "SingleWeight_");
                DoubleField col12 = new DoubleField(grid, Lang.as("单长"), "SingleLength_");
                StringField col14 = new StringField(grid, Lang.as("备注"), "Remark_", 9);

                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("替换"));
                opera.setValue(Lang.as("替换"));
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite(getTranBAUrl("replacePartCode"));
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                    url.putParam("choose", "true");
                    url.putParam("wpNo", wpNo);
                });
                OperaField opera1 = new OperaField(grid);
                opera1.setName(Lang.as("批号选择"));
                opera1.setShortName("");
                opera1.createText((record, html) -> {
                    String partCode = record.getString("PartCode_");
                    if (record.getBoolean("UseLotNumber_")) {
                        html.print("<a href=\"%s?partCode=%s&whCode=%s&tbNo=%s&wpNo=%s\">选择</a>",
                                getTranBAUrl("updateLotNo"),
                                encodeParam(partCode),
                                encodeParam(record.getString("CWCode_")),
                                encodeParam(record.getString("TBNo_")),
                                encodeParam(wpNo)
                        );
                    } else {
                        html.print(" ");
                    }
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera, opera1);
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("TBNo_", record.getString("TBNo_") + "-" + record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        html.println(input, col7.getField(), record.getString(col7.getField()), JsonTool.toJson(map));
                    });
                    col14.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)'";
                        html.println(input, col14.getField(), record.getString(col14.getField()));
                    });
                    grid.addLine().addItem(col5, col2).setTable(true);
                    grid.addLine().addItem(col3, col13).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("派工单的草稿领料明细，修改实际领料数量后生效"));
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    private static String encodeParam(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

}
