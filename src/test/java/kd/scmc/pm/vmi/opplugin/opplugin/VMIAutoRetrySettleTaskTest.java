/*
 * Calls VMIAutoRetrySettleTask.execute directly with a string parameter map, as the scheduler
 * would, after setting user 1 and org 100 in RequestContext. A failed lot is made first by running
 * VMICycleSettleTask on T3 while a registered hook makes purchase-in audits throw. Whether that
 * hook is still registered during the retry decides its outcome. Each run is judged by the stored
 * settle records and by the contents and titles of the wf_msg_message rows it leaves.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;

/**
 * The auto-retry settle task, fired as the scheduler fires it, re-settles failed lots or settles the
 * pending transfer bills, and sends the user one message with the outcome.
 */
class VMIAutoRetrySettleTaskTest {

    @BeforeEach
    void load() {
        StandIn.reset();
        StandIn.loadData("tasks-test.json");
        // The tasks read user and org through RequestContext.get, which is why fire passes it
        // explicitly.
        RequestContext.set(1L, 100L);
    }

    private static Map<String, Object> params(String... keyValues) {
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. With no arguments the map is empty,
        // never null.
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static void fire(String... keyValues) {
        new VMIAutoRetrySettleTask().execute(RequestContext.get(), params(keyValues));
    }

    /**
     * The hook throws only on audit of im_purinbill, so the cycle task still writes a settle
     * record but marks it failed.
     */
    private static final OperationHooks.Hook REFUSE = new OperationHooks.Hook() {
        @Override
        public void beforeWork(String entity, String opType, DynamicObject[] bills) {
            if ("im_purinbill".equals(entity) && "audit".equals(opType)) {
                throw new IllegalStateException("period closed");
            }
        }
    };

    /** Settles T3 (org INV2) by the cycle task while the platform refuses to audit purchase-in bills. */
    private static DynamicObject failedLotOfT3() {
        OperationHooks.register(REFUSE);
        // finally unregisters the hook even when the task throws, so later steps of the test run
        // without it.
        try {
            new VMICycleSettleTask().execute(RequestContext.get(), params("transferbillids", "[3]"));
        } finally {
            OperationHooks.unregister(REFUSE);
        }
        // The cycle task's own messages are deleted, so contents() later sees only what the retry
        // task sends.
        DataStore.all("wf_msg_message").forEach(m -> DataStore.delete("wf_msg_message", m.getPkValue()));
        // get(0) assumes T3 yields exactly one record, and result B marks it failed.
        DynamicObject record = DataStore.all("pm_vmisettlerecord").get(0);
        assertEquals("B", record.getString("settleresult"));
        return record;
    }

    private static List<String> contents() {
        return DataStore.all("wf_msg_message").stream().map(m -> m.getString("content")).toList();
    }

    private static DynamicObject purIn(DynamicObject record) {
        // The purchase-in id comes from the record's first entry, and the bill is re-read from
        // DataStore on each call.
        long id = record.getDynamicObjectCollection("billentry").get(0).getLong("purinbillid");
        return DataStore.get("im_purinbill", id);
    }

    @Test
    void retriesTheFailedLotOnceItsCauseIsGoneAndWritesTheUserOntoItsBills() {
        DynamicObject record = failedLotOfT3();
        assertEquals("B", purIn(record).getString("billstatus"));
        // The count of open cursors must be the same after the run, so the task has to close every
        // dataset it opens.
        int openCursors = ListDataSet.openCursors();

        fire("invorg_no", "INV2", "settlementStatus", "fail", "updateOpUser", "true");
        assertEquals(openCursors, ListDataSet.openCursors());

        record = DataStore.get("pm_vmisettlerecord", record.getPkValue());
        assertEquals("A", record.getString("settleresult"));
        assertEquals("C", purIn(record).getString("billstatus"));
        // T3's auditor (user 2) goes onto the virtual bills the retry touched.
        assertEquals(2L, purIn(record).getLong("creator"));
        // The message counts one retry, one success and no failure.
        assertEquals(List.of("VMI重试结算调度作业，重试1单，成功1单，失败0单，如有失败请查看VMI结算记录结算详情。"), contents());
        assertEquals("自动重试结算任务成功。", DataStore.all("wf_msg_message").get(0).getString("title"));
    }

    @Test
    void aRetryThatFailsAgainStillSendsItsMessage() {
        failedLotOfT3();
        OperationHooks.register(REFUSE);
        try {
            // With the hook back in place the retry fails again, yet its message is still sent,
            // counting one failure.
            fire("invorg_no", "INV2", "settlementStatus", "fail", "updateOpUser", "true");
        } finally {
            OperationHooks.unregister(REFUSE);
        }
        assertEquals(List.of("VMI重试结算调度作业，重试1单，成功0单，失败1单，如有失败请查看VMI结算记录结算详情。"), contents());
    }

    @Test
    void warnSettlesAGiftRowOfAnOtherOutBillAtPriceZero() {
        DynamicObject t3 = DataStore.get("pm_transferbill", 3L);
        DynamicObject entry = t3.getDynamicObjectCollection("billentry").get(0);
        // A gift row (ispresent true) whose source is im_otheroutbill must reach the purchase-in
        // bill with zero price and zero price with tax.
        entry.set("ispresent", true);
        entry.set("srcbillentity", "im_otheroutbill");
        DataStore.save(t3);

        // warn settles INV2's pending bills in the three days before 2026-03-10 instead of
        // retrying failed lots.
        fire("invorg_no", "INV2", "settlementStatus", "warn", "basisday", "2026-03-10", "beforebasisdays", "3");

        DynamicObject purInEntry = purIn(DataStore.all("pm_vmisettlerecord").get(0)).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, purInEntry.getBigDecimal("price").signum());
        assertEquals(0, purInEntry.getBigDecimal("priceandtax").signum());
    }

