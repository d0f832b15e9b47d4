/*
 * Runs the two settle tasks the way a scheduler would. Each call to fire builds a fresh task,
 * turns alternating key/value strings into its parameter map and calls execute with the current
 * request context. It then prints only the settle records and messages that run added. run clears
 * the store, loads the fixture and sets the context before any task fires, because fire reads that
 * context and counts the existing rows first. While a registered hook is active, the audit of
 * purchase-in bills fails; unregistering it before the retry run lets that run reach the audit
 * again.
 */
package kd.scmc.pm.vmi.example;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.opplugin.opplugin.VMIAutoRetrySettleTask;

import kd.scmc.pm.vmi.opplugin.opplugin.VMICycleSettleTask;

/**
 * Issue 7: fires the cycle settle task and the auto-retry settle task as the scheduler does (a new
 * instance, execute with the job's parameters as text) and prints the records made and the messages sent.
 */
public class TasksExample {

    public static void run() {
        // Raising the root logger to WARNING keeps the tasks' info logging out of the printed
        // trace.
        Logger.getLogger("").setLevel(Level.WARNING);
        // The store is cleared before loading so that leftover rows cannot shift the row counts
        // fire takes.
        StandIn.reset();
        StandIn.loadData("example/data/tasks.json");
        // fire passes this context to every task, so it must be set before the first run.
        RequestContext.set(1L, 100L);

        // All parameter values are strings, as a scheduled job hands them over, and the task
        // parses them itself.
        fire(new VMICycleSettleTask(), "invorg_no", "INV1", "basisday", "2026-03-10", "beforebasisdays", "3");
        fire(new VMICycleSettleTask(), "invorg_no", "NOPE");
        printBills();

        // The platform refuses to audit purchase-in bills of 华南 for a while (say its period is closed).
        OperationHooks.Hook closedPeriod = new OperationHooks.Hook() {
            @Override
            public void beforeWork(String entity, String opType, DynamicObject[] bills) {
                // Only the audit of im_purinbill fails while the hook is registered; saves and
                // every other entity still go through.
                if ("im_purinbill".equals(entity) && "audit".equals(opType)) {
                    throw new IllegalStateException("库存期间已关账");
                }
            }
        };
        OperationHooks.register(closedPeriod);
        fire(new VMICycleSettleTask(), "invorg_no", "INV2", "basisday", "2026-03-10", "beforebasisdays", "3");
        // Unregistering before the retry run lets the auto-retry task's audit succeed where the
        // cycle run's audit failed.
        OperationHooks.unregister(closedPeriod);
        System.out.println("-- period reopened");
        fire(new VMIAutoRetrySettleTask(), "invorg_no", "INV2", "settlementStatus", "fail");
        // Lists every settle record, earlier ones included, so the state of the failed records
        // after the retry can be compared.
        DataStore.all("pm_vmisettlerecord").forEach(TasksExample::printRecord);
        printBills();
    }

    private static void fire(AbstractTask task, String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Reads keyValues in pairs, so its length must be even; an odd count fails at keyValues[i
        // + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The counts are taken before execute, so skip(records) and subList(messages, ...) show
        // only the rows this run added. This holds only while all lists new rows after the old
        // ones.
        int records = DataStore.all("pm_vmisettlerecord").size();
        int messages = DataStore.all("wf_msg_message").size();
        System.out.println("== " + task.getClass().getSimpleName() + " " + params);
        task.execute(RequestContext.get(), params);
        DataStore.all("pm_vmisettlerecord").stream().skip(records).forEach(TasksExample::printRecord);
        for (DynamicObject m : DataStore.all("wf_msg_message").subList(messages, DataStore.all("wf_msg_message").size())) {
            System.out.println("  message to " + m.getString("userids") + ": " + m.getString("title") + " / " + m.getString("content"));
        }
    }

    private static void printRecord(DynamicObject r) {
        // Only the first entry of a record is printed, so every record is expected to have at
        // least one billentry row.
        DynamicObject e = r.getDynamicObjectCollection("billentry").get(0);
        String detail = r.getString("settledetail");
        System.out.println("  record " + r.getString("billno") + " of " + e.getString("srcbillnumber") + ": result "
                + r.getString("settleresult") + ", purchase-in " + e.getString("purinbillnumber") + " ("
                + e.getString("purinbillstatus") + "), inventory " + e.getString("invbillnumber") + " ("
                + e.getString("invbillstatus") + ") " + detail.substring(0, Math.min(detail.length(), 60)));
    }

    private static void printBills() {
        // Prints each transfer bill's first entry only, showing where settlement left its status
        // fields.
        for (DynamicObject bill : DataStore.all("pm_transferbill")) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
            System.out.println("  transfer bill " + bill.getString("billno") + " org " + bill.getString("org.number")
                    + " settlestatus " + entry.getString("settlestatus") + " excutedstatus " + entry.getString("excutedstatus"));
        }
    }
}
