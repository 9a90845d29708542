package site.diteng.common.my.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.WebDataSource;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Which columns of a web data source (a WebDataSource bean, the project) the corp shows: rows of
 * t_websource_config (column_name_, display_). A project the corp has not set shows every column.
 */
@Component
public class SvrWebSourceConfig {

    /** The columns of the project (column_name_: the column's name) and whether each shows (display_). */
    public DataSet download(IHandle handle, String project) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select column_name_,display_ from t_websource_config where CorpNo_=? and project_=?"
                + " order by UID_", List.of(handle.getCorpNo(), project));
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        // The corp has stored no rows for the project, so every column of the source is listed as
        // shown.
        if (dataOut.eof()) {
            // The project is the bean's name.
            WebDataSource source = SpringBean.get(project, WebDataSource.class);
            if (source == null)
                return dataOut.setError().setMessage(String.format(Lang.as("Web数据源 %s 不存在"), project));
            for (FieldMeta column : source.getColumns(handle)) {
                dataOut.append();
                dataOut.setValue("column_name_", column.name());
                dataOut.setValue("display_", true);
            }
        }
        // Reached both with the stored rows and with the defaults.
        return dataOut.setOk();
    }
}
