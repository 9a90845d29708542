/*
 * Holds one row of t_stock_check_report; the unique index on corp_no_, report_no_, tb_date_,
 * part_code_ and cw_code_ allows one row per product, warehouse and date within a report. Book
 * stock, real stock, a count, and in and out quantities are stored as separate Double fields. The
 * entity computes none of these values, so any relation among them is kept by the code that fills
 * the row.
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
 * A line of a stock check report: a product's book and real stock in a warehouse on a day, and the count made of it.
 */
@Entity
@Table(name = "t_stock_check_report", indexes = {@Index(name = "corp_no__report_no__tb_date__part_code__cw_code_", columnList = "corp_no_,report_no_,tb_date_,part_code_,cw_code_", unique = true)})
public class StockCheckReportEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "corp_no_")
    private String corp_no_;

    @Column(name = "report_no_")
    private String report_no_;

    // tb_date_ belongs to the unique key, while work_date_ does not; changing tb_date_ on a saved
    // row moves it to a different key slot.
    @Column(name = "tb_date_")
    private FastDate tb_date_;

    @Column(name = "part_code_")
    private String part_code_;

    @Column(name = "cw_code_")
    private String cw_code_;

    @Column(name = "work_date_")
    private FastDate work_date_;

    @Column(name = "cur_stock_")
    private Double cur_stock_;

    @Column(name = "rea_stock_")
    private Double rea_stock_;

    // num_, in_num_ and out_num_, like both stock fields, are Double wrappers that may be null;
    // unboxing them in arithmetic throws on null.
    @Column(name = "num_")
    private Double num_;

    @Column(name = "in_num_")
    private Double in_num_;

    @Column(name = "out_num_")
    private Double out_num_;

    // status_ is a raw integer whose values this class does not define, so code comparing it with
    // fixed numbers must agree with wherever those numbers are set.
    @Column(name = "status_")
    private Integer status_;

    // tbno_ is outside the unique key, so several report rows may share one tbno_, and it may also
    // be left null.
    @Column(name = "tbno_")
    private String tbno_;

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

    public FastDate getWork_date_() {
        return work_date_;
    }

    public void setWork_date_(FastDate value) {
        this.work_date_ = value;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double value) {
        this.cur_stock_ = value;
    }

    public Double getRea_stock_() {
        return rea_stock_;
    }

    public void setRea_stock_(Double value) {
        this.rea_stock_ = value;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double value) {
        this.num_ = value;
    }

    public Double getIn_num_() {
        return in_num_;
    }

    public void setIn_num_(Double value) {
        this.in_num_ = value;
    }

    public Double getOut_num_() {
        return out_num_;
    }

    public void setOut_num_(Double value) {
        this.out_num_ = value;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer value) {
        this.status_ = value;
    }

    public String getTbno_() {
        return tbno_;
    }

    public void setTbno_(String value) {
        this.tbno_ = value;
    }
}
