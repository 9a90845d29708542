/*
 * Holds one row of table t_lotno_detail, with a getter and setter for each column and no other
 * logic, so every rule on these values is kept by the code that fills and saves the row. A unique
 * index over CorpNo_, PartCode_, LotNo_, TBNo_, SrcNo_ and CWCode_ allows at most one row for each
 * combination of document, source document and warehouse, for a given lot of a product within a
 * corp.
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
 * One document's quantity of a product lot: inbound rows hold what came in (and how much later issues used), outbound rows name the inbound document they draw from (SrcNo_).
 */
@Entity
@Table(name = "t_lotno_detail", indexes = {@Index(name = "CorpNo_PartCode_LotNo_TBNo_SrcNo_CWCode_", columnList = "CorpNo_,PartCode_,LotNo_,TBNo_,SrcNo_,CWCode_", unique = true)})
public class LotNoDetailEntity extends CustomEntity {

    // 入库 marks an inbound row and 出库 an outbound one; if the column holds constants by position,
    // inserting or reordering them would change what stored rows mean, so new constants belong at
    // the end.
    public enum LotNoTypeEnum {
        入库,
        出库;
    }

    // The identity strategy leaves key assignment to the database on insert, so a new row is built
    // with UID_ still null.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "LotNo_")
    private String LotNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    // Because SrcNo_ is part of the unique key, one outbound document may hold several rows for
    // the same lot and warehouse only when each draws from a different inbound document.
    @Column(name = "SrcNo_")
    private String SrcNo_;

    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "Type_")
    private LotNoTypeEnum Type_;

    @Column(name = "Num_")
    private Double Num_;

    // Num_ and UsedNum_ are Double wrappers and may be null on a new or partly loaded row;
    // unboxing either directly would throw a NullPointerException.
    @Column(name = "UsedNum_")
    private Double UsedNum_;

    // CWCode_ is also in the unique key, so the same document can carry the same lot in several
    // warehouses, one row per warehouse.
    @Column(name = "CWCode_")
    private String CWCode_;

    @Column(name = "Final_")
    private Boolean Final_;

    @Column(name = "STCode_")
    private String STCode_;

    @Column(name = "LotNoFinalTime_")
    private Datetime LotNoFinalTime_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String lotNo_) {
        this.LotNo_ = lotNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String srcNo_) {
        this.SrcNo_ = srcNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate tBDate_) {
        this.TBDate_ = tBDate_;
    }

    public LotNoTypeEnum getType_() {
        return Type_;
    }

    public void setType_(LotNoTypeEnum type_) {
        this.Type_ = type_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getUsedNum_() {
        return UsedNum_;
    }

    public void setUsedNum_(Double usedNum_) {
        this.UsedNum_ = usedNum_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        this.CWCode_ = cWCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        this.Final_ = final_;
    }

    public String getSTCode_() {
        return STCode_;
    }

    public void setSTCode_(String sTCode_) {
        this.STCode_ = sTCode_;
    }

    public Datetime getLotNoFinalTime_() {
        return LotNoFinalTime_;
    }

    public void setLotNoFinalTime_(Datetime lotNoFinalTime_) {
        this.LotNoFinalTime_ = lotNoFinalTime_;
    }
}
