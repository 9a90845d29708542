/*
 * Maps the header row of a warehouse transfer in TranB3H, with one field per column and
 * pass-through accessors. CorpNo_ and TBNo_ form a unique key that the lines in TranB3B carry. The
 * source and target warehouse codes at this level sit beside the per-line codes in those lines.
 */
package site.diteng.common.stock.entity;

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
 * The header of a warehouse transfer (调拨单).
 */
@Entity
@Table(name = "TranB3H", indexes = {@Index(name = "CorpNo__TBNo_", columnList = "CorpNo_,TBNo_", unique = true)})
public class Tranb3h extends CustomEntity {

    // The database assigns this identity value on insert, so it is null on a new header until
    // saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "TBDate_")
    private FastDate TBDate_;

    // This class enforces no rule between the source and target codes, such as that they differ or
    // that the warehouses exist.
    @Column(name = "SrcWHCode_")
    private String SrcWHCode_;

    @Column(name = "TarWHCode_")
    private String TarWHCode_;

    // Integer status kept as given; its values are not defined in this class.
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

    public String getSrcWHCode_() {
        return SrcWHCode_;
    }

    public void setSrcWHCode_(String value) {
        this.SrcWHCode_ = value;
    }

    public String getTarWHCode_() {
        return TarWHCode_;
    }

    public void setTarWHCode_(String value) {
        this.TarWHCode_ = value;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer value) {
        this.Status_ = value;
    }
}
