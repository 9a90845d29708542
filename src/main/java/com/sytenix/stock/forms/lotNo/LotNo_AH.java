/*
 * Handles lot numbers for stock transfer documents, where a negative quantity moves stock out of a
 * lot and a positive one moves it into a lot. save stores outbound and inbound detail rows, and
 * registered plugins may add fields to the inbound rows. The updateNum_Status overloads check lot
 * balances and set the Final_ flags. The three-argument overload also moves quantity into the
 * UsedNum_ of the source lot rows that the Type_ 1 rows point to through SrcNo_. checkLotNo
 * compares the summed Type_ 1 quantities with the document quantity. selectLotNo builds the
 * lot-picking page and, on submit, runs the status service and redirects to the edit form.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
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

import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

/**
 * 调单项目批号
 */
@Description("调拨单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AH extends Handle implements LotNoManager {

    /**
     * Breadcrumbs lead back to the transfer document list and its edit form.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAH", Lang.as("库别调拨单"));
        header.addLeftMenu("TFrmTranAH.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    /**
     * The help lines tell the user to pick an outbound lot and to type the inbound lot.
     */
    @Override
    public void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("启用批号管理的商品，选择对应的批号"));
        section1.addLine(Lang.as("选择出库批号及输入入库批号"));
    }

    public String getFormId() {
        return "TFrmTranAH.modify";
    }

    /**
     * This is the status service selectLotNo calls with Status_ 1. A failure throws instead of
     * showing a message.
     */
    public ServiceSign getServiceSign() {
        return StockServices.TAppTranAH.update_status;
    }

    /**
     * Sent as the Table parameter to SvrLotNo.getLotData.
     */
    public String getTable() {
        return "tranb3";
    }

    /**
     * This follows the same page flow as the sales return version. It differs in these ways: the
     * lot service is called with this handle, the chooser always passes 'true' as a quoted string,
     * quantities are passed as absolute values, and a failed status update throws through
     * isOkElseThrow.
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
        {
            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAH.saveLotNo');");
                footer.addButton(Lang.as("生效"), "javascript:submitForm('form2');");
            }
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
        }

        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this, DataRow.of("TBNo_", tbNo, "Table", getTable())).dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        {
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            StringField col_0 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col_1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col_1.setShortName("");
            StringField col_2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col_3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            OperaField opera = null;
            if (status == 0) {
                opera = new OperaField(grid);
                opera.setShortName("").setValue(Lang.as("选择批号"))
                        .createUrl((ds, url) -> {
                            // Math.abs is used because transfer rows can carry negative
                            // quantities. For example, a Num_ of -5 is passed to the chooser as
                            // 5.0.
                            url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s');",
                                    ds.getString("PartCode_"), Math.abs(ds.getDouble("Num_")), tbNo,
                                    ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
                        });
                StringField col_5 = new StringField(grid, Lang.as("录入批号"), "LotNo_", 5);
                col_5.setReadonly(false);
            }
            {
                // Parameters are read from this handle's request, not from the form's request.
                String submit = this.getRequest().getParameter("opera");
                if (!Utils.isEmpty(submit)) {
                    String ahNo = this.getRequest().getParameter("tbNo");
                    this.getServiceSign().callLocal(this, DataRow.of("TBNo_", ahNo, "Status_", 1)).isOkElseThrow();
                    return new RedirectPage(form, this.getFormId()).put("tbNo", ahNo);
                }
            }

            // On phones the rows are laid out in three lines. opera stays null when status is not
            // 0.
            if (form.getClient().isPhone()) {
                grid.addLine().addItem(it, col_1, opera);
                grid.addLine().addItem(col_0, col_2).setTable(true);
                grid.addLine().addItem(col_3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Extension point that save calls on a new inbound detail row just before it is posted, so
     * extra fields can be filled in.
     */
    public interface Plugin_LotNo_AH_save extends Plugin {
        void save_attachField(IHandle handle, LotNoDetailEntity detailEntity);
    }

    /**
     * 保存批号明细，数量为负时记为出库，否则记为入库
     *
     * @param lotNo   批号
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {

        // Plugins are fetched on every call, but only the inbound branch uses them.
        List<Plugin_LotNo_AH_save> pluginsList = PluginFactory.getPlugins(this, Plugin_LotNo_AH_save.class);

        // A negative quantity creates an outbound row, with the sign flipped so the stored Num_ is
        // positive (-5 is stored as 5). The row is keyed by part, lot, document and source number.
        // An existing row is not updated.
        if (num < 0) {
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo});
            if (entityOne.isEmpty()) {
                LotNoDetailEntity item = new LotNoDetailEntity();
                item.setCorpNo_(this.getCorpNo());
                item.setPartCode_(partCode);
                item.setLotNo_(lotNo);
                item.setTBDate_(tbDate);
                item.setTBNo_(tbNo);
                item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                item.setNum_(num * -1);
                item.setUsedNum_(0D);
                item.setCWCode_(cwCode);
                item.setFinal_(true);
                item.setSrcNo_(srcNo);
                entityOne.post(item);
            }
        } else {
            // Inbound rows are matched by part, lot, document and the inbound type, without the
            // source number. So a second save for the same lot on this document does nothing.
            EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode);
                where.eq("LotNo_", lotNo);
                where.eq("TBNo_", tbNo);
                where.eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal());
            });
            if (entityOneD.isEmpty()) {
                LotNoDetailEntity entity = new LotNoDetailEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setTBDate_(tbDate);
                entity.setTBNo_(tbNo);
                entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                entity.setNum_(num);
                entity.setUsedNum_(0D);
                entity.setCWCode_(cwCode);
                entity.setFinal_(true);

                // Plugins run in the order they were returned and can change the entity before it
                // is written.
                pluginsList.forEach(plugin -> {
                    plugin.save_attachField(this, entity);
                });

                entityOneD.post(entity);
            }
        }
    }

    /**
     * This overload requires an inbound detail row for the part, lot and document, and throws
     * DataQueryException if there is none. It throws if taking num away would push the balance
     * below zero. Otherwise it sets Final_ on every detail row of the part on this document,
     * whatever their type.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode
            , double num, int status) throws DataQueryException, DataValidateException {
        EntityOne<LotNoDetailEntity> entityD = EntityOne
                .open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                    where.eq("TBNo_", tbNo);
                    where.eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal());
                }).isEmptyThrow(() -> new DataQueryException(Lang.as("批号明细不存在，无法回写！")));

        LotNoDetailEntity lotDetail = entityD.get();
        // 判断供需后数量是否会变负数
        double usedNum = lotDetail.getNum_() - num - lotDetail.getUsedNum_();
        // Rounding to four decimals keeps floating-point noise from failing the check. For
        // example, Num_ 10, UsedNum_ 4 and num 7 give -1, so the check fails.
        if (Utils.roundTo(usedNum, -4) < 0
        ) {
            throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, num));
        }

        // This runs only after the balance check passes, so a failed check leaves every Final_
        // flag unchanged.
        EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere where) -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo)
        ).updateAll(item -> {
            item.setFinal_(status > 0);
        });

    }

    /**
     * For each Type_ 1 row, this sets Final_ and moves status times its quantity into UsedNum_ on
     * the Type_ 0 row of the same lot whose TBNo_ equals the row's SrcNo_. Then the Type_ 0 rows
     * of this document get the same Final_ flag. A status of 0 changes only the flags.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws DataValidateException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class
                , (SqlWhere where) -> where.eq("PartCode_", partCode)
                        .eq("TBNo_", tbNo).eq("Type_", 1)
        );
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            item.setFinal_(status > 0);
            item.post();

            // 明细生效，单头对应相关批次中需要减可用库存
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this, LotNoDetailEntity.class
                    , (SqlWhere where) -> where.eq("PartCode_", partCode)
                            .eq("LotNo_", lotNo)
                            .eq("TBNo_", srcNo)
                            .eq("Type_", 0)
            );

            // The source row is looked up by lot and SrcNo_, so each Type_ 1 row can draw from a
            // different source document.
            LotNoDetailEntity obj = entityOne.get();
            // 判断供需后数量是否会变负数
            double usedNum = obj.getNum_() - obj.getUsedNum_() - item.getNum_() * status;
            if (Utils.roundTo(usedNum, -4) < 0
            ) {
                throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！")
                        , partCode, lotNo, item.getNum_() * status));
            }

            // The item row was already posted above, before this check could throw.
            entityOne.update(
                    entity -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status)
            );
            
        }

        EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere where) -> where.eq("PartCode_", partCode)
                        .eq("TBNo_", tbNo).eq("Type_", 0)
        ).updateAll(item -> {
            item.setFinal_(status > 0);
        });
    }

    /**
     * @param tbNo    单号
     * @param partCode 商品代码
     * @param num      数量
     * @return 判断单头商品对应批次的数量总和的绝对值是否与单据相符，不相符抛出异常不允许提交或者生效
     */
    @Override
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num) throws DataQueryException, DataValidateException {
        // 查询商品信息
        PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).orElseThrow(
                () -> new DataQueryException(Lang.as("商品不存在"))
        );

        // 统计某商品某单据的总数量（绝对值）
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo)
                    .eq("Type_", 1);
        }).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("商品【%s,%s】%s还未选择批号，不允许生效！"), part.getDesc_(), part.getSpec_(), partCode)));

        // The part must exist and must have at least one Type_ 1 row on the document, or a
        // DataQueryException is thrown. Their Num_ values are summed and rounded to four decimals.
        // For example, rows of 2.5 and 3.5 give 6.0, which matches num 6.
        double total = Utils.roundTo(entityMany.stream().mapToDouble(item -> {
            return item.getNum_();
        }).sum(), -4);

        // The document quantity is rounded the same way before the exact comparison, so
        // differences beyond four decimals do not count.
        if (total != Utils.roundTo(num, -4)) {
            throw new DataValidateException(String.format(Lang.as("商品【%s,%s】%s单据数量与已选批号数量不一致，不允许生效！"),
                    part.getDesc_(), part.getSpec_(), partCode));
        }
        // The method only ever returns true. A mismatch is reported by throwing
        // DataValidateException.
        return true;
    }
}
