/*
 * Fires VMICycleSettleTask.execute directly with a parameter map built from key, value pairs, as
 * the scheduler would, after setting user 1 and org 100 in RequestContext. Results are read as a
 * sorted set of bill number plus settle result, so T1A means T1 settled with result A, alongside
 * the wf_msg_message rows. Data loaded before each test stays for the whole test, so later fires
 * see the bills earlier fires already settled.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;

/**
 * The cycle settle task, fired as the scheduler fires it, settles the transfer bills its parameters
 * select and reports to the user through the message centre.
 */
class VMICycleSettleTaskTest {

    @BeforeEach
    void load() {
        StandIn.reset();
        StandIn.loadData("tasks-test.json");
        RequestContext.set(1L, 100L);
    }

    private static void fire(String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // No pairs yields a null map, which the task reports as missing parameters.
        new VMICycleSettleTask().execute(RequestContext.get(), keyValues.length == 0 ? null : params);
    }

    /** Bill numbers of the transfer bills the stored settle records name, with their results. */
    private static TreeSet<String> settled() {
        TreeSet<String> bills = new TreeSet<>();
        for (DynamicObject record : DataStore.all("pm_vmisettlerecord")) {
            for (DynamicObject entry : record.getDynamicObjectCollection("billentry")) {
                // Number and result are joined into one string per entry. TreeSet sorts them and
                // drops duplicates, so an entry named by two records with the same result appears
                // once.
                bills.add(entry.getString("srcbillnumber") + record.getString("settleresult"));
            }
        }
        return bills;
    }

    private static List<DynamicObject> messages() {
        return DataStore.all("wf_msg_message");
    }

    @Test
    void settlesTheBillsOfTheInventoryOrgCreatedInTheWindowAndTellsTheReceiver() {
        // recuserid 2 sends the completion message to user 2, while failures below go to user 1.
        fire("invorg_no", "INV1", "basisday", "2026-03-10", "beforebasisdays", "3", "recuserid", "2");

        // T3 belongs to another org, T4 was created before the window.
        assertEquals(new TreeSet<>(List.of("T1A", "T2A")), settled());
        assertEquals("C", DataStore.get("pm_transferbill", 1L).getDynamicObjectCollection("billentry").get(0)
                .getString("settlestatus"));
        assertEquals(1, messages().size());
        DynamicObject msg = messages().get(0);
        assertEquals("2", msg.getString("userids"));
        assertEquals("物权转移单周期结算任务已完成。", msg.getString("title"));
        assertTrue(msg.getString("content").startsWith("物权转移单结算成功，结算记录为"), msg.getString("content"));
        assertEquals("pm_transferbill", msg.getString("entitynumber"));
    }

    @Test
    void missingOrUnknownOrgOrNoParametersSettleNothingAndSendTheFailure() {
        // Three bad parameter sets: none at all, no inventory org, and an unknown inventory org.
        // Each sends one failure message to user 1.
        fire();
        fire("basisday", "2026-03-10");
        fire("invorg_no", "NOPE");

        assertTrue(settled().isEmpty());
        assertEquals(List.of("VMI周期结算参数信息为空，无法进行VMI结算。", "VMI周期结算库存组织为空。", "VMI周期结算库存组织不存在。"),
                messages().stream().map(m -> m.getString("content")).toList());
        messages().forEach(m -> assertEquals("物权转移单周期结算任务失败。", m.getString("title")));
        messages().forEach(m -> assertEquals("1", m.getString("userids")));
    }

    @Test
    void billOrEntryIdsSettleThoseBillsWhateverTheirOrgAndDate() {
        // Explicit bill or entry ids bypass the org and date filters. Entry 41 belongs to T4, and
        // each fire sends its own message.
        fire("transferbillids", "[3]");
        assertEquals(new TreeSet<>(List.of("T3A")), settled());

        fire("transferbillentryids", "[41]");
        assertEquals(new TreeSet<>(List.of("T3A", "T4A")), settled());
        assertEquals(2, messages().size());
    }

    @Test
    void purchaseOrgAndWindowNarrowTheBills() {
        // Ten days back from 03-10 reaches 03-01, so T4 falls inside the window.
        fire("invorg_no", "INV1", "purorg_no", "PUR1", "basisday", "2026-03-10", "beforebasisdays", "10");
        // T2 has another purchase org; T4 (created 03-01) is inside a ten-day window.
        assertEquals(new TreeSet<>(List.of("T1A", "T4A")), settled());

        // beforebasisdays 0 narrows the window to the basis day alone.
        fire("invorg_no", "INV1", "basisday", "2026-03-08", "beforebasisdays", "0");
        // Only the day 03-08 is left: T1 is settled already, T2 was created on 03-09.
        assertEquals(new TreeSet<>(List.of("T1A", "T4A")), settled());
    }

    @Test
    void batchesRunInTurnAndAFailedBatchStopsTheRest() {
        DynamicObject bill = DataStore.get("pm_transferbill", 1L);
        // amountandtax 0 makes T1 fail. batchcount 1 puts each bill in its own batch, so T1's
        // failure leaves T2 unsettled and one failure message names T1.
        bill.getDynamicObjectCollection("billentry").get(0).set("amountandtax", 0);
        DataStore.save(bill);

        fire("invorg_no", "INV1", "basisday", "2026-03-10", "beforebasisdays", "3", "batchcount", "1");

        // T1 has no amount and fails alone in its batch; T2's batch never runs.
        assertEquals(new TreeSet<>(List.of("T1B")), settled());
        assertEquals(1, messages().size());
        assertEquals("物权转移单周期结算任务失败。", messages().get(0).getString("title"));
        assertEquals("物权转移单“[T1]”结算失败。", messages().get(0).getString("content"));
    }
}
