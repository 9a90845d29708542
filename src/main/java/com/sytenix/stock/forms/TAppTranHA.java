/*
 * Answers stock-related queries against the part, stock-number, adjustment and lot tables for the
 * current company. Download builds a filtered part list, can join it to current-month warehouse
 * stock, and then fills a row index and total stock for each part. DownloadDetail lists finalized
 * AE adjustment lines and applies user-name lookup and purchase-price visibility rules, with
 * getNewCDPrice as its price helper. getBatchPartInf pages parts into dataOut in blocks of 1000,
 * and searchRejectNumTotal reports lot quantities, either per line or grouped. safeSql escapes
 * every free-text value that is pasted straight into SQL strings.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.bo.GetStockTotal;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup instead of
 * sharing one.
 */
@Component
@Scope("prototype")
public class TAppTranHA extends CustomService {
    /**
     * Used only by DownloadDetail to turn the AppUser_ code of each row into a display name.
     */
    @Autowired
    private UserList userList;

    // 商品选择引用导出
    public DataSet Download(IHandle handle, DataRow headIn) {
        BuildQuery builder = new BuildQuery(handle);
        builder.byField("pi.CorpNo_", handle.getCorpNo());
        // Only parts with Used_ below 2 and UPControl_ above -1 are listed.
        builder.byParam("pi.Used_<2 and pi.UPControl_>-1");
        if (headIn.hasValue("Brand_"))
            builder.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            builder.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            builder.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            builder.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("MaxRecord_"))
            builder.setMaximum(headIn.getInt("MaxRecord_"));
        // Only the presence of Classify_ is checked; any non-empty value excludes parts whose
        // Classify_ is 1.
        if (headIn.hasValue("Classify_"))
            builder.byParam("pi.Classify_<>1");
        // WHCode_ filters on the part's own default warehouse, while CWCode_ below chooses which
        // warehouse's stock row is joined.
        if (headIn.hasValue("WHCode_"))
            builder.byField("pi.CWCode_", headIn.getString("WHCode_"));

