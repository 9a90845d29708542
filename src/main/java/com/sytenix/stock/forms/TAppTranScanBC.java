/*
 * Runs box-by-box stock picking for sales orders grouped under one picking number (SBNo_): box
 * headers live in ScanBCH, scanned lines in ScanBCB, and status moves on ScanBCT and TranB1H. It
 * also merges sales orders into a picking number and undoes merges, keeps picking sites in
 * ScanBCSite, and builds packing-list and invoice data. Each public method reads arguments from
 * dataIn() and writes results to dataOut(), mostly through SQL format strings whose input values
 * pass through escapeSql. Writing methods open a Transaction and call commit() last, so a throw or
 * early fail(...) return skips the commit.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.stock.entity.ScanbcsiteEntity;
import site.diteng.common.stock.entity.ScanbctEntity;

/**
 * Prototype scope makes Spring hand out a new instance for each lookup instead of one shared
 * singleton.
 */
@Component
@Scope("prototype")
public class TAppTranScanBC extends CustomService {
    /**
     * Used only by SearchScanBCSite to turn AppUser_ and UpdateUser_ codes into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Loads one box for the app: the ScanBCH header of box BoxNo_ under picking number SBNo_, the
     * picking number's ScanStatus_ from ScanBCT, and the box's ScanBCB lines as output rows. A
     * missing ScanBCT row throws TBNoNotFindException. A missing box header throws
     * DataValidateException.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        // 核对数据
        final String sbNo = headIn.getString("SBNo_");
        // Only the empty string is rejected here; the SQL below then filters on this value.
        if ("".equals(sbNo)) {
            throw new DataValidateException(Lang.as("备货单号不允许为空！"));
        }
        final String boxNo = headIn.getString("BoxNo_");
        if ("".equals(boxNo)) {
            throw new DataValidateException(Lang.as("箱号不允许为空！"));
        }

        MysqlQuery cdsTranBCT = new MysqlQuery(this);
        // ScanBCT is keyed by TBNo_, which holds the picking number itself, so SBNo_ is matched
        // against TBNo_ here.
        cdsTranBCT.add("select ScanStatus_ from %s where CorpNo_='%s' and TBNo_='%s'", "ScanBCT", this.getCorpNo(), escapeSql(sbNo));
        cdsTranBCT.open();
        if (cdsTranBCT.eof()) {
            throw new TBNoNotFindException(sbNo);
        }

        MysqlQuery cdsScanBCH = new MysqlQuery(this);
        cdsScanBCH.add("select * from %s where CorpNo_=N'%s' and BoxNo_=N'%s' and SBNo_=N'%s'", "ScanBCH", this.getCorpNo(), escapeSql(boxNo), escapeSql(sbNo));
        cdsScanBCH.open();
        // The header must exist, but the line query below may return no rows, which gives a header
        // with an empty body.
        if (cdsScanBCH.eof()) {
            throw new DataValidateException(String.format(Lang.as("没有找到销售单号 %s的备货信息，装箱单号 %s。"), sbNo, boxNo));
        }
        MysqlQuery cdsScanBCB = new MysqlQuery(this);
        cdsScanBCB.add("select * from %s where CorpNo_=N'%s' and BoxNo_=N'%s' and SBNo_=N'%s'", "ScanBCB", this.getCorpNo(), escapeSql(boxNo), escapeSql(sbNo));
        cdsScanBCB.open();

        // 输出数据
        dataOut().head().fields().add("ScanStatus");
        dataOut().head().copyValues(cdsScanBCH.current());
        // The status comes from ScanBCT, not from the box, so every box of one picking number
        // reports the same ScanStatus.
        dataOut().head().setValue("ScanStatus", cdsTranBCT.getInt("ScanStatus_"));
        dataOut().appendDataSet(cdsScanBCB);
        return true;
    }

    /**
     * Builds the next box number "<site>-NNN" for the site ScanSite_ within picking number SBNo_.
     * Example: the highest existing number is "A-007". The text after '-' is "007", which parses
     * to 7 and becomes 8. That is padded to "0008" and cut to its last three characters, giving
     * "A-008". When the query yields no row, numbering starts at "<site>-001".
     */
    private String getNextBoxNo() {
        String NewBoxNo;
        DataRow Head = dataIn().head();
        MysqlQuery cdsScanBCH = new MysqlQuery(this);
        // The longest BoxNo_ length is read first so the following max() compares only numbers of
        // equal length. Without it, a plain string max would rank "A-9" above "A-010".
        cdsScanBCH.add("select max(len(BoxNo_)) as Len_ from %s where CorpNo_='%s' and ScanSite_='%s' and BoxNo_ like '%s%%' and SBNo_=N'%s' order by 1", "ScanBCH", this.getCorpNo(), escapeSql(Head.getString("ScanSite_")), escapeSql(Head.getString("ScanSite_")), escapeSql(Head.getString("SBNo_")));
        cdsScanBCH.open();
        int iLen = cdsScanBCH.getInt("Len_");
        cdsScanBCH.clear();
        cdsScanBCH.add("select max(BoxNo_) as BoxNo from %s where CorpNo_='%s' and ScanSite_='%s' and BoxNo_ like '%s%%' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), escapeSql(Head.getString("ScanSite_")), escapeSql(Head.getString("ScanSite_")), escapeSql(Head.getString("SBNo_")));
        if (iLen > 0)
            cdsScanBCH.add("%s and Len(BoxNo_)=%d", cdsScanBCH.sql().text(), iLen);
        cdsScanBCH.open();
        if (cdsScanBCH.eof())
            NewBoxNo = String.format("%s-001", Head.getString("ScanSite_"));
        else {
            NewBoxNo = cdsScanBCH.getString("BoxNo");
            // Keeps only the part after the first '-'; strToIntDef turns a non-numeric remainder
            // into 0, so such a box yields "-001".
            NewBoxNo = Utils.copy(NewBoxNo, Utils.pos("-", NewBoxNo) + 1, NewBoxNo.length());
            String str = "000" + Utils.intToStr(Utils.strToIntDef(NewBoxNo, 0) + 1);
            str = Utils.copy(str, str.length() - 2, 3);
            NewBoxNo = String.format("%s-%s", Head.getString("ScanSite_"), str);
        }
        String Result = NewBoxNo;
        return Result;
    }

    /**
     * Checks one part of a picking number against its orders. It sums Num_ scanned into ScanBCB
     * for that part across every box of the picking number. It also sums Num_ of that part on
     * confirmed (Final_=1) TranB1B lines whose TranB1H header points at the picking number. It
     * returns true while scanned <= ordered: ordered 10 and scanned 10 passes, scanned 11 fails.
     * modify calls it after posting each line.
     */
    public boolean CheckScanNum(String ABCNo, String APartCode) {
        double ScanNum = 0, BCNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.clear();
        cdsTmp.add("select sum(Num_) as Num from %s where CorpNo_=N'%s' and SBNo_='%s' and PartCode_=N'%s'", "ScanBCB", this.getCorpNo(),
                escapeSql(ABCNo), escapeSql(APartCode));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            ScanNum = cdsTmp.getDouble("Num");
        }
        cdsTmp.clear();
        cdsTmp.add("select sum(b.Num_) as Num from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=N'%s' and h.SBNo_='%s' and b.PartCode_=N'%s' and b.Final_=1", "TranB1H", "TranB1B", this.getCorpNo(), escapeSql(ABCNo), escapeSql(APartCode));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            BCNum = cdsTmp.getDouble("Num");
        }
        return ScanNum <= BCNum;
    }

    /**
     * Whole-order completeness test used by modify. The scanned total covers all ScanBCB lines of
     * the picking number. The ordered total counts only confirmed lines whose part has
     * PartInfo.UPControl_ > -1. The result is true only when the two doubles are exactly equal:
     * ordered 30 and scanned 30 gives status 3 in modify, and scanned 29 gives status 2.
     */
    public boolean checkScanTBNoNum(String ABCNo) {
        double ScanNum = 0, BCNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.clear();
        cdsTmp.add("select sum(Num_) as Num from %s where CorpNo_=N'%s' and SBNo_='%s'", "ScanBCB"
                , this.getCorpNo(), escapeSql(ABCNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            ScanNum = cdsTmp.getDouble("Num");
        }
        cdsTmp.clear();
        cdsTmp.add("select sum(b.Num_) as Num from %s h " +
                "inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ " +
                "inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ and p.UPControl_>-1 " +
                "where h.CorpNo_=N'%s' and h.SBNo_='%s' and b.Final_=1", "TranB1H", "TranB1B", "PartInfo", this.getCorpNo(), escapeSql(ABCNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            BCNum = cdsTmp.getDouble("Num");
        }
        return ScanNum == BCNum;
    }

    /**
     * Deletes one unconfirmed box and, when the caller reports a non-zero TNum_, its ScanBCB
     * lines, inside one transaction. Every header of the picking number is loaded so the box can
     * be found with locate(). The rows left after the delete are returned.
     */
    public boolean DeleteScanList() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // 核对数据
            DataRow Head = dataIn().head();
            MysqlQuery cdsScanBCH = new MysqlQuery(this);
            MysqlQuery cdsScanBCB = new MysqlQuery(this);
            cdsScanBCH.add("select * from %s where CorpNo_=N'%s' and SBNo_=N'%s'", "ScanBCH", this.getCorpNo(), escapeSql(Head.getString("SBNo_")));
            cdsScanBCH.open();
            // locate() also moves the cursor onto the matched box, which the Final_ check and the
            // delete() below both rely on.
            if (!cdsScanBCH.locate("BoxNo_", Head.getString("BoxNo_"))) {
                throw new DataValidateException(String.format(Lang.as("没有找到销售单号 %s的备货信息，装箱单号 %s。"),
                        Head.getString("SBNo_"), Head.getString("BoxNo_")));
            }
            // Once a box has been confirmed by FinishScanBC (Final_ true), it can no longer be
            // deleted.
            if (cdsScanBCH.getBoolean("Final_")) {
                throw new DataValidateException(String.format(Lang.as("销售单号 %s的备货信息已经确认，无法删除！"), Head.getString("SBNo_")));
            }
            // The caller-supplied TNum_ decides whether lines are removed. With TNum_ 0 the
            // ScanBCB rows of this box are left in place and only the header goes.
            if (Head.getInt("TNum_") != 0) {
                cdsScanBCB.clear();
                cdsScanBCB.add("select * from %s where CorpNo_=N'%s' and SBNo_=N'%s' and BoxNo_=N'%s'", "ScanBCB", this.getCorpNo(), escapeSql(Head.getString("SBNo_")), escapeSql(Head.getString("BoxNo_")));
                cdsScanBCB.open();
                // The loop has no next() call; it depends on delete() moving the cursor on, so the
                // set reaches eof once all rows are gone.
                while (!cdsScanBCB.eof()) {
                    cdsScanBCB.delete();
                }
            }
            cdsScanBCH.delete();
            // After delete() the dataset still holds the other boxes of the picking number, and
            // those are what the caller receives.
            dataOut().appendDataSet(cdsScanBCH);
            tx.commit();
            return true;
        }
    }

    /**
     * Renames a box within its picking number and moves all of its ScanBCB lines to the new
     * number, in one transaction. The new number must differ from the old one, must start with the
     * same character (the site letter), and must not already exist. Example: "A-003" to "A-010" is
     * accepted, while "A-003" to "B-001" is rejected because 'A' and 'B' differ.
     */
    public boolean ModifyScanBoxNo() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String SBNo, BoxNo, NewBoxNo;
            SBNo = dataIn().head().getString("SBNo_");
            BoxNo = dataIn().head().getString("BoxNo_");
            NewBoxNo = dataIn().head().getString("NewBoxNo_");
            // 检查数据
            if ("".equals(SBNo)) {
                throw new DataValidateException(Lang.as("请传入正确的备货单号！"));
            }
            if ("".equals(NewBoxNo)) {
                throw new DataValidateException(Lang.as("请传入正确的包装箱号！"));
            }
            // CompareText is an exact, case-sensitive equality test, so "a-001" and "A-001" count
            // as different numbers.
            if (CompareText(BoxNo, NewBoxNo) == 0) {
                throw new DataValidateException(Lang.as("操作错误，您输入的包装箱号与当前的包装箱号一致，无法变更！"));
            }
            // The first character of a box number is the site code, which AppendScanBCSite limits
            // to one character. Equal first characters therefore mean the same picking site.
            if (CompareText(Utils.copy(BoxNo,1,1),Utils.copy(NewBoxNo, 1, 1)) != 0) {
                throw new DataValidateException(Lang.as("操作错误，您输入的包装箱号与当前的包装箱号不处于同一备货区域，操作无效！"));
            }
            // 检查包装箱号是否存在
            MysqlQuery cdsView = new MysqlQuery(this);
            MysqlQuery cdsScanBCB = new MysqlQuery(this);
            cdsView.add("select * from %s where CorpNo_=N'%s' and SBNo_='%s' and BoxNo_=N'%s'", "ScanBCH", this.getCorpNo(), escapeSql(SBNo), escapeSql(NewBoxNo));
            cdsView.open();
            // Checking the target number first stops two headers from sharing one BoxNo_ within
            // the picking number.
            if (!cdsView.eof()) {
                throw new DataValidateException(String.format(Lang.as("您输入的包装箱号 %s 已经存在，无法变更为该箱号！"), NewBoxNo));
            }
            cdsView.clear();
            cdsView.add("select * from %s where CorpNo_=N'%s' and SBNo_='%s' and BoxNo_=N'%s'", "ScanBCH", this.getCorpNo(), escapeSql(SBNo), escapeSql(BoxNo));
            cdsView.open();
            if (cdsView.eof()) {
                throw new DataValidateException(String.format(Lang.as("没有找到备货单号 %s 中的包装箱号 %s信息！"), SBNo, BoxNo));
            } else {
                cdsView.edit();
                cdsView.setValue("BoxNo_", NewBoxNo);
                cdsView.post();
                // The output head is copied after post(), so it already shows the new BoxNo_.
                dataOut().head().copyValues(cdsView.current());
                // Lines are selected by the old BoxNo_ because they have not been renamed yet; the
                // header change above does not touch them.
                cdsScanBCB.add("select * from %s where CorpNo_=N'%s' and SBNo_='%s' and BoxNo_=N'%s'", "ScanBCB", this.getCorpNo(), escapeSql(SBNo), escapeSql(BoxNo));
                cdsScanBCB.open();
                cdsScanBCB.first();
                while (!cdsScanBCB.eof()) {
                    cdsScanBCB.edit();
                    cdsScanBCB.setValue("BoxNo_", NewBoxNo);
                    cdsScanBCB.post();
                    cdsScanBCB.next();
                }
            }
            // Result is set to true just above, so the commit runs whenever no exception was
            // thrown earlier.
            boolean Result = true;
            if (Result) {
                tx.commit();
            }
            return Result;
        }
    }

    /**
     * Returns 0 for equal strings and 1 otherwise, with no ordering. It throws
     * NullPointerException when src is null.
     */
    private int CompareText(String src, String tar) {
        return src.equals(tar) ? 0 : 1;
    }

    /**
     * Prepares a value for use inside a single-quoted SQL literal by doubling backslashes and
     * single quotes. Example: O'Neil\ becomes O''Neil\\. A null input is returned as null, and
     * String.format then writes it as the text "null".
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the ScanBCB lines of one box in It_ order, without touching the header.
     */
    public boolean ScanDetail() {
        DataRow Head = dataIn().head();
        MysqlQuery cdsScanBCB = new MysqlQuery(this);
        cdsScanBCB.clear();
        cdsScanBCB.add("select * from %s where CorpNo_=N'%s' and SBNo_=N'%s' and BoxNo_=N'%s' order by It_"
                , "ScanBCB", this.getCorpNo(), escapeSql(Head.getString("SBNo_")), escapeSql(Head.getString("BoxNo_")));
        cdsScanBCB.open();
        dataOut().appendDataSet(cdsScanBCB);
        return true;
    }

    /**
     * Lists logistics entries for the current account, exposing FastCode_ under the name Code_ and
     * ordering by It_, then by code.
     */
    public boolean GetLogistics() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select FastCode_ as Code_,Name_,Tel_,Remark_ from %s", "LogisticsUsed");
        cdsTmp.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTmp.add("order by It_,FastCode_");
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Confirms a picking number in one transaction. It marks every ScanBCH box and ScanBCB line
     * Final_. It then requires each linked TranB1H sales order to be confirmed and stamps
     * Logistics_ and FastMail_ on it. Last, it writes logistics, tracking, remark (TRemark),
     * manage number (TManageNo), freight amount (FastMailAmount) and TNum_ onto the ScanBCT
     * entity.
     */
    public boolean FinishScanBC() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            MysqlQuery cdsTranBC = new MysqlQuery(this);
            cdsTranBC.add("select * from %s where CorpNo_='%s' and SBNo_='%s'", "TranB1H", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
            cdsTranBC.open();
            // With no sales order linked to the picking number, the method returns through
            // fail(...) before anything is edited.
            if (cdsTranBC.eof()) {
                return fail(String.format(Lang.as("找不到备货单关联的销售单 %s ，请检查该销售单是否导入"), headIn.getString("SBNo_")));
            }
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
            cdsTranH.open();
            while (!cdsTranH.eof()) {
                cdsTranH.edit();
                cdsTranH.setValue("Final_", true);
                cdsTranH.post();
                cdsTranH.next();
            }
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCB", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
            cdsTranB.open();
            while (!cdsTranB.eof()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
                cdsTranB.next();
            }
            // Rewinds to the first linked sales order before the confirmation check and update
            // pass.
            cdsTranBC.first();
            while (!cdsTranBC.eof()) {
                // An unconfirmed sales order ends the call through fail(...). The Final_ edits
                // made above are then not committed by this call, because commit is never reached.
                if (!cdsTranBC.getBoolean("Final_")) {
                    return fail(String.format(Lang.as("销售单 %s 的状态发生变化，请检查该销售单！"), cdsTranBC.getString("TBNo_")));
                }
                cdsTranBC.edit();
                cdsTranBC.setValue("Logistics_", headIn.getString("Logistics_"));
                cdsTranBC.setValue("FastMail_", headIn.getString("FastMail_"));
                cdsTranBC.post();
                cdsTranBC.next();
            }
            // The ScanBCT entity is looked up by the picking number; update() applies the lambda's
            // field changes to it.
            EntityOne.open(this, ScanbctEntity.class, headIn.getString("SBNo_"))
                    .update(item -> {
                        item.setLogistics_(headIn.getString("Logistics_"));
                        item.setFastMail_(headIn.getString("FastMail_"));
                        item.setRemark_(headIn.getString("TRemark"));
                        item.setManageNo_(headIn.getString("TManageNo"));
                        item.setAmount_(headIn.getDouble("FastMailAmount"));
                        item.setTNum_(headIn.getInt("TNum_"));
                    });
            tx.commit();
            return true;
        }
    }

    /**
     * 销售单并入
     * dataIn:
     * SBNo_：主销售单号
     * SourceBCNo：被合并入的销售单号
     * CusCode：送货客户
     * ScanStatus：扫描状态
     * @return boolean
     */
    public boolean mergeadd() throws DataValidateException {
        // Moves sales order SourceBCNo, with its boxes and lines, under the main picking number.
        // Each check below returns fail(...) or throws before any row is edited. The order must
        // exist, belong to the same delivery customer, be confirmed, have ScanStatus_ 1 or 2, and
        // have an ERPControl_ other than 1, 2, 3 or 5. It must not already belong to another
        // picking number, and no box number may clash with the main number's boxes.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // 主销售单号
            String sbNo = "".equals(headIn.getString("SBNo_")) ? headIn.getString("BCNo") : headIn.getString("SBNo_");
            DataValidateException.stopRun(Lang.as("备货单号不允许为空"), "".equals(sbNo));

            // 检查扫描单号 SourceBCNo
            String bcNo = headIn.getString("SourceBCNo");
            DataValidateException.stopRun(Lang.as("销售单号不允许为空"), "".equals(bcNo));

            // 送货客户
            String cusCode = headIn.getString("CusCode");

            // This caller-supplied status is written onto the merged order near the end, replacing
            // its current ScanStatus_.
            int scanStatus = headIn.getInt("ScanStatus");
            MysqlQuery cdsTranBC = new MysqlQuery(this);
            cdsTranBC.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", this.getCorpNo(), escapeSql(bcNo));
            cdsTranBC.open();
            if (cdsTranBC.eof()) {
                return fail(String.format(Lang.as("没有找到您需要并入的销售单 %s ！"), bcNo));
            }
            // 送货客户
            if (!cdsTranBC.getString("CusCode_").equals(cusCode))
                return fail(String.format(Lang.as("不同送货客户 %s 的销售单，不能合并备货！"), cusCode));
            // 判断生效
            if (!cdsTranBC.getBoolean("Final_"))
                return fail(String.format(Lang.as("您需要并入的销售单 %s 还没有确认生效！"), bcNo));
            // 扫描单号可备货状态判断
            int scanStatus1 = cdsTranBC.getInt("ScanStatus_");
            // Only scan status 1 or 2 is accepted; for example, an order already at 3 or 4 cannot
            // be merged.
            if (scanStatus1 != 1 && scanStatus1 != 2)
                return fail(String.format(Lang.as("您需要并入的销售单 %s 不处于可备货状态，无法并入！"), bcNo));
            // 销售单审核状态判断
            int ERPControl = cdsTranBC.getInt("ERPControl_");
            // ERPControl_ values 1, 2, 3 and 5 are refused with the not-audited message; 0, 4 and
            // any other value pass.
            if (ERPControl == 1 || ERPControl == 2 || ERPControl == 3 || ERPControl == 5)
                return fail(String.format(Lang.as("您需要并入的销售单 %s 未经过审核，无法并入！"), bcNo));
            // 已并入其他主销售单的不允许再并入
            if (!"".equals(cdsTranBC.getString("SBNo_")) && !cdsTranBC.getString("SBNo_").equals(bcNo))
                return fail(String.format(Lang.as("您需要并入的销售单 %s 已经并入到主销售单 %s，无法并入！"), bcNo, cdsTranBC.getString("SBNo_")));
            // 箱号判断 存在相同的扫描箱号不允许并入
            MysqlQuery cdsScan1 = new MysqlQuery(this);
            // cdsScan1 holds the main number's boxes and cdsScan2 the boxes being merged in. A
            // shared BoxNo_ would leave two headers with one number after the move.
            cdsScan1.add("select * from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), escapeSql(sbNo));
            cdsScan1.open();
            MysqlQuery cdsScan2 = new MysqlQuery(this);
            cdsScan2.add("select * from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), escapeSql(bcNo));
            cdsScan2.open();
            cdsScan2.first();
            // fetch() advances through cdsScan2 and returns false after the last row, which ends
            // the loop. Because locate() only moves cdsScan1's cursor, it does not disturb this
            // walk.
            do {
                if (cdsScan2.fetch()) {
                    if (cdsScan1.locate("BoxNo_", cdsScan2.getString("BoxNo_"))) {
                        return fail(String.format(Lang.as("您需要并入的销售单 %s 存在与主销售单相同的备货箱号 %s，无法并入！"), bcNo, cdsScan2.getString("BoxNo_")));
                    }
                } else {
                    break;
                }
            } while (true);
            // The duplicate scan left cdsScan2 at its end, so it is rewound before each box is
            // reassigned to the main picking number.
            cdsScan2.first();
            while (!cdsScan2.eof()) {
                cdsScan2.edit();
                cdsScan2.setValue("SBNo_", sbNo);
                cdsScan2.post();
                cdsScan2.next();
            }

            // 更新箱内明细
            MysqlQuery cdsScan3 = new MysqlQuery(this);
            // Lines follow their boxes: every ScanBCB row still filed under the merged order's
            // number moves to the main number.
            cdsScan3.add("select * from %s where CorpNo_=N'%s' and SBNo_='%s'", "ScanBCB", this.getCorpNo(), escapeSql(bcNo));
            cdsScan3.open();
            while (!cdsScan3.eof()) {
                cdsScan3.edit();
                cdsScan3.setValue("SBNo_", sbNo);
                cdsScan3.post();
                cdsScan3.next();
            }

            cdsTranBC.edit();
            cdsTranBC.setValue("SBNo_", sbNo);
            // 重新设置合并单扫描状态
            cdsTranBC.setValue("ScanStatus_", scanStatus);
            cdsTranBC.post();
            // 更新主单号信息
            EntityOne.open(this, ScanbctEntity.class, sbNo).update(item -> {
                String tbNo = cdsTranBC.getString("TBNo_");
                String manageNo = cdsTranBC.getString("ManageNo_");
                if (Utils.pos(tbNo, item.getBCNo_()) == 0)
                    tbNo = item.getBCNo_() + "," + tbNo;
                if (Utils.pos(manageNo, item.getManageNo_()) == 0)
                    manageNo = item.getManageNo_() + "," + manageNo;
                item.setBCNo_(tbNo);
                item.setManageNo_(manageNo);
            });
            tx.commit();
        }

        return true;
    }

    /**
     * 销售单撤销并入
     *
     * @return boolean
     */
    public boolean mergedel() throws DataValidateException {
        // Undoes a merge. It detaches sales order SourceBCNo from main picking number SNNo by
        // clearing its SBNo_ and setting ScanStatus_ back to 1. It then removes the order's number
        // and manage number from the main ScanBCT entity's BCNo_ and ManageNo_ text.
        try (Transaction tx = new Transaction(this)) {
            // 主扫描订单
            String snNo = dataIn().head().getString("SNNo");
            // 被撤扫描单号
            String sourceBCNo = dataIn().head().getString("SourceBCNo");
            MysqlQuery cdsTranBC = new MysqlQuery(this);
            cdsTranBC.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", this.getCorpNo(), escapeSql(sourceBCNo));
            cdsTranBC.open();
            if (cdsTranBC.eof())
                throw new DataValidateException(String.format(Lang.as("没有找到您需要撤销并入的销售单 %s ！"), sourceBCNo));

            // 更新被撤扫描单的扫描单号状态
            cdsTranBC.edit();
            cdsTranBC.setValue("SBNo_", "");
            cdsTranBC.setValue("ScanStatus_", 1);
            cdsTranBC.post();

            // 取已被撤扫描单的管理单号
            String bcManageNo = cdsTranBC.getString("ManageNo_");

            // 箱号判断 存在主单扫描箱号不允许解除合并
            MysqlQuery cdsScan = new MysqlQuery(this);
            cdsScan.add("select * from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCB", this.getCorpNo(), escapeSql(snNo));
            cdsScan.open();
            // Once the main picking number has any scanned line, the merge can no longer be
            // undone.
            if (!cdsScan.eof())
                throw new DataValidateException(Lang.as("当前主销售单已存在备货记录，无法撤销该销售单的并入！"));

            // 更新主单信息
            EntityOne.open(this, ScanbctEntity.class, snNo).update(item -> {
                String bcNo = Utils.replace(item.getBCNo_(), sourceBCNo, "");
                String mgNo = Utils.replace(item.getManageNo_(), bcManageNo, "");
                item.setBCNo_(bcNo);
                item.setManageNo_(mgNo);
            });
            tx.commit();
        }

        return true;
    }


    /**
     * Saves one scanned box and recomputes status, all in one transaction. Linked orders at status
     * 1 move to 2, and any order at status 4 aborts the save. The box number is taken from input
     * or from getNextBoxNo. The box header is created or updated, the box's lines are replaced by
     * the dataIn() rows, and each part is checked against ordered quantity. Finally, ScanBCT and
     * TranB1H are set to status 3 when everything ordered is scanned, else 2.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {

            // 核对数据
            double tNum = 0;
            DataRow headIn = dataIn().head();
            MysqlQuery cdsTranBC = new MysqlQuery(this);
            cdsTranBC.add("select * from %s where CorpNo_=N'%s' and SBNo_='%s'", "TranB1H", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
            cdsTranBC.open();
            // No linked TranB1H sales order means the picking number is unknown, and
            // TBNoNotFindException is thrown.
            if (cdsTranBC.eof()) {
                throw new TBNoNotFindException(headIn.getString("SBNo_"));
            }
            while (!cdsTranBC.eof()) {
                // Status 1 moves to 2 and status 4 stops the save. Other statuses, such as 2 or 3,
                // are left unchanged here.
                switch (cdsTranBC.getInt("ScanStatus_")) {
                    case 1:
                        cdsTranBC.edit();
                        cdsTranBC.setValue("ScanStatus_", 2);
                        cdsTranBC.post();
                        break;
                    case 4:
                        throw new DataValidateException(
                                String.format(Lang.as("销售单号 %s 已备货完成并结案，不允许修改！"), headIn.getString("SBNo_")));
                }
                cdsTranBC.next();
            }
            // 自动产生备货箱号
            String boxNo = headIn.getString("BoxNo_");
            // An empty BoxNo_ asks for a generated number, which reads ScanSite_ and SBNo_ from
            // the same input head.
            if ("".equals(boxNo)) {
                boxNo = getNextBoxNo();
            }
            // 更新扫描表头
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add(
                    "select * from %s where CorpNo_=N'%s' and SBNo_='%s' and BoxNo_=N'%s'",
                    "ScanBCH", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")), escapeSql(boxNo));
            cdsTranH.open();
            // The header is inserted when the box is new and edited when it already exists, so the
            // same call both creates and updates.
            if (cdsTranH.eof()) {
                cdsTranH.append();
            } else {
                cdsTranH.edit();
            }
            // Only these listed fields are copied from the input head. BoxNo_ is set separately
            // below, so a generated number is the one stored.
            cdsTranH.copyRecord(headIn, new String[]{"CorpNo_", "SBNo_", "ScanSite_", "UpdateUser_", "UpdateDate_", "AppUser_", "AppDate_", "ScanUser_",
                    "ScanDate_", "Wight_", "Remark_", "Final_", "TNum_", "Remark1_", "WightUser_", "IsList_"});
            // 指定帐套记录重量与尺寸
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                cdsTranH.setValue("NetWeight_", headIn.getDouble("NetWeight_"));
                cdsTranH.setValue("GrossWeight_", headIn.getDouble("GrossWeight_"));
                cdsTranH.setValue("Length_", headIn.getDouble("Length_"));
                cdsTranH.setValue("Width_", headIn.getDouble("Width_"));
                cdsTranH.setValue("Height_", headIn.getDouble("Height_"));
                cdsTranH.setValue("PNum_", headIn.getDouble("PNum_"));
            }
            cdsTranH.setValue("BoxNo_", boxNo);
            cdsTranH.post();
            // 更新备货明细
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add(
                    "select * from %s where CorpNo_=N'%s' and SBNo_='%s' and BoxNo_=N'%s'", "ScanBCB",
                    this.getCorpNo(), escapeSql(headIn.getString("SBNo_")), escapeSql(boxNo));
            cdsTranB.open();
            cdsTranB.first();
            // All existing lines of this box are removed first, so the dataIn() rows become the
            // box's full content; lines of other boxes stay. The loop has no next() and relies on
            // delete() advancing the cursor.
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }

            // Rewinds the input rows, since the head handling above does not position the body.
            dataIn().first();
            while (!dataIn().eof()) {
                cdsTranB.append();
                cdsTranB.copyRecord(dataIn().current(), new String[]{"CorpNo_", "SBNo_", "It_", "Brand_",
                        "Desc_", "Spec_", "Num_", "Unit_", "PartCode_", "Final_", "Remark_"});
                // Each line takes the header's posted BoxNo_, which may be the generated number.
                cdsTranB.setValue("BoxNo_", cdsTranH.getString("BoxNo_"));
                // 每小条记录唯一键
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 指定帐套记录箱号范围
                if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                    cdsTranB.setValue("CartonNo_", dataIn().getString("CartonNo_"));
                }
                cdsTranB.post();
                // The running total of input Num_ becomes the header's TNum_ after the loop.
                tNum += dataIn().getDouble("Num_");
                // The check runs after post(), so the sum read back includes this line and every
                // other box of the picking number. Any over-scan throws and skips the commit.
                if (!CheckScanNum(cdsTranB.getString("SBNo_"), cdsTranB.getString("PartCode_"))) {
                    throw new DataValidateException(String.format(Lang.as("销售单 %s 的备货扫描数量已经大于销售单数量，请检查！"), headIn.getString("SBNo_")));
                }
                dataIn().next();
            }

            // The header is edited again only after all lines are known, to store their quantity
            // total.
            cdsTranH.edit();
            cdsTranH.setValue("TNum_", tNum);
            cdsTranH.post();

            // Both status updates go into one BatchScript, joined by addSemicolon(), and run
            // together by exec() inside the open transaction.
            BatchScript bs = new BatchScript(this);
            if (checkScanTBNoNum(headIn.getString("SBNo_"))) {
                bs.add("update %s set ScanStatus_=3,UpdateUser_='%s',UpdateDate_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "ScanBCT", this.getUserCode(), new Datetime(), this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
                bs.addSemicolon();
                bs.add("update %s set ScanStatus_=3 where CorpNo_='%s' and SBNo_='%s'", "TranB1H", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
            } else {
                bs.add("update %s set ScanStatus_=2 where CorpNo_='%s' and TBNo_='%s'", "ScanBCT", this.getCorpNo(),
                        escapeSql(headIn.getString("SBNo_")));
                bs.addSemicolon();
                bs.add("update %s set ScanStatus_=2 where CorpNo_='%s' and SBNo_='%s'", "TranB1H", this.getCorpNo(), escapeSql(headIn.getString("SBNo_")));
            }
            bs.exec();
            tx.commit();
        }
        return true;
    }

    /**
     * Lists the site codes from ScanBCSite for the current account.
     */
    public boolean Get_Code() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Code_ from %s where CorpNo_=N'%s'", "ScanBCSite", this.getCorpNo());
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Fills the packing-list header from ScanBCT joined with the customer record and lists every
     * box of the picking number in BoxNo_ order. TotalWight_ is the sum of the boxes' Wight_. It
     * is rounded with scale -2, which under the convention of this class's roundTo means two
     * decimals. Unlike the other input-driven methods, this one reads the picking number from the
     * key SBNo, not SBNo_.
     */
    public boolean Search_TranSN3() throws DataValidateException {

        BuildQuery fw = new BuildQuery(this);
        fw.add("select h.TBNo_,h.CusCode_,c.ShortName_,c.Contact_,");
        fw.add("c.Mobile_,c.Tel1_,h.Remark_,c.Address_,C.Name_,h.Logistics_,c.JYAddress_,h.ManageNo_");
        fw.add("from %s h", "ScanBCT");
        fw.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        fw.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), escapeSql(dataIn().head().getString("SBNo")));
        MysqlQuery cdsView = fw.open();
        // Throws when the picking number has no ScanBCT row or its customer is missing, since the
        // inner join then returns nothing.
        if (cdsView.eof()) {
            throw new DataValidateException(Lang.as("装箱单号没找到！"));
        }
        dataOut().head().copyValues(cdsView.current());

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "ScanBCH");
        cdsTranH.add("where CorpNo_=N'%s' and SBNo_=N'%s' order by BoxNo_", this.getCorpNo(),
                escapeSql(dataIn().head().getString("SBNo")));
        cdsTranH.open();

        dataOut().appendDataSet(cdsTranH);
        double totalWight = 0;
        while (dataOut().fetch()) {
            totalWight += dataOut().getDouble("Wight_");
        }
        dataOut().head().setValue("TotalWight_", Utils.roundTo(totalWight, -2));
        return true;
    }

    /**
     * Builds per-product packing rows by joining sales orders, their lines, part data, scanned
     * lines, box headers and order lines for the picking number. It copies customer address and
     * phone to the head. Each row gets style name, colour, carton count (ctn), weight and volume
     * figures.
     */
    public boolean Search_TranSN4() {
        String sbNo = escapeSql(dataIn().head().getString("SBNo"));
        /**
         * 产品信息
         */
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct b.ManageNo_,b.Desc_,b.Spec_,bb.BoxNo_,ob.Num_ as ODNum,ob.Unit_ as ODUnit,");
        ds.add("b.Num_ as BCNum,b.Unit_ as BCUnit,bh.NetWeight_,bh.GrossWeight_,bh.Length_,bh.Width_,bh.Height_,");
        // TCBM divides length × width × height by 1,000,000 and rounds to three places; 50×40×30
        // gives 0.06.
        ds.add("round(bh.Length_*bh.Width_*bh.Height_/1000000,3) as TCBM,bh.PNum_,p.PartType_,");
        ds.add("p.EShopDesc_,p.Remark_,bb.Num_ as BBNum,bh.TNum_,p.Desc_,p.Spec_,p.EnDesc_,p.Brand_,p.EnSpec_,");
        ds.add("bb.CartonNo_,bb.SBNo_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ ", "PartInfo");
        ds.add("inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.SBNo_=h.SBNo_ and bb.PartCode_=b.PartCode_",
                "ScanBCB");
        ds.add("inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.SBNo_=bb.SBNo_ and bh.BoxNo_=bb.BoxNo_", "ScanBCH");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), sbNo);
        ds.add("order by bb.BoxNo_");
        ds.open();
        dataOut().appendDataSet(ds);

        //销售单信息查询
        BuildQuery f = new BuildQuery(this);
        f.add("select c.Address_,c.Mobile_,h.TBNo_,h.TBDate_ from %s h", "ScanBCT");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), sbNo);
        MysqlQuery cdsView = f.open();
        dataOut().head().setValue("Address_", cdsView.getString("Address_"));
        dataOut().head().setValue("Mobile_", cdsView.getString("Mobile_"));
        dataOut().head().setValue("TBNo_", cdsView.getString("TBNo_"));
        dataOut().head().setValue("TBDate_", cdsView.getString("TBDate_"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The number of boxes in the picking number goes to the head and is repeated on every row
        // as TotalBoxNum.
        cdsTmp.add("select count(*) as TotalBoxNum from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), sbNo);
        cdsTmp.open();
        dataOut().head().setValue("TotalBoxNum", cdsTmp.getInt("TotalBoxNum"));
        //循环每一个订单产品
        while (dataOut().fetch()) {
            String styleName = "";
            String enDesc = dataOut().getString("EnDesc_");
            // With EnDesc_ "Tee/Red#Cotton", the '#' tail is dropped first, giving "Tee/Red", and
            // styleName becomes "Tee". Without a '/', styleName stays empty.
            if (!Utils.isEmpty(enDesc) && enDesc.contains("/")) {
                if (enDesc.contains("#")) {
                    enDesc = dataOut().getString("EnDesc_").split("#")[0];
                }
                String beforeEndesc = enDesc.substring(0, enDesc.indexOf("/"));
                styleName = beforeEndesc;
            }
            dataOut().setValue("styleName", styleName);
            String color = "";
            if (Utils.isEmpty(dataOut().getString("EnDesc_"))) {
                color = dataOut().getString("EnSpec_");
            } else {
                // Continuing the example with EnSpec_ "M": the part after '/' is "Red", so color
                // is "Red/M". When nothing follows the '/', or there is no '/', color is EnSpec_
                // alone.
                if (enDesc.contains("/")) {
                    String afterCarton = enDesc.split("/").length > 1 ? enDesc.split("/")[1] : "";
                    if (Utils.isEmpty(afterCarton)) {
                        color = dataOut().getString("EnSpec_");
                    } else {
                        color = afterCarton + "/" + dataOut().getString("EnSpec_");
                    }
                } else {
                    color = dataOut().getString("EnSpec_");
                }

            }
            dataOut().setValue("color", color);
            //当前产品对应的箱号，起始箱号，结束箱号，箱量
            String cartonNo = dataOut().getString("CartonNo_");
            double ctn = 0.0;
            // Carton count from CartonNo_: "7" gives 1 and "5-5" gives 1. A range such as "1-4"
            // gives 4, the number after the dash. An empty CartonNo_ leaves ctn at 0, which skips
            // QtyCtn and zeroes the weight and volume totals. A non-numeric end throws
            // NumberFormatException.
            if (!Utils.isEmpty(cartonNo)) {
                String afterCarton = "";
                String beforeCarton = "";
                if (cartonNo.contains("-")) {
                    beforeCarton = cartonNo.split("-")[0];
                    if (cartonNo.split("-").length > 1) {
                        afterCarton = cartonNo.split("-")[1];
                    }
                    ctn = beforeCarton.equals(afterCarton) ? 1 : Integer.parseInt(afterCarton);
                } else {
                    ctn = 1;
                }
            }
            // QtyCtn, the quantity per carton, is only set when both the scanned quantity and the
            // carton count are non-zero, which avoids dividing by 0.
            if (dataOut().getDouble("BBNum") != 0 && ctn != 0)
                dataOut().setValue("QtyCtn", Utils.formatFloat("0", dataOut().getDouble("BBNum") / ctn));
            //净重合计
            dataOut().setValue("NetSum", Utils.roundTo(ctn * dataOut().getDouble("NetWeight_"), -2));
            //毛重合计
            dataOut().setValue("GroSum", Utils.roundTo(ctn * dataOut().getDouble("GrossWeight_"), -2));
            //箱量
            dataOut().setValue("ctn", ctn);
            //单箱立方
            double bulk = dataOut().getDouble("Length_") * dataOut().getDouble("Width_") * dataOut().getDouble("Height_") * 0.000001;
            //箱量和单箱立方积
            dataOut().setValue("cbmSum", Utils.roundTo(ctn * bulk, -2));
            //单箱立方保留两位小数
            dataOut().setValue("cbm", Utils.roundTo(bulk, -2));
            //拼柜体积计算
            dataOut().setValue("TotalBoxNum", cdsTmp.getInt("TotalBoxNum"));
            // TMEAS is the box count times this row's per-box volume TCBM; 12 boxes × 0.06 gives
            // 0.72.
            dataOut().setValue("TMEAS", Utils.roundTo(cdsTmp.getInt("TotalBoxNum") * dataOut().getDouble("TCBM"), -3));
            // pieces is BCNum / BBNum, order quantity over scanned quantity, and is set only when
            // both are non-zero. The three Total* values below multiply it by volume and weights.
            if (dataOut().getDouble("BCNum") != 0 && dataOut().getDouble("BBNum") != 0) {
                dataOut().setValue("pieces", dataOut().getDouble("BCNum") / dataOut().getDouble("BBNum"));
            }

            dataOut().setValue("TotalTcbm", Utils.roundTo(dataOut().getDouble("pieces") * dataOut().getDouble("TCBM"), -3));
            dataOut().setValue("TotalGw", Utils.roundTo(dataOut().getDouble("pieces") * dataOut().getDouble("GrossWeight_"), -3));
            dataOut().setValue("TotalNw", Utils.roundTo(dataOut().getDouble("pieces") * dataOut().getDouble("NetWeight_"), -3));

            // On EnDesc_ "Scarf#Wool", with no '/', EnDesc_ becomes "Scarf" and material "Wool".
            // For "Tee/Red#Cotton" the tail was already cut above, so EnDesc_ becomes "Tee/Red"
            // and material is not set.
            if (enDesc.contains("#")) {
                dataOut().setValue("EnDesc_", enDesc.split("#")[0]);
                if (enDesc.split("#").length > 1) {
                    dataOut().setValue("material", enDesc.split("#")[1]);
                }
            } else {
                dataOut().setValue("EnDesc_", enDesc);
            }
        }


        return true;
    }

    /**
     * 打印CW 客户箱单
     *
     * @return boolean
     */
    public boolean Search_TranSNCW() {
        String sbNo = escapeSql(dataIn().head().getString("SBNo"));
        /**
         * 产品信息
         */
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct b.ManageNo_,h.TBDate_,p.PartType_,p.EnSpec_,bb.BoxNo_,ob.Unit_ as ODUnit,");
        ds.add("b.Unit_ as BCUnit,bh.NetWeight_,bh.GrossWeight_,bh.Length_,bh.Width_,bh.Height_,");
        ds.add("round(bh.Length_*bh.Width_*bh.Height_/1000000,3) as TCBM,b.Remark_ as BRemark,");
        ds.add("p.EShopDesc_,p.Remark_,bb.Num_ as BBNum,bh.TNum_,p.Desc_,p.Spec_,p.EnDesc_,p.EnSpec_,");
        ds.add("bb.CartonNo_,bb.SBNo_,p.BoxNum_,ob.OutDate_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ ", "PartInfo");
        ds.add("inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.SBNo_=h.SBNo_ and bb.PartCode_=b.PartCode_",
                "ScanBCB");
        ds.add("inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.SBNo_=bb.SBNo_ and bh.BoxNo_=bb.BoxNo_", "ScanBCH");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), sbNo);
        ds.add("order by b.Remark_,bb.CartonNo_");
        ds.open();
        dataOut().appendDataSet(ds);

        //销售单信息查询
        BuildQuery f = new BuildQuery(this);
        f.add("select c.Remark_,h.Remark_ as HRemark,c.Address_,c.Mobile_,h.TBNo_,h.TBDate_ from %s h", "ScanBCT");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), sbNo);
        MysqlQuery cdsView = f.open();
        dataOut().head().setValue("Address_", cdsView.getString("Address_"));
        dataOut().head().setValue("Mobile_", cdsView.getString("Mobile_"));
        dataOut().head().setValue("TBNo_", cdsView.getString("TBNo_"));
        dataOut().head().setValue("CusRemark", cdsView.getString("Remark_"));
        dataOut().head().setValue("HRemark", cdsView.getString("HRemark"));

        // The order date is read from whichever row ds currently points to after its rows were
        // appended to the output.
        Datetime tbDate = ds.getFastDate("TBDate_");
        dataOut().head().setValue("TBDate_", tbDate.getYear() + "/" + tbDate.get(Datetime.DateType.Month) + "/" + tbDate.get(Datetime.DateType.Day));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select count(*) as TotalBoxNum from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), sbNo);
        cdsTmp.open();
        dataOut().head().setValue("TotalBoxNum", cdsTmp.getInt("TotalBoxNum"));

        //循环每一个订单产品
        while (dataOut().fetch()) {

            String styleName = "";
            String enDesc = dataOut().getString("EnDesc_");
            if (!Utils.isEmpty(enDesc) && enDesc.contains("/")) {
                if (enDesc.contains("#")) {
                    enDesc = dataOut().getString("EnDesc_").split("#")[0];
                }
                String beforeEndesc = enDesc.substring(0, enDesc.indexOf("/"));
                styleName = beforeEndesc;
            }
            dataOut().setValue("styleName", styleName);
            String color = "";
            if (Utils.isEmpty(dataOut().getString("EnDesc_"))) {
                color = dataOut().getString("EnSpec_");
            } else {
                if (enDesc.contains("/")) {
                    String afterCarton = enDesc.split("/").length > 1 ? enDesc.split("/")[1] : "";
                    if (Utils.isEmpty(afterCarton)) {
                        color = dataOut().getString("EnSpec_");
                    } else {
                        color = afterCarton + "/" + dataOut().getString("EnSpec_");
                    }
                } else {
                    color = dataOut().getString("EnSpec_");
                }

            }
            dataOut().setValue("color", color);
            //当前产品对应的箱号，起始箱号，结束箱号，箱量
            String cartonNo = dataOut().getString("CartonNo_");
            double ctn = 0;
            if (!Utils.isEmpty(cartonNo)) {
                String afterCarton = "";
                String beforeCarton = "";
                // sort and sort1 hold the start and end carton numbers for the final ordering.
                // Example: "3-6" gives sort 3, sort1 6 and ctn 4 (6 − 3 + 1). A single "5" gives
                // sort 5, sort1 0 and ctn 1.
                int sort = 0, sort1 = 0;
                if (cartonNo.contains("-")) {
                    // trim() lets ranges written with spaces, such as "3 - 6", still parse.
                    beforeCarton = cartonNo.split("-")[0].trim();
                    sort = Integer.parseInt(beforeCarton);
                    if (cartonNo.split("-").length > 1) {
                        afterCarton = cartonNo.split("-")[1].trim();
                        sort1 = Integer.parseInt(afterCarton);
                    }
                    ctn = beforeCarton.equals(afterCarton) ? 1 : Integer.parseInt(afterCarton) - Integer.parseInt(beforeCarton) + 1;
                } else {
                    ctn = 1;
                    sort = Integer.parseInt(cartonNo.trim());
                }
                dataOut().setValue("sort", sort);
                dataOut().setValue("sort1", sort1);
            }
            // When CartonNo_ is empty, ctn stays 0; the division is then done in double arithmetic
            // and yields an infinity or NaN rather than an exception.
            dataOut().setValue("qty", Utils.formatFloat("0", dataOut().getInt("BCNum") / ctn));

            if (dataOut().getDouble("BBNum") != 0 && ctn != 0)
                dataOut().setValue("QtyCtn", Utils.formatFloat("0", dataOut().getDouble("BBNum") / ctn));

            //箱量
            dataOut().setValue("ctn", ctn);

            //单箱立方
            double bulk = dataOut().getDouble("Length_") * dataOut().getDouble("Width_") * dataOut().getDouble("Height_") * 0.000001;

            //箱量和单箱立方积
            dataOut().setValue("cbmSum", roundTo(ctn * bulk, -2));

            //去除中文
            Pattern pat = Pattern.compile(Lang.as("[\u4e00-\u9fa5]"));
            Matcher mat = pat.matcher(dataOut().getString("Desc_"));
            dataOut().setValue("descChinese", mat.replaceAll(""));

            if (enDesc.contains("#")) {
                dataOut().setValue("EnDesc_", enDesc.split("#")[0]);
                if (enDesc.split("#").length > 1) {
                    dataOut().setValue("material", enDesc.split("#")[1]);
                }
            } else {
                dataOut().setValue("EnDesc_", enDesc);
            }
        }
        // Rows are ordered by start carton, then end carton, then box number.
        dataOut().setSort(new String[]{"sort", "sort1", "BoxNo_"});
        return true;
    }

    /**
     * 打印 SA客户箱单
     *
     * @return boolean
     */
    public boolean Search_TranSNSA() {
        String sbNo = escapeSql(dataIn().head().getString("SBNo"));
        /**
         * 产品信息
         */
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct b.ManageNo_,b.Remark_ as BRemark,p.EnSpec_,bb.BoxNo_,ob.Num_ as ODNum,ob.Unit_ as ODUnit,");
        ds.add("b.Num_ as BNum_,b.Unit_ as BCUnit,bh.NetWeight_,bh.GrossWeight_,bh.Length_,bh.Width_,bh.Height_,");
        ds.add("round(bh.Length_*bh.Width_*bh.Height_/1000000,3) as TCBM1,h.TBDate_,p.PartType_,");
        ds.add("p.EShopDesc_,p.Remark_,bb.Num_ as BBNum,bh.TNum_,p.Desc_,p.Spec_,p.EnDesc_,p.EnSpec_,");
        ds.add("bb.CartonNo_,bb.SBNo_,p.BoxNum_,ob.OutDate_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ ", "PartInfo");
        ds.add("inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.SBNo_=h.SBNo_ and bb.PartCode_=b.PartCode_",
                "ScanBCB");
        ds.add("inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.SBNo_=bb.SBNo_ and bh.BoxNo_=bb.BoxNo_", "ScanBCH");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), sbNo);
        ds.add("order by b.Remark_,bb.CartonNo_");
        ds.open();
        dataOut().appendDataSet(ds);

        //销售单信息查询
        BuildQuery f = new BuildQuery(this);
        f.add("select c.Remark_,h.Remark_ as HRemark,c.Address_,c.Mobile_,h.TBNo_,h.TBDate_ from %s h", "ScanBCT");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), sbNo);
        MysqlQuery cdsView = f.open();
        dataOut().head().setValue("Address_", cdsView.getString("Address_"));
        dataOut().head().setValue("Mobile_", cdsView.getString("Mobile_"));
        dataOut().head().setValue("TBNo_", cdsView.getString("TBNo_"));
        dataOut().head().setValue("CusRemark", cdsView.getString("Remark_"));
        dataOut().head().setValue("HRemark", cdsView.getString("HRemark"));

        Datetime tbDate = ds.getFastDate("TBDate_");
        dataOut().head().setValue("TBDate_", MonthEnglish(tbDate.get(Datetime.DateType.Month)) + " " + tbDate.get(Datetime.DateType.Day) + "," + tbDate.getYear());

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select count(*) as TotalBoxNum from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(), sbNo);
        cdsTmp.open();
        dataOut().head().setValue("TotalBoxNum", cdsTmp.getInt("TotalBoxNum"));
        //循环每一个订单产品
        while (dataOut().fetch()) {

            String styleName = "";
            String enDesc = dataOut().getString("EnDesc_");
            if (!Utils.isEmpty(enDesc) && enDesc.contains("/")) {
                if (enDesc.contains("#")) {
                    enDesc = dataOut().getString("EnDesc_").split("#")[0];
                }
                String beforeEndesc = enDesc.substring(0, enDesc.indexOf("/"));
                styleName = beforeEndesc;
            }
            dataOut().setValue("styleName", styleName);
            String color = "";
            if (Utils.isEmpty(dataOut().getString("EnDesc_"))) {
                color = dataOut().getString("EnSpec_");
            } else {
                if (enDesc.contains("/")) {
                    String afterCarton = enDesc.split("/").length > 1 ? enDesc.split("/")[1] : "";
                    if (Utils.isEmpty(afterCarton)) {
                        color = dataOut().getString("EnSpec_");
                    } else {
                        color = afterCarton + "/" + dataOut().getString("EnSpec_");
                    }
                } else {
                    color = dataOut().getString("EnSpec_");
                }

            }
            dataOut().setValue("color", color);
            //当前产品对应的箱号，起始箱号，结束箱号，箱量
            String cartonNo = dataOut().getString("CartonNo_");
            double ctn = 0;
            if (!Utils.isEmpty(cartonNo)) {
                String afterCarton = "";
                String beforeCarton = "";
                // Only the start carton is kept as sort key here; "3-6" gives sort 3 and ctn 4,
                // and "8" gives sort 8 and ctn 1.
                int sort = 0;
                if (cartonNo.contains("-")) {
                    beforeCarton = cartonNo.split("-")[0].trim();
                    sort = Integer.parseInt(beforeCarton);
                    if (cartonNo.split("-").length > 1) {
                        afterCarton = cartonNo.split("-")[1].trim();
                    }
                    ctn = beforeCarton.equals(afterCarton) ? 1 : Integer.parseInt(afterCarton) - Integer.parseInt(beforeCarton) + 1;
                } else {
                    ctn = 1;
                    sort = Integer.parseInt(cartonNo.trim());
                }
                dataOut().setValue("sort", sort);
            }
            dataOut().setValue("qty", Utils.formatFloat("0", dataOut().getInt("BCNum") / ctn));

            if (dataOut().getDouble("BBNum") != 0 && ctn != 0)
                dataOut().setValue("QtyCtn", Utils.formatFloat("0", dataOut().getDouble("BBNum") / ctn));
            //净重合计
            dataOut().setValue("NetSum", roundTo(ctn * dataOut().getDouble("NetWeight_"), -2));
            //毛重合计
            dataOut().setValue("GroSum", roundTo(ctn * dataOut().getDouble("GrossWeight_"), -2));
            //箱量
            dataOut().setValue("ctn", ctn);
            //单箱立方
            double bulk = dataOut().getDouble("Length_") * dataOut().getDouble("Width_") * dataOut().getDouble("Height_") * 0.000001;
            //箱量和单箱立方积
            dataOut().setValue("cbmSum", roundTo(ctn * bulk, -2));
            //单箱量
            dataOut().setValue("BCNum", roundTo(dataOut().getDouble("BBNum") / ctn, -2));
            //单箱立方保留两位小数
            dataOut().setValue("cbm", roundTo(bulk, -2));
            //拼柜体积计算
            dataOut().setValue("TotalBoxNum", cdsTmp.getInt("TotalBoxNum"));
            // These totals all scale by ctn: a 0.06 m³ box with GrossWeight_ 12 over ctn 4 gives
            // TotalTcbm 0.24 and TotalGw 48.
            dataOut().setValue("TotalTcbm", roundTo(ctn * bulk, -2));
            dataOut().setValue("TotalGw", roundTo(ctn * dataOut().getDouble("GrossWeight_"), -2));
            dataOut().setValue("TotalNw", roundTo(ctn * dataOut().getDouble("NetWeight_"), -2));


            //去除中文
            Pattern pat = Pattern.compile(Lang.as("[\u4e00-\u9fa5]"));
            Matcher mat = pat.matcher(dataOut().getString("Desc_"));
            dataOut().setValue("descChinese", mat.replaceAll(""));

            if (enDesc.contains("#")) {
                dataOut().setValue("EnDesc_", enDesc.split("#")[0]);
                if (enDesc.split("#").length > 1) {
                    dataOut().setValue("material", enDesc.split("#")[1]);
                }
            } else {
                dataOut().setValue("EnDesc_", enDesc);
            }
        }
        // Sort keys group rows by line remark and English spec before the carton start.
        dataOut().setSort(new String[]{"BRemark", "EnSpec_", "sort", "BoxNo_"});
        return true;
    }

    /**
     * 打印 YM客户箱单
     *
     * @return boolean
     */
    public boolean Search_TranSNYM() {
        String sbNo = escapeSql(dataIn().head().getString("SBNo"));
        /**
         * 产品信息
         */
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct h.ManageNo_,b.Remark_ as BRemark,p.EnSpec_,p.BoxNum_,h.TBDate_,");
        ds.add("bh.NetWeight_,bh.GrossWeight_,bh.Length_,bh.Width_,bh.Height_,h.ManageNo_,");
        ds.add("round(bh.Length_*bh.Width_*bh.Height_/1000000,3) as TCBM1,p.PartType_,");
        ds.add("p.Remark_,p.EnDesc_,ob.Num_ as OBNum_,h.Address_,");
        ds.add("bb.CartonNo_,bb.SBNo_,h.Remark_ as HRemark,ob.OutDate_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ ", "PartInfo");
        ds.add("inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.SBNo_=h.SBNo_ and bb.PartCode_=b.PartCode_",
                "ScanBCB");
        ds.add("inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.SBNo_=bb.SBNo_ and bh.BoxNo_=bb.BoxNo_", "ScanBCH");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), sbNo);
        ds.add("order by b.Remark_,bb.CartonNo_,bb.BoxNo_");

        ds.open();
        // The leading row is marked by BRemark "Mixed"; the second pass below skips it by that
        // value.
        dataOut().append();
        dataOut().setValue("BRemark", "Mixed");
        // The loop overwrites CartonNo_ on the leading row each time, so it ends up holding the
        // last non-empty CartonNo_ in query order.
        while (ds.fetch()) {
            if (!Utils.isEmpty(ds.getString("CartonNo_")))
                dataOut().setValue("CartonNo_", ds.getString("CartonNo_"));

        }
        dataOut().appendDataSet(ds);

        //销售单信息查询
        BuildQuery f = new BuildQuery(this);
        f.add("select c.Remark_,h.Remark_ as HRemark,c.Mobile_,h.TBNo_,h.TBDate_ from %s h", "ScanBCT");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), sbNo);
        MysqlQuery cdsView = f.open();
        // Address_ and ManageNo_ come from the row ds currently points to after the loop above.
        dataOut().head().setValue("Address_", ds.getString("Address_"));
        dataOut().head().setValue("HRemark", cdsView.getString("HRemark"));
        dataOut().head().setValue("ManageNo_", ds.getString("ManageNo_"));

        Datetime tbDate = ds.getFastDate("TBDate_");
        dataOut().head().setValue("TBDate_", MonthEnglish(tbDate.get(Datetime.DateType.Month)) + " " + dayEnglish(tbDate.get(Datetime.DateType.Day)) + "," + tbDate.getYear());
        double ppc = 0, ctn = 0;
        while (dataOut().fetch()) {
            // Example: rows with BoxNum_ 12 and 8 give ppc 20. The "Mixed" row has no BoxNum_ of
            // its own.
            ppc += dataOut().getDouble("BoxNum_");
        }
        dataOut().first();
        String cartonNo = dataOut().getString("CartonNo_");
        if (!Utils.isEmpty(cartonNo)) {
            String afterCarton = "";
            String beforeCarton = "";
            // With CartonNo_ "1-3", ctn is 3 (3 − 1 + 1), so the rows above get tp 60 and tps 36
            // and 24.
            if (cartonNo.contains("-")) {
                beforeCarton = cartonNo.split("-")[0];
                if (cartonNo.split("-").length > 1) {
                    afterCarton = cartonNo.split("-")[1];
                }
                ctn = beforeCarton.equals(afterCarton) ? 1 : Integer.parseInt(afterCarton) - Integer.parseInt(beforeCarton) + 1;
            } else {
                ctn = 1;
            }
        }
        while (dataOut().fetch()) {
            if ("Mixed".equals(dataOut().getString("BRemark"))) {
                continue;
            }
            //拼柜体积计算
            dataOut().setValue("ppc", ppc);
            dataOut().setValue("ctn", ctn);
            dataOut().setValue("tp", ctn * ppc);
            dataOut().setValue("tps", ctn * dataOut().getDouble("BoxNum_"));


        }


        return true;
    }

    /**
     * Builds invoice lines for one picking number: quantity, unit price and Amount_ = Num_ ×
     * OriUP_ for each order line, plus "$"-prefixed text versions. The head gets the customer
     * address and the ScanBCT remark as InvoiceNo_. It also gets the latest ship date, one month
     * after it, and the latest order date in two styles. At least one line is needed, because the
     * date variables stay null without rows.
     */
    public boolean getInvoiceData() {
        String sbNo = escapeSql(dataIn().head().getString("SBNo"));
        //销售单向导表查询出地址
        BuildQuery f = new BuildQuery(this);
        f.add("select c.Address_,h.Remark_ from %s h", "ScanBCT");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), sbNo);
        MysqlQuery cdsView = f.open();

        //查询出一些数据
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.Remark_ as BRemark,h.Remark_ as HRemark,h.TBDate_,b.ManageNo_,p.PartType_,b.Spec_,");
        ds.add("b.Desc_,b.Num_,ob.OriUP_,b.Num_*ob.OriUP_ as Amount_,ob.OutDate_,p.EnDesc_,p.EnSpec_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), sbNo);
        ds.add("order by b.Remark_");
        ds.open();

        //给表头赋值
        dataOut().head().setValue("Address_", cdsView.getString("Address_"));
        dataOut().head().setValue("InvoiceNo_", cdsView.getString("Remark_"));


        Datetime outDate = null;
        Datetime tbDate = null;
        while (ds.fetch()) {
            // recNo() counts from 1, so the first row seeds both dates and later rows only replace
            // them with later ones.
            if (ds.recNo() == 1) {
                outDate = ds.getFastDate("OutDate_");
                tbDate = ds.getFastDate("TBDate_");
            } else {
                if (tbDate.compareTo(ds.getFastDate("TBDate_")) < 0) {
                    tbDate = ds.getFastDate("TBDate_");
                }
                if (outDate.compareTo(ds.getFastDate("OutDate_")) < 0) {
                    outDate = ds.getFastDate("OutDate_");
                }
            }
            dataOut().append();
            dataOut().copyRecord(ds.current());
            //给金额前面加上$ 对于和小数点位置
            dataOut().setValue("OriUP", "$" + Utils.formatFloat("0.00", ds.getDouble("OriUP_")));
            dataOut().setValue("Amount", "$" + Utils.formatFloat("0.00", ds.getDouble("Amount_")));
            //判断是否有"#" ，有就截取
            String endesc = dataOut().getString("EnDesc_");
            if (endesc.contains("#")) {
                dataOut().setValue("EnDesc_", endesc.split("#")[0]);
            } else {
                dataOut().setValue("EnDesc_", endesc);
            }
        }

        //一个月之后的日期
        Datetime nextDate = outDate.inc(Datetime.DateType.Month, 1);
        // The day goes through dayEnglish, giving a form like "March 5th," followed by the year.
        dataOut().head().setValue("OutDate_", MonthEnglish(outDate.get(Datetime.DateType.Month)) + " " + dayEnglish(outDate.get(Datetime.DateType.Day)) + "," + outDate.getYear());
        dataOut().head().setValue("NextOutDate_", MonthEnglish(nextDate.get(Datetime.DateType.Month)) + " " + dayEnglish(nextDate.get(Datetime.DateType.Day)) + "," + nextDate.getYear());
        dataOut().head().setValue("CwOutDate_", tbDate.getYear() + "/" + tbDate.get(Datetime.DateType.Month) + "/" + tbDate.get(Datetime.DateType.Day));
        dataOut().head().setValue("SaOutDate_", MonthEnglish(tbDate.get(Datetime.DateType.Month)) + " " + tbDate.get(Datetime.DateType.Day) + "," + tbDate.getYear());

        return true;

    }

    /**
     * Invoice builder for one or more picking numbers given comma-separated in SBNo. Spaces are
     * not trimmed, so "A, B" yields " B". With choose set, it also adds total net and gross weight
     * to the head. It prepends a summary row with the joined PO numbers and carton count, and adds
     * a poNo text to each line. Line and date handling follow getInvoiceData, with two extra date
     * styles.
     */
    public boolean getInvoiceDataYM() throws DataValidateException {
        String sbNo = dataIn().head().getString("SBNo");
        boolean choose = dataIn().head().getBoolean("choose");
        String type = dataIn().head().getString("type");
        DataValidateException.stopRun(Lang.as("合并打印单号不允许为空！"), "".equals(sbNo));
        List<String> tbNo = new ArrayList<>();
        String[] items = (sbNo).split(",");
        Collections.addAll(tbNo, items);

        //销售单向导表查询出地址
        BuildQuery f = new BuildQuery(this);
        // byField and byRange build the filter: account equality and TBNo_ in the given list. The
        // second query below matches the same list against SBNo_.
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byRange("h.TBNo_", tbNo.toArray(new String[0]));
        f.add("select c.Address_,h.Remark_ from %s h", "ScanBCT");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        MysqlQuery cdsView = f.open();

        //查询出一些数据
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", this.getCorpNo());
        f1.byRange("h.SBNo_", tbNo.toArray(new String[0]));
        f1.add("select h.ManageNo_,h.Remark_ as HRemark,h.TBDate_,h.Address_,p.PartType_,b.Spec_,");
        f1.add("b.Desc_,b.Num_,ob.OriUP_,b.Num_*ob.OriUP_ as Amount_,ob.OutDate_,p.EnDesc_,p.EnSpec_");
        f1.add("from %s h", "TranB1H");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        f1.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        f1.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        MysqlQuery ds = f1.open();

        //给表头赋值
        dataOut().head().setValue("Address_", ds.getString("Address_"));
        dataOut().head().setValue("InvoiceNo_", cdsView.getString("Remark_"));

        //总净毛重
        if (choose) {
            //是否合单的标签
            dataOut().head().setValue("type", type);
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("bb.CorpNo_", this.getCorpNo());
            f2.byRange("bb.SBNo_", tbNo.toArray(new String[0]));
            f2.add("select bh.SBNo_,bh.NetWeight_,bh.GrossWeight_,bb.CartonNo_");
            f2.add("from %s bh", "ScanBCH");
            f2.add("inner join %s bb on bh.CorpNo_=bb.CorpNo_ and bh.SBNo_=bb.SBNo_ and bh.BoxNo_=bb.BoxNo_", "ScanBCB");
            MysqlQuery query14 = f2.open();
            DataSet dataSet1 = new DataSet();
            String cartonNo = "";
            double ctn = 0, nw = 0, gw = 0;
            // Each (trimmed CartonNo_, SBNo_) pair is counted once, since several part lines can
            // share a carton range. Example: rows "1-3" (NW 5, GW 6), "1-3" again and "4" (NW 2,
            // GW 3) give ctn 4, NW 17 and GW 21. An empty CartonNo_ adds nothing.
            while (query14.fetch()) {
                //处理CartonNo_重复问题，箱号重复则跳过
                if (!dataSet1.locate("cartonNo;SBNo_", query14.getString("CartonNo_").trim(),query14.getString("SBNo_"))) {
                    cartonNo = query14.getString("CartonNo_").trim();
                    dataSet1.append();
                    dataSet1.setValue("cartonNo", cartonNo);
                    dataSet1.setValue("SBNo_", query14.getString("SBNo_"));
                    if (!Utils.isEmpty(cartonNo)) {
                        String afterCarton = "";
                        String beforeCarton = "";
                        if (cartonNo.contains("-")) {
                            beforeCarton = cartonNo.split("-")[0].trim();
                            if (cartonNo.split("-").length > 1) {
                                afterCarton = cartonNo.split("-")[1].trim();
                            }
                            //实际箱子为1
                            if (beforeCarton.equals(afterCarton)) {
                                ctn = ctn + 1;
                                nw = nw + query14.getDouble("NetWeight_");
                                gw = gw + query14.getDouble("GrossWeight_");
                            } else {
                                //实际箱子按照比例分配
                                double num = Integer.parseInt(afterCarton) - Integer.parseInt(beforeCarton) + 1;
                                ctn = ctn + num;
                                nw = nw + query14.getDouble("NetWeight_") * num;
                                gw = gw + query14.getDouble("GrossWeight_") * num;
                            }
                        } else {
                            ctn = ctn + 1;
                            nw = nw + query14.getDouble("NetWeight_");
                            gw = gw + query14.getDouble("GrossWeight_");
                        }
                    }
                }
            }
            dataOut().head().setValue("NW", nw);
            dataOut().head().setValue("GW", gw);

            //合并PO号
            DataSet dataSet2 = new DataSet();
            String poNo = "";
            // Distinct non-empty ManageNo_ values are joined with "/"; for example "P1/P2" after
            // the trailing slash is removed.
            while (ds.fetch()) {
                if (!dataSet2.locate("poNo", ds.getString("ManageNo_")) && !Utils.isEmpty(ds.getString("ManageNo_"))) {
                    poNo = poNo + ds.getString("ManageNo_") + "/";
                    dataSet2.append();
                    dataSet2.setValue("poNo", ds.getString("ManageNo_"));
                }
            }
            //poNo先去掉后面的斜杠
            if (!Utils.isEmpty(poNo)) {
                poNo = poNo.substring(0, poNo.length() - 1);
            }
            dataOut().append();
            // The summary row is appended before the line rows; with ctn 4 its cartonNo reads
            // "4CARTONS".
            dataOut().setValue("poNo", "PO NO " + poNo);
            dataOut().setValue("cartonNo", Utils.formatFloat("0", ctn) + "CARTONS");

            //处理完PO号 箱号
            ds.first();
        }
        Datetime outDate = null;
        Datetime tbDate = null;
        while (ds.fetch()) {
            if (ds.recNo() == 1) {
                outDate = ds.getFastDate("OutDate_");
                tbDate = ds.getFastDate("TBDate_");
            } else {
                if (tbDate.compareTo(ds.getFastDate("TBDate_")) < 0) {
                    tbDate = ds.getFastDate("TBDate_");
                }
                if (outDate.compareTo(ds.getFastDate("OutDate_")) < 0) {
                    outDate = ds.getFastDate("OutDate_");
                }
            }
            dataOut().append();
            dataOut().copyRecord(ds.current());
            //给金额前面加上$ 对于和小数点位置
            dataOut().setValue("OriUP", "$" + Utils.formatFloat("0.00", ds.getDouble("OriUP_")));
            dataOut().setValue("Amount", "$" + Utils.formatFloat("0.00", ds.getDouble("Amount_")));
            //判断是否有"#" ，有就截取
            String endesc = dataOut().getString("EnDesc_");
            if (endesc.contains("#")) {
                dataOut().setValue("EnDesc_", endesc.split("#")[0]);
            } else {
                dataOut().setValue("EnDesc_", endesc);
            }
            //合单的时候
            if (choose) {
                dataOut().setValue("poNo", "PO NO:" + ds.getString("ManageNo_") + " " + ds.getString("PartType_") + " " + ds.getString("EnSpec_") + " " + ds.getString("EnDesc_") + " ");
            }
        }
        // The output is sorted by ManageNo_ and PartType_ after all rows, including the summary
        // row, are appended.
        dataOut().setSort(new String[]{"ManageNo_", "PartType_"});

        //一个月之后的日期
        Datetime nextDate = outDate.inc(Datetime.DateType.Month, 1);
        dataOut().head().setValue("OutDate_", MonthEnglish(outDate.get(Datetime.DateType.Month)) + " " + dayEnglish(outDate.get(Datetime.DateType.Day)) + "," + outDate.getYear());
        dataOut().head().setValue("NextOutDate_", MonthEnglish(nextDate.get(Datetime.DateType.Month)) + " " + dayEnglish(nextDate.get(Datetime.DateType.Day)) + "," + nextDate.getYear());
        //过磅单数据
        dataOut().head().setValue("CwOutDate_", tbDate.get(Datetime.DateType.Month) + "/" + tbDate.get(Datetime.DateType.Day) + "/" + tbDate.getYear());
        //离岸日期
        dataOut().head().setValue("TwoOutDate", outDate.get(Datetime.DateType.Day) + "-" + MonthEnglish(outDate.get(Datetime.DateType.Month)) + "-" + outDate.getYear());
        return true;

    }

    //获取英文序数日期
    public String dayEnglish(int day) {
        String endName = "";
        if (day == 1 || day == 21 || day == 31) {
            endName = day + "st";
        } else if (day == 2 || day == 22) {
            endName = day + "nd";
        } else if (day == 3 || day == 23) {
            endName = day + "rd";
        } else {
            endName = day + "th";
        }
        return endName;
    }

    //获取英文月份
    public String MonthEnglish(int month) {
        String MonthName = "";
        switch (month) {
            case 1:
                MonthName = "January";
                break;
            case 2:
                MonthName = "February";
                break;
            case 3:
                MonthName = "March";
                break;
            case 4:
                MonthName = "April";
                break;
            case 5:
                MonthName = "May";
                break;
            case 6:
                MonthName = "June";
                break;
            case 7:
                MonthName = "July";
                break;
            case 8:
                MonthName = "August";
                break;
            case 9:
                MonthName = "September";
                break;
            case 10:
                MonthName = "October";
                break;
            case 11:
                MonthName = "November";
                break;
            case 12:
                MonthName = "December";
                break;
            default:
                MonthName = " ";
        }
        return MonthName;
    }

    /**
     * Returns the ScanBCB lines of one box in It_ order, the same query as ScanDetail.
     */
    public boolean Download_ScanList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and SBNo_=N'%s' and BoxNo_=N'%s' order by It_", "ScanBCB",
                this.getCorpNo(), escapeSql(dataIn().head().getString("SBNo_")), escapeSql(dataIn().head().getString("BoxNo_")));
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Mode "Append" creates Num_ consecutive box headers from the input head and stores the
     * resulting box count on the ScanBCT entity as TNum_. Mode "Update" sets Wight_ on the
     * existing box. Each mode copies the last written header to the output head. Any other mode
     * returns false without writing.
     */
    public boolean AppendOrUpdate_ScanList() {
        MysqlQuery cdsTmp;
        boolean Result = false;
        String SBNo = dataIn().head().getString("SBNo_");
        String BoxNo = dataIn().head().getString("BoxNo_");
        int num1 = dataIn().head().getInt("Num_");
        cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and SBNo_=N'%s' and BoxNo_=N'%s'", "ScanBCH",
                this.getCorpNo(), escapeSql(SBNo), escapeSql(BoxNo));
        cdsTmp.open();
        if ("Append".equals(dataIn().head().getString("mode"))) {
            for (int i = 0; i < num1; i++) {
                cdsTmp.append();
                cdsTmp.copyRecord(dataIn().head(),
                        new String[]{"CorpNo_", "SBNo_", "BoxNo_", "ScanSite_", "ScanUser_", "ScanDate_",
                                "Wight_", "TNum_", "Final_", "IsList_"});
                String boxNo = cdsTmp.getValue("BoxNo_").toString();
                String site1 = cdsTmp.getValue("ScanSite_").toString();
                // substring(2) skips a one-character site code and its dash, such as "A-".
                // Example: BoxNo_ "A-005" with site "A" and Num_ 3 gives 5, then "A-005", "A-006"
                // and "A-007". Non-numeric text after the prefix falls back to 1.
                int no = Utils.strToIntDef(boxNo.substring(2), 1);
                String newBoxNo = "000";
                newBoxNo = newBoxNo + (no + i);
                // Padding with "000" and keeping the last three characters fixes the width: 7
                // becomes "A-007", and 1234 becomes "A-234".
                newBoxNo = String.format("%s-%s", site1, newBoxNo.substring(newBoxNo.length() - 3));
                cdsTmp.setValue("BoxNo_", newBoxNo);
                cdsTmp.setValue("AppUser_", this.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("UpdateKey_", Utils.newGuid());
                cdsTmp.post();
                dataOut().head().copyValues(cdsTmp.current());
            }
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select count(*) as Num_ from %s where CorpNo_='%s' and SBNo_='%s'", "ScanBCH", this.getCorpNo(),
                    escapeSql(SBNo));
            ds.open();
            // TNum_ on ScanBCT is set to the number of boxes now under the picking number, not to
            // a quantity.
            int num = ds.getInt("Num_");
            EntityOne.open(this, ScanbctEntity.class, SBNo).update(item -> item.setTNum_(num));
            Result = true;
        } else if ("Update".equals(dataIn().head().getString("mode"))) {
            // Edits the row the query found for this SBNo_/BoxNo_, touching only weight and update
            // stamps.
            cdsTmp.edit();
            cdsTmp.setValue("Wight_", dataIn().head().getDouble("Wight_"));
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
            dataOut().head().copyValues(cdsTmp.current());
            Result = true;
        }
        return Result;
    }

    /**
     * Sums ordered quantity per part over confirmed sales orders linked to the picking number; no
     * rows means nothing is appended.
     */
    public boolean Search_ScanBCUtils1() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select b.PartCode_,sum(b.Num_) as Num_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_='%s' and h.SBNo_='%s' and h.Final_=1 group by b.PartCode_",
                "TranB1H", "TranB1B", this.getCorpNo(), escapeSql(dataIn().head().getString("SBNo_")));
        cdsTmp.open();
        if (!cdsTmp.eof())
            dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Sums scanned quantity per part in every box of the picking number except the given one.
     * Paired with Search_ScanBCUtils1, this lets a caller work out how much is still free for the
     * current box.
     */
    public boolean Search_ScanBCUtils2() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select PartCode_,sum(Num_) as Num_ from %s where CorpNo_='%s' and SBNo_='%s' and BoxNo_<>'%s' group by PartCode_",
                "ScanBCB", this.getCorpNo(), escapeSql(dataIn().head().getString("SBNo_")),
                escapeSql(dataIn().head().getString("BoxNo_")));
        cdsTmp.open();
        if (!cdsTmp.eof())
            dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Lists picking sites, or a single one when Code_ is given, and adds AppName_ and UpdateName_
     * looked up through userList. An empty result throws.
     */
    public boolean SearchScanBCSite() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "ScanBCSite", this.getCorpNo());
        if (headIn.hasValue("Code_"))
            cdsTmp.add("and Code_='%s'", escapeSql(headIn.getString("Code_")));
        cdsTmp.open();

        DataValidateException.stopRun(Lang.as("您当前还未设置任何备货区域"), cdsTmp.eof());
        // appendDataSet returns the output set, which is then walked to fill in the two name
        // columns.
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", userList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", userList.getName(updateUser));
        }
        return true;
    }

    /**
     * Adds a picking site. The code must be exactly one character, which keeps box numbers in the
     * "<site>-NNN" shape that AppendOrUpdate_ScanList parses. An existing code throws; otherwise
     * the row is inserted with account, code and remark.
     */
    public boolean AppendScanBCSite() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String code = dataIn().head().getString("Code_");
            String remark = dataIn().head().getString("Remark_");
            if ("".equals(code))
                return fail(Lang.as("备货区域不允许为空"));
            if (code.length() > 1)
                return fail(Lang.as("备货区域只允许为一个字母"));
            EntityOne.open(this, ScanbcsiteEntity.class, code)
                    .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("备货区域 %s 已经存在！"), code)))
                    .orElseInsert(item -> {
                        item.setCorpNo_(getCorpNo());
                        item.setCode_(code);
                        item.setRemark_(remark);
                    });
            tx.commit();
            return true;
        }
    }

    /**
     * Updates a site's remark, and only when Remark_ is present in the input; a missing site
     * throws.
     */
    public boolean ModifyScanBCSite() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            final String code = headIn.getString("Code_");
            DataValidateException.stopRun(Lang.as("备货区域不允许为空"), "".equals(code));
            EntityOne.open(this, ScanbcsiteEntity.class, code)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("备货区域 %s 不存在！"), code)))
                    .update(item -> {
                        if (headIn.hasValue("Remark_"))
                            item.setRemark_(headIn.getString("Remark_"));
                    });
            tx.commit();
            return true;
        }
    }

    /**
     * Deletes a site by code inside a transaction; an empty or unknown code throws.
     */
    public boolean DeleteScanBCSite() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            final String code = dataIn().head().getString("Code_");
            DataValidateException.stopRun(Lang.as("备货区域不允许为空"), "".equals(code));
            EntityOne.open(this, ScanbcsiteEntity.class, code)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("备货区域 %s 不存在"), code)))
                    .delete();
            tx.commit();
        }
        return true;
    }

    /**
     * Fills report data for one picking number. The head gets logistics, address, customer short
     * name and remark, plus Tel1_, which falls back to Mobile_ when empty. One body row carries
     * AllPackageNum, the picking number's box count.
     */
    public boolean GetReportData1() {
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select t.Logistics_,t.Remark_,t.CusCode_,c.ShortName_,c.Address_,c.Tel1_,c.Mobile_");
        cdsTmp.add("from %s t ", "ScanBCT");
        cdsTmp.add("inner join %s c on t.CorpNo_=c.CorpNo_ and t.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where t.CorpNo_=N'%s' and t.TBNo_=N'%s'", this.getCorpNo(), escapeSql(dataIn().head().getString("TBNo_")));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            cdsTranH.setValue("CusName", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            if (!"".equals(cdsTmp.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
            }
        }

        cdsTmp.clear();
        cdsTmp.add("select BoxNo_ from %s where CorpNo_=N'%s' and SBNo_=N'%s'", "ScanBCH", this.getCorpNo(),
                escapeSql(dataIn().head().getString("TBNo_")));
        cdsTmp.open();

        cdsTranB.append();
        // size() of the BoxNo_ list counts the boxes under this picking number.
        cdsTranB.setValue("AllPackageNum", cdsTmp.size());
        cdsTranB.post();
        return true;
    }

    /**
     * Looks up a product by a scanned code, matched against five code columns, among parts with
     * Used_ below 2. The row limit of 2 is enough to tell the cases apart: 0 rows means unknown, 2
     * rows means the code is shared and is rejected, and exactly 1 row is returned.
     */
    public boolean Search_ScanBCEnroll() throws DataValidateException {
        String str = dataIn().head().getString("Code_");
        // 条件直接拼入 SQL，需转义单引号与反斜杠
        String value = escapeSql(str);

        BuildQuery f = new BuildQuery(this);
        f.setMaximum(2);
        f.add("select pi.Brand_,pi.Code_,pi.SupCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_ < 2");
        f.byParam(String.format("pi.IDCode_='%s' or pi.BoxCode_='%s' or pi.Barcode_='%s' or pi.Code_='%s' or pi.OldBarcode_='%s'", value, value, value, value, value));
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(String.format(Lang.as("条码(料号) %s 不存在！"), str), cdsTmp.size() == 0);
        DataValidateException.stopRun(String.format(Lang.as("条码 %s 被多个商品共用！"), str), cdsTmp.size() == 2);
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns, per part of the picking number's confirmed orders, the quantity still free for this
     * box: ordered minus what other boxes already hold. Example: ordered 10 and 4 in other boxes
     * gives 6. A part with no scans elsewhere keeps its full 10 through ifnull. An optional
     * PartCode_ narrows the result to one part.
     */
    public boolean Search_ScanBCUtils() throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        String sbNo = dataIn().head().getString("SBNo_");
        if ("".equals(sbNo)) {
            throw new DataValidateException(Lang.as("备货单号不允许为空！"));
        }
        String boxNo = dataIn().head().getString("BoxNo_");
        if ("".equals(boxNo)) {
            throw new DataValidateException(Lang.as("箱号不允许为空！"));
        }
        if (dataIn().head().hasValue("PartCode_"))
            f.byField("t.PartCode_", dataIn().head().getString("PartCode_"));
        f.add("select t.PartCode_,((t.Num_) - ifnull(c.Num_,0)) as Num_ from ");
        f.add("(select b.CorpNo_,b.PartCode_,sum(b.Num_) as Num_ from %s h ", "TranB1H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1B");
        f.add("where h.CorpNo_=N'%s' and h.SBNo_=N'%s' and h.Final_=1 group by b.PartCode_)t ", this.getCorpNo(), escapeSql(sbNo));
        f.add("left join (select CorpNo_,PartCode_,sum(Num_) as Num_ from %s ", "ScanBCB");
        f.add("where CorpNo_=N'%s' and SBNo_=N'%s' and BoxNo_<>'%s' group by PartCode_)c ", this.getCorpNo(), escapeSql(sbNo), escapeSql(boxNo));
        // The join condition pins both sides to the current account and matches on part code; the
        // left join keeps parts not scanned in any other box.
        f.add("on t.CorpNo_='%s' and c.CorpNo_='%s' and t.PartCode_=c.PartCode_ ", this.getCorpNo(), this.getCorpNo());
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            throw new DataValidateException(Lang.as("装箱单号或外包装箱号未找到，请确认！"));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Finds up to two parts whose BoxCode_ equals the scanned outer-carton code and returns them;
     * no match throws.
     */
    public boolean AppendOneBox_TranSN3() throws DataValidateException {
        String BoxCode = dataIn().head().getString("BoxCode_");
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byField("pi.BoxCode_", BoxCode);
        f.setMaximum(2);
        f.add("select pi.Brand_,pi.Code_,pi.SupCode_");
        f.add(",pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        f.open();
        if (!f.dataSet().eof()) {
            dataOut().appendDataSet(f.dataSet());
            return true;
        } else {
            throw new DataValidateException(Lang.as("外装箱条码不存在，请确认！"));
        }

    }


    /**
     * Shared by both invoice builders. It copies the ScanBCT order number, date, customer address
     * and customer remark for SBNo into the output head. It then returns an unopened query over
     * sales order lines, order lines, order header and parts for that picking number. The caller's
     * select text must end with a comma, because p.EnDesc_,p.EnSpec_ follows it, and the caller
     * adds grouping, ordering and the open.
     */
    private MysqlQuery getQurey(String sql) {
        String sbNo = dataIn().head().getString("SBNo");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select s.TBNo_,s.TBDate_,c.Address_,c.remark_ as CRremark_ from %s s", "ScanBCT");
        query.add("inner join %s c on s.CorpNo_=c.CorpNo_ and s.CusCode_=c.Code_", "cusinfo");

        // These filters are added through SqlWhere.eq rather than being formatted into the text,
        // so no escapeSql call is used here.
        SqlWhere where = query.addWhere();
        where.eq("s.CorpNo_", this.getCorpNo());
        where.eq("s.TBNo_", sbNo);
        where.build();

        query.openReadonly();
        DataRow head = dataOut().head();
        head.copyValues(query.current());

        MysqlQuery query11 = new MysqlQuery(this);
        query11.add(sql);
        query11.add("p.EnDesc_,p.EnSpec_");
        query11.add("from %s th", "TranB1H");
        query11.add("inner join %s tb on th.CorpNo_=tb.CorpNo_ and th.TBNo_=tb.TBNo_", "TranB1B");
        query11.add("inner join %s ob on tb.CorpNo_=ob.CorpNo_ and tb.OrdNo_=ob.TBNo_ and tb.OrdIt_=ob.It_", "OrdB");
        query11.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        query11.add("inner join %s p on ob.CorpNo_=p.CorpNo_ and ob.PartCode_=p.code_", "PartInfo");
        SqlWhere where21 = query11.addWhere();
        where21.eq("th.CorpNo_", this.getCorpNo());
        where21.eq("th.SBNo_", sbNo);
        where21.build();
        return query11;
    }

    /**
     * Returns one invoice row per order line, ordered by manage number, style and category. It
     * fills Description_ and accumulates Quantity_ and Amount_ totals on the head. Unit price and
     * amount become "$"-prefixed text.
     */
    public boolean getInvoice() {
        String sql = "select tb.ManageNo_,tb.Num_,tb.OriUP_,tb.OriAmount_,oh.Remark_,p.PartType_,p.Class2_,p.Class3_,";
        DataRow head = dataOut().head();
        MysqlQuery qurey = getQurey(sql);
        qurey.add("order by tb.ManageNo_,p.PartType_,p.Class2_");
        qurey.openReadonly();

        Set<String> set = new HashSet<>();
        qurey.records().forEach(data -> {
            String manageNo = data.getString("ManageNo_");
            String manageType = manageNo + data.getString("PartType_") + data.getString("Class2_");
            String[] split = data.getString("EnDesc_").split("/");
            // COLORE takes the part after '/' only when EnDesc_ splits into exactly two parts;
            // "Tee/Red" gives "Red ".
            String colore = split.length == 2 ? (split[1] + " ") : "";
            String description = data.getString("EnDesc_") + "\nCOLORE: " + colore + data.getString("EnSpec_");
            // The set tracks which manage numbers and manage+style+category keys were seen.
            // Example rows (M1,T,C), (M1,T,C), (M1,U,C) get a full block with order remark, a
            // short colour-only text, and a medium block starting at Class2_. Because && stops
            // early, the first test adds manageType only when manageNo is new.
            if (set.add(manageNo) && set.add(manageType)) {
                description = data.getString("Remark_") + "\n" + data.getString("Class2_") + "\nHTS: " + data.getString("Class3_") + "\n" + data.getString("EnDesc_") + "\nCOLORE: " + colore + data.getString("EnSpec_");
            } else if (set.add(manageType)) {
                description = data.getString("Class2_") + "\nHTS: " + data.getString("Class3_") + "\n" + data.getString("EnDesc_") + "\nCOLORE: " + colore + data.getString("EnSpec_");
            }
            data.setValue("Description_", description);

            double oriAmount = data.getDouble("OriAmount_");
            double num = data.getDouble("Num_");
            // Totals are kept on the output head by reading the current value and writing back the
            // sum, row by row.
            double quantity = head.getDouble("Quantity_") + num;
            double amount = head.getDouble("Amount_") + oriAmount;

            data.setValue("OriAmount_", "$" + oriAmount);
            data.setValue("OriUP_","$" + data.getString("OriUP_"));

            head.setValue("Quantity_", quantity);
            head.setValue("Amount_", amount);

        });

        dataOut().appendDataSet(qurey);
        return true;
    }

    /**
     * Grouped variant of getInvoice. Rows are sums per category, HS code, manage number,
     * description and style. A three-level heading is written into Description_ on each first
     * occurrence, and the numbers are padded with leading newlines to line up. A second query then
     * builds per-category carton, gross-weight and volume totals, stored as JSON in the head field
     * "dataSet".
     */
    public boolean getInvoiceYS() {
        String sql = "select tb.ManageNo_,sum(tb.Num_) Num_,tb.OriUP_,sum(tb.OriAmount_) OriAmount_,oh.Remark_,p.PartType_,p.Class2_,p.Class3_,";
        DataRow head = dataOut().head();
        MysqlQuery qurey = getQurey(sql);
        qurey.add("group by p.Class2_,p.Class3_,tb.ManageNo_,p.EnDesc_,p.PartType_");
        qurey.add("order by p.Class2_,p.Class3_,tb.ManageNo_,p.EnDesc_");
        qurey.openReadonly();

        Set<String> set = new HashSet<>();
        String z1 = "EXAMPLE TRADING CO\nITALY(UPC STICKER POSITION)\nITEM NO: \nORDER NO:\nCOLOR:\nTOTAL QTY";
        String z2 = "C/T NO: \n\n\n\n\n\n";
        List<DataRow> records = qurey.records();
        records.forEach(data -> {
            // Only the first two rows carry the fixed shipping-mark blocks z1 and z2; the rest get
            // an empty mark.
            if (records.indexOf(data) == 0) {
                data.setValue("MARKSRS_", z1);
            } else if (records.indexOf(data) == 1) {
                data.setValue("MARKSRS_", z2);
            } else {
                data.setValue("MARKSRS_", "");
            }
            String class2 = data.getString("Class2_");
            String manageNo = data.getString("ManageNo_");
            String enDesc = data.getString("EnDesc_");
            String classManage = class2 + manageNo;
            String classManageEN = class2 + manageNo + enDesc;
            String description = "STYLE NO: " + data.getString("PartType_");

            double num1 = data.getDouble("Num_");
            double oriAmount = data.getDouble("OriAmount_");

            // Six description lines use five leading newlines, three lines use two and two lines
            // use one. In each case the number prints on the same line as the final "STYLE NO"
            // line.
            if (set.add(class2) && set.add(classManage) && set.add(classManageEN)) {
                description = class2 + "\nHTS: " + data.getString("Class3_") + "\n" + data.getString("Remark_") + "\n"
                        + data.getString("ManageNo_") + "\nSTYLE NAME: " + enDesc.split("/")[0] + "\nSTYLE NO: " + data.getString("PartType_");
                data.setValue("Num_", "\n\n\n\n\n" + data.getString("Num_"));
                data.setValue("OriAmount_", "\n\n\n\n\n$" + data.getString("OriAmount_"));
                data.setValue("OriUP_", "\n\n\n\n\n$" + data.getString("OriUP_"));
            } else if (set.add(classManage) && set.add(classManageEN)) {
                description = data.getString("ManageNo_") + "\nSTYLE NAME: " + enDesc.split("/")[0] + "\nSTYLE NO: " + data.getString("PartType_");
                data.setValue("Num_", "\n\n" + data.getString("Num_"));
                data.setValue("OriAmount_", "\n\n$" + data.getString("OriAmount_"));
                data.setValue("OriUP_", "\n\n$" + data.getString("OriUP_"));
            } else if (set.add(classManageEN)) {
                description = "STYLE NAME: " + enDesc.split("/")[0] + "\nSTYLE NO: " + data.getString("PartType_");
                data.setValue("Num_", "\n" + data.getString("Num_"));
                data.setValue("OriAmount_", "\n$" + data.getString("OriAmount_"));
                data.setValue("OriUP_", "\n$" + data.getString("OriUP_"));
            } else {
                data.setValue("Num_", data.getString("Num_"));
                data.setValue("OriAmount_","$"+ data.getString("OriAmount_"));
                data.setValue("OriUP_", "$" + data.getString("OriUP_"));
            }
            data.setValue("Description_", description);

            double quantity = head.getDouble("Quantity_") + num1;
            double amount = head.getDouble("Amount_") + oriAmount;
            head.setValue("Quantity_", quantity);
            head.setValue("Amount_", amount);
        });

        MysqlQuery qurey1 = new MysqlQuery(this);
        qurey1.add("select round(bh.Length_ * bh.Width_ * bh.Height_ / 1000000,3) as TCBM_,bb.CartonNo_,");
        qurey1.add("bh.GrossWeight_,p.EnDesc_,p.class2_,p.class3_,bb.Num_");
        qurey1.add("from %s h", "TranB1H");
        qurey1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        qurey1.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        qurey1.add("inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.SBNo_=h.SBNo_ and bb.PartCode_=b.PartCode_", "ScanBCB");
        qurey1.add("inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.SBNo_=bb.SBNo_ and bh.BoxNo_=bb.BoxNo_", "ScanBCH");
        qurey1.add("inner join OrdB ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        SqlWhere where2 = qurey1.addWhere();
        where2.eq("h.CorpNo_", this.getCorpNo());
        where2.eq("h.SBNo_", dataIn().head().getString("SBNo"));
        where2.build();
        qurey1.add("order by bb.BoxNo_");

        SqlQuery open = qurey1.openReadonly();
        Map<String, DataRow> dataMap = new HashMap<>();
        List<DataRow> records2 = qurey1.records();
        double pcSum = 0, ctnsSum = 0, gwSum = 0, cbmSum = 0;
        for (int i = 0; i < records2.size(); i++) {
            DataRow data = records2.get(i);
            String classs = data.getString("class2_") + data.getString("class3_");
            String str = "0";
            // Cartons from CartonNo_: "4" or an empty value gives 1, "2-2" gives 1, and "1-3"
            // gives 3, the number after the dash. Gross weight and volume scale by that count.
            String[] split = data.getString("CartonNo_").split("-");
            if (split.length == 1) {
                str = "1";
            } else if (split.length > 1) {
                str = split[0].equals(split[1]) ? "1" : split[1];
            }
            double cartonNo = Double.parseDouble(str);
            double grossWeight = cartonNo * data.getDouble("GrossWeight_");
            double tcbm = cartonNo * data.getDouble("TCBM_");
            double num = data.getDouble("Num_");
            pcSum += num;
            ctnsSum += cartonNo;
            gwSum += grossWeight;
            cbmSum += tcbm;
            // The first row of each category plus HS code is kept and later rows are added into
            // it. Example: "1-3" with GW 10, then "4" with GW 8, gives 4 cartons and 38. Each
            // merged row is removed, and i-- keeps the loop on the element that moved into its
            // index.
            if (!dataMap.containsKey(classs)) {
                dataMap.put(classs, data);
                data.setValue("Num_", num);
                data.setValue("CartonNo_", cartonNo);
                data.setValue("GrossWeight_", grossWeight);
                data.setValue("TCBM_", tcbm);
            } else {
                DataRow dataRow = dataMap.get(classs);
                dataRow.setValue("Num_", dataRow.getDouble("Num_") + num);
                dataRow.setValue("CartonNo_", dataRow.getDouble("CartonNo_") + cartonNo);
                dataRow.setValue("GrossWeight_", dataRow.getDouble("GrossWeight_") + grossWeight);
                dataRow.setValue("TCBM_", dataRow.getDouble("TCBM_") + tcbm);
                records2.remove(i);
                i--;
            }
        }
        // The grand totals go onto the head of the opened carton query, so they travel inside the
        // JSON written next.
        DataRow head2 = open.head();
        head2.setValue("PC_", pcSum);
        head2.setValue("CTNS_", ctnsSum);
        head2.setValue("GW_", gwSum);
        head2.setValue("CBM_", cbmSum);

        head.setValue("dataSet", open.json());
        dataOut().appendDataSet(qurey);
        return true;
    }

    //精度处理
    public double roundTo(double val, int scale) {
        BigDecimal bigDecimal = new BigDecimal(Double.toString(val));
        return bigDecimal.setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Lists every box of the picking number with its lines and old barcode. A box without lines
     * still appears once because of the left joins. Each BoxNo_ then gets "-<box count>" appended:
     * three boxes turn "A-001" into "A-001-3".
     */
    public boolean export224005() {
        //查询数据信息
        MysqlQuery cdsTran = new MysqlQuery(this);
        cdsTran.add("select h.BoxNo_,h.TNum_,h.Wight_,h.WightUser_,h.ScanUser_,h.ScanDate_,b.Brand_,b.Desc_,b.Num_,p.OldBarcode_");
        cdsTran.add("from %s h left join %s b on h.CorpNo_=b.CorpNo_ and h.SBNo_=b.SBNo_ and h.BoxNo_=b.BoxNo_", "ScanBCH", "ScanBCB");
        cdsTran.add("left join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTran.add("where h.CorpNo_=N'%s' and h.SBNo_=N'%s' order by h.BoxNo_", this.getCorpNo(), escapeSql(dataIn().head().getString("SBNo")));
        cdsTran.openReadonly();
        dataOut().appendDataSet(cdsTran);
        // The count groups rows by BoxNo_, so a box with several lines is counted once.
        int size = dataOut().records().stream().collect(Collectors.groupingBy(item -> item.getString("BoxNo_"))).size();
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("BoxNo_", dataOut().getString("BoxNo_") + "-" + size);
        }
        return true;
    }

    /**
     * 更新备货箱号内明细商品的品名、规格
     *
     * @param handle  服务
     * @param headIn  明细传入
     * @return DataSet
     */
    public DataSet updateDescSpec(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String boxNo = headIn.getString("BoxNo_");
        String sbNo = headIn.getString("SBNo_");
        if (Utils.isEmpty(sbNo))
            return dataOut.setMessage(Lang.as("装箱单号不允许为空！"));
        if (Utils.isEmpty(boxNo))
            return dataOut.setMessage(Lang.as("包装箱号不允许为空！"));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ScanBCB");
        ds.add("where CorpNo_='%s' and BoxNo_='%s' and SBNo_='%s'", handle.getCorpNo(), escapeSql(boxNo), escapeSql(sbNo));
        ds.open();
        // 更新备货明细的品名和规格与商品资料一致
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            EntityOne<PartinfoEntity> entity = EntityOne.open(handle, PartinfoEntity.class, partCode);
            if (entity.isEmpty())
                return dataOut.setMessage(Lang.as("商品不存在！"));
            ds.edit();
            ds.setValue("Desc_", entity.get().getDesc_());
            ds.setValue("Spec_", entity.get().getSpec_());
            ds.setValue("Unit_", entity.get().getUnit_());
            ds.post();
        }
        // setOk() marks the returned DataSet as successful once every line has been refreshed.
        return dataOut.setOk();
    }
}
