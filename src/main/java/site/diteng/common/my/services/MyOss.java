package site.diteng.common.my.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.HtmlWriter;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The files attached to the corp's documents (table t_annex_file, the file's bytes with it).
 */
public class MyOss {
    private final IHandle handle;

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    /**
     * The files of the document, oldest first: UID_, Name_, Size_, AppUser_, AppDate_; withLink adds
     * Link_, the HTML of the file's name and size as the pages show it.
     */
    public DataSet getFileLinkList(String tbNo, boolean withLink) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_,TBNo_,Name_,Size_,AppUser_,AppDate_ from %s", "t_annex_file");
        // The corp is part of the filter, so another corp's files under the same number never
        // appear.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.add("order by UID_");
        query.openReadonly();
        DataSet result = new DataSet().appendDataSet(query);
        if (withLink) {
            // The list is rewound before the loop and again after it, so the caller always gets
            // the data at its first record.
            result.first();
            while (result.fetch())
                result.setValue("Link_", String.format("<span class=\"annex\">%s (%.1f KB)</span>",
                        HtmlWriter.escape(result.getString("Name_")), result.getDouble("Size_") / 1024));
        }
        result.first();
        return result;
    }

    /** Keeps the file as attached to the document. */
    public void upload(String tbNo, String name, byte[] content) {
        // Size_ stores content.length, so the list can show a file's size without reading
        // Content_.
        JdbcTools.execute(handle, "insert into t_annex_file (CorpNo_,TBNo_,Name_,Size_,Content_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,?,?)", handle.getCorpNo(), tbNo, name, content.length, content,
                handle.getUserCode(), new Datetime());
    }

    /** Removes the file (by its UID_) of the corp; false when there is none. */
    public boolean delete(String uid) {
        // The corp is in the condition, so a UID of another corp's file deletes nothing and
        // returns false.
        return JdbcTools.execute(handle, "delete from t_annex_file where CorpNo_=? and UID_=?", handle.getCorpNo(),
                uid) > 0;
    }
}
