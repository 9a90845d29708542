/*
 * Handles lot numbers for sales return documents: it records lot detail rows as a document is
 * edited, adjusts lot totals when the document's status changes, and builds the page where a user
 * picks lots for each item. save writes an inbound-type detail row and, when the source number
 * equals the document number, a lot total row. updateNum_Status later reads those detail rows back
 * by part and document to flag them and move their quantity in or out of the total's InNum_.
 * selectLotNo reads the item rows through SvrLotNo.getLotData, using getTable, and on submit calls
 * getServiceSign and then redirects to getFormId.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

/**
 * 销售退货单项目批号
 */
@Description("销售退货单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AG extends Handle implements LotNoManager {


    /**
     * Breadcrumbs lead back to the return document list and its edit form, so the lot page sits
     * under the document it belongs to.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    /**
     * Form that selectLotNo redirects to, with the tbNo parameter, after the status update
     * succeeds.
     */
    public String getFormId() {
        return "TFrmTranAG.modify";
    }

    /**
     * Service that selectLotNo calls with Status_ 1 when form2 is submitted.
     */
    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranAG.update_status;
    }

    /**
     * Sent as the Table parameter to SvrLotNo.getLotData, so the grid shows this document's item
     * rows.
     */
    public String getTable() {
        return "tranb2";
    }

    /**
     * The detail row is looked up by part, lot, document and source number. An existing row is
     * left unchanged, so saving the same lot twice neither adds quantity nor overwrites it. New
     * rows start with UsedNum_ 0 and Final_ false, and only updateNum_Status later marks them
     * final.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {
        EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo})
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(tbDate);
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                    item.setNum_(num);
                    item.setUsedNum_(0D);
                    item.setCWCode_(cwCode);
                    item.setSrcNo_(srcNo);
                    item.setFinal_(false);
                });
        // A total row is only opened when the row's source is this document itself. srcNo must not
        // be null here. An existing total keeps its first-in date and number.
        if(srcNo.equals(tbNo)) {
            EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo})
                    .orElseInsert(item -> {
                        item.setCorpNo_(this.getCorpNo());
                        item.setPartCode_(partCode);
                        item.setLotNo_(lotNo);
                        item.setFirstInDate_(tbDate);
                        item.setFirstInNo_(tbNo);
                        item.setProductionDate_(tbDate);
                    });
        }
    }

    /**
     * Every detail row of the part on this document gets Final_ set to status > 0 and is posted.
     * Then the matching lot total is adjusted. Status 1 adds the row's quantity to InNum_, and any
     * other status removes it after a stock check.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            item.setFinal_(status > 0);
            item.post();
            // The total is keyed by part and lot only, so every document's rows for that lot share
            // one total.
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            if (status == 1) {
                obj.setInNum_(obj.getInNum_() + item.getNum_());
                obj.post();
            } else {
                // For example, SurplusNum_ 5 and a row quantity of 8 give -3, so the exception is
                // thrown and InNum_ is not reduced for that row.
                double surplusNum = obj.getSurplusNum_() - item.getNum_();
                if (surplusNum < 0) {
                    throw new WorkingException(Lang.as("批号：%s,可用库存为：%s，扣减后为：%s，请确认。"), lotNo, obj.getSurplusNum_(), surplusNum);
                }
                obj.setInNum_(obj.getInNum_() - item.getNum_());
                obj.post();
            }
        }
    }

    /**
     * status 0 means the document can still be edited. Only then does the page offer save and
     * make-effective buttons, a per-row lot chooser and an editable lot column. When the request
     * carries an opera parameter, the page instead runs the status update.
     */
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        {
            UIHeader header = jspPage.getHeader();
            setHeader(header);
        }
        {
            UIToolbar toolbar = jspPage.getToolBar(form);
            setSheetHelp(toolbar);
        }

        // Document numbers with the AG or AI prefix give false. Any other prefix gives true. The
        // value is written unquoted into the selectLotNo script call.
        boolean isIn = !tbNo.startsWith(TBType.AG.name()) && !tbNo.startsWith(TBType.AI.name());

        {
            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                footer.addButton(Lang.as("生效"), "javascript:submitForm('form2')");
                footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAG.updateLotNoData')");
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
        }
        // The rows come from the lot service for this document and table. They supply TBDate_,
        // PartCode_, Unit_, Num_, CWCode_ and LotNo_ to the grid.
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(form,
                DataRow.of("TBNo_", tbNo, "Table", getTable())).dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        // The hidden tbNo is read back from the request when form2 is submitted.
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));

        {
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            StringField col_3 = new StringField(grid, Lang.as("订单日期"), "TBDate_");
            StringField col_0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col_1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col_1.setShortName("");
            StringField col_2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col_4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            OperaField opera = null;
            if (status == 0) {
                opera = new OperaField(grid);
                opera.setShortName("").setValue(Lang.as("选择批号"))
                        .createUrl((ds, url) -> {
                            // The arguments are, in order: part code, the isIn flag, quantity,
                            // document number, date and warehouse code. The quantity keeps its
                            // sign.
                            url.setSite("javascript:selectLotNo('%s','%s', %s, '%s', '%s', '%s');",
                                    ds.getString("PartCode_"), isIn, ds.getDouble("Num_"), tbNo,
                                    ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
                        });
                StringField col_5 = new StringField(grid, Lang.as("录入批号"), "LotNo_", 3);
                col_5.setReadonly(false);
            }
            {
                // A non-empty opera parameter marks a form2 submission. A failed status update
                // stays on this page and shows the service message. A successful one redirects to
                // the edit form.
                String submit = form.getRequest().getParameter("opera");
                if (!Utils.isEmpty(submit)) {
                    String objNo = form.getRequest().getParameter("tbNo");
                    ServiceSign svr = this.getServiceSign().callLocal(form, DataRow.of("TBNo_", objNo, "Status_", 1));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    return new RedirectPage(form, this.getFormId()).put("tbNo", objNo);
                }
            }
            // On phones the fields are regrouped into three lines. opera is null when status is
            // not 0.
            if (form.getClient().isPhone()) {
                grid.addLine().addItem(it, col_1, opera);
                grid.addLine().addItem(col_0, col_2).setTable(true);
                grid.addLine().addItem(col_4).setTable(true);
            }
        }
        return jspPage;
    }
}
