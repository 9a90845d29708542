/*
 * Maintains the list of stock-preparation areas used by barcode scanning. execute lists the areas,
 * append adds one, modify edits an area's remark and delete removes it, each through the matching
 * StockServices.TAppTranScanBC service. All four methods open the same per-user MemoryBuffer named
 * TFrmTranScanBCSite, which carries the selected area code and a one-shot "msg" value across
 * redirects. modify and delete store their outcome in msg and then redirect, and execute or modify
 * shows that message and clears it. List rows link to modify by their Code_, and modify links on
 * to delete.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes Spring build a new instance for each lookup instead of sharing one form
 * object.
 */
@Webform(module = "TStock", name = "设置备货区域", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmTranScanBCSite extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("设置备货区域"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"),
                "TFrmTranScanBCSite.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置备货区域"));

        // Here the buffer is only read, for the pending message; try-with-resources closes it on
        // every return, including the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranScanBCSite")) {
            // The call passes no filter row, unlike the one in modify, so it asks for all areas;
            // on failure the page shows only the service message and no list.
            ServiceSign callSvrSign = StockServices.TAppTranScanBC.SearchScanBCSite.callLocal(this);
            if (callSvrSign.isFail()) {
                jspPage.setMessage(callSvrSign.message());
                return jspPage;
            }

            DataSet dataOut = callSvrSign.dataOut();
            // Phones get a stacked card per record built from blocks, and other clients get a
            // grid; both show the same columns and the same modify link.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString(Lang.as("备货区域"), "Code_"));
                // The lambda reads Code_ from whichever row of dataOut is current when the chunk
                // calls it, not when the block is built.
                block.slot2(chunkStyle.getOpera(() -> {
                    String site = "TFrmTranScanBCSite.modify";
                    UrlRecord url = new UrlRecord();
                    url.setSite(site);
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // Each user field pairs a code column with its matching name column, for example
                // UpdateUser_ with UpdateName_.
                block1.slot0(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName_").row());
                block1.slot1(chunkStyle2.getUserField(Lang.as("建档人员"),"AppUser_", "AppName_").row());

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("更新日期"), "UpdateDate_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("建档日期"), "AppDate_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    new ItField(grid);
                    new StringField(grid, Lang.as("备货区域"), "Code_", 4);
                    new StringField(grid, Lang.as("备注"), "Remark_", 12);
                    new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
                    new StringField(grid, Lang.as("更新日期"), "UpdateDate_", 6);
                    new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
                    new StringField(grid, Lang.as("建档日期"), "AppDate_", 6);
                    OperaField opera = new OperaField(grid);
                    // Every grid row's modify link carries that row's Code_ as the "code"
                    // parameter.
                    opera.createUrl((record, urlLink) -> {
                        urlLink.setSite("TFrmTranScanBCSite.modify");
                        urlLink.putParam("code", record.getString("Code_"));
                    });
                }
            }

            // modify and delete leave this message before redirecting here; clearing it after
            // display stops a page refresh from showing it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * 新增
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranScanBCSite", Lang.as("设置备货区域"));
        header.setPageTitle(Lang.as("新增备货区域"));

        // The form posts back to append itself, so this one method both draws the empty form and
        // handles the submission.
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmTranScanBCSite.append");
        search.setId("append");

        UIFooter footer = jspPage.getFooter();
        // Save submits the form through its id, so the id set just above must stay equal to the
        // one passed here.
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s')", search.getId()));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("备货区域不允许为空"));
        section.addLine(Lang.as("备货区域只允许为一个字母 A-Z"));

        StringField fdCode = new StringField(search, Lang.as("备货区域"), "Code_");
        fdCode.setRequired(true);
        fdCode.setAutofocus(true);
        fdCode.setPlaceholder(Lang.as("备货区域不允许为空"));

        new StringField(search, Lang.as("备注信息"), "Remark_");

        // readAll fills the fields from the request, and the "opera" parameter then tells a
        // submission apart from the first visit.
        search.readAll();
        // 判断是否提交
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign callRemote = StockServices.TAppTranScanBC.AppendScanBCSite
                    .callLocal(this, search.current());

            // On failure the page returns with the entered values still in the form, so the user
            // can correct them.
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }

            // The message reads the code from fdCode before the current row is cleared; clearing
            // afterwards empties the form for the next entry.
            jspPage.setMessage(String.format(Lang.as("备货区域【%s】添加成功！"), fdCode.getString()));
            search.current().clear();
        }

        return jspPage;
    }

    /**
     * 修改
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranScanBCSite", Lang.as("设置备货区域"));
        header.setPageTitle(Lang.as("修改备货区域"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("备货区域不允许为空"));
        section.addLine(Lang.as("备货区域只允许为一个字母 A-Z"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranScanBCSite")) {
            // The redirects back to modify send no parameter, so both modify and delete rely on
            // getValue finding "code" through this buffer; an empty result stops with the
            // required-field message.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("备货区域不允许为空"));
                return jspPage;
            }

            // The search is filtered to this one Code_, and its current row seeds the edit form
            // below.
            ServiceSign callSvrSign = StockServices.TAppTranScanBC.SearchScanBCSite
                    .callLocal(this, DataRow.of("Code_", code));
            if (callSvrSign.isFail()) {
                jspPage.setMessage(callSvrSign.message());
                return jspPage;
            }

            DataSet dataOut = callSvrSign.dataOut();

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranScanBCSite.modify");
            search.setId("modify");
            // The stored record is copied into the form row before the fields are declared and
            // readAll runs.
            search.current().copyValues(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s')", search.getId()));

            // The delete link carries no code parameter; delete obtains the code the same way this
            // method does.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("删除备货区域"));
            url.setSite("TFrmTranScanBCSite.delete");

            // Code_ is read-only because it identifies the record sent to ModifyScanBCSite, so
            // only the remark can change.
            new StringField(search, Lang.as("备货区域"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("备注信息"), "Remark_");

            search.readAll();
            // 判断是否提交
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // 调用服务更新
                ServiceSign callRemote = StockServices.TAppTranScanBC.ModifyScanBCSite
                        .callLocal(this, search.current());
                if (callRemote.isFail()) {
                    jspPage.setMessage(callRemote.message());
                    return jspPage;
                }

                // After saving, the message goes into the buffer and the browser is redirected to
                // modify, which reloads the record and shows the message at the end of this
                // method.
                buff.setValue("msg", String.format(Lang.as("备货区域 %s 修改成功"), code));
                return new RedirectPage(this, "TFrmTranScanBCSite.modify");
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
     * 删除
     */
    public IPage delete() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranScanBCSite")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("备货区域不允许为空"));
                return jspPage;
            }

            ServiceSign callSvrSign = StockServices.TAppTranScanBC.DeleteScanBCSite
                    .callLocal(this, DataRow.of("Code_", code));
            // On failure the message is kept in the buffer, and the user returns to the modify
            // page, which displays it.
            if (callSvrSign.isFail()) {
                buff.setValue("msg", callSvrSign.message());
                return new RedirectPage(this, "TFrmTranScanBCSite.modify");
            }

            buff.setValue("msg", String.format(Lang.as("备货区域 %s 已删除"), code));
            // On success the user goes back to the list, where execute shows the deletion message
            // once.
            return new RedirectPage(this, "TFrmTranScanBCSite");
        }
    }

    /**
     * Routes the requested function name through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
