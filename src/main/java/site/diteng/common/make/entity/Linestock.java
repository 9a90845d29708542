/*
 * Maps t_line_stock for CustomEntity. Its unique index allows one row per corp, date, part,
 * department, line and document line (tb_no_ with tb_it_), so booking the same document line twice
 * on one date for the same part, department and line fails on insert. The accessors only read and
 * write fields, with no checks.
 */
package site.diteng.common.make.entity;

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
 * The stock a production line holds, booked per document line: what came in, went out and was scrapped.
 */
@Entity
@Table(name = "t_line_stock", indexes = {@Index(name = "corp_no__date__part_code__dept_code__line_code__tb_no__tb_it_", columnList = "corp_no_,date_,part_code_,dept_code_,line_code_,tb_no_,tb_it_", unique = true)})
public class Linestock extends CustomEntity {

    // Left null on a new row; the database fills it on insert (IDENTITY).
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "corp_no_")
    private String corp_no_;

    // FastDate holds a date without time, so the unique key tells two rows apart by day only, not
    // by the hour they were booked.
    @Column(name = "date_")
    private FastDate date_;

    @Column(name = "part_code_")
    private String part_code_;

    @Column(name = "dept_code_")
    private String dept_code_;

    @Column(name = "line_code_")
    private String line_code_;

    @Column(name = "tb_no_")
    private String tb_no_;

    // Line number within document tb_no_; the pair names the document line the row was booked
    // from.
    @Column(name = "tb_it_")
    private Integer tb_it_;

    // The three quantities are boxed Doubles, so a field never set stays null rather than 0, and
    // callers that add them up must allow for that.
    @Column(name = "in_num_")
    private Double in_num_;

    @Column(name = "out_num_")
    private Double out_num_;

    @Column(name = "srcap_num_")
    private Double srcap_num_;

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

    public FastDate getDate_() {
        return date_;
    }

    public void setDate_(FastDate value) {
        this.date_ = value;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String value) {
        this.part_code_ = value;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String value) {
        this.dept_code_ = value;
    }

    public String getLine_code_() {
        return line_code_;
    }

    public void setLine_code_(String value) {
        this.line_code_ = value;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String value) {
        this.tb_no_ = value;
    }

    public Integer getTb_it_() {
        return tb_it_;
    }

    public void setTb_it_(Integer value) {
        this.tb_it_ = value;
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

    public Double getSrcap_num_() {
        return srcap_num_;
    }

    public void setSrcap_num_(Double value) {
        this.srcap_num_ = value;
    }
}
