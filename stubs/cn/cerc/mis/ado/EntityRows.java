// Stand-in for the host framework's entity storage: the rows of an entity's table read by a
// query, each as an entity, and the writing back of inserted, changed and removed entities.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

class EntityRows<T extends CustomEntity> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;
    private final List<T> entities = new ArrayList<>();
    private final Map<CustomEntity, DataRow> rows = new IdentityHashMap<>();

    EntityRows(IHandle handle, Class<T> clazz, SqlText sql) {
        this.handle = handle;
        this.helper = EntityHelper.get(clazz);
        this.query = new MysqlQuery(handle);
        query.sql().addParams(sql.text(), sql.params());
        query.setMaximum(sql.maximum());
        query.open();
        for (DataRow row : query) {
            T entity = helper.toEntity(row);
            entity.bind(this);
            entities.add(entity);
            rows.put(entity, row);
        }
    }

    EntityHelper<T> helper() {
        return helper;
    }

    MysqlQuery query() {
        return query;
    }

    /** A new entity that its post() inserts among these. */
    T newEntity() {
        T entity = helper.newEntity();
        entity.bind(this);
        return entity;
    }

    List<T> entities() {
        return entities;
    }

    @SuppressWarnings("unchecked")
    void postEntity(CustomEntity entity) {
        if (rows.containsKey(entity))
            update((T) entity);
        else
            insert((T) entity);
    }

    /**
     * Inserts the entity: CorpNo_ (corp_no_) from the handle when empty; AppUser_/UpdateUser_,
     * AppDate_/UpdateDate_ (created_user_/updated_user_, created_time_/updated_time_, also named
     * create_user_/update_user_, create_time_/update_time_) and
     * UpdateKey_ filled when the entity has them and they are null.
     */
    T insert(T entity) {
        fill(entity, "CorpNo_", handle.getCorpNo());
        fill(entity, "corp_no_", handle.getCorpNo());
        fill(entity, "created_user_", handle.getUserCode());
        fill(entity, "updated_user_", handle.getUserCode());
        fill(entity, "created_time_", new Datetime());
        fill(entity, "updated_time_", new Datetime());
        fill(entity, "create_user_", handle.getUserCode());
        fill(entity, "update_user_", handle.getUserCode());
        fill(entity, "create_time_", new Datetime());
        fill(entity, "update_time_", new Datetime());
        fill(entity, "AppUser_", handle.getUserCode());
        fill(entity, "UpdateUser_", handle.getUserCode());
        fill(entity, "AppDate_", new Datetime());
        fill(entity, "UpdateDate_", new Datetime());
        fill(entity, "UpdateKey_", Utils.newGuid());
        query.append();
        helper.values(entity).forEach((column, value) -> {
            if (value != null)
                query.setValue(column, value);
        });
        query.post();
        String id = helper.idColumn();
        if (id != null && query.current().getValue(id) != null)
            helper.setValue(entity, id, query.current().getValue(id));
        entity.bind(this);
        entities.add(entity);
        rows.put(entity, query.current());
        return entity;
    }

    private void fill(T entity, String column, Object value) {
        if (helper.hasColumn(column)) {
            Object old = helper.getValue(entity, column);
            if (old == null || "".equals(old))
                helper.setValue(entity, column, value);
        }
    }

    /** Writes the entity's changed values to its row. */
    void update(T entity) {
        moveTo(entity);
        query.edit();
        helper.values(entity).forEach(query::setValue);
        query.post();
    }

    void delete(T entity) {
        moveTo(entity);
        query.delete();
        rows.remove(entity);
        entities.remove(entity);
        entity.bind(null);
    }

    private void moveTo(T entity) {
        DataRow row = rows.get(entity);
        int index = query.records().indexOf(row);
        if (index < 0)
            throw new IllegalStateException("the entity's row is no longer held");
        query.setRecNo(index + 1);
    }
}
