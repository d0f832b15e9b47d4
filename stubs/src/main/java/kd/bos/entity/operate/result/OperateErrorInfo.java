// Stand-in for the platform's OperateErrorInfo, written from its callers.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * An error of an operation: title, message and the bill it belongs to.
 */
public class OperateErrorInfo implements IOperateInfo {

    private String title;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Every stand-in error counts as an error; the level is ignored. */
    public void setLevel(ErrorLevel level) {
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + message;
    }
}
