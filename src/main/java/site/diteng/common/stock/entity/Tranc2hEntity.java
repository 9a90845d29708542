/*
 * Maps the header of a stock adjustment document to a row of TranC2H, with one field per column
 * and accessors that store and return values unchanged. CorpNo_ and TBNo_ form the unique key that
 * the lines in TranC2B share, and UID_ is a database-generated identity. Type_ records the kind of
 * count through the nested TypeEnum. The remaining columns hold dates, amounts, approval and
 * update stamps and status codes, which this class stores without checking.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * The header of a stock adjustment document (盘点单).
 */
@Entity
@Table(name = "TranC2H", indexes = {@Index(name = "CorpNo__TBNo_", columnList = "CorpNo_,TBNo_", unique = true)})
public class Tranc2hEntity extends CustomEntity {

    /** Where the count came from; stored as its ordinal. */
    public enum TypeEnum {
        /**
         * Because the value is stored by ordinal, 停线手动盘点 is saved as 0 and 盘点报告生成 as 4. New
         * constants therefore belong at the end and existing ones must keep their order, or stored
         * rows would read back as a different type.
         */
        停线手动盘点, 在线手动盘点, 自动异常盘点, 云仓管理盘点, 盘点报告生成
    }

    // The database assigns this identity value on insert, so it is null on a new header until
    // saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    // ID_ is a string column separate from UID_ and TBNo_; nothing in this class fills or checks
    // it.
    @Column(name = "ID_")
    private String ID_;

    @Column(name = "TB_")
    private String TB_;

    // Document number, unique per corp through the index on CorpNo_ and TBNo_; lines in TranC2B
    // reference it together with the same CorpNo_.
    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "DeptCode_")
    private String DeptCode_;

    // Header warehouse code. TWHControl.getHeadWH returns a row's WHCode_ only when the corp
    // manages several warehouses, and otherwise returns the single-warehouse name.
    @Column(name = "WHCode_")
    private String WHCode_;

    @Column(name = "SalesCode_")
    private String SalesCode_;

    @Column(name = "ManageNo_")
    private String ManageNo_;

    // PayType_, Currency_, ExRate_, TOriAmount_ and Tax_ are stored as given; the entity computes
    // no total or conversion between them.
    @Column(name = "PayType_")
    private Integer PayType_;

    @Column(name = "Currency_")
    private String Currency_;

    @Column(name = "ExRate_")
    private Double ExRate_;

    @Column(name = "TOriAmount_")
    private Double TOriAmount_;

    @Column(name = "Tax_")
    private Double Tax_;

    @Column(name = "Status_")
    private Integer Status_;

    // A boxed Boolean, so null, true and false are all distinct, and unboxing a null throws
    // NullPointerException.
    @Column(name = "Final_")
    private Boolean Final_;

    // A new entity starts with null here, not the first constant, until setType_ is called.
    @Column(name = "Type_")
    private TypeEnum Type_;

    @Column(name = "Remark_")
    private String Remark_;

    // UpdateUser_ with UpdateDate_ and AppUser_ with AppDate_ are two separate who-and-when pairs,
    // each a name and a Datetime; setting one pair leaves the other untouched.
    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Column(name = "AppUser_")
    private String AppUser_;

    @Column(name = "AppDate_")
    private Datetime AppDate_;

    @Column(name = "UpdateKey_")
    private String UpdateKey_;
    /** The lines are posted to costs one by one. */
    @Column(name = "ToCost_")
    private Boolean ToCost_;

    // These accessors sit before the remaining fields. JPA reads the mapping from the field
    // annotations, as @Id is on a field, so their placement does not affect it.
    public Boolean getToCost_() {
        return ToCost_;
    }

    public void setToCost_(Boolean value) {
        this.ToCost_ = value;
    }

    // TNum_ and CashAmount_ are stored totals; the entity does not sum them from the TranC2B
    // lines.
    @Column(name = "TNum_")
    private Double TNum_;

    // SyncStatus_ and PrintTimes_ are Integer wrappers, so each reads null until set; this class
    // does not increment PrintTimes_.
    @Column(name = "SyncStatus_")
    private Integer SyncStatus_;

    @Column(name = "CashAmount_")
    private Double CashAmount_;

    @Column(name = "PrintTimes_")
    private Integer PrintTimes_;

    @Column(name = "LineCode_")
    private String LineCode_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long value) {
        this.UID_ = value;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String value) {
        this.CorpNo_ = value;
    }

    public String getID_() {
        return ID_;
    }

    public void setID_(String value) {
        this.ID_ = value;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String value) {
        this.TB_ = value;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String value) {
        this.TBNo_ = value;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate value) {
        this.TBDate_ = value;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String value) {
        this.DeptCode_ = value;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String value) {
        this.WHCode_ = value;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String value) {
        this.SalesCode_ = value;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String value) {
        this.ManageNo_ = value;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer value) {
        this.PayType_ = value;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String value) {
        this.Currency_ = value;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double value) {
        this.ExRate_ = value;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double value) {
        this.TOriAmount_ = value;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double value) {
        this.Tax_ = value;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer value) {
        this.Status_ = value;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean value) {
        this.Final_ = value;
    }

    public TypeEnum getType_() {
        return Type_;
    }

    public void setType_(TypeEnum value) {
        this.Type_ = value;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String value) {
        this.UpdateUser_ = value;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime value) {
        this.UpdateDate_ = value;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String value) {
        this.AppUser_ = value;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime value) {
        this.AppDate_ = value;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String value) {
        this.UpdateKey_ = value;
    }

    public Double getTNum_() {
        return TNum_;
    }

    public void setTNum_(Double value) {
        this.TNum_ = value;
    }

    public Integer getSyncStatus_() {
        return SyncStatus_;
    }

    public void setSyncStatus_(Integer value) {
        this.SyncStatus_ = value;
    }

    public Double getCashAmount_() {
        return CashAmount_;
    }

    public void setCashAmount_(Double value) {
        this.CashAmount_ = value;
    }

    public Integer getPrintTimes_() {
        return PrintTimes_;
    }

    public void setPrintTimes_(Integer value) {
        this.PrintTimes_ = value;
    }

    public String getLineCode_() {
        return LineCode_;
    }

    public void setLineCode_(String value) {
        this.LineCode_ = value;
    }
}
