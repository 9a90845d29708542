/*
 * Lists and edits the user-to-warehouse access pairs stored in WHAccess for the caller's corp.
 * download reads the stored pairs, joined to either the entrust warehouse table or stockcwlist.
 * When one warehouse or one user is asked for, it pads the result with every user or warehouse not
 * yet paired, so all choices can be shown. Status_ marks which rows are real pairs. save walks the
 * request body and inserts or deletes pairs according to flags in the head.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class TAppWHAccess extends CustomService {

    @Autowired
    private UserList userList;

    // 载入
    public boolean download() throws WorkingException {
        // 设置当前帐套号
        String corpNo = getCorpNo();

        DataRow headIn = dataIn().head();
        // 建立查询条件
        BuildQuery f = new BuildQuery(this);
        // isCsm must equal the string "true" to use the entrust table; any other value, including
        // a missing one, uses stockcwlist.
        String isCsm = headIn.getString("isCsm");
        f.byField("wh.CorpNo_", corpNo);
        //读取管理员以及仓库对应人员
        f.add("select wh.UserCode_,wh.CWCode_ from %s wh ", "WHAccess");

        // The inner join drops pairs whose warehouse has used_ 2 or higher in the entrust table,
        // or is disabled in stockcwlist.
        if ("true".equals(isCsm)){
            f.add("inner join %s sl on wh.CorpNo_=sl.corp_no_ and wh.CWCode_=sl.csm_cw_code_ and used_<2",
                    "t_cw_entrust_list");
        } else {
            f.add("inner join %s sl on wh.CorpNo_=sl.CorpNo_ and wh.CWCode_=sl.CWCode_ and sl.Disable_=0",
                    "stockcwlist");
        }
        if (headIn.hasValue("UserCode_")) {
            f.byField("wh.UserCode_", headIn.getString("UserCode_"));
        }

        if (headIn.hasValue("CWCode_")) {
            f.byField("wh.CWCode_", headIn.getString("CWCode_"));
        }

        DataSet dataOut = dataOut().appendDataSet(f.open());

        //单独查询仓库时才显示所有用户
        if (headIn.hasValue("CWCode_")) {
            // For a single warehouse, every user from the remote list who is not already present
            // is appended with an empty CWCode_. A failed call aborts with the service's message.
            DataSet ds = CspServer.target(ApiUserInfo.class).loadList(this, DataRow.of("CorpNo_", corpNo).toDataSet());
            if (ds.isFail())
                throw new WorkingException(ds.message());
            while (ds.fetch()) {
                if (!dataOut.locate("UserCode_", ds.getString("Code_"))) {
                    dataOut.append();
                    dataOut.setValue("UserCode_", ds.getString("Code_"));
                }
            }
            dataOut.setSort("UserCode_");
        }

        if (headIn.hasValue("UserCode_")) {
            BuildQuery other = new BuildQuery(this);
            // For a single user, every usable warehouse not already present is appended with an
            // empty UserCode_. The entrust branch aliases its columns so both branches read the
            // same names.
            if ("true".equals(isCsm)){
                other.byField("corp_no_", corpNo);
                other.byParam("used_<2");
                other.add("select csm_cw_code_ as CWCode_,remark_ as Remark_,stock_state_ as StockState_");
                other.add("from %s", "t_cw_entrust_list");
            } else {
                other.byField("CorpNo_", corpNo);
                other.byField("Disable_", false);
                other.add("select CWCode_,Remark_,NotScan_,StockState_ from %s", "stockcwlist");
            }
            MysqlQuery ds = other.open();
           while (ds.fetch()){
               if (!dataOut.locate("CWCode_", ds.getString("CWCode_"))) {
                   dataOut.append();
                   dataOut.setValue("CWCode_", ds.getString("CWCode_"));
                   dataOut.setValue("Remark_", ds.getString("Remark_"));
                   dataOut.setValue("NotScan_", ds.getString("NotScan_"));
                    dataOut.setValue("StockState_", ds.getString("StockState_"));
               }
           }
            dataOut.setSort("CWCode_");
        }

        dataOut.first();
        while (dataOut.fetch()) {
            String userCode = dataOut.getString("UserCode_");
            // Name lookup is skipped for padding rows that have no user.
            if (!"".equals(userCode))
                dataOut.setValue("UserName", userList.getName(userCode));

            // Status_ is true only when a row has both a user and a warehouse, that is, a stored
            // pair; every padding row added above gets false.
            boolean status = "".equals(userCode) || "".equals(dataOut.getString("CWCode_"));
            dataOut.setValue("Status_", !status);
        }
        return true;
    }

    /**
     * Loads every WHAccess row for the corp once, then locates each body row by its UserCode_ and
     * CWCode_ pair. An append flag in the head inserts missing pairs, stamping the caller as
     * creator and updater, and a delete flag removes pairs that exist. A duplicate body row is
     * inserted only once, because the second locate finds the row just posted.
     */
    public boolean save() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.add("select * from %s ", "WHAccess");
        MysqlQuery ds = f.open();
        while (dataIn().fetch()) {
            String userCode = dataIn().getString("UserCode_");
            String cwCode = dataIn().getString("CWCode_");
            boolean exists = ds.locate("UserCode_;CWCode_", userCode, cwCode);
            if (headIn.exists("append") && !exists) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("UserCode_", userCode);
                ds.setValue("CWCode_", cwCode);
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            if (headIn.exists("delete") && exists) {
                ds.delete();
            }
        }
        return true;
    }

}
