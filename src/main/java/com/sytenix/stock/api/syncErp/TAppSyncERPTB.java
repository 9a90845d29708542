/*
 * Mirrors documents pushed in from an ERP as local stock, finance and trade documents. Each public
 * method reads the request from dataIn() and, on success, writes the local document number to the
 * VineTBNo_ field of the dataOut() head. A create method usually first looks for a document
 * already tied to the same ERP number through ManageNo_ or Remark_, and then returns it, lowers
 * its status or deletes it. It then maps ERP customer or supplier codes to local codes, builds a
 * header-plus-lines DataSet, appends it through a local service and raises it to Status_ 1. In
 * most methods these steps run inside a Transaction whose commit is the last statement, so an
 * exception or early return before it leaves the work uncommitted; cancel methods likewise lower
 * status before voiding or deleting, and updatetb routes batch lock changes by a two-letter type
 * prefix.
 */
package com.sytenix.stock.api.syncErp;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.BeansException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;

/**
 * Prototype scope gives each container lookup a new instance rather than a shared singleton.
 * Per-call state lives only in the inherited dataIn() and dataOut() sets and in local variables.
 * The private helpers build MySQL text from values passed through sqlText.
 */
@Component
@Scope("prototype")
public class TAppSyncERPTB extends CustomService {

    //生产出库发生,创建出库单返回出库单号
    public boolean createAE() throws DataException {
        // Creates a local AE stock document from an ERP one. The ERP number arrives in head TBNo_
        // and is stored as ManageNo_. Any earlier copy at Status_ 1 is retired first, the
        // warehouse is checked, lines are priced from PartInfo, and the new number is returned in
        // VineTBNo_.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");
            // One character from the start of the ERP number, upper-cased, decides the sign of
            // every line quantity below. For example, a number starting with "a" or "A" counts
            // stock up, and any other leading character counts it down.
            String tb = Utils.copy(manageNo, 1, 1).toUpperCase();
            Datetime TBDate = head.getDatetime("TBDate_");
            // Looks for an AE already bound to the same ERP number, using the Status_ -2 filter. A
            // failed search is ignored and creation simply continues.
            ServiceSign callTAppTranAE_Search = StockServices.TAppTranAE.search.callLocal(this, DataRow.of("ManageNo_", manageNo, "Status_", -2));
            if (callTAppTranAE_Search.isOk()) {
                DataSet dataOut = callTAppTranAE_Search.dataOut();
                // An empty result skips the retirement. A found row with any Status_ other than 1
                // is left untouched, and a new AE is still appended beside it.
                if (dataOut.size() != 0 && dataOut.getInt("Status_") == 1) {
                    String tbNo = dataOut.getString("TBNo_");
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", tbNo);
                    headIn.setValue("Status_", 0);
                    headIn.setValue("SyncERPToVine", true);
                    // The retirement takes two calls, first to Status_ 0 through updateStatus0 and
                    // then to -1 through updateStatus3. Each raises on failure, so the second
                    // never runs after a failed first, and a re-sent ERP document does not leave
                    // the old copy at 1.
                    StockServices.TAppTranAE.updateStatus0.callLocal(this, headIn).isOkElseThrow();
                    headIn.setValue("Status_", -1);
                    StockServices.TAppTranAE.updateStatus3.callLocal(this, headIn).isOkElseThrow();
                }
            }

            // The head warehouse code must resolve through TAppStockCW.Download. elseThrow raises
            // on a failed call, and an empty result raises WorkingException, both before any
            // append. A retirement above may already have run inside the same uncommitted
            // transaction.
            DataSet stockcw = StockServices.TAppStockCW.Download.callLocal(this, DataRow.of("CWCode_", head.getString("WHCode_"), "stockcw", false)).elseThrow();
            if (stockcw.eof()) {
                throw new WorkingException(Lang.as("库别不存在或已停用,同步失败！"));
            }

            // The new AE header gets a fixed department, currency CNY at rate 1, Type_ 1,
            // CostCorpNo_ "T" and the current user as SalesCode_. The head WHCode_ is upper-cased
            // and trimmed, and the per-line stock lookups use that normalised form.
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("TBDate_", TBDate);
            headIn.setValue("DeptCode_", "10050001");
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("ManageNo_", manageNo);
            headIn.setValue("Remark_", "");
            headIn.setValue("Status_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Final_", false);//不启用审核
            headIn.setValue("Tax_", 0);//税率
            headIn.setValue("PayType_", 0);   //付款方式
            headIn.setValue("OrdNo_", "");  //定金单号
            headIn.setValue("Type_", 1);
            headIn.setValue("WHCode_", head.getString("WHCode_").toUpperCase().trim());
            headIn.setValue("SyncERPToVine", true);
            headIn.setValue("CostCorpNo_", "T");

            // The names are crossed here: the local dataOut walks the incoming request (dataIn()),
            // while the local dataIn is the outgoing AE being built. Each fetched ERP line appends
            // exactly one AE line.
            DataSet dataOut = dataIn();
            for (dataOut.first(); dataOut.fetch(); ) {
                dataIn.append();
                // Each line reads description, spec, unit, InUP_ and CostUP_ from PartInfo for the
                // current corporation. A part code with no row aborts the sync with the code in
                // the message, before the append is reached.
                BuildQuery tmp = new BuildQuery(this);
                tmp.byField("pi.CorpNo_", this.getCorpNo());
                tmp.byField("pi.Code_", dataOut.getString("PartCode_"));
                tmp.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.Unit_" + " from %s pi", "PartInfo");
                MysqlQuery ds = tmp.open();
                if (ds.eof()) {
                    throw new WorkingException("PartCode not find:" + dataOut.getString("PartCode_"));
                }
                dataIn.setValue("Desc_", ds.getString("Desc_"));
                dataIn.setValue("Spec_", ds.getString("Spec_"));
                dataIn.setValue("Unit_", ds.getString("Unit_"));
                dataIn.setValue("OriUP_", ds.getDouble("InUP_"));
                dataIn.setValue("CostUP_", ds.getDouble("CostUP_"));
                dataIn.setValue("SpareNum_", 0);//备用数量
                // Current stock is read for the header warehouse, but CWCode_ on the same line
                // comes from the line's own WHCode_. The two can differ when the ERP sends lines
                // for another warehouse.
                dataIn.setValue("CurStock_", GetStockDetail.getStockNum(this, dataOut.getString("PartCode_"), headIn.getString("WHCode_")));//现有库存
                // It_ is the record number of the ERP line within the request, so line numbering
                // follows the incoming order rather than any numbering the ERP supplies.
                dataIn.setValue("It_", dataOut.recNo());
                dataIn.setValue("PartCode_", dataOut.getString("PartCode_").toUpperCase().trim());
                // Worked example with CurStock_ 50 and an ERP quantity of 8. For tb "A", Num_ is 8
                // and NewStock_ is 58. Otherwise Num_ is stored as -8 and NewStock_ is 42, so the
                // stored sign carries the direction.
                if ("A".equals(tb))
                {
                    dataIn.setValue("Num_", dataOut.getDouble("Num_"));
                    dataIn.setValue("NewStock_", dataIn.getDouble("CurStock_") + dataOut.getDouble("Num_"));//更新后库存
                }
                else {
                    dataIn.setValue("Num_", -dataOut.getDouble("Num_"));
                    dataIn.setValue("NewStock_", dataIn.getDouble("CurStock_") - dataOut.getDouble("Num_"));//更新后库存
                }
                dataIn.setValue("SpareNum_", 0);
                // OriAmount_ multiplies the unsigned ERP quantity by OriUP_ (the part's InUP_), so
                // it stays positive even when Num_ is stored negative: 8 units at 2.5 give 20 in
                // both directions. The header TOriAmount_ stays at the 0 set above.
                dataIn.setValue("OriAmount_", dataOut.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                dataIn.setValue("Remark_", "");//备注
                dataIn.setValue("CWCode_", dataOut.getString("WHCode_").toUpperCase().trim());
                dataIn.setValue("Final_", false);//是否审核
            }

            // Only after every line is built is the AE appended in one call. A failure raises a
            // generic sync-failed message without the service's own text. The new number is read
            // from the returned head.
            ServiceSign callSvr_append = StockServices.TAppTranAE.append.callLocal(this, dataIn);
            if (!callSvr_append.isOk()) {
                throw new WorkingException(Lang.as("同步失败！"));
            }
            //获取单号
            String tbno = callSvr_append.dataOut().head().getString("TBNo_");

            // The header row is cleared and reused as the small argument for updateStatus1, which
            // raises the new AE to Status_ 1. The header values are no longer needed because the
            // append has already consumed them.
            headIn.clear();
            headIn.setValue("TBNo_", tbno);
            headIn.setValue("Status_", 1);
            headIn.setValue("SyncERPToVine", true);
            ServiceSign callupdateStatus1 = StockServices.TAppTranAE.updateStatus1.callLocal(this, headIn);
            callupdateStatus1.isOkElseThrow();

            // VineTBNo_ is filled just before commit. The commit follows the status change, so
            // both the append and the raise are committed together.
            this.dataOut().head().setValue("VineTBNo_", tbno);

            tx.commit();
        }
        return true;
    }


