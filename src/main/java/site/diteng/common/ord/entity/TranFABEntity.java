/*
 * Maps one row of table tranfab through the JPA column annotations, one field per column, with a
 * getter and a setter for each. Every field is a reference type, so any column can read back as
 * null, and the setters store what they are given without checks.
 */
package site.diteng.common.ord.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A line of a material purchase request (料品请购单, head in tranfah).
 */
@Entity
@Table(name = "tranfab")
public class TranFABEntity extends CustomEntity {
    /** What the requested line is for; stored as its ordinal. */
    public enum FABObjTypeEnum {
        料品, 固定资产
    }

    /**
     * Null on a new entity until the database's identity column assigns it when the row is
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "uid_")
    private Long uid_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "it_")
    private Integer it_;
    @Column(name = "part_code_")
    private String part_code_;
    @Column(name = "desc_")
    private String desc_;
    @Column(name = "spec_")
    private String spec_;
    @Column(name = "unit_")
    private String unit_;
    @Column(name = "cw_code_")
    private String cw_code_;
    /**
     * The quantities and amounts are independent columns: nothing here works ori_amount_ out from
     * num_ and ori_up_, so changing one leaves the others as they were.
     */
    @Column(name = "num_")
    private Double num_;
    @Column(name = "rate1_")
    private Double rate1_;
    @Column(name = "ori_up_")
    private Double ori_up_;
    @Column(name = "ori_amount_")
    private Double ori_amount_;
    @Column(name = "obj_type_")
    private FABObjTypeEnum obj_type_;
    /**
     * Boxed, so an unset column reads as null rather than false; compare with Boolean.TRUE.equals
     * to avoid an unboxing NullPointerException.
     */
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "remark_")
    private String remark_;

    /**
     * Accessor names keep the column names with their underscores; each one only reads or writes
     * its field.
     */
    public Long getUid_() {
        return uid_;
    }

    public void setUid_(Long value) {
        this.uid_ = value;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String value) {
        this.corp_no_ = value;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String value) {
        this.tb_no_ = value;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer value) {
        this.it_ = value;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String value) {
        this.part_code_ = value;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String value) {
        this.desc_ = value;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String value) {
        this.spec_ = value;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String value) {
        this.unit_ = value;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String value) {
        this.cw_code_ = value;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double value) {
        this.num_ = value;
    }

    public Double getRate1_() {
        return rate1_;
    }

    public void setRate1_(Double value) {
        this.rate1_ = value;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public void setOri_up_(Double value) {
        this.ori_up_ = value;
    }

    public Double getOri_amount_() {
        return ori_amount_;
    }

    public void setOri_amount_(Double value) {
        this.ori_amount_ = value;
    }

    public FABObjTypeEnum getObj_type_() {
        return obj_type_;
    }

    /**
     * Any constant or null is accepted; the column then holds that constant's ordinal or null.
     */
    public void setObj_type_(FABObjTypeEnum value) {
        this.obj_type_ = value;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean value) {
        this.final_ = value;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String value) {
        this.remark_ = value;
    }
}
