package com.sytenix.stock.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A purchase order (DA, not yet confirmed) of the products (PartCode_) and the quantities to buy
 * (ReqNum_) of the safety stock, into the corp's default warehouse; the output holds its TBNo_.
 */
public class SafeStock_toDA extends Handle {

    public SafeStock_toDA(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("没有要生成采购单的商品！"), dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.DA);
            String cwCode = DefaultCWCode.getString(this);
            JdbcTools.execute(this, "insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,WHCode_,Status_,AppUser_,AppDate_,"
                    + "UpdateUser_,UpdateDate_) values (?,?,?,?,?,0,?,now(),?,now())", getCorpNo(), TBType.DA.name(),
                    tbNo, new FastDate().getDate(), cwCode, getUserCode(), getUserCode());
            int it = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("ReqNum_");
                DataValidateException.stopRun(String.format(Lang.as("商品 %s 的采购数量必须大于0！"), partCode), num <= 0);
                MysqlQuery part = new MysqlQuery(this);
                part.add("select Desc_,Spec_,Unit_,InUP_ from PartInfo where CorpNo_=? and Code_=?");
                part.sql().params().add(getCorpNo());
                part.sql().params().add(partCode);
                part.openReadonly();
                DataValidateException.stopRun(String.format(Lang.as("商品 %s 不存在！"), partCode), part.eof());
                JdbcTools.execute(this, "insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,"
                        + "OriAmount_,CWCode_,Final_) values (?,?,?,?,?,?,?,?,?,?,?,0)", getCorpNo(), tbNo, ++it, partCode,
                        part.getString("Desc_"), part.getString("Spec_"), part.getString("Unit_"), num,
                        part.getDouble("InUP_"), num * part.getDouble("InUP_"), cwCode);
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.append().setValue("TBNo_", tbNo);
            return dataOut.setState(1);
        }
    }
}
