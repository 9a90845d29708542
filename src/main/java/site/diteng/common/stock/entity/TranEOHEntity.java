/*
 * Maps the header of an over-picking request onto a row of traneoh, with one field per column and
 * accessors that pass values through unchanged. corp_no_ and tb_no_ form the unique business key
 * that the lines in traneob share, while uid_ is the database-generated identity. Audit columns
 * record who created and last updated the row. status_, final_ and enable_ba_ carry workflow state
 * as plain values that this class neither checks nor changes.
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
 * The head of an over-picking request (超领申请单); enable_ba_ makes its picking document on confirm.
 */
@Entity
@Table(name = "traneoh", indexes = {@Index(name = "corp_no__tb_no_", columnList = "corp_no_,tb_no_", unique = true)})
public class TranEOHEntity extends CustomEntity {

    // The database assigns this on insert, so a new header keeps it null until saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "uid_")
    private Long uid_;

    @Column(name = "corp_no_")
    private String corp_no_;

    // Document number, unique within a corp through the index on corp_no_ and tb_no_; the same
    // number may exist in another corp.
    @Column(name = "tb_no_")
    private String tb_no_;

    @Column(name = "tb_")
    private String tb_;

    // Typed as FastDate, while the create and update stamps use Datetime, so the document date and
    // the audit times are held in different framework types.
    @Column(name = "tb_date_")
    private FastDate tb_date_;

    @Column(name = "dept_code_")
    private String dept_code_;

    @Column(name = "wh_code_")
    private String wh_code_;

    @Column(name = "manage_no_")
    private String manage_no_;

    @Column(name = "remark_")
    private String remark_;

    // Null when unset; unboxing it into a boolean then throws NullPointerException, so readers
    // need a null check or Boolean.TRUE.equals.
    @Column(name = "enable_ba_")
    private Boolean enable_ba_;

    // Integer status code kept as given; this class does not define what each value means.
    @Column(name = "status_")
    private Integer status_;

    @Column(name = "final_")
    private Boolean final_;

    // These audit fields are named create_ here, whereas StorageRegionEntity uses created_. Keep
    // each column name exact, since every @Column maps by its literal name.
    @Column(name = "create_user_")
    private String create_user_;

    @Column(name = "create_time_")
    private Datetime create_time_;

    @Column(name = "update_user_")
    private String update_user_;

    @Column(name = "update_time_")
    private Datetime update_time_;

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

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String value) {
        this.tb_ = value;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate value) {
        this.tb_date_ = value;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String value) {
        this.dept_code_ = value;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String value) {
        this.wh_code_ = value;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String value) {
        this.manage_no_ = value;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String value) {
        this.remark_ = value;
    }

    public Boolean getEnable_ba_() {
        return enable_ba_;
    }

    public void setEnable_ba_(Boolean value) {
        this.enable_ba_ = value;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer value) {
        this.status_ = value;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean value) {
        this.final_ = value;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String value) {
        this.create_user_ = value;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime value) {
        this.create_time_ = value;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String value) {
        this.update_user_ = value;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime value) {
        this.update_time_ = value;
    }
}
