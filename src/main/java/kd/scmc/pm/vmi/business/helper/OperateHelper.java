/*
 * Runs bill operations and turns an OperationResult into per-bill failure texts for callers such
 * as BotpHelper. It can also fold one operation result into another. Bill ids from results and
 * objects are normalised to Long, so that success lists, error infos and bills can be matched.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 单据操作帮助类：执行虚单操作，并整理操作失败信息。
 */
public class OperateHelper {

    /**
     * Runs an operation on the given bills. An empty id array runs nothing and gives a fresh
     * (successful) result, so the result is never null.
     */
    public static OperationResult invokeBillOp(String opKey, String entity, Object[] ids) {
        // Returning an empty result instead of calling the platform means an empty selection never
        // reaches the operation service.
        if (ids == null || ids.length == 0) {
            return new OperationResult();
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, ids, getOperateOption());
        return result == null ? new OperationResult() : result;
    }

    /**
     * Maps each bill the operation did not succeed on to its failure text, prefixed with the bill
     * number. Errors that name a bill go to that bill; errors that name none go to every failed
     * bill. A failed bill with no error at all still gets a generic message.
     *
     * @param bills the bills the operation ran on, with id and billno
     * @return failed bill id → message
     */
    public static Map<Long, String> handleFailInfo(String opKey, OperationResult opResult, List<DynamicObject> bills) {
        Map<Long, String> failMsg = new HashMap<>(10);
        if (opResult == null || bills == null || bills.isEmpty()) {
            return failMsg;
        }
        Set<Long> successIds = new HashSet<>(10);
        // Ids are normalised so that a String or Integer pk still matches the Long bill ids below.
        for (Object id : opResult.getSuccessPkIds()) {
            successIds.add(toLong(id));
        }
        Map<Long, StringBuilder> billMsgs = new LinkedHashMap<>(10);
        StringBuilder commonMsg = new StringBuilder();
        for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
            String msg = info.getMessage();
            if (msg == null || msg.isEmpty()) {
                continue;
            }
            Long pk = toLong(info.getPkValue());
            // An error without a bill pk (null or 0) is treated as common and added to every
            // failed bill's text.
            if (pk == null || pk.longValue() == 0L) {
                commonMsg.append(msg);
            } else {
                // Several errors for one bill are appended one after another with no separator.
                billMsgs.computeIfAbsent(pk, k -> new StringBuilder()).append(msg);
            }
        }
        for (DynamicObject bill : bills) {
            Long billId = toLong(bill.getPkValue());
            // Bills with an unreadable id, or in the success list, get no entry, so the map holds
            // failures only.
            if (billId == null || successIds.contains(billId)) {
                continue;
            }
            StringBuilder msg = new StringBuilder();
            if (billMsgs.get(billId) != null) {
                msg.append(billMsgs.get(billId));
            }
            // Example: bill 2 has the error "qty" and the common error is "locked", which gives
            // "qtylocked", prefixed with bill 2's billno.
            msg.append(commonMsg);
            if (msg.length() == 0) {
                msg.append(String.format(ResManager.loadKDString("执行操作“%1$s”失败。", "OperateHelper_0", "scmc-pm-vmi",
                    new Object[0]), opKey));
            }
            failMsg.put(billId, String.format(ResManager.loadKDString("单据%1$s：%2$s", "OperateHelper_1", "scmc-pm-vmi",
                new Object[0]), bill.getString("billno"), msg));
        }
        return failMsg;
    }

    /**
     * 查询单据关联关系的操作参数
     */
    public static OperateOption getBFTrackerOperateOption() {
        // A new option is created on every call, so a caller can change it without affecting other
        // operations.
        return OperateOption.create();
    }

    /**
     * 执行虚单操作的操作参数
     */
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /**
     * Folds src into target: target succeeds only if both did; success ids, error infos and bill
     * counts are added up.
     */
    public static OperationResult merageOpR(OperationResult target, OperationResult src) {
        // With a null src, target comes back unchanged; with a null target, null comes back.
        if (target == null || src == null) {
            return target;
        }
        // Success after merging requires both results to have succeeded; one failure makes the
        // merged result fail.
        target.setSuccess(target.isSuccess() && src.isSuccess());
        target.getSuccessPkIds().addAll(src.getSuccessPkIds());
        target.getAllErrorInfo().addAll(src.getAllErrorInfo());
        target.setBillCount(target.getBillCount() + src.getBillCount());
        return target;
    }

    private static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number)id).longValue();
        }
        // A pk that is neither a number nor a numeric string gives null, and such bills are
        // skipped by handleFailInfo.
        try {
            return Long.valueOf(id.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
