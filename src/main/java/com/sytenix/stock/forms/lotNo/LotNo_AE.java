/*
 * Backs the lot-number step of a stock-count document whose lines are read from table tranc2.
 * selectLotNo renders the page where lines with negative quantity pick an existing lot and others
 * type one in. save records either an outgoing lot row tied to a source document or an incoming
 * quantity added to the detail and total tables. The three-argument updateNum_Status applies or
 * reverts a document's Type_ 1 rows against their source rows and lot totals, scaled by status,
 * and the five-argument form takes an incoming quantity back out. getFormId, getServiceSign and
 * getTable supply the redirect form, the confirming service and the table name used by
 * selectLotNo.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlText;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("盘点单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AE extends Handle implements LotNoManager {

    /**
     * Read only by getServiceSign, to choose between the two status-update services.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Adds a breadcrumb back to the document list and its edit form, then sets the page title.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAE", Lang.as("库存盘点单"));
        header.addLeftMenu("TFrmTranAE.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    /**
     * Help lines in the toolbar: losses pick a lot, gains type one in.
     */
    @Override
    public void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("启用批号管理的商品，选择对应的批号"));
        section1.addLine(Lang.as("盘亏需选择批号，盘盈需手动录入批号"));
    }

    /**
     * Form the page redirects to after the document is confirmed.
     */
    public String getFormId() {
        return "TFrmTranAE.modify";
    }

    /**
     * Service called with Status_ 1 to confirm the document: CsmServices when the server config
     * reports isCsmOriginal, StockServices otherwise.
     */
    public ServiceSign getServiceSign() {
        return serverConfig.isCsmOriginal() ? CsmServices.SvrTranAE.update_status : StockServices.TAppTranAE.update_status;
    }

    /**
     * Table name sent to SvrLotNo.getLotData so that it loads this document type's lines.
     */
    public String getTable() {
        return "tranc2";
    }

    /**
     * Builds the page for one document. A status of 0 adds the save and confirm buttons, the
     * lot-picking link and the editable lot column; any other status gives a read-only view. A
     * request that carries an opera parameter confirms the document and returns a redirect instead
     * of the page.
     */
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        UIHeader header = jspPage.getHeader();
        setHeader(header);
        UIToolbar toolbar = jspPage.getToolBar(form);
        setSheetHelp(toolbar);
        UIFooter footer = jspPage.getFooter();
        if (status == 0) {
            footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAE.saveLotNo');");
            footer.addButton(Lang.as("生效"), "javascript:submitForm('form2');");
        }
        jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
        jspPage.addScriptCode(html -> html.print("page_init_lotNo();"));
        // The lines come from the local getLotData service, keyed by document number and table
        // name.
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Table", this.getTable())).dataOut();

        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        // The opera branch below reads this hidden tbNo back from the request.
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("类别"), "Type_", 3);
        // The category comes from the sign of Num_: 3 shows 盘盈, while -2 and also 0 show 盘亏.
        col4.createText((row, html) -> {
            html.println(row.getDouble("Num_") > 0 ? Lang.as("盘盈") : Lang.as("盘亏"));
        });
        StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        OperaField opera = null;
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("").setValue(Lang.as("选择批号"))
                    .createUrl((ds, url) -> {
                        // Only negative lines get a link. The quantity is passed as its absolute
                        // value, so Num_ -2.5 becomes 2.5, together with part, document, date and
                        // warehouse.
                        if (ds.getDouble("Num_") < 0) {
                            // 盘亏才可以选择批号
                            url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s');", ds.getString("PartCode_"),
                                    Math.abs(ds.getDouble("Num_")), tbNo, ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
                        } else {
                            // Lines that are zero or positive get no link target.
                            url.setSite(null);
                        }
                    });
            // Editable column where the lot number is typed directly.
            StringField col5 = new StringField(grid, Lang.as("录入批号"), "LotNo_", 5);
            col5.setReadonly(false);
        }

        String submit = this.getRequest().getParameter("opera");
        // A non-empty opera parameter sets the document to Status_ 1; an unsuccessful reply
        // throws, and otherwise the page built above is replaced by a redirect to the edit form.
        if (!Utils.isEmpty(submit)) {
            String aeNo = this.getRequest().getParameter("tbNo");
            this.getServiceSign().callLocal(this, DataRow.of("TBNo_", aeNo, "Status_", 1))
                    .isOkElseThrow();
            return new RedirectPage(form, this.getFormId()).put("tbNo", aeNo);
        }

        // Phones get a stacked three-line layout; other clients keep the grid's column order.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
        }
        return jspPage;
    }

    /**
     * With srcNo, the call records an outgoing lot row tied to that source document and leaves the
     * totals alone. Without it, num is added to the incoming detail and total rows.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {
        if (!Utils.isEmpty(srcNo)) {
            // 保存出库批号明细表
            EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo})
                    .orElseInsert(item -> {
                        item.setCorpNo_(this.getCorpNo());
                        item.setPartCode_(partCode);
                        item.setLotNo_(lotNo);
                        item.setTBDate_(tbDate);
                        item.setTBNo_(tbNo);
                        item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                        item.setNum_(num);
                        item.setUsedNum_(0d);
                        item.setCWCode_(cwCode);
                        item.setFinal_(false);
                        item.setSrcNo_(srcNo);
                    });
        } else {
            // 保存批号明细
            EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo});
            // First receipt on this document creates a new row with UsedNum_ 0 and Final_ true.
            if (entityOneD.isEmpty()) {
                LotNoDetailEntity entity = new LotNoDetailEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setTBDate_(tbDate);
                entity.setTBNo_(tbNo);
                entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                entity.setNum_(num);
                entity.setUsedNum_(0d);
                entity.setCWCode_(cwCode);
                entity.setFinal_(true);
                entityOneD.post(entity);
            } else {
                // A repeat receipt accumulates Num_ and takes the latest warehouse and date.
                LotNoDetailEntity entity = entityOneD.get();
                entity.setNum_(entity.getNum_() + num);
                entity.setCWCode_(cwCode);
                entity.setTBDate_(tbDate);
                entity.setFinal_(true);
                entity.post();
            }

            // 保存批号汇总
            EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            // A new total starts with this document as its first-in reference; an existing total
            // refills its first-in fields only when they are blank.
            if (entityOneT.isEmpty()) {
                LotNoTotalEntity entity = new LotNoTotalEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setFirstInDate_(tbDate);
                entity.setFirstInNo_(tbNo);
                entity.setInNum_(num);
                entityOneT.post(entity);
            } else {
                LotNoTotalEntity entity = entityOneT.get();
                entity.setInNum_(entity.getInNum_() + num);
                if (entity.getFirstInDate_().isEmpty()) {
                    entity.setFirstInDate_(tbDate);
                }
                if (Utils.isEmpty(entity.getFirstInNo_())) {
                    entity.setFirstInNo_(tbNo);
                }
                entity.post();
            }
        }
    }

    /**
     * Reverses an incoming quantity: checks and reduces the detail Num_ and the total InNum_,
     * recomputes the first-in reference, then sets Final_ on every detail row of this document and
     * part.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num,
                                 int status) throws WorkingException {
        // 校验可用数量以及更新批号明细表
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo})
                .isEmptyThrow(() -> new WorkingException(Lang.as("批号明细不存在，无法回写！")));
        LotNoDetailEntity lotDetail = entityD.get();
        // The rounded remainder must stay non-negative: Num_ 10, UsedNum_ 3 and num 8 give -1 and
        // throw a WorkingException.
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0) {
            throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                    partCode, lotNo, num));
        }
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // 校验可用数量，并更新批号汇总表
        EntityOne<LotNoTotalEntity> entityT = EntityOne
                .open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo})
                .isEmptyThrow(() -> new WorkingException(Lang.as("批号汇总不存在，无法回写！")));
        LotNoTotalEntity total = entityT.get();
        // Total guard: InNum_ 20, OutNum_ 15 and num 8 give -3 and throw.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0) {
            throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                    partCode, lotNo, num));
        }
        // 重新取得批号明细中可用的最新入库日期
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode).eq("LotNo_", lotNo).neq("TBNo_", tbNo)
                .eq("Type_", 0).AND()
                .isNull("SrcNo_", true)
                .or().eq("SrcNo_", "").build();
        // The matching Type_ 0 row on another document with the highest UID_ becomes the first-in
        // reference; when none is found, the reference is cleared.
        sql.add("order by UID_ desc");
        sql.setMaximum(1);
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // 更新成功，修改批号明细状态
        EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere where) -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo))
                .updateAll((LotNoDetailEntity item) -> {
                    // True for status above 0, false otherwise, for every lot of this part on the
                    // document.
                    item.setFinal_(status > 0);
                });
    }

    /**
     * Applies each Type_ 1 row of this document and part to its source row and lot total, scaled
     * by status. A row of Num_ 5 adds 5 to the source UsedNum_ and to the total OutNum_ at status
     * 1, subtracts 5 at -1, and changes nothing at 0.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere where) -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo)
                        .eq("Type_", 1));
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            // Each row is marked final for status above 0 and posted before its source row and
            // total are updated.
            item.setFinal_(status > 0);
            item.post();

            // 修改入库单的使用数量
            EntityOne.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode);
                where.eq("LotNo_", lotNo);
                where.eq("TBNo_", srcNo);
                where.eq("Type_", 0);
            }).update(entity -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status));
            // 更新批号汇总的出库数
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            // OutNum_ moves by Num_ times status: with InNum_ 10 and OutNum_ 8, a Num_ 5 row at
            // status 1 gives OutNum_ 13, and the rounded check below throws.
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            // When this throws, the iteration's total is not posted, but the detail and source
            // rows above were already posted.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                        partCode, lotNo, item.getNum_() * status));
            }
            // 重新记录最后出库日期
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode).eq("LotNo_", lotNo).neq("TBNo_", tbNo)
                        .eq("Type_", 1).build();
                sql.add("order by UID_ desc");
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
            // The total is posted once per detail row, so several rows of the same lot update the
            // same total in turn.
            obj.post();
        }
    }

}
