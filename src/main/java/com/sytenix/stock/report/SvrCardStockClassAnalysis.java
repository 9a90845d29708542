/*
 * A service feeding a pie chart card with the number of parts in each first-level class for the
 * caller's company. getStockByClass runs a grouped count over PartInfo and keeps at most five
 * classes. process copies each row into the output as key_ and value_, the names BodyOutEntity
 * declares. Results are cached per user for twenty minutes and need the stock.report.inout
 * permission.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@Description("库存商品分类统计数据")
@Component
@Permission("stock.report.inout")
@CardGroup("TStock")
@ServiceCache(expire = 20 * 60, level = ServiceCacheLevel.user)
public class SvrCardStockClassAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity> implements IVuiReportPie {
    public static final String title = "库存商品分类统计数据";

    /**
     * Output shape is one category label (key_) and its part count (value_) per row.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet();
        var origin = getStockByClass(handle);
        origin.first();
        // When the query returns no rows the loop is skipped, and an empty set is still returned
        // marked OK.
        if (!origin.eof()) {
            while (origin.fetch()) {
                dataOut.append()
                        .setValue("key_", origin.getString("name_"))
                        .setValue("value_", origin.getInt("value_"));
            }
        }
        return dataOut.setOk();
    }

    @Description("按分类统计商品")
    public DataSet getStockByClass(IHandle handle) {
        var ds = new MysqlQuery(handle);
        // %s is filled with the table name PartInfo. Rows are grouped on Class1_, and each group's
        // count becomes value_.
        ds.add("select Class1_ as name_,count(*) as value_ from %s", "PartInfo");
        // Only parts of the caller's company with a non-null, non-empty Class1_ are counted, so
        // unclassified parts add no slice.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .isNull("Class1_", false)
                .neq("Class1_","").build();
        // A further REGEXP filter on Code_ leaves out matching part codes before the count.
        ds.add("and Code_ not REGEXP '{*}'");
        ds.add("group by name_");
        ds.add("order by value_ desc");
        // Sorting by count in descending order before the five-row maximum keeps the five largest
        // classes. For example, with classes of 40, 30, 20, 10, 5 and 3 parts, the class with 3
        // parts is dropped.
        ds.setMaximum(5);
        ds.openReadonly();

        return ds.setOk();
    }
}
