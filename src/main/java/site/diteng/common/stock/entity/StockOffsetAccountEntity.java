/*
 * Holds one row of t_stock_offset_account, linking a receive/dispatch code and a department code
 * to an account code within a corp, with accessors only.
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
 * The offset account of a receive/dispatch kind and department (存货对方科目).
 */
@Entity
@Table(name = "t_stock_offset_account", indexes = {@Index(name = "corp_no__rd_code__dept_code__acc_code_", columnList = "corp_no_,rd_code_,dept_code_,acc_code_", unique = true)})
public class StockOffsetAccountEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "corp_no_")
    private String corp_no_;

    // rd_code_ and dept_code_ are plain strings; no check here ties them to existing category or
    // department rows.
    @Column(name = "rd_code_")
    private String rd_code_;

    @Column(name = "dept_code_")
    private String dept_code_;

    // Because acc_code_ is part of the unique index together with rd_code_ and dept_code_, one
    // kind and department may be linked to several accounts, so a lookup by kind and department
    // alone can return more than one row.
    @Column(name = "acc_code_")
    private String acc_code_;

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

    public String getRd_code_() {
        return rd_code_;
    }

    public void setRd_code_(String value) {
        this.rd_code_ = value;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String value) {
        this.dept_code_ = value;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    public void setAcc_code_(String value) {
        this.acc_code_ = value;
    }
}
