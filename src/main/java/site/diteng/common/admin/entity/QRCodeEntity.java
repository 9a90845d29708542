/*
 * Maps one row of t_qrcode, with a getter and setter for each column over CustomEntity. Code_ is
 * unique across the whole table, not per corp, so no two corps can hold the same code. Each row
 * keeps the class of the form to open, that form's JSON data, an expiry time and a long-lived
 * flag.
 */
package site.diteng.common.admin.entity;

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
 * A QR code: its code opens the form its class names with its data (JSON), until it expires unless it is long-lived.
 */
@Entity
@Table(name = "t_qrcode", indexes = {@Index(name = "Code_", columnList = "Code_", unique = true)})
public class QRCodeEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    // The unique index is on Code_ alone, unlike the other tables here, which pair their codes
    // with CorpNo_.
    @Column(name = "Code_")
    private String Code_;

    @Column(name = "Name_")
    private String Name_;

    // JSON held as plain text; nothing in this class parses or checks it.
    @Column(name = "Data_")
    private String Data_;

    @Column(name = "Class_")
    private String Class_;

    // Null when unset.
    @Column(name = "ExpirationTime_")
    private Datetime ExpirationTime_;

    // A Boolean wrapper, so an unset flag is null rather than false.
    @Column(name = "IsLong_")
    private Boolean IsLong_;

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

    public String getName_() {
        return Name_;
    }

    public void setName_(String value) {
        this.Name_ = value;
    }

    public String getData_() {
        return Data_;
    }

    public void setData_(String value) {
        this.Data_ = value;
    }

    public String getClass_() {
        return Class_;
    }

    public void setClass_(String value) {
        this.Class_ = value;
    }

    public Datetime getExpirationTime_() {
        return ExpirationTime_;
    }

    public void setExpirationTime_(Datetime value) {
        this.ExpirationTime_ = value;
    }

    public Boolean getIsLong_() {
        return IsLong_;
    }

    public void setIsLong_(Boolean value) {
        this.IsLong_ = value;
    }
}
