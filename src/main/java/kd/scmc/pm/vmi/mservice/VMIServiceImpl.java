/*
 * Serves other applications that consume consigned stock. Source entries are grouped by the settle
 * model of their bill's org, pushed into transfer bills, then submitted and audited. Other calls
 * check and undo that work, report which source bills are settled or in execution, and start
 * real-time settlement. Every public answer is a map whose success and msg are set through answer.
 * plan is shared by the generate check and generate itself, and remove is shared by generate's
 * rollback and the delete.
 */
package kd.scmc.pm.vmi.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.vmi.business.helper.BotpHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettle;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import kd.scmc.pm.vmi.mservice.api.VMIService;

/**
 * The VMI service for other applications (registered as "scmc/pm/VMIService"): a consuming bill has
 * the transfer bills of its consigned stock made, removed and settled. The transfer bills know their
 * source bill by their entries' srcbillentity and srcbillid.
 */
public class VMIServiceImpl implements VMIService {

    private static final String TRANSFERBILL = "pm_transferbill";
    /**
     * Selecting entry fields returns one row per transfer bill entry, so a bill appears once per
     * entry; callers collect bill numbers and source ids into sets for that reason.
     */
    private static final String STATE = "id,billno,billstatus,billentry.srcbillid,billentry.settlestatus,billentry.excutedstatus";

    /** Key of {@link #vmiSettleCheck}: source bills whose transfer bills are (partly) settled. */
    public static final String SETTLED = "settled";
    /** Key of {@link #vmiSettleCheck}: source bills whose transfer bills are in execution. */
    public static final String EXCUTION = "excution";

    /**
     * Each source bill must exist, have the settle model of its type and org (the transfer bill and the
     * rule into it) and something left to push: what generateTransferBill refuses, this refuses.
     *
     * @return {@code success} (Boolean) every source bill may go; {@code msg} the refused bills and why
     */
    @Override
    public Map<String, Object> checkGenerateTransferBill(String srcbillname, List<Long> ids) {
        Map<String, Map<Long, Long>> groups = new LinkedHashMap<>();
        Map<String, Object> result = plan(srcbillname, ids, groups);
        List<String> msg = new ArrayList<>();
        // The plan's message comes first. The trial push below still runs for the groups that were
        // planned, so one answer can list both kinds of refusal.
        if (!(Boolean) result.get("success")) {
            msg.add((String) result.get("msg"));
        }
        // What generate's push would refuse: each group pushed without saving.
        for (Map.Entry<String, Map<Long, Long>> group : groups.entrySet()) {
            // The key is "entity,ruleId" as built by plan, so split(",") needs neither part to
            // contain a comma. This trial push passes no convert variables.
            ConvertOperationResult pushed = BotpHelper.push(srcbillname, group.getKey().split(",")[0], "billentry",
                group.getKey().split(",")[1], group.getValue(), null);
            if (!pushed.isSuccess()) {
                msg.add(pushed.getMessage());
            }
        }
        // success is set from the collected messages, overwriting the plan's own flag.
        return answer(result, msg.isEmpty(), String.join(" ", msg));
    }

    /**
     * After the check, pushes the source bills into transfer bills by their model's rule (paramMap as the
     * convert variables), saves, submits and audits them; the audit settles them in real time. Bills of
     * a failed step are removed unless audited.
     *
     * @return {@code success} (Boolean); {@code msg} why not; {@code targetIds} (List) the audited transfer bills
     */
    @Override
    public Map<String, Object> generateTransferBill(String srcbillname, List<Long> ids, Map<String, Object> paramMap) {
        Map<String, Map<Long, Long>> groups = new LinkedHashMap<>();
        Map<String, Object> result = plan(srcbillname, ids, groups);
        List<Object> audited = new ArrayList<>();
        // targetIds is added before any push, so the answer carries the list even when the plan or
        // the first group fails.
        result.put("targetIds", audited);
        // Convert variables are strings: each value goes through String.valueOf, so a null value
        // arrives as the text "null".
        Map<String, String> variables = new HashMap<>();
        if (paramMap != null) {
            paramMap.forEach((k, v) -> variables.put(k, String.valueOf(v)));
        }
        for (Map.Entry<String, Map<Long, Long>> group : groups.entrySet()) {
            // A failed plan stops before any push, and a failed group stops the groups after it,
            // while earlier groups stay audited.
            if (!(Boolean) result.get("success")) {
                break;
            }
            String entity = group.getKey().split(",")[0];
            GenerateTargetResult pushed = BotpHelper.pushAndSaveTargetBill(srcbillname, entity, "billentry",
                group.getKey().split(",")[1], group.getValue(), variables);
            Object[] saved = pushed.getSaveSuccessTarIds().toArray();
            // Submit runs only when push and save succeeded; otherwise msg holds the push or save
            // failure and submit and audit are skipped. A null msg means every step so far
            // succeeded.
            String msg = pushed.isSuccess() ? failure(OperateHelper.invokeBillOp("submit", entity, saved)) : message(pushed);
            if (msg == null) {
                OperationResult audit = OperateHelper.invokeBillOp("audit", entity, saved);
                // Ids the audit accepted are recorded before its failure is checked, so a partly
                // audited group still reports them in targetIds.
                audited.addAll(audit.getSuccessPkIds());
                msg = failure(audit);
            }
            if (msg != null) {
                // The ids that failed to save are handed to remove along with the saved ones, with
                // unaudit false, so audited bills are not un-audited first.
                List<Object> made = new ArrayList<>(pushed.getSaveSuccessTarIds());
                made.addAll(pushed.getSaveFailTarIds());
                remove(entity, made, false);
                // answer writes into result, so success turns false and the loop ends at its next
                // check; msg carries only this group's reason.
                answer(result, false, msg);
            }
        }
        return result;
    }

