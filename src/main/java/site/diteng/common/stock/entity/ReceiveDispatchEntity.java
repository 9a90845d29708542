/*
 * Holds one row of t_receive_dispatch, a category of stock movement identified by code_; the
 * unique index on corp_no_ and code_ allows each code once per corp. Each method only passes a
 * value in or out, and nothing is checked or derived.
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
 * A kind of receipt or dispatch of stock (收发类别).
 */
@Entity
@Table(name = "t_receive_dispatch", indexes = {@Index(name = "corp_no__code_", columnList = "corp_no_,code_", unique = true)})
public class ReceiveDispatchEntity extends CustomEntity {

    /** Receipt or dispatch; stored as its ordinal. */
    public enum ReceiveDispatchEnum {
        /**
         * 收 has ordinal 0 and 发 ordinal 1; a constant added anywhere but at the end would shift
         * the meaning of numbers already stored.
         */
        收, 发
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "corp_no_")
    private String corp_no_;

    // Changing code_ on a saved row must keep it unique within corp_no_, or the write would clash
    // with the unique index.
    @Column(name = "code_")
    private String code_;

    @Column(name = "name_")
    private String name_;

    // Being a reference, type_ is null until set, so code that switches on it needs a null guard.
    @Column(name = "type_")
    private ReceiveDispatchEnum type_;

    @Column(name = "tag1_")
    private String tag1_;

    @Column(name = "tag2_")
    private String tag2_;

    @Column(name = "tag3_")
    private String tag3_;

    @Column(name = "remark_")
    private String remark_;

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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String value) {
        this.code_ = value;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String value) {
        this.name_ = value;
    }

    public ReceiveDispatchEnum getType_() {
        return type_;
    }

    public void setType_(ReceiveDispatchEnum value) {
        this.type_ = value;
    }

    public String getTag1_() {
        return tag1_;
    }

    public void setTag1_(String value) {
        this.tag1_ = value;
    }

    public String getTag2_() {
        return tag2_;
    }

    public void setTag2_(String value) {
        this.tag2_ = value;
    }

    public String getTag3_() {
        return tag3_;
    }

    public void setTag3_(String value) {
        this.tag3_ = value;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String value) {
        this.remark_ = value;
    }
}
