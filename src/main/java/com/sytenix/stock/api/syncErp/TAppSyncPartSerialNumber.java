/*
 * Adds or removes a serial-number record for a part in partserialnumber, keyed by the current
 * company, PartCode_ and the Barcode_ value from the request head. Each entry method checks that
 * both values are non-empty and that the part exists in PartInfo for this company. The write and
 * the commit both happen inside one Transaction. A failed check throws DataValidateException
 * before the write, so commit is never reached.
 */
package com.sytenix.stock.api.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

//商品序列号同步服务
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TAppSyncPartSerialNumber extends CustomService {
    /**
     * 商品序列号同步系统
     */
    public boolean syncERPPartSerialNumber() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            //商品编号
            String partCode = headIn.getString("PartCode_");
            //序列号
            String serialNumber = headIn.getString("Barcode_");

            // The checks run in this order, so an empty part code is reported before the serial
            // number or the part's existence is looked at.
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"),"".equals(partCode));
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 序列号不允许为空！"), partCode),"".equals(serialNumber));
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 于系统中不存在"), partCode), !this.isExistsInVine(partCode));

            this.syncToVine(partCode, serialNumber);

            // The success message is set only after the commit, so output never reports success
            // for an uncommitted change.
            tx.commit();
            this.dataOut().head().setValue("msg", Lang.as("商品序列号同步系统完成！"));
        }
        return true;
    }

    /**
     * 取消商品序列号
     */
    public boolean cancelSyncERPPartSerialNumber() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            //商品编号
            String partCode = headIn.getString("PartCode_");
            //序列号
            String serialNumber = headIn.getString("Barcode_");

            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 序列号不允许为空！"), partCode), "".equals(serialNumber));
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 于系统中不存在"), partCode), !this.isExistsInVine(partCode));

            BatchScript bs = new BatchScript(this);
            // Deleting a serial number that was never recorded matches no rows and still returns
            // true.
            bs.add("delete from %s where CorpNo_='%s' and PartCode_='%s' and SerialNumber_='%s' ", "partserialnumber", this.getCorpNo(), escapeSql(partCode), escapeSql(serialNumber));
            bs.exec();

            tx.commit();
        }
        return true;
    }

    /**
     * True when any PartInfo row has this code for the current company; the rows themselves are
     * not used.
     */
    private boolean isExistsInVine(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(partCode));
        ds.open();

        return !ds.eof();
    }

    /**
     * Inserts the pair only when no row for this company, part and serial exists, so syncing the
     * same serial again leaves a single row.
     */
    private void syncToVine(String partCode, String serialNumber) {
        //存在验证
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "partserialnumber");
        ds.add("where CorpNo_='%s' ", this.getCorpNo());
        ds.add("and PartCode_='%s' and SerialNumber_='%s' ", escapeSql(partCode), escapeSql(serialNumber));
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("PartCode_", partCode);
            ds.setValue("SerialNumber_", serialNumber);
            ds.post();
        }
    }

    /**
     * Doubles backslashes and single quotes so part codes and serials can sit inside the quoted
     * SQL literals above; a null input is returned as null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
