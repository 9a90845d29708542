/*
 * Creates one work-dispatch row for each eligible line of a production order, all within one
 * transaction. execute checks the request head and the plan-append permission, then loads the
 * order through TranMKStore. It rejects the order if any line is not final or has ToMK_ 0. It
 * reads the order's existing WorkPlan rows and their highest item number, then walks the order
 * lines. For each line that has no dispatch yet, it appends a WorkPlan row and copies MakeNum_
 * into the line's PlanNum_. When QR scanning is on, it also inserts process-stage rows taken from
 * the BOM. getLastOriUP supplies each new row's default unit price, and the store is saved and the
 * transaction committed only after every line has been handled.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.entity.WPProcDetailEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.other.TranMKStore;
import site.diteng.common.make.service.WorkPlanSkipDeptVerify;

// 根据制令单身明细自动生成对应派工明细
public class WorkPlan_batchAppend extends Handle {

    public WorkPlan_batchAppend(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a result that carries only a message. String.format runs only when args are given, so
     * a message with a literal % and no args is kept unchanged.
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();

        if (args.length > 0) {
            dataSet.setMessage(String.format(format, args));
        } else {
            dataSet.setMessage(format);
        }
        return dataSet;
    }

    /**
     * Gives up through fail in three cases: a non-final line, an undecided ToMK_, or a zero
     * MakeNum_. The zero-quantity case returns from inside the try block, before tx.commit is
     * reached.
     */
    public DataSet execute(DataSet dataIn) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("订单编号不允许为空！"), !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun(Lang.as("派工部门不允许为空！"), !headIn.hasValue("DeptCode_"));
        DataValidateException.stopRun(Lang.as("上线日期不允许为空！"), !headIn.hasValue("TBDate_"));

        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun(Lang.as("您没有派工计划新增权限，不允许派工！"), !ps.isAppend());

        // 查询启用派工二维码扫码的功能
        boolean isScanWP = EnableScanWPQRCode.isOn(this);

        // The order number is upper-cased, so the store lookup, the WorkPlan filter and the stored
        // OrdNo_ all use the same case.
        String ordNo = headIn.getString("OrdNo_").toUpperCase();
        String deptCode = headIn.getString("DeptCode_");
        // 开启派工二维码扫码的生产作业模式派工部门只能是二级部门
        if (isScanWP && deptCode.length() != 12 && !WorkPlanSkipDeptVerify.check(this)) {
            throw new WorkingException(Lang.as("派工部门必须是二级部门！"));
        }
        // 上线日期
        String tbDate = headIn.getString("TBDate_");
        // 读取生产订单
        TranMKStore store = SpringBean.get(TranMKStore.class);
        store.setSession(this.getSession());
        store.open(ordNo);
        MysqlQuery cdsOrdH = store.getQuery(0); // ordH
        MysqlQuery cdsOrdB = store.getQuery(1); // ordB
        DataValidateException.stopRun(
                String.format(Lang.as("没有找到生产订单：%s"), ordNo), cdsOrdH.eof());
        // This check runs over every order line before anything is written, so one invalid line
        // stops the whole batch before any transaction is opened.
        for (DataRow rs : cdsOrdB) {
            if (!rs.getBoolean("Final_")) {
                return fail(Lang.as("订单项 %s-%s 还没有生效，不能进行派工"), ordNo, rs.getInt("It_"));
            }
            if (rs.getInt("ToMK_") == 0) {
                return fail(Lang.as("订单项 %s-%s 没有明确是否要安排生产，不能进行派工"), ordNo, rs.getInt("It_"));
            }
        }

        // 读取该订单已有的派工单
        var work = new MysqlQuery(this);
        work.add("select * from %s", "WorkPlan");
        // The order's existing dispatches are loaded once. The loop below uses locate on OrdIt_ to
        // skip lines that already have one, and new rows are appended to this same query.
        work.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).build();
        work.open();

        // 查询派工单数据集最大单身序
        WorkPlan_append obj = new WorkPlan_append(this);
        // it seeds the item counter, and each new row increments it first. If the current maximum
        // is 3, the new rows get 4, 5 and so on in line order.
        int it = obj.getMaxIt(ordNo);

        try (Transaction tx = new Transaction(this)) {
            // 循环处理生产订单
            var ds = new MysqlQuery(this);
            // For these two corporation numbers the eligibility test at the loop ignores MKFinish_
            // and Finish_.
            var custom = "174003".equals(this.getCorpNo()) || "204006".equals(this.getCorpNo());
            var dataOut = new DataSet();
            MysqlQuery mq = new MysqlQuery(this);
            // Reads the Remark_ of item 1 from the order lines of orders that share this order's
            // ManageNo_. Only the current row of mq is copied into each new dispatch.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                    && !Utils.isEmpty(cdsOrdH.getString("ManageNo_"))) {
                mq.add("select b.Remark_ from %s h", "OrdH");
                mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                mq.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.ManageNo_", cdsOrdH.getString("ManageNo_"))
                        .eq("b.It_", 1).build();
                mq.openReadonly();
            }
            // 批量查找对应工艺流程对应的工段
            Map<String, List<DataRow>> map = new HashMap<>();
            if (isScanWP) {
                MysqlQuery cdsTmp = new MysqlQuery(this);

                // Part codes are collected from every order line, including lines that the loop
                // will skip, so a single query covers them all.
                List<String> list = cdsOrdB.records().stream().map(data -> data.getString("PartCode_"))
                        .collect(Collectors.toList());

                cdsTmp.add("select l2.ProcCode_,b.PartCode_ from %s b", "BOMB");
                cdsTmp.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
                cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo())
                        .in("b.PartCode_", list)
                        .eq("b.Final_", 1).AND()
                        .eq("l2.BomType_", "").or().eq("l2.BomType_", "MBOM")
                        .build();
                cdsTmp.openReadonly();

                // Groups the stage rows by part code, so each part maps to its list of ProcCode_.
                // A part with no final BOM is absent from the map, which triggers the exception
                // below.
                map = cdsTmp.records().stream()
                            .collect(Collectors.groupingBy(item -> item.getString("PartCode_")));
            }


            cdsOrdB.first();
            while (cdsOrdB.fetch()) {
                if (cdsOrdB.getInt("ToMK_") != 1) {
                    continue;
                }
                // A line is processed when custom is true, or when MKFinish_ is 0 and Finish_ is
                // not 2. For example, a normal corporation with MKFinish_ 0 and Finish_ 1 is
                // processed, but MKFinish_ 1 or Finish_ 2 is skipped.
                if (custom || (cdsOrdB.getInt("MKFinish_") == 0)) {
                    if (!custom && (cdsOrdB.getInt("Finish_") == 2)) {
                        continue;
                    }
                } else {
                    continue;
                }

                int ordIt = cdsOrdB.getInt("It_");
                String partCode = cdsOrdB.getString("PartCode_");
                double planNum = cdsOrdB.getDouble("MakeNum_");
                if (planNum == 0) {
                    return fail(Lang.as("订单%s-%s的制令数量为零，无法派工"), ordNo, ordIt);
                }

                // Only lines without an existing WorkPlan row for that OrdIt_ get one, so running
                // the batch again does not duplicate dispatches.
                if (!work.locate("OrdIt_", ordIt)) {
                    // 派工单号
                    work.append();
                    work.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.WK));
                    work.setValue("CorpNo_", getCorpNo());
                    work.setValue("OrdNo_", ordNo);
                    work.setValue("OrdIt_", ordIt);
                    it++;
                    work.setValue("It_", it);
                    work.setValue("TBDate_", tbDate);
                    work.setValue("Num_", planNum);
                    work.setValue("ToBA_", 0);
                    work.setValue("DeptCode_", deptCode);
                    // 读取该产品在该部门最后一次派工的单价
                    double oriUP = getLastOriUP(ds, ordNo, ordIt, deptCode);
                    work.setValue("OriUP_", oriUP);
                    work.setValue("UpdateUser_", getUserCode());
                    work.setValue("UpdateDate_", new Datetime());
                    work.setValue("AppUser_", getUserCode());
                    work.setValue("AppDate_", new Datetime());
                    // 仅江山项目 派工备注
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !mq.eof()) {
                        work.setValue("Remark_", mq.getString("Remark_"));
                    }
                    work.post();

                    // dataOut lists each new WKNo_. It stays empty when every eligible line was
                    // already dispatched.
                    dataOut.append().setValue("WKNo_", work.getString("TBNo_"));

                    // PlanNum_ takes the full MakeNum_. The change is written only by store.save
                    // after the loop.
                    cdsOrdB.edit();
                    cdsOrdB.setValue("PlanNum_", planNum);
                    cdsOrdB.post();

                    // 登记派工单的工段数据
                    if (isScanWP) {
                        // 没有维护BOM的产品不允许派工
                        if (!map.containsKey(partCode)) {
                            // This is thrown after the WorkPlan row was posted, so the exception
                            // leaves the try block without commit.
                            throw new WorkingException(String.format(Lang.as("您已启用派工单二维码扫描的生产作业模式，商品%s,%s不存在BOM表，请先维护BOM"), cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_")));
                        }

                        List<DataRow> temp = map.get(partCode);

                        List<WPProcDetailEntity> items = new ArrayList<>();

                        // 生成派工单工段数据
                        temp.stream().forEach(data -> {
                            WPProcDetailEntity item = new WPProcDetailEntity();
                            item.setCorpNo_(getCorpNo());
                            item.setTBNo_(work.getString("TBNo_"));
                            item.setProcCode_(data.getString("ProcCode_"));
                            item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                            item.setOPNum_(0.0);
                            item.setTFNum_(0.0);
                            items.add(item);
                        });
                        EntityMany.open(this, WPProcDetailEntity.class)
                                .insert(items);
                    }
                }
            }

            // The order changes are saved inside the transaction, before commit, so they are
            // committed together with the new dispatches.
            store.save();
            tx.commit();
            // State 1 marks success for the caller.
            return dataOut.setState(1).disableStorage();
        }
    }

    // 根据派工内容读取该产品在该部门最后一次派工的单价
    private double getLastOriUP(MysqlQuery ds, String ordNo, int ordIt, String deptCode) throws WorkingException {
        ds.clear();
        ds.add("select PartCode_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("订单 %s-%s 不存在！"), ordNo, ordIt));
        }
        String partCode = ds.getString("PartCode_");

        ds.clear();
        ds.setMaximum(1);
        ds.add("select w.OriUP_ from %s w", "WorkPlan");
        ds.add("inner join %s b on b.CorpNo_=w.CorpNo_ and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_", "OrdB");
        ds.addWhere()
                .eq("w.CorpNo_", getCorpNo())
                .eq("b.PartCode_", partCode)
                .neq("b.TBNo_", ordNo)
                .eq("b.Final_", 1)
                .eq("w.DeptCode_", deptCode)
                .lte("w.TBDate_", new Datetime().getDate())
                .build();
        ds.add("order by w.TBDate_ desc");
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("OriUP_");
    }
}
