/*
 * Prints one document as an A4 PDF for the TMake module. The document number from "tbNo" goes to
 * SvrTranBI.getDetailData1. The result is then rendered by the report writer, or on failure the
 * service message is written as a PDF.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Webform(module = "TMake", name = "杂项领料单打印报表", group = MenuGroupEnum.管理报表)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmBIReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * 杂项领料单打印 BI01 A4
     */
    public void TranBIReport_BI01_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "SvrTranBI.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBIReport_BI01_A4 export = new TranBIReport_BI01_A4(getResponse());
            // A non-empty reportRptHead replaces the CorpName_ head value before rendering; a null
            // or empty value keeps the service's value.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            // The failure branch still answers with a PDF, so the caller always receives a
            // document.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
