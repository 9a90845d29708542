package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.vcl.UIForm;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission(value = "stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public interface Plugin_TFrmTranAH_importLotNo extends Plugin {
        void importLotNo_attachColumn(DataGrid dataGrid);
    }

    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改调拨单"));
        header.setPageTitle(Lang.as("增加批号商品"));

        // Plugins are collected before the grid is built and each one may add columns to it
        // through importLotNo_attachColumn.
        List<Plugin_TFrmTranAH_importLotNo> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranAH_importLotNo.class);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                // The source warehouse comes from the modify page's buffer, so this page depends
                // on TFrmTranAH.modify having stored srcWHCode first.
                final String cwCode = buffM.getString("srcWHCode");
                final String tbNo = getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // tbNo comes straight from the request, so it is escaped with toJsString before it
                // goes into the single-quoted javascript: argument.
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','TFrmTranAH.importLotNo_AH');",
                                toJsString(tbNo)));
                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranAH.importLotNo");

                StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
                fdSearchText.setAutofocus(true);

                new StringField(search, Lang.as("品名搜索"), "Desc_");
                new StringField(search, Lang.as("规格搜索"), "Spec_");
                new StringField(search, Lang.as("批号搜索"), "LotNo_");
                new StringField(search, Lang.as("品牌搜索"), "Brand_");

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    OptionField fdReject = new OptionField(search, Lang.as("等级"), "Reject_");
                    fdReject.put("", Lang.as("所有等级"));
                    fdReject.put("1", Lang.as("合格"));
                    fdReject.put("2", Lang.as("让步接收"));
                    fdReject.put("3", Lang.as("不合格"));
                    fdReject.put("4", Lang.as("废品"));
                }

                StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");

                fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
                fdPartClass.setReadonly(true);
                fdPartClass.setDialog("showProductClassDialog");

                // Hidden cwCode and tbNo fields carry these values on every search resubmit, since
                // the form posts back to this same entry.
                new StringField(search, "cwCode", "cwCode").setHidden(true);
                search.current().setValue("cwCode", cwCode);
                new StringField(search, "tbNo", "tbNo").setHidden(true);
                search.current().setValue("tbNo", tbNo);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

                // readAll loads the posted or buffered search values; CWCode_ and Stock are set
                // afterwards so user input can never override the warehouse filter.
                search.readAll();
                search.current().setValue("CWCode_", cwCode);
                search.current().setValue("Stock", true);

                // 查询出结果，并放入 dataGrid 进行显示
                var svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");

                form2.addHidden("CWCode_", cwCode);

                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField selectField = new CustomField(grid, Lang.as("选择"), 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // The checkbox value packs part code, lot number and source warehouse with
                // backticks; importLotNo_AH splits on the same character and reads exactly three
                // parts, so none of these values may contain a backtick.
                selectField.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"),
                        record.getString("LotNo_"),
                        cwCode));

                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                // 扩展字段注入
                pluginsList.forEach(item -> item.importLotNo_attachColumn(grid));

                // The grade column and the second cause line are only shown when the
                // Customer_JiangShan plugin is enabled, matching the grade filter added to the
                // search form above.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 江山专用，显示等级字段
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    col5 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        int reject = record.getInt("Reject_");
                        switch (reject) {
                            case 1:
                                html.print(Lang.as("合格"));
                                break;
                            case 2:
                                html.print(Lang.as("让步接收"));
                                break;
                            case 3:
                                html.print(Lang.as("不合格"));
                                break;
                            case 4:
                                html.print(Lang.as("废品"));
                                break;
                            default:
                                html.print(" ");
                                break;
                        }
                    });

                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> {
                        // Each row's toggle targets the element id "tr<recNo>_1", which ties it to
                        // that record's second grid line.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    // 第二行显示异常原因
                    line1 = grid.getLine(1);

                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");
                    if (!getClient().isPhone()) {
                        // On desktop the cause line is hidden when Cause_ is empty; on a phone it
                        // is always shown.
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                    }
                    // The cause cell spans every master-line column but one, leaving the blank
                    // first cell aligned under the checkbox column.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // Phone layout regroups the same fields into stacked lines instead of one wide
                // row.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{selectField, it, col1});
                    grid.addLine().addItem(new AbstractField[]{col, col0}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col2, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
                }

                // 帮助信息
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                // A message left by importLotNo_AH through the shared buffer is shown once and
                // then cleared, so it does not reappear on the next refresh.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

            }

            return jspPage;
        }
    }

    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public IPage importLotNo_AH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.importLotNo");
                TranAHRecord obj = new TranAHRecord(this);) {
            StringBuffer msg = new StringBuffer();

            // 接收要转移的商品列表
            String[] items = getRequest().getParameterValues("tbNos");

            // 取得要修改的调拨单号
            String tbNo = getRequest().getParameter("opera");
            DataSet dataAH = obj.open(tbNo);
            DataRow headAH = dataAH.head();
            DataRow dataIn = new DataRow();

            // 判断商品品种条数
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                // Nothing was ticked, so the bill is left untouched and the user is sent back with
                // a prompt kept in the buffer.
                return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", headAH.getString("SrcWHCode_"));
            }

            for (String item : items) {
                // 取得商品代码
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];

                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);
                dataIn.setValue("Stock", "Stock");
                var svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    // The first failing item stops the loop before modify, so none of the lines
                    // changed in memory for this request are saved.
                    return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }

                DataSet dataSet = svr.dataOut();

                //更新调拨单
                if (!dataAH.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAH.append();
                    // The service fields Code_, Stock and TBNo_ are copied into PartCode_, Stock_
                    // and PostCode_ on the transfer line; the two arrays pair by position and must
                    // stay the same length and order.
                    dataAH.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock", "TBNo_", "LotNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock_", "PostCode_", "LotNo_"});

                    dataAH.setValue("CorpNo_", this.getCorpNo());
                    dataAH.setValue("TBNo_", tbNo);
                    // It_ takes the current record number right after append, giving the new line
                    // the next sequence number.
                    dataAH.setValue("It_", dataAH.recNo());
                    dataAH.setValue("Num_", 1);
                    dataAH.setValue("SrcCWCode_", headAH.getString("SrcWHCode_"));
                    dataAH.setValue("TarCWCode_", headAH.getString("TarWHCode_"));
                    dataAH.setValue("Remark_", "");
                    dataAH.setValue("Final_", false);
                    // Rate1_ is forced to at least 1 so the box count below never divides by zero.
                    if (dataAH.getDouble("Rate1_") == 0) {
                        dataAH.setValue("Rate1_", 1);
                    }
                } else {
                    //已存在的明细行增加1
                    dataAH.setValue("Num_", dataAH.getDouble("Num_") + 1);
                }
                //计算箱数
                dataAH.setValue("Num1_", dataAH.getDouble("Num_") / dataAH.getDouble("Rate1_"));

            }

            // 保存单据
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                // On a failed save the redirect reads WHCode_ from the head, while the other
                // redirects read SrcWHCode_.
                return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", headAH.getString("WHCode_"));
            }

            // 返回页面
            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            }

            // 计入购物车数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart count is set to the total number of detail lines on the bill after saving,
            // not to the number of items just added.
            shop.write(TBType.AH, tbNo, dataAH.size());

            return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo).put("cwCode", headAH.getString("SrcWHCode_"));
        }
    }

    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");

            // It_ and TBNo_ are passed as received; the result is only reported through the modify
            // page's buffer message.
            var svr = StockServices.TAppTranAH.copyItem.callLocal(this, DataRow.of("It_", it, "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }

            return new RedirectPage(this, "TFrmTranAH.modify");
        }
    }

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", Lang.as("调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改调拨单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("填写物流相关信息"));
        // 取得要修改的调拨单号
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify");

        try {
            var tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the modify page never stored a bill number, so nothing can be
            // loaded.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的调拨单单号！"));
                return jspPage;
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
            // initTran receives the user's auto-save interval from TranAutoSave.
            jspPage.addScriptCode(html -> html.println("initTran('%s');", TranAutoSave.getSecond(this)));

            var svr = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataRow record = dataOut.head();

            // 物流信息
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(record);

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // A plain button that saves through saveTran to TFrmTranAH.saveLogistics rather than
            // submitting the form.
            bt0.setType("button").setOnclick("saveTran('TFrmTranAH.saveLogistics',this)");

            DoubleField doubleField = null;
            new StringField(search, Lang.as("物流公司"), "Logistics_", 4).setReadonly(false);
            new StringField(search, Lang.as("物流单号"), "FastMail_", 4).setReadonly(false);
            doubleField = new DoubleField(search, Lang.as("物流总重"), "LogisticsWeight_");
            doubleField.setReadonly(true);
            doubleField = new DoubleField(search, Lang.as("物流金额"), "TOriAmount_");
            doubleField.setReadonly(true);
            new StringField(search, Lang.as("追踪单号"), "TrackNo_", 4).setReadonly(false);
            new StringField(search, Lang.as("目的地仓"), "DestinationCWCode_", 4).setReadonly(false);
            doubleField = new DoubleField(search, Lang.as("总重量"), "TWeight_");
            doubleField.setReadonly(true);
            doubleField = new DoubleField(search, Lang.as("总箱数"), "TBoxNumber_");
            doubleField.setReadonly(false);

            // 客户
            CodeNameField fdRecCode = new CodeNameField(search, Lang.as("客户"), "CusCode_");
            fdRecCode.setNameField("CusName_");
            fdRecCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdRecCode.setDialog(DialogConfig.showCusDialog());

            search.readAll();

            // 商品明细
            DataGrid grid = new DataGrid(jspPage.getDocument().getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The large page size keeps every detail line on one page for the editable logistics
            // grid.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            DoubleField col4 = new DoubleField(grid, Lang.as("调入数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4);
            // Weight and unit price edits call onGridEdit on the client.
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            DoubleField col8 = new DoubleField(grid, Lang.as("体积"), "Volume_");
            col8.setReadonly(false);
            StringField col9 = new StringField(grid, Lang.as("箱规"), "BoxGauge_", 4);
            col9.setReadonly(false);
            DoubleField col10 = new DoubleField(grid, Lang.as("箱数"), "BoxNumber_");
            col10.setReadonly(false);
            StringField col13 = new StringField(grid, Lang.as("邮编"), "PostCode_", 4);
            col13.setReadonly(false);
            StringField col14 = new StringField(grid, Lang.as("到货仓库"), "ArrivalCWCode_", 4);
            col14.setReadonly(false);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col13}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col14}).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        } finally {
            buff.close();
        }

        return jspPage;
    }
}
