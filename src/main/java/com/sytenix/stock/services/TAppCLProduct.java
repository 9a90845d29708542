/*
 * Creates, lists, reads, changes and deletes CLProduct rows for the current corporation. Search
 * takes its filters from the headIn argument but reads the corporation and user from the service's
 * own context. Every other method reads this.dataIn() and writes this.dataOut(), so the caller
 * must fill dataIn before calling them. Append, Modify, Delete and UpdateIsReturn each run inside
 * one Transaction and commit only at their end. userList turns the AppUser_ and UpdateUser_ codes
 * into names for Search and Download.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.stock.entity.ClproductEntity;

@Component
@Scope("prototype")
public class TAppCLProduct extends CustomService {

    /**
     * Injected lookup used to add the AppName and UpdateName columns in Search and Download.
     */
    @Autowired
    private UserList userList;

    /*
     * 单据查询
     */
    public DataSet Search(IHandle handle, DataRow headIn) {
        // The corporation filter uses this.getCorpNo(), not handle.getCorpNo().
        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s ", new Object[]{"CLProduct"});
        f.byField("CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("PartCode_", headIn.getString("PartCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through byLink against PartCode_, Desc_ and Spec_.
            f.byLink(new String[]{"PartCode_", "Desc_", "Spec_"}, headIn.getString("SearchText_"));
        }

        // 返品
        if (headIn.hasValue("IsReturn_")) {
            String isReturn = headIn.getString("IsReturn_");
            // -2:全部
            if ("-2".equals(isReturn)) {
                // 不加条件
            } else {
                // 按返品状态筛选
                f.byField("IsReturn_", isReturn);
            }
        }

        if (headIn.hasValue("TBDate_From")) {
            // The date range is applied only when TBDate_From has a value; TBDate_To is read in
            // the same call.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // 未开启显示全部时仅查看个人单据
        if (ShowAllCus.isOn(this))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("AppUser_", this.getUserCode());

        // 只显示近期的历史数据
        Variant ADay = new Variant();
        // HideHistory fills ADay with a number of days. If it is on with ADay = 30, only rows
        // whose TBDate_ is on or after today minus 30 days are kept.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        f.setOrderText("order by TBDate_,TBNo_");
        // Rows come back sorted by date and then by number. The loop then adds the two name
        // columns to each row.
        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // 申请人
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            // 更新人
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
        }
        return cdsTmp.setState(1).disableStorage();
    }

    /*
     * 单据新增
     */
    public boolean Append() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            // The number is generated first, and isPresentThrow below aborts with an error if a
            // row with that number already exists.
            String TBNo = BuildTBNo.CreateOfTB(this, TBType.CL);

            DataRow headIn = this.dataIn().head();

            EntityOne.open(this, ClproductEntity.class, new String[]{TBNo})
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("拆零单号 %s 已经存在！"), TBNo)))
                    .orElseInsert(item -> {
                        item.setTBNo_(TBNo);
                        item.setCorpNo_(this.getCorpNo());
                        item.setTBDate_(headIn.getFastDate("TBDate_"));
                        item.setIt_(headIn.getInt("It_"));
                        item.setPartCode_(headIn.getString("PartCode_"));
                        item.setDesc_(headIn.getString("Desc_"));
                        item.setSpec_(headIn.getString("Spec_"));
                        item.setUnit_(headIn.getString("Unit_"));
                        item.setNum_(headIn.getDouble("Num_"));
                        item.setGoodUP_(headIn.getDouble("GoodUP_"));
                        item.setOriUP_(headIn.getDouble("OriUP_"));
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setIsReturn_(headIn.getBoolean("IsReturn_"));
                        item.setFinish_(headIn.getInt("Finish_"));

                        // 计算
                        item.setOriAmount_(item.getNum_() * item.getOriUP_());
                    });

            // 写入返回值
            DataSet dataOut = this.dataOut();
            // The generated number is returned to the caller in the head of dataOut.
            dataOut.head().setValue("TBNo_", TBNo);

            // commit is reached only when every step above has run without an exception.
            tx.commit();
            return true;
        }
    }

    /*
     * 单据修改(目前只允许修改：数量、备注)
     */
    public boolean Modify() throws TBNoNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String TBNo = headIn.getString("TBNo_");
            // An empty number is rejected before the entity is opened.
            if ("".equals(TBNo)) {
                throw new WorkingException(Lang.as("拆零单号不允许为空！"));
            }

            EntityOne.open(this, ClproductEntity.class, new String[]{TBNo})
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 找不到单据编号"), TBNo)))
                    .update(item -> {
                        // Only Num_ and Remark_ are taken from the input. OriAmount_ is recomputed
                        // from the new quantity and the stored OriUP_.
                        item.setNum_(headIn.getDouble("Num_"));
                        item.setRemark_(headIn.getString("Remark_"));

                        // 计算
                        item.setOriAmount_(item.getNum_() * item.getOriUP_());
                    });
            tx.commit();
            return true;
        }
    }

    /*
     * 单据导出
     */
    public boolean Download() throws WorkingException {
        boolean Result = false;

        // Unlike the other methods, Download runs no Transaction because it only reads.
        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new WorkingException(Lang.as("拆零单号不允许为空！"));
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The number is passed through Utils.safeString before it is placed in the SQL text.
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                new Object[]{"CLProduct", this.getCorpNo(), Utils.safeString(TBNo)});
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new WorkingException(String.format(Lang.as("拆零单号 %s 不存在！"), TBNo));
        }
        // The whole matching row is copied into the dataOut head, and the two name columns are
        // added after it.
        this.dataOut().head().copyValues(cdsTmp.current());

        // 申请人
        String appUser = cdsTmp.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));
        // 更新人
        String updateUser = cdsTmp.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // Result can only become true here; every failure leaves the method by throwing.
        Result = true;

        return Result;
    }

    /*
     * 单据删除
     */
    public boolean Delete() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String TBNo = this.dataIn().head().getString("TBNo_");
            if ("".equals(TBNo)) {
                throw new WorkingException(Lang.as("拆零单号不允许为空！"));
            }

            // A missing row throws before delete runs, so commit is never reached for an unknown
            // number.
            EntityOne.open(this, ClproductEntity.class, new String[]{TBNo})
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("拆零单号 %s 不存在！"), TBNo)))
                    .delete();
            tx.commit();
            return true;
        }
    }

    /*
     * 是否返品/完成
     */
    public boolean UpdateIsReturn() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            // The return flag comes from the head and is applied to every body row, while each row
            // supplies only a TBNo_. A number that is not found throws before commit, so no update
            // from this call is committed.
            this.dataIn().first();
            while (dataIn().fetch()) {
                String TBNo = dataIn().getString("TBNo_");
                EntityOne.open(this, ClproductEntity.class, new String[]{TBNo})
                        .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("拆零单号 %s 不存在！"), TBNo)))
                        .update(item -> {
                            // When the flag is true, RetureDate_ is set to now and Finish_ to 1.
                            // When it is false, the date is cleared to null and Finish_ is set to
                            // 0.
                            item.setIsReturn_(headIn.getBoolean("IsReturn_"));

                            // 返品日期
                            item.setRetureDate_(headIn.getBoolean("IsReturn_") ? new Datetime() : null);

                            // 是否返品同时作为完成状态
                            item.setFinish_(headIn.getBoolean("IsReturn_") ? 1 : 0);
                        });
            }
            tx.commit();
            return true;
        }
    }

}
