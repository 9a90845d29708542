/*
 * Maps one row of the supinfo table to a JPA entity whose fields mirror the columns of the same
 * names, each reached through its getter and, for most, a setter. The unique index on CorpNo_ and
 * Code_ keeps a supplier code single within a corp. TAppSupInfo.Download reads the same table by
 * those two columns.
 */
package site.diteng.common.scm.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A supplier.
 */
@Entity
@Table(name = "supinfo", indexes = {@Index(name = "CorpNo__Code_", columnList = "CorpNo_,Code_", unique = true)})
public class SupInfoEntity extends CustomEntity {

    // Assigned by the database on insert, so it stays null on a new supplier until that supplier
    // is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    // Unique only together with CorpNo_, so the same code may belong to suppliers of different
    // corps.
    @Column(name = "Code_")
    private String Code_;

    @Column(name = "ShortName_")
    private String ShortName_;

    @Column(name = "Currency_")
    private String Currency_;

    @Column(name = "SupAccountNo_")
    private String SupAccountNo_;

    @Column(name = "SupAccountBank_")
    private String SupAccountBank_;

    @Column(name = "Discount_")
    private Double Discount_;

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

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String value) {
        this.ShortName_ = value;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public String getSupAccountNo_() {
        return SupAccountNo_;
    }

    public String getSupAccountBank_() {
        return SupAccountBank_;
    }

    /** The supplier's discount on the purchase price (1 is none). */
    public Double getDiscount_() {
        // Boxed, so it is null when the column holds no value, and it must be checked before it is
        // used as a number.
        return Discount_;
    }

    public void setDiscount_(Double value) {
        this.Discount_ = value;
    }

    public void setCurrency_(String value) {
        this.Currency_ = value;
    }
}