    /**
     * A transfer bill may go only while none of its entries is settled (settlestatus B or C) or in
     * execution (excutedstatus B).
     *
     * @return {@code success} (Boolean) all may go; {@code msg} the bills that may not
     */
    @Override
    public Map<String, Object> checkDeleteTransferBill(String targetbillname, List<Long> targetIds) {
        Set<String> refused = new LinkedHashSet<>();
        // A bill is refused when any of its entries is not unsettled ("A") or is in execution, and
        // its number is kept once in first-seen order.
        for (DynamicObject row : query(targetbillname, new QFilter("id", "in", targetIds))) {
            if (!"A".equals(row.getString("billentry.settlestatus"))
                || VMISettleExcutedStatusEnum.EXCUTION.getValue().equals(row.getString("billentry.excutedstatus"))) {
                refused.add(row.getString("billno"));
            }
        }
        return answer(new HashMap<>(), refused.isEmpty(), refused.isEmpty() ? "" : String.format(ResManager.loadKDString(
            "物权转移单%s已结算或在执行中，不能删除。", "VMIServiceImpl_0", "scmc-pm-vmi", new Object[0]), String.join("、", refused)));
    }

    /**
     * Un-audits and deletes the transfer bills targetIds, or, when none are given, those of the source
     * bills ids; refused as {@link #checkDeleteTransferBill} refuses.
     *
     * @return {@code success} (Boolean) all deleted; {@code msg} why not
     */
    @Override
    public Map<String, Object> deleteTransferBill(String srcbillname, List<Long> ids, List<Long> targetIds) {
        // targetIds is used when it has any id; only a null or empty list falls back to the
        // transfer bills whose entries name these source bills.
        Set<Long> bills = new LinkedHashSet<>(targetIds == null ? List.of() : targetIds);
        if (bills.isEmpty()) {
            query(TRANSFERBILL, ofSource(srcbillname, ids)).forEach(row -> bills.add(row.getLong("id")));
        }
        // The check always runs on pm_transferbill, whichever way the ids were found. A refusal is
        // returned as is, and nothing is deleted.
        Map<String, Object> check = checkDeleteTransferBill(TRANSFERBILL, new ArrayList<>(bills));
        if (!(Boolean) check.get("success")) {
            return check;
        }
        String msg = remove(TRANSFERBILL, bills, true);
        return answer(check, msg == null, msg == null ? "" : msg);
    }

    /**
     * @param paramMap {@code srcbillname} (String) the source bills' entity, {@code ids} (List of Long) their ids
     * @return {@link #SETTLED} ("settled") the source bills whose transfer bills are (partly) settled;
     *         {@link #EXCUTION} ("excution") those whose transfer bills are in execution
     */
    @Override
    public Map<String, Set<Long>> vmiSettleCheck(Map<String, Object> paramMap) {
        Map<String, Set<Long>> result = new HashMap<>();
        result.put(SETTLED, new HashSet<>());
        result.put(EXCUTION, new HashSet<>());
        // paramMap must hold srcbillname and ids, and both are cast without checks. A source bill
        // can land in both sets, since each transfer entry is tested on its own.
        for (DynamicObject row : query(TRANSFERBILL, ofSource((String) paramMap.get("srcbillname"), (Collection<?>) paramMap.get("ids")))) {
            // Any settle status other than "A" counts, so a partly settled entry marks its source
            // bill as settled.
            if (!"A".equals(row.getString("billentry.settlestatus"))) {
                result.get(SETTLED).add(row.getLong("billentry.srcbillid"));
            }
            if (VMISettleExcutedStatusEnum.EXCUTION.getValue().equals(row.getString("billentry.excutedstatus"))) {
                result.get(EXCUTION).add(row.getLong("billentry.srcbillid"));
            }
        }
        return result;
    }

    /** Settles the transfer bills in real time (through the message queue). */
    @Override
    public void AsyncExecuteVMISettle(List<Long> billIds) {
        // The code "B" is passed rather than the enum, because asyncSettle compares strings.
        VMIAsyncSettle.asyncSettle(billIds, VMISettleTypeEnum.REALTIME.getValue());
    }

