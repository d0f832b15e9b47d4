/*
 * Calls VMISettleService.vmiSettle the way its callers do: manually, with per-entry quantities and
 * prices, or by cycle, with no entry info. It then checks the purchase-in and other-out bills, the
 * settle records, the write-back on the transfer entries and the settle log. Each test reloads
 * settle-test.json first, so counts of stored bills always start from that data.
 */
package kd.scmc.pm.vmi.business.service.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.helper.BotpHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/** The settlement core as its callers start it: manual (the settle screen) and cycle (the task). */
class VMISettleServiceTest {

    @BeforeEach
    void load() {
        // Resetting before the reload keeps bills saved by one test out of the next. The size and
        // isEmpty assertions depend on this.
        StandIn.reset();
        StandIn.loadData("settle-test.json");
    }

    /** Entry ids in the data are their bill's id and a digit (entry 62 of bill 6). */
    private static VMISettleResult settle(VMISettleTypeEnum type, Map<String, String> param, long... entryIds) {
        // The bill id is the entry id divided by 10, so entry 81 maps to bill 8 and entry 11 to
        // bill 1.
        Map<Long, Long> map = new HashMap<>();
        for (long entryId : entryIds) {
            map.put(entryId, entryId / 10);
        }
        VMISettleParam settleParam = new VMISettleParam(type);
        settleParam.setTransferEntryIdAndBillIdMap(map);
        settleParam.setParam(param);
        return VMISettleService.vmiSettle(settleParam);
    }

    private static VMISettleResult cycle(long... entryIds) {
        return settle(VMISettleTypeEnum.CYCLE, Map.of(), entryIds);
    }

    /** As the screen: entryinfo keyed by entry id (quantity to settle, prices) and settledate. */
    private static VMISettleResult manual(int... entryAndQty) {
        // Arguments come in pairs of entry id and quantity. For example, manual(11, 10, 21, 4)
        // settles 10 of entry 11 and 4 of entry 21 in one call.
        StringJoiner info = new StringJoiner(",", "{", "}");
        long[] entryIds = new long[entryAndQty.length / 2];
        for (int i = 0; i < entryAndQty.length; i += 2) {
            entryIds[i / 2] = entryAndQty[i];
            // %2$d reuses the quantity for baseqty and amountandtax, so each manual row's amount
            // equals its quantity (qty 3 gives amountandtax 3). Every row uses price 5 and
            // priceandtax 5.65.
            info.add(String.format("\"%d\":{\"qty\":%d,\"baseqty\":%2$d,\"auxqty\":0,\"ispresent\":false,\"price\":5,"
                    + "\"priceandtax\":5.65,\"amountandtax\":%2$d}", entryAndQty[i], entryAndQty[i + 1]));
        }
        // settledate is sent as the current time in milliseconds, written as a string.
        return settle(VMISettleTypeEnum.MANUAL, Map.of("entryinfo", info.toString(), "settledate",
                String.valueOf(System.currentTimeMillis())), entryIds);
    }

    private static DynamicObject entry(long billId) {
        // Returns the bill's first entry. Tests read it as the settled entry, for example
        // entry(2L) after settling entry 21.
        return DataStore.get("pm_transferbill", billId).getDynamicObjectCollection("billentry").get(0);
    }

    private static int qty(DynamicObject row, String field) {
        // intValue drops any fraction, so these comparisons are only meaningful for whole
        // quantities.
        return row.getBigDecimal(field).intValue();
    }

    private static List<DynamicObject> all(String entity) {
        return DataStore.all(entity);
    }

    @Test
    void manualSettleMakesAuditedVirtualBillsRecordsAndWriteBack() {
        // Entries 11 and 21 are on bills 1 and 2. Settling them in one call puts both records in
        // one lot with a shared settlelotno and writes a single log row.
        VMISettleResult result = manual(11, 10, 21, 4);
        assertEquals(Set.of(1L, 2L), Set.copyOf(result.getSuccessIds()), result.getSettleFailMsgs().toString());
        List<DynamicObject> records = all("pm_vmisettlerecord");
        assertEquals(2, records.size());
        assertEquals(records.get(0).getString("settlelotno"), records.get(1).getString("settlelotno"));
        for (DynamicObject record : records) {
            assertEquals("A", record.getString("settleresult"));
            DynamicObject re = record.getDynamicObjectCollection("billentry").get(0);
            assertEquals("C", DataStore.get("im_purinbill", re.getLong("purinbillid")).getString("billstatus"));
            assertEquals("C", DataStore.get("im_otheroutbill", re.getLong("invbillid")).getString("billstatus"));
        }
        // One purchase-in and one other-out per settled bill gives two of each.
        assertEquals(List.of(2, 2), List.of(all("im_purinbill").size(), all("im_otheroutbill").size()));
        for (DynamicObject e : List.of(entry(1L), entry(2L))) {
            // Settling the whole quantity writes it back to both joinqty and excutedqty and moves
            // settlestatus to C.
            assertEquals(qty(e, "qty"), qty(e, "joinqty"));
            assertEquals(qty(e, "qty"), qty(e, "excutedqty"));
            assertEquals("C", e.getString("settlestatus"));
            assertEquals("A", e.getString("excutedstatus"));
        }
        assertEquals(1, all("pm_vmisettlelog_new").size());
    }

