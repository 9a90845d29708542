package site.diteng.custom.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Serial-number tracing of packed goods: a product's serial numbers (partserialnumber) and which
 * of them were scanned into which stock-up order and box (t_serial_scan).
 */
@Component
public class TApp171005Barcode implements IService {

    /** The product (PartCode_) of a serial number (Barcode_). */
    public DataSet searchSerialNumber(IHandle handle, DataRow headIn) {
        String barcode = headIn.getString("Barcode_");
        String partCode = partCodeOf(handle, barcode);
        // Returned without setOk, unlike the found case.
        if (Utils.isEmpty(partCode))
            return new DataSet().setMessage(String.format(Lang.as("条码 %s 不是有效的商品序列号！"), barcode));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("PartCode_", partCode);
        return dataOut.setOk();
    }

    /** Succeeds while the serial number (Barcode_) has not been scanned into any order yet. */
    public DataSet inspectBarcode(IHandle handle, DataRow headIn) {
        String barcode = headIn.getString("Barcode_");
        // A scan under any order in the corp blocks the serial number; the reply names the order
        // it was scanned into.
        String tbNo = JdbcTools.queryString(handle, "select TBNo_ from t_serial_scan where CorpNo_=? and SerialNumber_=?",
                handle.getCorpNo(), barcode);
        if (!Utils.isEmpty(tbNo))
            return new DataSet().setMessage(String.format(Lang.as("条码 %s 已扫描于备货单 %s，不允许重复扫描！"), barcode, tbNo));
        return new DataSet().setOk();
    }

    /** Records the scan of a serial number (Barcode_) into the order (TBNo_), its line (It_) and box (BoxNo_). */
    public DataSet saveBarcode(IHandle handle, DataRow headIn) {
        String barcode = headIn.getString("Barcode_");
        // The product is looked up from the serial number rather than taken from the caller.
        String partCode = partCodeOf(handle, barcode);
        // One row per scan, stamped with the handle's user and the current time.
        JdbcTools.execute(handle, "insert into t_serial_scan (CorpNo_,SerialNumber_,PartCode_,TBNo_,It_,BoxNo_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,?,?,?)", handle.getCorpNo(), barcode, partCode, headIn.getString("TBNo_"),
                headIn.getInt("It_"), headIn.getString("BoxNo_"), handle.getUserCode(), new Datetime());
        return new DataSet().setOk();
    }

    /** The product of the serial number; empty when it is none. */
    private static String partCodeOf(IHandle handle, String barcode) {
        return JdbcTools.queryString(handle,
                "select PartCode_ from partserialnumber where CorpNo_=? and SerialNumber_=?", handle.getCorpNo(), barcode);
    }

    /** Removes the scans of the order (TBNo_): of one serial number (Barcode_) when given, else all. */
    public DataSet deleteBarcode(IHandle handle, DataRow headIn) {
        // Without Barcode_, every scan of the order is removed.
        if (headIn.hasValue("Barcode_"))
            JdbcTools.execute(handle, "delete from t_serial_scan where CorpNo_=? and TBNo_=? and SerialNumber_=?",
                    handle.getCorpNo(), headIn.getString("TBNo_"), headIn.getString("Barcode_"));
        else
            JdbcTools.execute(handle, "delete from t_serial_scan where CorpNo_=? and TBNo_=?", handle.getCorpNo(),
                    headIn.getString("TBNo_"));
        return new DataSet().setOk();
    }

    /** The serial numbers of a product (PartCode_) scanned into the order (SBNo_); the head holds its Desc_ and Spec_. */
    public DataSet getSerialNumberList(IHandle handle, DataRow headIn) {
        MysqlQuery part = new MysqlQuery(handle);
        part.sql().addParams("select Desc_,Spec_ from PartInfo where CorpNo_=? and Code_=?",
                List.of(handle.getCorpNo(), headIn.getString("PartCode_")));
        part.openReadonly();
        MysqlQuery query = new MysqlQuery(handle);
        // The order number arrives as SBNo_ and is matched against t_serial_scan's TBNo_. The list
        // is sorted by box and then by serial number.
        query.sql().addParams("select SerialNumber_,BoxNo_ from t_serial_scan where CorpNo_=? and TBNo_=? and PartCode_=?"
                + " order by BoxNo_,SerialNumber_", List.of(handle.getCorpNo(), headIn.getString("SBNo_"),
                        headIn.getString("PartCode_")));
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        // An unknown product still returns its scans, only with an empty head.
        if (!part.eof())
            dataOut.head().copyValues(part.current());
        return dataOut.setOk();
    }
}
