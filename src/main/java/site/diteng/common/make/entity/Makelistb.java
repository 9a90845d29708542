package site.diteng.common.make.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A line of an order's material list (备料单): the material a made product needs, how much is taken, and
 * whether its making is finished (Finish_: 0 no, 1 finished, 2 closed).
 */
@Entity
@Table(name = "makelistb", indexes = {@Index(name = "CorpNo__TBNo__It__", columnList = "CorpNo_,TBNo_,It_", unique = true)})
public class Makelistb extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "It_")
    private Integer It_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "NeedNum_")
    private Double NeedNum_;

    @Column(name = "TakeNum_")
    private Double TakeNum_;

    @Column(name = "Finish_")
    private Integer Finish_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double needNum_) {
        this.NeedNum_ = needNum_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double takeNum_) {
        this.TakeNum_ = takeNum_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer finish_) {
        this.Finish_ = finish_;
    }
}
