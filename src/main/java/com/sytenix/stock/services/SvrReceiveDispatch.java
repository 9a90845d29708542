/*
 * Maintains receive/dispatch records keyed by a code. Search filters records by code, text and
 * type, and copies the enabled custom field labels into the result head. Append builds the next
 * code in RDnnn form from the highest existing code and inserts a record. Modify and delete first
 * check that the code exists and raise WorkingException if it does not. Each method returns a
 * DataSet with state 1 when it succeeds.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CustomFieldEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;

@Component
public class SvrReceiveDispatch implements IService {
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        // Filters are added only for fields present in the input. SearchText_ is matched against
        // both code_ and name_ using LinkOptionEnum.All.
        DataSet dataSet = EntityMany.open(handle, ReceiveDispatchEntity.class, where -> {
            if (handIn.hasValue("code_")) {
                where.eq("code_", handIn.getString("code_"));
            }
            if (handIn.hasValue("SearchText_")) {
                where.AND()
                        .like("code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or()
                        .like("name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
            if (handIn.hasValue("type_")) {
                where.eq("type_", handIn.getInt("type_"));
            }
        }).dataSet().disableStorage();

        // Each enabled custom field of the receive_dispatch table is set on the result head, keyed
        // by FCode_ with FName_ as the value, so callers receive the field labels together with
        // the rows.
        EntityMany.open(handle, CustomFieldEntity.class, where -> {
            where.eq("TCode_", "receive_dispatch");
            where.eq("Enable_", 1);
        }).dataSet().disableStorage().toMap("FCode_", "FName_").forEach((k, v) -> dataSet.head().setValue(k, v));

        return dataSet.setState(1);
    }

    @DataValidate(value = "name_", message = "收发名称不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // All records are loaded so the highest existing code can be found; an empty set keeps
        // maxCode at 1, so the first code is RD001.
        DataSet dataSet = EntityMany.open(handle, ReceiveDispatchEntity.class).dataSet().disableStorage();
        int maxCode = 1;
        // 新编码为现有最大编码的序号加一
        if (!dataSet.eof()) {
            // Sorting code_ descending as text puts the highest code first, e.g. RD012 before
            // RD009.
            dataSet.setSort("code_ DESC");
            dataSet.first();
            String codeMax = dataSet.getString("code_");
            // substring(2) removes the two-letter prefix, so "RD012" gives 12 and the new number
            // is 13.
            maxCode = Integer.parseInt(codeMax.substring(2)) + 1;
        }
        // The number is zero-padded to three digits, so 13 becomes "RD013".
        String codeMax = "RD" + String.format("%03d", maxCode);

        EntityOne<ReceiveDispatchEntity> entity = EntityOne.open(handle, ReceiveDispatchEntity.class, codeMax);
        // An existing record with the generated code makes append fail instead of overwriting that
        // record.
        if (!entity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("收发编码：%s 已存在，新增失败！"), codeMax));
        }
        entity.orElseInsert((item) -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCode_(codeMax);
            item.setName_(headIn.getString("name_"));
            // When type_ is not supplied, the new record defaults to the 收 type.
            if(headIn.hasValue("type_")){
                item.setType_(headIn.getEnum("type_", ReceiveDispatchEntity.ReceiveDispatchEnum.class));
            }else{
                item.setType_(ReceiveDispatchEntity.ReceiveDispatchEnum.收);
            }

            item.setTag1_(headIn.getString("tag1_"));
            item.setTag2_(headIn.getString("tag2_"));
            item.setTag3_(headIn.getString("tag3_"));
            item.setRemark_(headIn.getString("remark_"));
        });
        return new DataSet().setState(1);
    }

    @DataValidate(value = "code_", message = "收发编码不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        EntityOne<ReceiveDispatchEntity> entity = EntityOne.open(handle, ReceiveDispatchEntity.class, headIn.getString("code_"));
        if (entity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("收发编码：%s 不存在，无法修改！"), headIn.getString("code_")));
        }
        // name_, type_ and remark_ are always overwritten, while the three tags change only when
        // the input supplies them.
        entity.update(item -> {
            item.setName_(headIn.getString("name_"));
            item.setType_(headIn.getEnum("type_", ReceiveDispatchEntity.ReceiveDispatchEnum.class));

            if (headIn.hasValue("tag1_")) {
                item.setTag1_(headIn.getString("tag1_"));
            }
            if (headIn.hasValue("tag2_")) {
                item.setTag2_(headIn.getString("tag2_"));
            }
            if (headIn.hasValue("tag3_")) {
                item.setTag3_(headIn.getString("tag3_"));
            }
            item.setRemark_(headIn.getString("remark_"));
        });
        return new DataSet().setState(1);
    }

    @DataValidate(value = "code_", message = "收发编码不允许为空！")
    public DataSet delete(IHandle handle, DataRow handIn) throws WorkingException {
        // The record is looked up by the given code, and a missing record raises WorkingException
        // before any delete is attempted.
        EntityOne<ReceiveDispatchEntity> successionEntity = EntityOne.open(handle, ReceiveDispatchEntity.class, handIn.getString("code_"));
        if (successionEntity.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("收发编码：%s 不存在，删除失败！"), handIn.getString("code_")));
        }
        successionEntity.delete();
        return new DataSet().setState(1);
    }
}
