package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.entity.CustomFieldEntity;

/**
 * The custom fields that the corp defined for its tables.
 */
@Component
public class SvrSalaryFuncColDefine implements IService {

    /** The enabled custom fields of the table TCode_: in the head, each field code with its name. */
    @DataValidate(value = "TCode_", message = "表代码不允许为空！")
    public DataSet getEnableFields(IHandle handle, DataRow headIn) {
        // With no enabled field, the head is empty and the result is still ok.
        DataSet dataOut = new DataSet();
        for (CustomFieldEntity item : EntityMany.open(handle, CustomFieldEntity.class, where -> {
            where.eq("TCode_", headIn.getString("TCode_"));
            where.eq("Enable_", 1);
        }))
            dataOut.head().setValue(item.getFCode_(), item.getFName_());
        return dataOut.setOk();
    }
}
