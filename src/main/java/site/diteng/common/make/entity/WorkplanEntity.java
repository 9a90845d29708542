/*
 * Maps only five columns of WorkPlan for CustomEntity: the identity UID_, CorpNo_ and TBNo_
 * (unique together, so one row per plan number in a corp), ToBA_ and ProcCode_.
 * TAppWorkPlan_search reads the table's other columns through SQL.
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
 * A work plan (派工单): an order's product dispatched to a department, for one process.
 */
@Entity
@Table(name = "WorkPlan", indexes = {@Index(name = "CorpNo__TBNo_", columnList = "CorpNo_,TBNo_", unique = true)})
public class WorkplanEntity extends CustomEntity {

    // Null on a new row; the database assigns it on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    // An Integer that TAppWorkPlan_search matches exactly when its input ToBA_ is 0 or more; an
    // input of -1, or none, leaves it unfiltered.
    @Column(name = "ToBA_")
    private Integer ToBA_;

    @Column(name = "ProcCode_")
    private String ProcCode_;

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

    public Integer getToBA_() {
        return ToBA_;
    }

    public void setToBA_(Integer value) {
        this.ToBA_ = value;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String value) {
        this.ProcCode_ = value;
    }
}
