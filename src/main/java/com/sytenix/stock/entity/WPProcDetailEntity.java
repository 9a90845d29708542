/*
 * Maps one row of t_wp_proc_detail: a process of a work plan document, its progress state and two
 * quantities recorded against it. The unique index on CorpNo_, TBNo_ and ProcCode_ admits one row
 * per company, document and process code. Every column has a plain getter and setter, so callers
 * either load a row or build one and set its fields directly.
 */
package com.sytenix.stock.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A process of a work plan and how far it went (dispatched, picked...), with its output and transferred quantities.
 */
@Entity
@Table(name = "t_wp_proc_detail", indexes = {@Index(name = "CorpNo__TBNo__ProcCode_", columnList = "CorpNo_,TBNo_,ProcCode_", unique = true)})
public class WPProcDetailEntity extends CustomEntity {

    // The two states a process can be in, dispatched (已派工) and materials picked (已领料), declared in
    // that order.
    public enum ProcStatusEnum {
        已派工,
        已领料;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "ProcCode_")
    private String ProcCode_;

    // The field has no initial value, so a newly built entity has a null status until setStatus_
    // is called.
    @Column(name = "Status_")
    private ProcStatusEnum Status_;

    @Column(name = "OPNum_")
    private Double OPNum_;

    @Column(name = "TFNum_")
    private Double TFNum_;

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

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String value) {
        this.ProcCode_ = value;
    }

    public ProcStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(ProcStatusEnum value) {
        this.Status_ = value;
    }

    public Double getOPNum_() {
        return OPNum_;
    }

    public void setOPNum_(Double value) {
        this.OPNum_ = value;
    }

    public Double getTFNum_() {
        return TFNum_;
    }

    public void setTFNum_(Double value) {
        this.TFNum_ = value;
    }
}
