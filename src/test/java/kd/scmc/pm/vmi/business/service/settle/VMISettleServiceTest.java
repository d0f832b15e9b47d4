package kd.scmc.pm.vmi.business.service.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * The settlement core as its callers start it: a manual settle (the settle screen, with entryinfo
 * and settledate) and a cycle settle (the scheduled task).
 */
class VMISettleServiceTest {

    @BeforeEach
    void load() {
        StandIn.reset();
        StandIn.loadData("settle-test.json");
    }

    private static VMISettleResult settle(VMISettleTypeEnum type, Map<String, String> param, long... entryAndBill) {
        Map<Long, Long> map = new HashMap<>();
        for (int i = 0; i < entryAndBill.length; i += 2) {
            map.put(entryAndBill[i], entryAndBill[i + 1]);
        }
        VMISettleParam settleParam = new VMISettleParam(type);
        settleParam.setTransferEntryIdAndBillIdMap(map);
        settleParam.setParam(param);
        return VMISettleService.vmiSettle(settleParam);
    }

    private static VMISettleResult cycle(long... entryAndBill) {
        return settle(VMISettleTypeEnum.CYCLE, new HashMap<>(), entryAndBill);
    }

    /** The screen's param: entryinfo keyed by entry id, every entry with its quantity to settle and its prices. */
    private static Map<String, String> manual(String... entryAndQty) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < entryAndQty.length; i += 2) {
            String q = entryAndQty[i + 1];
            json.append(i == 0 ? "" : ",").append('"').append(entryAndQty[i]).append("\":{\"qty\":").append(q)
                    .append(",\"baseqty\":").append(q).append(",\"auxqty\":0,\"ispresent\":false,\"price\":5,"
                            + "\"priceandtax\":5.65,\"amountandtax\":").append(q).append('}');
        }
        Map<String, String> param = new HashMap<>();
        param.put("entryinfo", json.append('}').toString());
        param.put("settledate", String.valueOf(System.currentTimeMillis()));
        return param;
    }

    private static DynamicObject entry(long billId) {
        return DataStore.get("pm_transferbill", billId).getDynamicObjectCollection("billentry").get(0);
    }

    private static List<DynamicObject> all(String entity) {
        return DataStore.all(entity);
    }

    @Test
    void manualSettleMakesAuditedVirtualBillsRecordsAndWriteBack() {
        VMISettleResult result = settle(VMISettleTypeEnum.MANUAL, manual("11", "10", "21", "4"), 11L, 1L, 21L, 2L);

        assertTrue(result.isSuccess(), result.getSettleFailMsgs().toString());
        assertEquals(Set.of(1L, 2L), Set.copyOf(result.getSuccessIds()));
        List<DynamicObject> records = all("pm_vmisettlerecord");
        assertEquals(2, records.size());
        assertEquals(records.get(0).getString("settlelotno"), records.get(1).getString("settlelotno"));
        for (DynamicObject record : records) {
            assertEquals("A", record.getString("settleresult"));
            DynamicObject re = record.getDynamicObjectCollection("billentry").get(0);
            DynamicObject purIn = DataStore.get("im_purinbill", re.getLong("purinbillid"));
            DynamicObject inv = DataStore.get("im_otheroutbill", re.getLong("invbillid"));
            assertEquals("C", purIn.getString("billstatus"));
            assertEquals("C", inv.getString("billstatus"));
            assertEquals(0, re.getBigDecimal("qty").compareTo(
                    purIn.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
        }
        assertEquals(2, all("im_purinbill").size());
        assertEquals(2, all("im_otheroutbill").size());
        for (long billId : new long[] {1L, 2L}) {
            DynamicObject e = entry(billId);
            assertEquals(0, e.getBigDecimal("qty").compareTo(e.getBigDecimal("joinqty")));
            assertEquals(0, e.getBigDecimal("qty").compareTo(e.getBigDecimal("excutedqty")));
            assertEquals("C", e.getString("settlestatus"));
            assertEquals("A", e.getString("excutedstatus"));
        }
        assertEquals(1, all("pm_vmisettlelog_new").size());
    }

    @Test
    void interCompanyBillGetsOnlyAnAuditedPurchaseIn() {
        VMISettleResult result = cycle(31L, 3L);

        assertTrue(result.isSuccess(), result.getSettleFailMsgs().toString());
        assertEquals(1, all("im_purinbill").size());
        assertEquals("C", all("im_purinbill").get(0).getString("billstatus"));
        assertTrue(all("im_otheroutbill").isEmpty());
        DynamicObject record = all("pm_vmisettlerecord").get(0);
        assertEquals("A", record.getString("settleresult"));
        assertTrue(record.getBoolean("isintertransaction"));
        assertEquals(0, new BigDecimal(6).compareTo(entry(3L).getBigDecimal("joinqty")));
    }

    @Test
    void billWithoutModelFailsAndLeavesNoVirtualBill() {
        VMISettleResult result = cycle(41L, 4L);

        assertFalse(result.isSuccess());
        assertEquals("请配置VMI结算模型后再进行结算。", result.getMessage());
        assertTrue(all("im_purinbill").isEmpty());
        assertTrue(all("im_otheroutbill").isEmpty());
        assertEquals("A", entry(4L).getString("settlestatus"));
    }

    @Test
    void failedInventoryPushFailsTheRecordAndDeletesThePurchaseIn() {
        VMISettleResult result = cycle(51L, 5L);

        assertFalse(result.isSuccess());
        assertEquals(List.of(5L), result.getFailIds());
        DynamicObject record = all("pm_vmisettlerecord").get(0);
        assertFalse("A".equals(record.getString("settleresult")));
        assertTrue(record.getString("settledetail").contains("rule_transfer2otherout"));
        assertTrue(all("im_purinbill").isEmpty());
        assertTrue(all("botp_bfrow").isEmpty());
        DynamicObject e = entry(5L);
        assertEquals(0, BigDecimal.ZERO.compareTo(e.getBigDecimal("joinqty")));
        assertEquals("A", e.getString("excutedstatus"));
    }

    @Test
    void priceFilterDropsNonGiftRowsWithoutPriceOnly() {
        VMISettleResult result = cycle(61L, 6L, 62L, 6L, 71L, 7L);

        assertEquals(List.of(6L), result.getSuccessIds());
        assertEquals(List.of(7L), result.getFailIds());
        assertEquals("价格信息为空，不能进行结算。", result.getSettleFailMsgs().get(7L));
        assertEquals(2, all("im_purinbill").get(0).getDynamicObjectCollection("billentry").size());
        assertEquals("A", DataStore.get("pm_transferbill", 7L).getDynamicObjectCollection("billentry").get(0)
                .getString("settlestatus"));
    }

    @Test
    void partialManualSettleLeavesStatusBAndCycleSettlesTheRest() {
        assertTrue(settle(VMISettleTypeEnum.MANUAL, manual("11", "6"), 11L, 1L).isSuccess());
        assertEquals("B", entry(1L).getString("settlestatus"));
        assertEquals(0, new BigDecimal(6).compareTo(entry(1L).getBigDecimal("excutedqty")));

        assertTrue(cycle(11L, 1L).isSuccess());
        DynamicObject e = entry(1L);
        assertEquals("C", e.getString("settlestatus"));
        assertEquals(0, new BigDecimal(10).compareTo(e.getBigDecimal("joinqty")));
        assertEquals(0, new BigDecimal(10).compareTo(e.getBigDecimal("excutedqty")));
        assertEquals(new BigDecimal(4), all("im_purinbill").get(1).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("qty").stripTrailingZeros());
    }

    @Test
    void mutexRefusesABillAlreadyBeingSettled() {
        Set<Long> locked = VMIMutexHelper.addDoVMIOPMutex(Collections.singletonMap(1L, "T1"));
        try {
            VMISettleResult result = settle(VMISettleTypeEnum.MANUAL, manual("11", "10"), 11L, 1L);
            assertFalse(result.isSuccess());
            assertEquals("当前选中的待结算记录正在执行其他VMI操作，请稍后再试。", result.getMessage());
            assertTrue(all("im_purinbill").isEmpty());
        } finally {
            VMIMutexHelper.releaseVMIOPMutex(locked);
        }
        assertTrue(cycle(11L, 1L).isSuccess());
    }
}
