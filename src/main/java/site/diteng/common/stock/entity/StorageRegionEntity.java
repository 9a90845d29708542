/*
 * Maps one row of t_storage_region to a JPA entity, with a getter and setter per column that store
 * or return the field as given. The table's unique index on corp_no_, cw_code_ and st_code_ lets a
 * region code appear once per warehouse per corp, while the same code may repeat under another
 * warehouse.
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
 * A storage region of a warehouse; a first-level region has the warehouse as its parent.
 */
@Entity
@Table(name = "t_storage_region", indexes = {@Index(name = "corp_no__cw_code__st_code_", columnList = "corp_no_,cw_code_,st_code_", unique = true)})
public class StorageRegionEntity extends CustomEntity {

    // The database fills this identity column on insert, so a new entity leaves it null and reads
    // it back after saving.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    // Part of the unique key with cw_code_ and st_code_. Two regions coded R1 in warehouse W1 of
    // one corp collide, but R1 in W1 and R1 in W2 do not.
    @Column(name = "corp_no_")
    private String corp_no_;

    @Column(name = "cw_code_")
    private String cw_code_;

    @Column(name = "parent_code_")
    private String parent_code_;

    @Column(name = "st_code_")
    private String st_code_;

    // A boxed Double, so an unset limit reads as null, and unboxing that null into a double throws
    // NullPointerException.
    @Column(name = "max_stock_")
    private Double max_stock_;

    @Column(name = "created_user_")
    private String created_user_;

    @Column(name = "created_time_")
    private Datetime created_time_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long value) {
        this.UID_ = value;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String value) {
        this.corp_no_ = value;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String value) {
        this.cw_code_ = value;
    }

    public String getParent_code_() {
        return parent_code_;
    }

    public void setParent_code_(String value) {
        this.parent_code_ = value;
    }

    public String getSt_code_() {
        return st_code_;
    }

    public void setSt_code_(String value) {
        this.st_code_ = value;
    }

    public Double getMax_stock_() {
        return max_stock_;
    }

    public void setMax_stock_(Double value) {
        this.max_stock_ = value;
    }

    public String getCreated_user_() {
        return created_user_;
    }

    public void setCreated_user_(String value) {
        this.created_user_ = value;
    }

    public Datetime getCreated_time_() {
        return created_time_;
    }

    public void setCreated_time_(Datetime value) {
        this.created_time_ = value;
    }
}
