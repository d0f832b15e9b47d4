// Stand-in for the platform's BillEntityType, written from its callers.
package kd.bos.entity;

import java.util.Map;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String displayName, Map<String, Object> json) {
        super(name, displayName, json);
    }
}
