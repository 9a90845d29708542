package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.List;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage appendReplacePartCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("selectReplaceProduct"));
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("replacePartCode"))) {

            // The message goes into the buffer of the page being redirected to, so it is shown
            // after the redirect.
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要新增的替换材料"));
                return new RedirectPage(this, getTranBAUrl("selectReplaceProduct"));
            }

            String partCode = getRequest().getParameter("partCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("RePartCode_", item);
            }
            // One request row per checked replacement, all under the single main part code in the
            // head.
            ServiceSign svr = StockServices.SvrPartReplace.appendReplacePartCode.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("selectReplaceProduct"));
            }

            buffR.setValue("msg", Lang.as("替换商品添加成功！"));
            return new RedirectPage(this, getTranBAUrl("replacePartCode"));
        }
    }

    public IPage replace() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("replacePartCode"));
             MemoryBuffer buffW = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("workPlanDetailBA"))) {

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buffR.setValue("msg", Lang.as("请先勾选替换的材料"));
                return new RedirectPage(this, getTranBAUrl("replacePartCode"));
            }

            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            String choose = getRequest().getParameter("choose");
            String wpNo = getRequest().getParameter("wpNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
            double total = 0;
            for (String item : items) {
                dataIn.append();
                // Each checked value is "replacementCode`quantity"; a value without a backtick
                // throws ArrayIndexOutOfBoundsException here.
                dataIn.setValue("RePartCode_", item.split("`")[0]);
                dataIn.setValue("ReplaceNum_", item.split("`")[1]);
                total += dataIn.getDouble("ReplaceNum_");
            }
            // The head carries the sum of all replacement quantities, e.g. items "A`2" and "B`3"
            // give 5.
            dataIn.head().setValue("ReplaceNum_", total);
            ServiceSign svr = StockServices.SvrPartReplace.replacePartBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffR.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, getTranBAUrl("replacePartCode"));
            }
            // The choose flag decides which page gets the success message and where the user
            // returns: the work plan detail or the sheet edit page.
            if ("true".equals(choose)) {
                buffW.setValue("msg", Lang.as("商品替换完成！"));
                return new RedirectPage(this, getTranBAUrl("workPlanDetailBA")).put("wpNo", wpNo);
            }
            buff.setValue("msg", Lang.as("商品替换完成！"));
            return new RedirectPage(this, getTranBAUrl("modify")).put("tbNo", tbNo);
        }
    }

    public IPage replaceLog() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        header.setPageTitle(Lang.as("材料替换明细查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("材料替换明细查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("replaceLog"))) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            DataRow dataRow = new DataRow();
            // The default search covers the last month up to today, capped at 500 records, and is
            // used only until the request supplies its own values.
            dataRow.setValue("start_date_time_", new FastDate().inc(Datetime.DateType.Month, -1));
            dataRow.setValue("end_date_time_", new FastDate());
            dataRow.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action(getTranBAUrl("replaceLog"));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().
                    getCustomSearchButton(
                            style.getString(Lang.as("主商品"), "FinalPartCodeText_"),
                            "maxRecord"));

            search.addBlock(style.getString(Lang.as("原始材料"), "PartCodeText_"));
            search.addBlock(style.getString(Lang.as("替换材料"), "RePartCodeText_"));
            search.addBlock(style.getDateRange(Lang.as("替换日期"), "start_date_time_", "end_date_time_"));
            search.loadConfig(this);

            // Request values overwrite the defaults; the resulting row is passed as is to the log
            // search.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = StockServices.SvrPartReplace.logSearch.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                block4.slot1(chunkStyle2.getDescSpecField(dataOut, "FinalPartCode")
                        .title(Lang.as("产品")).descField("FinalPartDesc").specField("FinalPartSpec").row()
                );

                VuiBlock2201 block01 = new VuiBlock2201(chunk);
                block01.slot0(chunkStyle.getString(Lang.as("产品编号"), "FinalPartCode"));
                block01.slot1(chunkStyle.getString(Lang.as("原始类别"), "partClass"));

                VuiBlock1101 block02 = new VuiBlock1101(chunk);
                block02.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_")
                        .title(Lang.as("原始品名规格")).partCode("PartCode_").descField("Desc_").specField("Spec_").row());

                VuiBlock2201 block03 = new VuiBlock2201(chunk);
                block03.slot0(chunkStyle.getString(Lang.as("替品编号"), "RePartCode_"));
                block03.slot1(chunkStyle.getString(Lang.as("替品类别"), "rePartClass"));

                //替品品名规格
                VuiBlock1101 block04 = new VuiBlock1101(chunk);
                block04.slot0(chunkStyle2.getDescSpecField(dataOut, "RePartCode_")
                        .title(Lang.as("替品品名规格")).descField("ReDesc_").specField("ReSpec_").row());
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 产品编号
                new StringField(grid, Lang.as("产品编号"), "FinalPartCode", 6);
                // 产品规格
                DescSpecField col1 = new DescSpecField(grid, Lang.as("产品"), "FinalPartCode");
                col1.setDescField("FinalPartDesc");
                col1.setSpecField("FinalPartSpec");
                // 原始类别
                new StringField(grid, Lang.as("原始类别"), "partClass", 6);
                // 原始编号
                new StringField(grid, Lang.as("原始编号"), "PartCode_", 6);
                // 原始品名规格
                StringField col2 = new StringField(grid, Lang.as("原始品名规格"), "PartCode_", 12);
                col2.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("PartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), record.getString("Desc_"), record.getString("Spec_"));
                });
                // 替品类别
                new StringField(grid, Lang.as("替品类别"), "rePartClass", 6);
                // 替代编号
                new StringField(grid, Lang.as("替品编号"), "RePartCode_", 6);
                // 替代品名
                StringField col3 = new StringField(grid, Lang.as("替品品名规格"), "RePartCode_", 12);
                col3.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("RePartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), record.getString("ReDesc_"), record.getString("ReSpec_"));
                });
                // 替换时间
                new DateTimeField(grid, Lang.as("替换时间"), "ReplaceDate_");
            }

            // The message is cleared after showing so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage contentDeleteBody() {

        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"))) {
            // The sheet number comes from the edit page buffer, not the request, so deletion
            // applies to the sheet last opened for editing.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            DataRow dataRow = DataRow.of("TBNo_", tbNo, "It_", it);
            ServiceSign callLocal = ManufactureServices.TAppTranBA.deleteBody.callLocal(this, dataRow);

            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }

        // The result message is stored in the edit page buffer before redirecting, so it is shown
        // there whether the delete succeeded or failed.
        return new RedirectPage(this, getTranBAUrl("modify"));
    }


    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("appendHead"))) {
            // The user's default outgoing warehouse is saved for appendHead, which reads it after
            // department selection.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("登记生产领料"));
            buff.setValue("proirPage", getId());
            buff.setValue("selectTarget", getTranBAUrl("appendHead"));
        }
        // Department selection runs first and then forwards to appendHead through selectTarget.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("appendHead"));
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId())) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank user default falls back to the company default warehouse.
            String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // A new sheet starts unconfirmed, in CNY at rate 1, with zero amounts and dated today.
            DataRow headIn = new DataRow();
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TB_", TBType.BA.name());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PayType_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("WHCode_", def);

            ServiceSign svr = ManufactureServices.TAppTranBA_append.execute.callLocal(this, headIn);
            // On failure the message goes to this form's own buffer because the redirect returns
            // to the form's main page.
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, this.getId());
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("%s?tbNo=%s", getTranBAUrl("modify"), tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, getTranBAUrl("selectProduct"));
        // The warehouse comes from the buffer of the page that owns the selection, read directly
        // by its key.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BA.name());
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getTranBAUrl("modify"));
             TranBARecord obj = new TranBARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBA = obj.open(tbNo);

            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The head warehouse must appear in the default warehouse list before any line is
            // added; on failure nothing is written and the sheet is left unchanged.
            if (!svr2.dataOut().locate("CWCode_", dsBA.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            final boolean cwctrl = EnableTranDetailCW.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // A code of the form "part`factor" carries a unit multiplier; the quantity becomes
                // num times factor rounded to two decimals, e.g. num 3 with "P01`2.5" gives 7.5 of
                // P01.
                if (partCode.contains("`")) {
                    String[] str = partCode.split("`");
                    partCode = str[0];
                    double assNum = Double.parseDouble(str[1]);
                    num = Utils.roundTo(num * assNum, -2);
                }
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet data = svr1.dataOut();
                // A part already on the sheet only has its Num_ raised, so repeated selections
                // merge into one line instead of adding duplicates.
                if (dsBA.locate("PartCode_", partCode)) {
                    dsBA.setValue("Num_", dsBA.getDouble("Num_") + num);
                } else {
                    // If the stock lookup returns no row and the part is not yet on the sheet,
                    // nothing is appended and the Num1_/OriAmount_ updates below fall on whatever
                    // record is current.
                    if (!data.eof()) {
                        dsBA.append();
                        dsBA.copyRecord(data.current(), new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_"},
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_"});
                        dsBA.setValue("Num_", num);
                        dsBA.setValue("SpareNum_", 0);
                        dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
                        // The line number is the record position after append, so it follows the
                        // count of rows already loaded.
                        dsBA.setValue("It_", dsBA.recNo());
                        dsBA.setValue("TBNo_", tbNo);
                        dsBA.setValue("PartCode_", partCode);
                        // With per-line warehouse control on, each line takes the warehouse the
                        // stock lookup returned; otherwise every line uses the head warehouse.
                        if (cwctrl) {
                            dsBA.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));
                        }
                        dsBA.setValue("CostUP_", 0);
                        dsBA.setValue("Final_", false);
                        // Rate1_ is the divisor for Num1_ below; forcing 0 to 1 keeps Num1_ from
                        // becoming infinite or NaN.
                        if (dsBA.getDouble("Rate1_") == 0) {
                            dsBA.setValue("Rate1_", 1);
                        }
                    }
                }
                // Both derived values are recomputed after every merge or append, e.g. Num_ 12
                // with Rate1_ 4 gives Num1_ 3, and OriUP_ 2.5 gives OriAmount_ 30.
                dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
                dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
            }
            // Lines are saved in one modify call after the loop, so a failure on any part returns
            // before this point and none of the selected parts are saved.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
            } else {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsBA.size());
                // The cart count is updated only after a successful save, using the total number
                // of lines now on the sheet.
                Application.getBean(this, ShoppingImpl.class).write(TBType.BA, tbNo, dsBA.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
}
