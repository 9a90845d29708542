package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIDialogForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@Primary
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage searchEONo() {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改"));
        header.setPageTitle(Lang.as("查找超领单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料单"), "javascript:submitForm('form2');");

        // The search buffer is keyed by user and page URL, so the search conditions and the
        // one-shot "msg" survive the redirect back here after a failed append.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchEONo"))) {
            // 加载修改状态模块
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
                jspPage.addScriptCode(html -> html.print("trCheck();"));
                // 建立查找栏位
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(this.getTranBAUrl("searchEONo"))
                        .buffer(buff)
                        .dataRow(dataIn)
                        .strict(false);
                // Optional search fields stay hidden on phones and become user-selectable on PC.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchEONo_search");
                // 当为PC版时选择显示
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchEONo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // Default filters are the EO order prefix and today's date range. They are
                // overridden by the buffered or submitted values during readAll.
                dataIn.setValue("TBNo_", "EO*")
                        .setValue("TBDate_From", new FastDate())
                        .setValue("TBDate_To", new FastDate());
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("超领单号"), "TBNo_")));
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"));
                //部门
                search.addBlock(formStyle.getCodeName(Lang.as("生产部门"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                .display(display);
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                search.loadConfig(this);
                // 接收查找条件内容
                search.readAll(getRequest(), "submit");
                // The order type is forced after readAll, so the request cannot turn this search
                // into one for other order types.
                search.dataRow().setValue("TB_", TBType.EO.name());
                // 服务查找
                var svr = ManufactureServices.SvrTranEO.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm aForm = new UIForm(jspPage.getContent());
                aForm.setId("form2");
                aForm.setAction(this.getTranBAUrl("appendBodyEO"));
                DataGrid grid = jspPage.createGrid(aForm, dataOut);
                // 500 rows per page lets a large batch be ticked and appended in one submit.
                grid.getPages().setPageSize(500);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`\"/>",
                        record.getString("tb_no_")));
                ItField it = new ItField(grid);
                // 第一列
                StringField col1 = new StringField(grid, Lang.as("超领单号"), "tb_no_", 5);
                //单据日期
                DateField col2 = new DateField(grid, Lang.as("单据日期"), "tb_date_");
                // 第二列
                StringField col3 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);
                //备注
                StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 6);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                opera.createUrl((dr, url) -> {
                    url.setSite("FrmTranEO.modify");
                    url.putParam("tbNo", dr.getString("tb_no_"));
                    url.setTarget("_blank");
                });
                // 当为手机版时调整显示
                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(fdSelect, it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }
                // 返回消息
                String msg = jspPage.getValue(buff, "msg");
                // The message is shown once and then cleared, so a refresh does not repeat it.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage searchProPlan() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        header.addLeftMenu(this.getTranBAUrl("modify"), Lang.as("修改生产领料单 "));
        header.setPageTitle(Lang.as("查找生产排程"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("加入领料单"),
                String.format("javascript:appendBA('%s');", getFormId()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchProPlan"))) {
            // 加载修改状态模块
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                });
                UIDialogForm appendBAForm = new UIDialogForm(jspPage.getContent());
                appendBAForm.setId("appendBAForm");
                //制程
                new StringField(appendBAForm, Lang.as("制程"), "newProcName")
                        .setReadonly(true).setDialog("showCusBOMProcessDialogDialog");
                String deptCode = jspPage.getValue(modifyBuff,"deptCode");
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                // 建立查找栏位
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(this.getTranBAUrl("searchProPlan"))
                        .buffer(buff)
                        .dataRow(dataIn)
                        .strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchProPlan_search");
                // 当为PC版时选择显示
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchProPlan_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "PartCode_")));
                //部门名称
                search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})
                        .placeholder(Lang.as("请点击获取部门"))).display(0);
                // When WP QR-code scanning is off, the department defaults to the one stored on
                // the modify page. It is written into the buffer only on the first load, with no
                // "pageno" parameter, so paging keeps whatever the user picked.
                if(!EnableScanWPQRCode.isOn(this)){
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    dataIn.setValue("DeptCode_", deptCode);
                    dataIn.setValue("DeptCode__name", deptName);
                    if(Utils.isEmpty(getRequest().getParameter("pageno"))){
                        search.buffer().setValue("DeptCode_", deptCode);
                        search.buffer().setValue("DeptCode__name", deptName);
                    }
                }
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}"));
                dataIn.setValue("TBDate_From", new FastDate())
                        .setValue("TBDate_To", new FastDate());
                //订单单号
                search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
                //领料状态
                search.addBlock(formStyle.getString(Lang.as("领料状态"), "ToBA_")
                        .toMap("", Lang.as("所有"))
                        .toMap("0", Lang.as("未领料"))
                        .toMap("1", Lang.as("已领料")));
                // These defaults apply only when the buffer and request give no value, because
                // readAll later overrides dataIn with submitted or saved values.
                dataIn.setValue("ToBA_", 0);
                //管理编号
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // These two corp numbers get an extra material filter and column. col10 stays null
                // for everyone else.
                boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
                //材质 (自定义)
                if(isCustom){
                    search.addBlock(formStyle.getString(Lang.as("材质"), "PartType_"));
                }
                //材料名称
                search.addBlock(formStyle.getCodeName(Lang.as("材料名称"), "materialCode",
                                new String[]{DialogConfig.showProductDialog()}))
                        .display(display);
                //仅导入未领完材料
                search.addBlock(formStyle.getBoolean(Lang.as("仅导入未领完材料"), "IsImportAll"))
                        .display(display);
                dataIn.setValue("IsImportAll", true);
                //制程编号
                search.addBlock(formStyle.getCodeName(Lang.as("制程名称"), "ProcCode_",
                                new String[]{ "showBOMProcessDialogDialog" }).field("ProcCode_,ProcName_"))
                        .display(display);
                search.loadConfig(this);
                // 接收查找条件内容
                search.readAll(getRequest(), "submit");
                DataRow headIn = search.dataRow();
                // For this corp the search is always narrowed with MKFinish_ = 0, whatever the
                // user entered.
                if ("194005".equals(getCorpNo())){
                    headIn.setValue("MKFinish_", 0);
                }
                // 服务查找
                var svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm aForm = new UIForm(jspPage.getContent());
                aForm.setId("form2");
                aForm.setAction(this.getTranBAUrl("workAppendBody"));
                // 制程编号
                aForm.addHidden("procCode","");
                // 制程名称
                aForm.addHidden("procName","");
                // 一键导入标识
                aForm.addHidden("isAll","true");
                DataGrid grid = jspPage.createGrid(aForm, dataOut);
                grid.getPages().setPageSize(500);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                // The checkbox carries both the order and the process code, separated by a
                // backtick, because one order can appear once per process.
                fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("ProcCode_")));
                ItField it = new ItField(grid);
                // 第一列
                //单号
                StringField col1 = new StringField(grid, Lang.as("派工单号"), "TBNo_",  5);
                //订单单号
                StringField col2 = new StringField(grid, Lang.as("订单单号"), "OrdNo_",  5);
                //生产日期
                DateField col3 = new DateField(grid, Lang.as("生产日期"), "TBDate_");
                // 第二列
                //订单数量
                DoubleField col4 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_",  3);
                //派工数量
                DoubleField col5 = new DoubleField(grid, Lang.as("派工数量"), "Num_",  3);
                //品名规格
                AbstractField col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_")
                        .setShortName("");
                AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 2)
                        .setShortName("");
                //领料状态
                StringField col8 = new StringField(grid, Lang.as("领料状态"), "ToBA_", 4);
                col8.createText((record, html) ->
                        html.print(record.getInt("ToBA_") == 1 ? Lang.as("已领料") : Lang.as("未领料")));
                StringField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                //材质
                StringField col10 = null;
                if(isCustom){
                    col10 = new StringField(grid, Lang.as("材质"), "PartType_",  5);
                }
                StringField col11 = new StringField(grid, Lang.as("制程"), "ProcName_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                opera.createUrl((dr, url) -> {
                    url.setSite(this.getTranBAUrl("showPartDetail"));
                    url.putParam("wkNo", dr.getString("TBNo_"));
                    url.putParam("procCode", dr.getString("ProcCode_"));
                });
                // Line 1 is a second grid row that shows the remark. Its first cell spans every
                // master column but one, so the remark lines up under the whole row.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "_blank");
                new StringField(line, Lang.as("备注"), "Remark_", 10);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // 当为手机版时调整显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col6, col7, opera);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col1, col5).setTable(true);
                    grid.addLine().addItem(col3, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    // On PC the remark row is hidden for records with an empty Remark_, so blank
                    // second lines do not double the grid height.
                    grid.setBeforeOutput(line1 -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }
                //页首增加帮助信息
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("查找生产排程"));
                // 返回消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 将超领单加入领料单
    public IPage appendBodyEO() {
        // Both buffers use the same user and URL keys as searchEONo and modify, so messages
        // written here show up on whichever page the redirect lands on.
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchEONo"));
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
            // 取出选中的超领单号
            String[] items = getRequest().getParameterValues("items");
            // A submit with nothing ticked sends no "items" parameter at all, so null and empty
            // are both treated as "nothing selected" and bounce back to the search page.
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                return new RedirectPage(this, getTranBAUrl("searchEONo"));
            }
            DataSet dataIn = new DataSet();
            // The target requisition number is taken from the modify buffer, so this only works
            // after the modify page has stored "tbNo" for this user.
            dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo"));
            for (String item : items) {
                // Checkbox values end with a backtick, so split leaves the order number in arr[0].
                // An item without a backtick still yields the whole string in arr[0].
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("EONo_", arr[0]);
            }
            var svr = ManufactureServices.SvrTranEO.appendBABody.callLocal(this, dataIn);
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("searchEONo"));
            }
            modifyBuff.setValue("msg", Lang.as("添加成功！"));
            String msg = svr.dataOut().head().getString("MsgInfo");
            // The service may return extra notes in MsgInfo. When present they are appended to the
            // success message on a new line.
            if (!"".equals(msg))
                modifyBuff.setValue("msg", Lang.as("添加成功！") + "\r\n" + msg);
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }

    // 将派工单加入领料单
    public IPage workAppendBody() {
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("searchProPlan"));
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getTranBAUrl("modify"))) {
            // 取出选中的派工单
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", Lang.as("请选择要加入领料单的记录！"));
                return new RedirectPage(this, getTranBAUrl("searchProPlan"));
            }
            // 取出总制程编号
            String procCode = getRequest().getParameter("procCode");
            // 取出总制程名称
            String procName = getRequest().getParameter("procName");
            //一键导入标识
            String isAll = getRequest().getParameter("isAll");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo"))
                    .setValue("ProcCode_", procCode)
                    .setValue("ProcName_", procName)
                    .setValue("IsImportAll", searchBuff.getBoolean("IsImportAll"));
            for (String item : items) {
                // Each value is "orderNo`procCode", as written by the searchProPlan checkbox.
                // arr[1] exists only when the second part is non-empty, because split drops
                // trailing empty strings.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("WKNo_", arr[0]);
                if(arr.length > 1){
                    // The hidden "isAll" field defaults to "true", so the second part is normally
                    // sent as a process code. Only when the client clears isAll is it sent as a
                    // part code instead.
                    if(Utils.isEmpty(isAll)){
                        dataIn.setValue("PartCode_", arr[1]);
                    }else{
                        dataIn.setValue("ProcCode_", arr[1]);
                    }
                }
                // Rows are posted one by one so each selected order becomes its own detail row in
                // the service input.
                dataIn.post();
            }
            var svr = ManufactureServices.TAppTranBA_WKToBA.execute.callLocal(this, dataIn);
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, getTranBAUrl("searchProPlan"));
            }
            modifyBuff.setValue("msg", Lang.as("添加成功！"));
            String msg = svr.dataOut().head().getString("MsgInfo");
            if (!"".equals(msg))
                modifyBuff.setValue("msg", Lang.as("添加成功！") + "\r\n" + msg);
            return new RedirectPage(this, getTranBAUrl("modify"));
        }
    }
}
