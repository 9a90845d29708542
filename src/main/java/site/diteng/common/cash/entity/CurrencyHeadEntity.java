/*
 * JPA entity over table currencyh, with one row per corp and currency code, since the unique index
 * on CorpNo_ and Code_ refuses a second row with the same code in a corp; only the id, corp, code
 * and latest rate columns are mapped.
 */
package site.diteng.common.cash.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A currency of the corp and its latest exchange rate to the corp's own currency.
 */
@Entity
@Table(name = "currencyh", indexes = {@Index(name = "CorpNo__Code_", columnList = "CorpNo_,Code_", unique = true)})
public class CurrencyHeadEntity extends CustomEntity {

    // The database generates UID_ on insert (IDENTITY strategy), so the code does not assign it
    // for new rows.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "Code_")
    private String Code_;

    // A boxed Double that may be null when the column is empty, so a caller that unboxes it must
    // check for null first.
    @Column(name = "NewRate_")
    private Double NewRate_;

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

    public Double getNewRate_() {
        return NewRate_;
    }

    public void setNewRate_(Double value) {
        this.NewRate_ = value;
    }
}
