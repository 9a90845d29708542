/*
 * Runs the local service TAppPartStock.GetDfPartCWList for the given form and collects the CWCode_
 * value of every output row into a list, in row order. A failed call raises WorkingException
 * carrying the service message.
 */
package com.sytenix.stock.forms;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.other.exception.WorkingException;

public class TFrmPartWH {

    public static List<String> getItems(AbstractForm owner) throws WorkingException {
        LocalService svr = new LocalService(owner, "TAppPartStock.GetDfPartCWList");
        if (!svr.exec())
            throw new WorkingException(svr.message());
        List<String> stocks = new ArrayList<>();
        while (!svr.dataOut().eof()) {
            stocks.add(svr.dataOut().getString("CWCode_"));
            svr.dataOut().next();
        }
        return stocks;
    }
}
