/*
 * Maps one row of ourinfo, one corp, with its number and full and short names. CorpNo_ is unique,
 * so there is one row per corp. The fields have no accessors; ReportOptions.getCorpName reads
 * Name_ with its own SQL.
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
 * A corp (帐套): its number and names.
 */
@Entity
@Table(name = "ourinfo", indexes = {@Index(name = "CorpNo_", columnList = "CorpNo_", unique = true)})
public class OurInfoEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "ShortName_")
    private String ShortName_;

    // The full name that ReportOptions.getCorpName selects for printed reports.
    @Column(name = "Name_")
    private String Name_;
}
