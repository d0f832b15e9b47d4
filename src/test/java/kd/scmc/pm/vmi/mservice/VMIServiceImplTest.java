/*
 * Exercises the VMI service only through DispatchServiceHelper.invokeBizService, so each call
 * names its method as a string, passes untyped arguments and casts an untyped result, usually a
 * map with success and msg keys. Each test builds transfer bills from other-outbound sources with
 * generate, which asserts success and returns the first target id. Later calls (check, delete,
 * settle check, async settle) are judged against the bills that generate left in DataStore. Order
 * inside a test matters: a source can be pushed only once until its transfer bill is deleted.
 */
package kd.scmc.pm.vmi.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;

/**
 * The VMI service as another application reaches it: through the dispatcher, on other-outbound bills
 * OUT-1 (real-time purchase org), OUT-2 (purchase org not real-time) and OUT-3 (org without a model).
 */
class VMIServiceImplTest {

    @BeforeEach
    void load() {
        // Resetting before loading keeps bills made by an earlier test out of DataStore.all
        // counts, such as the single pm_transferbill expected after a refused second push.
        StandIn.reset();
        StandIn.loadData("service-test.json");
    }

    private static Object call(String method, Object... args) {
        // Arguments go in the order the named service method expects, and the caller casts the
        // Object that comes back.
        return DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", method, args);
    }

    @SuppressWarnings("unchecked")
    private static Long generate(Long srcId) {
        Map<String, Object> result = (Map<String, Object>) call("generateTransferBill", "im_otheroutbill", List.of(srcId), new HashMap<>());
        // The empty HashMap is generateTransferBill's fourth argument. Passing msg as the
        // assertion message makes a refused push show its reason.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("msg")));
        // Only the first target id is returned, so callers push one source at a time.
        return (Long) ((List<Object>) result.get("targetIds")).get(0);
    }

    private static DynamicObject entry(Long transferId) {
        // Bills built here carry one entry, so index 0 is the entry under test.
        return DataStore.get("pm_transferbill", transferId).getDynamicObjectCollection("billentry").get(0);
    }

    private static Map<?, ?> checkDelete(Long transferId) {
        return (Map<?, ?>) call("checkDeleteTransferBill", "pm_transferbill", List.of(transferId));
    }

    @Test
    void generateMakesAuditsAndSettlesTheTransferBill() {
        DynamicObject bill = DataStore.get("pm_transferbill", generate(1L));

        // Status C on both the transfer bill and the purchase-in bill shows that generate audits,
        // and for OUT-1's real-time purchase org also settles at once.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("im_otheroutbill", bill.getString("srcbillform.number"));
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals("OUT-1", entry.getString("srcbillnumber"));
        // compareTo ignores scale, so a stored 5.00 still matches 5.
        assertEquals(0, new BigDecimal("5").compareTo(entry.getBigDecimal("price")));
        assertEquals("C", entry.getString("settlestatus"));
        // get(0) relies on exactly one purchase-in bill existing after a single settle.
        assertEquals("C", DataStore.all("im_purinbill").get(0).getString("billstatus"));
    }

