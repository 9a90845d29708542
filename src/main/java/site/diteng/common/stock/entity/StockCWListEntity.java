/*
 * Holds one row of stockcwlist, describing one warehouse of a corp; the unique index on CorpNo_
 * and CWCode_ allows each warehouse code once per corp. Alongside the code it keeps a set of
 * Boolean switches, a kind from RepairedCWEnum, a group, two day counts, accounting and management
 * codes, and user and date stamps. There is no logic: each method is a getter or setter, and
 * nothing here checks that the switches agree with each other or with the kind.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A warehouse of the corp.
 */
@Entity
@Table(name = "stockcwlist", indexes = {@Index(name = "CorpNo_CWCode_", columnList = "CorpNo_,CWCode_", unique = true)})
public class StockCWListEntity extends CustomEntity {

    /** Kind of warehouse; only standard warehouses count toward the total stock. */
    public enum RepairedCWEnum {
        /**
         * Code should compare against the constants themselves rather than their positions. If the
         * column holds ordinals, new kinds belong at the end so that existing stored values keep
         * their meaning.
         */
        标准仓,
        在途仓,
        维修仓,
        寄卖仓,
        云仓,
        委外仓;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "It_")
    private Integer It_;

    @Column(name = "CWCode_")
    private String CWCode_;

    // InUse_, OutUse_, Default_, Temp_, Disable_, NotScan_, IsCsm_ and UseCost_ are Boolean
    // wrappers, so each can be null as well as true or false. A test such as if (getDisable_())
    // throws on null, while Boolean.TRUE.equals(getDisable_()) treats null as false.
    @Column(name = "InUse_")
    private Boolean InUse_;

    @Column(name = "OutUse_")
    private Boolean OutUse_;

    @Column(name = "Default_")
    private Boolean Default_;

    @Column(name = "Temp_")
    private Boolean Temp_;

    @Column(name = "Disable_")
    private Boolean Disable_;

    @Column(name = "NotScan_")
    private Boolean NotScan_;

    // StockState_ is a raw integer kept apart from RepairedCW_; this class holds no mapping
    // between the two.
    @Column(name = "StockState_")
    private Integer StockState_;

    @Column(name = "RepairedCW_")
    private RepairedCWEnum RepairedCW_;

    @Column(name = "Remark_")
    private String Remark_;

    @Column(name = "Group_")
    private String Group_;

    // WayDays_ and LatestWayDays_ are independent Integer wrappers that may be null; nothing here
    // relates one to the other.
    @Column(name = "WayDays_")
    private Integer WayDays_;

    @Column(name = "LatestWayDays_")
    private Integer LatestWayDays_;

    @Column(name = "IsCsm_")
    private Boolean IsCsm_;

    @Column(name = "UseCost_")
    private Boolean UseCost_;

    @Column(name = "ManageCode_")
    private String ManageCode_;

    @Column(name = "CWAccount_")
    private String CWAccount_;

    // Only CWCode_ is in the unique key, so several warehouse rows of one corp may share the same
    // WHCode_.
    @Column(name = "WHCode_")
    private String WHCode_;

    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Column(name = "AppUser_")
    private String AppUser_;

    @Column(name = "AppDate_")
    private Datetime AppDate_;

    @Column(name = "UpdateKey_")
    private String UpdateKey_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        this.CWCode_ = cWCode_;
    }

    public Boolean getInUse_() {
        return InUse_;
    }

    public void setInUse_(Boolean inUse_) {
        this.InUse_ = inUse_;
    }

    public Boolean getOutUse_() {
        return OutUse_;
    }

    public void setOutUse_(Boolean outUse_) {
        this.OutUse_ = outUse_;
    }

    public Boolean getDefault_() {
        return Default_;
    }

    public void setDefault_(Boolean default_) {
        this.Default_ = default_;
    }

    public Boolean getTemp_() {
        return Temp_;
    }

    public void setTemp_(Boolean temp_) {
        this.Temp_ = temp_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean disable_) {
        this.Disable_ = disable_;
    }

    public Boolean getNotScan_() {
        return NotScan_;
    }

    public void setNotScan_(Boolean notScan_) {
        this.NotScan_ = notScan_;
    }

    public Integer getStockState_() {
        return StockState_;
    }

    public void setStockState_(Integer stockState_) {
        this.StockState_ = stockState_;
    }

    public RepairedCWEnum getRepairedCW_() {
        return RepairedCW_;
    }

    // A null argument is accepted and stored, leaving the warehouse without a kind.
    public void setRepairedCW_(RepairedCWEnum repairedCW_) {
        this.RepairedCW_ = repairedCW_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public String getGroup_() {
        return Group_;
    }

    public void setGroup_(String group_) {
        this.Group_ = group_;
    }

    public Integer getWayDays_() {
        return WayDays_;
    }

    public void setWayDays_(Integer wayDays_) {
        this.WayDays_ = wayDays_;
    }

    public Integer getLatestWayDays_() {
        return LatestWayDays_;
    }

    public void setLatestWayDays_(Integer latestWayDays_) {
        this.LatestWayDays_ = latestWayDays_;
    }

    public Boolean getIsCsm_() {
        return IsCsm_;
    }

    public void setIsCsm_(Boolean isCsm_) {
        this.IsCsm_ = isCsm_;
    }

    public Boolean getUseCost_() {
        return UseCost_;
    }

    public void setUseCost_(Boolean useCost_) {
        this.UseCost_ = useCost_;
    }

    public String getManageCode_() {
        return ManageCode_;
    }

    public void setManageCode_(String manageCode_) {
        this.ManageCode_ = manageCode_;
    }

    public String getCWAccount_() {
        return CWAccount_;
    }

    public void setCWAccount_(String cWAccount_) {
        this.CWAccount_ = cWAccount_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String wHCode_) {
        this.WHCode_ = wHCode_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        this.UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        this.UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        this.AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        this.AppDate_ = appDate_;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        this.UpdateKey_ = updateKey_;
    }
}
