/*
 * Exercises the pm_vmisettlerecord list's buttons on records made by a manual
 * VMISettleService.vmiSettle call: settlereverse, baritemap1 (retry), settlereturn and print. Each
 * test checks the tips, confirms, results and stored bills. A registered hook throws
 * KDBizException whenever the operation named in refuse runs on the entity named in refuseIn. Each
 * test can therefore make one step fail, then clear refuse to let it pass. The setup, hook and
 * settle helper are shared with VMIRecordPluginTest.
 */
package kd.scmc.pm.vmi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/** The settle record list: reverse, retry, return of settle lots and the checks; "refuse" fails that operation of refuseIn. */
class VMIRecordListPluginTest {

    /**
     * The operation type to fail. When it is null, opType.equals(refuse) is false and nothing
     * fails.
     */
    static String refuse;
    static String refuseIn;

    static final OperationHooks.Hook HOOK = new OperationHooks.Hook() {
        @Override
        public void beforeWork(String entity, String opType, DynamicObject[] bills) {
            // Both the entity and the operation must match. Comparing against the called values
            // means a null field simply matches nothing.
            if (entity.equals(refuseIn) && opType.equals(refuse)) {
                throw new KDBizException("库存期间已关账。");
            }
        }
    };

    @BeforeEach
    void load() {
        loadAndHook();
    }

    /** The record bill's tests start the same way. */
    static void loadAndHook() {
        StandIn.reset();
        StandIn.loadData("records-test.json");
        // Requests run as user 1 in org 100.
        RequestContext.set(1L, 100L);
        // The statics outlive a test, so they are reset here to keep one test's refusal out of the
        // next.
        refuse = null;
        refuseIn = "im_otheroutbill";
        OperationHooks.register(HOOK);
    }

    @AfterEach
    void unhook() {
        // Unregistered after each test, because loadAndHook registers it again before each one.
        OperationHooks.unregister(HOOK);
    }

    /**
     * Arguments are pairs of entry id and bill id, all settled in one call. Each entry gets qty 5,
     * price 10, priceandtax 11.3 and amountandtax 56.5 (5 × 11.3).
     */
    static void settle(long... entryAndBill) {
        Map<Long, Long> map = new HashMap<>();
        StringBuilder info = new StringBuilder("{");
        for (int i = 0; i < entryAndBill.length; i += 2) {
            map.put(entryAndBill[i], entryAndBill[i + 1]);
            info.append(i == 0 ? "" : ",").append('"').append(entryAndBill[i])
                    .append("\":{\"qty\":5,\"baseqty\":5,\"price\":10,\"priceandtax\":11.3,\"amountandtax\":56.5}");
        }
        VMISettleParam param = new VMISettleParam(VMISettleTypeEnum.MANUAL);
        param.setTransferEntryIdAndBillIdMap(map);
        param.setParam(new HashMap<>(Map.of("entryinfo", info.append('}').toString())));
        VMISettleService.vmiSettle(param);
    }

    private static List<DynamicObject> records() {
        return DataStore.all("pm_vmisettlerecord");
    }

    private static FormHost click(String item, Object... pks) {
        FormHost list = FormHost.openList("pm_vmisettlerecord");
        // When no keys are given, every stored record is selected.
        list.selectPks(pks.length == 0 ? records().stream().map(DynamicObject::getPkValue).toArray() : pks);
        list.clickItem(item);
        return list;
    }

    static DynamicObject entry(long billId) {
        return DataStore.get("pm_transferbill", billId).getDynamicObjectCollection("billentry").get(0);
    }

    private static String shown(FormHost list) {
        // Returns the first error message of the first shown result. Call it only when such an
        // error is expected.
        return list.getShownResults().get(0).getAllErrorInfo().get(0).getMessage();
    }

    @Test
    void reverseRemovesBillsAndRecordsAndFreesTheEntry() {
        settle(11L, 1L);
        FormHost list = click("settlereverse");
        assertEquals(List.of("反结算成功。"), list.getSuccesses());
        assertTrue(records().isEmpty() && DataStore.all("im_purinbill").isEmpty() && DataStore.all("im_otheroutbill").isEmpty());
        assertEquals(0, entry(1L).getBigDecimal("joinqty").signum());
        assertEquals("A", entry(1L).getString("settlestatus"));
        // Index 1 is the log row written by the reverse, which follows the settle's row.
        assertEquals("C", DataStore.all("pm_vmisettlelog_new").get(1).getString("settleop"));
    }

    @Test
    void refusedReverseMarksTheLotAndRetryRestoresIt() {
        settle(11L, 1L);
        // Refusing unaudit on the other-out makes the reverse fail. The record moves to C with the
        // hook's message in settledetail, and a retry with nothing refused returns it to A.
        refuse = "unaudit";
        click("settlereverse");
        DynamicObject record = records().get(0);
        assertEquals("C", record.getString("settleresult"));
        assertTrue(record.getString("settledetail").contains("库存期间已关账"));
        refuse = null;
        click("baritemap1");
        assertEquals("A", records().get(0).getString("settleresult"));
    }

