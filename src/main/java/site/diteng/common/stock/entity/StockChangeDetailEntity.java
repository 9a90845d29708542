/*
 * Holds one row of t_stock_change_detail, which ties a document line to a stock check report
 * through report_no_. The unique index on corp_no_, report_no_, tbno_ and it_ lets each line of a
 * document appear once per report, though the same line may appear under several reports. The row
 * carries date, product, warehouse, direction and quantity, with accessors only.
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
 * A stock change (a document line) after the day of a stock check report: in (type_ true) or out.
 */
@Entity
@Table(name = "t_stock_change_detail", indexes = {@Index(name = "corp_no__report_no__tbno__it_", columnList = "corp_no_,report_no_,tbno_,it_", unique = true)})
public class StockChangeDetailEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "corp_no_")
    private String corp_no_;

    @Column(name = "report_no_")
    private String report_no_;

    @Column(name = "tb_date_")
    private FastDate tb_date_;

    @Column(name = "tbno_")
    private String tbno_;

    @Column(name = "it_")
    private Integer it_;

    @Column(name = "part_code_")
    private String part_code_;

    @Column(name = "cw_code_")
    private String cw_code_;

    // As a wrapper, type_ has a third state, null, which is neither in nor out; test it with
    // Boolean.TRUE.equals or an explicit null check.
    @Column(name = "type_")
    private Boolean type_;

    // The quantity and the direction live in separate fields, so a net total over these rows has
    // to combine num_ with type_ rather than simply add num_.
    @Column(name = "num_")
    private Double num_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long value) {
        this.UID_ = value;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String value) {
        this.corp_no_ = value;
    }

    public String getReport_no_() {
        return report_no_;
    }

    public void setReport_no_(String value) {
        this.report_no_ = value;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate value) {
        this.tb_date_ = value;
    }

    public String getTbno_() {
        return tbno_;
    }

    public void setTbno_(String value) {
        this.tbno_ = value;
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

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String value) {
        this.cw_code_ = value;
    }

    public Boolean getType_() {
        return type_;
    }

    public void setType_(Boolean value) {
        this.type_ = value;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double value) {
        this.num_ = value;
    }
}
