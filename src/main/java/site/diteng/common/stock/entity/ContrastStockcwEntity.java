/*
 * Maps one row of table contrast_stockcw, pairing a warehouse code of the corp (CorpNo_, cw_code_)
 * with a corp number and warehouse code held in net_corp_no_ and net_cw_code_. The unique index on
 * CorpNo_ and cw_code_ gives each local warehouse at most one pairing row. Fields are bound by
 * @Column and are read and written through plain getters and setters with no checks.
 */
package site.diteng.common.stock.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * Pairs a local warehouse with a cloud company's warehouse.
 */
@Entity
@Table(name = "contrast_stockcw", indexes = {@Index(name = "CorpNo_cw_code_", columnList = "CorpNo_,cw_code_", unique = true)})
public class ContrastStockcwEntity extends CustomEntity {

    // UID_ is assigned by the database on insert, so it stays null on a new entity until it is
    // saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "cw_code_")
    private String cw_code_;

    // No unique index covers net_corp_no_ with net_cw_code_, so a lookup from that side may match
    // several local warehouses.
    @Column(name = "net_corp_no_")
    private String net_corp_no_;

    @Column(name = "net_cw_code_")
    private String net_cw_code_;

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

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String value) {
        this.cw_code_ = value;
    }

    public String getNet_corp_no_() {
        return net_corp_no_;
    }

    public void setNet_corp_no_(String value) {
        this.net_corp_no_ = value;
    }

    public String getNet_cw_code_() {
        return net_cw_code_;
    }

    public void setNet_cw_code_(String value) {
        this.net_cw_code_ = value;
    }
}
