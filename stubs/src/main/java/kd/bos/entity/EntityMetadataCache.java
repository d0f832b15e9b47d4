// Stand-in for the platform's EntityMetadataCache, written from its callers.
package kd.bos.entity;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityKey) {
        return Metadata.get(entityKey);
    }

    /** The push-link table of that id (header or entry of an entity), or null. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        return kd.bos.standin.Botp.tableDefine(tableId);
    }
}
