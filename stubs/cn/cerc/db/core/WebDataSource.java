// Stand-in for the host framework's web data source: a bean that names the columns a page of its
// rows shows.
package cn.cerc.db.core;

import java.util.List;

public interface WebDataSource {

    List<FieldMeta> getColumns(IHandle handle);
}
