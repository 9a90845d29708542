/*
 * Handles lot numbers for a document whose lines both take stock from existing lots and put stock
 * into new ones. selectLotNo builds a selection page from the lot data service. When status is 0,
 * lines not flagged by Type_ can pick a lot, and a lot can be typed in. The page also submits the
 * document's status change. save writes either an outbound row tied to a chosen source lot, or,
 * with no source, an inbound row that is final at once, plus its lot total. The five-argument
 * updateNum_Status takes back such an inbound quantity. The three-argument one confirms or
 * reverses outbound rows against source rows and lot totals.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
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
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("拆装单批号实现类")
@Component
@Scope("prototype") // 使用多例模式
public class LotNo_AL extends Handle implements LotNoManager {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAL", Lang.as("商品拆装单"));
        header.addLeftMenu("TFrmTranAL.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    @Override
    public void setSheetHelp(UIToolbar toolbar) {
        // 设置提示文字
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("启用批号管理的商品，选择对应的批号"));
        section1.addLine(Lang.as("出库选择批号，入库手动输入批号"));
    }

    public String getFormId() {
        return "TFrmTranAL.modify";
    }

    public ServiceSign getServiceSign() {
        return StockServices.TAppTranAL.update_status;
    }

    public String getTable() {
        return "trand2";
    }

    /**
     * Builds the page from the lines returned by the lot data service for this document and the
     * table from getTable. Editing controls appear only when status is 0. On any other status, the
     * grid is read-only and has no save or confirm buttons.
     */
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        UIHeader header = jspPage.getHeader();
        this.setHeader(header);
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(form);
        this.setSheetHelp(toolbar);
        // 底部区域
        UIFooter footer = jspPage.getFooter();
        if (status == 0) {
            footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAL.saveLotNo');");
            footer.addButton(Lang.as("生效"), "javascript:submitForm('form2');");
        }
        jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
        jspPage.addScriptCode(html -> {
            html.print("page_init_lotNoAL();");
        });
        // The service is called locally with the document number and the line table. Its rows, one
        // per line, feed the grid directly.
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "Table", this.getTable()))
                .dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        // 数据表
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        StringField col0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");

        StringField col4 = new StringField(grid, Lang.as("类别"), "Type_", 3);
        // A true Type_ prints the inbound label and a false one prints the outbound label.
        col4.createText((record, html) -> {
            html.println(record.getBoolean("Type_") ? Lang.as("入库") : Lang.as("出库"));
        });
        StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        OperaField opera = null;
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("").setValue(Lang.as("选择批号")).createUrl((ds, url) -> {
                // Only rows whose Type_ is false get a link to the lot picker. The link passes
                // part, quantity, document, date and warehouse. Other rows get no link, and their
                // lot is typed into the editable LotNo_ column.
                if (!ds.getBoolean("Type_")) {
                    url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s');",
                            ds.getString("PartCode_"), ds.getDouble("Num_"), tbNo, ds.getFastDate("TBDate_"),
                            ds.getString("CWCode_"));
                } else {
                    url.setSite(null);
                }
            });
            new StringField(grid, Lang.as("录入批号"), "LotNo_", 5).setReadonly(false);
        }
        // 判断是否提交数据
        String submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String alNo = this.getRequest().getParameter("tbNo");
            this.getServiceSign().callLocal(this,
                    DataRow.of("TBNo_", alNo, "Status_", 1)).isOkElseThrow();
            return new RedirectPage(form, this.getFormId()).put("tbNo", alNo);
        }
        // The three-row layout is only added for phone clients. Other clients use the grid's
        // default columns.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
        }
        return jspPage;
    }

    /**
     * A non-empty srcNo means a lot was picked from existing stock. An empty or null srcNo means
     * the lot number was typed in as new stock.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {
        // 增加批号进出记录（这里没有来源批号，直接写库存；有来源批号，写入出库批号）
        if (!Utils.isEmpty(srcNo)) {
            // The row is keyed on part, lot, document and source, and is inserted only if absent.
            // It is an outbound row, not final and with nothing used, so stock totals stay
            // untouched until the status update.
            EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo}).orElseInsert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setPartCode_(partCode);
                item.setLotNo_(lotNo);
                item.setTBDate_(tbDate);
                item.setTBNo_(tbNo);
                item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                item.setNum_(num);
                item.setUsedNum_(0.0);
                item.setCWCode_(cwCode);
                item.setFinal_(false);
                item.setSrcNo_(srcNo);
            });
        } else {
            // 没有来源批号，则认为手工录入批号，直接写入库存
            EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo});
            // Manual rows are keyed without a source, so repeated saves for the same part, lot and
            // document add up. For example, an existing Num_ of 3 plus a save of 2 gives 5. The
            // row is marked final right away.
            if (entityOneD.isEmpty()) {
                LotNoDetailEntity entity = new LotNoDetailEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setTBDate_(tbDate);
                entity.setTBNo_(tbNo);
                entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                entity.setNum_(num);
                entity.setUsedNum_(0.0);
                entity.setCWCode_(cwCode);
                entity.setFinal_(true);
                entityOneD.post(entity);
            } else {
                LotNoDetailEntity entity = entityOneD.get();
                entity.setNum_(entity.getNum_() + num);
                entity.setCWCode_(cwCode);
                entity.setTBDate_(tbDate);
                entity.setFinal_(true);
                entity.post();
            }

            // The lot total's InNum_ grows by the same quantity; for example, 10 plus 2 gives 12.
            // The first inbound date and document are set on creation, and they are only filled in
            // later if they are blank.
            EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode,
                            lotNo});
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
     * Takes back num from a manually entered inbound lot on this document. It throws if the detail
     * or total row is missing.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws WorkingException {
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo}).isEmptyThrow(() -> {
            return new WorkingException(Lang.as("批号明细不存在，无法回写！"));
        });
        LotNoDetailEntity lotDetail = entityD.get();
        // Checks that the quantity still unused on this row covers num. For example, Num_ 10 with
        // UsedNum_ 7 and num 4 gives -1, which is rejected. The value is rounded to four decimals
        // first.
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0) {
            throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode
                    , lotNo, num));
        }
        EntityOne<LotNoTotalEntity> entityT = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode,
                        lotNo})
                .isEmptyThrow(() -> {
                    return new WorkingException(Lang.as("批号汇总不存在，无法回写！"));
                });
        // 减少入库数量,刷新首次入库的日期和单号
        LotNoTotalEntity total = entityT.get();
        // Checks the same for the lot total, where InNum_ minus num must still cover OutNum_. Both
        // checks run before anything is posted.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0) {
            throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode
                    , lotNo, num));
        }
        // 减少批号数量,减去已出库的数量
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // Looks for another document's manual inbound row for this lot (Type_ 0, with a SrcNo_
        // null-or-empty condition). Ordering by UID_ descending with a maximum of 1 takes the most
        // recently created one to become the first-inbound reference.
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode)
                .eq("LotNo_", lotNo)
                .neq("TBNo_", tbNo)
                .eq("Type_", 0)
                .AND().isNull("SrcNo_", true).or().eq("SrcNo_", "")
                .build();
        sql.add("order by UID_ desc");
        sql.setMaximum(1);
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        // When no other inbound row exists, the first-inbound date and document are cleared.
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // 按单据状态更新本单明细的生效标记
        EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        }).updateAll(item -> {
            // Every detail row of this document and part gets its final flag from status, not only
            // the lot that was reduced.
            item.setFinal_(status > 0);
        });
    }

    /**
     * Applies outbound rows (Type_ 1) of this document and part. status is used as a signed
     * multiplier, so 1 applies and -1 reverses.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // 出库单需要增加出库数量,增加已出库数量
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo).eq("Type_", 1);
        });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            item.setFinal_(status > 0);
            item.post();

            // 回写来源入库批号的已用数量
            EntityOne.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode).eq("LotNo_", lotNo).eq("TBNo_", srcNo).eq("Type_", 0);
            }).update(entity -> {
                // The source row is the inbound row (Type_ 0) whose document number equals this
                // row's SrcNo_. Its UsedNum_ moves by Num_ times status. For example, Num_ 5 with
                // status 1 adds 5, and status -1 removes 5.
                entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status);
            });
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode,
                    lotNo});
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            // The lot total's OutNum_ moves by the same signed amount. Rounded to four decimals,
            // InNum_ minus OutNum_ must not fall below zero, or the change is refused.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                        item.getNum_() * status));
            }
            // On confirmation, this document becomes the last outbound one. Otherwise the most
            // recently created outbound row of another document takes its place. If there is none,
            // the date and number are cleared.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .build();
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
            obj.post();
        }
    }

}
