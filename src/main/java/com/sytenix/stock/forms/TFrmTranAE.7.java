package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.stock.services.TranAERecord;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Form for stock count sheets.
 */
@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    private static String toScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Lists lot-number stock for the warehouse held by the modify page, so the user can tick rows
     * and import them into the count sheet passed as tbNo.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));

        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改盘点单"));
        header.setPageTitle(Lang.as("增加批号商品"));
        // This buffer carries the search values and the one-shot message between this page and
        // importLotNo_AE, which writes to the same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.importLotNo"})) {
            // 取临时存储区域
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranAE.modify"})) {
                // The warehouse comes from the modify page's buffer, not from the request.
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");
                // 按钮栏
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // tbNo is escaped because it goes inside a quoted argument of a javascript: URL.
                footer.addButton(Lang.as("导入"),
                        String.format("javascript:submitForm('form2','%s','TFrmTranAE.importLotNo_AE');",
                                toScriptString(tbNo)));
                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.print("trCheck();"));
                // 搜索条件
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranAE.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                // On a phone the extra filters start hidden. On other devices the user can choose
                // to show them.
                int displayAll = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");

                if (!isPhone()) {
                    displayAll = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_")
                                .autofocus(true)));
                search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                search.addBlock(formStyle.getString(Lang.as("批号搜索"), "LotNo_")).display(displayAll);
                search.addBlock(formStyle.getString(Lang.as("品牌搜索"), "Brand_")).display(displayAll);
                search.addBlock(
                        formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog())
                                .placeholder(Lang.as("请点击选择大类")).readonly(true)).display(displayAll);
                // 仅非零库存
                search.addBlock(formStyle.getBoolean(Lang.as("批号库存不等于零"), "Stock")).display(displayAll);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    search.addBlock(formStyle.getString(Lang.as("等级"), "Reject_").toMap("", Lang.as("所有等级"))
                            .toMap("1", Lang.as("合格")).toMap("2", Lang.as("让步接收")).toMap("3", Lang.as("不合格"))
                            .toMap("4", Lang.as("废品")));
                }

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // This is set after readAll, so the warehouse sent to the service is always the
                // buffered one, whatever the request holds.
                search.dataRow().setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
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
                // The value has the form "PartCode`LotNo`warehouse". importLotNo_AE splits it on
                // the backtick and reads positions 0, 1 and 2, so none of these values may contain
                // a backtick.
                selectField.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"tbNos\" "
                                + "name=\"tbNos\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getString("LotNo_"), cwCode));
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);

                DoubleField col3 = new DoubleField(grid, Lang.as("批号库存"), "Stock", 4);

                // The grade column and the cause line are added only when this customer plugin is
                // enabled. The search block for grade above uses the same codes 1 to 4.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    col5 = new StringField(grid, Lang.as("等级"), "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        // A grade outside 1 to 4, including 0, prints a blank cell.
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

                    // 特殊处理，展开按钮里面存异常原因
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue(Lang.as("展开"));
                    opera.setName(Lang.as("异常原因")).setShortName("");
                    opera.createUrl((record, url) -> url.setSite(
                            String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("异常原因"), "Cause_");

                    if (!getClient().isPhone()) {
                        // Hides the cause line when Cause_ is empty. The first cell of that line
                        // is the blank column, so the cause cell spans the remaining master-line
                        // columns. With 9 master fields, it spans 8.
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
                // 当是手机设备时，要重新格式化 grid
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("增加批号商品"));

                // 显示异常讯息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Imports the ticked lot rows into the count sheet named by the "opera" parameter, saves the
     * sheet, and always returns to the search page with a message in the shared buffer.
     */
    public IPage importLotNo_AE() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.importLotNo"})) {
            try (TranAERecord obj = new TranAERecord(this)) {
                StringBuffer msg = new StringBuffer();
                String[] items = getRequest().getParameterValues("tbNos");
                String tbNo = getRequest().getParameter("opera");
                // 打开 AE 单据
                DataSet dataAE = obj.open(tbNo);
                DataRow headAE = dataAE.head();
                DataRow dataIn = new DataRow();
                // If nothing is ticked, the sheet is not saved.
                if (items == null || items.length == 0) {
                    buff.setValue("msg", Lang.as("请先勾选导入的商品明细"));
                    return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                            headAE.getString("WHCode_"));
                } else {
                    for (String item : items) {
                        // Splits the "PartCode`LotNo`warehouse" value built by the checkbox in
                        // importLotNo.
                        String[] arr = item.split("`");
                        String partCode = arr[0];
                        String lotNo = arr[1];
                        String cwCode = arr[2];
                        dataIn.setValue("PartCode_", partCode);
                        dataIn.setValue("LotNo", lotNo);
                        dataIn.setValue("CWCode_", cwCode);

                        ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                        // If one item fails, the method returns at once. Rows appended earlier in
                        // this loop are not saved, because modify is never reached.
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.dataOut().message());
                            // 返回查询界面
                            return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                        }
                        DataSet dataSet = svr.dataOut();
                        // A part and lot pair already on the sheet is not appended again. Only its
                        // quantity and amount are recalculated.
                        if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            dataAE.append();
                            dataAE.copyRecord(dataSet.current(),
                                    new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                                    "CostUP_", "LotNo_"},
                                    new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_",
                                                    "Remark_", "CostUP_", "LotNo_"});
                            // The line number is the 1-based position of the new record. If the
                            // sheet already has 3 lines, the new one gets 4.
                            dataAE.setValue("It_", dataAE.recNo());
                            dataAE.setValue("SpareNum_", 0);
                            // A new line starts with a counted stock of 0. So its difference is
                            // the negative of the current stock: with a current stock of 12, Num_
                            // is -12.
                            dataAE.setValue("NewStock_", 0);
                            dataAE.setValue("CWCode_", cwCode);
                            dataAE.setValue("Remark_", "");
                            dataAE.setValue("Final_", false);
                        }
                        // The difference is counted stock minus book stock. With NewStock_ 8 and
                        // CurStock_ 10, Num_ is -2. With OriUP_ 5, OriAmount_ is -10.
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                        dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    }
                }
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    // 返回查询界面
                    return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                            headAE.getString("WHCode_"));
                }
                if (msg.length() > 0) {
                    buff.setValue("msg", msg.toString());
                } else {
                    buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                }
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // Records the current number of lines on the sheet.
                shop.write((ITBConfig) (Object) TBType.AE, tbNo, dataAE.size());

                // 返回查询界面
                return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAE.getString("WHCode_"));
            }
        }
    }

    /**
     * Asks the service to copy detail line "it" of sheet tbNo. Then it returns to the modify page,
     * which reads the result message from its own buffer.
     */
    public IPage copyBody() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.modify"})) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // Only an exactly empty string sets this message. The service is still called
            // afterwards, and its result message replaces this one.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("盘点单单号不允许为空！"));
            }
            LocalService svr1 = new LocalService(this, "TAppTranAE.copyBody");
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("It_", it);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Appends lot lines from imported rows to sheet tbNo in warehouse cwCode and saves the sheet.
     * A save failure is thrown, not redirected.
     */
    public void excelAppendLotNo(DataSet data, String tbNo, String cwCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.importLotNo"})) {
            try (TranAERecord obj = new TranAERecord(this)) {
                // 打开 AE 单据
                DataSet dataAE = obj.open(tbNo);
                DataRow dataIn = new DataRow();
                data.first();
                while (data.fetch()) {
                    String partCode = data.getString("PartCode_");
                    String lotNo = data.getString("LotNo_");
                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo", lotNo);
                    dataIn.setValue("CWCode_", cwCode);
                    // A row missing either the part code or the lot number is skipped, so it never
                    // reaches the service or the sheet.
                    if (Utils.isEmpty(partCode) || Utils.isEmpty(lotNo)) {
                        continue;
                    }
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                    }
                    DataSet dataSet = svr.dataOut();
                    // If no lot record is found, the line is built from the part master. Book
                    // stock is 0, so Num_ equals the imported counted stock.
                    if (dataSet.eof()) { // 未取得批号资料，按商品资料建立明细
                        if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            PartinfoEntity entity = EntityOne.open(this, PartinfoEntity.class, partCode).get();
                            dataAE.append();
                            // Part, price control, counted stock, remark and lot come from the
                            // imported row itself.
                            dataAE.copyRecord(data.current(),
                                    new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"},
                                    new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"});
                            dataAE.setValue("It_", dataAE.recNo());
                            dataAE.setValue("Desc_", entity.getDesc_());
                            dataAE.setValue("Spec_", entity.getSpec_());
                            dataAE.setValue("Unit_", entity.getUnit_());
                            dataAE.setValue("CurStock_", 0);
                            dataAE.setValue("OriUP_", entity.getInUP_());
                            dataAE.setValue("CostUP_", entity.getCostUP_());
                            dataAE.setValue("CWCode_", cwCode);
                            dataAE.setValue("Final_", false);
                            dataAE.setValue("SpareNum_", 0);
                        }
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                        dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    } else {
                        if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                            dataAE.append();
                            dataAE.copyRecord(dataSet.current(),
                                    new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                                    "CostUP_", "LotNo_", "InUP_"},
                                    new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_",
                                                    "Remark_", "CostUP_", "LotNo_", "OriUP_"});
                            dataAE.setValue("It_", dataAE.recNo());
                            dataAE.setValue("SpareNum_", 0);
                            // Book stock and prices come from the lot record. Only the counted
                            // stock comes from the imported row.
                            dataAE.setValue("NewStock_", data.getDouble("NewStock_"));
                            dataAE.setValue("CWCode_", cwCode);
                            dataAE.setValue("Remark_", "");
                            dataAE.setValue("Final_", false);
                        }
                        // The difference is recalculated for both new and existing lines. With
                        // counted stock 15 and book stock 12, Num_ is 3.
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                        dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    }
                }
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                buff.setValue("msg", String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write((ITBConfig) (Object) TBType.AE, tbNo, dataAE.size());
            }
        }
    }
}
