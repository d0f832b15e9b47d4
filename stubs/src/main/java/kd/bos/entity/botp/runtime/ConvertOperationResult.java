// Stand-in for the platform's ConvertOperationResult, written from its callers.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * The outcome of a push: a report per source bill and the new target bills, not yet saved. The push
 * succeeds when every selected source bill was converted.
 */
public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        for (SourceBillReport report : billReports) {
            if (!report.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    /** The failure messages of the source bills, one a line; empty when none failed. */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (SourceBillReport report : billReports) {
            if (!report.isSuccess()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(report.getFailMessage());
            }
        }
        return sb.toString();
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The new target bills of that type (with their ids and entry ids already given, not stored), references filled. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject target : targets) {
            if (targetType == null || targetType.getName().equals(target.getDataEntityType().getName())) {
                result.add(target);
            }
        }
        if (provider != null && !result.isEmpty() && targetType != null) {
            provider.fillReferenceData(result.toArray(), targetType);
        }
        return result;
    }

    /** Stand-in: the push adds its targets here. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
