// Stand-in for the platform's SourceBillReport, written from its callers.
package kd.bos.entity.botp.runtime;

/** What a push made of one source bill: failed with a message, or converted. */
public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    /** Null when the bill was converted. */
    public String getFailMessage() {
        return failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    @Override
    public String toString() {
        return "SourceBillReport{" + billNo + "(" + billId + ")" + (failMessage == null ? "" : ": " + failMessage) + '}';
    }
}