    @Test
    void purchaseInPerTransferBillAndSupplierCarriesTaxPriceAndAmount() {
        // Bill 8's two entries give two purchase-ins.
        assertTrue(cycle(81L, 82L).isSuccess());
        assertEquals(2, all("im_purinbill").size());
        List<DynamicObject> sources = DataStore.get("pm_transferbill", 8L).getDynamicObjectCollection("billentry");
        for (DynamicObject re : all("pm_vmisettlerecord").get(0).getDynamicObjectCollection("billentry")) {
            // srcbillentryid links each record entry back to the transfer entry it settled. The
            // tax fields are compared as strings.
            DynamicObject src = sources.stream().filter(e -> e.getLong("id") == re.getLong("srcbillentryid")).findFirst().get();
            DynamicObject purIn = DataStore.get("im_purinbill", re.getLong("purinbillid"));
            assertEquals(src.getLong("supplier"), purIn.getLong("supplier"));
            for (String field : List.of("taxrateid", "taxrate", "priceandtax", "amountandtax")) {
                assertEquals(src.getString(field), purIn.getDynamicObjectCollection("billentry").get(0).getString(field), field);
            }
        }
    }

    @Test
    void interCompanyBillGetsOnlyAnAuditedPurchaseIn() {
        // The assertion compares lists, so the success ids must keep the order the entries were
        // passed: bill 3, then bill 2.
        VMISettleResult result = cycle(31L, 21L);
        assertEquals(List.of(3L, 2L), result.getSuccessIds(), result.getSettleFailMsgs().toString());
        all("im_purinbill").forEach(b -> assertEquals("C", b.getString("billstatus")));
        // Both bills get a purchase-in but only one other-out is made, so bill 3 gets its
        // purchase-in alone.
        assertEquals(List.of(2, 1), List.of(all("im_purinbill").size(), all("im_otheroutbill").size()));
        all("pm_vmisettlerecord").forEach(r -> assertEquals("A", r.getString("settleresult")));
        assertEquals(6, qty(entry(3L), "joinqty"));
    }

    @Test
    void billWithoutModelFailsAndLeavesNoVirtualBill() {
        // Bill 4 has no settlement model, so the call fails with that message and neither kind of
        // bill exists afterwards.
        VMISettleResult result = cycle(41L);
        assertFalse(result.isSuccess());
        assertEquals("请配置VMI结算模型后再进行结算。", result.getMessage());
        assertTrue(all("im_purinbill").isEmpty() && all("im_otheroutbill").isEmpty());
    }

    @Test
    void failedInventoryPushFailsTheRecordAndDeletesThePurchaseIn() {
        // Bill 5's push to other-out fails. Its record keeps a result other than A, and
        // settledetail names the rule. The purchase-in already made and its botp_bfrow links are
        // removed, and joinqty returns to 0.
        VMISettleResult result = cycle(51L);
        assertFalse(result.isSuccess());
        assertEquals(List.of(5L), result.getFailIds());
        DynamicObject record = all("pm_vmisettlerecord").get(0);
        assertFalse("A".equals(record.getString("settleresult")));
        assertTrue(record.getString("settledetail").contains("rule_transfer2otherout"));
        assertTrue(all("im_purinbill").isEmpty());
        assertTrue(all("botp_bfrow").isEmpty());
        assertEquals(0, qty(entry(5L), "joinqty"));
        assertEquals("A", entry(5L).getString("excutedstatus"));
    }

    @Test
    void leftoverDraftVirtualBillWithoutRecordIsDeletedBeforeSettling() {
        // A run that stopped after saving its purchase-in: a linked draft, no record.
        BotpHelper.pushAndSaveTargetBill("pm_transferbill", "im_purinbill", "billentry", "rule_transfer2purin",
                Map.of(11L, 1L), null);
        // The draft's key is kept so the test can show the settle replaced it rather than reusing
        // it.
        Object draftId = all("im_purinbill").get(0).getPkValue();

        assertTrue(cycle(11L).isSuccess());
        assertEquals(1, all("im_purinbill").size());
        // Exactly one purchase-in remains and its key differs from the draft's, so the leftover
        // was deleted and a new one was made.
        assertFalse(draftId.equals(all("im_purinbill").get(0).getPkValue()));
    }