        // When no CWCode_ is given, the stock join matches rows whose warehouse code equals this
        // localized default text.
        String cwCode = Lang.as("仓库");
        if (headIn.hasValue("CWCode_"))
            cwCode = safeSql(headIn.getString("CWCode_"));

        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            // When the text contains a space, each space becomes a % wildcard: "red 10" turns into
            // like '%red%10%' on Desc_ joined to Spec_, or on PYCode_ joined to Spec_; otherwise
            // byLink matches the raw text across the ten listed columns.
            if (Utils.pos(" ", searchText) > 0) {
                String cmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "pi.Desc_", "pi.Spec_",
                        Utils.replace(safeSql(searchText), " ", "%"));
                cmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "pi.Spec_",
                        Utils.replace(safeSql(searchText), " ", "%"));
                builder.byParam(String.format("%s", Utils.copy(cmd, 1, cmd.length())));
            } else
                builder.byLink(new String[] {"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_",
                        "pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Barcode_ ", "pi.IDCode_"}, searchText);
        }
        // 商品级权限
        if (PdmTools.enableUserAccredit(handle)) {
            // Item-level permission keeps a part only if its ObjType_ starts with one of the
            // user's ObjCode_ values, so ObjCode_ "01" grants ObjType_ "0103".
            builder.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), this.getUserCode()));
        }
        builder.add("select pi.CorpNo_,pi.Code_,");
        builder.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,");
        builder.add("pi.IDCode_,pi.BoxCode_,pi.Barcode_,pi.CWCode_,pi.Remark_,pi.InUP_,");
        builder.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        // Both aliases carry the same warehouse stock value.
        builder.add("wh.Stock_ as CurWHStock_,wh.Stock_ as OldStock_");
        builder.add("from %s pi ", "PartInfo");
        // StockIndex_ picks the join: 0 keeps every part and leaves stock null where no row
        // exists, 1 keeps only nonzero stock, and 2 keeps only negative stock; any other value
        // adds no join.
        if (headIn.hasValue("StockIndex_")) {
            // Only stock rows for the current year-month are joined, and ym is inserted without
            // quotes.
            String ym = new Datetime().getYearMonth();
            switch (headIn.getInt("StockIndex_")) {
                case 0: // 全部商品
                    builder.add(
                            "left join %s wh on wh.CorpNo_=N'%s' and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s' and wh.YM_=%s",
                            "StockNum", handle.getCorpNo(), cwCode, ym);
                    break;
                case 1: // 仅库存不为零
                    builder.add(
                            "inner join %s wh on wh.CorpNo_=N'%s' and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s' and wh.Stock_<>0 and wh.YM_=%s",
                            "StockNum", handle.getCorpNo(), cwCode, ym);
                    break;
                case 2: // 仅负数库存
                    builder.add(
                            "inner join %s wh on wh.CorpNo_=N'%s' and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s' and wh.Stock_<0 and wh.YM_=%s",
                            "StockNum", handle.getCorpNo(), cwCode, ym);
                    break;
            }
        }
        // Converting to gbk sorts Chinese text by its GBK encoding instead of the column
        // collation.
        builder.setOrderText(
                "order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery ds = builder.openReadonly();

        // Every code is passed to prepare in a first pass before the second pass asks for any
        // total, so this order must be kept.
        GetStockTotal getStock = new GetStockTotal(handle);
        for (DataRow dr : ds) {
            getStock.prepare(dr.getString("Code_"));
        }

        while (ds.fetch()) {
            // Index_ numbers the rows in the order of the query.
            ds.setValue("Index_", ds.recNo());
            ds.setValue("Stock_", getStock.getStockNum(ds.getString("Code_")));
        }
        // The returned set is marked with state 1 and storage is disabled.
        return ds.setState(1).disableStorage();
    }

    // 查询库存调整单据状况
    public DataSet DownloadDetail(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // This method builds its query from the service's own handle and company number.
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        // Only finalized adjustment documents of type AE are listed.
        builder.byField("h.TB_", TBType.AE.name());
        builder.byField("h.Final_", true);
        // Both range ends come from the input head, and the range filters the document date
        // TBDate_ rather than AppDate_.
        if (headIn.hasValue("AppDate_From"))
            builder.byBetween("h.TBDate_", headIn.getFastDate("AppDate_From"), headIn.getFastDate("AppDate_To"));
        if (headIn.hasValue("CWCode_"))
            builder.byField("b.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("PartCode_"))
            builder.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[] {"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("MaxRecord_"))
            builder.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("TBNo_"))
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        // 商品级权限
        if (PdmTools.enableUserAccredit(this)) {
            builder.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(p.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        if (headIn.hasValue("Desc_")) {
            builder.byParam(String.format("b.Desc_ like '%%%s%%'", safeSql(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            builder.byParam(String.format("b.Spec_ like '%%%s%%'", safeSql(headIn.getString("Spec_"))));
        }
        builder.add("select h.CorpNo_,h.TBNo_,h.Type_,h.AppDate_,h.AppUser_,p.InUP_,p.ReadmeUrl_,");
        // The signed quantity is split in two: Num_ -3 gives LossNum -3 and ProfitNum 0, Num_ 5
        // gives 0 and 5, and zero gives 0 in both.
        builder.add("b.CurStock_ as OldStock_,h.Remark_,(case when b.Num_<0 then b.Num_ else 0 end) as LossNum,");
        builder.add("(case when b.Num_>0 then b.Num_ else 0 end) as ProfitNum,");
        builder.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.OriUP_,b.CurStock_,b.NewStock_ ");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranC2H", "TranC2B");
        builder.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        MysqlQuery ds = builder.openReadonly();
        ReportOptions conf = new ReportOptions(this);
        // Prices stay visible unless the user's report options set the price display to hidden.
        boolean showInUP = conf.getShowInUP() != UserPriceControlEnum.upHide;
        boolean changeInUP = CorpConfig.changeInUPToCDPrice(this);
        // One query object is shared across all rows; getNewCDPrice clears it before each use.
        MysqlQuery query = new MysqlQuery(this);
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", this.userList.getName(appUser));
            // The price replacement runs before the hide check, so hidden prices end as 0 even
            // when a supplier price was found.
            if (changeInUP) {
                ds.setValue("InUP_", getNewCDPrice(query, ds.getString("PartCode_"), ds.getDouble("InUP_")));
            }
            if (!showInUP) {
                ds.setValue("OriUP_", 0);
                ds.setValue("InUP_", 0);
            }
        }
        return ds.setState(1);
    }


    // 取最近一次生效的供应商报价作为进价，无记录时沿用原进价
    private double getNewCDPrice(MysqlQuery query, String partCode, double inUP) {
        // Clearing is needed because the query is reused for each row; without it the SQL text
        // from the previous part would pile up.
        query.clear();
        // One row, with documents sorted newest first by TBDate_, yields the OriUP_ of the latest
        // finalized supply line for the part.
        query.setMaximum(1);
        query.add("select pb.OriUP_ from %s pb", "PartSupplyB");
        query.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyH");
        query.add("where pb.CorpNo_='%s' and pb.PartCode_='%s' and pb.Final_=true", safeSql(getCorpNo()),
                safeSql(partCode));
        query.add("order by ph.TBDate_ desc");
        query.open();
        // When no supply record exists, the caller's current purchase price is returned unchanged.
        return query.eof() ? inUP : query.getDouble("OriUP_");
    }

    // 分批获取商品资料及库存，缺少起始行时抛出异常
    public boolean getBatchPartInf() throws WorkingException {
        BuildQuery builder = new BuildQuery(this);
        // The check is only that LineFm exists, so a missing start row throws a WorkingException
        // instead of returning data.
        if (this.dataIn().head().exists("LineFm")) {
            int lineFm = dataIn().head().getInt("LineFm");
            builder.add("select pi.Code_,pi.IDCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Barcode_,");
            builder.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.CWCode_ ");
            builder.add("from %s pi", "PartInfo");
            builder.add("where pi.CorpNo_=N'%s' and pi.Used_<2 and pi.UPControl_>=0", this.getCorpNo());
            // Each call returns up to 1000 rows starting after LineFm rows, so a LineFm of 1000
            // gives the second block.
            builder.setOffset(lineFm);
            builder.setMaximum(1000);
            MysqlQuery ds = builder.open();
            while (ds.fetch()) {
                // The values are copied into a newly appended row, and setValue on the next line
                // writes Stock_ to that same current row, so the two steps must stay in this
                // order.
                this.dataOut().append().current().copyValues(ds.current());
                this.dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), ds.getString("Code_")));
            }
        } else {
            throw new WorkingException(Lang.as("分批条件限制获取失败！"));
        }
        // The method returns true only when the batch was read; otherwise it throws.
        return true;
    }

    public DataSet searchRejectNumTotal(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Code_,p.Desc_,p.Spec_,dd.Reject_,d.LotNo_,d.CWCode_,d.Type_,d.TBNo_");
        // In total mode, Type_ 0 lines add and all other types subtract: Type_ 0 with 10 and Type_
        // 1 with 4 give 6.
        if (headIn.hasValue("isTotal"))
            ds.add(",sum(case when d.Type_=0 then d.Num_ else -d.Num_ end) as Num_");
        else
            ds.add(",d.Num_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        // A left join keeps lot lines that have no matching production-detail row; for those,
        // dd.Reject_ is null.
        ds.add("left join %s dd on dd.CorpNo_=d.CorpNo_ and dd.PartCode_=d.PartCode_ and dd.LotNo_=d.LotNo_",
                "t_proday_detail");
        // Conditions are bound to headIn and limited to the company, to parts that use lot
        // numbers, and to finalized lines.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("d.CorpNo_", handle.getCorpNo());
        where.eq("p.UseLotNumber_", true);
        where.eq("d.Final_", true);
        // The keyword tests are ORed inside this nested group, and the group as a whole is ANDed
        // with the other conditions.
        SqlWhere condition = where.AND();

        if (headIn.hasValue("SearchText_")) {// 关键字过滤
            String searchText = headIn.getString("SearchText_");
            condition.like("p.Code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Desc_")) {
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        // Only detail mode filters on Reject_: a given value must match, and without one only rows
        // with a null Reject_ remain.
        if (!headIn.hasValue("isTotal")) {
            if (headIn.hasValue("Reject_")) {
                where.eq("dd.Reject_", headIn.getString("Reject_"));
            } else {
                where.isNull("dd.Reject_", true);
            }
        }

        // The row limit is set on the SQL text that the where clause belongs to.
        if (headIn.hasValue("MaxRecord_")) {
            where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
        }

        // Every condition must be added before where.build(); the group by is appended after it so
        // that it follows the WHERE clause.
        if (headIn.hasValue("CWCode_"))
            where.eq("d.CWCode_", headIn.getString("CWCode_"));
        where.build();

        if (headIn.hasValue("isTotal")) {
            ds.add("group by d.PartCode_,dd.Reject_");
        }

        ds.openReadonly();
        return ds.setState(1).disableStorage();
    }

    // 转义拼接进SQL字符串中的反斜杠与单引号
    private static String safeSql(String value) {
        // Doubles backslashes and single quotes so a value stays inside its quoted literal: O'Neil
        // becomes O''Neil and a\b becomes a\\b; null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
