/*
 * Maps one row of table CLProduct for the CustomEntity data layer through JPA annotations. Each
 * field is bound by @Column to the column of the same name and has a plain getter and setter with
 * no checks or conversion. The row is keyed by UID_, which the database generates. The unique
 * index on CorpNo_ and TBNo_ lets a corp hold only one row per document number. Every field is a
 * boxed type, so it holds null until set and can carry a null column value.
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
 * A split-unit product registration (拆零商品登记).
 */
@Entity
@Table(name = "CLProduct", indexes = {@Index(name = "CorpNo__TBNo_", columnList = "CorpNo_,TBNo_", unique = true)})
public class ClproductEntity extends CustomEntity {

    // IDENTITY generation leaves UID_ null on a new entity until the database assigns it on
    // insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    // Together with TBNo_ this forms the unique key, so the index refuses a second row with the
    // same pair.
    @Column(name = "CorpNo_")
    private String CorpNo_;

    // The name attribute of @Column is what binds a field: renaming the field alone keeps the
    // mapping, while changing the attribute points it at another column.
    @Column(name = "TBNo_")
    private String TBNo_;

    // FastDate holds only the document's date, unlike the Datetime fields below, which also carry
    // a time.
    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "It_")
    private Integer It_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "Desc_")
    private String Desc_;

    @Column(name = "Spec_")
    private String Spec_;

    @Column(name = "Unit_")
    private String Unit_;

    // Quantity, prices and amount are Double objects, so arithmetic on them unboxes and throws
    // NullPointerException when a value is null.
    @Column(name = "Num_")
    private Double Num_;

    @Column(name = "GoodUP_")
    private Double GoodUP_;

    @Column(name = "OriUP_")
    private Double OriUP_;

    @Column(name = "OriAmount_")
    private Double OriAmount_;

    @Column(name = "Remark_")
    private String Remark_;

    // Boolean rather than boolean, so null, true and false are three distinct states; test it with
    // Boolean.TRUE.equals rather than by unboxing.
    @Column(name = "IsReturn_")
    private Boolean IsReturn_;

    @Column(name = "RetureDate_")
    private Datetime RetureDate_;

    // Finish_ is an Integer rather than a flag, so it may hold more than two values, and null when
    // unset.
    @Column(name = "Finish_")
    private Integer Finish_;

    @Column(name = "AppUser_")
    private String AppUser_;

    @Column(name = "AppDate_")
    private Datetime AppDate_;

    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer value) {
        this.It_ = value;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String value) {
        this.PartCode_ = value;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String value) {
        this.Desc_ = value;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String value) {
        this.Spec_ = value;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String value) {
        this.Unit_ = value;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double value) {
        this.Num_ = value;
    }

    public Double getGoodUP_() {
        return GoodUP_;
    }

    public void setGoodUP_(Double value) {
        this.GoodUP_ = value;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double value) {
        this.OriUP_ = value;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double value) {
        this.OriAmount_ = value;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public Boolean getIsReturn_() {
        return IsReturn_;
    }

    public void setIsReturn_(Boolean value) {
        this.IsReturn_ = value;
    }

    public Datetime getRetureDate_() {
        return RetureDate_;
    }

    public void setRetureDate_(Datetime value) {
        this.RetureDate_ = value;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer value) {
        this.Finish_ = value;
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
}
