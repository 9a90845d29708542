/*
 * Maps one row of t_import_file, the record of an Excel file imported through a screen, with a
 * getter and setter for each column over CustomEntity. The screen is named by menu and function
 * code, the outcome by the counts in Total_ and Fail_, and the import by its user and time. The
 * table has no unique index, so importing the same file twice gives two rows.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An Excel file imported through a screen: which screen and file, how many rows were imported and
 * how many failed.
 */
@Entity
@Table(name = "t_import_file")
public class ImportFileEntity extends CustomEntity {
    /**
     * Assigned by the database on insert (IDENTITY); null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "MenuCode_")
    private String MenuCode_;
    @Column(name = "FuncCode_")
    private String FuncCode_;
    @Column(name = "FileName_")
    private String FileName_;
    /**
     * Total_ and Fail_ are Integer wrappers, null until set; unboxing a null one for arithmetic
     * throws NullPointerException.
     */
    @Column(name = "Total_")
    private Integer Total_;
    @Column(name = "Fail_")
    private Integer Fail_;
    @Column(name = "AppUser_")
    private String AppUser_;
    /**
     * Uses the framework's cn.cerc.db.core.Datetime, not a java.time type.
     */
    @Column(name = "AppDate_")
    private Datetime AppDate_;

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

    public String getMenuCode_() {
        return MenuCode_;
    }

    public void setMenuCode_(String value) {
        this.MenuCode_ = value;
    }

    public String getFuncCode_() {
        return FuncCode_;
    }

    public void setFuncCode_(String value) {
        this.FuncCode_ = value;
    }

    public String getFileName_() {
        return FileName_;
    }

    public void setFileName_(String value) {
        this.FileName_ = value;
    }

    public Integer getTotal_() {
        return Total_;
    }

    public void setTotal_(Integer value) {
        this.Total_ = value;
    }

    public Integer getFail_() {
        return Fail_;
    }

    public void setFail_(Integer value) {
        this.Fail_ = value;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String value) {
        this.AppUser_ = value;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime value) {
        this.AppDate_ = value;
    }
}
