/*
 * Maps one row of table t_accounting_item to a persistence entity: a database-generated key plus
 * the corp, code and name columns, each reached through a plain getter and setter pair.
 */
package site.diteng.common.accounting.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Index;

/**
 * An accounting item (会计项目) that documents name for their postings.
 */
@Entity
@Table(name = "t_accounting_item", indexes = {@Index(name = "CorpNo__Code_", columnList = "CorpNo_,Code_", unique = true)})
public class AccountingItemEntity extends CustomEntity {
    // The database assigns this key from its identity column when the row is inserted
    // (GenerationType.IDENTITY).
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    // Together with CorpNo_ this must be unique, per the CorpNo__Code_ index, so one corp cannot
    // hold the same code twice while different corps may reuse it.
    @Column(name = "Code_")
    private String Code_;
    @Column(name = "Name_")
    private String Name_;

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
}
