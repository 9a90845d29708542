/*
 * Lists goods whose current stock is negative. execute asks the part-stock download service for
 * stock in a range below zero. The rows are shown as compact blocks on phones or as a grid
 * elsewhere. Any message the service puts in the result head is displayed, and a help note is
 * added to the toolbar.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Webform(id = 1278, module = "TStock", name = "异常库存检查", group = MenuGroupEnum.管理报表)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class TFrmStockError extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        DataRow headIn = new DataRow();
        headIn.setValue("ObjType_", "1003");
        // The range -999999 to -0.00001 keeps only balances below zero: a stock of -2 falls
        // inside, while 0 or any positive amount falls outside.
        headIn.setValue("Stock_From", -999999);
        headIn.setValue("Stock_To", -0.00001);
        // On failure the service message is shown and the page returns without a list or toolbar.
        var svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (getClient().isPhone()) {
            var chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            chunk.strict(false);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

            // The first block shows the row number and the name and spec for Code_ with its title
            // hidden; the second puts unit and stock side by side.
            var block = new VuiBlock2101(chunk);
            block.slot0(chunkStyle.getIt());
            block.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").hideTitle());

            var block1 = new VuiBlock2201(chunk);
            block1.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
            block1.slot1(chunkStyle.getNumber(Lang.as("当前库存"), "Stock_"));
            // Unit and stock share the line at a 1:2 width ratio, giving the stock figure the
            // wider part.
            block1.ratio(1, 2);
        } else {
            // Other clients get a grid with the same four values: row number, name and spec, unit
            // and current stock.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            new StringField(grid, Lang.as("单位"), "Unit_", 3);
            new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
        }
        // The head message is shown in addition to the rows, whichever layout was used.
        if (dataOut.head().exists("message")) {
            jspPage.setMessage(dataOut.head().getString("message"));
        }

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于查询当前异常库存信息!"));
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
