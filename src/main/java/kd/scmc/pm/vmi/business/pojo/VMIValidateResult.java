/*
 * Carries the outcome of a VMI check: an error flag, a message and the ids of failing purchase-in
 * bills, inventory bills and source entries. Its fields are final, so each instance keeps what its
 * constructor chose.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.util.Collections;
import java.util.Set;

public class VMIValidateResult {

    private final boolean hasError;
    private final String errorMsg;
    private final Set<Object> failPurInBillIds;
    private final Set<Object> failInvBillIds;
    private final Set<Long> failSrcEntryIds;

    /**
     * No-error result whose sets are immutable empty sets, so adding to them throws
     * UnsupportedOperationException.
     */
    public VMIValidateResult() {
        this.hasError = false;
        this.errorMsg = null;
        this.failPurInBillIds = Collections.emptySet();
        this.failInvBillIds = Collections.emptySet();
        this.failSrcEntryIds = Collections.emptySet();
    }

    /**
     * Marks an error even with a null message and keeps the given sets as passed, without copying.
     */
    public VMIValidateResult(String errorMsg, Set<Object> failPurInBillIds, Set<Object> failInvBillIds, Set<Long> failSrcEntryIds) {
        this.hasError = true;
        this.errorMsg = errorMsg;
        this.failPurInBillIds = failPurInBillIds;
        this.failInvBillIds = failInvBillIds;
        this.failSrcEntryIds = failSrcEntryIds;
    }

    public boolean hasError() {
        return hasError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Set<Object> getFailPurInBillIds() {
        return failPurInBillIds;
    }

    public Set<Object> getFailInvBillIds() {
        return failInvBillIds;
    }

    public Set<Long> getFailSrcEntryIds() {
        return failSrcEntryIds;
    }
}
