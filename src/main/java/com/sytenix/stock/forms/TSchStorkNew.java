/*
 * Renders a stock-count detail query. Registered plugins may first redirect to another page;
 * otherwise a buffered search form, with a required date range defaulting to the current month,
 * feeds the local DownloadDetail service with Type_ fixed to 1. Unlike the report that needs an
 * explicit submit, this service is called on every visit. Result rows are summed into profit and
 * loss quantities and cost amounts. Rows are laid out as blocks on phones or as a grid elsewhere,
 * and the user's price visibility from ReportOptions decides the cost column and the totals
 * section. An export link and a one-time buffered message follow.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Webform(module = "TStock", name = "盘点清单查询", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TSchStorkNew extends CustomForm {

    /**
     * Each plugin is asked in turn; the first non-null page is returned at once, skipping the
     * form, the service call and the rendering below.
     */
    public IPage execute() {
        for (Plugin_TSchStorkNew_execute plugins : PluginFactory.getPlugins(this, Plugin_TSchStorkNew_execute.class)) {
            var subPage = plugins.execute_getRedirectPage(this);
            if (subPage != null) {
                return subPage;
            }
        }

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("盘点清单查询"));

        // 权限控制
        ReportOptions report = new ReportOptions(this);
        // True for every price-control setting except upHide; when false, the cost price is hidden
        // and the totals section is omitted.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchStorkNew")) {
            DataRow dataRow = new DataRow();
            // Defaults cover the current month: a date mid-month gives its first day as the start
            // and its last day as the end, until readAll replaces them.
            dataRow.setValue("AppDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("AppDate_To", new FastDate().toMonthEof().getDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // Non-strict mode is set before readAll here as well, so it applies to reading the
            // request.
            search.strict(false);
            search.action(TSchStorkNew.class.getSimpleName());

            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones use the "_execute_search" template and other clients the "_execute_search_pc"
            // one; hidden-by-default display applies only to phones.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 定义公共样式
            SsrFormStyleDefault style = search.defaultStyle();

            // The date range is fixed, required and must match a four-two-two digit date pattern,
            // so it stays visible whatever the display setting.
            search.addBlock(style.getDateRange(Lang.as("统计日期"), "AppDate_From", "AppDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)
            ).fixed(search);

            // The warehouse field is read-only and is filled through the stock-location dialog.
            search.addBlock(style.getString(Lang.as("仓别查询"), "CWCode_")
                    .dialog(DialogConfig.showPartStockDialog()).readonly(true)
            ).display(display);
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(style.getString(Lang.as("单号查询"), "TBNo_")).display(display);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品搜索"), "SearchText_")));

            // 解析查询条件
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // headIn is the form's own row, so every value read from the request goes to the
            // service, with Type_ added to that same row.
            DataRow headIn = search.dataRow();
            headIn.setValue("Type_", 1);
            // 透过服务作业搜索
            ServiceSign svr = StockServices.TAppTranHA.DownloadDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 合计金额与数量
            DataSet ds = svr.dataOut();
            // tQty1 and tQty2 hold amounts despite their names: each row adds InUP_ times
            // ProfitNum and InUP_ times LossNum. For example, a row with InUP_ 2.5, ProfitNum 4
            // and LossNum 0 adds 10 to tQty1 and 4 to totalProfitNum.
            double tQty1 = 0.0d, tQty2 = 0.0d, totalProfitNum = 0.0d, totalLossNum = 0.0d;
            while (ds.fetch()) {
                tQty1 += ds.getDouble("InUP_") * ds.getDouble("ProfitNum");
                tQty2 += ds.getDouble("InUP_") * ds.getDouble("LossNum");
                totalProfitNum += ds.getDouble("ProfitNum");
                totalLossNum += ds.getDouble("LossNum");
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                // 定义公共样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock3201 block = new VuiBlock3201(chunk);
                block.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
                block.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block.slot2(chunkStyle.getNumber(Lang.as("盘盈数量"), "ProfitNum"));

                // Without price rights, the loss quantity and creator share a two-slot block at a
                // 1:2 ratio; with them, a three-slot block also shows the OriUP_ cost price.
                if (!showInUP) {
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("盘亏数量"), "LossNum"));
                    block2.slot1(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));
                    block2.ratio(1, 2);
                } else {
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getNumber(Lang.as("盘亏数量"), "LossNum"));
                    block3.slot1(chunkStyle.getNumber(Lang.as("成本单价"), "OriUP_"));
                    block3.slot2(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));
                }

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.addBlock(chunkStyle.getRowString(Lang.as("建档时间"), "AppDate_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.addBlock(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 定义数据表格
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                // 定义栏位
                new ItField(grid);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                new StringField(grid, Lang.as("单位"), "Unit_", 4);
                new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // The cost-price column is created in every case and set to width 0 when prices
                // are hidden.
                AbstractField col2 = new DoubleField(grid, Lang.as("成本单价"), "OriUP_", 4);
                if (!showInUP) {
                    col2.setWidth(0);
                }
                new DoubleField(grid, Lang.as("盘盈数量"), "ProfitNum", 4);
                new DoubleField(grid, Lang.as("盘亏数量"), "LossNum", 4);
                AbstractField col5 = new StringField(grid, Lang.as("建档人员"), "AppName", 4);
                // Each creator name links to the UserInfo page for that row's AppUser_ code,
                // opened in a new tab.
                col5.createUrl((record4, url) -> {
                    url.setSite("UserInfo");
                    url.putParam("code", record4.getString("AppUser_"));
                    url.setTarget("_blank");
                });
                new StringField(grid, Lang.as("建档时间"), "AppDate_", 7);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);

                // 添加至页面
                jspPage.add("grid", grid);
            }

            // The toolbar is built after the content, so help, totals and export are added only
            // once the data is known.
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("盘点清单查询"));

            // The totals are shown only when prices are visible, since two of them are cost
            // amounts.
            if (showInUP) {
                // 合计金额与数量
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                new StrongItem(section).setName(Lang.as("盘盈数量合计")).setValue(totalProfitNum);
                new StrongItem(section).setName(Lang.as("盘亏数量合计")).setValue(totalLossNum);
                new StrongItem(section).setName(Lang.as("盘盈金额合计")).setValue(tQty1);
                new StrongItem(section).setName(Lang.as("盘亏金额合计")).setValue(tQty2);
            }

            // The export link reuses this search's service id and export key.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到文件")).setSite("TSchStorkNew.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left under "msg" in the buffer is shown once and then blanked.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for this form, with the export function itself as the second target.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(
                "TSchStorkNew", "TSchStorkNew.export");
    }

    /**
     * Delegates the function code to the base class's default dispatch.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugins implementing this are looked up per form by PluginFactory; returning null lets
     * execute continue normally.
     */
    public interface Plugin_TSchStorkNew_execute extends Plugin {
        IPage execute_getRedirectPage(IForm form);
    }
}
