/*
 * Maps one row of customfield, a field that a corp adds to one of its tables, to plain getters and
 * setters on top of CustomEntity. The corp, table code and field code together are unique, so a
 * lookup by those three finds at most one row, and saving a second row with the same three fails
 * on the index.
 */
package site.diteng.common.admin.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A custom field of a table: its code and the name it shows under, when enabled.
 */
@Entity
@Table(name = "customfield", indexes = {@Index(name = "CorpNo__TCode__FCode_", columnList = "CorpNo_,TCode_,FCode_", unique = true)})
public class CustomFieldEntity extends CustomEntity {

    // Assigned by the database on insert (IDENTITY), so it stays null on a new entity until the
    // row is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TCode_")
    private String TCode_;

    @Column(name = "FCode_")
    private String FCode_;

    @Column(name = "FName_")
    private String FName_;

    // A Boolean wrapper: null when unset, which is not the same as false.
    @Column(name = "Enable_")
    private Boolean Enable_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long value) {
        this.UID_ = value;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String value) {
        this.CorpNo_ = value;
    }

    public String getTCode_() {
        return TCode_;
    }

    public void setTCode_(String value) {
        this.TCode_ = value;
    }

    public String getFCode_() {
        return FCode_;
    }

    public void setFCode_(String value) {
        this.FCode_ = value;
    }

    public String getFName_() {
        return FName_;
    }

    public void setFName_(String value) {
        this.FName_ = value;
    }

    public Boolean getEnable_() {
        return Enable_;
    }

    public void setEnable_(Boolean value) {
        this.Enable_ = value;
    }
}
