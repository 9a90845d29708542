/*
 * Holds one row of ScanBCT; the unique index on CorpNo_ and TBNo_ lets each document number appear
 * once per corp. Besides the number and date, the row carries a customer code, order references,
 * logistics fields, an amount, a count, two integer status codes, and user and date stamps. Every
 * method is a plain getter or setter without checks, so the meaning of each code and any agreement
 * between fields are kept by the code that reads and writes these rows.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.Datetime;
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
 * A stocking order for packing: its customer, sales orders, logistics and box count.
 */
@Entity
@Table(name = "ScanBCT", indexes = {@Index(name = "CorpNo__TBNo_", columnList = "CorpNo_,TBNo_", unique = true)})
public class ScanbctEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    // Changing TBNo_ on a saved row must keep it unique within CorpNo_, or the write would clash
    // with the unique index.
    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "CusCode_")
    private String CusCode_;

    @Column(name = "BCNo_")
    private String BCNo_;

    @Column(name = "ManageNo_")
    private String ManageNo_;

    @Column(name = "Logistics_")
    private String Logistics_;

    @Column(name = "FastMail_")
    private String FastMail_;

    // Amount_ is a binary floating-point Double, so adding many amounts can carry small rounding
    // errors, and comparisons for equality should allow for that.
    @Column(name = "Amount_")
    private Double Amount_;

    // TNum_ is an Integer wrapper and may be null; unboxing it directly, for example in
    // arithmetic, throws a NullPointerException.
    @Column(name = "TNum_")
    private Integer TNum_;

    // ScanStatus_ and Status_ are two independent integer codes that this class neither defines
    // nor relates, so any comparison with fixed numbers must agree with wherever those numbers are
    // assigned.
    @Column(name = "ScanStatus_")
    private Integer ScanStatus_;

    @Column(name = "Remark_")
    private String Remark_;

    @Column(name = "AppUser_")
    private String AppUser_;

    @Column(name = "AppDate_")
    private Datetime AppDate_;

    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Column(name = "TB_")
    private String TB_;

    @Column(name = "Status_")
    private Integer Status_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String value) {
        this.TBNo_ = value;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate value) {
        this.TBDate_ = value;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String value) {
        this.CusCode_ = value;
    }

    public String getBCNo_() {
        return BCNo_;
    }

    public void setBCNo_(String value) {
        this.BCNo_ = value;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String value) {
        this.ManageNo_ = value;
    }

    public String getLogistics_() {
        return Logistics_;
    }

    public void setLogistics_(String value) {
        this.Logistics_ = value;
    }

    public String getFastMail_() {
        return FastMail_;
    }

    public void setFastMail_(String value) {
        this.FastMail_ = value;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double value) {
        this.Amount_ = value;
    }

    public Integer getTNum_() {
        return TNum_;
    }

    public void setTNum_(Integer value) {
        this.TNum_ = value;
    }

    public Integer getScanStatus_() {
        return ScanStatus_;
    }

    public void setScanStatus_(Integer value) {
        this.ScanStatus_ = value;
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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String value) {
        this.TB_ = value;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer value) {
        this.Status_ = value;
    }
}
