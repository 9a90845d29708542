package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranAE extends CustomForm implements ShoppingForm {
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("库存盘点单"));

        // 按钮
        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        if (ps.isAppend()) {
            // 增加新单据
            footer.addButton(Lang.as("增加单据"), "TFrmTranAE.appendStep1");
        }
        // The buffer is scoped to this user and form, so saved search values and the pending
        // message persist between visits; try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            DataRow dataRow = new DataRow();
            // These defaults apply only until readAll below overwrites them from the request: AE*
            // bill numbers, today as both date bounds, status -2, and at most 500 rows.
            dataRow.setValue("TBNo_", "AE*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            // 手机版默认隐藏查询栏位
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranAE.class.getSimpleName());
            // Phones keep the optional search fields hidden by default and use a separate
            // template; the fixed fields below pass display(0) and ignore this value.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // 商品代码查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品查询"), "PartCode_").autofocus(true),
                    "MaxRecord_"));

            // 盘点单号
            search.addBlock(style.getString(Lang.as("盘点单号"), "TBNo_")).display(0);

            // 日期选择
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);

            // 部门选择
            search.addBlock(style.getCodeName(Lang.as("生产部门"), "DeptCode_",
                    new String[]{DialogConfig.showDepartmentDialog()})).display(display);

            // 开启全部客户功能
            boolean showAllCus = ShowAllCus.isOn(this);
            // The maker filter is offered only when the show-all-customers option is on.
            if (showAllCus) {
                // 操作人员
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_",
                        new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            // 状态类型
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            statusMap.display(display);

            // workflowEnabled
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AE.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // The sign-off status choice exists only when workflow is enabled for AE bills;
            // otherwise it would filter on a state those bills never reach.
            if (workFlowEnabled) {
                statusMap.toMap("2", Lang.as("签核状态"));
            }
            // 来源
            FormStringField typeString = style.getString(Lang.as("来源"), "Type_");
            // The empty key means no source filter; keys 0 to 4 are the stored Type_ values, and
            // the phone list and grid radio below must keep the same order so index n shows the
            // label of code n.
            typeString.toMap("", Lang.as("所有库存盘点"));
            typeString.toMap("0", Lang.as("停线手动盘点"));
            typeString.toMap("1", Lang.as("在线手动盘点"));
            typeString.toMap("2", Lang.as("自动异常盘点"));
            typeString.toMap("3", Lang.as("云仓管理盘点"));
            typeString.toMap("4", Lang.as("盘点报告生成"));
            search.addBlock(typeString).display(display);
            // Saved configuration and the request must be read after every block is added, because
            // readAll only fills fields that are already on the form.
            search.loadConfig(this);
            search.strict(false);
            // dataRow now holds the submitted filters and is sent to the search service as-is.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, dataRow);
            // On failure only the message is shown, with no list, toolbar or stacked message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getIt());
                // The URL lambda runs per rendered row and reads the current record of dataOut, so
                // each link carries its own bill number.
                block5.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAE.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("盘点日期"), "TBDate_"));
                // Label order matches Type_ codes 0 to 4, for example a Type_ of 2 shows the third
                // label.
                List<String> list = new ArrayList<>();
                list.add(Lang.as("停线手动盘点"));
                list.add(Lang.as("在线手动盘点"));
                list.add(Lang.as("自动异常盘点"));
                list.add(Lang.as("云仓管理盘点"));
                list.add(Lang.as("盘点报告生成"));
                block1.slot1(chunkStyle.getNumber(Lang.as("来源"), "Type_").toList(list));
                block1.slot2(chunkStyle.getString(Lang.as("部门名称"), "DeptName"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("仓别"), "WHCode_"));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "TOriAmount_", () -> {
                    return "" + dataOut.getDouble("TOriAmount_", -2);
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("印数"), "PrintTimes_", () -> {
                    return "" + dataOut.getDouble("PrintTimes_", -2);
                }));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // 定义栏位
                new ItField(grid);

                // 盘点单号
                TBNoField col1 = new TBNoField(grid, Lang.as("盘点单号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAE.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 日期
                new DateField(grid, Lang.as("盘点日期"), "TBDate_");

                // 来源
                RadioField col3 = new RadioField(grid, Lang.as("来源"), "Type_", 6);
                // Labels are given in Type_ code order, as in the search map.
                col3.add(Lang.as("停线手动盘点"), Lang.as("在线手动盘点"), Lang.as("自动异常盘点"), Lang.as("云仓管理盘点"), Lang.as("盘点报告生成"));

                new StringField(grid, Lang.as("部门名称"), "DeptName", 6);
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);

                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);

                // 更新时间
                DateTimeField col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // 制单人员
                UserField col9 = new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName");

                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                // The blank cell in the first column lines the remark up under the data columns.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                // 第三行
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                // 隐藏字段
                List<AbstractField> items = new ArrayList<>();
                // Update time and maker are handed to the column manager as the optional columns
                // the user can show or hide.
                items.add(col8);
                items.add(col9);

                // 设置读取表格配置
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument is true only when the search returned rows.
                gcm.loadFromMongo("TFrmTranAE", items, grid.dataSet().size() > 0);

                // Extra lines are identified by whether they contain the Remark_ field; the remark
                // line shows only when Remark_ is non-empty, and any other line only when
                // CheckRecord is non-empty, so empty secondary lines take no space.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // 设置栏位所占比例
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The sign-off cell spans the full master field count.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("库存盘点单"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Grid customisation applies only to the desktop grid, so phones do not get the link.
            if (!getClient().isPhone()) {
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAE.setExecuteCustomGrid");
            }
            // The same append right that shows the add button also gates the batch creation,
            // adjustment and report links.
            if (ps.isAppend()) {
                UrlRecord url;
                url = section2.addUrl();
                url.setName(Lang.as("批次生成盘点单"));
                url.setSite("TFrmTranAE.batchAppendStep1");
                url = section2.addUrl();
                url.setName(Lang.as("库存盘点调整"));
                url.setSite("TFrmTranHA");
                url = section2.addUrl();
                url.setName(Lang.as("盘点报告单"));
                url.setSite("TFrmTranAE.stockCheckReport");
            }
            if (ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url;
                url = section3.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("TFrmTranAE.export");
                // The export links carry this search's service id and export key so the export can
                // repeat the same query.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                url = section3.addUrl();
                url.setName(Lang.as("批次导出XLS"));
                url.setSite("TFrmTranAE.batchExport");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                UISheetUrl section4 = new UISheetUrl(toolbar);
                section4.setCaption(Lang.as("导入数据"));
                url = section4.addUrl();
                url.setName(Lang.as("批次导入XLS"));
                url.setSite("TFrmTranAE.batchImportExcel");
            }

            // 消息堆栈
            String msg = jspPage.getValue(buff, "msg");
            // The stacked message is cleared after being shown so it appears only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 用以导出excel
    public IPage export() throws WorkingException {
        // Both exports share the TFrmTranAE queue name and differ only in the callback page.
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.export");
    }

    // 批次导出excel
    public IPage batchExport() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.batchExport");
    }
}