    @Test
    void retryRefusesALotThatLostItsOtherOutBill() {
        settle(11L, 1L);
        // Refusing delete on the purchase-in lets the reverse remove the other-out (invbillid
        // becomes 0) and then stop. The retry is refused because the lot has lost that bill, and
        // excutedqty stays 0.
        refuseIn = "im_purinbill";
        refuse = "delete";
        click("settlereverse");
        assertEquals(0L, records().get(0).getDynamicObjectCollection("billentry").get(0).getLong("invbillid"));
        refuse = null;
        FormHost list = click("baritemap1");
        assertTrue(shown(list).contains("结算虚单为空"), shown(list));
        assertEquals("C", records().get(0).getString("settleresult"));
        assertEquals(0, entry(1L).getBigDecimal("excutedqty").signum());
    }

    @Test
    void retrySettlesAFailedLotOnceItsCauseIsGone() {
        // Refusing audit makes the settle itself fail, leaving the record and the entry's
        // excutedstatus at B. The retry then audits the other-out and writes back excutedqty 5.
        refuse = "audit";
        settle(21L, 2L);
        assertEquals("B", records().get(0).getString("settleresult"));
        assertEquals("B", entry(2L).getString("excutedstatus"));
        refuse = null;
        FormHost list = click("baritemap1");
        assertEquals(List.of("重试结算成功。"), list.getSuccesses());
        assertEquals("A", records().get(0).getString("settleresult"));
        assertEquals("C", DataStore.all("im_otheroutbill").get(0).getString("billstatus"));
        assertEquals("A", entry(2L).getString("excutedstatus"));
        assertEquals(5, entry(2L).getBigDecimal("excutedqty").intValue());
    }

    @Test
    void returnUndoesAFailedLot() {
        refuse = "audit";
        settle(21L, 2L);
        FormHost list = click("settlereturn");
        assertEquals(List.of("回退成功。"), list.getSuccesses());
        assertTrue(records().isEmpty() && DataStore.all("im_purinbill").isEmpty() && DataStore.all("im_otheroutbill").isEmpty());
        assertEquals("A", entry(2L).getString("excutedstatus"));
        // A return that throws part way is shown as failed.
        settle(21L, 2L);
        // Refusing delete on the record makes the second return throw after it has started. No
        // success is reported and the hook's message is shown.
        refuseIn = "pm_vmisettlerecord";
        refuse = "delete";
        list = click("settlereturn");
        assertTrue(list.getSuccesses().isEmpty());
        assertTrue(shown(list).contains("库存期间已关账"), shown(list));
    }

    @Test
    void checksRefuseGoneBlankLotOrWrongState() {
        // Key 99 matches no stored record.
        assertEquals(List.of("数据已不存在，请刷新页面。"), click("settlereverse", 99L).getTips());
        settle(11L, 1L);
        Object pk = records().get(0).getPkValue();
        // A successful record can be neither retried nor returned.
        assertEquals(List.of("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。"), click("baritemap1").getTips());
        assertEquals(List.of("请选择结算结果为“结算失败”或“回退失败”的数据结算回退。"), click("settlereturn").getTips());
        refuse = "audit";
        settle(21L, 2L);
        assertEquals(List.of("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。"), click("settlereverse").getTips());
        // With a failed record in the selection, print is refused too.
        assertEquals(List.of("所选结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。"), click("print").getTips());
        DynamicObject record = records().get(0);
        // Blanking the first record's settlelotno triggers the blank-lot check on reverse.
        record.set("settlelotno", "");
        DataStore.save(record);
        assertEquals(List.of("所选数据存在结算批号为空，无法反结算。"), click("settlereverse", pk).getTips());
    }

    @Test
    void partOfALotAsksFirstAndYesRunsTheWholeLot() {
        // Entries 11 and 21 settled together give two records in one lot. A failed sibling blocks
        // reversing either one.
        settle(11L, 1L, 21L, 2L);
        assertEquals(2, records().size());
        DynamicObject failed = records().get(1);
        failed.set("settleresult", "B");
        DataStore.save(failed);
        FormHost list = click("settlereverse", records().get(0).getPkValue());
        assertTrue(shown(list).contains("存在结算失败的数据"));
        failed.set("settleresult", "A");
        DataStore.save(failed);
        list = click("settlereverse", records().get(0).getPkValue());
        assertEquals("当前结算批号关联多张结算记录将一起反结算，是否确认操作？", list.getConfirms().get(0).message);
        // Nothing is deleted until the confirm is answered. Yes reverses the whole lot.
        assertEquals(2, records().size());
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(records().isEmpty());
    }

    @Test
    void aPayableDownstreamRefusesTheReverse() {
        settle(11L, 1L);
        Object purInId = records().get(0).getDynamicObjectCollection("billentry").get(0).get("purinbillid");
        // A botp_bfrow link from the purchase-in to either payable bill refuses the reverse, and
        // the message names the payable kind. The record survives both passes.
        for (String payable : new String[] {"ap_finapbill", "ap_busbill"}) {
            DataStore.save(DataStore.fromMap(EntityMetadataCache.getDataEntityType("botp_bfrow"),
                    Map.of("sentity", "im_purinbill", "sbillid", purInId, "tentity", payable, "tbillid", 1L)));
            FormHost list = click("settlereverse");
            assertTrue(shown(list).contains(payable.equals("ap_busbill") ? "下推暂估应付单" : "下推财务应付单"), shown(list));
            assertTrue(list.getSuccesses().isEmpty());
        }
        assertEquals(1, records().size());
    }
}
