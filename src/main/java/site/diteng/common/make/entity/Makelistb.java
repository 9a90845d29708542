/*
 * Maps MakeListB for CustomEntity. The unique index on CorpNo_, OrdNo_, OrdIt_ and PartCode_ keeps
 * one row per material of each order line, so a second insert of the same material for that line
 * fails. The accessors only read and write fields.
 */
package site.diteng.common.make.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A material of a production order's list (MakeListB): how much the order's line needs and how much was picked, and whether it is finished.
 */
@Entity
@Table(name = "MakeListB", indexes = {@Index(name = "CorpNo__OrdNo__OrdIt__PartCode_", columnList = "CorpNo_,OrdNo_,OrdIt_,PartCode_", unique = true)})
public class Makelistb extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "OrdNo_")
    private String OrdNo_;

    // Together with OrdNo_, names the order line the material belongs to.
    @Column(name = "OrdIt_")
    private Integer OrdIt_;

    @Column(name = "PartCode_")
    private String PartCode_;

    // NeedNum_ and TakeNum_ are boxed Doubles. A field never set stays null, not 0, so any
    // remaining need worked out as NeedNum_ minus TakeNum_ must check for null first.
    @Column(name = "NeedNum_")
    private Double NeedNum_;

    @Column(name = "TakeNum_")
    private Double TakeNum_;

    // An Integer whose values are not checked here; any value the column allows can be stored.
    @Column(name = "Finish_")
    private Integer Finish_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String value) {
        this.PartCode_ = value;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double value) {
        this.NeedNum_ = value;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double value) {
        this.TakeNum_ = value;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer value) {
        this.Finish_ = value;
    }
}
