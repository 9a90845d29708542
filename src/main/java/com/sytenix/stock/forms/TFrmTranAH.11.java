package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("入库申请单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranAH.modify"})) {

            String tbNo = page.getValue(buff, "tbNo");
            String whCode = page.getValue(buff, "TarWHCode_");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存出错，未找到调拨单号！"));
                return page;
            }

            ServiceSign svr = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    where -> where.eq("wh_code_", whCode).eq("status_", 2));
            if (csmEntity.isEmpty()) {
                page.setMessage(Lang.as("请先接入云仓"));
                return page;
            }
            ServiceSign svrIw = CsmServices.SvrTranIW.searchIwByAb.callRemote(new RemoteToken(this, csmEntity.get().getCsm_corp_no_()), //
                    DataRow.of("src_no_", tbNo, "netCorpNo", getCorpNo()));
            if (svrIw.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            UIToolbar toolbar = page.getToolBar();
            DataSet dataOut = svrIw.dataOut();
            UIFormHorizontal search = page.createSearch();
            search.setId("search");
            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new CodeNameField(search, Lang.as("托管企业"), "entrust_code_").setNameField("entrustName")
                    .setReadonly(true);
            new CodeNameField(search, Lang.as("供应商"), "sup_code_").setNameField("supName")
                    .setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("数量"), "num_", 3).setReadonly(true);
            new StringField(search, Lang.as("理货费用"), "amount_", 3).setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_").setReadonly(true);
            search.setRecord(dataOut.head());
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> html.println("trPosition();"));
            // 明细部份
            UIForm acform = new UIForm(page.getDocument().getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);
            var it = new StringField(grid, Lang.as("序"), "it_", 2).setReadonly(true);
            it.setShortName("");
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col2.createText((record, html) -> {
                var spec = Utils.isEmpty(record.getString("spec_")) ? "" : new StringBuffer("-").append(record.getString("spec_")).toString();
                html.print(record.getString("desc_") + spec);
            });
            var col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3);
            var col4 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            var col5 = new DoubleField(grid, Lang.as("理货价"), "price_", 3);
            var col6 = new DoubleField(grid, Lang.as("理货费用"), "amount_", 3);
            // 申请导出
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("打印报表"));
            var url = section.addUrl();
            url.setName(Lang.as("入库申请单"));
            url.setSite("TFrmTranAH.sendIWPrint");
            url.putParam("service", csmEntity.get().getCsm_corp_no_());
            url.putParam("key", svr.getExportKey());
            url.putParam("tbNo", dataOut.head().getString("tb_no_"));
            url.putParam("status", dataOut.head().getString("status_"));
            url.putParam("type", "TranIW");
            url.putParam("class", "TExportTranIW");
            url.putParam("printClassName", "TRptTranIW");
            url.setTarget("_blank");
            //判断是否手机端，是则做特殊处理
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            return page;
        }
    }

    public IPage sendIWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"})) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", getRequest().getParameter("service"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public interface Plugin_TFrmTranAH_searchOW extends Plugin {
        void searchOW_attachColumn(IHandle handle, UIComponent item);
    }

    public IPage searchOW() throws WorkingException, DataQueryException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("库别调拨单"));
        header.setPageTitle(Lang.as("查看出库申请单"));

        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.modify"});
             MemoryBuffer buffOW = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAH.searchOW"})
        ) {
            String tbNo = page.getValue(buff, "tbNo");
            String cwCode = page.getValue(buff, "SrcWHCode_");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("销售单号不能为空！"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("wh_code_", cwCode);
                where.eq("status_", 2);
            }).isEmptyThrow(() -> new DataQueryException(Lang.as("未申请接入云仓，请先申请通过后再操作！"))).dataSet();
            String corpNo = dataCsmAccess.getString("csm_corp_no_");

            buffOW.setValue("tbNo", tbNo);
            buffOW.setValue("csm_corp_no_", corpNo);

            DataRow dataRow = new DataRow();
            dataRow.setValue("origin_no_", tbNo);
            ServiceSign svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
            DataSet dataOW = svr.dataOut();
            if (dataOW.eof()) {
                buff.setValue("msg", Lang.as("出库申请单号未找到，请检查数据"));
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // 主表
            UIFormHorizontal form = page.createSearch(buff);
            form.setRecord(dataOW.head());
            new StringField(form, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(form, Lang.as("出库申请单号"), "tb_no_").setReadonly(true);
            new CodeNameField(form, Lang.as("托管企业"), "entrust_code_").setNameField("est_name_").setReadonly(true);
            new StringField(form, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(form, Lang.as("存储仓别"), "wh_code_").setReadonly(true);
            new CodeNameField(form, Lang.as("付款客户"), "cus_code_").setNameField("cus_name_").setReadonly(true);
            new StringField(form, Lang.as("计划交期"), "out_date_").setReadonly(true);
            new StringField(form, Lang.as("管理编号"), "manage_no_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "remark_").setReadonly(true);
            new StringField(form, Lang.as("物流公司"), "logistics_").setReadonly(true);
            new StringField(form, Lang.as("物流单号"), "fast_mail_").setReadonly(true);
            new StringField(form, Lang.as("货运方式"), "freight_way_").setReadonly(true);
            new DoubleField(form.getExpender(), Lang.as("总数量"), "total_num_").setReadonly(true);
            new DoubleField(form.getExpender(), Lang.as("总金额"), "total_amount_").setReadonly(true);


            // 明细部份
            {
                UIForm acForm = new UIForm(page.getContent());
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
                it.setAlign("center");
                it.setShortName("");

                StringField col1 = new StringField(grid, Lang.as("品名规格"), "part_code_", 4);
                col1.createText((record, html) -> {
                    html.print(record.getString("Desc_") + " " + record.getString("Spec_"));
                });
                col1.setReadonly(true);

                var col2 = new DoubleField(grid, Lang.as("库存量"), "stock_", 4).setReadonly(true);
                var col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3).setReadonly(true);
                //拓展字段
                PluginFactory.getPlugins(this, Plugin_TFrmTranAH_searchOW.class)
                .forEach(item -> item.searchOW_attachColumn(this, grid));

                var col6 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4).setReadonly(true);
                var col7 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4).setReadonly(true);
                var col8 = new StringField(grid, Lang.as("出库单号"), "os_no_", 4).setReadonly(true);

                // 判断是否手机端，如果是则作出特殊显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }

            //工具栏
            var toolbar = page.getToolBar(this);
            ExportFile export = new ExportFile("SvrTranOW.download", svr.getExportKey());

            // 申请导出
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印清单"));

            var url = section3.addUrl();
            url.setSite("TFrmTranAH.sendOWPrint");
            url.setName(Lang.as("出库申请单"));
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("tbNo", dataOW.head().getString("tb_no_"));
            url.putParam("status", dataOW.head().getString("status_"));
            url.putParam("class", "TExportTranOW");
            url.putParam("printClassName", "TRptTranOW");
            url.putParam("type", "TranOW");

            return page;
        }
    }

    public IPage sendOWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"});
             MemoryBuffer buffOW = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAH.searchOW"})) {

            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAH.searchOW?tbNo=%s", buffOW.getString("tbNo"));
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OW.name());
            buff.setValue("tableName", "outbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");
            buff.setValue("service", buffOW.getString("csm_corp_no_"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html ->
                html.print("$('header').hide();")
        );
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入调拨单！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // 主表部份
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("调拨单单号：%s"), escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
    
}
