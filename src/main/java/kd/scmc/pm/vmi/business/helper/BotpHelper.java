/*
 * Turns selected source entries into target bills through a conversion rule, then saves the
 * targets with the save operation. The push and save outcomes are collected into one
 * GenerateTargetResult. Failures are reported per source bill when the push fails, and per target
 * when the save fails, so the caller knows which saved targets to delete. pushAndSaveTargetBill
 * calls push first and saveTargets only after targets were loaded; saveTargets relies on
 * OperateHelper for the save option and the per-bill failure texts.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;

/**
 * BOTP 帮助类：按转换规则下推生成目标单并保存。
 */
public class BotpHelper {

    private static final Log log = LogFactory.getLog(BotpHelper.class);

    /**
     * Pushes the given source entries with the rule, then saves the targets through the save
     * operation. The variables (may be null) become the convert option's variables.
     * <ul>
     * <li>a failed push marks every source bill with the push message and saves nothing;</li>
     * <li>a failed save lists the unsaved targets and their messages; the saved ones stay listed
     * as saved so the caller can delete them;</li>
     * <li>an exception is reported as the exception message; targets saved before it are listed as
     * failed, so the caller deletes them.</li>
     * </ul>
     *
     * @param srcEntity 源单实体
     * @param tgtEntity 目标单实体
     * @param srcEntryKey 源单分录标识
     * @param ruleId 转换规则id
     * @param srcEntryIdAndBillIdMap 源单分录id - 源单id
     * @param variables 转换变量
     * @return 下推并保存结果
     */
    public static GenerateTargetResult pushAndSaveTargetBill(String srcEntity, String tgtEntity, String srcEntryKey,
        String ruleId, Map<Long, Long> srcEntryIdAndBillIdMap, Map<String, String> variables) {
        GenerateTargetResult result = new GenerateTargetResult();
        // Nothing selected means nothing is pushed, and the untouched result is returned with its
        // default flags.
        if (srcEntryIdAndBillIdMap == null || srcEntryIdAndBillIdMap.isEmpty()) {
            return result;
        }
        // Several entries can share one source bill, so collecting the ids in a set gives each
        // source bill a single failure message.
        Set<Long> srcBillIds = new HashSet<>(srcEntryIdAndBillIdMap.values());
        try {
            ConvertOperationResult pushResult = push(srcEntity, tgtEntity, srcEntryKey, ruleId, srcEntryIdAndBillIdMap, variables);
            if (pushResult == null || !pushResult.isSuccess()) {
                // When the push gives no message of its own, a generic message naming the target
                // entity is used instead, so every failed source bill still gets text.
                String msg = pushResult == null ? null : pushResult.getMessage();
                if (msg == null || msg.isEmpty()) {
                    msg = String.format(ResManager.loadKDString("下推生成“%1$s”失败。", "BotpHelper_0", "scmc-pm-vmi",
                        new Object[0]), tgtEntity);
                }
                result.setPushSrcSuccess(false);
                for (Long srcBillId : srcBillIds) {
                    result.getPushFailMsgMap().put(srcBillId, msg);
                }
                return result;
            }
            // Targets are loaded with their referenced data resolved against the target entity's
            // metadata, ready for the save.
            List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType(tgtEntity));
            // A push that succeeds but produces no target counts as a push failure for every
            // source bill.
            if (targets == null || targets.isEmpty()) {
                result.setPushSrcSuccess(false);
                String msg = String.format(ResManager.loadKDString("下推未生成“%1$s”。", "BotpHelper_1", "scmc-pm-vmi",
                    new Object[0]), tgtEntity);
                for (Long srcBillId : srcBillIds) {
                    result.getPushFailMsgMap().put(srcBillId, msg);
                }
                return result;
            }
            saveTargets(tgtEntity, targets, result);
        } catch (Exception e) {
            log.error("下推并保存目标单出错", e);
            // The exception text and its stack trace are joined into one string for the caller to
            // store or show.
            result.setExceptionMsg(e.toString().concat(Arrays.toString(e.getStackTrace())));
            // Targets saved before the exception must be removed by the caller.
            result.getSaveFailTarIds().addAll(result.getSaveSuccessTarIds());
            // Clearing the success list keeps the caller from treating as saved the targets it is
            // about to delete.
            result.getSaveSuccessTarIds().clear();
        }
        return result;
    }

    /**
     * Pushes the given source entries with the rule; the targets are made, not saved. The variables
     * (may be null) become the convert option's variables.
     */
    public static ConvertOperationResult push(String srcEntity, String tgtEntity, String srcEntryKey, String ruleId,
        Map<Long, Long> srcEntryIdAndBillIdMap, Map<String, String> variables) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tgtEntity);
        pushArgs.setRuleId(ruleId);
        // A conversion report is requested, so a failed push carries a message that can be shown
        // per source bill.
        pushArgs.setBuildConvReport(true);
        if (variables != null) {
            pushArgs.setCustomParams(variables);
        }
        List<ListSelectedRow> selectedRows = new ArrayList<>(srcEntryIdAndBillIdMap.size());
        for (Map.Entry<Long, Long> entry : srcEntryIdAndBillIdMap.entrySet()) {
            // Each map entry becomes one selected row: the value is the source bill id, and the
            // key is the entry id under srcEntryKey.
            ListSelectedRow row = new ListSelectedRow(entry.getValue());
            row.setEntryEntityKey(srcEntryKey);
            row.setEntryPrimaryKeyValue(entry.getKey());
            selectedRows.add(row);
        }
        pushArgs.setSelectedRows(selectedRows);
        return ConvertServiceHelper.push(pushArgs);
    }

    private static void saveTargets(String tgtEntity, List<DynamicObject> targets, GenerateTargetResult result) {
        DynamicObject[] targetArray = targets.toArray(new DynamicObject[0]);
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", tgtEntity, targetArray,
            OperateHelper.getOperateOption());
        Set<Long> successIds = new HashSet<>(10);
        for (Object id : saveResult.getSuccessPkIds()) {
            // Success ids are compared as long values, because the platform may return other
            // Number types.
            successIds.add(((Number)id).longValue());
            result.getSaveSuccessTarIds().add(id);
        }
        // Failure texts come prefixed with each target's billno; only targets not in the success
        // list get one.
        Map<Long, String> failMsg = OperateHelper.handleFailInfo("save", saveResult, targets);
        // Unsaved targets without a usable id are keyed -1, -2 and so on, so two such targets do
        // not overwrite each other's message.
        long unsavedKey = -1L;
        for (DynamicObject target : targetArray) {
            Object pk = target.getPkValue();
            Long id = pk instanceof Number ? ((Number)pk).longValue() : null;
            if (id != null && successIds.contains(id)) {
                continue;
            }
            result.setSaveSuccess(false);
            // An id of 0 has no stored bill to delete, so it is kept out of the fail id list.
            if (id != null && id.longValue() != 0L) {
                result.getSaveFailTarIds().add(id);
            }
            String msg = id == null ? null : failMsg.get(id);
            // Falls back to the save result's overall message, then to a generic message naming
            // the target entity.
            if (msg == null) {
                msg = saveResult.getMessage() == null ? String.format(ResManager.loadKDString("“%1$s”保存失败。",
                    "BotpHelper_2", "scmc-pm-vmi", new Object[0]), tgtEntity) : saveResult.getMessage();
            }
            result.getSaveFailMsgMap().put(id == null || id.longValue() == 0L ? unsavedKey-- : id, msg);
        }
    }
}
