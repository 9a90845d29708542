package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

/**
 * Looks up products of the corp by code, each product read once.
 */
public class GetPartInfo {
    /**
     * Entries are keyed by product code.
     */
    private final BatchCache<PartinfoEntity> parts;

    public GetPartInfo(IHandle handle) {
        this.parts = EntityQuery.findBatch(handle, PartinfoEntity.class);
    }

    /** Reads the product of that code ahead of its lookup. */
    public void prepare(String partCode) {
        // The result is dropped. The call exists only to have the product read before lookup needs
        // it.
        parts.get(partCode);
    }

    /** The product of that code; throws when the corp has none. */
    public PartinfoEntity lookup(String partCode) throws PartNotFindException {
        // An empty result turns into PartNotFindException carrying the code asked for.
        return parts.get(partCode).orElseThrow(() -> new PartNotFindException(partCode));
    }
}
