/*
 * Maps one row of the TranA2H table to a JPA entity. Each private field carries the column of the
 * same name and is read and written only through its paired getter and setter. The table's unique
 * index on CorpNo_ and TBNo_ lets a number appear once per corp, while UID_ is the surrogate key
 * the database assigns.
 */
package site.diteng.common.pur.entity;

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
 * The header of a purchase or outsourcing receipt (进货单/委外入库单).
 */
@Entity
@Table(name = "TranA2H", indexes = {@Index(name = "CorpNo__TBNo__", columnList = "CorpNo_,TBNo_", unique = true)})
public class Trana2h extends CustomEntity {

    // Filled by the database on insert (IDENTITY), so it is null on a new header until that header
    // is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    // Together with TBNo_ it forms the unique index, so two headers of one corp may not share a
    // number, while headers of different corps may.
    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TB_")
    private String TB_;

    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "SupCode_")
    private String SupCode_;

    @Column(name = "ManageNo_")
    private String ManageNo_;

    // An Integer, so it is null on a header whose status was never set, and callers must check
    // before unboxing it.
    @Column(name = "Status_")
    private Integer Status_;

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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String tB_) {
        this.TB_ = tB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate tBDate_) {
        this.TBDate_ = tBDate_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String supCode_) {
        this.SupCode_ = supCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        this.ManageNo_ = manageNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }
}
