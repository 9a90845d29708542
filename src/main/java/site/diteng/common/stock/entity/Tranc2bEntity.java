/*
 * Maps each line of a stock adjustment document to a row of TranC2B, with one boxed field per
 * column and accessors that store and return values unchanged. Lines join their header in TranC2H
 * through CorpNo_ and TBNo_, and the unique index on CorpNo_, TBNo_ and It_ allows each line
 * number once per document. Besides the product and quantity, a line carries stock figures,
 * prices, an order reference and production fields such as ProcCode_ and WKNo_, and this class
 * relates none of them to one another.
 */
package site.diteng.common.stock.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A line of a stock adjustment document (盘点单).
 */
@Entity
@Table(name = "TranC2B", indexes = {@Index(name = "CorpNo__TBNo__It_", columnList = "CorpNo_,TBNo_,It_", unique = true)})
public class Tranc2bEntity extends CustomEntity {

    // The database generates this identity on insert; a new line leaves it null until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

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

    // Line-level warehouse code. TWHControl.getBodyWH reads a column of this name from a body
    // DataSet and prefers a non-empty value over the header warehouse only under whcBody.
    @Column(name = "CWCode_")
    private String CWCode_;

    @Column(name = "Num_")
    private Double Num_;

    // SpareNum_ is a separate quantity column next to Num_; this class neither adds nor compares
    // the two.
    @Column(name = "SpareNum_")
    private Double SpareNum_;

    // Cost price stored beside OriUP_ and OriAmount_ as its own column; none of the three is
    // computed from another here.
    @Column(name = "CostUP_")
    private Double CostUP_;

    @Column(name = "OriUP_")
    private Double OriUP_;

    @Column(name = "OriAmount_")
    private Double OriAmount_;

    // CurStock_ and NewStock_ are both stored rather than derived, so this entity does not carry a
    // change in one over to the other.
    @Column(name = "CurStock_")
    private Double CurStock_;

    @Column(name = "NewStock_")
    private Double NewStock_;

    @Column(name = "LotNo_")
    private String LotNo_;

    // A Boolean wrapper, so null, true and false are three distinct states as far as this mapping
    // goes.
    @Column(name = "Final_")
    private Boolean Final_;

    // Text column with no format or generation applied here; any value that is set is written as
    // given.
    @Column(name = "UpdateKey_")
    private String UpdateKey_;

    // Num1_ and Rate1_ are stored as given; this class does no conversion between them and Num_.
    @Column(name = "Num1_")
    private Double Num1_;

    @Column(name = "Rate1_")
    private Double Rate1_;

    @Column(name = "Remark_")
    private String Remark_;

    // OrdNo_ and OrdIt_ name a document and its line number as plain values; this mapping declares
    // no foreign key or lookup on them.
    @Column(name = "OrdNo_")
    private String OrdNo_;

    @Column(name = "OrdIt_")
    private Integer OrdIt_;

    // Free-form production text columns; the mapping accepts empty and null values alike.
    @Column(name = "ProductCode_")
    private String ProductCode_;

    @Column(name = "ProcCode_")
    private String ProcCode_;

    @Column(name = "WKNo_")
    private String WKNo_;

    @Column(name = "MakeNum_")
    private Double MakeNum_;

    // Per-piece measures, like MakeNum_, are boxed Doubles. Each reads null when unset, and
    // unboxing that null throws NullPointerException.
    @Column(name = "SingleWeight_")
    private Double SingleWeight_;

    @Column(name = "SingleLength_")
    private Double SingleLength_;

    @Column(name = "AxleNum_")
    private Double AxleNum_;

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

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String value) {
        this.CWCode_ = value;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double value) {
        this.Num_ = value;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double value) {
        this.SpareNum_ = value;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double value) {
        this.CostUP_ = value;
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

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double value) {
        this.CurStock_ = value;
    }

    public Double getNewStock_() {
        return NewStock_;
    }

    public void setNewStock_(Double value) {
        this.NewStock_ = value;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String value) {
        this.LotNo_ = value;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean value) {
        this.Final_ = value;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String value) {
        this.UpdateKey_ = value;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double value) {
        this.Num1_ = value;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double value) {
        this.Rate1_ = value;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String value) {
        this.OrdNo_ = value;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer value) {
        this.OrdIt_ = value;
    }

    public String getProductCode_() {
        return ProductCode_;
    }

    public void setProductCode_(String value) {
        this.ProductCode_ = value;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String value) {
        this.ProcCode_ = value;
    }

    public String getWKNo_() {
        return WKNo_;
    }

    public void setWKNo_(String value) {
        this.WKNo_ = value;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public void setMakeNum_(Double value) {
        this.MakeNum_ = value;
    }

    public Double getSingleWeight_() {
        return SingleWeight_;
    }

    public void setSingleWeight_(Double value) {
        this.SingleWeight_ = value;
    }

    public Double getSingleLength_() {
        return SingleLength_;
    }

    public void setSingleLength_(Double value) {
        this.SingleLength_ = value;
    }

    public Double getAxleNum_() {
        return AxleNum_;
    }

    public void setAxleNum_(Double value) {
        this.AxleNum_ = value;
    }
}
