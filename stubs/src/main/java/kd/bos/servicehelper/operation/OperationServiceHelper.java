// Stand-in for the platform's OperationServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;

/**
 * Runs an operation of an entity the way the platform does.
 * <p>
 * The operation comes from the entity's metadata ({@code "operations": {"opKey": {"type": ...,
 * "plugins": [...]}}}); an opKey that is not listed but is itself one of the types below runs with no
 * plug-ins; a listed opKey whose type is not one of them has no work of its own and runs just its
 * plug-ins, named in messages by the operation's "name". Order: load the bills (pks are loaded from
 * the store; DynamicObjects are used as given), create the plug-ins, onPreparePropertys,
 * onAddValidators, then validation: the operation's own status check and every validator, each on
 * all bills that passed the status check; a bill with any error gets its messages in the result and
 * drops out. The others then run in one transaction:
 * beginOperationTransaction, the operation's own work, afterExecuteOperationTransaction, commit. The
 * after-event runs before the commit, so that a plug-in can still add a commit listener there
 * (TransferBillAuditOp settles only after the audit commits and would never settle otherwise). An
 * exception inside the transaction rolls the store back and is thrown on to the caller.
 * <p>
 * The operation's own work, on the status field ({@code billstatus}, else {@code status}, else no
 * status check):
 * save: any status, stores the bill (a blank billno gets the entity's code-rule number); submit: A
 * to B; audit: B to C, sets auditor and auditdate when the entity has them; unaudit: C to A; unsubmit: B to A; delete: A only, removes the bill. Unaudit
 * goes back to A (saved) because the callers delete right after it: the settle return deletes the
 * bills that unaudit and unsubmit "moved back to saved", and the settle reverse unaudits and then
 * deletes, while the settle clean-up deletes only status-A bills. Submit, audit, unaudit and unsubmit
 * store the bill as the plug-ins left it.
 */
public class OperationServiceHelper {

    private static final Map<String, String> OP_NAMES = new LinkedHashMap<>();
    static {
        OP_NAMES.put("save", "保存");
        OP_NAMES.put("submit", "提交");
        OP_NAMES.put("audit", "审核");
        OP_NAMES.put("unaudit", "反审核");
        OP_NAMES.put("unsubmit", "撤销");
        OP_NAMES.put("delete", "删除");
    }

    private OperationServiceHelper() {
    }

