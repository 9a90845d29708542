/*
 * Maps one row of t_safestock_compute, which holds for a product in a warehouse the safety-stock
 * cycles, the average daily sales, the lower and upper safety-stock levels, and who created and
 * last updated the row. The unique index on CorpNo_, PartCode_ and CWCode_ allows one row per
 * company, product and warehouse, so the database rejects a second insert for the same triple
 * instead of adding a row. Only setters for the product, the warehouse and the computed figures
 * are declared here; the corp, user and date columns have no accessor in this class.
 */
package com.sytenix.stock.entity;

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
 * The cycles (days) of a product's safety stock in a warehouse, and the daily sales and limits
 * computed from them.
 */
@Entity
@Table(name = "t_safestock_compute", indexes = {
        @Index(name = "CorpNo_PartCode_CWCode_", columnList = "CorpNo_,PartCode_,CWCode_", unique = true)})
public class SafestockComputeEntity extends CustomEntity {

    // The database generates UID_ on insert (IDENTITY), so a new entity has a null UID_ until it
    // is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "CWCode_")
    private String CWCode_;

    @Column(name = "DayAvgSaleNum_")
    private Double DayAvgSaleNum_;

    @Column(name = "SafeStock_")
    private Double SafeStock_;

    @Column(name = "UpSafeStock_")
    private Double UpSafeStock_;

    @Column(name = "SafeCycle_")
    private Double SafeCycle_;

    @Column(name = "UpSafeCycle_")
    private Double UpSafeCycle_;

    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Column(name = "AppUser_")
    private String AppUser_;

    @Column(name = "AppDate_")
    private Datetime AppDate_;

    public void setPartCode_(String value) {
        this.PartCode_ = value;
    }

    public void setCWCode_(String value) {
        this.CWCode_ = value;
    }

    public void setDayAvgSaleNum_(Double value) {
        this.DayAvgSaleNum_ = value;
    }

    public void setSafeStock_(Double value) {
        this.SafeStock_ = value;
    }

    public void setUpSafeStock_(Double value) {
        this.UpSafeStock_ = value;
    }

    public void setSafeCycle_(Double value) {
        this.SafeCycle_ = value;
    }

    public void setUpSafeCycle_(Double value) {
        this.UpSafeCycle_ = value;
    }
}
