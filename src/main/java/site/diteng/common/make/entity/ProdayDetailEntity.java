/*
 * Maps t_proday_detail for CustomEntity. The unique index on CorpNo_, TBNo_, PartCode_, OrdNo_,
 * OrdIt_ and BoxNo_ allows a box number once per document, part and order line, and leaves It_ out
 * of the key. The grade column is typed with the nested RejectEnum. TAppODToTB.updateReject
 * rewrites that grade for every box of a corp's part and lot at once.
 */
package site.diteng.common.make.entity;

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
 * The boxes of a production report (or completion receipt) line: each box's lot number, quantity and grade.
 */
@Entity
@Table(name = "t_proday_detail", indexes = {@Index(name = "CorpNo__TBNo__PartCode__OrdNo__OrdIt__BoxNo__", columnList = "CorpNo_,TBNo_,PartCode_,OrdNo_,OrdIt_,BoxNo_", unique = true)})
public class ProdayDetailEntity extends CustomEntity {

    /** The grade of a box. */
    public enum RejectEnum {
        合格, 不合格, 让步接收;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    // Not part of the unique key, so two rows may share It_ as long as their box or order line
    // differs.
    @Column(name = "It_")
    private Integer It_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "EnDesc_")
    private String EnDesc_;

    @Column(name = "OrdNo_")
    private String OrdNo_;

    // Together with OrdNo_, names the order line the box was made for. Both are in the unique key,
    // so the same BoxNo_ may recur on another order line of the same document.
    @Column(name = "OrdIt_")
    private Integer OrdIt_;

    @Column(name = "BoxNo_")
    private String BoxNo_;

    // updateReject selects rows by corp, PartCode_ and LotNo_ only, so all boxes sharing a lot get
    // the same grade and cause, across documents.
    @Column(name = "LotNo_")
    private String LotNo_;

    @Column(name = "Num_")
    private Double Num_;

    @Column(name = "CompensateNum_")
    private Double CompensateNum_;

    // updateReject writes this column from an integer in its input, not through this enum.
    @Column(name = "Reject_")
    private RejectEnum Reject_;

    @Column(name = "FK_")
    private String FK_;

    // Datetime keeps the time of day as well, unlike the FastDate date_ of Linestock.
    @Column(name = "AppDate_")
    private Datetime AppDate_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String enDesc_) {
        this.EnDesc_ = enDesc_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String ordNo_) {
        this.OrdNo_ = ordNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer ordIt_) {
        this.OrdIt_ = ordIt_;
    }

    public String getBoxNo_() {
        return BoxNo_;
    }

    public void setBoxNo_(String boxNo_) {
        this.BoxNo_ = boxNo_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String lotNo_) {
        this.LotNo_ = lotNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getCompensateNum_() {
        return CompensateNum_;
    }

    public void setCompensateNum_(Double compensateNum_) {
        this.CompensateNum_ = compensateNum_;
    }

    public RejectEnum getReject_() {
        return Reject_;
    }

    public void setReject_(RejectEnum reject_) {
        this.Reject_ = reject_;
    }

    public String getFK_() {
        return FK_;
    }

    public void setFK_(String fK_) {
        this.FK_ = fK_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        this.AppDate_ = appDate_;
    }
}
