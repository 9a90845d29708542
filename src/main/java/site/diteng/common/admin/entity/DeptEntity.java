/*
 * Maps one row of dept, one department of a corp, with getter and setter pairs over CustomEntity.
 * Code_ is unique within a corp. The department picker reads Code_ and Name_ from this table and
 * filters on Depute_.
 */
package site.diteng.common.admin.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A department of the corp.
 */
@Entity
@Table(name = "dept", indexes = {@Index(name = "CorpNo_Code_", columnList = "CorpNo_,Code_", unique = true)})
public class DeptEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    // Unique together with CorpNo_; the picker sorts by it and passes it on as deptCode.
    @Column(name = "Code_")
    private String Code_;

    @Column(name = "Name_")
    private String Name_;
    // A Double wrapper, null when no amount is set.
    @Column(name = "Amount_")
    private Double Amount_;
    @Column(name = "Remark_")
    private String Remark_;

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // The picker's dePute=true list keeps only rows where this column is 1.
    @Column(name = "Depute_")
    private Boolean Depute_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double value) {
        this.Amount_ = value;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public void setDepute_(Boolean value) {
        this.Depute_ = value;
    }

}
