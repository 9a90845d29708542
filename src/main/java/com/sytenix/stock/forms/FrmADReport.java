/*
 * Serves two PDF printouts of the same document, whose number comes from the "tbNo" request
 * parameter. Both export methods call the local service TAppTranAD.GetReportData1 with that number
 * as TBNo_. On success they pass the returned data set to a layout-specific report writer; on
 * failure they write the service's message as a PDF instead.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.stock.report.TranADReport_AD03_L2;
import com.sytenix.stock.report.TranADReport_AD04_L2;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Webform(module = "TStock", name = "完工入库单打印报表", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ad")
@Component
@Scope("prototype")
public class FrmADReport extends CustomForm {

    /**
     * Returns no page of its own; output is produced by the export methods below.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * 完工入库单打印 AD04_L2
     *
     * @return IPage
     */
    public IPage exportPdf_AD04_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranAD.GetReportData1");
        // The two export methods differ only in the report class chosen in this branch, since the
        // data they fetch is identical.
        if (svr.exec("TBNo_", tbNo)) {
            TranADReport_AD04_L2 export = new TranADReport_AD04_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            // On failure the service message is still delivered as a PDF in the response, so the
            // caller receives a document either way.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // Null is returned because the PDF has already been written to the response.
        return null;

    }

    /**
     * 完工入库单打印 AD03_L2
     *
     * @return IPage
     */
    public IPage exportPdf_AD03_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranAD.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranADReport_AD03_L2 export = new TranADReport_AD03_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;

    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
