// Stand-in for the platform's AfterGetSourceDataEventArgs, written from its callers.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The flat source rows (one per selected source entry, header fields repeated) and, by source field
 * key, the property that holds each field on those rows. Changes to the rows carry into the targets.
 */
public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    /** Keys: the plain field key ({@code qty}, {@code bookdate}), entry fields also as {@code billentry.qty}; ids as {@code id} and {@code billentry.id}. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