    /**
     * @param pksOrDataEntities the bills' primary keys, or the bills themselves as DynamicObjects
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pksOrDataEntities,
            OperateOption option) {
        // option is never read, so option variables that the platform hands to plug-ins and
        // validators have no effect here.
        OperationResult result = new OperationResult();
        Object[] input = pksOrDataEntities == null ? new Object[0] : pksOrDataEntities;
        result.setBillCount(input.length);

        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String opType = null;
        List<String> pluginNames = new ArrayList<>();
        Map<String, Map<String, Object>> operations = type.getOperations();
        Map<String, Object> operation = operations == null ? null : operations.get(opKey);
        if (operation != null) {
            opType = (String) operation.get("type");
            Object plugins = operation.get("plugins");
            if (plugins instanceof List) {
                for (Object name : (List<?>) plugins) {
                    pluginNames.add(String.valueOf(name));
                }
            }
        } else if (OP_NAMES.containsKey(opKey)) {
            opType = opKey;
        }
        if (opType == null) {
            result.setSuccess(false);
            result.addErrorInfo(error(null, entity, String.format("实体“%s”没有操作“%s”。", entity, opKey)));
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
            return result;
        }
        String opName = OP_NAMES.containsKey(opType) ? OP_NAMES.get(opType) : String.valueOf(operation.get("name"));

        // The bills, in the order given; pks that are not stored fail at once.
        List<DynamicObject> bills = new ArrayList<>(input.length);
        for (Object item : input) {
            if (item instanceof DynamicObject) {
                bills.add((DynamicObject) item);
                continue;
            }
            Object pk = normalizePk(item);
            DynamicObject bill = pk == null ? null : DataStore.get(entity, pk);
            if (bill == null) {
                result.addErrorInfo(error(pk, String.valueOf(pk), String.format("数据“%s”不存在，%s失败。", pk, opName)));
            } else {
                bills.add(bill);
            }
        }

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>(pluginNames.size());
        for (String name : pluginNames) {
            plugins.add(StandIn.newInstance(name, "operation plug-in"));
        }
        // The fields that plug-ins add here are not used. Bills that come in by pk are taken whole
        // from the store, whereas the platform loads only the fields named in this event.
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOperationResult(result);
            plugin.onPreparePropertys(prepareArgs);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }

        // The operation's own status check, then the plug-ins' validators.
        String statusField = statusField(type);
        // Keyed by identity: new bills have no pk yet.
        Map<DynamicObject, List<String>> failed = new IdentityHashMap<>();
        List<DynamicObject> passed = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            String statusMessage = checkStatus(opType, opName, statusField, bill);
            if (statusMessage != null) {
                failed.computeIfAbsent(bill, k -> new ArrayList<>()).add(statusMessage);
            } else {
                passed.add(bill);
            }
        }
        if (!passed.isEmpty()) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[passed.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(passed.get(i));
            }
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setDataEntities(extended);
                validator.preparePropertys();
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> entry : validator.getErrors().entrySet()) {
                    failed.computeIfAbsent(entry.getKey().getDataEntity(), k -> new ArrayList<>())
                            .addAll(entry.getValue());
                }
            }
        }
        List<DynamicObject> toRun = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            List<String> messages = failed.get(bill);
            if (messages == null) {
                toRun.add(bill);
                continue;
            }
            for (String message : messages) {
                result.addErrorInfo(error(bill.getPkValue(), title(type, bill), message));
            }
        }

        if (!toRun.isEmpty()) {
            DynamicObject[] dataEntities = toRun.toArray(new DynamicObject[0]);
            String finalOpType = opType;
            // Only beginOperationTransaction and afterExecuteOperationTransaction reach the
            // plug-ins here. beforeExecuteOperationTransaction and endOperationTransaction are
            // never called, unlike on the platform. The after-event also runs inside the
            // transaction here, while the platform calls it after the commit.
            TX.required(() -> {
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
                }
                OperationHooks.fireBefore(entity, finalOpType, dataEntities);
                doWork(finalOpType, entity, type, statusField, dataEntities);
                OperationHooks.fireAfter(entity, finalOpType, dataEntities);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
                }
            });
            for (DynamicObject bill : dataEntities) {
                if (result.getAllErrorInfo().stream().noneMatch(info -> Objects.equals(bill.getPkValue(), info.getPkValue()))) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            }
        }

        int failCount = input.length - result.getSuccessPkIds().size();
        result.setSuccess(failCount == 0 && result.getAllErrorInfo().isEmpty());
        if (result.isSuccess()) {
            result.setMessage(opName + "成功。");
        } else {
            result.setMessage(String.format("%s：共%d张单据，成功%d张，失败%d张。", opName, input.length,
                    result.getSuccessPkIds().size(), failCount));
        }
        return result;
    }

    private static void doWork(String opType, String entity, MainEntityType type, String statusField,
            DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (opType) {
                case "save":
                    if (type.findProperty("billno") != null && (bill.getString("billno") == null || bill.getString("billno").isEmpty())) {
                        bill.set("billno", CodeRuleServiceHelper.getNumbers(entity, List.of(bill)).get(0));
                    }
                    break;
                case "submit":
                    setStatus(bill, statusField, "B");
                    break;
                case "audit":
                    setStatus(bill, statusField, "C");
                    if (type.findProperty("auditor") != null) {
                        long userId = RequestContext.get().getCurrUserId();
                        bill.set("auditor", userId == 0L ? null : userId);
                    }
                    if (type.findProperty("auditdate") != null) {
                        bill.set("auditdate", new Date());
                    }
                    break;
                case "unaudit":
                    setStatus(bill, statusField, "A");
                    if (type.findProperty("auditor") != null) {
                        bill.set("auditor", null);
                    }
                    if (type.findProperty("auditdate") != null) {
                        bill.set("auditdate", null);
                    }
                    break;
                case "unsubmit":
                    setStatus(bill, statusField, "A");
                    break;
                case "delete":
                    DataStore.delete(entity, bill.getPkValue());
                    continue;
                default:
                    // no work of its own: its plug-ins do it
                    continue;
            }
            DataStore.save(bill);
        }
    }

    /** The message why the bill may not run the operation, or null when it may. */
    private static String checkStatus(String opType, String opName, String statusField, DynamicObject bill) {
        if (statusField == null || "save".equals(opType)) {
            return null;
        }
        String status = bill.getString(statusField);
        String need;
        switch (opType) {
            case "submit":
            case "delete":
                need = "A";
                break;
            case "audit":
            case "unsubmit":
                need = "B";
                break;
            case "unaudit":
                need = "C";
                break;
            default:
                return null;
        }
        if (need.equals(status)) {
            return null;
        }
        return String.format("数据状态为“%s”，不能%s（需为“%s”）。", statusName(status), opName, statusName(need));
    }

    private static String statusName(String status) {
        if ("A".equals(status)) {
            return "暂存";
        }
        if ("B".equals(status)) {
            return "已提交";
        }
        if ("C".equals(status)) {
            return "已审核";
        }
        return status;
    }

    private static void setStatus(DynamicObject bill, String statusField, String status) {
        if (statusField != null) {
            bill.set(statusField, status);
        }
    }

    private static String statusField(MainEntityType type) {
        if (type.findProperty("billstatus") != null) {
            return "billstatus";
        }
        if (type.findProperty("status") != null) {
            return "status";
        }
        return null;
    }

    /** The bill's number for messages: billno, else number, else its pk. */
    private static String title(MainEntityType type, DynamicObject bill) {
        for (String key : Arrays.asList("billno", "number")) {
            if (type.findProperty(key) != null) {
                String value = bill.getString(key);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return String.valueOf(bill.getPkValue());
    }

    private static OperateErrorInfo error(Object pk, String title, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(pk);
        info.setTitle(title);
        info.setMessage(message);
        return info;
    }

    private static Object normalizePk(Object pk) {
        if (pk instanceof Number && !(pk instanceof Long)) {
            return ((Number) pk).longValue();
        }
        return pk;
    }
}
