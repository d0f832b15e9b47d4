/*
 * Calls VMISettleService.vmiSettle directly for a series of transfer entries. MANUAL runs get an
 * entryinfo shaped like the settle screen's, and CYCLE runs get an empty param. After each run it
 * prints the result, the settle records added, the purchase-in and other-out bills made, the
 * touched transfer entries, and the number of new log rows. Every listing is measured against a
 * snapshot taken just before the call. Runs share one store, so later runs see what earlier ones
 * left: run 1b settles the 4 of T1's 10 that run 1 did not.
 */
package kd.scmc.pm.vmi.example;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/** Issue 3: settles as the callers do (manual as the screen, cycle as the task); prints what each run left. */
public class SettleExample {

    /**
     * The virtual bill entities whose new rows each run reports.
     */
    private static final String[] VIRTUAL = {"im_purinbill", "im_otheroutbill"};

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/settle.json");
        Map<String, String> param = new HashMap<>();
        // settledate is sent as epoch milliseconds in a string.
        param.put("settledate", String.valueOf(System.currentTimeMillis()));
        // As the screen sends it.
        String row = "\"baseqty\":%1$d,\"auxqty\":0,\"ispresent\":false,\"istax\":true,\"price\":5,\"taxrateid\":13,"
                + "\"taxrate\":13,\"priceandtax\":5.65,\"amountandtax\":%2$s,\"qty\":%1$d";
        // Keys 11 and 21 are the transfer entry ids passed to the next call. Amounts are qty ×
        // 5.65: 6 × 5.65 = 33.9 and 4 × 5.65 = 22.6.
        param.put("entryinfo", "{\"11\":{" + String.format(row, 6, "33.9") + "},\"21\":{" + String.format(row, 4, "22.6") + "}}");
        settle("1. manual T1 (6 of 10) + T2 (4 of 4)", VMISettleTypeEnum.MANUAL, param, 11L, 1L, 21L, 2L);
        settle("1b. cycle T1 (the 4 left)", VMISettleTypeEnum.CYCLE, null, 11L, 1L);
        settle("2. cycle T3 (inter-company)", VMISettleTypeEnum.CYCLE, null, 31L, 3L);
        settle("3. cycle T4 (销售出库单, no model)", VMISettleTypeEnum.CYCLE, null, 41L, 4L);
        settle("4. cycle T5 (model's inventory rule is for another bill)", VMISettleTypeEnum.CYCLE, null, 51L, 5L);
        // Two entries of the same bill 6 go in one call, so both suppliers' entries are settled
        // together.
        settle("5. cycle T6 (entries of suppliers S1 and S2)", VMISettleTypeEnum.CYCLE, null, 61L, 6L, 62L, 6L);
    }

    /**
     * entryAndBill holds (entry id, bill id) pairs; an odd count throws at entryAndBill[i + 1]. A
     * null param is replaced by an empty HashMap.
     */
    private static void settle(String label, VMISettleTypeEnum type, Map<String, String> param, Long... entryAndBill) {
        // Collects the pks of every virtual bill before the call. Set.add below then returns true
        // only for bills this run made.
        Set<Object> before = new HashSet<>();
        for (String entity : VIRTUAL) DataStore.all(entity).forEach(b -> before.add(b.getPkValue()));
        int records = DataStore.all("pm_vmisettlerecord").size(), logs = DataStore.all("pm_vmisettlelog_new").size();
        // A LinkedHashMap keeps the pairs in the order given when they are handed to the service.
        Map<Long, Long> map = new LinkedHashMap<>();
        for (int i = 0; i < entryAndBill.length; i += 2) map.put(entryAndBill[i], entryAndBill[i + 1]);
        VMISettleParam settleParam = new VMISettleParam(type);
        settleParam.setTransferEntryIdAndBillIdMap(map);
        settleParam.setParam(param == null ? new HashMap<>() : param);
        VMISettleResult result = VMISettleService.vmiSettle(settleParam);

        System.out.println("== " + label);
        System.out.println("result: success=" + result.isSuccess() + " successIds=" + result.getSuccessIds() + " failIds="
                + result.getFailIds() + " message=" + cut(result.getMessage()) + " failures=" + cut(result.getSettleFailBillNoAndMsgs() + ""));
        for (DynamicObject r : DataStore.all("pm_vmisettlerecord").subList(records, DataStore.all("pm_vmisettlerecord").size())) {
            System.out.println("  record " + r.getString("billno") + " lot=" + r.getString("settlelotno") + " result="
                    + r.getString("settleresult") + " details=" + cut(r.getString("settledetail")));
            for (DynamicObject e : r.getDynamicObjectCollection("billentry")) {
                System.out.println("    " + e.getString("srcbillnumber") + " qty=" + e.getBigDecimal("qty") + " purin="
                        + e.getString("purinbillnumber") + "/" + e.getString("purinbillstatus") + " inv="
                        + e.getString("invbillnumber") + "/" + e.getString("invbillstatus"));
            }
        }
        for (String entity : VIRTUAL) {
            for (DynamicObject b : DataStore.all(entity)) {
                if (before.add(b.getPkValue())) {
                    // Only the first entry of each new bill is printed.
                    DynamicObject e = b.getDynamicObjectCollection("billentry").get(0);
                    System.out.println("  made " + entity + " " + b.getString("billno") + " status=" + b.getString("billstatus")
                            + " qty=" + e.getBigDecimal("qty") + ("im_purinbill".equals(entity) ? " supplier=" + b.getString("supplier")
                            + " taxrateid=" + e.getString("taxrateid") + " taxrate=" + e.getBigDecimal("taxrate") + " priceandtax="
                            + e.getBigDecimal("priceandtax") + " amountandtax=" + e.getBigDecimal("amountandtax").stripTrailingZeros().toPlainString() : ""));
                }
            }
        }
        // A HashSet of bill ids prints a bill once even when several of its entries were settled,
        // as with T6.
        for (Long billId : new HashSet<>(map.values())) {
            for (DynamicObject e : DataStore.get("pm_transferbill", billId).getDynamicObjectCollection("billentry")) {
                System.out.println("  transfer entry " + e.getPkValue() + ": qty=" + e.getBigDecimal("qty") + " joinqty="
                        + e.getBigDecimal("joinqty") + " excutedqty=" + e.getBigDecimal("excutedqty") + " settlestatus="
                        + e.getString("settlestatus") + " excutedstatus=" + e.getString("excutedstatus"));
            }
        }
        System.out.println("  log rows: +" + (DataStore.all("pm_vmisettlelog_new").size() - logs));
    }

    /**
     * Strings shorter than 140 characters, and null, are returned as they are. Longer ones are cut
     * to their first 140 characters plus an ellipsis.
     */
    private static String cut(String s) {
        return s == null || s.length() < 140 ? s : s.substring(0, 140) + "…";
    }
}
