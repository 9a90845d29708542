/*
 * Maps one row of t_csm_access, the link from one warehouse of a corp to a cloud warehouse
 * company, on top of CustomEntity. Only the cloud company's number has a getter.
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
 * A local warehouse's access to a cloud warehouse company: the company (csm_corp_no_) and the
 * state of the application (status_, 2 approved).
 */
@Entity
@Table(name = "t_csm_access", indexes = {@Index(name = "CorpNo_wh_code_", columnList = "CorpNo_,wh_code_", unique = true)})
public class CsmAccessEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    // Together with wh_code_ this forms a unique index, so each warehouse of a corp has at most
    // one row here.
    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "wh_code_")
    private String wh_code_;

    @Column(name = "csm_corp_no_")
    private String csm_corp_no_;

    // An Integer wrapper, so a row with no state reads as null rather than 0.
    @Column(name = "status_")
    private Integer status_;

    public String getCsm_corp_no_() {
        return csm_corp_no_;
    }
}
