/*
 * Carries the outcome of pushing transfer bills down to target bills and saving them. Two flags
 * and an exception message decide overall success, while two maps and two lists record per-bill
 * failures and saved ids. Callers set the flags through setters and fill the collections through
 * the getters, since the class has no adder methods; isSuccess then combines all three conditions.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下推并保存目标单的结果。
 * Push failures are keyed by source (transfer) bill id, save failures by target bill id. The id
 * lists are live and may be trimmed by callers.
 */
public class GenerateTargetResult {

    /** 下推是否成功 */
    private boolean pushSrcSuccess = true;

    /** 保存是否全部成功 */
    private boolean saveSuccess = true;

    /** 异常信息，无异常时为null */
    private String exceptionMsg;

    /** 下推失败信息：源单id - 失败信息 */
    private Map<Long, String> pushFailMsgMap = new HashMap<>(10);

    /** 保存失败信息：目标单id - 失败信息 */
    private Map<Long, String> saveFailMsgMap = new HashMap<>(10);

    /** 保存成功的目标单id */
    private List<Object> saveSuccessTarIds = new ArrayList<>(10);

    /** 保存失败的目标单id */
    private List<Object> saveFailTarIds = new ArrayList<>(10);

    /**
     * True only when the push succeeded, every target was saved and no exception occurred.
     */
    public boolean isSuccess() {
        // A fresh result counts as successful, because both flags start true and the message
        // starts null. Setting any message makes the result fail, and setting it back to null
        // restores success as long as both flags are still true.
        return pushSrcSuccess && saveSuccess && exceptionMsg == null;
    }

    public boolean isPushSrcSuccess() {
        return pushSrcSuccess;
    }

    public void setPushSrcSuccess(boolean pushSrcSuccess) {
        this.pushSrcSuccess = pushSrcSuccess;
    }

    public void setSaveSuccess(boolean saveSuccess) {
        this.saveSuccess = saveSuccess;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    /**
     * The map is returned directly and has no setter, so callers add entries to this instance
     * instead of replacing it.
     */
    public Map<Long, String> getPushFailMsgMap() {
        return pushFailMsgMap;
    }

    public Map<Long, String> getSaveFailMsgMap() {
        return saveFailMsgMap;
    }

    public List<Object> getSaveSuccessTarIds() {
        return saveSuccessTarIds;
    }

    public List<Object> getSaveFailTarIds() {
        return saveFailTarIds;
    }

    @Override
    public String toString() {
        return "GenerateTargetResult{" +
            "pushSrcSuccess=" + pushSrcSuccess +
            ", saveSuccess=" + saveSuccess +
            ", exceptionMsg='" + exceptionMsg + '\'' +
            ", pushFailMsgMap=" + pushFailMsgMap +
            ", saveFailMsgMap=" + saveFailMsgMap +
            ", saveSuccessTarIds=" + saveSuccessTarIds +
            ", saveFailTarIds=" + saveFailTarIds +
            '}';
    }
}
