// Stand-in for the platform's MetadataServiceHelper, written from its callers.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Metadata;

public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityKey) {
        return Metadata.get(entityKey);
    }
}
