/*
 * Finds each distinct order number that still has an unfinished (Finish_=0) MakeListB row for the
 * company and calls reset on it. A single ResetMakeList is reused for all of them, with its order
 * number switched before each reset.
 */
package com.sytenix.stock.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TAppTaskSubscribeDetail extends CustomService {

    public boolean resetTakeNum() {
        ResetMakeList uml = new ResetMakeList(this);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct OrdNo_ from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and Finish_=0", this.getCorpNo());
        ds.open();
        while (ds.fetch()) {
            uml.setOrdNo(ds.getString("OrdNo_"));
            uml.reset();
        }
        return true;
    }

}