    @Test
    void failedLotsAreFilteredByOrgAndCreationDate() {
        DynamicObject record = failedLotOfT3();

        // Each fire misses the failed lot in one way: the wrong inventory org, a purchase org the
        // lot does not carry, or a basis day before the record was created.
        fire("invorg_no", "INV1", "settlementStatus", "fail");
        fire("invorg_no", "INV2", "purorg_no", "PUR2");
        fire("invorg_no", "INV2", "basisday", "2020-01-01");

        // Nothing fits, so nothing is retried and no message goes out.
        assertEquals("B", DataStore.get("pm_vmisettlerecord", record.getPkValue()).getString("settleresult"));
        assertTrue(contents().isEmpty());
    }

    @Test
    void warnPricesAndSettlesThePendingBillsButLeavesFailedLots() {
        DynamicObject t3 = DataStore.get("pm_transferbill", 3L);
        DynamicObject entry = t3.getDynamicObjectCollection("billentry").get(0);
        // With price and amounts zeroed, the purchase-in entry still ends with price 3, so the
        // task prices the bill before settling it.
        entry.set("price", 0);
        entry.set("priceandtax", 0);
        entry.set("amountandtax", 0);
        DataStore.save(t3);

        fire("invorg_no", "INV2", "settlementStatus", "warn", "basisday", "2026-03-10", "beforebasisdays", "3");

        DynamicObject record = DataStore.all("pm_vmisettlerecord").get(0);
        assertEquals("A", record.getString("settleresult"));
        assertEquals(0, new BigDecimal("3").compareTo(
                purIn(record).getDynamicObjectCollection("billentry").get(0).getBigDecimal("price")));
        assertEquals(List.of("VMI重试结算调度作业，重试1单，成功1单，失败0单，如有失败请查看VMI结算记录结算详情。"), contents());
    }

    @Test
    void anInvalidParameterSetEndsInItsMessage() {
        // Each fire fails one check, in this order: no parameters, no inventory org, an unknown
        // inventory org, an unknown purchase org, beforebasisdays above 30, and beforebasisdays
        // that is not a number. Each produces its own message and no settle record.
        fire();
        fire("purorg_no", "PUR1");
        fire("invorg_no", "NOPE");
        fire("invorg_no", "INV1", "purorg_no", "NOPE");
        fire("invorg_no", "INV1", "beforebasisdays", "31");
        fire("invorg_no", "INV1", "beforebasisdays", "x");

        assertEquals(List.of("VMI自动重试结算参数信息为空，无法进行VMI重试结算。", "VMI自动重试结算库存组织为空。",
                "VMI自动重试结算库存组织不存在。", "VMI自动重试结算采购组织不存在。",
                "VMI自动重试结算的提前天数必录，且控制在0到30天之间。", "VMI自动重试结算的提前天数设置错误，请修改后再试。"), contents());
        DataStore.all("wf_msg_message").forEach(m -> assertEquals("自动重试结算任务失败。", m.getString("title")));
        assertTrue(DataStore.all("pm_vmisettlerecord").isEmpty());
    }
}