    @Test
    void checkAndGenerateRefuseBillsWithoutModelOrWithNothingLeft() {
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("checkGenerateTransferBill", "im_otheroutbill", List.of(1L, 2L))).get("success"));
        // SAL-1 from im_saloutbill has no settle model, so check refuses it and the message begins
        // with its bill number. Id 4 is the bill numbered OUT-3.
        Map<?, ?> noModel = (Map<?, ?>) call("checkGenerateTransferBill", "im_saloutbill", List.of(3L));
        Map<?, ?> noOrgModel = (Map<?, ?>) call("generateTransferBill", "im_otheroutbill", List.of(1L, 4L), new HashMap<>());
        assertEquals(Boolean.FALSE, noModel.get("success"));
        assertTrue(noModel.get("msg").toString().startsWith("单据SAL-1没有适用的VMI结算方案"));
        assertEquals(Boolean.FALSE, noOrgModel.get("success"));
        assertTrue(noOrgModel.get("msg").toString().startsWith("单据OUT-3没有"));
        // No transfer bill exists even for OUT-1, so one refused source in a batch fails the whole
        // generate.
        assertTrue(DataStore.all("pm_transferbill").isEmpty());

        Map<?, ?> noBill = (Map<?, ?>) call("generateTransferBill", "im_otheroutbill", List.of(9L), new HashMap<>());
        assertEquals(Boolean.FALSE, noBill.get("success"));
        assertEquals("ID为9的单据不存在，不能生成物权转移单。", noBill.get("msg"));
        // For a missing id, check and generate must give identical text.
        assertEquals(noBill.get("msg"), ((Map<?, ?>) call("checkGenerateTransferBill", "im_otheroutbill", List.of(9L))).get("msg"));

        generate(1L);
        // After one push, OUT-1's entry quantity is fully used. Both check and a second generate
        // are refused with the same text, and the count stays at 1.
        Map<?, ?> check = (Map<?, ?>) call("checkGenerateTransferBill", "im_otheroutbill", List.of(1L));
        Map<?, ?> again = (Map<?, ?>) call("generateTransferBill", "im_otheroutbill", List.of(1L), new HashMap<>());
        assertEquals(Boolean.FALSE, check.get("success"));
        assertEquals("“OUT-1”没有可下推的分录：分录数量已全部下推。", check.get("msg"));
        assertEquals(check.get("msg"), again.get("msg"));
        assertEquals(Boolean.FALSE, again.get("success"));
        assertEquals(1, DataStore.all("pm_transferbill").size());
    }

    @Test
    void checkDeleteRefusesSettledOrExecutingBills() {
        // Bill 1 settles during generate while bill 2 stays open with settlestatus A, following
        // the real-time and non-real-time purchase orgs.
        Long settled = generate(1L), open = generate(2L);
        assertEquals("A", entry(open).getString("settlestatus"));

        assertEquals(Boolean.FALSE, checkDelete(settled).get("success"));
        // pm_transferbill-000001 is the number given to the first bill generated from this data.
        assertEquals("物权转移单pm_transferbill-000001已结算或在执行中，不能删除。", checkDelete(settled).get("msg"));
        assertEquals(Boolean.TRUE, checkDelete(open).get("success"));
        DynamicObject executing = DataStore.get("pm_transferbill", open);
        // Setting excutedstatus to B on an open entry is enough to make checkDelete refuse it.
        executing.getDynamicObjectCollection("billentry").get(0).set("excutedstatus", "B");
        DataStore.save(executing);
        assertEquals(Boolean.FALSE, checkDelete(open).get("success"));
    }

    @Test
    void deleteRemovesUnsettledBillsOfTheSourceAndKeepsSettledOnes() {
        Long settled = generate(1L), open = generate(2L);

        // deleteTransferBill takes source bill ids, not transfer bill ids, plus an empty list as
        // its third argument. The settled bill of source 1 survives the refused call.
        Map<?, ?> refused = (Map<?, ?>) call("deleteTransferBill", "im_otheroutbill", List.of(1L), Collections.emptyList());
        Map<?, ?> deleted = (Map<?, ?>) call("deleteTransferBill", "im_otheroutbill", List.of(2L), Collections.emptyList());

        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("C", DataStore.get("pm_transferbill", settled).getString("billstatus"));
        assertEquals(Boolean.TRUE, deleted.get("success"), String.valueOf(deleted.get("msg")));
        assertNull(DataStore.get("pm_transferbill", open));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(2L, "im_otheroutbill");
        // joinqty falls back to zero, so the delete writes back the pushed quantity. The final
        // generate must succeed, showing the source can be pushed again.
        assertEquals(0, source.getDynamicObjectCollection("billentry").get(0).getBigDecimal("joinqty").signum());
        generate(2L);
    }

    @Test
    @SuppressWarnings("unchecked")
    void vmiSettleCheckNamesSourcesOfSettledAndExecutingBills() {
        generate(1L);
        DynamicObject executing = DataStore.get("pm_transferbill", generate(2L));
        executing.getDynamicObjectCollection("billentry").get(0).set("excutedstatus", "B");
        DataStore.save(executing);
        Map<String, Object> param = new HashMap<>();
        param.put("srcbillname", "im_otheroutbill");
        param.put("ids", Arrays.asList(1L, 2L));

        // vmiSettleCheck takes one map holding srcbillname and ids. It returns source ids grouped
        // under the settled and excution keys.
        Map<String, Set<Long>> result = (Map<String, Set<Long>>) call("vmiSettleCheck", param);

        assertEquals(Set.of(1L), result.get("settled"));
        assertEquals(Set.of(2L), result.get("excution"));
    }

    @Test
    void asyncExecuteSettlesBillsOfRealTimePurchaseOrgs() {
        Long open = generate(2L);
        // With the stored system parameter as loaded, the async settle leaves bill 2 at A. After
        // org is set to 101 on bos_sysparam 1, the same call settles it and a purchase-in bill
        // appears.
        call("AsyncExecuteVMISettle", List.of(open));
        assertEquals("A", entry(open).getString("settlestatus"));

        DynamicObject param = DataStore.get("bos_sysparam", 1L);
        param.set("org", 101L);
        DataStore.save(param);
        call("AsyncExecuteVMISettle", List.of(open));
        assertEquals("C", entry(open).getString("settlestatus"));
        assertFalse(DataStore.all("im_purinbill").isEmpty());
    }
}
