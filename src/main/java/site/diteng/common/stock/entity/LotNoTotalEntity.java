/*
 * Holds one row of t_lotno_total, the running totals of one product lot; the unique index on
 * CorpNo_, PartCode_ and LotNo_ allows a single row per lot in a corp. Most members are plain
 * accessors. The exceptions are setInNum_ and setOutNum_, which each call keepSurplus, so
 * SurplusNum_ equals InNum_ minus OutNum_ whenever those setters were the last writers.
 * setSurplusNum_ writes the field directly, and the equality holds again only after the next call
 * to either quantity setter.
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
 * Totals of a product lot: quantities in and out, first inbound and last outbound document.
 */
@Entity
@Table(name = "t_lotno_total", indexes = {@Index(name = "CorpNo_PartCode_LotNo_", columnList = "CorpNo_,PartCode_,LotNo_", unique = true)})
public class LotNoTotalEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "LotNo_")
    private String LotNo_;

    @Column(name = "InNum_")
    private Double InNum_;

    @Column(name = "OutNum_")
    private Double OutNum_;

    @Column(name = "FirstInDate_")
    private Datetime FirstInDate_;

    @Column(name = "FirstInNo_")
    private String FirstInNo_;

    @Column(name = "LastOutDate_")
    private Datetime LastOutDate_;

    @Column(name = "LastOutNo_")
    private String LastOutNo_;
    @Column(name = "SurplusNum_")
    private Double SurplusNum_;

    @Column(name = "ProductionDate_")
    private FastDate ProductionDate_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        this.UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String lotNo_) {
        this.LotNo_ = lotNo_;
    }

    public Double getInNum_() {
        return InNum_;
    }

    public void setInNum_(Double inNum_) {
        this.InNum_ = inNum_;
        // The surplus is recomputed after the field is assigned, so it sees the new value: with
        // InNum_ 100 and OutNum_ 30 the surplus is 70, and setInNum_(120) then makes it 90.
        keepSurplus();
    }

    public Double getOutNum_() {
        return OutNum_;
    }

    public void setOutNum_(Double outNum_) {
        this.OutNum_ = outNum_;
        // This runs the same recomputation for outbound quantities. With InNum_ still null,
        // setOutNum_(5) counts the null as 0 and gives a surplus of -5, so the surplus can be
        // negative.
        keepSurplus();
    }

    /** SurplusNum_ is what is left of the lot: it follows InNum_ and OutNum_ wherever they move. */
    private void keepSurplus() {
        // Counting a null quantity as zero keeps the subtraction from unboxing null; the double
        // result is autoboxed back into the Double field.
        this.SurplusNum_ = (InNum_ == null ? 0 : InNum_) - (OutNum_ == null ? 0 : OutNum_);
    }

    public Datetime getFirstInDate_() {
        return FirstInDate_;
    }

    public void setFirstInDate_(Datetime firstInDate_) {
        this.FirstInDate_ = firstInDate_;
    }

    public String getFirstInNo_() {
        return FirstInNo_;
    }

    public void setFirstInNo_(String firstInNo_) {
        this.FirstInNo_ = firstInNo_;
    }

    public Datetime getLastOutDate_() {
        return LastOutDate_;
    }

    public void setLastOutDate_(Datetime lastOutDate_) {
        this.LastOutDate_ = lastOutDate_;
    }

    public String getLastOutNo_() {
        return LastOutNo_;
    }

    public void setLastOutNo_(String lastOutNo_) {
        this.LastOutNo_ = lastOutNo_;
    }

    public Double getSurplusNum_() {
        return SurplusNum_;
    }

    // This leaves InNum_ and OutNum_ untouched, and the next setInNum_ or setOutNum_ call replaces
    // the value with the computed difference.
    public void setSurplusNum_(Double value) {
        this.SurplusNum_ = value;
    }

    public FastDate getProductionDate_() {
        return ProductionDate_;
    }

    public void setProductionDate_(FastDate productionDate_) {
        this.ProductionDate_ = productionDate_;
    }
}
