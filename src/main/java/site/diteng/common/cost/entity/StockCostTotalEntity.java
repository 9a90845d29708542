package site.diteng.common.cost.entity;

import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A product's stock cost prices in a month (yyyyMM): at the start of the month and at its end.
 */
@Entity
@Table(name = "t_stock_cost_total", indexes = {@Index(name = "corp_no__ym__part_code_", columnList = "corp_no_,ym_,part_code_", unique = true)})
public class StockCostTotalEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    // The unique index corp_no__ym__part_code_ allows one row per corp, month and product.
    @Column(name = "corp_no_")
    private String corp_no_;

    // The month is kept as a string here, while APAmountBook writes APTotal.YM_ as an integer.
    @Column(name = "ym_")
    private String ym_;

    @Column(name = "part_code_")
    private String part_code_;

    /** The cost price at the start of the month. */
    @Column(name = "init_inup_")
    private Double init_inup_;

    /** The cost price at the end of the month. */
    @Column(name = "inup_")
    private Double inup_;

    // The class has only getters, so rows are read but not written through it.
    public String getYm_() {
        return ym_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public Double getInit_inup_() {
        return init_inup_;
    }

    public Double getInup_() {
        return inup_;
    }
}
