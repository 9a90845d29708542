/*
 * Maps one row of table PartInfo field by field to columns of the same names, and adds no
 * behaviour beyond getters and setters. The unique index on CorpNo_ and Code_ makes a product code
 * unique within a corp only, so any lookup by code must also filter on CorpNo_. The Double,
 * Boolean and Long fields are boxed, so a null column stays null rather than becoming zero or
 * false.
 */
package site.diteng.common.pdm.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A product of the corp.
 */
@Entity
@Table(name = "PartInfo", indexes = {@Index(name = "CorpNo_Code_", columnList = "CorpNo_,Code_", unique = true)})
public class PartinfoEntity extends CustomEntity {

    /** Where the product comes from (PartSource_ holds the ordinal). */
    public enum PartSourceEnum {
        /**
         * Declaration order fixes each constant's ordinal (采购 0, 自制 1, 委外 2); reordering the
         * constants, or inserting one before the end, would change the meaning of any value kept
         * as an ordinal.
         */
        采购, 自制, 委外
    }

    // Null until the row is inserted; IDENTITY generation leaves the value to the database.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "Code_")
    private String Code_;

    @Column(name = "Brand_")
    private String Brand_;

    @Column(name = "Desc_")
    private String Desc_;

    @Column(name = "Spec_")
    private String Spec_;

    @Column(name = "ReadmeUrl_")
    private String ReadmeUrl_;

    @Column(name = "Unit_")
    private String Unit_;

    // A null column stays null here, and unboxing it into a double throws NullPointerException, so
    // callers doing arithmetic must check it first.
    @Column(name = "InUP_")
    private Double InUP_;

    @Column(name = "CWCode_")
    private String CWCode_;

    @Column(name = "UseLotNumber_")
    private Boolean UseLotNumber_;
    @Column(name = "DefaultCW_")
    private String DefaultCW_;

    @Column(name = "IDCode_")
    private String IDCode_;

    // Nullable in the same way as InUP_, so a calculation that uses both needs a null check on
    // each.
    @Column(name = "CostUP_")
    private Double CostUP_;

    @Column(name = "BoxNum_")
    private Double BoxNum_;

    @Column(name = "OldBarcode_")
    private String OldBarcode_;

    @Column(name = "Class1_")
    private String Class1_;

    @Column(name = "Volume_")
    private Double Volume_;

    @Column(name = "ModelCode_")
    private String ModelCode_;

    @Column(name = "BoxUnit_")
    private String BoxUnit_;

    // Class1_, Class2_ and Class3_ are the three levels that PartClassField joins with "->" when a
    // row carries them.
    @Column(name = "Class2_")
    private String Class2_;

    @Column(name = "Class3_")
    private String Class3_;

    @Column(name = "EnDesc_")
    private String EnDesc_;

    // Returns null for an entity not yet saved, so code that keys a map or a lookup on it must run
    // after the insert.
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String brand_) {
        this.Brand_ = brand_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        this.Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        this.Spec_ = spec_;
    }

    public String getReadmeUrl_() {
        return ReadmeUrl_;
    }

    public void setReadmeUrl_(String readmeUrl_) {
        this.ReadmeUrl_ = readmeUrl_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    public void setInUP_(Double inUP_) {
        this.InUP_ = inUP_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        this.CWCode_ = cWCode_;
    }

    // May return null, so testing it directly in an if statement unboxes it and throws;
    // Boolean.TRUE.equals(...) gives false for null instead.
    public Boolean getUseLotNumber_() {
        return UseLotNumber_;
    }

    public void setUseLotNumber_(Boolean useLotNumber_) {
        this.UseLotNumber_ = useLotNumber_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String value) {
        this.DefaultCW_ = value;
    }

    public String getIDCode_() {
        return IDCode_;
    }

    public void setIDCode_(String value) {
        this.IDCode_ = value;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double value) {
        this.CostUP_ = value;
    }

    public Double getBoxNum_() {
        return BoxNum_;
    }

    public void setBoxNum_(Double value) {
        this.BoxNum_ = value;
    }

    // OldBarcode_ and Class1_ have getters only, so code holding this entity can read these two
    // values but not assign them.
    public String getOldBarcode_() {
        return OldBarcode_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public Double getVolume_() {
        return Volume_;
    }

    public void setVolume_(Double value) {
        this.Volume_ = value;
    }

    public String getModelCode_() {
        return ModelCode_;
    }

    public void setModelCode_(String value) {
        this.ModelCode_ = value;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public void setBoxUnit_(String value) {
        this.BoxUnit_ = value;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String class2_) {
        this.Class2_ = class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String class3_) {
        this.Class3_ = class3_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String enDesc_) {
        this.EnDesc_ = enDesc_;
    }
}
