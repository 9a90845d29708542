/*
 * Maps one row of table t_part_replace_log: a document line (TBNo_, It_), the two part codes
 * PartCode_ and RePartCode_, a quantity Num_, an order line reference (OrdNo_, OrdIt_), the
 * ReplaceType_, and AppUser_ and AppDate_ for who added the row and when. The unique index on
 * CorpNo_, TBNo_, It_ and PartCode_ allows at most one record per part on each line. The database
 * rejects a second insert with the same four values, so a changed quantity has to update the
 * existing row.
 */
package site.diteng.common.pdm.entity;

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
 * A part replaced by another on a document line (picking or purchase) of an order, with the quantity replaced.
 */
@Entity
@Table(name = "t_part_replace_log", indexes = {@Index(name = "CorpNo__TBNo__It__PartCode_", columnList = "CorpNo_,TBNo_,It_,PartCode_", unique = true)})
public class PartreplaceLogEntity extends CustomEntity {

    // Ordinals follow declaration order, 领料 0 and 采购 1; reordering the constants, or adding one
    // anywhere but the end, would shift any value stored by ordinal.
    public enum ReplaceType {
        领料,
        采购;
    }

    // Null until the insert, when IDENTITY generation lets the database fill it in.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    // Together with TBNo_ and CorpNo_ this names the document line; it is a boxed Integer, so a
    // null here throws when unboxed into an int.
    @Column(name = "It_")
    private Integer It_;

    @Column(name = "OrdNo_")
    private String OrdNo_;

    @Column(name = "OrdIt_")
    private Integer OrdIt_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "RePartCode_")
    private String RePartCode_;

    @Column(name = "Num_")
    private Double Num_;

    // The column carries no @Enumerated, so the storage form follows the mapping's default for
    // enums; keep the constant order stable.
    @Column(name = "ReplaceType_")
    private ReplaceType ReplaceType_;

    @Column(name = "AppUser_")
    private String AppUser_;

    // Uses the framework's Datetime type rather than java.time, so values must be built as
    // Datetime.
    @Column(name = "AppDate_")
    private Datetime AppDate_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer value) {
        this.It_ = value;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String value) {
        this.OrdNo_ = value;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer value) {
        this.OrdIt_ = value;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String value) {
        this.PartCode_ = value;
    }

    public String getRePartCode_() {
        return RePartCode_;
    }

    public void setRePartCode_(String value) {
        this.RePartCode_ = value;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double value) {
        this.Num_ = value;
    }

    public ReplaceType getReplaceType_() {
        return ReplaceType_;
    }

    public void setReplaceType_(ReplaceType value) {
        this.ReplaceType_ = value;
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
}
