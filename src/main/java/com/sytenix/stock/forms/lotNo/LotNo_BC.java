/*
 * Manages lot numbers for the document lines stored in table tranb1: a page to pick lots, a way to
 * record outbound lot rows, and a way to post or reverse their quantities. selectLotNo loads the
 * document's lot data from a local service and shows it in a grid. It then reads the "opera"
 * request parameter and either calls the status-update service or runs automatic lot selection,
 * then redirects. save records outbound detail rows. updateNum_Status later marks those rows final
 * and moves their quantities onto the source lot rows and the lot totals. Plugins can change its
 * query and add validation.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("销售单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BC extends Handle implements LotNoManager {

    /**
     * Passed as the last argument to the client-side selectLotNo call in every grid row link. It
     * stays false unless setAppointLotNo is called before selectLotNo.
     */
    private boolean appointLotNo;

    public void setAppointLotNo(boolean appointLotNo) {
        this.appointLotNo = appointLotNo;
    }

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    public String getFormId() {
        return "TFrmTranBC.modify";
    }

    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranBC.update_status;
    }

    public String getTable() {
        return "tranb1";
    }

    /**
     * Status 0 is the only editable state: it adds the footer buttons and a per-row select link.
     * Other statuses render the same grid read-only. Request handling runs after the grid is
     * built, so a failed status update can return this populated page with its message.
     */
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        UIHeader header = jspPage.getHeader();
        setHeader(header);
        UIToolbar toolbar = jspPage.getToolBar(form);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("启用批号管理的商品，选择对应的批号"));
        section.addLine(Lang.as("点击下方选择批号按钮，由系统自动选择商品批号"));
        //底部
        UIFooter footer = jspPage.getFooter();
        // The two buttons call submitForm with '1' (select lots) and '0' (take effect). Only the
        // value '0' is treated specially when opera is read below.
        if (status == 0) {
            footer.addButton(Lang.as("选择批号"), "javascript:submitForm('form2','1');");
            footer.addButton(Lang.as("生效"), "javascript:submitForm('form2','0');");
        }
        // One dataset, keyed by document number and table name, feeds every column and link below.
        DataSet ds = StockServices.SvrLotNo.getLotData.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Table", getTable()))
                .dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        DataGrid listGrid = jspPage.createGrid(form2, ds);
        ItField it = new ItField(listGrid);
        StringField col0 = new StringField(listGrid, Lang.as("商品编号"), "PartCode_", 5);
        // The lot-source option is read for document type AB. A value of 2 or 3 adds a LotNo_
        // column with a different caption, and any other value adds no lot column.
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this,
                        DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow()
                .getInt("LotNoSource_");
        if (lotNoSource == 2) {
            new StringField(listGrid, Lang.as("订单号"), "LotNo_", 5);
        } else if (lotNoSource == 3) {
            new StringField(listGrid, Lang.as("管理编号"), "LotNo_", 5);
        }
        DescSpecField col1 = new DescSpecField(listGrid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        StringField col2 = new StringField(listGrid, Lang.as("单位"), "Unit_", 3);
        DoubleField col3 = new DoubleField(listGrid, Lang.as("数量"), "Num_", 4);
        StringField col4 = new StringField(listGrid, Lang.as("状态"), "SrcNo_", 3);
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        col4.setAlign("center").createText((ds2, html) -> {
            // Uses an exact double comparison of Num and Num_. For example, 5 and 5 shows the
            // success image, while 5 and 4.9999 shows the failure image.
            if (ds2.getDouble("Num") == ds2.getDouble("Num_")) {
                html.print("<img src='%s' style='width:2rem;'/>", imageConfig.jayun_ScanSuc());
            } else {
                html.print("<img src='%s' style='width:2rem;' />", imageConfig.jayun_ScanFail());
            }
        });
        OperaField opera = null;
        if (status == 0) {
            opera = new OperaField(listGrid);
            opera.setShortName("")
                    .setValue(Lang.as("选择批号"))
                    .createUrl((ds2, url) -> {
                        // When the OEM_214021 customer plugin is enabled, the link passes SumNum_
                        // as the quantity; otherwise it passes Num_.
                        double num = PluginFactory.enabled(this, CustomerList.OEM_214021.class) ?
                                ds2.getDouble("SumNum_") : ds2.getDouble("Num_");
                        url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s', %s);",
                                ds2.getString("PartCode_"), num, tbNo, ds2.getFastDate("TBDate_"),
                                ds2.getString("CWCode_"), appointLotNo);
                    });
        }

        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String bcNo = getRequest().getParameter("tbNo");
            // '0' asks the status service to set Status_ 1. On failure the message is shown on
            // this page; on success the user is redirected to the modify form for the same
            // document.
            if ("0".equals(submit)) {
                ServiceSign svr = this.getServiceSign().callLocal(this,
                        DataRow.of("TBNo_", bcNo, "Status_", 1));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    return new RedirectPage(form, this.getFormId()).put("tbNo", bcNo);
                }
            } else {
                // Any other non-empty value runs automatic selection. isOkElseThrow turns a
                // service failure into an exception, so no redirect happens in that case. On
                // success it redirects back to the selection page with the same tbNo and status.
                StockServices.SvrLotNo.autoSelectLotNo.callLocal(form,
                        DataRow.of("TBNo_", bcNo,
                                "Type_", true,
                                "Table", getTable())).isOkElseThrow();
                jspPage.setMessage(Lang.as("执行完成！"));
                return new RedirectPage(form, "TFrmTranBC.selectLotNo")
                        .put("tbNo", bcNo)
                        .put("status", String.valueOf(status));
            }
        }
        // On phones the grid uses a three-line layout. opera is null when status is not 0, so no
        // select link is added there.
        if (form.getClient().isPhone()) {
            listGrid.addLine().addItem(it, col1, opera);

            listGrid.addLine().addItem(col0, col2).setTable(true);

            listGrid.addLine().addItem(col3).setTable(true);
        }
        return jspPage;
    }

    /**
     * Looks up the detail row by partCode, lotNo, tbNo and srcNo. An existing row is left
     * unchanged, so a repeat call with a different num does not update it. A new row is outbound,
     * has zero used quantity and is not final.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo, srcNo).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setTBDate_(tbDate);
            item.setTBNo_(tbNo);
            item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
            item.setNum_(num);
            item.setUsedNum_(0D);
            item.setCWCode_(cwCode);
            item.setFinal_(false);
            item.setSrcNo_(srcNo);
        });
    }

    /**
     * status is both a flag and a multiplier on each row's Num_. For example, with Num_ 3, status
     * 1 adds 3 to the source row's UsedNum_ and the total's OutNum_, and status -1 subtracts 3.
     * status > 0 marks rows final. status 0 clears Final_, moves no quantity, and recomputes the
     * last-out fields from other documents.
     */
    public void updateNum_Status(String tbNo, String partCode, int status)
            throws WorkingException, DataQueryException, DataValidateException {
        List<Plugin_LotNo_BC_updateNum_Status> pluginsList = PluginFactory.getPlugins(this, Plugin_LotNo_BC_updateNum_Status.class);
        SqlWhere sqlWhere = SqlWhere.create(LotNoDetailEntity.class)
                .eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", partCode)
                .eq("TBNo_", tbNo);
        SqlText sqlText = sqlWhere.build();
        // Plugins may change the built SQL before it runs. tbNo is passed as their sourceNo
        // argument.
        pluginsList.forEach(plugin -> plugin.updateNum_Status_attachAfterBuild(this, sqlText, partCode, tbNo));
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, sqlText);
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            item.setFinal_(status > 0);
            item.post();
            // The source row is the Type_ 0 row for this lot whose TBNo_ equals the outbound row's
            // SrcNo_.
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this, LotNoDetailEntity.class, sqlWhere1 -> {
                sqlWhere1.eq("PartCode_", partCode);
                sqlWhere1.eq("LotNo_", lotNo);
                sqlWhere1.eq("TBNo_", srcNo);
                sqlWhere1.eq("Type_", 0);
            });
            // Plugins validate against the source row before its balance check and update.
            for (Plugin_LotNo_BC_updateNum_Status plugin : pluginsList) {
                plugin.updateNum_Status_attachValidate(this, entityOne, status);
            }
            LotNoDetailEntity obj_ = entityOne.get();
            // The check runs before the update and is rounded to 4 decimals. For example, Num_ 10,
            // UsedNum_ 8, item 3 and status 1 gives 10-8-3 = -1, which throws and leaves the
            // source row unchanged.
            if (Utils.roundTo(obj_.getNum_() - obj_.getUsedNum_() - item.getNum_() * status, -4) < 0) {
                throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                        partCode, lotNo, item.getNum_() * status));
            }
            entityOne.update(entity -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status));
            // 库存记录出库
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this,
                    LotNoTotalEntity.class, partCode, lotNo);
            // The total row is keyed by part and lot only. OutNum_ is changed in memory and
            // checked before it is posted.
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            // InNum_ minus the new OutNum_ must stay at or above zero after rounding to 4
            // decimals. Otherwise the total is not posted.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0.0) {
                throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                        partCode, lotNo, item.getNum_() * status));
            }
            // When posting, this document becomes the lot's last outbound. Otherwise the last-out
            // fields fall back to the outbound row (Type_ 1) of another document with the highest
            // UID_, or are cleared if there is none.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // 取其它单据中UID最大的出库记录
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .build();
                sql.add("order by UID_ desc");
                // Limits the query to the single newest row.
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            obj.post();
        }
    }

    /**
     * Extension hooks for updateNum_Status. attachAfterBuild runs once before the detail query,
     * and attachValidate runs once per detail row before the source balance check.
     */
    public interface Plugin_LotNo_BC_updateNum_Status extends Plugin {

        void updateNum_Status_attachAfterBuild(IHandle handle, SqlText sqlText, String partCode, String sourceNo);

        void updateNum_Status_attachValidate(IHandle handle, EntityOne<LotNoDetailEntity> entityOne, int status)
                throws DataQueryException;
    }
}