    public boolean deleteAE() throws DataException {
        // Withdraws the AE bound to the ERP number in head TBNo_. It returns true without any
        // change when the search fails, finds nothing, or finds a document whose Status_ is not 1,
        // so repeating the cancel also returns true.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");
            ServiceSign app = StockServices.TAppTranAE.search.callLocal(this, DataRow.of("ManageNo_", manageNo, "Status_", -2));
            if (app.isOk()) {
                if (app.dataOut().size() == 0) {
                    tx.commit();
                    return true;
                }
                if (app.dataOut().getInt("Status_") != 1) {
                    tx.commit();
                    return true;
                }

                // This uses the same two-step retirement as createAE: Status_ 0 through
                // updateStatus0, then -1 through updateStatus3. Only the row the search result is
                // positioned on is affected.
                String tbNo = app.dataOut().getString("TBNo_");
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("Status_", 0);
                headIn.setValue("SyncERPToVine", true);
                StockServices.TAppTranAE.updateStatus0.callLocal(this, headIn).isOkElseThrow();
                headIn.setValue("Status_", -1);
                StockServices.TAppTranAE.updateStatus3.callLocal(this, headIn).isOkElseThrow();
            }
            tx.commit();
            return true;
        }
    }

    public boolean createAH() throws DataException {

        // Builds a stock document through the same TAppTranAE service as createAE. Unlike
        // createAE, it searches by ManageNo_ with no Status_ filter and deletes a match outright
        // instead of retiring it. It also takes line quantities with the sign the ERP sends.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");

            Datetime tbDate = head.getDatetime("TBDate_");

            // A matching document is first set to Status_ 0, and the delete runs only if that call
            // succeeds. A failed status change skips the delete without raising, while a failed
            // delete aborts the sync.
            ServiceSign app = StockServices.TAppTranAE.search.callLocal(this, DataRow.of("ManageNo_", manageNo));
            if (app.isOk()) {
                if (app.dataOut().size() != 0) {
                    String tbNo = app.dataOut().getString("TBNo_");
                    app.dataIn().head().setValue("TBNo_", tbNo);
                    app.dataIn().head().setValue("Status_", 0);
                    app.dataIn().head().setValue("SyncERPToVine", true);
                    ServiceSign call = StockServices.TAppTranAE.updateStatus0.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0, "SyncERPToVine", true));
                    if (call.isOk()) {
                        StockServices.TAppTranAE.delete.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
                    }
                }
            }

            // The header is built exactly as in createAE: fixed department, CNY at rate 1, Type_
            // 1, CostCorpNo_ "T" and the normalised head warehouse.
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("TBDate_", tbDate);
            headIn.setValue("DeptCode_", "10050001");
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("ManageNo_", manageNo);
            headIn.setValue("Remark_", "");
            headIn.setValue("Status_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Final_", false);//不启用审核
            headIn.setValue("Tax_", 0);//税率
            headIn.setValue("PayType_", 0);   //付款方式
            headIn.setValue("OrdNo_", "");  //定金单号
            headIn.setValue("Type_", 1);
            headIn.setValue("WHCode_", head.getString("WHCode_").toUpperCase().trim());
            headIn.setValue("SyncERPToVine", true);
            headIn.setValue("CostCorpNo_", "T");

            DataSet dataOut = dataIn();
            for (dataOut.first(); dataOut.fetch(); ) {
                dataIn.append();

                BuildQuery tmp = new BuildQuery(this);
                tmp.byField("pi.CorpNo_", this.getCorpNo());
                tmp.byField("pi.Code_", dataOut.getString("PartCode_"));
                tmp.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.Unit_" + " from %s pi", "PartInfo");
                MysqlQuery ds = tmp.open();
                if (ds.eof()) {
                    throw new WorkingException("PartCode not find:" + dataOut.getString("PartCode_"));
                }
                dataIn.setValue("Desc_", ds.getString("Desc_"));
                dataIn.setValue("Spec_", ds.getString("Spec_"));
                dataIn.setValue("Unit_", ds.getString("Unit_"));
                dataIn.setValue("OriUP_", ds.getDouble("InUP_"));
                dataIn.setValue("CostUP_", ds.getDouble("CostUP_"));
                dataIn.setValue("SpareNum_", 0);//备用数量
                dataIn.setValue("CurStock_", GetStockDetail.getStockNum(this, dataOut.getString("PartCode_"), headIn.getString("WHCode_")));//现有库存
                dataIn.setValue("It_", dataOut.recNo());
                dataIn.setValue("PartCode_", dataOut.getString("PartCode_").toUpperCase().trim());
                // Num_ is taken as sent, and NewStock_ is CurStock_ plus Num_. With CurStock_ 50
                // and Num_ 8 the line shows 58. An ERP quantity of -8 gives 42 and an OriAmount_
                // that is negative as well.
                dataIn.setValue("Num_", dataOut.getDouble("Num_"));
                dataIn.setValue("NewStock_", dataIn.getDouble("CurStock_") + dataOut.getDouble("Num_"));//更新后库存
                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("OriAmount_", dataOut.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                dataIn.setValue("Remark_", "");//备注
                dataIn.setValue("CWCode_", dataOut.getString("WHCode_").toUpperCase().trim());
                dataIn.setValue("Final_", false);//是否审核
            }

            // On append failure, the exception text adds the service's own message after the
            // sync-failed prefix, unlike createAE.
            ServiceSign call = StockServices.TAppTranAE.append.callLocal(this, dataIn);
            if (!call.isOk()) {
                throw new WorkingException(Lang.as("同步失败:") + call.dataOut().message());
            }
            //获取单号
            String tbno = call.dataOut().head().getString("TBNo_");

            call.dataIn().head().setValue("TBNo_", tbno);
            call.dataIn().head().setValue("Status_", 1);
            call.dataIn().head().setValue("SyncERPToVine", true);
            // The new document is raised to Status_ 1 with an argument row built inline. The
            // number is then returned in VineTBNo_ and the transaction committed.
            ServiceSign callupdateStatus1 = StockServices.TAppTranAE.updateStatus1.callLocal(this, DataRow.of("TBNo_", tbno, "Status_", 1, "SyncERPToVine", true));
            callupdateStatus1.isOkElseThrow();
            this.dataOut().head().setValue("VineTBNo_", tbno);
            tx.commit();
            return true;
        }
    }

    //同步应付单进入，成功返回编号
    public boolean createEC() throws DataException {
        // Mirrors an ERP payable into a local AP document. A short Redis marker blocks repeats, an
        // existing AP is found by number or by Remark_, and the supplier and currency are mapped.
        // The document is then saved and set to TBStatusEnum.已生效.
        DataRow head = this.dataIn().head();
        DataSet dataOut = this.dataIn();
        String manageNo = head.getString("TBNo_");
        // The Redis key is the ERP number itself. Any non-empty value means a sync of the same
        // number started recently, and this call refuses with a message naming the number.
        if (!Utils.isEmpty(Redis.getValue(manageNo))) {
            throw new WorkingException(String.format(Lang.as("同步失败，单号 %s 同步还未结束，不允许重复进行"), manageNo));
        }
        // The marker is set with a lifetime argument of 10, outside the transaction, and is not
        // removed anywhere in this method. A second call for the same number within that period is
        // therefore refused whether the first succeeded or failed.
        Redis.setValue(manageNo, "true", 10L);
        // The two head fields are read crosswise. TBNo_ carries the ERP number (manageNo), and
        // ManageNo_ carries a local AP number when the ERP already knows one (tbNo).
        String tbNo = head.getString("ManageNo_");
        String corpCode = head.getString("Contact_");
        String salesCode = head.getString("SalesCode_");
        String ERPSupCode = head.getString("SupCode_");
        String supCode = "";
        String supName = "";
        String currency = "";
        // The bank name comes from getBankName. An account with no matching scmbank row falls back
        // to the cash label.
        String bankAccount = head.getString("BankAccount_");
        String bankName = getBankName(bankAccount);
        double amount = head.getDouble("Amount_");
        Datetime tbDate = head.getDatetime("TBDate_");
        DataRow headIn = new DataRow();
        // Example: a ManageNo_ such as "AP001" makes TAppTranAP.Search look for that number. An
        // empty or non-AP value makes it search by Remark_ equal to the ERP number instead.
        if (!"".equals(tbNo) && tbNo.startsWith("AP")) {
            headIn.setValue("TBNo_", tbNo);
        } else {
            headIn.setValue("Remark_", manageNo);
        }
        try (Transaction tx = new Transaction(this)) {
            ServiceSign app = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);
            // When a document is found, its number replaces tbNo even if the search was by
            // Remark_. If it is at TBStatusEnum.已生效, it is lowered to TBStatusEnum.未生效 first; any
            // other status is left as it is.
            if (app.isOk() && app.dataOut().size() != 0) {
                tbNo = app.dataOut().getString("TBNo_");

                headIn.clear();
                headIn.setValue("TBNo_", tbNo);
                if (app.dataOut().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
                    headIn.setValue("Status_", TBStatusEnum.未生效);
                    headIn.setValue("SyncERPToVine", true);
                    FinanceServices.TAppTranAP.update_status.callLocal(this, headIn).isOkElseThrow();
                }
            }

            // Maps the ERP supplier code among enabled suppliers. With no match, supCode, supName
            // and currency keep their initial values. The supplier entity lookup below raises
            // SupNotFindException whenever it finds no supplier for supCode.
            DataSet dataOut2 = ScmServices.TAppSupInfo.Download
                    .callLocal(this, DataRow.of("ERPSupCode", ERPSupCode, "Disable_", false)).dataOut();
            if (!dataOut2.eof()) {
                supCode = dataOut2.getString("Code_");
                supName = dataOut2.getString("ShortName_");
                currency = dataOut2.getString("Currency_");
            }

            // Examples: "RMB" and an empty currency both become "CNY". Any other code, such as
            // "USD", passes through and later gets its rate from currencyh.
            if ("".equals(currency) || "RMB".equals(currency)) {
                currency = "CNY";
            }

            DataSet data = new DataSet();
            DataRow headIn2 = data.head();
            // The AP prefix is checked again on the possibly replaced tbNo, so a document found by
            // Remark_ also puts its number into the save header. When nothing was found and no AP
            // number came in, TBNo_ is left unset.
            if (!"".equals(tbNo) && tbNo.startsWith("AP")) {
                headIn2.setValue("TBNo_", tbNo);
            }
            headIn2.setValue("ObjCode_", supCode);
            headIn2.setValue("ObjName_", supName);
            headIn2.setValue("BankName_", bankName);
            headIn2.setValue("TBDate_", tbDate);
            headIn2.setValue("DueDate_", tbDate);
            headIn2.setValue("OriAmount_", amount);
            headIn2.setValue("ManageNo_", manageNo);
            headIn2.setValue("SalesCode_", salesCode);
            headIn2.setValue("Subject_", head.getString("Subject_"));
            headIn2.setValue("Remark_", head.getString("Remark_"));
            headIn2.setValue("Offset_", true);
            headIn2.setValue("Final_", false);
            headIn2.setValue("SyncERPToVine", true);
            // An empty Contact_ makes CostCorpNo_ "T". createCE has no such fallback and passes
            // Contact_ as it is.
            if ("".equals(corpCode)) {
                corpCode = "T";
            }
            headIn2.setValue("CostCorpNo_", corpCode);
            headIn2.setValue("Currency_", currency);
            // getExRate returns 1 when currencyh holds no row for this corporation and code.
            headIn2.setValue("ExRate_", this.getExRate(currency));
            String supCode1 = supCode;
            // supCode is copied into supCode1 because a lambda may only capture an effectively
            // final variable, and supCode has been reassigned above.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode1)
                    .orElseThrow(() -> new SupNotFindException(supCode1));
            // The supplier's account number and bank come from the local supplier record, not from
            // the ERP request.
            headIn2.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            headIn2.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            // Each ERP line becomes one AP line, numbered by its record number in the request,
            // with Subject_ and Amount_ copied and SrcNo_ blank. The header OriAmount_ is the head
            // Amount_ as sent, not a sum of these lines.
            for (dataOut.first(); dataOut.fetch(); ) {
                data.append();
                data.setValue("It_", dataOut.recNo());
                data.setValue("Subject_", dataOut.getString("Subject_"));
                data.setValue("Amount_", dataOut.getDouble("Amount_"));
                data.setValue("SrcNo_", "");
                data.post();
            }
            // A failed save raises a generic message. On success, the number from the save result
            // is set to TBStatusEnum.已生效 and returned in VineTBNo_, and only then is the
            // transaction committed.
            ServiceSign call = FinanceServices.TAppTranAP.save.callLocal(this, data);
            if (call.isOk()) {
                String tbno = call.dataOut().head().getString("TBNo_");
                FinanceServices.TAppTranAP.update_status.callLocal(this, DataRow.of("TBNo_", tbno, "Status_",
                        TBStatusEnum.已生效, "SyncERPToVine", true)).isOkElseThrow();
                this.dataOut().head().setValue("VineTBNo_", tbno);
                tx.commit();
                return true;
            } else {
                throw new WorkingException(Lang.as("同步失败！"));
            }
        }
    }

    //同步应收单，成功返回true
    public boolean createCE() throws DataException {
        // Receivable counterpart of createEC, working on TAppTranAR with the "AR" prefix and with
        // customer mapping instead of supplier mapping. The differences are noted where they
        // occur.
        DataRow head = this.dataIn().head();
        DataSet dataOut = this.dataIn();
        String manageNo = head.getString("TBNo_");
        // The Redis key is the bare ERP number, shared with createEC. A payable and a receivable
        // carrying the same ERP number therefore block each other within the marker's lifetime.
        if (!Utils.isEmpty(Redis.getValue(manageNo))) {
            throw new WorkingException(String.format(Lang.as("同步失败，单号 %s 同步还未结束，不允许重复进行"), manageNo));
        }
        Redis.setValue(manageNo, "true", 10L);
        String tbNo = head.getString("ManageNo_");
        String corpCode = head.getString("Contact_");
        String salesCode = head.getString("SalesCode_");
        String ERPCusCode = head.getString("CusCode_");
        String cusCode = "";
        String cusName = "";
        String currency = "";
        String bankAccount = head.getString("BankAccount_");
        String bankName = getBankName(bankAccount);
        double amount = head.getDouble("Amount_");
        Datetime tbDate = head.getDatetime("TBDate_");

        DataRow headIn = new DataRow();
        if (!"".equals(tbNo) && tbNo.startsWith("AR")) {
            headIn.setValue("TBNo_", tbNo);
        } else {
            headIn.setValue("Remark_", manageNo);
        }
        try (Transaction tx = new Transaction(this)) {
            ServiceSign app = FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            if (app.isOk() && app.dataOut().size() != 0) {
                tbNo = app.dataOut().getString("TBNo_");
                headIn.clear();
                headIn.setValue("TBNo_", tbNo);
                // The existing AR is compared with the raw integer 1 rather than with the enum. It
                // is lowered to TBStatusEnum.未生效 only in that case.
                if (app.dataOut().getInt("Status_") == 1) {
                    headIn.setValue("Status_", TBStatusEnum.未生效);
                    headIn.setValue("SyncERPToVine", true);
                    FinanceServices.TAppTranAR.update_status.callLocal(this, headIn).isOkElseThrow();
                }
            }

            // Maps the ERP customer code among enabled customers. Without a match, cusCode and
            // cusName keep their initial values. Unlike createEC, no entity lookup follows that
            // would stop the save.
            DataSet app2 = CrmServices.TAppCusInfo.Download
                    .callLocal(this, DataRow.of("ERPCusCode", ERPCusCode, "Disable_", false)).dataOut();
            if (!app2.eof()) {
                cusCode = app2.getString("Code_");
                cusName = app2.getString("ShortName_");
                currency = app2.getString("Currency_");
            }

            // Same currency rule as createEC: an empty value or "RMB" becomes "CNY" before the
            // rate lookup.
            if ("".equals(currency)  || "RMB".equals(currency)) {
                currency = "CNY";
            }

            DataSet data = new DataSet();
            DataRow headIn2 = data.head();
            if (!"".equals(tbNo) && tbNo.startsWith("AR")) {
                headIn2.setValue("TBNo_", tbNo);
            }
            headIn2.setValue("TBDate_", tbDate);
            headIn2.setValue("DueDate_", tbDate);
            headIn2.setValue("BankName_", bankName);
            headIn2.setValue("ObjCode_", cusCode);
            headIn2.setValue("ObjName_", cusName);
            headIn2.setValue("OriAmount_", amount);
            headIn2.setValue("Remark_", head.getString("Remark_"));
            headIn2.setValue("Subject_", head.getString("Subject_"));
            headIn2.setValue("ManageNo_", manageNo);
            // An empty SalesCode_ falls back to the current user, whereas createEC passes
            // SalesCode_ through unchanged.
            if (!"".equals(salesCode)) {
                headIn2.setValue("SalesCode_", salesCode);
            } else {
                headIn2.setValue("SalesCode_", this.getUserCode());
            }
            headIn2.setValue("Offset_", true);
            // OffsetStatus_ is set in addition to Offset_, and Final_ is not set, both unlike the
            // AP header. CostCorpNo_ is Contact_ with no "T" default.
            headIn2.setValue("OffsetStatus_", true);
            headIn2.setValue("SyncERPToVine", true);
            headIn2.setValue("CostCorpNo_", corpCode);
            headIn2.setValue("Currency_", currency);
            headIn2.setValue("ExRate_", this.getExRate(currency));
            for (dataOut.first(); dataOut.fetch(); ) {
                data.append();
                data.setValue("It_", dataOut.recNo());
                data.setValue("Subject_", dataOut.getString("Subject_"));
                data.setValue("Amount_", dataOut.getDouble("Amount_"));
                data.setValue("SrcNo_", "");
                data.post();
            }
            // Save and status raise follow createEC: a failed save raises a generic message, and a
            // failed raise to TBStatusEnum.已生效 raises before commit.
            ServiceSign call = FinanceServices.TAppTranAR.save.callLocal(this, data);
            if (call.isOk()) {
                String tbno = call.dataOut().head().getString("TBNo_");
                FinanceServices.TAppTranAR.update_status.callLocal(this, DataRow.of("TBNo_", tbno, "Status_",
                        TBStatusEnum.已生效, "SyncERPToVine", true)).isOkElseThrow();
                this.dataOut().head().setValue("VineTBNo_", tbno);
                tx.commit();
                return true;
            } else {
                throw new WorkingException(Lang.as("同步失败！"));
            }
        }
    }

    private String getBankName(String bankAccount) {
        // Resolves a bank account to a name by matching scmbank.Remark_ within the current
        // corporation. The row the query opens on supplies Name_, and no match yields the
        // localised cash label.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s where CorpNo_='%s' and Remark_='%s'", "scmbank", this.getCorpNo(),
                sqlText(bankAccount));
        ds.open();
        if (ds.eof()) {
            return Lang.as("现金");
        } else {
            return ds.getString("Name_");
        }
    }

    /**
     * Reads NewRate_ from currencyh for the corporation and code, and treats a missing row as rate
     * 1. createAB and createDA read their rate through CurrencyHeadEntity instead.
     */
    private double getExRate(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select NewRate_ from %s", "currencyh");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), sqlText(code));
        ds.open();
        if (ds.eof()) {
            return 1;
        } else {
            return ds.getDouble("NewRate_");
        }
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal. Backslashes are doubled first,
     * then each quote becomes two, so a\b'c becomes a\\b''c. Null is returned unchanged.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //作废应付单,成功返回true
    public boolean deleteEC() throws DataException {
        // Voids the local AP whose Remark_ equals the ERP number among documents carrying the sync
        // flag. A failed search or no match raises before anything changes.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");
            ServiceSign app = FinanceServices.TAppTranAP.Search.callLocal(this,
                    DataRow.of("Remark_", manageNo, "SyncERPToVine", true));
            if (!app.isOk()) {
                throw new WorkingException(Lang.as("同步失败！"));
            }
            if (app.dataOut().size() == 0) {
                throw new WorkingException(Lang.as("撤销失败，系统中未找到此单号！"));
            } else {
                String tbNo = app.dataOut().getString("TBNo_");
                // The status is lowered to TBStatusEnum.未生效 and then set to TBStatusEnum.已作废 in
                // two calls, each raising on failure. Only the row the search result is positioned
                // on is voided.
                FinanceServices.TAppTranAP.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.未生效, "SyncERPToVine", true)).isOkElseThrow();
                FinanceServices.TAppTranAP.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已作废, "SyncERPToVine", true)).isOkElseThrow();
            }
            tx.commit();
            return true;
        }
    }

    //作废应收单,成功返回true
    public boolean deleteCE() throws DataException {
        // Receivable counterpart of deleteEC on TAppTranAR, with the same search by Remark_ and
        // the same two-step status change.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");
            ServiceSign app = FinanceServices.TAppTranAR.Search.callLocal(this,
                    DataRow.of("Remark_", manageNo, "SyncERPToVine", true));
            if (!app.isOk()) {
                throw new WorkingException(Lang.as("同步失败！"));
            }
            if (app.dataOut().size() == 0) {
                throw new WorkingException(Lang.as("撤销失败，系统中未找到此单号！"));
            } else {
                String tbNo = app.dataOut().getString("TBNo_");
                FinanceServices.TAppTranAR.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.未生效, "SyncERPToVine", true)).isOkElseThrow();
                FinanceServices.TAppTranAR.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已作废, "SyncERPToVine", true)).isOkElseThrow();
            }
            tx.commit();
            return true;
        }
    }

    //同步单据状态
    public boolean updatetb() throws ServiceExecuteException, DataValidateException {
        // TBNo_ and CorpNo_ are read from the current row of the request, not its head, while the
        // update methods read Status_ from the head. An empty CorpNo_ stops with a validation
        // error before any dispatch.
        String tbNo = this.dataIn().getString("TBNo_");
        String corpNo = this.dataIn().getString("CorpNo_");
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), Utils.isEmpty(corpNo));
        // The first two characters pick the target. For example, "AR…" routes to updateAR and
        // "BG…" to updateABBG, and any type not listed in the switch, such as RA, goes to
        // updateRARB.
        String tb = Utils.copy(tbNo, 1, 2);
        switch (TBType.of(tb)) {
            case BC:
                return updateBC(corpNo);
            case AG:
                return updateAG(corpNo);
            case AR:
                return updateAR(corpNo);
            case AP:
                return updateAP(corpNo);
            case AB:
            case BG:
                return updateABBG(corpNo);
            case AD:
                return updateAD(corpNo);
            default:
                return updateRARB(corpNo);
        }
    }

    /**
     * Builds a lock request for TAppTranBC.updateLock. The head Status_ becomes true only when the
     * incoming head Status_ is 1, so 0 or 2 give false. CorpNo_ is the checked corporation, and
     * each fetched input row contributes its TBNo_. A failed call raises.
     */
    private boolean updateBC(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
        }
        TradeServices.TAppTranBC.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Same request shape as updateBC, sent to TAppTranAG.updateLock.
     */
    private boolean updateAG(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
            data.post();
        }
        TradeServices.TAppTranAG.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Same request shape, sent to TAppTranFY.updateLock for every prefix the switch does not route
     * elsewhere.
     */
    private boolean updateRARB(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
            data.post();
        }
        FinanceServices.TAppTranFY.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Same request shape, sent to TAppTranAR.updateLock.
     */
    private boolean updateAR(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
            data.post();
        }
        FinanceServices.TAppTranAR.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Same request shape, sent to TAppTranAP.updateLock.
     */
    private boolean updateAP(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
            data.post();
        }
        FinanceServices.TAppTranAP.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Numbers of both AB and BG type go to TAppTranAB.updateLock with the same request shape.
     */
    private boolean updateABBG(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
            data.post();
        }
        StockServices.TAppTranAB.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Same request shape, sent to TAppTranAD.updateLock.
     */
    private boolean updateAD(String corpNo) throws ServiceExecuteException {
        DataSet data = new DataSet();
        data.head().setValue("Status_", this.dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);
        data.head().setValue("CorpNo_", corpNo);
        while (this.dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", this.dataIn().getString("TBNo_"));
            data.post();
        }
        StockServices.TAppTranAD.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    //应收挂账单导入
    public boolean createCA() throws DataException {
        // Imports an ERP receivable charge as a local RA document through TAppTranFY. The header
        // starts at TBStatusEnum.未生效 with a cash bank, CNY at rate 1 and the account from
        // ACC_4100_1000; the lines are appended and the document is raised to TBStatusEnum.已生效. No
        // existing copy is looked up, so each call appends a new RA.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");
            String ERPCusCode = head.getString("CusCode_");
            Datetime tbDate = head.getDatetime("TBDate_");
            String name = head.getString("Name_");

            double amount = head.getDouble("OriAmount_");
            String cusCode = "";
            // The mapped local customer code is stored in DeptCode_. An unmatched ERP code leaves
            // it at its initial value.
            DataSet app2 = CrmServices.TAppCusInfo.Download
                    .callLocal(this, DataRow.of("ERPCusCode", ERPCusCode, "Disable_", false)).dataOut();
            if (!app2.eof()) {
                cusCode = app2.getString("Code_");
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("TBDate_", tbDate);
            headIn.setValue("DueDate_", tbDate);
            headIn.setValue("BankName_", Lang.as("现金"));
            headIn.setValue("DeptCode_", cusCode);
            headIn.setValue("TB_", TBType.RA.name());
            headIn.setValue("Final_", false);

            headIn.setValue("Status_", TBStatusEnum.未生效);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("OriAmount_", amount);
            // The ERP head Name_ becomes the header Remark_, and the ERP TBNo_ becomes ManageNo_.
            // deleteCA finds the document again through a SearchText_ built from that ERP number.
            headIn.setValue("Remark_", name);
            headIn.setValue("ManageNo_", manageNo);
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
            headIn.setValue("SalesCode_", this.getUserCode());
            headIn.setValue("SyncERPToVine", true);

            DataSet dataOut = this.dataIn();
            while (dataOut.fetch()) {
                dataIn.append();
                dataIn.setValue("It_", dataOut.getInt("It_"));
                // It_ is copied from the ERP line rather than numbered here. Subject_ keeps only
                // the start of the line's Remark_, up to 50 characters, so an 80-character remark
                // loses its last 30.
                dataIn.setValue("Subject_", Utils.copy(dataOut.getString("Remark_"), 1, 50));
                dataIn.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
                dataIn.setValue("Final_", false);//不启用审核
                dataIn.setValue("Remark_", "");
                dataIn.post();
            }
            ServiceSign callSvr_append = FinanceServices.TAppTranFY.append.callLocal(this, dataIn);
            if (!callSvr_append.isOk()) {
                throw new WorkingException(Lang.as("同步失败！"));
            }
            //获取单号
            String tbno = callSvr_append.dataOut().head().getString("TBNo_");

            // The appended number is raised to TBStatusEnum.已生效. A failure raises, so the commit
            // and VineTBNo_ are never reached.
            FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of("TBNo_", tbno, "Status_",
                    TBStatusEnum.已生效, "SyncERPToVine", true)).isOkElseThrow();

            this.dataOut().head().setValue("VineTBNo_", tbno);
            tx.commit();
            return true;
        }
    }

    public boolean deleteCA() throws DataException {
        // Removes the RA created by createCA. search_FY uses the ERP number as SearchText_,
        // restricted to type RA and the sync flag, and a failed call or no hit raises.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");
            ServiceSign app = FinanceServices.TAppTranFY.search_FY.callLocal(this,
                    DataRow.of("SearchText_", manageNo, "TB_", TBType.RA.name(), "SyncERPToVine", true));
            if (!app.isOk()) {
                throw new WorkingException(Lang.as("同步失败！"));
            }
            if (app.dataOut().size() == 0) {
                throw new WorkingException(Lang.as("撤销失败，系统中未找到此单号！"));
            }
            String tbNo = app.dataOut().getString("TBNo_");
            // The match is lowered to TBStatusEnum.未生效 before deletion, and the delete runs only
            // if that change succeeded, both inside one transaction.
            FinanceServices.TAppTranFY.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.未生效, "SyncERPToVine", true)).isOkElseThrow();
            FinanceServices.TAppTranFY.delete.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
            tx.commit();
            return true;
        }
    }

    //查询单据
    public boolean search() {
        // Counts local headers per ManageNo_ for the ERP number in head TBNo_. The result is one
        // dataOut row with ManageNo_ and Count_, or no row when nothing matches.
        DataRow head = this.dataIn().head();
        String manageno = head.getString("TBNo_");
        // The two-letter prefix of the ERP number picks the header table unless IsDiTeng_ is true,
        // which forces TranC2H. For example, "BC…" counts TranB1H rows, "CA…" counts APDeptH rows,
        // and an unlisted prefix counts TranC2H.
        String tb = Utils.copy(manageno, 1, 2);

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("ManageNo_", manageno);
        // The date range applies only when the request head contains TBDate_From. TBDate_To is
        // then read as well, and the two bound TBDate_.
        if (head.exists("TBDate_From")) {
            f.byBetween("TBDate_", this.dataIn().head().getFastDate("TBDate_From"),
                    this.dataIn().head().getFastDate("TBDate_To"));
        }

        if (head.getBoolean("IsDiTeng_")) {
            // 查询Vine单据
            f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranC2H");
        } else if (tb.equals(TBType.OD.name())) {
            f.add("select ManageNo_,Count(*) as Count_ from %s ", "OrdH");
        } else if (tb.equals(TBType.BC.name())) {
            f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranB1H");
        } else if (tb.equals(TBType.AG.name())) {
            f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranB2H");
        } else if (tb.equals(TBType.CE.name())) {
            f.add("select ManageNo_,Count(*) as Count_ from %s h", "ARCashH");
        } else if ("CA".equals(tb)) {
            f.add("select ManageNo_,Count(*) as Count_ from %s h", "APDeptH");
        } else {
            f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranC2H");
        }
        // Grouping is passed as the order text. Because ManageNo_ is matched exactly, at most one
        // group comes back; three header rows for the number yield Count_ 3.
        f.setOrderText("group by ManageNo_");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("ManageNo_", ds.getString("ManageNo_"));
            this.dataOut().setValue("Count_", ds.getInt("Count_"));
        }
        return true;
    }

    // 创建 AB 单据并生效
    public boolean createAB() throws BeansException, DataValidateException {
        // Creates an AB document from the ERP request and raises it to Status_ 1. If TranA2H
        // already holds an AB with this ManageNo_ and Status_ above -1, that number is returned
        // and nothing new is made.
        DataRow headIn = this.dataIn().head();
        DataSet dataSet, dataIn = this.dataIn();
        // 获取 ERP 传入进来的单号
        String manageNo = headIn.getString("TBNo_");

        // 先尝试查找是否已有相同的单据，如果有则直接返回流程码
        MysqlQuery dsAB = new MysqlQuery(this);
        dsAB.add("select TBNo_ from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TB_='AB' and ManageNo_='%s' and Status_>-1",
                getCorpNo(), sqlText(manageNo));
        dsAB.open();
        if (!dsAB.eof()) {
            this.dataOut().head().setValue("VineTBNo_", dsAB.getString("TBNo_"));
            return true;
        }

        String erpSupCode = headIn.getString("SupCode_");
        // The ERP supplier code must match a supplier's ERPCode_. Otherwise the method ends
        // through fail() with the code appended, before any write.
        EntityOne<SupInfoEntity> entityOne = EntityOne.open(this, SupInfoEntity.class,
                query -> {
                    query.eq("ERPCode_", erpSupCode);
                });
        if (entityOne.isEmpty()) {
            return fail(Lang.as("厂商代码未同步") + erpSupCode);
        }
        SupInfoEntity supInfo = entityOne.get();
        String supCode = entityOne.get().getCode_();
        dataSet = new DataSet();
        dataSet.head().setValue("TBDate_", headIn.getFastDate("TBDate_"));
        dataSet.head().setValue("SupCode_", supCode);
        dataSet.head().setValue("RecCode_", supCode);
        dataSet.head().setValue("ManageNo_", manageNo);
        dataSet.head().setValue("Remark_", headIn.getString("Remark_"));
        dataSet.head().setValue("WHCode_", DefaultCWCode.getString(this));
        // When the FrmCurrencyRate menu is ordered, the supplier's currency is used; otherwise the
        // CurrencyRate bean's default. The rate is the CurrencyHeadEntity NewRate_ for that code,
        // or 1 when no entity exists.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            dataSet.head().setValue("Currency_", supInfo.getCurrency_());
        } else {
            dataSet.head().setValue("Currency_", SpringBean.get(CurrencyRate.class).getDefaultCurrency(this));
        }
        dataSet.head().setValue("ExRate_",
                EntityQuery.findOne(this, CurrencyHeadEntity.class, dataSet.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1D));
        // Each request row copies the listed fields. CWCode_ comes from the line's WHCode_, and
        // SupBCIt_ is the line's SupBCNo_ read as an integer.
        while (dataIn.fetch()) {
            dataSet.append();
            dataSet.setValue("It_", dataIn.getString("It_"));
            dataSet.copyRecord(dataIn.current(), "PartCode_", "Desc_", "Spec_", "Unit_",
                    "Num_", "SpareNum_", "OriUP_", "Discount_", "Remark_");
            dataSet.setValue("CWCode_", dataIn.getString("WHCode_")); // 未必对
            dataSet.setValue("SupBCIt_", dataIn.getInt("SupBCNo_"));
            // A zero Discount_ becomes 1, so the GoodUP_ division never divides by zero. OriUP_ 9
            // with Discount_ 0.9 gives GoodUP_ 10, and OriUP_ 10 with 0.3 gives 33.3333 after the
            // 0.#### format.
            if (dataSet.getDouble("Discount_") == 0D) {
                dataSet.setValue("Discount_", 1);
            }
            dataSet.setValue("GoodUP_", Utils.formatFloat("0.####", dataSet.getDouble("OriUP_") / dataSet.getDouble("Discount_")));
            // OriAmount_ leaves out spare units: OriUP_ 10, Num_ 12 and SpareNum_ 2 give 10 × 10 =
            // 100.
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * (dataSet.getDouble("Num_") - dataSet.getDouble("SpareNum_")));
            // The part must exist, because the lookup is unwrapped with get() and has no fallback.
            PartinfoEntity part = EntityQuery.findOne(this, PartinfoEntity.class, dataIn.getString("PartCode_")).get();
            dataSet.setValue("Unit1_", part.getBoxUnit_());
            // A BoxNum_ of 0 becomes Rate1_ 1. With Num_ 24, BoxNum_ 12 and OriUP_ 5, Num1_ is 2,
            // BoxOriUP_ 60 and BoxOriAmount_ 120. That equals OriUP_ × Num_, so unlike OriAmount_
            // it includes spares.
            dataSet.setValue("Rate1_", part.getBoxNum_() == 0D ? 1D : part.getBoxNum_());
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            dataSet.setValue("BoxOriUP_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Rate1_"));
            dataSet.setValue("BoxOriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Rate1_") * dataSet.getDouble("Num1_"));
        }
        // Only the append and the status change sit inside the Transaction. A fail() return from
        // either leaves before commit. This update_status call carries no SyncERPToVine flag,
        // unlike the finance and order paths.
        try (Transaction tx = new Transaction(this)) {
            ServiceSign svr = StockServices.TAppTranAB.append.callLocal(this, dataSet);
            if (svr.isFail()) {
                return fail(svr.message());
            }
            String abNo = svr.dataOut().head().getString("TBNo_");
            // 更新状态为已生效
            ServiceSign svr2 = StockServices.TAppTranAB.update_status.callLocal(this, DataRow.of("TBNo_", abNo, "Status_", 1));
            if (svr2.isFail()) {
                return fail(svr2.message());
            }
            this.dataOut().head().setValue("VineTBNo_", abNo);
            tx.commit();
            return true;
        }
    }

    // 创建采购订单
    public boolean createDA() throws BeansException, DataValidateException {
        // Follows createAB step for step against PurH and TAppTranDA. An existing DA with the same
        // ManageNo_ and Status_ above -1 is returned as it is. No Transaction wraps this method,
        // so the append and the status change are two separate service calls.
        DataRow headIn = this.dataIn().head();
        DataSet dataSet, dataIn = this.dataIn();
        // 获取 ERP 传入进来的单号
        String manageNo = headIn.getString("TBNo_");

        // 先尝试查找是否已有相同的DA，如果有则直接返回流程码
        MysqlQuery dsDA = new MysqlQuery(this);
        dsDA.add("select TBNo_ from %s", "PurH");
        dsDA.add("where CorpNo_='%s' and TB_='DA' and ManageNo_='%s' and Status_>-1",
                getCorpNo(), sqlText(manageNo));
        dsDA.open();
        if (!dsDA.eof()) {
            this.dataOut().head().setValue("VineTBNo_", dsDA.getString("TBNo_"));
            return true;
        }

        String erpSupCode = headIn.getString("SupCode_");
        EntityOne<SupInfoEntity> entityOne = EntityOne.open(this, SupInfoEntity.class,
                query -> {
                    query.eq("ERPCode_", erpSupCode);
                });
        if (entityOne.isEmpty()) {
            return fail(Lang.as("厂商代码未同步") + erpSupCode);
        }
        SupInfoEntity supInfo = entityOne.get();
        String supCode = entityOne.get().getCode_();
        dataSet = new DataSet();
        dataSet.head().setValue("TBDate_", headIn.getFastDate("TBDate_"));
        dataSet.head().setValue("SupCode_", supCode);
        dataSet.head().setValue("RecCode_", supCode);
        dataSet.head().setValue("ManageNo_", manageNo);
        dataSet.head().setValue("WHCode_", DefaultCWCode.getString(this));
        // Beyond the createAB fields, the header adds PayType_ 1, Tax_ 0, ReceiveDate_ from the
        // request, SalesCode_ as the current user and MakeToDA_ false.
        dataSet.head().setValue("PayType_", 1);
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            dataSet.head().setValue("Currency_", supInfo.getCurrency_());
        } else {
            dataSet.head().setValue("Currency_", SpringBean.get(CurrencyRate.class).getDefaultCurrency(this));
        }
        dataSet.head().setValue("ExRate_",
                EntityQuery.findOne(this, CurrencyHeadEntity.class, dataSet.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1D));
        dataSet.head().setValue("Tax_", 0);
        dataSet.head().setValue("ReceiveDate_", headIn.getFastDate("ReceiveDate_"));
        dataSet.head().setValue("SalesCode_", getUserCode());
        dataSet.head().setValue("Remark_", headIn.getString("Remark_"));
        dataSet.head().setValue("MakeToDA_", false);
        while (dataIn.fetch()) {
            dataSet.append();
            dataSet.setValue("It_", dataIn.getString("It_"));
            // Lines also copy ODManageNo_, and Approval_ is set true on each. Pricing and box
            // arithmetic follow createAB, including replacing a zero Discount_ with 1 and a zero
            // BoxNum_ with Rate1_ 1.
            dataSet.copyRecord(dataIn.current(), "PartCode_", "Desc_", "Spec_", "Unit_",
                    "Num_", "SpareNum_", "OriUP_", "Discount_", "Remark_", "ODManageNo_");
            dataSet.setValue("CWCode_", dataIn.getString("WHCode_")); // 未必对
            if (dataSet.getDouble("Discount_") == 0D) {
                dataSet.setValue("Discount_", 1);
            }
            dataSet.setValue("GoodUP_", Utils.formatFloat("0.####", dataSet.getDouble("OriUP_") / dataSet.getDouble("Discount_")));
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * (dataSet.getDouble("Num_") - dataSet.getDouble("SpareNum_")));
            PartinfoEntity part = EntityQuery.findOne(this, PartinfoEntity.class, dataIn.getString("PartCode_")).get();
            dataSet.setValue("Unit1_", part.getBoxUnit_());
            dataSet.setValue("Rate1_", part.getBoxNum_() == 0D ? 1D : part.getBoxNum_());
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            dataSet.setValue("Approval_", true);
            dataSet.setValue("BoxOriUP_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Rate1_"));
            dataSet.setValue("BoxOriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Rate1_") * dataSet.getDouble("Num1_"));
        }
        ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(this, dataSet);
        if (svr.isFail()) {
            return fail(svr.message());
        }
        String daNo = svr.dataOut().head().getString("TBNo_");
        // 更新状态为已生效
        ServiceSign svr2 = TradeServices.TAppTranDA.update_status.callLocal(this, DataRow.of("TBNo_", daNo, "Status_", 1));
        // A failed raise ends through fail() with the service message. VineTBNo_ is written only
        // when both the append and the raise succeed.
        if (svr2.isFail()) {
            return fail(svr2.message());
        }
        this.dataOut().head().setValue("VineTBNo_", daNo);
        return true;
    }

    // 创建销售订单
    public boolean createOD() throws DataException {
        // Creates a sales order in OrdH with TB_ OD and raises it to Status_ 1. An existing OD
        // with this ManageNo_ and Status_ above -1 is returned first, before any write, so leaving
        // the transaction there commits nothing.
        try (Transaction tx = new Transaction(this)) {

                DataRow headIn = this.dataIn().head();
                DataSet dataIn = this.dataIn();
                // 获取 ERP 传入进来的单号
                String manageNo = headIn.getString("TBNo_");
                String erpCusCode = headIn.getString("CusCode_");
                String erpRecCode = headIn.getString("ERPRecCode_");
                String whCode = DefaultCWCode.getString(this);
                // 先尝试查找是否已有相同的订单，如果有则直接返回流程码
                MysqlQuery dsOD = new MysqlQuery(this);
                dsOD.add("select TBNo_ from %s", "OrdH");
                dsOD.add("where CorpNo_='%s' and TB_='OD' and ManageNo_='%s' and Status_>-1",
                        getCorpNo(), sqlText(manageNo));
                dsOD.open();
                if (!dsOD.eof()) {
                    this.dataOut().head().setValue("VineTBNo_", dsOD.getString("TBNo_"));
                    return true;
                }
                // Both ERP codes must map through ERPCode_: CusCode_ to the paying customer and
                // ERPRecCode_ to the receiving one. Either miss ends through fail() naming the
                // code. Salesperson, freight way and currency come from the paying customer only.
                EntityOne<CusInfoEntity> entityOne = EntityOne.open(this, CusInfoEntity.class,
                        query -> {
                            query.eq("ERPCode_", erpCusCode);
                        });
                if (entityOne.isEmpty()) {
                    return fail(Lang.as("付款客户代码未同步") + erpCusCode);
                }
                EntityOne<CusInfoEntity> entityRec = EntityOne.open(this, CusInfoEntity.class,
                        query -> {
                            query.eq("ERPCode_", erpRecCode);
                        });
                if (entityRec.isEmpty()) {
                    return fail(Lang.as("收货客户代码未同步") + erpRecCode);
                }
                CusInfoEntity cusInfo = entityOne.get();
                String cusCode = cusInfo.getCode_();
                String salesCode = cusInfo.getSalesCode_();
                String freightWay = cusInfo.getFreightWay_();
                String currency = cusInfo.getCurrency_();
                String deptCode = "";
                // 获取部门信息
                ServiceSign opt = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                        DataRow.of("TB_", TBType.OD.name(), "TBName_", Lang.as("销售订单")));
                // The department comes from the DeptDefault option for type OD. A failed lookup
                // leaves DeptCode_ empty and creation continues.
                if (opt.isOk()) {
                    deptCode = opt.dataOut().head().getString("DeptCode_");
                }

                DataSet data = new DataSet();
                // The header gets a new GUID as ID_ and starts at Status_ 0. It is raised to 1
                // only after the append succeeds. The header warehouse is the company default
                // rather than any warehouse from the request.
                data.head().setValue("ID_", Utils.newGuid());
                data.head().setValue("TB_", TBType.OD.name());
                data.head().setValue("WHCode_", whCode);
                data.head().setValue("CusCode_", cusCode); // 付款客户代码
                data.head().setValue("RecCode_", entityRec.get().getCode_()); // 收货客户代码
                data.head().setValue("FreightWay_", freightWay); // 运送方式
                data.head().setValue("SalesCode_", salesCode); // 消售人员代码
                data.head().setValue("ManageNo_", manageNo); // 流程编号
                data.head().setValue("PayType_", 1); // 付款方式
                data.head().setValue("Tax_", 0); // 税率
                data.head().setValue("Status_", 0); // 单据状态必须为未生效
                data.head().setValue("TBDate_", headIn.getFastDate("TBDate_")); // 单据日期
                data.head().setValue("OutDate_", headIn.getFastDate("OutDate_")); // 出货日期
                data.head().setValue("DeptCode_", deptCode); // 部门代码
                data.head().setValue("Currency_", currency);
                // The rate here comes from getExRate on currencyh, not from CurrencyHeadEntity as
                // in createAB and createDA.
                data.head().setValue("ExRate_", getExRate(currency));
                data.head().setValue("Final_", false); // 是否审核
                data.head().setValue("MakeToMK_", false); // 转生产单否
                data.head().setValue("InVine_", false); // 是否同步到erp
                data.head().setValue("SyncERPToVine", true); // 由 ERP 同步而来

                GetPartInfo part = new GetPartInfo(this);
                // first() positions the request before the fetch loop, so the lines are read
                // starting from the first request row.
                dataIn.first();
                while (dataIn.fetch()) {
                    data.append();
                    data.setValue("It_", dataIn.getString("It_"));
                    data.copyRecord(dataIn.current(), "PartCode_", "Desc_", "Spec_", "Unit_",
                            "Num_", "SpareNum_", "OriUP_", "Discount_", "Remark_", "OutDate_");
                    data.setValue("CWCode_", dataIn.getString("WHCode_"));
                    if (data.getDouble("Discount_") == 0D) {
                        data.setValue("Discount_", 1);
                    }
                    data.setValue("GoodUP_", Utils.formatFloat("0.####", data.getDouble("OriUP_") / data.getDouble("Discount_")));
                    // Pricing matches createAB: OriUP_ 20 with a zero Discount_ gives Discount_ 1
                    // and GoodUP_ 20, and Num_ 5 with SpareNum_ 1 gives OriAmount_ 80. The
                    // progress counters all start at zero.
                    data.setValue("OriAmount_", data.getDouble("OriUP_") * (data.getDouble("Num_") - data.getDouble("SpareNum_")));
                    data.setValue("OutNum_", 0); // 已出货数量
                    data.setValue("SpareOut_", 0); // 备用品已出数量
                    data.setValue("RetNum_", 0); // 已退货数量
                    data.setValue("CostUP_", 0); // 成本单价
                    data.setValue("MakeNum_", 0); // 已制作生产单数量
                    data.setValue("InNum_", 0); // 已入库数量
                    data.setValue("Finish_", 0); // 已完成数量
                    data.setValue("MKFinish_", 0); // 生产单客户
                    data.setValue("ToMK_", 0); // 订单转制造单数量
                    data.setValue("UPControl_", 0); // 单价控制
                    data.setValue("CusPurNo_", dataIn.getString("CusPurNo_"));
                    data.setValue("CusPurIt_", 0);
                    // Current stock is read for the line's own WHCode_, which is also the line
                    // CWCode_.
                    data.setValue("CurStock_", GetStockDetail.getStockNum(this, dataIn.getString("PartCode_"),
                            dataIn.getString("WHCode_")));
                    // Part data comes from GetPartInfo.lookup. Rate1_ is BoxNum_ as stored, with
                    // no zero-to-one replacement and no box amounts. Each line gets a fresh
                    // UpdateKey_ GUID.
                    PartinfoEntity item = part.lookup(dataIn.getString("PartCode_"));
                    data.setValue("Unit1_", item.getBoxUnit_());
                    data.setValue("Rate1_", item.getBoxNum_());
                    data.setValue("UpdateKey_", Utils.newGuid());
                }
            
                // 提交到存储服务
                DataSet dataOut = TradeServices.TAppTranOD.append.callLocal(this, data).elseThrow();
                // elseThrow raises on a failed call. A returned state other than 1 also raises,
                // with the returned message appended.
                if (dataOut.state() != 1) {
                    throw new WorkingException(Lang.as("同步失败！") + dataOut.message());
                }
                // The number is raised to Status_ 1 with the sync flag. A failure raises before
                // VineTBNo_ is set or the commit runs.
                String tbNo = dataOut.head().getString("TBNo_");

                // 更新状态为已生效
                TradeServices.TAppTranOD
                        .update_status.callLocal(this,
                                DataRow.of("TBNo_", tbNo, "Status_", 1, "SyncERPToVine", true))
                        .isOkElseThrow();
                this.dataOut().head().setValue("VineTBNo_", tbNo);
                tx.commit();
        }
        return true;
    }

    // 取消订单(删除)
    public boolean cancelOD() throws DataException {
        // Cancels the OD whose ManageNo_ equals the ERP number, whatever its status. A miss
        // raises. Only the header the query opens on is used; it is lowered to Status_ 0 and its
        // rows are then deleted directly through deleteOD inside the same transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            String manageNo = head.getString("TBNo_");

            MysqlQuery dsOD = new MysqlQuery(this);
            dsOD.add("select * from %s", "OrdH");
            dsOD.add("where CorpNo_='%s' and TB_='OD' and ManageNo_='%s'", getCorpNo(), sqlText(manageNo));
            dsOD.open();
            if (dsOD.eof()) {
                throw new WorkingException(Lang.as("同步失败！"));
            }
            String tbNo = dsOD.getString("TBNo_");

            // 更新状态为未生效
            TradeServices.TAppTranOD
                    .update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", 0, "SyncERPToVine", true))
                    .isOkElseThrow();
            deleteOD(tbNo);
            tx.commit();
        }
        return true;
    }

    // 删除订单
    private void deleteOD(String tbNo) {
        // Deletes the OrdB lines first and then the OrdH header, both selected by corporation and
        // number. A missing header is skipped without error. In cancelOD this runs inside the
        // caller's Transaction.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "OrdB");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlText(tbNo));
        dsB.open();
        // 删除明细
        while (dsB.fetch()) {
            dsB.delete();
        }

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "OrdH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlText(tbNo));
        dsH.open();

        // 删除表头
        if (!dsH.eof()) {
            // Only the header row the query opens on is deleted.
            dsH.delete();
        }
    }

    // 接口：生产指令
    public boolean createMK() throws DataException {
        // Creates a production order stored in OrdH with TB_ MK, appended and raised through the
        // same TAppTranOD service as sales orders. An existing MK with this ManageNo_ and Status_
        // above -1 is returned instead.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            // 获取 ERP 传入进来的单号
            String manageNo = headIn.getString("TBNo_");
            String whCode = DefaultCWCode.getString(this);
            // 先尝试查找是否已有相同的订单，如果有则直接返回流程码
            MysqlQuery dsOD = new MysqlQuery(this);
            dsOD.add("select TBNo_ from %s", "OrdH");
            dsOD.add("where CorpNo_='%s' and TB_='%s' and ManageNo_='%s' and Status_>-1",
                    getCorpNo(), TBType.MK.name(), sqlText(manageNo));
            dsOD.open();
            if (!dsOD.eof()) {
                this.dataOut().head().setValue("VineTBNo_", dsOD.getString("TBNo_"));
                return true;
            }
            String cusCode;
            String erpCusCode = headIn.getString("CusCode_");
            
            // 填充客户代码，收货客户等于付款客户，不需要再传一遍。
            if (!Utils.isEmpty(erpCusCode)) {
                // A given CusCode_ must map through ERPCode_, otherwise fail() names it. Without
                // one, the default production customer comes from CusMKDefault, and a failure
                // there raises DataValidateException. The same code then serves as both paying and
                // receiving customer.
                EntityOne<CusInfoEntity> entityOne = EntityOne.open(this, CusInfoEntity.class,
                        query -> {
                            query.eq("ERPCode_", erpCusCode);
                        });
                if (entityOne.isEmpty()) {
                    return fail(Lang.as("客户代码未同步") + erpCusCode);
                }
                CusInfoEntity cusInfo = entityOne.get();
                cusCode = cusInfo.getCode_();
            } else {
                ServiceSign svr1 = CrmServices.TAppCusInfo.CusMKDefault.callLocal(this, DataRow.of("CusName_", Lang.as("生产客户")));
                if (svr1.isFail())
                    throw new DataValidateException("同步失败，未找到默认生产客户");
                cusCode = svr1.dataOut().head().getString("CusCode_");
            }

            String deptCode = "";
            // The department comes from the DeptDefault option for type MK. A failed lookup leaves
            // DeptCode_ empty.
            ServiceSign opt = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产订单")));
            if (opt.isOk()) {
                deptCode = opt.dataOut().head().getString("DeptCode_");
            }

            DataSet dataSet = new DataSet();
            // 表头
            DataRow head = dataSet.head();
            // The header uses the current user, CNY at rate 1 and Status_ 0. Both OutDate_ and
            // MakeDate_ take the request's MakeDate_.
            head.setValue("SalesCode_", getUserCode());
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.MK.name());
            head.setValue("WHCode_", whCode); // 入库仓库
            head.setValue("CusCode_", cusCode); // 付款客户
            head.setValue("RecCode_", cusCode); // 收货客户
            head.setValue("ManageNo_", manageNo);
            head.setValue("PayType_", 1); // 付款方式
            head.setValue("Tax_", 0); // 税率
            head.setValue("Status_", 0);
            head.setValue("TBDate_", headIn.getFastDate("TBDate_")); // 单据日期
            head.setValue("OutDate_", headIn.getFastDate("MakeDate_")); // 出货日期
            head.setValue("MakeDate_", headIn.getFastDate("MakeDate_"));
            head.setValue("DeptCode_", deptCode); // 部门代码
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("Final_", false); // 是否审核
            head.setValue("MakeToMK_", false); // 转生产单否

            GetPartInfo part = new GetPartInfo(this);
            // 明细
            dataIn.first();
            while (dataIn.fetch()) {
                dataSet.append();
                dataSet.setValue("It_", dataIn.getString("It_"));
                // Lines copy MakeNum_ as the quantity to produce, while Num_, SpareNum_ and every
                // price stay zero and ToMK_ is 1. Each line's OutDate_ is the header MakeDate_,
                // and CusPurNo_ is blank.
                dataSet.copyRecord(dataIn.current(), "PartCode_", "Desc_", "Spec_", "Unit_",
                        "MakeNum_", "Remark_");
                dataSet.setValue("CWCode_", dataIn.getString("WHCode_"));
                dataSet.setValue("OutDate_", headIn.getFastDate("MakeDate_"));
                dataSet.setValue("Discount_", 1);
                dataSet.setValue("GoodUP_", 0);
                dataSet.setValue("OriUP_", 0);
                dataSet.setValue("OriAmount_", 0);
                dataSet.setValue("OutNum_", 0); // 已出货数量
                dataSet.setValue("SpareOut_", 0); // 备用品已出数量
                dataSet.setValue("RetNum_", 0); // 已退货数量
                dataSet.setValue("CostUP_", 0); // 成本单价
                dataSet.setValue("Num_", 0);
                dataSet.setValue("SpareNum_", 0);
                dataSet.setValue("InNum_", 0); // 已入库数量
                dataSet.setValue("Finish_", 0); // 已完成数量
                dataSet.setValue("MKFinish_", 0); // 生产单客户
                dataSet.setValue("ToMK_", 1); // 订单转制造单数量
                dataSet.setValue("UPControl_", 0); // 单价控制
                dataSet.setValue("CusPurNo_", "");
                dataSet.setValue("CusPurIt_", 0);
                dataSet.setValue("CurStock_", GetStockDetail.getStockNum(this, dataIn.getString("PartCode_"),
                        dataIn.getString("WHCode_")));
                PartinfoEntity item = part.lookup(dataIn.getString("PartCode_"));
                dataSet.setValue("Unit1_", item.getBoxUnit_());
                dataSet.setValue("Rate1_", item.getBoxNum_());
                dataSet.setValue("UpdateKey_", Utils.newGuid());
            }
            // 提交到存储服务
            DataSet dataOut = TradeServices.TAppTranOD.append.callLocal(this, dataSet).elseThrow();
            // The append result is checked as in createOD: a failed call or a state other than 1
            // raises. The number is then raised to Status_ 1 and returned in VineTBNo_.
            if (dataOut.state() != 1) {
                throw new WorkingException(Lang.as("同步失败！") + dataOut.message());
            }
            String tbNo = dataOut.head().getString("TBNo_");
            // 更新状态为已生效
            TradeServices.TAppTranOD.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", 1, "SyncERPToVine", true)).isOkElseThrow();

            this.dataOut().head().setValue("VineTBNo_", tbNo);
            tx.commit();
        }
        return true;
    }

    // 接口：取消生产订单(删除)
    public boolean cancelMK() throws DataException {
        DataRow head = this.dataIn().head();
        String manageNo = head.getString("TBNo_");

        // Finds the MK header for the ERP number before the Transaction opens; a miss raises. The
        // header is then lowered to Status_ 0, and its lines and header are deleted in the same
        // way as deleteOD, all inside one transaction.
        MysqlQuery dataMK = new MysqlQuery(this);
        dataMK.add("select * from %s", "OrdH");
        dataMK.add("where CorpNo_='%s' and TB_='%s' and ManageNo_='%s'",
                getCorpNo(), TBType.MK.name(), sqlText(manageNo));
        dataMK.open();
        if (dataMK.eof()) {
            throw new WorkingException(Lang.as("同步失败！"));
        }
        String tbNo = dataMK.getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            // 更新状态为未生效
            TradeServices.TAppTranOD.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", 0, "SyncERPToVine", true)).isOkElseThrow();

            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "OrdB");
            dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlText(tbNo));
            dsB.open();

            // 删除明细
            while (dsB.fetch()) {
                dsB.delete();
            }

            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "OrdH");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlText(tbNo));
            dsH.open();

            // 删除表头
            if (!dsH.eof()) {
                dsH.delete();
            }
            tx.commit();
        }
        return true;
    }

    public static void main(String[] args) {
        // Builds a sample request with a head and one line, and prints its JSON. It calls no
        // service and touches no database.
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("TBNo_", "SZ20250220001");
        headIn.setValue("CusCode_", "SZF1");
        headIn.setValue("TBDate_", "2025-02-20");
        headIn.setValue("OutDate_", "2025-02-28");
        dataIn.append();
        dataIn.setValue("PartCode_", "240163000040");
        dataIn.setValue("Desc_", "组装-P1");
        dataIn.setValue("Spec_", "5000");
        dataIn.setValue("Unit_", "PCS");
        dataIn.setValue("MakeNum_", 10);
        dataIn.setValue("SpareNum_", 0);
        dataIn.setValue("OriUP_", 3398);
        dataIn.setValue("Discount_", 1);
        dataIn.setValue("Remark_", "ERP");
        dataIn.setValue("OutDate_", 1);
        dataIn.setValue("WHCode_", "仓库");
        dataIn.setValue("CusPurNo_", "erp001");
        System.out.println(dataIn.json());

    }
}
