package site.diteng.common.pdm.forms;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The user's choice of the optional columns of a grid (table t_grid_config): the columns left out
 * are hidden. The optional columns of each grid are kept for its settings page (CustomGridPage).
 */
public class GridColumnsManager {
    private final IHandle handle;
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /** The cache key of the optional columns of the grid. */
    public static String columnsKey(String templateId) {
        // CustomGridPage reads the same key, so both must build it only through this method.
        return "grid.columns." + templateId;
    }

    /** The optional columns the user hid, comma separated; null when the user chose none. */
    public static String hiddenFields(IHandle handle, String templateId) {
        // Null, not an empty string, means the user has no saved row for this template.
        return JdbcTools.queryValue(handle, "select Hidden_ from t_grid_config where CorpNo_=? and UserCode_=? and Template_=?",
                handle.getCorpNo(), handle.getUserCode(), templateId).map(Object::toString).orElse(null);
    }

    /**
     * Applies the user's choice of the items (the optional columns) of the grid templateId and keeps
     * the items for the settings page; hasData: the grid shows records. Without items every column of
     * the grid is optional.
     */
    public void loadFromMongo(String templateId, List<AbstractField> items, boolean hasData) {
        if (items == null)
            items = grid.getFields();
        try (Jedis jedis = JedisFactory.getJedis()) {
            String key = columnsKey(templateId);
            // The old list is deleted first so columns no longer in the grid are dropped; rpush
            // keeps the grid's order.
            jedis.del(key);
            for (AbstractField item : items)
                jedis.rpush(key, item.getField() + "=" + item.getName());
            // After RedisRecord.TIMEOUT × 24 the list expires, and the settings page shows no
            // columns until the grid is opened again.
            jedis.expire(key, RedisRecord.TIMEOUT * 24);
        }
        String hidden = hiddenFields(handle, templateId);
        if (hidden == null)
            return;
        List<String> fields = List.of(hidden.split(","));
        // Hidden fields are matched by field, the part before "=". Columns are only hidden here,
        // never shown again.
        for (AbstractField item : items)
            if (fields.contains(item.getField()))
                item.setHidden(true);
    }
}
