/*
 * Holds one row of ScanBCSite: a code, a remark, and two user-and-date pairs; the unique index on
 * CorpNo_ and Code_ keeps each code once per corp. Only accessors are present, so nothing here
 * checks the length or case of Code_, and any single-letter rule has to be enforced by the code
 * that creates these rows.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A stock-up area (备货区域): one letter, the first of its box numbers.
 */
@Entity
@Table(name = "ScanBCSite", indexes = {@Index(name = "CorpNo__Code_", columnList = "CorpNo_,Code_", unique = true)})
public class ScanbcsiteEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "Code_")
    private String Code_;

    @Column(name = "Remark_")
    private String Remark_;

    // No code here fills either user-and-date pair; the caller sets them before the row is saved.
    @Column(name = "AppUser_")
    private String AppUser_;

    // AppDate_ and UpdateDate_ are Datetime values, unlike the FastDate used for document dates in
    // sibling entities.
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String value) {
        this.Code_ = value;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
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
