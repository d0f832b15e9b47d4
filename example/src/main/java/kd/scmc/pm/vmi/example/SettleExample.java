package kd.scmc.pm.vmi.example;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * Issue 3: calls the settlement core as its callers do — a manual settle with entryinfo and settledate
 * (the settle screen), then cycle settles (the scheduled task) — and prints what each run left.
 */
public class SettleExample {

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/settle.json");
        Map<String, Object> t1 = entryInfo(6), t2 = entryInfo(4);
        Map<Long, Map<String, Object>> info = new LinkedHashMap<>();
        info.put(11L, t1);
        info.put(21L, t2);
        Map<String, String> param = new HashMap<>();
        param.put("settledate", String.valueOf(System.currentTimeMillis()));
        param.put("entryinfo", SerializationUtils.toJsonString(info));
        settle("1. manual T1 (6 of 10) + T2 (4 of 4)", VMISettleTypeEnum.MANUAL, param, 11L, 1L, 21L, 2L);
        settle("1b. cycle T1 (the 4 left)", VMISettleTypeEnum.CYCLE, null, 11L, 1L);
        settle("2. cycle T3 (inter-company)", VMISettleTypeEnum.CYCLE, null, 31L, 3L);
        settle("3. cycle T4 (销售出库单, no model)", VMISettleTypeEnum.CYCLE, null, 41L, 4L);
        settle("4. cycle T5 (model's inventory rule targets another bill)", VMISettleTypeEnum.CYCLE, null, 51L, 5L);
    }

    private static Map<String, Object> entryInfo(int qty) {
        Map<String, Object> m = new HashMap<>();
        m.put("qty", qty);
        m.put("baseqty", qty);
        m.put("auxqty", 0);
        m.put("ispresent", false);
        m.put("price", 5);
        m.put("priceandtax", 5.65);
        m.put("amountandtax", qty * 5.65);
        return m;
    }

    private static void settle(String label, VMISettleTypeEnum type, Map<String, String> param, Long... entryAndBill) {
        Set<Object> before = ids("im_purinbill");
        before.addAll(ids("im_otheroutbill"));
        int records = DataStore.all("pm_vmisettlerecord").size(), logs = DataStore.all("pm_vmisettlelog_new").size();
        VMISettleParam settleParam = new VMISettleParam(type);
        Map<Long, Long> map = new LinkedHashMap<>();
        for (int i = 0; i < entryAndBill.length; i += 2) {
            map.put(entryAndBill[i], entryAndBill[i + 1]);
        }
        settleParam.setTransferEntryIdAndBillIdMap(map);
        settleParam.setParam(param == null ? new HashMap<>() : param);
        VMISettleResult result = VMISettleService.vmiSettle(settleParam);
        System.out.println("== " + label);
        System.out.println("result: success=" + result.isSuccess() + " successIds=" + result.getSuccessIds()
                + " failIds=" + result.getFailIds() + " message=" + cut(result.getMessage()) + " failures="
                + cut(String.valueOf(result.getSettleFailBillNoAndMsgs())));
        for (DynamicObject r : DataStore.all("pm_vmisettlerecord").subList(records, DataStore.all("pm_vmisettlerecord").size())) {
            System.out.println("  record " + r.getString("billno") + " lot=" + r.getString("settlelotno") + " result="
                    + r.getString("settleresult") + " details=" + cut(r.getString("settledetail")));
            for (DynamicObject e : r.getDynamicObjectCollection("billentry")) {
                System.out.println("    " + e.getString("srcbillnumber") + " qty=" + e.getBigDecimal("qty") + " purin="
                        + e.getString("purinbillnumber") + "/" + e.getString("purinbillstatus") + " inv="
                        + e.getString("invbillnumber") + "/" + e.getString("invbillstatus"));
            }
        }
        for (String entity : new String[] {"im_purinbill", "im_otheroutbill"}) {
            for (DynamicObject b : DataStore.all(entity)) {
                if (before.add(b.getPkValue())) {
                    System.out.println("  made " + entity + " " + b.getString("billno") + " status=" + b.getString("billstatus")
                            + " qty=" + b.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty"));
                }
            }
        }
        System.out.println("  virtual bills now: " + ids("im_purinbill").size() + " purchase-in, "
                + ids("im_otheroutbill").size() + " other-out");
        for (Long billId : new java.util.LinkedHashSet<>(map.values())) {
            for (DynamicObject e : DataStore.get("pm_transferbill", billId).getDynamicObjectCollection("billentry")) {
                System.out.println("  transfer entry " + e.getPkValue() + ": qty=" + e.getBigDecimal("qty") + " joinqty="
                        + e.getBigDecimal("joinqty") + " excutedqty=" + e.getBigDecimal("excutedqty") + " settlestatus="
                        + e.getString("settlestatus") + " excutedstatus=" + e.getString("excutedstatus"));
            }
        }
        System.out.println("  log rows: +" + (DataStore.all("pm_vmisettlelog_new").size() - logs));
    }

    private static Set<Object> ids(String entity) {
        Set<Object> ids = new HashSet<>();
        DataStore.all(entity).forEach(b -> ids.add(b.getPkValue()));
        return ids;
    }

    private static String cut(String s) {
        return s == null || s.length() < 160 ? s : s.substring(0, 160) + "…";
    }
}
