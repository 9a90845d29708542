/*
 * Produces PDF printouts of one or more documents for the web client. Each method reads the
 * document number from the request and calls a back-end service with it as TBNo_. Most methods
 * share the service getDetailData1 and differ only in which report writer renders the result,
 * while the summary, product and merged prints call other services. On success the service's data
 * set goes to the writer; otherwise ExportPdf writes the service message into the same response,
 * so every path ends with a PDF. Some methods let the "reportRptHead" parameter override the
 * CorpName_ header field before rendering, and the last method also reorders and renumbers rows
 * first.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.TranSTD_BA24_A4_01_Report;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TStock", name = "领料单打印报表", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
public class FrmBAReport extends CustomForm {

    /**
     * Returns no page; the printouts come from the export methods instead.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * 领料单汇总打印 144001
     */
    public void exportCollectPdf_144001() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("reportRptHead");
        // Unlike the single-document prints further down, this one asks the service for summed
        // detail data to feed a collect layout.
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_144001 export = new TranBACollectReport_144001(getResponse());
            // A null or empty header parameter leaves the service's CorpName_ untouched. Any other
            // text replaces it in the data set the writer receives, so reportRptHead=Branch A
            // prints "Branch A" as the company name.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            // Failure still yields a PDF, with the service message written into the response in
            // place of the report.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());

        }
    }

    /**
     * 领料单打印 BA05_L2
     */
    public void exportCollectPdf_BA05_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        // This is the same service most other layouts here use; only the writer class in the
        // success branch changes between them.
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport_BA05_L2 export = new TranBAReport_BA05_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA07_L2
     */
    public void exportCollectPdf_BA07_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA07_L2 export = new TranBACollectReport_BA07_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA12_L2
     */
    public void exportCollectPdf_BA12_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA12_L2 export = new TranBACollectReport_BA12_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA08_L2
     */
    public void exportCollectPdf_BA08_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA08_L2 export = new TranBACollectReport_BA08_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA06_L2
     */
    public void exportCollectPdf_BA06_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA06_L2 export = new TranBACollectReport_BA06_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA09_L2
     */
    public void exportCollectPdf_BA09_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA09_L2 export = new TranBACollectReport_BA09_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA10_L2
     */
    public void exportCollectPdf_BA10_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        // Reads product data rather than the getDetailData1 result used by the neighbouring
        // layouts.
        LocalService svr = new LocalService(this, "TAppTranBA.getProductData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA10_L2 export = new TranBACollectReport_BA10_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA11_L2
     */
    public void exportCollectPdf_BA11_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA11_L2 export = new TranBACollectReport_BA11_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * BA01 报表合并打印 A4
     */
    public void exportMergeBA01_A4() throws DocumentException, IOException {
        // The value of the plural "tbNos" parameter is forwarded as-is under the TBNo_ key to
        // getMergePrintData, which supplies the data for the merged print.
        String tbNo = getRequest().getParameter("tbNos");
        String reportHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getMergePrintData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAMergetReport_BA01_A4 export = new TranBAMergetReport_BA01_A4(getResponse());
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单缺料打印 A4
     */
    public void exportNoStockBA_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        // Renders the shortage layout from the ordinary detail data, with the same optional header
        // override as the summary print.
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport_NoStock export = new TranBAReport_NoStock(getResponse());
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 BA13_L2
     */
    public void exportCollectPdf_BA13_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA13_L2 export = new TranBACollectReport_BA13_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 领料单打印 (标准) A4
     */
    public void exportPdf_STD_BA24_A4_01() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");

        // Uses the typed service handle with a DataRow argument instead of LocalService, so
        // success is tested through isFail rather than through a boolean returned by exec.
        ServiceSign svr = ManufactureServices.TAppTranBA.getDetailData1.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranSTD_BA24_A4_01_Report export = new TranSTD_BA24_A4_01_Report(getResponse());
            // The sort and renumbering below change this data set in place before it reaches the
            // writer.
            DataSet dataOut = svr.dataOut();
            // 按料号排序后重新编排序号
            dataOut.setSort("PartCode_");
            // Rewinds to the first row after sorting so the fetch loop walks the rows in part-code
            // order.
            dataOut.first();
            while (dataOut.fetch()) {
                // It_ takes each row's record number in the sorted set. For example, rows with
                // PartCode_ B then A are sorted to A, B and numbered by recNo in that order, so A
                // gets the lower number.
                dataOut.setValue("It_", dataOut.recNo());
                // Builds a combined order reference; for example, OrdNo_ "X01" and OrdIt_ "3" give
                // "X01-3".
                dataOut.setValue("OrdNoIt_", dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_"));
            }
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Passes the function id straight to callDefault, adding no handling of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
