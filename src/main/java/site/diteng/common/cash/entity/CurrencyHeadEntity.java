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
 * A currency of the corp with its latest rate (NewRate_); Default_ marks the corp's own.
 */
@Entity
@Table(name = "currencyh", indexes = {@Index(name = "CorpNo__Code_", columnList = "CorpNo_,Code_", unique = true)})
public class CurrencyHeadEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "Code_")
    private String Code_;

    @Column(name = "NewRate_")
    private Double NewRate_;

    @Column(name = "Default_")
    private Boolean Default_;

    public Double getNewRate_() {
        return NewRate_;
    }
}
