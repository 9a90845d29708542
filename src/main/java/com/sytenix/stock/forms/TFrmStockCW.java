/*
 * Maintains a company's stock warehouses through a Spring web form: execute lists and searches
 * them, append creates one, modify edits one, and delete removes one, each by calling the matching
 * TAppStockCW local service. The pages pass one-time "msg" texts to each other through per-user
 * MemoryBuffers keyed "TFrmStockCW" (list page) and "TFrmStockCW.modify" (edit page), written
 * before a RedirectPage and cleared once shown. Every successful append, modify or delete flushes
 * StockCWListCache before redirecting. getAllCW builds a selectable code list for other callers,
 * and searchBetCwCode answers an AJAX request with cloud-warehouse codes that are not yet mapped
 * locally.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.other.CWCode_Recoder;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the request-bound calls
 * such as getRequest and getUserCode are not shared between users.
 */
@Component
@Scope("prototype")
@Webform(module = "TStock", name = "商品库别维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
public class TFrmStockCW extends CustomForm {
    /**
     * Used only by modify, to turn the stored cloud-warehouse company code into its short name.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Used only by modify, to show the names of the last updating user and the creating user.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the list page: a search form with a text box and an enabled-only choice, the Download
     * service filtered by those values, and then either a mobile card view or a desktop grid. A
     * pending message left in the list buffer by append or delete is shown once here.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.put("actionForm", "TFrmStockCW");
        // 增加新库别按钮
        {
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), "TFrmStockCW.append");
        }
        // The buffer key matches the one append and delete write "msg" into, which lets their
        // messages survive the redirect back to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStockCW")) {
            String actionForm = (String) this.getRequest().getAttribute("actionForm");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // 增加搜索栏
            {
                // The onlyEnabled default is placed in dataIn before loadConfig and readAll run,
                // so a value read from the request or buffer afterwards can replace it.
                search.action(actionForm).buffer(buff).dataRow(dataIn).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_execute_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("searchText").autofocus(true));
                search.addBlock(formStyle.getString(Lang.as("选择状态"), "onlyEnabled")
                        .toMap("true", Lang.as("仅有效仓别"))
                        .toMap("false", Lang.as("全部仓别")));
                dataIn.setValue("onlyEnabled", "true");
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
            }

            String temp = search.dataRow().getString("onlyEnabled");
            // An empty value counts as enabled-only, just like "true". For example, "" and "true"
            // give true, while "false" or any other text gives false and lists every warehouse.
            boolean onlyEnabled = "".equals(temp) || "true".equals(temp);
            String searchText = search.dataRow().getString("searchText");
            DataRow headIn = new DataRow();
            // OnlyEnabled is left out entirely, not sent as false, when all warehouses are wanted.
            // SearchText_ is likewise sent only when non-empty, so an empty search puts no text
            // filter on Download.
            if (onlyEnabled) {
                headIn.setValue("OnlyEnabled", onlyEnabled);
            }
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }

            ServiceSign svr = null;
            svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The "no warehouses yet" notice appears only when the search was submitted, so a
            // first visit with an empty list shows no warehouse-list message.
            if (svr.dataOut().size() == 0) {
                if (this.getRequest().getParameter("submit") != null)
                    jspPage.setMessage(Lang.as("您还没有建立任何库别资料！"));
            }

            // Reads the message left by another action, then empties it so it is shown only once.
            // It is set after the empty-list notice, so it is the last message set on the page.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(jspPage.getValue(buff, "msg"));
                buff.setValue("msg", "");
            }

            DataSet dataOut = svr.dataOut();
            // When the request carries a selectTarget attribute, each row links back to that
            // target with its code instead of to the edit page, which turns the list into a
            // picker.
            Object selectTarget = this.getRequest().getAttribute("selectTarget");
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                {
                    VuiBlock310101 line = new VuiBlock310101(chunk);
                    line.slot0(style.getIt());
                    line.slot1(style.getRowString(Lang.as("仓别"), "CWCode_").hideTitle(true));
                    line.slot2(style.getOpera(() -> {
                        // The code is URL-encoded as UTF-8 so names with non-ASCII or reserved
                        // characters survive in the query string. The lambda reads whichever
                        // record dataOut is currently on.
                        String CWCode = Utils.encode(dataOut.getString("CWCode_"), StandardCharsets.UTF_8.name());
                        if (selectTarget != null)
                            return String.format("%s?CWCode=%s", selectTarget, CWCode);
                        return String.format("TFrmStockCW.modify?CWCode=%s", CWCode);
                    }).text(selectTarget != null ? Lang.as("选择") : Lang.as("内容")));
                }

                {
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowBoolean(Lang.as("默认仓别"), "Default_"));
                    // StockState_ is shown by its position in this list: 0 is same as the overall
                    // warehouse, 1 is negatives not allowed, and 2 is negatives allowed. These
                    // match the option codes used by append and modify.
                    line.slot1(style.getRowNumber(Lang.as("负数管控"), "StockState_").toList(List.of(Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数"))));
                }

                {
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowBoolean(Lang.as("停用否"), "Disable_"));
                    line.slot1(style.getRowBoolean(Lang.as("免扫描"), "NotScan_"));
                }

                {
                    VuiBlock1101 line = new VuiBlock1101(chunk);
                    line.slot0(style.getRowString(Lang.as("打印帐号"), "CWAccount_"));
                }
            } else {
                // The desktop grid shows the same records with more columns, including the
                // warehouse type, print account, cloud flag and remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                {
                    new StringField(grid, Lang.as("排序"), "It_", 2).setShortName("").setAlign("center");
                    new StringField(grid, Lang.as("仓别"), "CWCode_", 10).setShortName("");
                    new BooleanField(grid, Lang.as("默认仓别"), "Default_", 4);
                    RadioField col4 = new RadioField(grid, Lang.as("负数管控"), "StockState_", 6);
                    col4.add(Lang.as("同总库别"), Lang.as("不允许为负数"), Lang.as("允许为负数"));
                    new BooleanField(grid, Lang.as("停用否"), "Disable_", 4);
                    new BooleanField(grid, Lang.as("免扫描"), "NotScan_", 4);
                    // The six labels follow the RepairedCW_ codes 0 to 5 that modify uses, where 4
                    // is the cloud warehouse.
                    RadioField col12 = new RadioField(grid, Lang.as("仓别属性"), "RepairedCW_", 4);
                    //此列表为常规仓库种类，涉及总量计算，此页面不允许修改！
                    col12.add(Lang.as("标准仓"), Lang.as("在途仓"), Lang.as("维修仓"), Lang.as("寄卖仓"), Lang.as("云仓"), Lang.as("委外仓"));
                    new StringField(grid, Lang.as("打印帐号"), "CWAccount_", 5);
                    new BooleanField(grid, Lang.as("云仓否"), "IsCsm_", 4);
                    new StringField(grid, Lang.as("备注"), "Remark_", 5);
                    AbstractField opera = new OperaField(grid).setShortName("");
                    // Each row's link uses the same selectTarget rule as the mobile view, with the
                    // code URL-encoded before it goes into the href.
                    opera.createText((ds, html) -> {
                        String CWCode = Utils.encode(ds.getString("CWCode_"), StandardCharsets.UTF_8.name());
                        if (selectTarget != null)
                            html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget, CWCode);
                        else
                            html.print("<a href=\"%s?CWCode=%s\">内容</a>", "TFrmStockCW.modify", CWCode);
                    });
                    opera.setCSSClass_phone("right");
                }
            }

            // Adds the help entry and shortcut links to the part-stock page and the
            // personal-preferences page to the toolbar.
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmStockCW");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPartStock").setName(Lang.as("商品库存管理"));
            UrlRecord url2 = section.addUrl();
            url2.setSite("TFrmMyInputMode").setName(Lang.as("设置我的喜好"));
        }
        return jspPage;
    }

    /**
     * Shows and processes the new-warehouse form. If multi-warehouse management is off, it stores
     * an explanatory message with a settings link and sends the user back to the list. On a valid
     * save it calls Append and redirects to modify for the new code.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        {
            header.addLeftMenu("TFrmStockCW", Lang.as("商品库别维护"));
            header.setPageTitle(Lang.as("增加新库别"));
        }

        // The message is written to the list page's buffer because the redirect goes to execute,
        // which reads and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockCW")) {
            // 判断是否已启用多仓别管理
            if (!EnableWHManage.isOn(this)) {
                UrlRecord url = new UrlRecord()
                        .setSite("TFrmVineOptions.modify")
                        .putParam("code", EnableWHManage.class.getSimpleName())
                        .setTarget(UrlRecord.Target._blank.name());
                // url.getUrl() points to TFrmVineOptions.modify for the EnableWHManage option and
                // opens in a new window because of the _blank target.
                buff.setValue("msg", String.format("您没有启用多仓别管理，若需要启用，请<a href='%s'>设置系统参数</a>", url.getUrl()));
                return new RedirectPage(this, "TFrmStockCW");
            }
        }

        UIFormVertical form1 = jspPage.createForm();
        {
            //追加新库别按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
            form1.setAction("TFrmStockCW.append");
            AbstractField col1 = new StringField(form1, Lang.as("仓别名称"), "CWCode_");
            col1.setRequired(true);
            new StringField(form1, Lang.as("备注"), "Remark_");
            OptionField col3 = new OptionField(form1, Lang.as("负数管控"), "StockState_");
            col3.put("0", Lang.as("0.同总库别")).put("1", Lang.as("1.不允许为负数")).put("2", Lang.as("2.允许为负数"));
            // Code 4, the cloud warehouse type, is not offered here, although modify's list
            // includes it.
            OptionField col10 = new OptionField(form1, Lang.as("仓别属性"), "RepairedCW_");
            col10.put("0", Lang.as("标准仓"));
            col10.put("1", Lang.as("在途仓"));
            col10.put("2", Lang.as("维修仓"));
            col10.put("3", Lang.as("寄卖仓"));
            col10.put("5", Lang.as("委外仓"));
            new StringField(form1, Lang.as("仓别分组"), "Group_");
            // The digits-only pattern and placeholder apply to the browser form. The values reach
            // the service as the raw request strings.
            new DoubleField(form1, Lang.as("正常在途天数"), "WayDays_").setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正确的整数"));
            new DoubleField(form1, Lang.as("最晚在途天数"), "LatestWayDays_").setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正确的整数"));
            CodeNameField fdManage = new CodeNameField(form1, Lang.as("仓管员"), "ManageCode_");
            fdManage.setDialog(DialogConfig.showUserDialog());
            BooleanField col4 = new BooleanField(form1, Lang.as("属性"), "Default_");
            col4.setName(Lang.as("设置为默认仓别"));
            BooleanField col5 = new BooleanField(form1, Lang.as("属性"), "NotScan_");
            col5.setName(Lang.as("设免扫描"));
            // The cloud-warehouse fields and their script appear only when the CSM check passes.
            // The script binds the IsCsm_ and RepairedCW_ change events and calls changeCsmStatus
            // once, so the initial field state matches the checkbox.
            if (DitengCommon.checkCsmVerify(this)) {
                jspPage.addScriptFile("js/stock/TFrmStockCW.js");
                jspPage.addScriptCode(html -> {
                    html.println("$('#IsCsm_').on('change', changeCsmStatus);");
                    html.println("$('#RepairedCW_').on('change', clearContent);");
                    html.println("changeCsmStatus();");
                });

                new BooleanField(form1, Lang.as("是否云仓"), "IsCsm_");
                new CodeNameField(form1, Lang.as("云仓简称"), "csm_corp_no_").setDialog("selectCsmCorpNo");
                new OptionField(form1, Lang.as("对照仓别"), "net_cw_code_");
            }
        }

        // Only a request with a non-blank opera parameter is handled as a save. Otherwise the
        // blank form is returned for first display.
        form1.readAll();
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !submit.trim().isEmpty()) {//判断是否首次读取该页面
            String CWCode = this.getRequest().getParameter("CWCode_");
            String remark = this.getRequest().getParameter("Remark_");
            String stockState = this.getRequest().getParameter("StockState_");
            String notScanTemp = this.getRequest().getParameter("NotScan_");
            String defTemp = this.getRequest().getParameter("Default_");
            String repairedCW = this.getRequest().getParameter("RepairedCW_");
            String group = this.getRequest().getParameter("Group_");
            String wayDays = this.getRequest().getParameter("WayDays_");
            String latestWayDays = this.getRequest().getParameter("LatestWayDays_");
            // Checkbox parameters count as true only when exactly "1". An absent parameter gives
            // null and therefore false.
            boolean isCsm = "1".equals(this.getRequest().getParameter("IsCsm_"));
            String csmCorpNo = this.getRequest().getParameter("csm_corp_no_");
            String netCwCode = this.getRequest().getParameter("net_cw_code_");
            String manageCode = this.getRequest().getParameter("ManageCode_");
            boolean notScan = "1".equals(notScanTemp);
            boolean def = "1".equals(defTemp);

            // The checks run in this order and the first failure stops the save, with the message
            // shown on this same page. The name must be non-blank and at most 10 characters long,
            // measured by String.length; for example, an 11-character name is rejected here before
            // any service call.
            if (CWCode == null || CWCode.trim().isEmpty()) {
                jspPage.setMessage(Lang.as("库别名称不能为空！"));
                return jspPage;
            }

            if (CWCode.length() > 10) {
                jspPage.setMessage(Lang.as("【仓别名称】输入过长,请减少输入,最多允许输入10个字符"));
                return jspPage;
            }

            // The remark limit is 50 characters and the group limit is 20, both checked before the
            // service is called.
            if (remark.length() > 50) {
                jspPage.setMessage(Lang.as("【备注】输入过长,请减少输入,最多允许输入50个字符"));
                return jspPage;
            }

            if (group.length() > 20) {
                jspPage.setMessage(Lang.as("【仓别分组】输入过长,请减少输入,最多允许输入20个字符"));
                return jspPage;
            }

            // A warehouse marked as cloud must name its cloud company. Non-cloud warehouses may
            // leave it empty.
            if (isCsm && Utils.isEmpty(csmCorpNo)) {
                jspPage.setMessage(Lang.as("云仓企业不允许为空！"));
                return jspPage;
            }

            // The success message goes to the edit page's buffer, because that is where the
            // redirect below lands and where modify reads "msg".
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockCW.modify")) {
                DataRow headIn = new DataRow();
                headIn.setValue("CWCode_", CWCode);
                headIn.setValue("Remark_", remark);
                headIn.setValue("NotScan_", notScan);
                headIn.setValue("RepairedCW_", repairedCW);
                headIn.setValue("Default_", def);
                headIn.setValue("StockState_", stockState);
                headIn.setValue("Group_", group);
                headIn.setValue("WayDays_", wayDays);
                headIn.setValue("LatestWayDays_", latestWayDays);
                headIn.setValue("IsCsm_", isCsm);
                headIn.setValue("csm_corp_no_", csmCorpNo);
                headIn.setValue("net_cw_code_", netCwCode);
                headIn.setValue("ManageCode_", manageCode);

                ServiceSign svr = null;
                // On failure the service's own message is shown and the form stays on the append
                // page.
                svr = StockServices.TAppStockCW.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 追加完毕后跳转到该库别的修改页面
                Application.getBean(StockCWListCache.class).flush(this);
                // The code for the message and the redirect is taken from the service's returned
                // head, not from the typed input.
                String newCWCode = svr.dataOut().head().getString("CWCode_");
                buff.setValue("msg", String.format(Lang.as("新增库别 %s 成功！"), newCWCode));
                newCWCode = Utils.encode(newCWCode, StandardCharsets.UTF_8.name());
                // The code is URL-encoded for the query string and arrives at modify under the key
                // "CWCode".
                return new RedirectPage(this, String.format("TFrmStockCW.modify?CWCode=%s", newCWCode));
            }
        }

        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmStockCW.append");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmVineOptions").setName(Lang.as("系统参数设置"));
        }
        return jspPage;
    }

    // 修改指定仓别的信息
    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmStockCW", Lang.as("商品库别维护"));
            header.setPageTitle(Lang.as("修改商品库别"));
        }
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("修改商品库别信息，仓别属性待维修仓、寄卖仓、在途仓涉及商品是否参与总库存数量计算，故不允许修改，只能在新增仓别时确定仓别属性进行保存"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockCW.modify")) {
            // The code comes through getValue with the edit buffer, under the same "CWCode" key
            // that append's and this method's redirects send.
            String cwCode = jspPage.getValue(buff, "CWCode");
            boolean enableSyncERP = EnableSyncERP.isOn(this);
            if (cwCode == null || cwCode.trim().isEmpty()) {
                jspPage.setMessage(Lang.as("库别名称不能为空！"));
                return jspPage;
            }

            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, DataRow.of("CWCode_", cwCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Anything other than exactly one record is rejected, covering both a missing code and
            // an ambiguous match.
            if (dataOut.size() != 1) {
                jspPage.setMessage(Lang.as("找不到该库别的信息！"));
                return jspPage;
            }
            // isYC marks a cloud warehouse (RepairedCW_ enum 云仓). It is used below to lock the
            // disable checkbox, because the helper comment says cloud warehouses are disabled
            // elsewhere.
            boolean isYC = dataOut.getEnum("RepairedCW_", StockCWListEntity.RepairedCWEnum.class)
                    == StockCWListEntity.RepairedCWEnum.云仓;
            UISheetHelp section = new UISheetHelp(toolbar);
            // 汇总人员与时间
            section.setCaption(Lang.as("基本资料"));
            {
                String updateUser = dataOut.getString("UpdateUser_");
                section.addLine(Lang.as("更新人员：%s，%s"), userList.getName(updateUser), dataOut.getDatetime("UpdateDate_"));
                String appUser = dataOut.getString("AppUser_");
                section.addLine(Lang.as("建档人员：%s，%s"), userList.getName(appUser), dataOut.getDatetime("AppDate_"));
            }

            // 没启用ERP则使用系统参数【启用多仓别管控功能】
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The warehouse-access link appears when ERP sync is on or the company config enables
            // warehouse access. Either condition alone is enough.
            if (enableSyncERP || CorpConfig.enableWHAccess(this)) {
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("库别权限管控登记"));
                url.setSite("TFrmWHAccess");
                url.putParam("cwCode", cwCode);
            }
            // Every registered plugin of this interface gets the same link section and code, and
            // can append its own tabs after the built-in link.
            PluginFactory.getPlugins(this, Plugin_TFrmStockCW_modify.class)
                    .forEach(plugin -> {
                        plugin.modify_addSheetUrl(section2, cwCode);
                    });

            UIFormVertical form1 = jspPage.createForm();
            {
                //修改该仓库资料
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));
                form1.setAction("TFrmStockCW.modify");
                AbstractField col1 = new StringField(form1, Lang.as("仓别名称"), "CWCode_");
                col1.setRequired(true).setReadonly(true);
                // Each stored value is placed into the form's current row before form1.readAll is
                // called, which is how the page shows the existing record.
                form1.current().setValue(col1.getField(), cwCode);
                AbstractField col2 = new StringField(form1, Lang.as("序号"), "It_");
                col2.setPlaceholder(Lang.as("请输入正确的整数"));
                col2.setPattern("^\\d+$");
                form1.current().setValue(col2.getField(), dataOut.getInt("It_"));
                AbstractField col3 = new StringField(form1, Lang.as("备注"), "Remark_");
                form1.current().setValue(col3.getField(), dataOut.getString("Remark_"));
                OptionField col4 = new OptionField(form1, Lang.as("负数管控"), "StockState_");
                col4.put("0", Lang.as("0.同总库别")).put("1", Lang.as("1.不允许为负数")).put("2", Lang.as("2.允许为负数"));
                form1.current().setValue(col4.getField(), dataOut.getInt("StockState_"));
                // 此项不可修改，在添加仓别时已确定属性
                OptionField col13 = new OptionField(form1, Lang.as("仓别属性"), "RepairedCW_");
                col13.put("0", Lang.as("标准仓")).put("1", Lang.as("在途仓")).put("2", Lang.as("维修仓")).put("3", Lang.as("寄卖仓")).put("4", Lang.as("云仓")).put("5", Lang.as("委外仓"));
                // The warehouse type is shown read-only, and RepairedCW_ is not included in the
                // Modify request below, so the type cannot be changed from this page.
                col13.setReadonly(true);
                form1.current().setValue(col13.getField(), dataOut.getInt("RepairedCW_"));
                StringField col10 = new StringField(form1, Lang.as("仓别分组"), "Group_");
                form1.current().setValue(col10.getField(), dataOut.getString("Group_"));
                DoubleField col11 = new DoubleField(form1, Lang.as("正常在途天数"), "WayDays_");
                col11.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正确的整数"));
                form1.current().setValue(col11.getField(), dataOut.getString("WayDays_"));
                DoubleField col12 = new DoubleField(form1, Lang.as("最晚在途天数"), "LatestWayDays_");
                col12.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正确的整数"));
                form1.current().setValue(col12.getField(), dataOut.getString("LatestWayDays_"));
                StringField col9 = new StringField(form1, Lang.as("打印帐号"), "CWAccount_");
                form1.current().setValue(col9.getField(), dataOut.getString("CWAccount_"));
                CodeNameField col18 = new CodeNameField(form1, Lang.as("仓管员"), "ManageCode_");
                col18.setNameField("ManageName_");
                col18.setDialog(DialogConfig.showUserDialog());
                form1.current().setValue(col18.getField(), dataOut.getString(col18.getField()));
                form1.current().setValue(col18.getNameField(), dataOut.getString(col18.getNameField()));
                BooleanField col5 = new BooleanField(form1, Lang.as("属性"), "Disable_");
                col5.setName(Lang.as("停用此仓别"))
                        .setReadonly(isYC); //云仓的停用需要在对照仓界面中去停用！
                form1.current().setValue(col5.getField(), dataOut.getBoolean("Disable_"));
                BooleanField col6 = new BooleanField(form1, Lang.as("属性"), "NotScan_");
                col6.setName(Lang.as("设免扫描"));
                form1.current().setValue(col6.getField(), dataOut.getBoolean("NotScan_"));
                BooleanField col8 = new BooleanField(form1, Lang.as("属性"), "Default_");
                col8.setName(Lang.as("设置为默认仓别"));
                form1.current().setValue(col8.getField(), dataOut.getBoolean("Default_"));
                BooleanField col14 = new BooleanField(form1, Lang.as("属性"), "UseCost_");
                col14.setName(Lang.as("是否纳入成本"));
                form1.current().setValue(col14.getField(), dataOut.getBoolean("UseCost_"));
                // The cloud fields appear only for cloud warehouses, and none of them are sent to
                // Modify.
                if (dataOut.getBoolean("IsCsm_")) {
                    AbstractField col15 = new BooleanField(form1, Lang.as("是否云仓"), "IsCsm_").setReadonly(true);
                    form1.current().setValue(col15.getField(), dataOut.getBoolean("IsCsm_"));
                    CodeNameField col16 = new CodeNameField(form1, Lang.as("所属云仓"), "csm_corp_no_");
                    String csmCorp = dataOut.getString("csm_corp_no_");
                    form1.current().setValue(col16.getField(), csmCorp);
                    String corpName = ourInfoList.getShortName(csmCorp);
                    form1.current().setValue(col16.getNameField(), corpName);
                    AbstractField col17 = new StringField(form1, Lang.as("云仓仓别"), "net_cw_code_").setReadonly(true);
                    form1.current().setValue(col17.getField(), dataOut.getString("net_cw_code_"));
                }
            }
            form1.readAll();
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !submit.trim().isEmpty()) {//判断是否首次读取该页面
                String remark = this.getRequest().getParameter("Remark_");
                String stockState = this.getRequest().getParameter("StockState_");
                String notScanTemp = this.getRequest().getParameter("NotScan_");
                String defTemp = this.getRequest().getParameter("Default_");
                String disableTemp = this.getRequest().getParameter("Disable_");
                String useCostTemp = this.getRequest().getParameter("UseCost_");
                String cwAccount = this.getRequest().getParameter("CWAccount_");
                String group = this.getRequest().getParameter("Group_");
                String wayDays = this.getRequest().getParameter("WayDays_");
                String latestWayDays = this.getRequest().getParameter("LatestWayDays_");
                String manageCode = this.getRequest().getParameter("ManageCode_");
                // A blank or non-numeric sort number becomes 0. For example, "abc" gives 0 and
                // "12" gives 12.
                int it = Utils.strToIntDef(this.getRequest().getParameter("It_"), 0);
                //先对长度进行控制
                if (remark.length() > 50) {
                    buff.setValue("msg", Lang.as("【备注】输入过长,请减少输入,最多允许输入50个字符"));
                    return new RedirectPage(this, "TFrmStockCW.modify").put("CWCode", cwCode);
                }
                if (group.length() > 20) {
                    buff.setValue("msg", Lang.as("【仓别分组】输入过长,请减少输入,最多允许输入20个字符"));
                    return new RedirectPage(this, "TFrmStockCW.modify").put("CWCode", cwCode);
                }
                if (cwAccount.length() > 10) {
                    buff.setValue("msg", Lang.as("【打印帐号】输入过长,请减少输入,最多允许输入10个字符"));
                    return new RedirectPage(this, "TFrmStockCW.modify").put("CWCode", cwCode);
                }

                // As in append, each checkbox counts as true only when its parameter is exactly
                // "1".
                boolean notScan = "1".equals(notScanTemp);
                boolean def = "1".equals(defTemp);
                boolean disable = "1".equals(disableTemp);
                boolean useCost = "1".equals(useCostTemp);

                DataRow headIn = new DataRow();
                headIn.setValue("It_", it);
                headIn.setValue("CWCode_", cwCode);
                headIn.setValue("Remark_", remark);
                headIn.setValue("NotScan_", notScan);
                headIn.setValue("Default_", def);
                headIn.setValue("Disable_", disable);
                headIn.setValue("UseCost_", useCost);
                headIn.setValue("StockState_", stockState);
                headIn.setValue("CWAccount_", cwAccount);
                headIn.setValue("Group_", group);
                headIn.setValue("WayDays_", wayDays);
                headIn.setValue("LatestWayDays_", latestWayDays);
                headIn.setValue("ManageCode_", manageCode);

                // Only the editable fields are sent. CWCode_ comes from the loaded code, not from
                // the read-only input.
                ServiceSign svr2 = StockServices.TAppStockCW.Modify.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                // 修改仓库资料成功后返回
                buff.setValue("msg", Lang.as("仓库资料修改成功！"));
                // The cache is flushed after a successful change, before redirecting, so later
                // list readers see the update.
                Application.getBean(StockCWListCache.class).flush(this);
                return new RedirectPage(this, "TFrmStockCW.modify").put("CWCode", cwCode);
            }
            // Shows a message left by append, a previous save or delete, then clears it so a
            // refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //删除该库别资料
    public IPage delete() {

        // Two buffers are opened because the outcome decides which page, and so which buffer, gets
        // the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockCW");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmStockCW.modify")) {
            String CWCode = this.getRequest().getParameter("CWCode");
            if (CWCode == null || CWCode.trim().isEmpty()) {
                buffModify.setValue("msg", Lang.as("库别信息为空，无法删除！"));
                return new RedirectPage(this, "TFrmStockCW.modify");
            }

            ServiceSign svr = StockServices.TAppStockCW.Delete.callLocal(this,
                    DataRow.of("CWCode_", CWCode));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmStockCW.modify");
            }

            buff.setValue("msg", String.format(Lang.as("库别 %s 删除成功！"), CWCode));
            Application.getBean(StockCWListCache.class).flush(this);
            return new RedirectPage(this, "TFrmStockCW");
        }
    }

    /**
     * Calls the GetPartCWList local service and turns each returned code into a CWCode_Recoder
     * whose code and name are both the warehouse code. Only the record equal to cwCode is marked
     * selected; a null cwCode marks none. For example, with codes A and B and cwCode "A", only A
     * is selected. A failed call throws a RuntimeException carrying the service message instead of
     * returning an empty list.
     */
    public static List<CWCode_Recoder> getAllCW(IHandle handle, String cwCode) {
        List<CWCode_Recoder> items = new ArrayList<CWCode_Recoder>();
        CWCode_Recoder item = new CWCode_Recoder();
        LocalService svr = new LocalService(handle, "TAppStockCW.GetPartCWList");
        if (!svr.exec())
            throw new RuntimeException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if (ds.getString("CWCode_").equals(cwCode))
                item.setSelected(item.getCode().equals(cwCode));
            items.add(item);
        }

        return items;
    }

    /**
     * Answers an AJAX request by writing a ResultMessage to the response. It asks the given cloud
     * company, via a remote token, for its warehouses of the requested type linked to this
     * company. It then removes every code already used as net_cw_code_ in ContrastStockcwEntity
     * and returns the rest as a JSON array. For example, remote codes X, Y and Z with Y already
     * mapped give the codes X and Z.
     */
    public void searchBetCwCode() throws IOException {
        ResultMessage rm = new ResultMessage();
        String csmCorp = this.getRequest().getParameter("csmCorpNo");
        String repairedCW = this.getRequest().getParameter("repairedCW");
        // An empty company code stops here with an error result. Result stays unset, and the
        // message is written immediately.
        if ("".equals(csmCorp)) {
            rm.setMessage(Lang.as("云仓简称不允许为空！"));
            this.getResponse().getWriter().print(rm);
            return;
        }

        // 调用云仓服务查出所有符合条件的仓别信息
        ServiceSign svr = CsmServices.SvrStockCW.Download.callRemote(new RemoteToken(this, csmCorp),
                DataRow.of("net_corp_no_", getCorpNo(), "stockcw", true, "repaired_cw_", repairedCW));
        // isFail passes any failure text into rm, so a failed remote call still writes a response
        // that carries only the message.
        if (!svr.isFail(rm::setMessage)) {
            // Keying the map by csm_cw_code_ lets the existing mappings be removed by code, and
            // leaves each code only once.
            Map<String, String> map = svr.dataOut().toMap("csm_cw_code_", "csm_cw_code_");
            Set<ContrastStockcwEntity> set = EntityQuery.findMany(this, ContrastStockcwEntity.class);
            for (ContrastStockcwEntity item : set) {
                if (map.containsKey(item.getNet_cw_code_()))
                    map.remove(item.getNet_cw_code_());
            }
            rm.setData(JsonTool.toJson(map.keySet()));
            rm.setResult(true);
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Dispatch of the requested function id is left to the parent's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    //多仓别界面上的修改页面后置增加功能页签
    public interface Plugin_TFrmStockCW_modify extends Plugin {

        /**
         * Called once per plugin while modify builds its toolbar, after the warehouse-access link,
         * with the shared UISheetUrl section and the current warehouse code.
         */
        void modify_addSheetUrl(UISheetUrl section, String cwCode);
    }

}
