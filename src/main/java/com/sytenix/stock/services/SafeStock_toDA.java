/*
 * Turns a list of products and quantities into one new purchase order. It checks every line and
 * looks up each product's description, unit and purchase price. It then builds the order's head
 * and lines, hands them to TAppTranDA.append, and returns the order number that call produces.
 * Everything runs in one transaction, which is committed only after the append reports success.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.sign.TradeServices;

/**
 * A purchase order (DA, not yet confirmed) of the products (PartCode_) and the quantities to buy
 * (ReqNum_) of the safety stock, into the corp's default warehouse, made by TAppTranDA.append; the
 * output holds its TBNo_.
 */
public class SafeStock_toDA extends Handle {

    public SafeStock_toDA(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException {
        // Stops with a message when no line is given, before any transaction is opened.
        DataValidateException.stopRun(Lang.as("没有要生成采购单的商品！"), dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            // The default warehouse is read once and used for the head's WHCode_ and every line's
            // CWCode_; the order date is today.
            String cwCode = DefaultCWCode.getString(this);
            DataSet order = new DataSet();
            order.head().setValue("TBDate_", new FastDate().getDate());
            order.head().setValue("WHCode_", cwCode);
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("ReqNum_");
                // Any quantity of zero or below stops the whole run, so no order is made for the
                // other lines either.
                DataValidateException.stopRun(String.format(Lang.as("商品 %s 的采购数量必须大于0！"), partCode), num <= 0);
                // One query runs per input line, and a product code given twice yields two
                // separate order lines.
                MysqlQuery part = new MysqlQuery(this);
                part.add("select Desc_,Spec_,Unit_,InUP_ from PartInfo where CorpNo_=? and Code_=?");
                part.sql().params().add(getCorpNo());
                part.sql().params().add(partCode);
                part.openReadonly();
                DataValidateException.stopRun(String.format(Lang.as("商品 %s 不存在！"), partCode), part.eof());
                order.append();
                order.setValue("PartCode_", partCode);
                order.setValue("Desc_", part.getString("Desc_"));
                order.setValue("Spec_", part.getString("Spec_"));
                order.setValue("Unit_", part.getString("Unit_"));
                order.setValue("Num_", num);
                order.setValue("OriUP_", part.getDouble("InUP_"));
                // The amount is the quantity times the product's InUP_, for example 5 at 2.5 gives
                // 12.5.
                order.setValue("OriAmount_", num * part.getDouble("InUP_"));
                order.setValue("CWCode_", cwCode);
                order.setValue("Final_", false);
            }
            ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(this, order);
            // A failed append stops with that service's message, so the commit below is never
            // reached.
            DataValidateException.stopRun(svr.message(), svr.isFail());
            String tbNo = svr.dataOut().head().getString("TBNo_");
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.append().setValue("TBNo_", tbNo);
            // The output has a single row holding the new order's TBNo_, with state 1.
            return dataOut.setState(1);
        }
    }
}
