// Stand-in for the platform's EntityMetadataCache, written from its callers.
package kd.bos.entity;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityKey) {
        return Metadata.get(entityKey);
    }
}
