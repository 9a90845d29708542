/*
 * Turns a scanned QR code into a redirect. It downloads the code's record from the QR API and
 * parses its JSON payload to get company, document number and target page. Codes bound to a
 * company other than the user's, or to one absent from the company list, produce a message page.
 * Otherwise it redirects to the target page with tbNo, and also code when the target is
 * FrmScanStepInfo.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Description("订单专用解析")
@Scope("prototype")
@Webform(module = "my", name = "订单专用解析", group = MenuGroupEnum.日常操作)
@Permission
@Component
public class FrmSpecialDecoder extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmSpecialDecoder.class);

    @Autowired
    private OurInfoList ourList;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        String code = this.getRequest().getParameter("code");
        // The request's code parameter is sent as code_ to the QR download API.
        DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
        // A failed download puts its message on the page and also logs it.
        if (dataQR.isFail(jspPage::setMessage)) {
            log.error(dataQR.message());
            return jspPage;
        }

        // data_ holds a JSON object whose corp_no_, tb_no_ and tran_url_ entries drive the checks
        // and the redirect.
        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        String corpNo = data.getString("corp_no_");
        String tbNo = data.getString("tb_no_");
        String tranUrl = data.getString("tran_url_");
        if (!corpNo.equals(getCorpNo())) {
            jspPage.setMessage(Lang.as("单据绑定的公司与当前用户公司不一致"));
            return jspPage;
        }

        Optional<OurInfoEntity> optional;
        // Even a code matching the user's company is rejected when that company is not in the
        // company list.
        optional = ourList.get(corpNo);
        if (optional.isEmpty()) {
            jspPage.setMessage(Lang.as("无效的二维码信息，二维码帐套不存在"));
            return jspPage;
        }

        UrlRecord.Builder builder = UrlRecord
                .builder(tranUrl)
                .put("tbNo", tbNo);
        // put adds code to the builder itself, so the URL built next carries both tbNo and code
        // for this target; every other target gets tbNo only.
        if ("FrmScanStepInfo".equals(tranUrl))
            builder.put("code", code).build().getUrl();
        String url = builder.build().getUrl();
        return new RedirectPage(this, url);
    }

    @Override
    public String _call(String body) throws Exception {
        return super.callDefault(body);
    }
}
