/*
 * Keeps the mapping rows that tie a receive/dispatch code, an optional department code and an
 * account code together for the caller's corporation. search lists the matching rows and fills in
 * display names. append inserts one triple after refusing a duplicate. delete removes a triple
 * that must already exist. Each method reads its input from a DataRow, returns a DataSet with
 * state 1 on success and reports failures as WorkingException. The methods share no state.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockOffsetAccountEntity;

@Component
public class SvrStockOffsetAccount implements IService {

    /**
     * The corporation filter is always applied, while each code filter is added only when the
     * input has a value for it, so an input with no codes lists every mapping of the corporation.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        SqlWhere where = SqlWhere.create(StockOffsetAccountEntity.class);
        where.eq("corp_no_", handle.getCorpNo());
        // 存在收发代码条件
        if (handIn.hasValue("rd_code_")) {
            where.eq("rd_code_", handIn.getString("rd_code_"));
        }
        // 存在部门代码条件
        if (handIn.hasValue("dept_code_")) {
            where.eq("dept_code_", handIn.getString("dept_code_"));
        }
        // 存在科目代码条件
        if (handIn.hasValue("acc_code_")) {
            where.eq("acc_code_", handIn.getString("acc_code_"));
        }
        SqlText build = where.build();
        // 进行查询
        EntityMany<StockOffsetAccountEntity> entityMany = EntityMany.open(handle, StockOffsetAccountEntity.class,
                build);
        // 转为 dataSet
        DataSet dataSet = entityMany.dataSet();
        // The DataSet taken from the entity query is made writable here so that the loop below can
        // store the three name columns in its rows.
        dataSet.setReadonly(false);
        // 获取所有科目信息
        BatchCache<Acctype2Entity> accEntity = EntityQuery.findBatch(handle, Acctype2Entity.class);
        // 获取所有收发信息
        BatchCache<ReceiveDispatchEntity> rdEntity = EntityQuery.findBatch(handle, ReceiveDispatchEntity.class);
        // 获取所有部门信息
        BatchCache<DeptEntity> deptEntity = EntityQuery.findBatch(handle, DeptEntity.class);
        // For each row, every stored code is looked up in its own cache and the name is written to
        // a matching *_name_ column, e.g. acc_code_ fills acc_name_.
        while (dataSet.fetch()) {
            // 获取收发代码、部门编码、科目代码
            String rd_code = dataSet.getString("rd_code_");
            String dept_code = dataSet.getString("dept_code_");
            String acc_code = dataSet.getString("acc_code_");
            // 设置科目信息
            dataSet.setValue("acc_name_", accEntity.getOrDefault(Acctype2Entity::getName_, acc_code));
            // 设置收发信息
            dataSet.setValue("rd_name_", rdEntity.getOrDefault(ReceiveDispatchEntity::getName_, rd_code));
            // 设置部门信息
            dataSet.setValue("dept_name_", deptEntity.getOrDefault(DeptEntity::getName_, dept_code));
        }
        return dataSet.setState(1);
    }

    @DataValidates({@DataValidate(value = "rd_code_", message = "收发代码不允许为空！"),
                    @DataValidate(value = "acc_code_", message = "科目代码不允许为空！")
    })
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        // Only rd_code_ and acc_code_ are validated, so dept_code_ may be empty and still counts
        // as part of the key: rd A with an empty department and account B is a different triple
        // from rd A with department D1 and account B.
        String rdCode = handIn.getString("rd_code_");
        String deptCode = handIn.getString("dept_code_");
        String accCode = handIn.getString("acc_code_");

        // The key values go in the order receive/dispatch, department, account; append and delete
        // open the entity with the same order.
        EntityOne<StockOffsetAccountEntity> entity = EntityOne.open(handle, StockOffsetAccountEntity.class,
                new String[]{rdCode, deptCode, accCode});
        // An existing triple is rejected with an error that names all three codes, so orElseInsert
        // below runs only when no row was found.
        if (!entity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("收发代码：%s 部门代码：%s 科目代码：%s 已存在，新增失败！"),
                    rdCode, deptCode, accCode));
        }
        // The corporation number comes from the handle, not from the input row.
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setRd_code_(rdCode);
            item.setDept_code_(deptCode);
            item.setAcc_code_(accCode);
        });
        return new DataSet().setState(1);
    }

    @DataValidates({
        @DataValidate(value = "rd_code_", message = "收发代码不允许为空！"),
        @DataValidate(value = "acc_code_", message = "科目代码不允许为空！")
    })
    public DataSet delete(IHandle handle, DataRow handIn) throws WorkingException {
        String rdCode = handIn.getString("rd_code_");
        String deptCode = handIn.getString("dept_code_");
        String accCode = handIn.getString("acc_code_");

        EntityOne<StockOffsetAccountEntity> entity = EntityOne.open(handle, StockOffsetAccountEntity.class,
                new String[]{rdCode, deptCode, accCode});
        // The lookup uses all three codes, but the error message shows only the receive/dispatch
        // code.
        if (entity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("收发编码：%s 不存在，删除失败！"), rdCode));
        }
        entity.delete();
        return new DataSet().setState(1);
    }
}
