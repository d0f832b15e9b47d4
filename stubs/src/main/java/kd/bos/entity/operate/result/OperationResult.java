// Stand-in for the platform's OperationResult, written from its callers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation. A fresh result is a success with no ids and no errors; the id and
 * error lists are live.
 */
public class OperationResult {

    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The live list of the primary keys that went through. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    /** The live list of errors. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo == null ? new ArrayList<>() : allErrorInfo;
    }

    /** Errors and validation messages together (validators' messages are kept as errors here). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", billCount=" + billCount + ", successPkIds=" + successPkIds
                + ", message=" + message + ", errors=" + allErrorInfo + "}";
    }
}
