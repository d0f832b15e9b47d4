/*
 * Drives the audit operation on pm_transferbill through OperationServiceHelper and reads the saved
 * rows back from DataStore. The tests check what audit writes on each entry (settle org from the
 * focus settle rule, prices when the model quotes). They also check that only a committed audit of
 * a real-time bill is published once on the queue and acknowledged. Finally they cover what
 * follows a failed settle: a message to the user, and a retry of failed lots once failedlot.json
 * is loaded on top of audit.json.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;

/**
 * Auditing transfer bills: settle orgs from the focus settle rules, prices from the price list when
 * the model asks, and after the commit the real-time settle through the queue.
 */
class TransferBillAuditOpTest {

    @BeforeEach
    void load() {
        StandIn.reset();
        StandIn.loadData("example/data/audit.json");
    }

    private static OperationResult audit(Object... ids) {
        // Ids travel as an Object array; OperateOption.create supplies default options.
        return OperationServiceHelper.executeOperate("audit", "pm_transferbill", ids, OperateOption.create());
    }

    private static DynamicObject entry(long billId) {
        return DataStore.get("pm_transferbill", billId).getDynamicObjectCollection("billentry").get(0);
    }

    private static void update(String entity, Object pk, String field, Object value) {
        // Loads, changes and saves one row, so a test can alter the data before the operation
        // runs.
        DynamicObject row = DataStore.get(entity, pk);
        row.set(field, value);
        DataStore.save(row);
    }

    private static List<DynamicObject> records() {
        return DataStore.all("pm_vmisettlerecord");
    }

    @Test
    void auditWritesSettleOrgsAndPricesAndSettlesOnlyTheRealTimeBill() {
        assertTrue(audit(1L, 2L).isSuccess());

        // Both bills get settle org 104 from the focus settle rules, whatever their purchase org.
        assertEquals(104L, entry(1L).getLong("entrysettleorg"));
        assertEquals(104L, entry(2L).getLong("entrysettleorg"));
        assertEquals(0, new BigDecimal("10").compareTo(entry(1L).getBigDecimal("price")));
        // assertEquals on BigDecimal also compares scale, so the two-decimal amount is part of
        // what is asserted, unlike the price checks that use compareTo.
        assertEquals(new BigDecimal("113.00"), entry(1L).getBigDecimal("amountandtax"));
        assertEquals(0, new BigDecimal("11.3").compareTo(entry(2L).getBigDecimal("priceandtax")));
        assertEquals(new BigDecimal("45.20"), entry(2L).getBigDecimal("amountandtax"));
        // Equal delivered and acked ids mean every delivered message was acknowledged. A count of
        // 1 means only the real-time bill 1 was published.
        assertEquals(MQFactory.getDeliveredIds(), MQFactory.getAckedIds());
        assertEquals(1, MQFactory.getDeliveredCount());
        assertEquals(1, records().size());
        DynamicObject record = records().get(0);
        // The single record is the real-time settle of bill 1, with result A, type B and srcbillid
        // 1 on its entry.
        assertEquals("A", record.getString("settleresult"));
        assertEquals("B", record.getString("settletype"));
        assertEquals(1L, record.getDynamicObjectCollection("billentry").get(0).getLong("srcbillid"));
        assertEquals("C", DataStore.all("im_purinbill").get(0).getString("billstatus"));
        assertEquals("C", DataStore.all("im_otheroutbill").get(0).getString("billstatus"));
    }

    @Test
    void entriesAreLeftAloneWithoutARuleOrWhenTheModelDoesNotQuote() {
        // Clearing settleorg on purorg 101's rule and deleting every other rule leaves no rule
        // that yields an org. isquoteprice false stops pricing.
        DataStore.all("pm_vmifocussettlerule").forEach(rule -> {
            if (rule.getLong("purorg") == 101L) {
                update("pm_vmifocussettlerule", rule.getPkValue(), "settleorg", null);
            } else {
                DataStore.delete("pm_vmifocussettlerule", rule.getPkValue());
            }
        });
        update("pm_vmisettlemodel", 1L, "isquoteprice", false);
        for (long billId : new long[] {1L, 2L}) {
            DynamicObject bill = DataStore.get("pm_transferbill", billId);
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
            // Values written here before the audit must survive it unchanged.
            entry.set("entrysettleorg", 103L);
            entry.set("price", new BigDecimal("5"));
            entry.set("amountandtax", new BigDecimal("7"));
            DataStore.save(bill);
        }

        assertTrue(audit(1L, 2L).isSuccess());

        for (long billId : new long[] {1L, 2L}) {
            assertEquals(103L, entry(billId).getLong("entrysettleorg"));
            // equals also checks scale, so the audit must not rewrite these values even with an
            // equal number such as 5.00.
            assertEquals(new BigDecimal("5"), entry(billId).getBigDecimal("price"));
            assertEquals(new BigDecimal("7"), entry(billId).getBigDecimal("amountandtax"));
        }
    }

    @Test
    void onlyCommittedAuditsOfRealTimeOrgsArePublished() {
        // Bill 2's org is not real-time, so auditing it publishes nothing.
        assertTrue(audit(2L).isSuccess());
        assertEquals(0, MQFactory.getDeliveredCount());

        // The audit runs inside TX.required and the lambda then throws, rolling it back. Bill 1
        // stays at B, no record is written and nothing is delivered, because publishing waits for
        // the commit.
        assertThrows(IllegalStateException.class, () -> TX.required(() -> {
            audit(1L);
            throw new IllegalStateException("rolled back");
        }));
        assertEquals(0, MQFactory.getDeliveredCount());
        assertEquals("B", DataStore.get("pm_transferbill", 1L).getString("billstatus"));
        assertTrue(records().isEmpty());
    }

    @Test
    void aFailedSettleIsToldToTheUserAndFailedLotsAreRetriedWhenTheParameterIsOn() {
        // Bill 3's settle fails, yet the audit still succeeds. The failure reaches user 1 as one
        // message naming T3.
        assertTrue(audit(3L).isSuccess());
        List<DynamicObject> messages = DataStore.all("wf_msg_message");
        assertEquals(1, messages.size());
        assertEquals("1", messages.get(0).getString("userids"));
        assertEquals("物权转移单 T3 结算失败。", messages.get(0).getString("content"));

        StandIn.loadData("audit/failedlot.json");
        DynamicObject bill = DataStore.get("pm_transferbill", 1L);
        bill.getDynamicObjectCollection("billentry").get(0).set("excutedstatus", "B");
        DataStore.save(bill);

        // With failedlot.json loaded, auditing bill 1 also retries failed record 800. That record
        // turns to A, bills 900 and 901 are audited, and the record count stays at 1.
        assertTrue(audit(1L).isSuccess());

        assertEquals("A", DataStore.get("pm_vmisettlerecord", 800L).getString("settleresult"));
        assertEquals("C", DataStore.get("im_purinbill", 900L).getString("billstatus"));
        assertEquals("C", DataStore.get("im_otheroutbill", 901L).getString("billstatus"));
        assertEquals(1, records().size());
    }
}
