/*
 * Maintains and reports on storage locations kept in t_storage_region. In that table a top-level
 * location stores its warehouse code (cw_code_) as parent_code_, and a child location stores the
 * code of its parent location. The write methods check each location's max_stock_ against its
 * parent's capacity and against the quantities summed from t_part_region_summary. The report
 * methods join PartInfo for part details, and searchRegionDetail also reads transaction headers.
 * countStorageRegion, searchRegionDetail and searchRegionSummary first call getLastRegion to turn
 * a requested location into its leaf codes. The only shared state is the injected userList, which
 * supplies display names.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.StorageRegionEntity;

@Component
public class SvrStorageRegion implements IService {
    /**
     * Used only where getLastRegion is called inside a query lambda, to log a failure instead of
     * throwing it.
     */
    private static Logger log = LoggerFactory.getLogger(SvrStorageRegion.class);

    /**
     * Resolves a created_user_ code to a display name through getName, which fills the computed
     * created_name_ column.
     */
    @Autowired
    private UserList userList;

    // 根据一些条件查询所有的记录，并将记录按照父级编号降序、当前编号升序排列
    public DataSet searchStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // The corp filter always applies, while the warehouse, location and parent filters apply
        // only when the caller supplies them, so an empty head lists every location of the corp.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("st_code_")) {
            where.eq("st_code_", headIn.getString("st_code_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("cw_code_", headIn.getString("cw_code_"));
        }
        if (headIn.hasValue("parent_code_")) {
            where.eq("parent_code_", headIn.getString("parent_code_"));
        }
        where.build();
        // Sorting parent_code_ in descending order before st_code_ keeps the children of one
        // parent together in the result.
        query.add("order by parent_code_ desc,st_code_ asc");
        query.open();
        query.first();
        while (query.fetch()) {
            // The name is written into the in-memory rows that are returned, and nothing here
            // posts these rows back to the table.
            query.setValue("created_name_", userList.getName(query.getString("created_user_")));
        }
        return query.setOk();
    }

    // 下载上级储位下的子储位
    public DataSet downloadStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Lists the children of the parent_code_ location in cw_code_, each with its remaining
        // capacity, and returns the parent's own fields in the head row.
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("parent_code_", headIn.getString("parent_code_"));
        where.eq("cw_code_", headIn.getString("cw_code_"));
        where.build();
        query.add("order by st_code_ asc");
        query.open();
        query.first();
        while (query.fetch()) {
            // 排除仓别信息
            if (query.getString("parent_code_").equals(query.getString("cw_code_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(query.current(), new String[]{"parent_code_", "st_code_", "cw_code_", "max_stock_", "created_user_", "created_time_"});
            dataOut.setValue("created_name_", userList.getName(query.getString("created_user_")));
            // 根据仓别和储位编码，计算当前储位上已有商品的存储量
            String stCode = query.getString("st_code_");
            // Runs one extra summary query for each child row, filtered by corp, location and the
            // requested warehouse.
            MysqlQuery dataSummary = new MysqlQuery(handle);
            dataSummary.add("select sum(num_) as Num from %s", "t_part_region_summary");
            SqlWhere summaryWhere = dataSummary.addWhere();
            summaryWhere.eq("corp_no_", handle.getCorpNo());
            summaryWhere.eq("st_code_", stCode);
            summaryWhere.eq("cw_code_", headIn.getString("cw_code_"));
            summaryWhere.build();
            dataSummary.open();
            // 当前最大存储量-商品总存储量
            dataOut.setValue("have_stock_", query.getDouble("max_stock_") - dataSummary.getDouble("Num"));
        }

        // 查询上级储位信息
        StorageRegionEntity storageRegionEntity = EntityOne.open(handle, StorageRegionEntity.class, addWhere -> {
            // The parent is looked up by its own st_code_ together with the warehouse, and a
            // missing parent throws even after the child rows have been built.
            addWhere.eq("st_code_", headIn.getString("parent_code_"));
            addWhere.eq("cw_code_", headIn.getString("cw_code_"));
        }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到上级储位【%s】的信息，请检查数据！"), headIn.getString("parent_code_")))).get();

        // The head carries the parent's capacity, so the caller can compare it with the children's
        // max_stock_ and have_stock_ values.
        dataOut.head().setValue("st_code_", storageRegionEntity.getSt_code_());
        dataOut.head().setValue("parent_code_", storageRegionEntity.getParent_code_());
        dataOut.head().setValue("cw_code_", storageRegionEntity.getCw_code_());
        dataOut.head().setValue("max_stock_", storageRegionEntity.getMax_stock_());
        return dataOut.setOk();
    }

    // 新增仓库和储位
    public DataSet appendStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Validates in order: warehouse code, then location code, then capacity. A max_stock_ of 0
        // is accepted and only negative values are rejected.
        String cwCode = headIn.getString("cw_code_");
        if (Utils.isEmpty(cwCode)) {
            throw new WorkingException(Lang.as("仓别不允许为空！"));
        }
        String stCode = headIn.getString("st_code_");
        if (Utils.isEmpty(stCode)) {
            throw new WorkingException(Lang.as("储位不允许为空！"));
        }
        double maxStock = headIn.getDouble("max_stock_");
        if (maxStock < 0) {
            throw new WorkingException(Lang.as("最大储量不能小于0！"));
        }

        // 查询仓别表信息
        EntityOne.open(handle, StockCWListEntity.class, cwCode).isEmptyThrow(() -> new WorkingException(Lang.as("仓别未找到，请检查数据！")));

        // 查询储位信息
        EntityOne<StorageRegionEntity> entity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
            where.eq("cw_code_", cwCode);
            where.eq("st_code_", stCode);
            // A top-level location stores the warehouse code as its parent, so the duplicate check
            // uses the same parent value that the insert below will write. The same st_code_ under
            // a different parent is not caught by this check.
            if (headIn.hasValue("parent_code_")) {
                where.eq("parent_code_", headIn.getString("parent_code_"));
            } else {
                where.eq("parent_code_", cwCode);
            }
        }).isPresentThrow(() -> new WorkingException(String.format(Lang.as("储位【%s】已存在，不允许新增！"), stCode)));

        // 如果是新增子储位，则查询父级储位信息
        if (headIn.hasValue("parent_code_")) {
            // The parent is matched by warehouse and code only, and a missing parent throws.
            EntityOne<StorageRegionEntity> entityParent = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                where.eq("cw_code_", cwCode);
                where.eq("st_code_", headIn.getString("parent_code_"));
            }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到上级储位【%s】，请检查数据！"), headIn.getString("parent_code_"))));

            // The parent must itself be top-level, with parent_code_ equal to cw_code_, so
            // children can be created only one level below a top-level location.
            if (!entityParent.get().getCw_code_().equals(entityParent.get().getParent_code_())) {
                throw new WorkingException(Lang.as("暂不支持新增两级储位以上的子储位！"));
            }

            // 查询子储位最大储量的合
            SqlQuery dataChild = EntityMany.open(handle, StorageRegionEntity.class, where -> {
                where.eq("parent_code_", headIn.getString("parent_code_"));
                where.eq("cw_code_", cwCode);
            }).dataSet();
            // Adds up the max_stock_ of the children the parent already has.
            double sum = 0;

            dataChild.first();
            while (dataChild.fetch()) {
                sum += dataChild.getDouble("max_stock_");
            }

            // The new child may use only the parent's unallocated capacity. With a parent of 100
            // and existing children of 30 and 50, a new child may take up to 20: 20 passes and 25
            // is rejected.
            if (maxStock > entityParent.get().getMax_stock_() - sum) {
                throw new WorkingException(Lang.as("子储位的最大储量不能大于上级储位的剩余储量！"));
            }
        }
        // The isPresentThrow above has already ensured that no matching row exists, so this always
        // inserts. The parent code is chosen the same way as in the duplicate check.
        entity.orElseInsert(item -> {
            item.setSt_code_(stCode);
            if (headIn.hasValue("parent_code_")) {
                item.setParent_code_(headIn.getString("parent_code_"));
            } else {
                item.setParent_code_(cwCode);
            }
            item.setCw_code_(cwCode);
            item.setMax_stock_(maxStock);
        });
        // Returns the entity's dataset, which holds the newly inserted row.
        return entity.dataSet().setOk();
    }

    // 修改仓别和储位
    public boolean modifyStorageRegion(IHandle handle, DataSet dataIn) throws WorkingException {
        // All child and parent updates run inside one transaction, and commit is reached only if
        // no check throws.
        try (Transaction tx = new Transaction(handle)) {
            // The head describes the parent location and its new capacity, and each body row names
            // one child with its new max_stock_.
            DataRow headIn = dataIn.head();
            String cwCode = headIn.getString("cw_code_");
            String parentCode = headIn.getString("parent_code_");
            String stCode = headIn.getString("st_code_");
            double maxStock = headIn.getDouble("max_stock_");
            dataIn.first();

            // 遍历出子储位最大储量，并进行判断处理
            while (dataIn.fetch()) {
                String childStCode = dataIn.getString("st_code_");
                if (Utils.isEmpty(childStCode)) {
                    throw new WorkingException(Lang.as("子储位不能为空！"));
                }

                double childMaxStock = dataIn.getDouble("max_stock_");
                // Each child on its own may not exceed the parent's new capacity. Their combined
                // total is checked after the loop.
                if (maxStock < childMaxStock) {
                    throw new WorkingException(String.format(Lang.as("子储位【%s】的最大储量不能大于上级储位【%s】的最大储量！"), childStCode, stCode));
                }

                // 判断该储位的商品存储量，如果大于当前最大储量，则不允许修改
                MysqlQuery query = new MysqlQuery(handle);
                // Sums the quantity currently stored on this child in the given warehouse.
                query.add("select sum(num_) as Num from %s", "t_part_region_summary");
                SqlWhere summaryWhere = query.addWhere();
                summaryWhere.eq("corp_no_", handle.getCorpNo());
                summaryWhere.eq("st_code_", childStCode);
                summaryWhere.eq("cw_code_", cwCode);
                summaryWhere.build();
                query.open();

                // A child's capacity may not drop below what it already holds: with 40 stored, a
                // new max_stock_ of 30 is rejected. The eof guard skips the check when the query
                // returns no row.
                if (!query.eof() && childMaxStock < query.getDouble("Num")) {
                    throw new WorkingException(String.format(Lang.as("储位【%s】的商品储存量大于当前最大储量，不允许修改！"), childStCode));
                }

                // 修改子储位
                StorageRegionEntity storageRegionEntity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                    where.eq("st_code_", childStCode);
                    where.eq("cw_code_", cwCode);
                }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到储位【%s】的信息，请检查数据！"), childStCode))).get();
                // The child is found by code and warehouse only, then its new capacity is posted
                // before the combined check below.
                storageRegionEntity.setMax_stock_(childMaxStock);
                storageRegionEntity.post();
            }

            // 判断该上级储位下所有子储位的最大储量的和是否小于上级储位的最大储量
            SqlQuery dataChildRegion = EntityMany.open(handle, StorageRegionEntity.class, where -> {
                where.eq("parent_code_", stCode);
                where.eq("cw_code_", cwCode);
            }).dataSet();
            // Re-reads every child of the parent from the table after the posts. The total
            // therefore covers the updated children and any child not listed in dataIn.
            double sum = 0;

            dataChildRegion.first();
            while (dataChildRegion.fetch()) {
                sum += dataChildRegion.getDouble("max_stock_");
            }

            // With a parent capacity of 100 and children now at 60 and 50, the total of 110 is
            // rejected and the earlier child posts are not committed.
            if (maxStock < sum) {
                throw new WorkingException(String.format(Lang.as("子储位的最大储量和不能大于上级储位【%s】的最大储量！"), stCode));
            }

            // 修改上级储位
            EntityOne<StorageRegionEntity> entity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                where.eq("st_code_", stCode);
                where.eq("parent_code_", parentCode);
                where.eq("cw_code_", cwCode);
            }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到上级储位【%s】信息，请检查数据！"), stCode)));
            // The parent was matched on parent_code_ as well, so the head's parent_code_ must
            // equal the stored value, which is the warehouse code for a top-level location.
            StorageRegionEntity storageRegionEntity = entity.get();
            storageRegionEntity.setMax_stock_(maxStock);
            storageRegionEntity.post();

            // Commits only after the child updates, the combined check and the parent update have
            // all succeeded.
            tx.commit();
        }
        // Every failure leaves by exception, so a caller only ever receives true.
        return true;
    }

    // 删除仓别和储位
    public boolean deleteStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Deletes only after three checks pass: the location exists, it has no children, and no
        // summary row holds a positive quantity.
        String stCode = headIn.getString("st_code_");
        String cwCode = headIn.getString("cw_code_");
        // 判断该储位是否存在
        EntityOne<StorageRegionEntity> entity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
            where.eq("st_code_", stCode);
            where.eq("cw_code_", cwCode);
        }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到储位【%s】的信息，请检查数据！"), stCode)));

        // 判断改储位中是否拥有子储位
        EntityMany.open(handle, StorageRegionEntity.class, where -> {
            where.eq("parent_code_", stCode);
            where.eq("cw_code_", cwCode);
        }).isPresentThrow(() -> new WorkingException(String.format(Lang.as("储位【%s】下包含其他子储位，不允许直接删除！"), stCode)));

        // 判断该储位的商品存储量，如果大于0，则不允许删除
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_part_region_summary");
        SqlWhere summaryWhere = query.addWhere();
        summaryWhere.eq("corp_no_", handle.getCorpNo());
        summaryWhere.eq("st_code_", stCode);
        summaryWhere.eq("cw_code_", cwCode);
        summaryWhere.build();
        // Appended after build, so any single summary row with num_ above zero blocks the delete.
        // Rows holding zero do not block it.
        query.add("and num_ > 0");
        query.open();
        if (!query.eof()) {
            throw new WorkingException(String.format(Lang.as("储位【%s】商品储存量大于0，不允许删除，请清空储量后重试！"), stCode));
        }

        // Removes the entity loaded by the first check, once all three checks have passed.
        entity.delete();
        return true;
    }

    // 根据储位编码，查询当前储位所有商品的存储量
    public DataSet searchStoragePart(IHandle handle, DataRow headIn) throws WorkingException {
        // The location must exist, and its fields go into the head under StCode_, ParentCode_,
        // CwCode_ and MaxStock_, which are not the key names that downloadStorageRegion uses.
        DataSet dataOut = new DataSet();
        StorageRegionEntity storageRegionEntity = EntityOne.open(handle, StorageRegionEntity.class, addWhere -> {
            addWhere.eq("st_code_", headIn.getString("st_code_"));
            addWhere.eq("cw_code_", headIn.getString("cw_code_"));
        }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("未找到储位【%s】信息"), headIn.getString("st_code_")))).get();

        // 查询sql语句并执行
        MysqlQuery query = new MysqlQuery(handle);
        // Groups by part code, so Num is the total stored per part on this location, and PartInfo
        // supplies the description, spec and unit.
        query.add("select sum(num_) as Num,sp.*,pi.Desc_,pi.Spec_,pi.Unit_ from %s sp", "t_part_region_summary");
        query.add("inner join %s pi on sp.corp_no_=pi.CorpNo_ and sp.part_code_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("st_code_", headIn.getString("st_code_"));
        where.eq("cw_code_", headIn.getString("cw_code_"));
        where.build();
        query.add("group by sp.part_code_");
        query.open();
        query.first();
        while (query.fetch()) {
            // Parts whose total is zero or negative are left out of the result.
            if (query.getDouble("Num") > 0) {
                dataOut.append();
                dataOut.copyRecord(query.current(), new String[]{"part_code_", "Desc_", "Spec_", "Unit_", "Num"});
            }
        }

        dataOut.head().setValue("StCode_", storageRegionEntity.getSt_code_());
        dataOut.head().setValue("ParentCode_", storageRegionEntity.getParent_code_());
        dataOut.head().setValue("CwCode_", storageRegionEntity.getCw_code_());
        dataOut.head().setValue("MaxStock_", storageRegionEntity.getMax_stock_());

        return dataOut.setOk();
    }

    // 查询当前仓别下所有的末级储位，并返回每个末级储位上存储的商品数量
    public DataSet countStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns one row per leaf location with its total stored quantity in sum_.
        DataSet dataOut = new DataSet();

        // 根据条件查询所有的末级储位记录
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("cw_code_")) {
            where.eq("cw_code_", headIn.getString("cw_code_"));
        }
        // A requested st_code_ is expanded to all the leaf codes beneath it, or to itself if it
        // has no children, and the query is restricted to those codes.
        if (headIn.hasValue("st_code_")) {
            List<String> lastStCodes = new ArrayList<>();
            List<String> stCodes = new ArrayList<>();
            stCodes.add(headIn.getString("st_code_"));
            getLastRegion(handle, headIn.getString("cw_code_"), stCodes, lastStCodes);

            where.in("st_code_", lastStCodes);
        }
        where.build();
        // The subquery removes every location that appears as a parent within the same corp and
        // warehouse, so only leaf locations remain.
        query.add("and st_code_ not in(select sr.parent_code_ from %s sr where sr.corp_no_='%s' and sr.cw_code_=%s.cw_code_)",
                "t_storage_region", handle.getCorpNo(), "t_storage_region");
        query.open();

        // One query object is reused for each location and is cleared before each new statement.
        MysqlQuery dataSummary = new MysqlQuery(handle);
        query.first();
        while (query.fetch()) {
            // 查询商品存储量
            dataSummary.clear();
            // The join limits the sum to summary rows for this exact location in its warehouse,
            // totalled over all parts.
            dataSummary.add("select sum(ps.num_) as sum_ from %s sr", "t_storage_region");
            dataSummary.add("inner join %s ps on sr.corp_no_=ps.corp_no_ and sr.st_code_=ps.st_code_ and sr.cw_code_=ps.cw_code_", "t_part_region_summary");
            SqlWhere summaryWhere = dataSummary.addWhere();
            summaryWhere.eq("sr.corp_no_", handle.getCorpNo());
            summaryWhere.eq("sr.st_code_", query.getString("st_code_"));
            summaryWhere.eq("sr.cw_code_", query.getString("cw_code_"));
            summaryWhere.build();
            dataSummary.open();

            dataOut.append();
            dataOut.setValue("parent_code_", query.getString("parent_code_"));
            dataOut.setValue("st_code_", query.getString("st_code_"));
            dataOut.setValue("cw_code_", query.getString("cw_code_"));
            // With no summary rows the SQL sum is empty, so sum_ is stored as the string "0"
            // rather than left blank.
            dataOut.setValue("sum_", Utils.isEmpty(dataSummary.getString("sum_")) ? "0" : dataSummary.getString("sum_"));
        }

        return dataOut.setOk();
    }

    // 递归遍历末级储位编号
    private void getLastRegion(IHandle handle, String cwCode, List<String> stCodes, List<String> lastStCodes) throws WorkingException {
        // Only the outer call can reach this throw, because the recursive calls below are made
        // only with a non-empty list of children.
        if (Utils.isEmpty(stCodes)) {
            throw new WorkingException(Lang.as("储位不能为空！"));
        }

        // Walks depth-first and appends leaves to the shared lastStCodes. For A with children A1
        // and A2, where A2 has child A21, the result is [A1, A21]. A code with no children is
        // itself returned.
        for (String stCode : stCodes) {
            EntityMany<StorageRegionEntity> entity = EntityMany.open(handle, StorageRegionEntity.class, where -> {
                where.eq("parent_code_", stCode);
                where.eq("cw_code_", cwCode);
            });
            // 如果该储位下不再有子储位，则将该储位编码放入集合
            if (entity.isEmpty()) {
                // This code has no children in this warehouse, so it counts as a leaf.
                lastStCodes.add(stCode);
            } else {
                // Collects this location's children and recurses on them as the next level.
                List<String> nextStCodes = new ArrayList<>();
                entity.forEach(i -> {
                    nextStCodes.add(i.getSt_code_());
                });
                getLastRegion(handle, cwCode, nextStCodes, lastStCodes);
            }
        }
    }

    // 根据当前储位编码查询明细表，得到商品明细，以及该商品所在的单据信息
    public DataSet searchRegionDetail(IHandle handle, DataRow headIn) throws WorkingException {
        // Selects locations with the same filters as searchRegionSummary, then lists each positive
        // detail line whose document header exists in that location's warehouse.
        DataSet dataOut = new DataSet();

        // Builds the location filter inside the entity query, so a requested st_code_ is narrowed
        // to its leaf codes.
        DataSet dataRegion = EntityMany.open(handle, StorageRegionEntity.class, where -> {
            if (headIn.hasValue("cw_code_")) {
                where.eq("cw_code_", headIn.getString("cw_code_"));
            }
            if (headIn.hasValue("st_code_")) {
                List<String> lastStCodes = new ArrayList<>();
                List<String> stCodes = new ArrayList<>();
                stCodes.add(headIn.getString("st_code_"));
                // A failure here is logged, and filtering continues with whatever leaf codes were
                // gathered before it.
                try {
                    getLastRegion(handle, headIn.getString("cw_code_"), stCodes, lastStCodes);
                } catch (WorkingException e) {
                    log.error("{} -> error {}", headIn, e.getMessage(), e);
                }
                where.in("st_code_", lastStCodes);
            }
            if (headIn.hasValue("parent_code_")) {
                where.eq("parent_code_", headIn.getString("parent_code_"));
            }
        }).dataSet();

        // Reused for each location and cleared before each new statement.
        MysqlQuery dataDetail = new MysqlQuery(handle);
        dataRegion.first();
        while (dataRegion.fetch()) {
            String stCode = dataRegion.getString("st_code_");
            String cwCode = dataRegion.getString("cw_code_");

            // 根据储位编号查询明细表
            dataDetail.clear();
            dataDetail.add("select pd.*,pi.Desc_,pi.Spec_,pi.Unit_ from %s pd", "t_part_region_detail");
            dataDetail.add("inner join %s pi on pd.corp_no_=pi.CorpNo_ and pd.part_code_=pi.Code_", "PartInfo");
            // The detail rows are filtered by corp and location but not by warehouse. The
            // warehouse is enforced later through WHCode_ on the header lookup.
            SqlWhere where = dataDetail.addWhere();

            where.eq("pd.corp_no_", handle.getCorpNo());
            where.eq("pd.st_code_", stCode);
            // tb_ matches tb_no_ through a LIKE while tb_no_ must match exactly, and both filters
            // apply when both are given.
            if (headIn.hasValue("tb_")) {
                where.like("tb_no_", headIn.getString("tb_"), SqlWhere.LinkOptionEnum.Right);
            }
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", headIn.getString("tb_no_"));
            }
            // The search text matches either the part description or the part code, and the two
            // are grouped as one condition joined to the rest by AND.
            if (headIn.hasValue("searchText_")) {
                where.AND().like("pi.Desc_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("pi.Code_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All);
            }
            where.build();
            dataDetail.open();

            // 查询该单据是否存在
            MysqlQuery dataTranH = new MysqlQuery(handle);
            dataDetail.first();
            while (dataDetail.fetch()) {
                String tbNo = dataDetail.getString("tb_no_");
                String tableH;
                // Document numbers beginning with BC take their header from TranB1H, and all
                // others from TranA2H.
                if (tbNo.startsWith("BC")) {
                    tableH = "TranB1H";
                } else {
                    tableH = "TranA2H";
                }
                // 查询单据表头
                dataTranH.clear();
                dataTranH.add("select TBDate_,WHCode_,Status_ from %s", tableH);
                SqlWhere tranWhere = dataTranH.addWhere();
                tranWhere.eq("CorpNo_", handle.getCorpNo());
                tranWhere.eq("TBNo_", tbNo);
                tranWhere.eq("WHCode_", cwCode);
                tranWhere.build();

                dataTranH.open();
                // A detail line is output only when its header exists in this location's warehouse
                // and its quantity is positive.
                if (!dataTranH.eof() && dataDetail.getDouble("num_") > 0) {
                    dataOut.append();
                    dataOut.setValue("tb_no_", tbNo);
                    dataOut.setValue("tb_date_", dataTranH.getDatetime("TBDate_"));
                    dataOut.setValue("status_", dataTranH.getInt("Status_"));
                    dataOut.setValue("st_code_", stCode);
                    dataOut.setValue("cw_code_", cwCode);
                    dataOut.setValue("part_code_", dataDetail.getString("part_code_"));
                    dataOut.setValue("Desc_", dataDetail.getString("Desc_"));
                    dataOut.setValue("Spec_", dataDetail.getString("Spec_"));
                    dataOut.setValue("unit_", dataDetail.getString("Unit_"));
                    dataOut.setValue("sum_", dataDetail.getDouble("num_"));
                }
            }
        }
        return dataOut.setOk();
    }

    // 查询当前仓别下所有的父级储位，并返回每个父级储位上存储的商品数量
    public DataSet countParentRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns one row per top-level location with the total stored across its children.
        DataSet dataOut = new DataSet();

        // 根据条件查询所有的父级储位记录，并将记录按照当前编号的升序排列
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("st_code_")) {
            where.eq("st_code_", headIn.getString("st_code_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("cw_code_", headIn.getString("cw_code_"));
        }
        where.build();
        // Keeps only top-level locations, whose parent equals their warehouse.
        query.add("and cw_code_=parent_code_");
        query.add("order by st_code_ asc");
        query.open();

        // Reused for each top-level location and cleared each time.
        MysqlQuery dataSummary = new MysqlQuery(handle);
        query.first();
        while (query.fetch()) {
            // 查询商品存储量
            dataSummary.clear();
            dataSummary.add("select sum(ps.num_) as sum_ from %s sr", "t_storage_region");
            dataSummary.add("inner join %s ps on sr.corp_no_=ps.corp_no_ and sr.st_code_=ps.st_code_ and sr.cw_code_=ps.cw_code_", "t_part_region_summary");
            SqlWhere summaryWhere = dataSummary.addWhere();
            summaryWhere.eq("sr.corp_no_", handle.getCorpNo());
            // Joins on sr.parent_code_, so the sum covers stock on the children of this location,
            // not stock recorded on the top-level row itself. A location without children gets
            // "0".
            summaryWhere.eq("sr.parent_code_", query.getString("st_code_"));
            summaryWhere.eq("sr.cw_code_", query.getString("cw_code_"));
            summaryWhere.build();
            dataSummary.open();

            dataOut.append();
            dataOut.setValue("st_code_", query.getString("st_code_"));
            dataOut.setValue("cw_code_", query.getString("cw_code_"));
            // A location with no matching stock gets sum_ "0" instead of an empty value.
            dataOut.setValue("sum_", Utils.isEmpty(dataSummary.getString("sum_")) ? "0" : dataSummary.getString("sum_"));
        }
        return dataOut.setOk();
    }

    // 查询当前储位下的汇总表
    public DataSet searchRegionSummary(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns the per-part totals for each selected location, keeping only parts with a
        // positive total.
        DataSet dataOut = new DataSet();

        // Uses the same location selection as searchRegionDetail, including expansion to leaf
        // codes and logging of any failure.
        DataSet dataRegion = EntityMany.open(handle, StorageRegionEntity.class, where -> {
            if (headIn.hasValue("cw_code_")) {
                where.eq("cw_code_", headIn.getString("cw_code_"));
            }
            if (headIn.hasValue("st_code_")) {
                List<String> lastStCodes = new ArrayList<>();
                List<String> stCodes = new ArrayList<>();
                stCodes.add(headIn.getString("st_code_"));
                try {
                    getLastRegion(handle, headIn.getString("cw_code_"), stCodes, lastStCodes);
                } catch (WorkingException e) {
                    log.error("{} -> error {}", headIn, e.getMessage(), e);
                }
                where.in("st_code_", lastStCodes);
            }
            if (headIn.hasValue("parent_code_")) {
                where.eq("parent_code_", headIn.getString("parent_code_"));
            }
        }).dataSet();

        // 遍历储位编码，查询储位的汇总表
        MysqlQuery dataSummary = new MysqlQuery(handle);
        dataRegion.first();
        while (dataRegion.fetch()) {
            String stCode = dataRegion.getString("st_code_");
            String cwCode = dataRegion.getString("cw_code_");

            // 根据储位编号查询汇总表
            dataSummary.clear();
            // Groups by part code, so each output row holds one part's total on one location, with
            // PartInfo details.
            dataSummary.add("select sum(ps.num_) as sum_,ps.part_code_,pi.Desc_,pi.Spec_,pi.Unit_ from %s ps", "t_part_region_summary");
            dataSummary.add("inner join %s pi on ps.corp_no_=pi.CorpNo_ and ps.part_code_=pi.Code_", "PartInfo");
            SqlWhere where = dataSummary.addWhere();

            where.eq("ps.corp_no_", handle.getCorpNo());
            where.eq("ps.st_code_", stCode);
            where.eq("ps.cw_code_", cwCode);

            // Uses the same description-or-code search as searchRegionDetail.
            if (headIn.hasValue("searchText_")) {
                where.AND().like("pi.Desc_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("pi.Code_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All);
            }
            where.build();

            dataSummary.add("group by ps.part_code_");
            dataSummary.open();

            dataSummary.first();
            while (dataSummary.fetch()) {
                // Parts whose total is zero or negative are dropped.
                if (dataSummary.getDouble("sum_") > 0) {
                    dataOut.append();
                    dataOut.setValue("st_code_", stCode);
                    dataOut.setValue("cw_code_", dataRegion.getString("cw_code_"));
                    dataOut.setValue("part_code_", dataSummary.getString("part_code_"));
                    dataOut.setValue("Desc_", dataSummary.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSummary.getString("Spec_"));
                    dataOut.setValue("unit_", dataSummary.getString("Unit_"));
                    dataOut.setValue("sum_", dataSummary.getDouble("sum_"));
                }
            }
        }

        return dataOut.setOk();
    }

    // 根据条件查询仓库和储位
    public DataSet searchRegionList(IHandle handle, DataRow headIn) throws WorkingException {
        // The warehouse filter is always applied, unlike the optional filters that follow it.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("cw_code_", headIn.getString("cw_code_"));

        if (headIn.hasValue("parent_code_")) {
            where.eq("parent_code_", headIn.getString("parent_code_"));
        }

        if (headIn.hasValue("st_code_")) {
            where.eq("st_code_", headIn.getString("st_code_"));
        }

        // SearchText_, with a capital S, matches either st_code_ or cw_code_ exactly, not by LIKE.
        if (headIn.hasValue("SearchText_")) {
            where.AND().eq("st_code_", headIn.getString("SearchText_")).or()
                    .eq("cw_code_", headIn.getString("SearchText_"));
        }
        where.build();

        // A download request without a parent lists only top-level locations.
        if (headIn.hasValue("isDownload") && !headIn.hasValue("parent_code_")) {
            query.add("and cw_code_=parent_code_");
        }

        query.add("order by st_code_ asc");
        query.open();
        query.first();
        while (query.fetch()) {
            // Fills created_name_ in the returned rows, as searchStorageRegion does.
            query.setValue("created_name_", userList.getName(query.getString("created_user_")));
        }
        return query.setOk();
    }
}
