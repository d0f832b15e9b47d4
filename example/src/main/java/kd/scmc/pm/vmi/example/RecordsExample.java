/*
 * Walks settle records through a fixed sequence. It makes manual settles through VMISettleService,
 * then clicks list or bill items on the pm_vmisettlerecord rows of a transfer bill (reverse,
 * return, the retry item), printing records, virtual bill counts and first transfer entries after
 * each step. Two static flags are read by an operation hook registered at the start; they make
 * other-out audits or purchase-in deletes throw. Where a flag is flipped relative to the clicks
 * therefore decides which steps are refused. The records helper finds a transfer bill's records by
 * the srcbillid of each record's first entry, and both click and the final lookups depend on it.
 */
package kd.scmc.pm.vmi.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * Issue 6: settles lots by hand, then reverses, returns and retries lots from the settle record list.
 * Issue 13: a retry refused for a lot that lost its other-out bill; the record bill's single reverse.
 */
public class RecordsExample {

    /**
     * While true, the hook throws on every audit of an im_otheroutbill, whichever bill it is.
     */
    private static boolean periodClosed;

    /**
     * While true, the hook throws on every delete of an im_purinbill; it is set only around the
     * reverse of the WQ-003 lot.
     */
    private static boolean purInLocked;

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/records.json");
        // Sets user 1 and org 100 as the current request context before any form or service call.
        RequestContext.set(1L, 100L);
        // Inventory audits no other-out bill while its period is closed.
        OperationHooks.register(new OperationHooks.Hook() {
            public void beforeWork(String entity, String opType, DynamicObject[] bills) {
                if (periodClosed && "im_otheroutbill".equals(entity) && "audit".equals(opType)) {
                    throw new KDBizException("库存期间已关账，不能审核。");
                }
                if (purInLocked && "im_purinbill".equals(entity) && "delete".equals(opType)) {
                    throw new KDBizException("采购入库单已锁定，不能删除。");
                }
            }
        });
        settle(10, 11L, 1L);
        periodClosed = true;
        // Here periodClosed is already set, so any audit of an other-out bill during this settle
        // is thrown out by the hook.
        settle(5, 21L, 2L);
        show("settled WQ-001; WQ-002 with the period closed", null);
        click("reverse the WQ-001 lot", 1L, "settlereverse");
        click("return the WQ-002 lot", 2L, "settlereturn");
        settle(5, 21L, 2L);
        show("WQ-002 settled again, still closed", null);
        periodClosed = false;
        // baritemap1 is the list item the printed label calls retry. The flag is cleared first so
        // the retried audit is not refused again.
        click("period opened; retry the WQ-002 lot", 2L, "baritemap1");
        settle(10, 11L, 1L);
        // get(0) takes the first stored record of transfer bill 1, so the purchase-in id read here
        // depends on the order the store keeps records in.
        Object purInId = records(1L).get(0).getDynamicObjectCollection("billentry").get(0).get("purinbillid");
        Object payableId = save("ap_busbill", Map.of("billno", "AP-001")).getPkValue();
        // A botp_bfrow row linking that purchase-in bill, as source, to the new ap_busbill, as
        // target, gives the following reverse a downstream bill to find.
        save("botp_bfrow", Map.of("sentity", "im_purinbill", "sbillid", purInId, "tentity", "ap_busbill", "tbillid", payableId));
        click("WQ-001 settled again, payable pushed; reverse", 1L, "settlereverse");
        // Two entries from bills 3 and 4 are settled in one call, so they share one lot. Each gets
        // qty 15.
        settle(15, 31L, 3L, 41L, 4L);
        // Opens the bill form of bill 3's first record, so the single reverse acts on that one
        // record rather than on a list selection.
        FormHost bill = FormHost.open("pm_vmisettlerecord", records(3L).get(0).getPkValue());
        OperationResult result = bill.clickItem("singlesettlereverse");
        show("WQ-003 and WQ-004 settled in one lot; single reverse of the WQ-003 record from its bill: " + result.getMessage(), bill);
        settle(15, 31L, 3L);
        purInLocked = true;
        click("WQ-003 settled alone; reverse with its purchase-in bill locked", 3L, "settlereverse");
        // The lock is cleared only after the reverse, so the retry click that follows runs with
        // purchase-in deletes allowed.
        purInLocked = false;
        click("unlocked; retry the WQ-003 lot", 3L, "baritemap1");
    }

    private static DynamicObject save(String entity, Map<String, Object> values) {
        return DataStore.save(DataStore.fromMap(EntityMetadataCache.getDataEntityType(entity), values));
    }

    /**
     * Matches each record on its first entry only. A record with an empty billentry would throw
     * here. toList returns an unmodifiable list.
     */
    private static List<DynamicObject> records(long transferBillId) {
        return DataStore.all("pm_vmisettlerecord").stream()
                .filter(r -> r.getDynamicObjectCollection("billentry").get(0).getLong("srcbillid") == transferBillId).toList();
    }

    /** Settles qty of each given transfer entry (entry id, bill id pairs) in one lot. */
    private static void settle(int qty, long... entryAndBill) {
        // Builds a MANUAL settle for every (entry id, bill id) pair. An odd number of longs throws
        // ArrayIndexOutOfBoundsException at entryAndBill[i + 1].
        VMISettleParam param = new VMISettleParam(VMISettleTypeEnum.MANUAL);
        Map<Long, Long> entries = new HashMap<>();
        Map<String, Object> infos = new HashMap<>();
        for (int i = 0; i < entryAndBill.length; i += 2) {
            entries.put(entryAndBill[i], entryAndBill[i + 1]);
            // entryinfo is keyed by the entry id as a string, with qty and baseqty both equal to
            // qty, price 10 and priceandtax 11.3. amountandtax is a double product, about 113 for
            // qty 10.
            infos.put("" + entryAndBill[i], Map.of("qty", qty, "baseqty", qty, "price", 10, "priceandtax", 11.3, "amountandtax", 11.3 * qty));
        }
        param.setTransferEntryIdAndBillIdMap(entries);
        // The serialized entryinfo goes into a HashMap copy, which, unlike a Map.of map, can be
        // changed.
        param.setParam(new HashMap<>(Map.of("entryinfo", SerializationUtils.toJsonString(infos))));
        VMISettleService.vmiSettle(param);
    }

    private static void click(String title, long transferBillId, String item) {
        FormHost list = FormHost.openList("pm_vmisettlerecord");
        // Selects every record of the transfer bill, so a lot with several records is acted on as
        // a whole.
        list.selectPks(records(transferBillId).stream().map(DynamicObject::getPkValue).toArray());
        list.clickItem(item);
        show(title + ": tips " + list.getTips() + ", successes " + list.getSuccesses(), list);
    }

    /**
     * Prints the messages of the results the host showed, then one line per record and per
     * transfer bill. When host is null, only the stored state is printed.
     */
    private static void show(String title, FormHost host) {
        System.out.println("\n== " + title);
        if (host != null) {
            host.getShownResults().forEach(r -> r.getAllErrorOrValidateInfo().forEach(i -> System.out.println("  result: " + i.getMessage())));
        }
        for (DynamicObject r : DataStore.all("pm_vmisettlerecord")) {
            DynamicObject e = r.getDynamicObjectCollection("billentry").get(0);
            System.out.println("  record " + r.get("settlelotno") + " result " + r.get("settleresult") + " purin "
                    + e.get("purinbillid") + " otherout " + e.get("invbillid") + " " + r.getString("settledetail").split("\\[")[0]);
        }
        System.out.println("  purin bills " + DataStore.all("im_purinbill").size() + ", otherout " + DataStore.all("im_otheroutbill").size());
        for (DynamicObject bill : DataStore.all("pm_transferbill")) {
            DynamicObject e = bill.getDynamicObjectCollection("billentry").get(0);
            // intValue drops any fraction, so a joinqty of 4.5 would print as 4.
            System.out.println("  " + bill.get("billno") + " joinqty " + e.getBigDecimal("joinqty").intValue() + " settlestatus "
                    + e.get("settlestatus") + " excutedstatus " + e.get("excutedstatus") + " qty " + e.getBigDecimal("excutedqty").intValue());
        }
    }
}
