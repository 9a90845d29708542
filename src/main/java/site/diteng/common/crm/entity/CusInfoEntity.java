/*
 * JPA entity over table cusinfo, with one row per customer code in a corp, as the unique index on
 * CorpNo_ and Code_ requires. It maps the customer's names, price level, salesman, freight way,
 * currency, contact, address and mobile. SalesCode_, FreightWay_ and Currency_ have getters only,
 * so the code shown here can read them but not set them.
 */
package site.diteng.common.crm.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A customer of the corp.
 */
@Entity
@Table(name = "cusinfo", indexes = {@Index(name = "CorpNo_Code_", columnList = "CorpNo_,Code_", unique = true)})
public class CusInfoEntity extends CustomEntity {

    /** Which price list the customer buys at. */
    public enum OutUPLevelEnum {
        出厂价,
        批发价,
        零售价;
    }

    // The database generates UID_ on insert (IDENTITY strategy).
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "Code_")
    private String Code_;

    // TAppCusInfo.CusMKDefault matches this column to find an active customer by name.
    @Column(name = "ShortName_")
    private String ShortName_;

    @Column(name = "OutUPLevel_")
    private OutUPLevelEnum OutUPLevel_;

    @Column(name = "SalesCode_")
    private String SalesCode_;

    @Column(name = "FreightWay_")
    private String FreightWay_;

    @Column(name = "Currency_")
    private String Currency_;

    @Column(name = "Name_")
    private String Name_;

    @Column(name = "Contact_")
    private String Contact_;

    @Column(name = "Address_")
    private String Address_;

    @Column(name = "Mobile_")
    private String Mobile_;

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

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String shortName_) {
        this.ShortName_ = shortName_;
    }

    public OutUPLevelEnum getOutUPLevel_() {
        return OutUPLevel_;
    }

    public void setOutUPLevel_(OutUPLevelEnum outUPLevel_) {
        this.OutUPLevel_ = outUPLevel_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public String getFreightWay_() {
        return FreightWay_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String value) {
        this.Name_ = value;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String value) {
        this.Contact_ = value;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String value) {
        this.Address_ = value;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String value) {
        this.Mobile_ = value;
    }
}
