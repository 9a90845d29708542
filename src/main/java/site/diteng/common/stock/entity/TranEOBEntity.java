/*
 * Maps each line of the over-picking request to a row of traneob, with one boxed field per column
 * and accessors that store and return values unchanged. Lines share corp_no_ and tb_no_ with their
 * header in traneoh, and it_ numbers them; the unique index on the three columns allows each line
 * number once per document. Numeric and flag columns use wrapper types, so any column never set
 * reads as null.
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
 * A line of an over-picking request (超领申请单): the product, its quantity and the order, work plan or picking document it comes from.
 */
@Entity
@Table(name = "traneob", indexes = {@Index(name = "corp_no__tb_no__it_", columnList = "corp_no_,tb_no_,it_", unique = true)})
public class TranEOBEntity extends CustomEntity {

    // The database generates this identity key on insert, so a new line keeps it null until saved.
    // The business key is corp_no_, tb_no_ and it_.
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

    // Warehouse code stored on the line itself, beside the header's wh_code_. This entity does not
    // decide which of the two applies.
    @Column(name = "cw_code_")
    private String cw_code_;

    @Column(name = "num_")
    private Double num_;

    @Column(name = "num1_")
    private Double num1_;

    @Column(name = "rate1_")
    private Double rate1_;

    // A stock figure kept on the line as a plain column; nothing in this class refreshes it when
    // stock changes.
    @Column(name = "cur_stock_")
    private Double cur_stock_;

    // ord_no_ and ord_it_ together name a document and a line number. With src_no_ and wk_no_ they
    // record where the line came from, as plain text or integers with no link enforced by this
    // mapping.
    @Column(name = "ord_no_")
    private String ord_no_;

    @Column(name = "ord_it_")
    private Integer ord_it_;

    @Column(name = "src_no_")
    private String src_no_;

    @Column(name = "wk_no_")
    private String wk_no_;

    @Column(name = "remark_")
    private String remark_;

    // Boxed Boolean: an unset flag is null rather than false, so a reader must compare with
    // Boolean.TRUE or check for null before unboxing.
    @Column(name = "final_")
    private Boolean final_;

    // Per-piece measures stored beside the quantities; the entity derives nothing from them.
    @Column(name = "axle_num_")
    private Double axle_num_;

    @Column(name = "single_weight_")
    private Double single_weight_;

    @Column(name = "single_length_")
    private Double single_length_;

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

    public Double getNum1_() {
        return num1_;
    }

    public void setNum1_(Double value) {
        this.num1_ = value;
    }

    public Double getRate1_() {
        return rate1_;
    }

    public void setRate1_(Double value) {
        this.rate1_ = value;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double value) {
        this.cur_stock_ = value;
    }

    public String getOrd_no_() {
        return ord_no_;
    }

    public void setOrd_no_(String value) {
        this.ord_no_ = value;
    }

    public Integer getOrd_it_() {
        return ord_it_;
    }

    public void setOrd_it_(Integer value) {
        this.ord_it_ = value;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String value) {
        this.src_no_ = value;
    }

    public String getWk_no_() {
        return wk_no_;
    }

    public void setWk_no_(String value) {
        this.wk_no_ = value;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String value) {
        this.remark_ = value;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean value) {
        this.final_ = value;
    }

    public Double getAxle_num_() {
        return axle_num_;
    }

    public void setAxle_num_(Double value) {
        this.axle_num_ = value;
    }

    public Double getSingle_weight_() {
        return single_weight_;
    }

    public void setSingle_weight_(Double value) {
        this.single_weight_ = value;
    }

    public Double getSingle_length_() {
        return single_length_;
    }

    public void setSingle_length_(Double value) {
        this.single_length_ = value;
    }
}
