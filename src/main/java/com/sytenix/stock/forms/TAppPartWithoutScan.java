/*
 * Keeps the PartWithoutScan table, which marks part codes per corporation. SaveWithoutScan walks
 * the input rows and adds or removes a row for each part according to Control. SearchWithoutScan
 * joins the marked parts to PartInfo, applies the optional head filters and copies the ordered
 * result into dataOut. Both methods return true.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
public class TAppPartWithoutScan extends CustomService {

    // 控制无需扫码的产品代码
    public boolean SaveWithoutScan() {
        // Rewinds the input so every row is processed, whatever row the cursor was on.
        dataIn().first();
        while (!dataIn().eof()) {
            String PartCode = dataIn().getString("PartCode_");

            BuildQuery query = new BuildQuery(this);
            query.byField("CorpNo_", getCorpNo());
            query.byField("PartCode_", PartCode);
            query.add("select * from %s", "PartWithoutScan");
            MysqlQuery cdsTmp = query.open();
            // Control 0 removes an existing row and Control 1 inserts a missing one; all other
            // cases change nothing, so sending Control 1 for a part already marked adds no
            // duplicate.
            if (!cdsTmp.eof()) {
                // 判断是否变更为需要扫码
                if (dataIn().getInt("Control") == 0) {
                    // 变更为需要扫码
                    cdsTmp.delete();
                }
            } else {
                // 判断是否变更为不需要扫码
                if (dataIn().getInt("Control") == 1) {
                    // 变更为不需要扫码
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", getCorpNo());
                    cdsTmp.setValue("PartCode_", PartCode);
                    cdsTmp.setValue("AppUser_", getUserCode());
                    cdsTmp.setValue("AppDate_", new Datetime());
                    // Each inserted row gets a fresh GUID as its update key.
                    cdsTmp.setValue("UpdateKey_", Utils.newGuid());
                    cdsTmp.post();
                }
            }

            // Advancing the cursor here is what ends the loop; without it the loop would never
            // reach eof.
            dataIn().next();
        }
        return true;
    }

    // 输入品牌、大类、中类、小类 选择查询
    public boolean SearchWithoutScan() {
        // Each filter below is added only when the head field has a value, so an empty head lists
        // every marked part of the corporation.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("pw.CorpNo_", getCorpNo());
        // 品牌
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        // 大类
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        // 中类
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        // 小类
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        // 查询条件
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched through byLink against twelve PartInfo columns, from
            // brand and classes to the different barcodes.
            f.byLink(new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.PYCode_", "pi.Spec_", "pi.Barcode_", "pi.IDCode_", "pi.BoxCode_", "pi.OldBarcode_" },
                    headIn.getString("SearchText_"));
        }

        // 月份
        if (headIn.hasValue("PushMonth_")) {
            f.byField("pi.PushMonth_", headIn.getInt("PushMonth_"));
        }

        // 最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            // Limits the number of returned rows only when MaxRecord_ is given.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 用户料件权限控制
        if (PdmTools.enableUserAccredit(this)) {
            // When user accreditation is on, a part is kept only if its ObjType_ starts with an
            // ObjCode_ granted to the current user in UserAccredit.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                            + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }

        f.add("select pi.CorpNo_,pw.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ from %s pw ", "PartWithoutScan");
        f.add("inner join %s pi on pw.CorpNo_=pi.CorpNo_ and pw.PartCode_=pi.Code_", "PartInfo");
        // Converting the brand and class columns to gbk sorts Chinese text by that encoding; the
        // part code breaks ties.
        f.setOrderText(
                "order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");

        // The query result is appended to the existing output rather than replacing it.
        MysqlQuery cdsTmp = f.open();
        // 填充到数据中
        dataOut().appendDataSet(cdsTmp);

        return true;
    }
}
