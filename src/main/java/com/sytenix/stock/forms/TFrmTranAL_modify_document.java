/*
 * Builds the edit page of a stock assembly/disassembly document by filling the head form, body
 * grid, quantity totals, toolbar links, print link and session buffer from the document's head row
 * and body DataSet. Each override handles one region of the page. Most of them branch on the
 * head's Status_. At 0 the quantity and price cells are editable, delete and add controls appear
 * and the document is written to the shopping list. Status 1 enables the accounting voucher links,
 * and -1 hides the lot number link.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;

public class TFrmTranAL_modify_document extends CustomModifyDocument {

    public TFrmTranAL_modify_document(AbstractForm page, UICustomPage jspPage, UIComponent document) {
        super(page, jspPage);
    }

    @Override
    public void initScript(UIFormHorizontal section) {
        // Status is read once here and formatted with %s into the inline script, so a status of 0
        // produces the call page_main(0);.
        int status = section.current().getInt("Status_");
        jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
        jspPage.addScriptFile("js/stock/al/TFrmTranAL_modify.js");
        jspPage.addScriptCode(html -> {
            html.print("page_main(%s);", status);
            html.print("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));//写入自动保存脚本
        });
    }

    @Override
    public void initHeadFields(UIFormHorizontal section) {
        new StringField(section, Lang.as("拆装单号"), "TBNo_").setReadonly(true);
        // The pattern accepts only a four-digit year, two-digit month and two-digit day joined by
        // hyphens, matching the placeholder.
        new DateField(section, Lang.as("单据日期"), "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}")
                .setDialog(DialogConfig.showDateDialog());
        new StringField(section, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(section, Lang.as("出库仓别"), "WHCode0_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        new StringField(section, Lang.as("入库仓别"), "WHCode1_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        new StringField(section, Lang.as("管理编号"), "ManageNo_");
        new StringField(section, Lang.as("备注"), "Remark_");
        new UserField(section, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(section, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
    }

    @Override
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        AbstractField fdIt = new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
        AbstractField fdPartCode = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
        AbstractField fdType = new StringField(grid, Lang.as("类别"), "Type_", 3);
        // Type_ is stored as a boolean, so true renders the inbound label and false the outbound
        // label; the same flag splits the totals in initDataTotal.
        fdType.createText((dataRow, html) -> {
            if (dataRow.getBoolean("Type_"))
                html.print(Lang.as("入库"));
            else
                html.print(Lang.as("出库"));
        });
        AbstractField fdCWNum = new DoubleField(grid, Lang.as("仓别库存"), "CurStock_", 3);
        DoubleField fdNum = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        // Editing quantity or unit price calls the page script onGridEdit(), letting the client
        // react to changed values.
        fdNum.getEditor().setOnUpdate("onGridEdit()");
        // Quantity and unit price stay writable only while the document status is 0; any other
        // status locks both columns.
        fdNum.setReadonly(status != 0);
        DoubleField fdUP = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
        fdUP.getEditor().setOnUpdate("onGridEdit()");
        fdUP.setReadonly(status != 0);

        AbstractField fdAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
        AbstractField fdRemark = new StringField(grid, Lang.as("备注"), "Remark_", 8).setReadonly(false);
        AbstractField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        OperaField opera = new OperaField(grid);
        opera.setName(Lang.as("查看"));

        // The delete column is added only for status 0, matching the editable state of the
        // quantity and price columns.
        if (status == 0)
            grid.addComponent(fdDelete);

        // The outbound warehouse comes from the head row, not the line, so every row's scan link
        // carries the same warehouse code.
        String cwCode = dataOut().head().getString("WHCode0_");
        // The scan column exists only when the FrmPartSecurity menu is enabled for this account;
        // otherwise fdScan stays null.
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        OperaField fdScan = null;
        if (isPartSecurity) {
            fdScan = new OperaField(grid);
            fdScan.setShortName("").setValue(Lang.as("扫描"));
            // Type_ is mapped to the literal "in" or "out" before it goes into the script call,
            // and the loop-independent status and warehouse values are captured from the enclosing
            // method.
            fdScan.createUrl((dataRow, url) ->
                    url.setSite("javascript:scanSecurityCode('TFrmTranAL.securityCode','%s','%s','%s','%s','%s','%s')",
                            //TBNo，It_, Status_, Type_，PartCode_,WHCode0_
                            dataRow.getString("TBNo_"),
                            dataRow.getString("It_"),
                            status,
                            dataRow.getBoolean("Type_") ? "in" : "out",
                            dataRow.getString("PartCode_"),
                            cwCode));
        }

        // On phones each record is shown as several stacked lines. The first holds sequence, item
        // and view link, with delete and scan added only for status 0. The rest hold type and
        // stock, quantity and price, amount, unit and remark in table form.
        if (form.getClient().isPhone()) {
            PhoneLine line = grid.addLine();
            line.addItem(fdIt, fdPartCode, opera);
            if (status == 0) {
                line.addItem(fdDelete, fdScan);
            }
            grid.addLine().addItem(fdType, fdCWNum).setTable(true);
            grid.addLine().addItem(fdNum, fdUP).setTable(true);
            grid.addLine().addItem(fdAmount, fdAmount).setTable(true);
            grid.addLine().addItem(fdUnit).setTable(true);
            grid.addLine().addItem(fdRemark).setTable(true);
        }
        // The view column is returned so the caller receives the operation field it asked this
        // method to build.
        return opera;
    }

    public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
        // The add button, which goes to product selection, appears only while the status is 0.
        if (status == 0) {
            footer.addButton(Lang.as("增加"), "TFrmTranAL.selectProduct");
        }
    }

    @Override
    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
        PageHelp.get(toolbar,"TFrmTranAL.modify");
    }

    @Override
    public void initDataTotal(UISheetLine num, DataSet dataset) {
        double InNum = 0;
        double InAmount = 0;
        double OutNum = 0;
        double OutAmount = 0;
        // The loop walks every body row and sums each row into the inbound or outbound totals by
        // Type_. Amounts are computed as Num_ times OriUP_. For example, an inbound row with
        // quantity 3 and price 2.5 adds 3 to InNum and 7.5 to InAmount.
        while (dataset.fetch()) {
//显示出入库数量合计值
            if (dataset.getBoolean("Type_")) {//入库
                InNum = InNum + dataset.getDouble("Num_");
                InAmount = InAmount + (dataset.getDouble("Num_") * dataset.getDouble("OriUP_"));
            } else {
                OutNum = OutNum + dataset.getDouble("Num_");
                OutAmount = OutAmount + (dataset.getDouble("Num_") * dataset.getDouble("OriUP_"));
            }
        }
        // Each total gets a fixed element id so it can be located on the rendered page.
        new StrongItem(num).setName(Lang.as("出库数量")).setValue(OutNum).setId("OutNum");
        new StrongItem(num).setName(Lang.as("出库金额")).setValue(OutAmount).setId("OutAmount");
        new StrongItem(num).setName(Lang.as("入库数量")).setValue(InNum).setId("InNum");
        new StrongItem(num).setName(Lang.as("入库金额")).setValue(InAmount).setId("InAmount");
    }

    @Override
    public void initLinkOpera(UIToolbar div, DataSet dataOut, MemoryBuffer buff) {

        UISheetUrl urls = new UISheetUrl(div);
        //商品库存
        urls.addUrl().setName(Lang.as("商品库存管理")).setSite("TFrmPartStock");
        String tbNo = dataOut.head().getString("TBNo_");
        int status = dataOut.head().getInt("Status_");
        //复制此拆装单生成新拆装单   tbNo为原拆装单号
        UrlRecord urlCopy = urls.addUrl();
        urlCopy.setName(Lang.as("复制此拆装单为新拆装单"));
        urlCopy.setSite("TFrmTranAL.copyAL");
        // The copy link passes the current number as copyTBNo, the source from which the new
        // document is built.
        urlCopy.putParam("copyTBNo", tbNo);

        //更新拆装单据的仓别数据  tbNo为当前拆装单号
        UrlRecord urlCopyCWData = urls.addUrl();
        urlCopyCWData.setName(Lang.as("更新仓别库存"));
        urlCopyCWData.setSite("TFrmTranAL.updateStock");
        urlCopyCWData.putParam("tbNo", tbNo);

        // The lot number link is hidden when status is -1 and otherwise passes both number and
        // status as string parameters.
        if (status != -1)
            urls.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranAL.selectLotNo").
                            putParam("tbNo", tbNo).
                    putParam("status", String.valueOf(status));
        // Plugins may append further links under the "modify" key after the built-in ones.
        Plugins.attachMenu(getForm(), urls, "modify");

        // The lot scan link is offered only when that customer plugin is enabled and the document
        // is still at status 0.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            if (status == 0) {
                urls.addUrl().setSite("TFrmTranAL.searchLotNoDetail").setName(Lang.as("批号扫描"));
            }
        }

        //会计凭证
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        // Voucher links need both a status of 1 and execute rights on acc.data.input.
        if ((dataOut.head().getInt("Status_") == 1) && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            // With no voucher number yet, a source-records link is added whose date range starts
            // and ends on the document date. Otherwise the link opens the voucher whose number is
            // the stored one plus "-1", so AC001 becomes AC001-1.
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord urlALLot = FinanceTools2.FrmSourceRecordsUrl(TBType.AL.name(), tbNo, tbDate, tbDate);
                urls.addUrl(urlALLot);
            } else {
                UrlRecord urlALLot = urls.addUrl();
                urlALLot.setName(Lang.as("查看会计凭证"));
                urlALLot.setSite("TFrmAccBook.modify");
                urlALLot.putParam("tbNo", String.format("%s-1", accNo));
                urlALLot.setTarget("TFrmAccBook.modify");
            }
        }
    }


    /**
     * No export links are added for this document.
     */
    @Override
    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    @Override
    public void initPrintReport(UISheetUrl button, DataRow head, String tbNo, ExportFile export) {
        // Status is passed as a string because request parameters are strings.
        String status = head.getString("Status_");
        UrlRecord urlPrint = button.addUrl();
        urlPrint.setName(Lang.as("打印商品拆装单"));
        urlPrint.setSite("TFrmTranAL.sendPrint");
        // Service and key come from the export helper, while the class names pick the exporter and
        // report used for printing.
        urlPrint.putParam("service", export.getService());
        urlPrint.putParam("key", export.getKey());
        urlPrint.putParam("tbNo", tbNo);
        urlPrint.putParam("status", status);
        urlPrint.putParam("class", "TExportTranAL");
        urlPrint.putParam("printClassName", "TRptTranAL");
    }

    @Override
    public void updateBuffer(MemoryBuffer headIn, DataSet dataOut) {
        DataRow head = dataOut.head();
        //更新商品列表
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        // At status 0 the shopping list records this document with its body row count. Any other
        // status removes the entry.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.AL, tbNo, dataOut.size());
        else
            shop.delete(TBType.AL, tbNo);
        //商品拆装进申请单
        headIn.setValue("WHCode0_", head.getString("WHCode0_"));
        // Both warehouse codes are copied into the headIn buffer so the values survive in the
        // user's session.
        headIn.setValue("WHCode1_", head.getString("WHCode1_"));
    }

}
