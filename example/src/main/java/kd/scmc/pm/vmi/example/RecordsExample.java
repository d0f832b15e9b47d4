package kd.scmc.pm.vmi.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/** Issue 6: settles lots by hand, then reverses, returns and retries lots from the settle record list. */
public class RecordsExample {

    private static boolean periodClosed;

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/records.json");
        RequestContext.set(1L, 100L);
        // Inventory audits no other-out bill while its period is closed.
        OperationHooks.register(new OperationHooks.Hook() {
            public void beforeWork(String entity, String opType, DynamicObject[] bills) {
                if (periodClosed && "im_otheroutbill".equals(entity) && "audit".equals(opType)) {
                    throw new KDBizException("库存期间已关账，不能审核。");
                }
            }
        });
        settle(11L, 1L, 10);
        periodClosed = true;
        settle(21L, 2L, 5);
        show("settled WQ-001; WQ-002 with the period closed", null);
        click("reverse the WQ-001 lot", 1L, "settlereverse");
        click("return the WQ-002 lot", 2L, "settlereturn");
        settle(21L, 2L, 5);
        show("WQ-002 settled again, still closed", null);
        periodClosed = false;
        click("period opened; retry the WQ-002 lot", 2L, "baritemap1");
        settle(11L, 1L, 10);
        Object purInId = records(1L).get(0).getDynamicObjectCollection("billentry").get(0).get("purinbillid");
        Object payableId = save("ap_busbill", Map.of("billno", "AP-001")).getPkValue();
        save("botp_bfrow", Map.of("sentity", "im_purinbill", "sbillid", purInId, "tentity", "ap_busbill", "tbillid", payableId));
        click("WQ-001 settled again, payable pushed; reverse", 1L, "settlereverse");
    }

    private static DynamicObject save(String entity, Map<String, Object> values) {
        return DataStore.save(DataStore.fromMap(EntityMetadataCache.getDataEntityType(entity), values));
    }

    private static List<DynamicObject> records(long transferBillId) {
        return DataStore.all("pm_vmisettlerecord").stream()
                .filter(r -> r.getDynamicObjectCollection("billentry").get(0).getLong("srcbillid") == transferBillId).toList();
    }

    private static void settle(long entryId, long billId, int qty) {
        VMISettleParam param = new VMISettleParam(VMISettleTypeEnum.MANUAL);
        param.setTransferEntryIdAndBillIdMap(new HashMap<>(Map.of(entryId, billId)));
        Map<String, Object> info = Map.of("qty", qty, "baseqty", qty, "price", 10, "priceandtax", 11.3, "amountandtax", 11.3 * qty);
        param.setParam(new HashMap<>(Map.of("entryinfo", SerializationUtils.toJsonString(Map.of("" + entryId, info)))));
        VMISettleService.vmiSettle(param);
    }

    private static void click(String title, long transferBillId, String item) {
        FormHost list = FormHost.openList("pm_vmisettlerecord");
        list.selectPks(records(transferBillId).stream().map(DynamicObject::getPkValue).toArray());
        list.clickItem(item);
        show(title + ": tips " + list.getTips() + ", successes " + list.getSuccesses(), list);
    }

    private static void show(String title, FormHost list) {
        System.out.println("\n== " + title);
        if (list != null) {
            list.getShownResults().forEach(r -> r.getAllErrorOrValidateInfo().forEach(i -> System.out.println("  result: " + i.getMessage())));
        }
        for (DynamicObject r : DataStore.all("pm_vmisettlerecord")) {
            DynamicObject e = r.getDynamicObjectCollection("billentry").get(0);
            System.out.println("  record " + r.get("settlelotno") + " result " + r.get("settleresult") + " purin "
                    + e.get("purinbillid") + " otherout " + e.get("invbillid") + " " + r.getString("settledetail").split("\\[")[0]);
        }
        System.out.println("  purin bills " + DataStore.all("im_purinbill").size() + ", otherout " + DataStore.all("im_otheroutbill").size());
        for (DynamicObject bill : DataStore.all("pm_transferbill")) {
            DynamicObject e = bill.getDynamicObjectCollection("billentry").get(0);
            System.out.println("  " + bill.get("billno") + " joinqty " + e.getBigDecimal("joinqty").intValue() + " settlestatus "
                    + e.get("settlestatus") + " excutedstatus " + e.get("excutedstatus") + " qty " + e.getBigDecimal("excutedqty").intValue());
        }
    }
}