    /**
     * Groups the source entries by the transfer bill entity and rule of their bill's model; the ids that
     * name no bill and the bills without a model make the answer's msg.
     */
    private static Map<String, Object> plan(String srcbillname, List<Long> ids, Map<String, Map<Long, Long>> groups) {
        Set<String> refused = new LinkedHashSet<>();
        // Starts with every requested id and drops each one a row comes back for; what remains
        // names bills that were not found.
        Set<Long> missing = new LinkedHashSet<>(ids);
        // Rows come one per source entry, so the model is looked up per entry, and a refused bill
        // number is kept once by the set.
        for (DynamicObject row : QueryServiceHelper.query(srcbillname, "id,billno,org,billentry.id",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            missing.remove(row.getLong("id"));
            VMISettleModelInfo model = VMISettleModelHelper.getVMISettleModelInfoByOrg(srcbillname, row.getLong("org"));
            if (model == null || StringUtils.isBlank(model.getTransferBillEntity()) || StringUtils.isBlank(model.getToTransferBillRuleID())) {
                refused.add(row.getString("billno"));
            } else {
                // Groups are keyed "entity,ruleId" and map each entry id to its bill id in query
                // order. Bills of two orgs with the same model's entity and rule therefore share
                // one group.
                groups.computeIfAbsent(model.getTransferBillEntity() + "," + model.getToTransferBillRuleID(),
                    k -> new LinkedHashMap<>()).put(row.getLong("billentry.id"), row.getLong("id"));
            }
        }
        List<String> msg = new ArrayList<>();
        if (!missing.isEmpty()) {
            msg.add(String.format(ResManager.loadKDString("ID为%s的单据不存在，不能生成物权转移单。", "VMIServiceImpl_2",
                "scmc-pm-vmi", new Object[0]), String.join("、", missing.stream().map(String::valueOf).toList())));
        }
        if (!refused.isEmpty()) {
            msg.add(String.format(ResManager.loadKDString(
                "单据%s没有适用的VMI结算方案（物权转移单及其转换规则），不能生成物权转移单。", "VMIServiceImpl_1", "scmc-pm-vmi",
                new Object[0]), String.join("、", refused)));
        }
        // success is true only when no id was missing and no bill was refused, and the groups are
        // filled either way.
        return answer(new HashMap<>(), msg.isEmpty(), String.join(" ", msg));
    }

    /** Un-audits (when asked), un-submits and deletes the bills; the reason when the delete fails. */
    private static String remove(String entity, Collection<?> ids, boolean unaudit) {
        Map<String, List<Object>> byStatus = new HashMap<>();
        // Statuses are read once, before any operation: the C ids are the ones un-audited and the
        // B ids the ones un-submitted.
        QueryServiceHelper.query(entity, "id,billstatus", new QFilter[] {new QFilter("id", "in", ids)})
            .forEach(row -> byStatus.computeIfAbsent(row.getString("billstatus"), k -> new ArrayList<>()).add(row.get("id")));
        if (unaudit) {
            OperateHelper.invokeBillOp("unaudit", entity, byStatus.getOrDefault("C", new ArrayList<>()).toArray());
        }
        // The un-audit and un-submit results are not checked; only the delete's failure over all
        // ids comes back as the reason.
        OperateHelper.invokeBillOp("unsubmit", entity, byStatus.getOrDefault("B", new ArrayList<>()).toArray());
        return failure(OperateHelper.invokeBillOp("delete", entity, ids.toArray()));
    }

    private static String message(GenerateTargetResult pushed) {
        Set<String> msg = new LinkedHashSet<>(pushed.getPushFailMsgMap().values());
        msg.addAll(pushed.getSaveFailMsgMap().values());
        // An exception message wins. Otherwise push and save failure texts are joined, each once,
        // in first-seen order.
        return pushed.getExceptionMsg() != null ? pushed.getExceptionMsg() : String.join(" ", msg);
    }

    private static DynamicObjectCollection query(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, STATE, new QFilter[] {filter});
    }

    private static QFilter ofSource(String srcbillname, Collection<?> ids) {
        return new QFilter("billentry.srcbillentity", "=", srcbillname).and("billentry.srcbillid", "in", ids);
    }

    /**
     * Null means success. Otherwise each error or validation item gives "title：message", joined by
     * spaces, and with no items the result's own message is used.
     */
    private static String failure(OperationResult result) {
        if (result.isSuccess()) {
            return null;
        }
        StringBuilder msg = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(info -> msg.append(info.getTitle()).append("：").append(info.getMessage()).append(' '));
        return msg.length() == 0 ? result.getMessage() : msg.toString().trim();
    }

    /**
     * Writes into and returns the given map, so a caller can reuse an earlier answer.
     */
    private static Map<String, Object> answer(Map<String, Object> result, boolean success, String msg) {
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }
}