    @Test
    void priceFilterDropsNonGiftRowsWithoutPriceOnly() {
        // Entries 61 and 62 are on bill 6 and entry 71 on bill 7. Bill 7 fails for lack of price.
        // Bill 6 succeeds, and both of its rows land on one purchase-in.
        VMISettleResult result = settle(VMISettleTypeEnum.CYCLE, Map.of("updateOpUser", "true"), 61L, 62L, 71L);
        assertEquals(List.of(6L), result.getSuccessIds());
        assertEquals(List.of(7L), result.getFailIds());
        assertEquals("价格信息为空，不能进行结算。", result.getSettleFailMsgs().get(7L));
        assertEquals(2, all("im_purinbill").get(0).getDynamicObjectCollection("billentry").size());
    }

    @Test
    void partialManualSettleLeavesStatusBAndCycleSettlesTheRestAtItsPrice() {
        // Settling 3 of entry 21's 4 leaves settlestatus B with excutedqty 3. The cycle then
        // settles the remaining 1, bringing joinqty and excutedqty to 4 and the status to C.
        assertTrue(manual(21, 3).isSuccess());
        assertEquals("B", entry(2L).getString("settlestatus"));
        assertEquals(3, qty(entry(2L), "excutedqty"));
        assertTrue(cycle(21L).isSuccess());
        DynamicObject e = entry(2L);
        assertEquals("C", e.getString("settlestatus"));
        assertEquals(4, qty(e, "joinqty"));
        assertEquals(4, qty(e, "excutedqty"));
        DynamicObject manual = all("im_purinbill").get(0).getDynamicObjectCollection("billentry").get(0);
        DynamicObject rest = all("im_purinbill").get(1).getDynamicObjectCollection("billentry").get(0);
        // The manual row's amount is 3 because the helper sets amountandtax to the quantity. The
        // cycle row settles 1 unit at priceandtax 5.65, giving an amount of 5.65.
        assertEquals(3, qty(manual, "amountandtax"));
        assertEquals(1, qty(rest, "qty"));
        assertEquals(new BigDecimal("5.65"), rest.getBigDecimal("amountandtax"));
        // A gift row, priced at a full discount, keeps its amount of 0 when the rest of it is settled.
        assertTrue(manual(63, 1).isSuccess());
        assertTrue(cycle(63L).isSuccess());
        // Index 3 is the fourth purchase-in, the one made by cycle(63L) after the three before it.
        assertEquals(0, all("im_purinbill").get(3).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("amountandtax").signum());
    }

    @Test
    void mutexRefusesABillAlreadyBeingSettled() {
        // Locking bill 1 under T1 makes the manual settle refuse before pushing anything. The
        // finally block releases the lock even if an assertion fails, so the later cycle can
        // settle the same entry.
        Set<Long> locked = VMIMutexHelper.addDoVMIOPMutex(Map.of(1L, "T1"));
        try {
            VMISettleResult result = manual(11, 10);
            assertFalse(result.isSuccess());
            assertEquals("当前选中的待结算记录正在执行其他VMI操作，请稍后再试。", result.getMessage());
            assertTrue(all("im_purinbill").isEmpty());
        } finally {
            VMIMutexHelper.releaseVMIOPMutex(locked);
        }
        assertTrue(cycle(11L).isSuccess());
    }

    @Test
    void billWithoutSourceFormIsReportedByTheModelCheck() {
        // Clearing srcbillform on bills 1 and 3 and saving them makes the model check fail for
        // those bills.
        for (long id : new long[] {1L, 3L}) {
            DynamicObject bill = DataStore.get("pm_transferbill", id);
            bill.set("srcbillform", null);
            DataStore.save(bill);
        }
        VMISettleResult result = cycle(11L, 21L);
        assertEquals("物权转移单源单实体为空，无法进行结算，请调整后再试。", result.getMessage());
        // Bill 3 on its own fails too and makes no purchase-in.
        result = cycle(31L);
        assertFalse(result.isSuccess());
        assertTrue(all("im_purinbill").isEmpty());
    }

    @Test
    void interCompanyEntryThatIsNotPushedStillLetsThePurchaseInBeAudited() {
        // Entry 32 was already pushed in full, so the rule pushes only entry 31.
        cycle(31L, 32L);
        assertEquals(1, all("im_purinbill").size());
        assertEquals("C", all("im_purinbill").get(0).getString("billstatus"));
    }

    @Test
    void groupSavedBeforeALaterGroupWithoutModelKeepsItsRecord() {
        // T9's entity has a model, but not for T9's org.
        VMISettleResult result = cycle(11L, 91L);
        assertEquals("结算失败：未找到匹配的VMI结算模型，请检查结算配置。", result.getMessage());
        assertEquals(1, all("pm_vmisettlerecord").size());
        assertEquals("A", all("pm_vmisettlerecord").get(0).getString("settleresult"));
    }
}
